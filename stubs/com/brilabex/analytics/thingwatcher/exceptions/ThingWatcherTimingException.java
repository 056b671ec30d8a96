package com.brilabex.analytics.thingwatcher.exceptions;

/**
 * Stand-in for an anomaly-detection library that is not available: a value reached a watcher
 * with a time older than the last value it took. The value is dropped.
 */
public class ThingWatcherTimingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ThingWatcherTimingException(String message) {
		super(message);
	}
}
