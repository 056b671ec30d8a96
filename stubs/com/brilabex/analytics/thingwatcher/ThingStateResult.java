package com.brilabex.analytics.thingwatcher;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for an anomaly-detection library that is not available: the result a remote watcher
 * sends for one alert of a thing property. Read from result messages by its fields.
 */
public class ThingStateResult {
	private final String propertyName;
	private final String alertName;
	private final ThingState state;
	private final List<TimedThingWatcherState> thingWatcherStates;
	private final String modelName;

	private ThingStateResult() {
		this.propertyName = null;
		this.alertName = null;
		this.state = null;
		this.thingWatcherStates = null;
		this.modelName = null;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getAlertName() {
		return alertName;
	}

	public ThingState getState() {
		return state;
	}

	/**
	 * The states entered since the previous result, oldest first; empty when none were sent.
	 */
	public List<TimedThingWatcherState> getThingWatcherStates() {
		return thingWatcherStates == null ? Collections.emptyList() : thingWatcherStates;
	}

	/**
	 * The name of the model the watcher trained or loaded, or null before it has one.
	 */
	public String getModelName() {
		return modelName;
	}
}
