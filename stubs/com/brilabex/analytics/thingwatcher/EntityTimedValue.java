package com.brilabex.analytics.thingwatcher;

import com.brilabex.analytics.ccc.apipojos.TimedValue;

/**
 * Stand-in for an anomaly-detection library that is not available: one timed value of a training
 * dataset, with the entity it belongs to.
 */
public class EntityTimedValue {
	public String entityId;
	public TimedValue timedValue;
}
