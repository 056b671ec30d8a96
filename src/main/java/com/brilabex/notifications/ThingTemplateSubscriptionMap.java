/*
 * Lookup for subscriptions keyed by thing template name.
 */
package com.brilabex.notifications;

import com.brilabex.entities.EntityReference;
import com.brilabex.things.events.BrilabexEvent;

public class ThingTemplateSubscriptionMap extends GenericSubscriptionMap {

	/**
	 * Combines the subscribers of each template the context references, counting each id once. It
	 * returns an empty list, never null, when nothing matches.
	 */
	@Override
	public EventSubscriberList getSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {

		EventSubscriberList totalList = new EventSubscriberList();
		for(EntityReference thingTemplate : context.getThingTemplateReferences()) {
			EventSubscriberList thingTemplateList = super.getSubscribersForEvent(thingTemplate.getName(), event.getLocalEventDescriptor());
			if(thingTemplateList != null)
				totalList.addAll(thingTemplateList);
		}
		
		return totalList;
	}
}
