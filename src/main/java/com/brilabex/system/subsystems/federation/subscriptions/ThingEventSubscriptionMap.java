/*
 * Tracks which servers subscribe to which events on which things, three levels deep: thing name to
 * a SubscriptionMap of event name to a SubscriptionCounter of server names. addSubscription
 * creates any missing level. removeSubscription drops a counter once it is empty, then drops the
 * thing entry once that is empty. So every stored counter has at least one server, every stored
 * thing has at least one counter, and isSubscribedToThing relies on this.
 */
package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("serial")
public final
class ThingEventSubscriptionMap
    extends HashMap<String, SubscriptionMap>
{
    public boolean isSubscribedToEvent(String thingName, String name)
    {
        SubscriptionMap eventSubscriptions = this.get(thingName);
        if (eventSubscriptions == null) {
            return false;
        }

        SubscriptionCounter counter = eventSubscriptions.get(name);
        if (counter == null) {
            return false;
        }

        return counter.isSubscribed();
    }

    /**
     * True while the thing has any event counter. A counter is dropped once its last server
     * unsubscribes.
     */
    public boolean isSubscribedToThing(String thingName) { return CollectionUtilities.isNonEmpty(this.get(thingName)); }

    /**
     * When found, this returns the counter's own set, not a copy, so a caller that changes it
     * alters the subscription. Unknown things or events get a new empty set that is not stored.
     */
    public HashSet<String> getSubscribers(String thingName, String name)
    {
        SubscriptionMap eventSubscriptions = this.get(thingName);
        if (eventSubscriptions == null) {
            return new HashSet<String>();
        }

        SubscriptionCounter counter = eventSubscriptions.get(name);
        if (counter == null) {
            return new HashSet<String>();
        }

        return counter.getSubscribers();
    }

    /**
     * A server added twice to the same event stays a single entry, because the counter keeps names
     * in a HashSet.
     */
    public void addSubscription(String serverName, String thingName, String name)
    {
        SubscriptionMap eventSubscriptions = this.get(thingName);

        if (eventSubscriptions == null) {
            eventSubscriptions = new SubscriptionMap();
            this.put(thingName, eventSubscriptions);
        }

        SubscriptionCounter counter = eventSubscriptions.get(name);

        if (counter == null) {
            counter = new SubscriptionCounter();
            eventSubscriptions.put(name, counter);
        }

        counter.addSubscriber(serverName);
    }

    /**
     * Drops every event and server for the thing in one step, without the per-server pruning.
     */
    public void removeAllForThing(String thingName) { try { this.remove(thingName); } catch (Exception ex) {} }

    /**
     * Example: servers A and B subscribe to event alarm on thing T. Removing A leaves B and the
     * counter. Removing B then drops alarm and, if it was T's last event, T too.
     */
    public void removeSubscription(String serverName, String thingName, String name)
    {
        SubscriptionMap eventSubscriptions = this.get(thingName);

        if (eventSubscriptions == null) {
            return;
        }

        SubscriptionCounter counter = eventSubscriptions.get(name);

        if (counter == null) {
            return;
        }

        // The server name is removed, then the counter and the thing entry are dropped once they
        // end up empty.
        counter.removeSubscriber(serverName);
        if (!counter.isSubscribed()) {
            eventSubscriptions.remove(name);
            if (!CollectionUtilities.isNonEmpty(eventSubscriptions)) {
                this.remove(thingName);
            }
        }
    }
}
