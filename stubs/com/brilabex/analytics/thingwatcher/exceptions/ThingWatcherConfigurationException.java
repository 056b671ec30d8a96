package com.brilabex.analytics.thingwatcher.exceptions;

/**
 * Stand-in for an anomaly-detection library that is not available: a watcher setting is missing
 * or out of range.
 */
public class ThingWatcherConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ThingWatcherConfigurationException(String message) {
		super(message);
	}
}
