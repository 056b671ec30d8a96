/*
 * Declares a store that keeps event subscriptions keyed by publisher entity, subscriber and event
 * descriptor text. Adding and removing calls take a ContextType. The store can also fire an event
 * from a publisher and list every subscription as an InfoTable.
 */
package com.brilabex.store.subscription;

import com.brilabex.entities.EntityReference;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.store.IStore;
import com.brilabex.system.ContextType;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;

import java.util.Map;
import java.util.Set;

public interface ISubscriptionStore extends IStore<ISubscriptionStoreInitializationData> {
    void fireEvent(EntityReference publisher, BrilabexEvent event);

    void addSubscription(EntityReference publisher, SubscriberReference subscriber, String eventDescriptor, boolean isDynamic, ContextType contextType) throws Exception;

    void remove(EntityReference publisher, ContextType contextType);

    void removeSubscriptions(SubscriberReference subscriber, ContextType contextType);

    void removeAllSubscriptions(EntityReference publisher, ContextType contextType);

    /**
     * Besides removing a publisher's dynamic subscriptions, hands back what was removed, grouped
     * by subscriber as sets of strings.
     */
    Map<SubscriberReference, Set<String>> removeAllDynamicSubscriptions(EntityReference publisher, ContextType contextType);

    boolean isEventSubscribedTo(EntityReference publisher, String eventDescriptor);

    /**
     * Unlike the two-argument form, also takes the subscriber to check against.
     */
    boolean isEventSubscribedTo(EntityReference publisher, SubscriberReference subscriber, String eventDescriptor);

    void removeSubscription(EntityReference publisher, String eventDescriptor, ContextType contextType);

    void removeSubscription(EntityReference publisher, SubscriberReference subscriber, String eventDescriptor, ContextType contextType);

    InfoTable getAllSubscriptions();
}
