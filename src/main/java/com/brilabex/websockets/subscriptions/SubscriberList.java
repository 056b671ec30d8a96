/*
 * Set of subscriber IDs for one event; adding an ID that is already present keeps one entry.
 */
package com.brilabex.websockets.subscriptions;

import java.util.HashSet;

public class SubscriberList extends HashSet<Integer> {

    public SubscriberList() {
        super();
    }

    public void addSubcriber(Integer id) {
        this.add(id);
    }

    public void removeSubscriber(Integer id) {
        this.remove(id);
    }

    public int getSubscriberCount() {
        return this.size();
    }
}
