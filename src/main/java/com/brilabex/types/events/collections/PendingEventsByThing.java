package com.brilabex.types.events.collections;

import com.brilabex.types.events.EventOccurrence;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending events keyed by thing name.
 */
public class PendingEventsByThing extends ConcurrentHashMap<String, PendingEvents> {
	private static final long serialVersionUID = 1L;

	public void addEvent(String thingName, EventOccurrence event) {
		getPendingEvents(thingName).addEvent(event);
	}

	/**
	 * The live queue of the thing, created empty when it has none.
	 */
	public PendingEvents getPendingEvents(String thingName) {
		// computeIfAbsent gives concurrent callers the same queue for a new thing.
		return computeIfAbsent(thingName, name -> new PendingEvents());
	}

	public boolean hasPendingEvents(String thingName) {
		PendingEvents events = get(thingName);
		// Unlike getPendingEvents, this lookup never creates a queue.
		return events != null && !events.isEmpty();
	}

	/**
	 * Moves the thing's queued events into a new queue, which is empty when there were none.
	 */
	public PendingEvents drainPendingEvents(String thingName) {
		// For an unknown thing, this leaves an empty queue in the map.
		return getPendingEvents(thingName).drainPendingEvents();
	}
}
