package com.brilabex.analytics.thingwatcher.errorhandling;

/**
 * Stand-in for an anomaly-detection library that is not available: an error or warning a watcher
 * recorded, with a short code (e.g. "TRAINING_FAILED") and a text for people.
 */
public class ThingWatcherMessage {
	public final String messageCode;
	public final String messageText;
	private final boolean error;

	private ThingWatcherMessage() {
		this(null, null, false);
	}

	public ThingWatcherMessage(String messageCode, String messageText, boolean error) {
		this.messageCode = messageCode;
		this.messageText = messageText;
		this.error = error;
	}

	boolean isError() {
		return error;
	}
}
