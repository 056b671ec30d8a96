package com.brilabex.analytics.thingwatcher;

/**
 * Stand-in for an anomaly-detection library that is not available: the life cycle of a
 * ThingWatcher. CALIBRATING collects training values, TRAINING fits the model, BUFFERING means the
 * model is ready and waits for the next value, MONITORING scores every value, FAILED is final.
 */
public enum ThingWatcherState {
	CALIBRATING,
	TRAINING,
	BUFFERING,
	MONITORING,
	FAILED
}
