/*
 * Indexes, for one thing, each event name to the set of subscriber IDs listening for it. Lists are
 * created on first add and removed once their last subscriber leaves, so an event nobody watches
 * has no entry.
 */
package com.brilabex.websockets.subscriptions;

import java.util.HashMap;

public class EventSubscriptionCollection extends HashMap<String, SubscriberList> {

    public EventSubscriptionCollection() {
        super();
    }

    public SubscriberList getSubscriberList(String eventName) {
        return this.get(eventName);
    }

    /**
     * Get-or-create, so repeated adds for one event name share a single set.
     */
    public SubscriberList createSubscriberList(String eventName) {
        SubscriberList subscribers = this.get(eventName);
        if (subscribers == null) {
            subscribers = new SubscriberList();
            this.put(eventName, subscribers);
        }
        return subscribers;
    }

    public void addSubscriber(Integer id, String eventName) {
        SubscriberList subscribers = this.createSubscriberList(eventName);
        subscribers.addSubcriber(id);
    }

    public void removeSubscriber(Integer id, String eventName) {
        SubscriberList subscribers = this.getSubscriberList(eventName);
        if (subscribers != null) {
            subscribers.removeSubscriber(id);
            // Dropping the emptied list makes getSubscriberList return null and
            // getSubscriptionCount return 0 for that event.
            if (subscribers.getSubscriberCount() == 0) {
                this.remove(eventName);
            }
        }
    }

    public Integer getSubscriptionCount(String eventName) {
        SubscriberList subscribers = this.get(eventName);
        return (subscribers == null) ? 0 : subscribers.size();
    }
}
