package com.brilabex.types.properties.collections;

import com.brilabex.types.properties.PropertyValue;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending property updates keyed by subscriber name, then thing name.
 */
public class PendingPropertyUpdatesBySubscriber extends ConcurrentHashMap<String, PendingPropertyUpdatesByThing> {
	private static final long serialVersionUID = 1L;

	/**
	 * The live updates of the subscriber, or null when it never had any.
	 */
	public PendingPropertyUpdatesByThing getUpdatesForSubscriber(String subscriberName) {
		return get(subscriberName);
	}

	public void queuePropertyUpdate(String subscriberName, String thingName, PropertyValue value) {
		// Always queues and never replaces. The subscriber and thing entries are created on first
		// use.
		computeIfAbsent(subscriberName, name -> new PendingPropertyUpdatesByThing()).queuePropertyUpdate(thingName, value);
	}
}
