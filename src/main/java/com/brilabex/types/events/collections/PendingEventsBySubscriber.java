package com.brilabex.types.events.collections;

import com.brilabex.types.events.EventOccurrence;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending events keyed by subscriber name, then thing name.
 */
public class PendingEventsBySubscriber extends ConcurrentHashMap<String, PendingEventsByThing> {
	private static final long serialVersionUID = 1L;

	/**
	 * The live events of the subscriber, or null when it never had any.
	 */
	public PendingEventsByThing getEventsForSubscriber(String subscriberName) {
		// A plain lookup that never creates an entry.
		return get(subscriberName);
	}

	public void addEvent(String subscriberName, String thingName, EventOccurrence event) {
		// computeIfAbsent creates the subscriber's map only once, so concurrent first adds share
		// it.
		computeIfAbsent(subscriberName, name -> new PendingEventsByThing()).addEvent(thingName, event);
	}
}
