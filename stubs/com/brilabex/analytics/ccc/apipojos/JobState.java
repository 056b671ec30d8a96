package com.brilabex.analytics.ccc.apipojos;

/**
 * Stand-in for an anomaly-detection library that is not available: the states a training job
 * reports, by the names the training service returns.
 */
public enum JobState {
	QUEUED,
	RUNNING,
	SUCCESS,
	FAILED,
	CANCELLED
}
