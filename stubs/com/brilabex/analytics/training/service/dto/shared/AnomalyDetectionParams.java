package com.brilabex.analytics.training.service.dto.shared;

/**
 * Stand-in for an anomaly-detection library that is not available: how many data points a
 * training job uses for training and per detection cycle.
 */
public class AnomalyDetectionParams {
	public Integer numberOfDataPointsForTraining;
	public Integer numberOfDataPointsPerCycle;
}
