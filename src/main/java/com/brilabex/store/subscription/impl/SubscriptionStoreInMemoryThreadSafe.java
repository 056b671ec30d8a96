package com.brilabex.store.subscription.impl;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.EventUtilities;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.store.impl.AbstractStore;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreInitializationData;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentHashMap.KeySetView;

import org.slf4j.Logger;

/**
 * In memory, thread-safe store that holds event subscriptions in the system. Represents a mapping of:
 *
 * PublisherEntityReference-->EventName-->SubscriberEntityReference(set)
 *
 * Dynamic subscriptions are held here as well.
 *
 */
public final class SubscriptionStoreInMemoryThreadSafe extends AbstractStore<ISubscriptionStoreInitializationData> implements ISubscriptionStore {

	private Logger _log = LogUtilities.getInstance().getApplicationLogger(getClass());

	private static final String EVENT = "event";
	private static final String SUBSCRIBER = "subscriber";
	private static final String PUBLISHER = "publisher";
	private static final String SUBSCRIPTION_NAME = "name";

	/**
	 * Private Map of Event->Subscriber Names
	 */
	private ConcurrentHashMap<EntityReference, ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>>> publishersToEventsMap = new ConcurrentHashMap<>();

	/**
	 * Creates an empty store
	 */
	protected SubscriptionStoreInMemoryThreadSafe (
			final ISubscriptionStoreInitializationData storeInitializationData
	) {
		// The store starts empty and is filled only through addSubscription.
		super(storeInitializationData);
	}

	/**
	 * Adds a subscription for a publisher to the store
	 * @param publisher A EntityReference of the entity publishing the event
	 * @param subscriber A SubscriberReference of the entity subscribing to the event
	 * @param eventDescriptor The event descriptor of the event to subscribe to
	 * @param allowOverride determines if an exception should be thrown in the event of an exisiting subscription
	 * @throws Exception Thrown if allowOverride is false and there is an existing subscription
	 */
	@Override
	public void addSubscription(final EntityReference publisher, final SubscriberReference subscriber,
			final String eventDescriptor, final boolean allowOverride, final ContextType contextType) throws Exception {

		if (publisher == null) {
			throw new IllegalArgumentException("publisher is null.");
		}
		if (subscriber == null) {
			throw new IllegalArgumentException("subscriber is null.");
		}
		if (StringUtilities.isNullOrEmpty(eventDescriptor)) {
			throw new IllegalArgumentException("event type is null or empty.");
		}

		_log.trace("Entered addSubscription for publisher " + publisher.getEntityName() + " and subscriber " + subscriber.getEntityName() + " and event " + eventDescriptor);

		// The descriptor is parsed only to check that the publisher implements the event. If it
		// does not, this throws before the maps change.
		EventDescriptor descriptor = EventDescriptor.fromExternalDescriptor(eventDescriptor);

		if (!EventUtilities.doesEntityImplementEvent(publisher, descriptor.getEventName(), descriptor.getSourceProperty(), descriptor.getAlertName())) {
			throw new IllegalArgumentException("Publisher " + publisher + " does not implement the specified event.");
		}

		// The new inner map is created already holding this descriptor's set, and the whole add
		// runs inside compute. Two threads adding to the same new publisher therefore share one
		// inner map.
		final boolean[] added = new boolean[1];
		publishersToEventsMap.compute(publisher, (p, current) -> {
			ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> eventsToSubscribersMap =
					(current != null) ? current : initializeEvent(eventDescriptor);
			eventsToSubscribersMap.compute(eventDescriptor, (e, set) -> {
				KeySetView<SubscriberReference, Boolean> subscribers = (set != null) ? set : ConcurrentHashMap.newKeySet();
				added[0] = subscribers.add(subscriber);
				return subscribers;
			});
			return eventsToSubscribersMap;
		});

		// add returns false when an equal reference is already present. With allowOverride false
		// that duplicate throws. With allowOverride true it changes nothing.
		boolean isAdded = added[0];

		if(!allowOverride && !isAdded) {
			throw new Exception("There is already a subscription to " + publisher.getName() + " for " + subscriber.getName() + ":" + eventDescriptor);
		}
		if (isAdded) {
			_log.debug("Event Descriptor [{}] was added to the store", eventDescriptor);
		}
	}


