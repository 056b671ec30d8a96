/*
 * Maps an event name to the set of subscriber ids for it. A set is created on the first add and
 * dropped when its last id is removed.
 */
package com.brilabex.notifications;

import java.util.HashMap;

public class EventSubscriptionCollection extends HashMap<String, EventSubscriberList> {
	
	public EventSubscriberList getSubscriberList(String eventName) {
		return get(eventName);
	}
	
	public EventSubscriberList createSubscriberList(String eventName) {
		EventSubscriberList subscribers = get(eventName);
		if(subscribers == null) {
			subscribers = new EventSubscriberList();
			put(eventName, subscribers);
		}
		return subscribers;
	}
	
	public void addSubscriber(Integer id, String eventName) {
		EventSubscriberList subscribers = createSubscriberList(eventName);
		subscribers.addSubcriber(id);
	}
	
	public void removeSubscriber(Integer id, String eventName) {
		EventSubscriberList subscribers = getSubscriberList(eventName);
		if(subscribers != null) {
			subscribers.removeSubscriber(id);
			// Dropping the emptied entry means getSubscriberList returns null, never an empty set,
			// for an event with no subscribers.
			if(subscribers.getSubscriberCount() == 0)
				remove(eventName);
		}
	}
	
	/**
	 * An unknown event name counts as 0.
	 */
	public Integer getSubscriptionCount(String eventName) {
		EventSubscriberList subscribers = get(eventName);
		if(subscribers == null)
			return 0;
		else
			return subscribers.size();
	}
}
