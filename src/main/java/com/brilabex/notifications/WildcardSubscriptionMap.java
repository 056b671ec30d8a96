/*
 * Stores every subscription under the single name "*", whatever name is passed, so only the event
 * name matters.
 */
package com.brilabex.notifications;

import com.brilabex.things.events.BrilabexEvent;

public class WildcardSubscriptionMap extends GenericSubscriptionMap {

	@Override
	public void addSubscriber(Integer id, String name, String eventName) {
		EventSubscriptionCollection eventSubscriptionCollection = createEventSubscriptionCollection("*");
		eventSubscriptionCollection.addSubscriber(id, eventName);
	}
	
	@Override
	public void removeSubscriber(Integer id, String name, String eventName) {
		EventSubscriptionCollection eventSubscriptionCollection = getEventSubscriptionCollection("*");
		if(eventSubscriptionCollection != null)
			eventSubscriptionCollection.removeSubscriber(id, eventName);
	}
	
	/**
	 * Merges ids subscribed to event "*" with those subscribed to this event's descriptor.
	 * Example: with id 3 on "*" and id 5 on Started, a Started event gives {3, 5} and any other
	 * event gives {3}. The result is a new list and never null.
	 */
	@Override
	public EventSubscriberList getSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {
		EventSubscriberList eventWildcardSubscribers = super.getSubscribersForEvent("*", "*");
		EventSubscriberList sourceWildcardSubscribers = super.getSubscribersForEvent("*", event.getLocalEventDescriptor());
		
		EventSubscriberList combinedList = new EventSubscriberList();
		if(eventWildcardSubscribers != null)
			combinedList.addAll(eventWildcardSubscribers);
		
		if(sourceWildcardSubscribers != null)
			combinedList.addAll(sourceWildcardSubscribers);
		
		return combinedList;
	}
}
