package com.brilabex.analytics.thingwatcher;

/**
 * Stand-in for an anomaly-detection library that is not available: the unit of a configured
 * duration.
 */
public enum DurationUnit {
	MILLISECOND(1L);

	private final long millis;

	DurationUnit(long millis) {
		this.millis = millis;
	}

	long toMillis(long duration) {
		return duration * millis;
	}
}