	/**
	 * Fires an event
	 * @param publisher A EntityReference of the entity publishing the event
	 * @param event A string representing the BrilabexEvent
	 */
	@Override
    public void fireEvent(final EntityReference publisher, final BrilabexEvent event) {
    	if (publisher == null) {
            throw new IllegalArgumentException("publisher is null.");
        }
    	if (event == null) {
            throw new IllegalArgumentException("event is null.");
        }

    	//Only special handling required for Things
    	Set<String> descriptors = new HashSet<>();
    	Set<EntityReference> publishers;

    	// Non-Thing publishers only match subscriptions made directly on them, so no hierarchy
    	// walk is done.
    	if (publisher.getType() != RelationshipTypes.BrilabexRelationshipTypes.Thing) {
    		descriptors.add(event.getEventDescriptor());
			// An alert event with a specific alert name also reaches subscribers registered for
			// the same event with no alert name.
			if (event.isAlertEvent() && !event.isAnyEvent()) {
				EventDescriptor wildCardEventDescriptor = getWildcardAlertEvent(event);
				descriptors.add(wildCardEventDescriptor.getEventDescriptor());
			}

			fireEventByDescriptors(Collections.singleton(publisher), descriptors, event);
    	}
    	else {
    		//Calculate what entities the event is being fired from up the entity hierarchy
    		publishers = new HashSet<>();
    		try {
				// For Things, every entity visited in the hierarchy counts as a publisher. The
				// descriptors are rebuilt with each entity as the source, so subscriptions made on
				// related entities are matched too.
				EntityUtilities.walkHierarchy(publisher, new IEntityNodeVisitor() {
					@Override
					public VisitResult visitEntityFailed(final EntityReference entity, final Exception error) throws Exception {
						return VisitResult.Continue;
					}

					@Override
					public VisitResult visitEntity(final IHierarchicalEntity entity) throws Exception {
						return VisitResult.Continue;
					}

					@Override
					public VisitResult preVisitEntity(final EntityReference entity) {
						// The event is cloned so that changing the source does not alter the event
						// that is finally dispatched.
						BrilabexEvent tempEvent = event.clone();
						tempEvent.setSource(entity.getEntityName());
						tempEvent.setSourceType(entity.getType());
						publishers.add(entity);
						descriptors.add(tempEvent.getEventDescriptor());
						if (tempEvent.isAlertEvent() && !tempEvent.isAnyEvent()) {
							EventDescriptor wildCardEventDescriptor = getWildcardAlertEvent(tempEvent);
							descriptors.add(wildCardEventDescriptor.getEventDescriptor());
						}

						return VisitResult.SkipEntity;
					}
				});
    		}
    		catch (Exception e) {
    			LogUtilities.logExceptionDetails(getClass(), e);
 				_log.error("Encountered an exception while traversing entity for event dispatch: " + e.getMessage(), e);
    		}
    		finally {
    			fireEventByDescriptors(publishers, descriptors, event);
    		}
    	}
    }

	/**
	 * Returns a copy of the event with the alert name cleared, so that it matches subscriptions to any alert
	 * @param descriptor the alert event
	 * @return the wildcard alert event
	 */
	private EventDescriptor getWildcardAlertEvent(BrilabexEvent descriptor) {
		// Cloning keeps the caller's event unchanged. Only the copy loses its alert name.
		BrilabexEvent tempDescriptor = descriptor.clone();
		tempDescriptor.setAlertName(null);
		return tempDescriptor;
	}

	private void fireEventByDescriptors(Set<EntityReference> publishers, Set<String> descriptors, BrilabexEvent event) {
		// Get all subscribers to any of the publishers (single thing or thing hierarchy) we're interested in.
		Map<SubscriberReference, Set<String>> subscriberDescriptorMap = new HashMap<>();

		// Drill down through the list of publishers and find the interested subscribers.
		for (EntityReference publisher : publishers) {
			ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> events = publishersToEventsMap.get(publisher);

			if (events != null) {
				// we have at least one subscription to the publisher, get all interested subscribers.
				for (String descriptor : descriptors) {
					KeySetView<SubscriberReference, Boolean> subscribers = events.get(descriptor);

					if (subscribers != null) {
						// This set is kept per descriptor and keyed by entity name. Two references
						// with the same name that differ only in their dynamic flag are counted
						// once, and which one wins depends on set iteration order.
						Set<String> addedThings = new HashSet<>();

						// iterate over the subscribers to the publisher's event
						subscribers.forEach(ref -> {
							if (!addedThings.contains(ref.getEntityName())) {
								_log.trace("Found Subscription(s) to {} for {} ", ref.getEntityName());
								// A subscriber matched through several publishers or descriptors
								// collects all of them in one set. It is therefore handed to the
								// router once, with every matching descriptor.
								subscriberDescriptorMap.putIfAbsent(ref, new HashSet<>());
								subscriberDescriptorMap.get(ref).add(descriptor);
								addedThings.add(ref.getEntityName());
							}
						});
					}
				}
			}
			else {
				_log.trace("There are no subscribers to publisher {}", publisher.getEntityName());
			}
		}

		// The event router is called only when at least one subscriber matched.
		if (!subscriberDescriptorMap.isEmpty()) {
			// we have subscribers for the event we want to fire, send it to the event router.
			_log.info("Firing event {} with {} subscribers", event.getEventDescriptor(), subscriberDescriptorMap.keySet().size());
			subscriberDescriptorMap.keySet().forEach(subscriber -> {
				EntityReferenceCollection processors = new EntityReferenceCollection();
				processors.add(subscriber);
				EventProcessingSubsystem.getSubsystemInstance().getEventRouter().dispatchEvent(event, processors, subscriber);
			});
		}
		else {
			// firing an event we don't have subscribers for
			_log.trace("There are no subscribers for event " + event.getEventDescriptor());
		}
	}

