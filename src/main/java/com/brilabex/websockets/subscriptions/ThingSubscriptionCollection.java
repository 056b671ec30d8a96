/*
 * Two-level index from thing name to event name to subscriber IDs, which the manager fills from
 * each subscriber's subscriptions and queries when an event arrives. An event key is either a
 * plain event name or a property name, a dot and then the event name. The three-argument methods
 * build that key, and the event-based ones use the event's source and local event descriptor.
 * Inner maps are created on first add; emptied per-event lists are dropped by the inner
 * collection, but the per-thing map stays.
 */
package com.brilabex.websockets.subscriptions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.things.events.BrilabexEvent;

import java.util.HashMap;

public class ThingSubscriptionCollection extends HashMap<String, EventSubscriptionCollection>{

    public ThingSubscriptionCollection() {
        super();
    }

    public EventSubscriptionCollection getEventSubscriptionCollection(String thingName) {
        return this.get(thingName);
    }

    public EventSubscriptionCollection createEventSubscriptionCollection(String thingName) {
        EventSubscriptionCollection eventSubscriptionCollection = this.getEventSubscriptionCollection(thingName);
        if(eventSubscriptionCollection == null) {
            eventSubscriptionCollection = new EventSubscriptionCollection();
            this.put(thingName, eventSubscriptionCollection);
        }
        return eventSubscriptionCollection;
    }
    
    public void addSubscriber(Integer id, String thingName, String eventName) {
        EventSubscriptionCollection eventSubscriptionCollection = this.createEventSubscriptionCollection(thingName);
        eventSubscriptionCollection.addSubscriber(id, eventName);
    }

    /**
     * Removal from an unknown thing name does nothing.
     */
    public void removeSubscriber(Integer id, String thingName, String eventName) {
        EventSubscriptionCollection eventSubscriptionCollection = this.getEventSubscriptionCollection(thingName);
        if(eventSubscriptionCollection != null) {
            eventSubscriptionCollection.removeSubscriber(id, eventName);
        }
    }

    /**
     * Returns 0 when the thing or the event has no entry, so the isSubscribed overloads need no
     * null checks.
     */
    public int getSubscriptionCurrentCount(String thingName, String eventName) {
        EventSubscriptionCollection eventSubscriptionCollection = this.getEventSubscriptionCollection(thingName);
        return eventSubscriptionCollection == null ? 0 : eventSubscriptionCollection.getSubscriptionCount(eventName);
    }

    public boolean isSubscribed(BrilabexEvent event) {
        return this.getSubscriptionCurrentCount(event.getSource(), event.getLocalEventDescriptor()) > 0;
    }

    public boolean isSubscribed(String thingName, String eventName) {
        return this.getSubscriptionCurrentCount(thingName, eventName) > 0;
    }

    /**
     * Property "Temp" and event "Changed" give the key "Temp.Changed"; an empty property name
     * gives just "Changed".
     */
    public boolean isSubscribed(String thingName, String propertyName, String eventName) {
        StringBuilder sb = new StringBuilder();
        if (StringUtilities.isNonEmpty(propertyName)) {
            sb.append(propertyName);
            sb.append('.');
        }
        sb.append(eventName);
        return this.getSubscriptionCurrentCount(thingName, sb.toString()) > 0;
    }

    public SubscriberList getSubscribersForEvent(BrilabexEvent event) {
        return getSubscribersForEvent(event.getSource(), event.getLocalEventDescriptor());
    }

    /**
     * Returns null rather than an empty list when either the thing or the event has no entry;
     * processEvent checks for that null before building a message.
     */
    public SubscriberList getSubscribersForEvent(String thingName, String eventName) {
        EventSubscriptionCollection eventSubscriptions = getEventSubscriptionCollection(thingName);
        if (eventSubscriptions == null) {
            return null;
        }
        return eventSubscriptions.getSubscriberList(eventName);
    }

    public SubscriberList getSubscribersForEvent(String thingName, String propertyName, String eventName) {
        StringBuilder sb = new StringBuilder();
        if (StringUtilities.isNonEmpty(propertyName)) {
            sb.append(propertyName);
            sb.append('.');
        }
        sb.append(eventName);
        return getSubscribersForEvent(thingName, sb.toString());
    }
}
