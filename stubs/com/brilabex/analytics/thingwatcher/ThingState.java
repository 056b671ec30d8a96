package com.brilabex.analytics.thingwatcher;

import com.brilabex.analytics.thingwatcher.errorhandling.ThingWatcherMessages;

/**
 * Stand-in for an anomaly-detection library that is not available: what a watcher reports after
 * each value: its state, the value's time, whether the value was anomalous (only ever true while
 * MONITORING) and the messages of the watcher so far.
 */
public class ThingState {
	private final ThingWatcherState thingWatcherState;
	private final long lastTimestamp;
	private final boolean anomalousValue;
	private final ThingWatcherMessages messages;

	private ThingState() {
		this(null, 0L, false, new ThingWatcherMessages());
	}

	ThingState(ThingWatcherState thingWatcherState, long lastTimestamp, boolean anomalousValue, ThingWatcherMessages messages) {
		this.thingWatcherState = thingWatcherState;
		this.lastTimestamp = lastTimestamp;
		this.anomalousValue = anomalousValue;
		this.messages = messages;
	}

	public ThingWatcherState getThingWatcherState() {
		return thingWatcherState;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public boolean isAnomalousValue() {
		return anomalousValue;
	}

	public boolean hasMessages() {
		return messages != null && !messages.isEmpty();
	}

	public ThingWatcherMessages getMessages() {
		return messages;
	}
}
