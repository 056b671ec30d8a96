/*
 * Lookup keyed by the name of the context's thing reference rather than the event source. It
 * returns the stored set itself or null.
 */
package com.brilabex.notifications;

import com.brilabex.things.events.BrilabexEvent;

public class ThingSubscriptionMap extends GenericSubscriptionMap {

	@Override
	public EventSubscriberList getSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {
		return getSubscribersForEvent(context.getThingReference().getName(), event.getLocalEventDescriptor());
	}
}
