package com.brilabex.system.subsystems.federation.subscriptions;

import java.util.HashSet;

/**
 * Subscriber names for one thing property or event. Because this is a set, adding a name twice
 * counts once, and a single removal drops that name entirely.
 */
public final
class SubscriptionCounter
{
    /// <summary>
    /// Allows a thing / property / server subscription to be traced back to the subscribers.
    /// We also do this to ensure that we don't dupe any subscriptions once the subscription
    /// is already in place for a given property / server
    /// </summary>
    private HashSet<String> _subscribers = new HashSet<String>();
    /**
     * Hands out the live set, so changes a caller makes alter the count and isSubscribed.
     */
    public HashSet<String> getSubscribers() { return _subscribers; }

    /// <summary>
    /// Add a subscriber to the subscription if it doesn't already exist.
    /// </summary>
    public void addSubscriber(String name) { _subscribers.add(name); }

    /// <summary>
    /// Remove a subscriber from the subscription.
    /// </summary>
    public void removeSubscriber(String name) { try { _subscribers.remove(name); } catch (Exception ex) {} }

    /// <summary>
    /// Get the number of subscribers on the subscription.
    /// </summary>
    public int getSubscriptionCount() { return _subscribers.size(); }

    /// <summary>
    /// Returns whether or not there are any active subscribers on the subscription.
    /// </summary>
    public boolean isSubscribed() { return (this.getSubscriptionCount() > 0 ); }
}
