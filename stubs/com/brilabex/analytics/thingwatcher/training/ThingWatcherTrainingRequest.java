package com.brilabex.analytics.thingwatcher.training;

import com.brilabex.analytics.ccc.data.ref.DatasetRefMetadata;
import com.brilabex.analytics.thingwatcher.EntityTimedValue;
import com.brilabex.analytics.training.service.dto.request.LearnerParameters;
import com.brilabex.analytics.training.service.dto.shared.AnomalyDetectionParams;

import java.util.List;

/**
 * Stand-in for an anomaly-detection library that is not available: a request to train a model
 * on a remote training service. (The stand-in ThingWatcher trains in process and sends none.)
 */
public class ThingWatcherTrainingRequest {
	public String modelName;
	public String description;
	public List<DatasetRefMetadata> metadata;
	public List<EntityTimedValue> trainingData;
	public String goalName;
	public String ensembleTechnique;
	public LearnerParameters[] learners;
	public TimeSeries timeSeries;
	public AnomalyDetectionParams anomalyDetectionParams;

	/**
	 * Time-series settings: how many past values a prediction looks back on, and whether the goal's
	 * own history is an input (null means yes).
	 */
	public static class TimeSeries {
		public Integer lookbackSize;
		public Boolean useGoalHistory;
	}
}