	/**
	 * Removes all records of the entity from the store
	 * @param entity A EntityReference of the entity to be removed from the store
	 */
    @Override
    public void remove(final EntityReference entity, final ContextType contextType) {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null.");
        }

        // First the entity's own entry as a publisher is dropped. Then it is removed as a
        // subscriber everywhere, under both dynamic flags.
        publishersToEventsMap.remove(entity);
        // By removing the entity, we also need to remove all subscriptions that entity has made.
        removeAllSubscriptions(new EntityReference(entity.getName(), entity.getType()), contextType);
    }

	/**
	 * Utility used to remove all instances of a subscriberReference from the store. <b>Useful for deleting all known subscriptions that a thing has from the store without having to man an entire walk.</b>
	 * @param subscribingEntity A SubscriberReference to remove all subscriptions to
	 * @throws IllegalArgumentException Thrown if subscribingEntity is Null
	 */
    @Override
    public void removeSubscriptions(final SubscriberReference subscribingEntity, final ContextType contextType) {
    	if (subscribingEntity == null) {
    		throw new IllegalArgumentException("subscribingEntity is null.");
    	}

		removeSubscriptionsInternal(Collections.singletonList(subscribingEntity));
    }

    /**
     *  Utility used to remove all instances of an EntityReference as a subscriber to any of the publishers. <b>Useful for deleting all known subscriptions that a thing has from the store without having to man an entire walk.</b>
     * @param subscribingEntity A EntityReference to remove all subscriptions to, both dynamic and non-dynamic
     * @throws IllegalArgumentException Thrown if subscribingEntity is Null
     */
    @Override
    public void removeAllSubscriptions(final EntityReference subscribingEntity, final ContextType contextType) {
        if (subscribingEntity == null) {
            throw new IllegalArgumentException("subscribingEntity is null.");
        }

        // Subscriber references are compared including the dynamic flag, so both variants must be
        // removed to clear every subscription.
        SubscriberReference dynamic = new SubscriberReference(subscribingEntity.getEntityName(), subscribingEntity.getType(), null, true);
		SubscriberReference nondynamic = new SubscriberReference(subscribingEntity.getEntityName(), subscribingEntity.getType(), null, false);

		List<SubscriberReference> subscribers = Arrays.asList(dynamic, nondynamic);
		removeSubscriptionsInternal(subscribers);
    }

	private void removeSubscriptionsInternal(Collection<SubscriberReference> subscribingEntities) {
		_log.trace("Entered removeSubscriptions for subscriber(s) " + subscribingEntities);

		Set<EntityReference> possibleRemoval = new HashSet<>();

		// Iteration over ConcurrentHashMap is weakly consistent. Concurrent additions may or may
		// not be seen, and no ConcurrentModificationException is thrown.
		publishersToEventsMap.entrySet().forEach(publisherEntry -> {
			EntityReference key = publisherEntry.getKey();
			Map<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> eventToSubscribers = publisherEntry.getValue();

			eventToSubscribers.keySet().forEach(eventKey -> {
				ConcurrentHashMap.KeySetView<SubscriberReference, Boolean> subscribers = eventToSubscribers.get(eventKey);

				// has further events have left this set empty? Just removing them helps with bookkeeping.
				if (subscribers != null) {
					subscribers.removeAll(subscribingEntities);

					// Event entries left with no subscribers are dropped, so that an empty entry
					// does not count as subscribed.
					if (subscribers.isEmpty()) {
						eventToSubscribers.computeIfPresent(eventKey, (k, v) -> v.isEmpty() ? null : v);
					}
				}
			});


			if (eventToSubscribers.isEmpty()) {
				possibleRemoval.add(key);
			}
		});

		// no need to create a temporary list of keys to remove.
		for (EntityReference publisher : possibleRemoval) {
			// only removes the publisher if its event map is still empty.
			publishersToEventsMap.computeIfPresent(publisher, (key, value) -> (value.isEmpty()) ? null : value);
		}

	}

	/**
     * Removes all dynamic subscriptions from the subscription store based on the publisher reference
     * @param publisher A EntityReference of the entity to remove subscriptions to
     * @throws IllegalArgumentException Thrown if publisher is Null
     * @return A Map of all dynamic subscribers and the respective event descriptors to a given publisher
     */
    @Override
    public Map<SubscriberReference, Set<String>> removeAllDynamicSubscriptions(final EntityReference publisher, final ContextType contextType) {
        if (publisher == null) {
            throw new IllegalArgumentException("publisher is null.");
        }

        _log.trace("Entered removeAllDynamicSubscriptions for publisher " + publisher.getEntityName());

        Map<SubscriberReference, Set<String>> dynamicSubscriptions = new HashMap<>();

        // does publisher have any subscribers?
		ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> eventMap = publishersToEventsMap.get(publisher);

        // A publisher with no entry yields an empty map, never null.
        if (eventMap == null) {
        	return dynamicSubscriptions;
		}

		// Iterate over each event for a given publisher, retrieve the subscribers of each event and remove dynamic subscribers
		eventMap.keySet().forEach(event -> {

			KeySetView<SubscriberReference, Boolean> subscriberList = eventMap.get(event);

			SubscriberReference subscriber = null;

			// Removing through the key-set iterator removes the subscriber from the live
			// concurrent set.
			Iterator<SubscriberReference> iter = subscriberList.iterator();

			while (iter.hasNext()) {
				subscriber = iter.next();
				if (subscriber.getIsDynamic()) {
					// The result is keyed by subscriber. One subscriber subscribed to three events
					// of this publisher maps to a set of those three descriptors.
					Set<String> events = dynamicSubscriptions.computeIfAbsent(subscriber, o -> new HashSet<>());
					if (events != null) {
						events.add(event);
					}
					iter.remove();
				}
			}
		});

		return dynamicSubscriptions;
    }

	/**
	 * Determines if there exists a subscription for the publisher for a given event name
	 * @param publisher A EntityReference of the entity publishing the event
	 * @param eventName the name of the event
	 * @throws IllegalArgumentException Thrown if publisher or eventName is Null/empty
	 * @return True if the publisher has at least one subscription for a given event name, false otherwise
	 */
    @Override
    public boolean isEventSubscribedTo(final EntityReference publisher, final String eventName) {
        return isEventSubscribedTo(publisher, null, eventName);
    }

	/**
	 * Determines if there exists an event subscription to the publisher by the specified subscriber
	 * @param publisher A EntityReference of the entity publishing the event
	 * @param subscriber  A SubscriberReference of the entity subscribing to the event
	 * @param eventDescriptor the name of the event
	 * @throws IllegalArgumentException Thrown if publisher or eventName is Null/empty
	 * @return True if the specified subscriber exists for the specified publisher/event, false otherwise
	 */
	@Override
    public boolean isEventSubscribedTo(final EntityReference publisher, final SubscriberReference subscriber, final String eventDescriptor) {

        if (publisher == null) {
            throw new IllegalArgumentException("publisher is null.");
        }
        if (StringUtilities.isNullOrEmpty(eventDescriptor)) {
            throw new IllegalArgumentException("eventName is null or empty.");
        }

        // With no subscriber given, the only test is whether an entry for the descriptor exists
        // under the publisher.
        if (subscriber == null) {
            return publishersToEventsMap.containsKey(publisher) && publishersToEventsMap.get(publisher).containsKey(eventDescriptor);
        }
        else {
			ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> listeners = publishersToEventsMap.get(publisher);

			if (listeners != null) {
				KeySetView<SubscriberReference, Boolean> things = listeners.get(eventDescriptor);
				if (things != null && things.contains(subscriber)) {
					return true;
				}
			}

			return false;
        }
    }

	/**
	 * Removes <b>all</b> subscriptions for a given event. <b>This removes the subscription for any subscriber for the event!</b>
	 * @param publisher A EntityReference of the entity publishing the event
	 * @param eventName The name of the event
	 * @throws IllegalArgumentException Thrown if publisher or eventName is Null/empty
	 */
    @Override
    public void removeSubscription(final EntityReference publisher, final String eventName, final ContextType contextType) {
        if (publisher == null) {
            throw new IllegalArgumentException("publisher is null.");
        }
        if (StringUtilities.isNullOrEmpty(eventName)) {
            throw new IllegalArgumentException("eventName is null or empty.");
        }

        _log.trace("Entered removeSubscription for publisher " + publisher.getEntityName() + " and event " + eventName);

		ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> events = publishersToEventsMap.get(publisher);

        if (events != null) {
			// This drops the event entry for every subscriber at once. The publisher entry stays
			// even if it is left with no events.
			events.remove(eventName);
		}
    }

	/**
	 * Removes the subscription for the subscriber to the publisher on the specified event
	 * @param publisher A EntityReference of the entity publishing the event
	 * @param subscriber  A SubscriberReference of the entity subscribing to the event
	 * @param eventName The name of the event
	 * @throws IllegalArgumentException Thrown if publisher, subscriber, or eventName is Null/empty
	 */
    @Override
    public void removeSubscription(final EntityReference publisher, final SubscriberReference subscriber, final String eventName, final ContextType contextType) {
        if (publisher == null) {
            throw new IllegalArgumentException("publisher is null.");
        }
		if (subscriber == null) {
			throw new IllegalArgumentException("subscriber is null.");
		}
        if (StringUtilities.isNullOrEmpty(eventName)) {
            throw new IllegalArgumentException("eventName is null or empty.");
        }

		_log.trace("Entered removeSubscription for publisher " + publisher.getEntityName() + " and subscriber " + subscriber.getEntityName() + " and event " + eventName);

		ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> events = publishersToEventsMap.get(publisher);

		if (events != null) {
			KeySetView<SubscriberReference, Boolean> subscribers = events.get(eventName);
			if (subscribers != null) {
				subscribers.remove(subscriber);
				// drop the event once it has no subscribers left
				if (subscribers.isEmpty()) {
					events.computeIfPresent(eventName, (k, v) -> v.isEmpty() ? null : v);
				}
			}

			// drop the publisher once it has no events left
			if (events.values().isEmpty()) {
				publishersToEventsMap.computeIfPresent(publisher, (k, v) -> v.isEmpty() ? null : v);
			}
		}

    }

	/**
	 * Utility used for modifying the addSubscriptions in an idempotent and thread safe fashion
	 * @param eventName The name of the event
	 * @return A ConcurrentHashMap that represents a new event.
	 */
	private ConcurrentHashMap<String, KeySetView<SubscriberReference, Boolean>> initializeEvent(String eventName) {
		// The map is seeded with an empty set for the given descriptor. addSubscription then finds
		// that set and adds the first subscriber to it.
		final ConcurrentHashMap<String, KeySetView<SubscriberReference, Boolean>> eventsToSubscribersMap = new ConcurrentHashMap<>();
		final ConcurrentHashMap.KeySetView<SubscriberReference, Boolean> things = ConcurrentHashMap.newKeySet();
		eventsToSubscribersMap.put(eventName, things);
		return eventsToSubscribersMap;
	}

	@Override
    public InfoTable getAllSubscriptions() {
        DataShapeDefinition def = new DataShapeDefinition();
        InfoTable it = new InfoTable(def);
        def.addFieldDefinition(new FieldDefinition(PUBLISHER, BaseTypes.STRING));
        def.addFieldDefinition(new FieldDefinition(SUBSCRIPTION_NAME, BaseTypes.STRING));
        def.addFieldDefinition(new FieldDefinition(EVENT, BaseTypes.STRING));
        def.addFieldDefinition(new FieldDefinition(SUBSCRIBER, BaseTypes.STRING));

        publishersToEventsMap.forEach((publisher, events) -> events.forEach((event, subscribers) -> {
			subscribers.forEach(subscriber -> {
				// One row per subscriber reference stored under this publisher and event. The
				// reference's handler names its subscription, whatever the subscriber's type.
				ValueCollection row = new ValueCollection(it.getFieldCount());
				try {
					row.SetStringValue(SUBSCRIPTION_NAME, subscriber.getHandler());
					row.SetStringValue(PUBLISHER, publisher.getName());
					row.SetStringValue(EVENT, event);
					row.SetStringValue(SUBSCRIBER, subscriber);
				} catch (Exception e) {
					_log.error("Exception looking at subscriptions on publisher {}", publisher.getName(), e);
				}
				it.addRow(row);
			});
		}));
        return it;
    }

}
