package com.brilabex.analytics.thingwatcher;

/**
 * Stand-in for an anomaly-detection library that is not available: a state a watcher entered,
 * with the time it entered it. Read from result messages by its fields.
 */
public class TimedThingWatcherState {
	private final ThingWatcherState state;
	private final long timestamp;

	private TimedThingWatcherState() {
		this.state = null;
		this.timestamp = 0L;
	}

	public ThingWatcherState getState() {
		return state;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
