/*
 * Two-level index from a name to event names to subscriber ids, stored as nested maps and sets.
 * Adding creates missing levels. Lookups never create them and return null when either level is
 * absent.
 */
package com.brilabex.notifications;

import com.brilabex.things.events.BrilabexEvent;

import java.util.HashMap;

public class GenericSubscriptionMap extends HashMap<String, EventSubscriptionCollection> {
	
	public EventSubscriptionCollection getEventSubscriptionCollection(String name) {
		return get(name);
	}
	
	public EventSubscriptionCollection createEventSubscriptionCollection(String name) {
		EventSubscriptionCollection eventSubscriptionCollection = getEventSubscriptionCollection(name);
		if(eventSubscriptionCollection == null) {
			eventSubscriptionCollection = new EventSubscriptionCollection();
			put(name, eventSubscriptionCollection);
		}
		return eventSubscriptionCollection;
	}
	
	public void addSubscriber(Integer id, String name, String eventName) {
		EventSubscriptionCollection eventSubscriptionCollection = createEventSubscriptionCollection(name);
		eventSubscriptionCollection.addSubscriber(id, eventName);
	}
	
	public void removeSubscriber(Integer id, String name, String eventName) {
		EventSubscriptionCollection eventSubscriptionCollection = getEventSubscriptionCollection(name);
		if(eventSubscriptionCollection != null)
			eventSubscriptionCollection.removeSubscriber(id, eventName);
	}
	
	/**
	 * The base lookup ignores the context and uses the event's source and local event descriptor
	 * as keys. Subclasses override it to take names from the context instead.
	 */
	public EventSubscriberList getSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {
		return getSubscribersForEvent(event.getSource(), event.getLocalEventDescriptor());
	}
	
	/**
	 * Returns the stored set itself, not a copy, so callers see later changes. Null means there
	 * are no subscriptions for that name or event.
	 */
	public EventSubscriberList getSubscribersForEvent(String name, String eventName) {
		EventSubscriptionCollection eventSubscriptions = getEventSubscriptionCollection(name);
		if(eventSubscriptions == null)
			return null;
		return eventSubscriptions.getSubscriberList(eventName);
	}
}
