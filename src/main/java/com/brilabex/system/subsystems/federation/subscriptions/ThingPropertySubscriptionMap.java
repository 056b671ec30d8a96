/*
 * Uses the same three-level layout for properties: thing name to a SubscriptionMap of property
 * name to a SubscriptionCounter of server names. Levels are built on add and dropped on remove
 * once empty. A stored thing therefore always has at least one counter, and a stored counter at
 * least one server, which isSubscribedToThing depends on.
 */
package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;

import java.util.HashMap;
import java.util.HashSet;

/// <summary>
/// Maintains a map of property subscriptions per thing, tracking the servers subscribed to each property.
/// </summary>
@SuppressWarnings("serial")
public final
class ThingPropertySubscriptionMap
    extends HashMap<String, SubscriptionMap>
{
    /**
     * Walks from thing to property and answers false at the first missing level, without creating
     * it.
     */
    public
    boolean isSubscribedToProperty(String thingName, String propertyName)
    {
        SubscriptionMap propertySubscriptions = this.get(thingName);
        if (propertySubscriptions == null) {
            return false;
        }

        SubscriptionCounter counter = propertySubscriptions.get(propertyName);
        if (counter == null) {
            return false;
        }

        return counter.isSubscribed();
    }

    /**
     * True while any property counter exists for the thing. A counter is dropped once its last
     * server unsubscribes.
     */
    public boolean isSubscribedToThing(String thingName) { return CollectionUtilities.isNonEmpty(this.get(thingName)); }

    /**
     * When found, the returned set is the counter's own, so a caller that changes it alters the
     * subscription; otherwise it is a new empty set that is not stored.
     */
    public HashSet<String> getSubscribers(String thingName, String propertyName)
    {
        SubscriptionMap propertySubscriptions = this.get(thingName);
        if (propertySubscriptions == null) {
            return new HashSet<String>();
        }

        SubscriptionCounter counter = propertySubscriptions.get(propertyName);
        if (counter == null) {
            return new HashSet<String>();
        }

        return counter.getSubscribers();
    }

    /**
     * Repeating the same server, thing and property changes nothing, because the counter's set
     * ignores duplicates.
     */
    public void addSubscription(String serverName, String thingName, String propertyName)
    {
        SubscriptionMap propertySubscriptions = this.get(thingName);

        if (propertySubscriptions == null) {
            propertySubscriptions = new SubscriptionMap();
            this.put(thingName, propertySubscriptions);
        }

        SubscriptionCounter counter = propertySubscriptions.get(propertyName);

        if (counter == null) {
            counter = new SubscriptionCounter();
            propertySubscriptions.put(propertyName, counter);
        }

        counter.addSubscriber(serverName);
    }

    /**
     * Removes all property counters for the thing at once, whatever servers they hold.
     */
    public void removeAllForThing(String thingName) { try { this.remove(thingName); } catch (Exception ex) {} }

    /**
     * Example: servers A and B subscribe to property temp on thing T. Removing A leaves B, and
     * removing B then drops temp and, if no other property is left, T itself. Unknown things or
     * properties return without any change.
     */
    public void removeSubscription(String serverName, String thingName, String propertyName)
    {
        SubscriptionMap propertySubscriptions = this.get(thingName);

        if (propertySubscriptions == null) {
            return;
        }

        SubscriptionCounter counter = propertySubscriptions.get(propertyName);

        if (counter == null) {
            return;
        }

        // The server name is removed, then the counter and the thing entry are dropped once they
        // end up empty.
        counter.removeSubscriber(serverName);
        if (!counter.isSubscribed()) {
            propertySubscriptions.remove(propertyName);
            if (!CollectionUtilities.isNonEmpty(propertySubscriptions)) {
                this.remove(thingName);
            }
        }
    }

}
