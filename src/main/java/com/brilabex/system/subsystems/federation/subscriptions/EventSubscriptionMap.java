/*
 * Records which event names are subscribed on each thing, as thing name to an
 * EventSubscriptionCollection, and creates that collection on the first add for a thing. Removing
 * a single event never drops the thing's key, so getSubscriptionsForThing can return an empty
 * collection as well as null.
 */
package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.communications.client.things.events.EventSubscriptionCollection;

import java.util.HashMap;

@SuppressWarnings("serial")
public final
class EventSubscriptionMap
    extends HashMap<String, EventSubscriptionCollection>
{
    public EventSubscriptionCollection getSubscriptionsForThing(String thingName)
    {
        return this.get(thingName);
    }

    public boolean isSubscribedToThing(String thingName)
    {
        EventSubscriptionCollection eventSubscriptions = this.get(thingName);
        return CollectionUtilities.isNonEmpty(eventSubscriptions);
    }

    public boolean isSubscribedToEvent(String thingName, String eventName)
    {
        EventSubscriptionCollection eventSubscriptions = this.get(thingName);

        if ( CollectionUtilities.isNonEmpty(eventSubscriptions) ) {
            // The lookup is by event name within this thing's collection only; the same name on
            // another thing does not count.
            return eventSubscriptions.contains(eventName);
        }

        return false;
    }

    public void removeSubscriptionsForThing(String thingName)
    {
        try {
            this.remove(thingName);
        } catch (Exception ex) {}
    }

    public void addSubscription(String thingName, String name)
    {
        EventSubscriptionCollection eventSubscriptions = this.get(thingName);

        // The first subscription for a thing creates and registers its collection before the name
        // is added.
        if (eventSubscriptions == null) {
            eventSubscriptions = new EventSubscriptionCollection();
            this.put(thingName, eventSubscriptions);
        }

        eventSubscriptions.add(name);
    }

    public void removeSubscription(String thingName, String name)
    {
        EventSubscriptionCollection eventSubscriptions = this.getSubscriptionsForThing(thingName);

        // An unknown thing is a no-op. A known thing keeps its key even after its last event is
        // removed.
        if (eventSubscriptions != null) {
            eventSubscriptions.remove(name);
        }
    }
}
