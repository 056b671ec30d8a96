/*
 * Builds an in-memory lookup from each publishing thing to its event descriptors and then to the
 * subscribers of each, filled once in the constructor from the initialization data. The
 * constructor walks every thing and merges the subscriptions declared on the thing itself with
 * those declared on its thing template. `isEventSubscribedTo` answers queries against this lookup,
 * and subclasses can read it through the protected getter. Nothing shown here changes the lookup
 * after construction.
 */
package com.brilabex.store.subscription.impl;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.store.impl.AbstractStore;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreInitializationData;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.events.EventDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SubscriptionStoreInMemory extends AbstractStore<ISubscriptionStoreInitializationData>
        implements ISubscriptionStore {

    /**
     * Keyed by publisher, then by event descriptor string, then a set of subscribers. Because the
     * inner set is a `HashSet`, a subscriber added twice for the same publisher and descriptor is
     * stored once.
     */
    private final Map<EntityReference, Map<String, Set<SubscriberReference>>> subscriberReferencesByEventDescriptorByEntityReference = new HashMap<>();

    protected SubscriptionStoreInMemory (
    		final ISubscriptionStoreInitializationData storeInitializationData
    ) {
        super(storeInitializationData);

        // Thing names are the driving keys, so a thing missing from the template-name map
        // contributes no subscriptions, even if it has its own collection.
        final Map<String, SubscriptionCollection> subscriptionCollectionsByThingName = storeInitializationData.getShallowEffectivesByThingName();
        final Map<String, String> thingTemplateNamesByThingName = storeInitializationData.getThingTemplateNamesByThingName();
        final Map<String, SubscriptionCollection> subscriptionCollectionsByThingTemplateName = storeInitializationData.getEffectivesByThingTemplateName();

        thingTemplateNamesByThingName.forEach((thingName, thingTemplateName) -> {

            SubscriptionCollection subscriptionCollection = subscriptionCollectionsByThingName.get(thingName);

            if(null != subscriptionCollection) {
                convertSubscriberCollectionToSubscriberReferences(thingName, subscriptionCollection, this.subscriberReferencesByEventDescriptorByEntityReference);
            }

            // Template subscriptions are recorded under the thing's name, not the template's. Each
            // thing of a template therefore becomes the subscriber for that template's
            // subscriptions.
            subscriptionCollection = subscriptionCollectionsByThingTemplateName.get(thingTemplateName);

            if(null != subscriptionCollection) {
                convertSubscriberCollectionToSubscriberReferences(thingName, subscriptionCollection, this.subscriberReferencesByEventDescriptorByEntityReference);
            }
        });
    }

    /**
     * `entity` is the thing that owns the collection. It becomes the subscriber of every entry,
     * and it is also the publisher for entries that name no source.
     */
    private void convertSubscriberCollectionToSubscriberReferences (
            final String entity,
            final SubscriptionCollection subCollection,
            final Map<EntityReference, Map<String, Set<SubscriberReference>>> subscriberReferencesByEventDescriptorByEntityReference
    ) {
        for(Subscription subscription : subCollection.values()) {
            String thingName = subscription.getSource();
            String eventDescriptor;

            // An empty source means the thing subscribes to itself, so the descriptor is rebuilt
            // with the owning thing as source. For example, an entry in Pump1's collection with no
            // source is filed under Pump1. An entry naming source Tank2 is filed under Tank2 with
            // its own descriptor, and Pump1 is its subscriber.
            if(StringUtils.isEmpty(thingName)) {
                thingName = entity;
                eventDescriptor = EventDescriptor.buildEventDescriptorString(
                        subscription.getSourceType(),
                        thingName,
                        subscription.getEventName(),
                        subscription.getSourceProperty(),
                        subscription.getAlertName(),
                        subscription.getTrigger()
                );
            }
            else {
                eventDescriptor = subscription.getEventDescriptor();
            }

            // Publishers are always typed as things here, so lookups must use a thing-typed
            // reference to match.
            EntityReference entityReference = new EntityReference(thingName, RelationshipTypes.BrilabexRelationshipTypes.Thing);
            // `computeIfAbsent` creates the inner map and set on first use. Later subscriptions
            // for the same publisher and descriptor then share them.
            Map<String, Set<SubscriberReference>> subscriberReferencesByEventDescriptor = subscriberReferencesByEventDescriptorByEntityReference.computeIfAbsent(entityReference, k -> new HashMap<>());
            Set<SubscriberReference> subscriberReferences = subscriberReferencesByEventDescriptor.computeIfAbsent(eventDescriptor, k -> new HashSet<>());
            // Entries built here are marked non-dynamic, carry the subscription's name as handler,
            // and are typed as things.
            SubscriberReference subscriberReference = new SubscriberReference(entity, RelationshipTypes.BrilabexRelationshipTypes.Thing, subscription.getName(), false);

            subscriberReferences.add(subscriberReference);
        }
    }

    protected final Map<EntityReference, Map<String, Set<SubscriberReference>>> getSubscriberReferencesByEventDescriptorByEntityReference () {
        return this.subscriberReferencesByEventDescriptorByEntityReference;
    }

    @Override
    public void addSubscription(final EntityReference publisher, final SubscriberReference subscriber, final String eventName,
                                final boolean allowOverride, final ContextType contextType) throws Exception {
    }

    @Override
    public void fireEvent(final EntityReference publisher, final BrilabexEvent event) {
        if (publisher == null) {
            throw new IllegalArgumentException("publisher is null.");
        }
        if (event == null) {
            throw new IllegalArgumentException("event is null.");
        }
    }

    @Override
    public void remove(final EntityReference entity, final ContextType contextType) {
    }

    @Override
    public void removeSubscriptions(final SubscriberReference subscribingEntity, final ContextType contextType) {
    }

    @Override
    public void removeAllSubscriptions(final EntityReference subscribingEntity, final ContextType contextType) {
    }

    @Override
    public Map<SubscriberReference, Set<String>> removeAllDynamicSubscriptions(final EntityReference publisher, final ContextType contextType) {
        return null;
    }

    @Override
    public boolean isEventSubscribedTo(final EntityReference publisher, final String eventName) {
        // A null subscriber means any subscriber counts.
        return this.isEventSubscribedTo(publisher, null, eventName);
    }

    @Override
    public boolean isEventSubscribedTo(final EntityReference publisher, final SubscriberReference subscriber, final String eventDescriptor) {
        ArgumentValidator.validateNotNull(publisher, "publisher=null");
        ArgumentValidator.validateNotNull(eventDescriptor, "eventDescriptor=null");

        boolean isSubscribedTo = false;

        // `get` returns null for unknown publishers, and the method then answers false rather than
        // throwing.
        final Map<String, Set<SubscriberReference>> subscriberReferencesByEventDescriptor = subscriberReferencesByEventDescriptorByEntityReference.get(publisher);

        if(null != subscriberReferencesByEventDescriptor) {
            final Set<SubscriberReference> subscriberReferences = subscriberReferencesByEventDescriptor.get(eventDescriptor);

            if(null != subscriberReferences) {
                // With no subscriber given, the answer is whether the set holds anything.
                // Otherwise it needs an equal reference, so the handler and dynamic flag likely
                // matter as well as the name, depending on `SubscriberReference.equals`.
                if(null == subscriber) {
                    isSubscribedTo = 0 < subscriberReferences.size();
                }
                else {
                    isSubscribedTo = subscriberReferences.contains(subscriber);
                }
            }
        }

        return isSubscribedTo;
    }

    @Override
    public void removeSubscription(final EntityReference publisher, final String eventName, final ContextType contextType) {
    }

    @Override
    public void removeSubscription(final EntityReference publisher, final SubscriberReference subscriber, final String eventName, final ContextType contextType) {
    }

    @Override
    public InfoTable getAllSubscriptions() {
        return null;
    }
}
