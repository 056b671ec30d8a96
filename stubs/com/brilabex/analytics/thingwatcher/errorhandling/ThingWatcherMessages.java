package com.brilabex.analytics.thingwatcher.errorhandling;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Stand-in for an anomaly-detection library that is not available: the messages a watcher
 * recorded, oldest first.
 */
public class ThingWatcherMessages {
	private final List<ThingWatcherMessage> messages = new ArrayList<>();

	public void add(ThingWatcherMessage message) {
		messages.add(message);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public Optional<ThingWatcherMessage> getFirstError() {
		return messages.stream().filter(ThingWatcherMessage::isError).findFirst();
	}
}
