/*
 * Lookup for subscriptions keyed by thing shape name.
 */
package com.brilabex.notifications;

import com.brilabex.entities.EntityReference;
import com.brilabex.things.events.BrilabexEvent;

public class ThingShapeSubscriptionMap extends GenericSubscriptionMap {

	/**
	 * Combines the subscribers of every shape the context references for this event. The set keeps
	 * only one copy of an id reached through two shapes, and an empty list, never null, is
	 * returned.
	 */
	@Override
	public EventSubscriberList getSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {

		EventSubscriberList totalList = new EventSubscriberList();
		for(EntityReference thingShape : context.getThingShapeReferences()) {
			EventSubscriberList thingShapeList = super.getSubscribersForEvent(thingShape.getName(), event.getLocalEventDescriptor());
			if(thingShapeList != null)
				totalList.addAll(thingShapeList);
		}
		
		return totalList;
	}
}
