package com.brilabex.analytics.thingwatcher;

/**
 * Stand-in for an anomaly-detection library that is not available: a certainty change for the
 * watcher of one alert, sent as a message (its fields are what gets serialized).
 */
public class ThingWatcherCertainty {
	private final double certainty;
	private final String alertName;

	public ThingWatcherCertainty(double certainty, String alertName) {
		this.certainty = certainty;
		this.alertName = alertName;
	}
}
