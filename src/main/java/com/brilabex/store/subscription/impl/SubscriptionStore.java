/*
 * Keeps an in-memory index from publisher to event descriptor to the set of subscribers, and uses
 * it to route fired events to the entities that subscribed. fireEvent finds the subscribers
 * registered on the publisher, or, for a Thing, on every entity reached by walking its hierarchy,
 * and hands the event to the event router. In clustered mode, changes to dynamic subscriptions are
 * appended to a shared change log under one shared permit, numbered by a shared counter. Other
 * nodes replay every entry above their local change id. A shared map of maps mirrors the dynamic
 * subscriptions, so a node that has never synced can rebuild its state in one pass.
 */
package com.brilabex.store.subscription.impl;

import com.codahale.metrics.Timer;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedLongCounter;
import com.brilabex.cache.SharedPermits;
import com.brilabex.cache.SharedValueMapOfMap;
import com.brilabex.cache.values.Tuple4;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.EventUtilities;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.store.impl.AbstractStore;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreInitializationData;
import com.brilabex.store.subscription.impl.DynamicSubscriptionChange.Operation;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentHashMap.KeySetView;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.cache.Cache;

import org.slf4j.Logger;

/**
 * This class implements the {@link ISubscriptionStore} interface and provides all of the functionality
 * for managing subscriptions.
 */
public final class SubscriptionStore extends AbstractStore<ISubscriptionStoreInitializationData> 
												implements ISubscriptionStore {

	/**
	 * Logger instance for this class
	 */
	private Logger _log = LogUtilities.getInstance().getApplicationLogger(getClass());

	/**
	 * A map of event descriptors to collection of entity references that can be notified about the event.
	 * The event descriptor is unique to the event and source.
	 * The map must be synchronized to ensure that add/get/clear operations are atomic when accessing the
	 * list of entities interested in one event.
	 */
	private ConcurrentHashMap<EntityReference, ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>>> publishersToEventsMap
	= new ConcurrentHashMap<>();

	/**
	 * InfoTable data shape properties
	 */
	private static final String EVENT = "event";
	private static final String SUBSCRIBER = "subscriber";
	private static final String PUBLISHER = "publisher";
	private static final String SUBSCRIPTION_NAME = "name";
	/**
	 * Read once when the class is loaded. Each path that writes the shared change log tests it, so
	 * a node that is not clustered never appends change entries.
	 */
	private static final boolean isClustered = PlatformSettings.getInstance().isClusteredModeEnabled();

    /**
     * Measures how long each catch-up replay of the change log takes. It is fetched in the
     * constructor and read only in replayDynamicSubscriptionChangeCache.
     */
    private Timer dynamicSubscriptionTimer;

	/*************************************************************
	 * Distributed Cache for Dynamic Subscription change tracking
	 *************************************************************/
	
	/**
	 * Distributed ChangeLog (change ID -> subscription change)
	 */
	private static final Cache<Long, List<Tuple4<String,String,String,String>>> dynamicSubscriptionChangeLog =
			CacheProvider.getInstance().getCache("SubscriptionStore_dynamicSubscriptionChangeLog");


	/**
	 * The last change ID assigned to the dynamicSubscriptionChangeLog
	 */
	private static final SharedLongCounter lastDynamicSubscriptionChangeLogId = CacheProvider.getInstance().getSharedLongCounter(
			SubscriptionStore.class,
			"lastDynamicSubscriptionChangeLogId",0L, 0, Long.MAX_VALUE);
	
	/**
	 * Single permit for assuring that {@link #addDynamicSubscriptionChangeLog} operations are performed by only one node at a time
	 */
	private static final SharedPermits dynamicSubscriptionChangePermit = CacheProvider.getInstance().
		    getSharedPermits(SubscriptionStore.class, "dynamicSubscriptionChangePermit", 1);

	/**
	 * A second cache to store unified state of publishersToEventsMap cache across all eAPI nodes.
	 * Keeps records of dynamic subscription=publisher:eventName=subscriber:handler
	 */
	private static SharedValueMapOfMap<Map<String, List<String>>> publishersToEventsMapCacheForDynamicSubscriptions = CacheProvider.getInstance().
			getSharedValueMapOfMap(SubscriptionStore.class, "publishersToEventsMapCacheForDynamicSubscriptions", "publishersToEventsMapCacheForDynamicSubscriptions");

	/**
	 * The last change Id seen by this server
	 */
	private static AtomicLong localChangeID = new AtomicLong(0);
	
	/**
	 * Registers the replay timer with the metrics manager, or reuses a timer already registered
	 * under the same metric.
	 */
	protected SubscriptionStore(ISubscriptionStoreInitializationData storeInitializationData) {
		super(storeInitializationData);
		dynamicSubscriptionTimer = MetricsStateManager.addOrGetTimer(MetricInfo.CLUSTERING_CHANGE_WATCHER_DYNAMIC_SUBSCRIPTION_EXECUTION_TIME);
	}
	
	/**
	 * Validates the arguments, then adds the subscriber to the publisher's set for this
	 * descriptor. Callers not in a secondary context are also checked against the publisher's
	 * events and have dynamic subscriptions published to the cluster. Duplicates are detected by
	 * the set's equality, so adding the same reference twice leaves the set unchanged.
	 */
	@Override
	public void addSubscription(EntityReference publisher, SubscriberReference subscriber, String eventDescriptor, boolean allowOverride, ContextType contextType) throws Exception {
		if (publisher == null) {
			throw new IllegalArgumentException("publisher is null.");
		}

		if (subscriber == null) {
			throw new IllegalArgumentException("subscriber is null.");
		}

		if (StringUtilities.isNullOrEmpty(eventDescriptor)) {
			throw new IllegalArgumentException("eventDescriptor is null or empty.");
		}
		_log.debug("addSubscription for publisher " + publisher.getEntityName() + " and subscriber " + subscriber.getEntityName() + " and event " + eventDescriptor);

		// Only primary operations check that the publisher really implements the event. Secondary
		// calls, such as replayed changes, skip the check and accept the descriptor as given.
		if (!contextType.isSecondaryOperation()) {
			EventDescriptor ed = EventDescriptor.fromExternalDescriptor(eventDescriptor);

			if (!EventUtilities.doesEntityImplementEvent(publisher, ed.getEventName(), ed.getSourceProperty(), ed.getAlertName())) {
				throw new IllegalArgumentException("Publisher " + publisher.getName() + " does not implement the specified event.");
			}
		}

		// A new publisher gets a map that already holds an empty set for this descriptor. The inner
		// compute then finds that set instead of creating one.
		AtomicReference<Boolean> isAddedRef = new AtomicReference<>(false);
		// Both compute calls run their lambdas atomically for their keys, so a concurrent add of
		// another subscriber to the same publisher and event cannot be lost. The lambda cannot
		// assign a local variable, so isAddedRef carries the result out.
		publishersToEventsMap.compute(publisher, (key, current) -> {
			ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> eventsToSubscribersMap = current != null ? current : initializeEvent(eventDescriptor);
			eventsToSubscribersMap.compute(eventDescriptor, (e, subs) -> {
				KeySetView<SubscriberReference, Boolean> subscribers = subs != null ? subs : ConcurrentHashMap.newKeySet();
				// Set.add returns false when an equal subscriber is already present, so isAdded is
				// false for a duplicate.
				isAddedRef.set(subscribers.add(subscriber));
				return subscribers;
			});
			return eventsToSubscribersMap;
		});
		boolean isAdded = isAddedRef.get();

		if (!contextType.isSecondaryOperation()) {
			// A duplicate is rejected only after the map update, which changed nothing for it.
			// With allowOverride set, a duplicate passes silently.
			if (!(allowOverride || isAdded)) {
				throw new Exception("There is already a subscription to " + publisher.getName() + " for " + subscriber.getName() + ":" + eventDescriptor);
			}
	
			//Adding to the remote cluster's subscription store
			if (subscriber.getIsDynamic() && isClustered) {
				// The change is logged so other nodes replay it. It is also recorded in the shared
				// map, so a node that joins later can rebuild it without reading the log.
				DynamicSubscriptionChange change = new DynamicSubscriptionChange(Operation.ADD, publisher, subscriber, eventDescriptor);
				addDynamicSubscriptionChangeLog(Collections.singletonList(change.toTuple4()));
				publishersToEventsMapCacheForDynamicSubscriptions.add(publisher.toString(), eventDescriptor, subscriber.toString());
			}
		}

			// Only a subscriber that was newly added is reported.
			if (isAdded) {
				_log.debug("Event Descriptor [{}] was added to the store", eventDescriptor);
			}
	}
	
	/**
	 * Appends one change entry for the cluster. The caller spins until it holds the single shared
	 * permit, so only one node appends at a time. If the shared counter is ahead of this node, the
	 * missing entries are replayed first. Example: counter 5 and local id 3 replay entries 4 and
	 * 5, leaving the local id at 5. Then the counter becomes 6, the list is stored under 6 and the
	 * local id is set to 6, so this node never replays its own entry.
	 */
	private void addDynamicSubscriptionChangeLog(List<Tuple4<String,String,String,String>> changes) {
		if (isClustered) {
			while(!dynamicSubscriptionChangePermit.acquire()){};
			try{
				if (lastDynamicSubscriptionChangeLogId.get() > localChangeID.get()) {
					replayDynamicSubscriptionChangeCache();
				} 
				// synchronize on the shared change id rather than on this instance
				synchronized (localChangeID) {
					// The counter is incremented before the entry is stored. A reader on another
					// node can therefore briefly see an id whose entry is not yet in the log, and
					// replay handles that case.
					long newChangeId = lastDynamicSubscriptionChangeLogId.incrementAndGet();
					dynamicSubscriptionChangeLog.put(newChangeId, changes);
					localChangeID.set(newChangeId);
					_log.trace("Setting change Id to {} on {}", newChangeId, PlatformSettings.getInstance().getPlatformId());
				}
			}finally {
				// Releasing in finally frees the single permit even when replay or the cache put
				// throws, so other nodes are not blocked for good.
				dynamicSubscriptionChangePermit.release();
			}
		}
	}
	
	/**
	 * Applies every log entry between this node's last seen id and the shared counter, and returns
	 * true if any entry was found and processed. It holds the same JVM-wide lock as the append and
	 * bootstrap paths, so the local id cannot change mid-replay. Example: local id 3 and counter 6
	 * give the id set {4, 5, 6}.
	 */
	public boolean replayDynamicSubscriptionChangeCache() {
		boolean changed = false;
		if(isClustered) {
			// synchronize on the shared change id rather than on this instance
			synchronized (localChangeID) {
				final Set<Long> changeIds = new HashSet<>();
		
				long currentLocalChangeId = localChangeID.get();
				long lastChangeId = lastDynamicSubscriptionChangeLogId.get();
		
				if(lastChangeId > currentLocalChangeId) {
					// The range is inclusive at the top, so the newest entry is fetched as well.
					for(long l=currentLocalChangeId + 1; l<=lastChangeId; l++) {
						changeIds.add(l);
					}
					com.codahale.metrics.Timer.Context dynamicSubscriptionTimerContext = dynamicSubscriptionTimer.time();
					try {
						_log.debug("Syncing these dynamic subscription changeIDs: {}" , changeIds);
						// The bounds are passed along so the replay walks ids in order; the set
						// only serves the bulk fetch.
						changed = replayDynamicSubscriptions(changeIds, currentLocalChangeId, lastChangeId);
					} finally {
						dynamicSubscriptionTimerContext.stop();
					}
				}
			}
		}
		return changed;
	}
	
	/**
	 * Fetches all wanted entries with one getAll, then applies them in ascending id order. A
	 * missing entry that is not the newest is skipped for good. A missing newest entry stops the
	 * walk without advancing the local id, so the next replay retries it. Example: local id 3,
	 * entries 4 and 6 missing, 5 present. Id 4 is skipped, 5 is applied and the local id becomes
	 * 5, then 6 stops the walk and stays pending.
	 */
	private boolean replayDynamicSubscriptions(Set<Long> changeIds, long currentLocalChangeId, long lastChangeId) {
		boolean changed = false;
		Map<Long, List<Tuple4<String,String,String,String>>> changeMap = dynamicSubscriptionChangeLog.getAll(changeIds);

		for(Long changeId = currentLocalChangeId+1; changeId <= lastChangeId; changeId++) {
			List<Tuple4<String,String,String,String>> changes = changeMap.get(changeId);
			if(changes == null) {
				if(changeId == lastChangeId) {
					_log.warn("Attempted to sync change id {}, but didn't find the associated Change Log record. Will attempt to Retry.", changeId);
					break;
				} else {
					_log.warn("Attempted to sync change id {}, but there is no Change Log record in the cache. Skipping the change.", changeId);
					continue;
				}
			}
			try {
				// The result turns true as soon as an entry exists, even if every tuple in it came
				// from this node and is skipped.
				changed = true;
				for(Tuple4<String,String,String,String> changeTuple : changes) {
					DynamicSubscriptionChange change = new DynamicSubscriptionChange(changeTuple);
					// Changes that this node logged were already applied locally when they were
					// made, so applying them again is avoided by comparing platform ids.
					if(change.platformId.equals(PlatformSettings.getInstance().getPlatformId())) {
						continue;
					}
					
					_log.debug("Processing dynamic subscription change Id {}", changeId);

					// Each operation is applied with a patch context, so the calls in this switch
					// do their local work. REMOVEDYNAMICSUBSCRIPTIONSFOREVENT takes out only the
					// dynamic subscribers of one event, not the whole event entry.
					switch(change.operation) {
					case ADD:
						addSubscription(change.publisher, change.subscriber, change.eventDescriptor, false, ContextType.PATCH_CREATE);
						break;
					case REMOVE:
						removeSubscriptionInternal(change.publisher, change.subscriber, change.eventDescriptor, ContextType.PATCH_DELETE);
						break;
					case REMOVESUBSCRIPTIONS:
						removeSubscriptions(change.subscriber, ContextType.PATCH_DELETE);
						break;
					case REMOVEALLDYNAMICSUBSCRIPTIONS:
						removeAllDynamicSubscriptions(change.publisher, ContextType.PATCH_DELETE);
						break;
					case REMOVEDYNAMICSUBSCRIPTIONSFOREVENT:
						removeDynamicSubcriptionsForEvent(change.publisher, change.eventDescriptor);
						break;
						default:
							_log.error("Invalid operation detected during dynamic subscription cache playback");
					}
				}
			} catch(Exception ex) {
				// A failing entry is logged and not retried: the finally below still moves the
				// local id past it.
				_log.error("Unable to replay dynamic subscription change cache for changeId: {}", changeId, ex);
			} finally {
				// Advancing after every processed id keeps the local id at the last handled entry.
				// A later append or replay therefore starts right after it.
				localChangeID.set(changeId);
			}
		}
		
		return changed;
	}

	/**
	 * Dispatches an event to everyone subscribed to it. For a Thing, the descriptors and
	 * publishers of every entity visited in the hierarchy are gathered first, then dispatched
	 * together in one pass.
	 */
	@Override
	public void fireEvent(EntityReference publisher, BrilabexEvent event) {
		if(publisher == null) {
			throw new IllegalArgumentException("publisher is null.");
		}

		if(event == null) {
			throw new IllegalArgumentException("event is null.");
		}

		_log.trace("Firing {} on {}: {}", event.getEventName(), publisher.getType(), publisher.getName());
		Set<String> descriptors = new HashSet<>();

		// Entities that are not Things match only on their own descriptor, plus the alert wildcard
		// when it applies.
		if(!publisher.getType().equals(BrilabexRelationshipTypes.Thing)) {
			descriptors.add(event.getEventDescriptor());

			// An alert event that is not already an any-alert also matches subscribers that
			// registered for the event without naming an alert.
			if(event.isAlertEvent() && !event.isAnyEvent()) {
				descriptors.add(getWildcardAlertEvent(event).getEventDescriptor());
			}
			fireEventByDescriptors(Collections.singleton(publisher), descriptors, event, publisher);
		}

		//We allow event propagation through the Thing tree
		else{
			// For a Thing, preVisitEntity does all the work. Each visited reference gets a clone
			// of the event retargeted to it as source, so its descriptor matches subscriptions
			// made on that entity.
			Set<EntityReference> publishers = new HashSet<>();
			try {

				EntityUtilities.walkHierarchy(publisher, new IEntityNodeVisitor(){
					
					public VisitResult visitEntityFailed(EntityReference entityRef, Exception e) throws Exception {
						return VisitResult.Continue;
					}

					public VisitResult visitEntity(IHierarchicalEntity entity) throws Exception {
						return VisitResult.Continue;
					}

					public VisitResult preVisitEntity(EntityReference entityRef) {

						BrilabexEvent tempEvent = event.clone();
						tempEvent.setSource(entityRef.getEntityName());
						tempEvent.setSourceType(entityRef.getType());

						publishers.add(entityRef);

						descriptors.add(tempEvent.getEventDescriptor());
						if(tempEvent.isAlertEvent() && !tempEvent.isAnyEvent()) {
							descriptors.add(getWildcardAlertEvent(tempEvent).getEventDescriptor());
						}

						return VisitResult.SkipEntity;
					}
				});

			} catch (Exception e) {
				// A failure during the walk is only logged. The finally still dispatches to
				// whatever publishers and descriptors were collected before the failure.
				LogUtilities.logExceptionDetails(getClass(), e);
				_log.error("Encountered an exception while traversing entity for event dispatch: "+e.getMessage(), e);
			} 
			finally {
				//we fire the composite event and exit
				fireEventByDescriptors(publishers, descriptors, event, publisher);
			}
		}
	}

	/**
	 * Works on a clone so the caller's event keeps its alert name. Clearing the alert name yields
	 * the descriptor that subscriptions to the event, without a specific alert, are stored under.
	 */
	private EventDescriptor getWildcardAlertEvent(BrilabexEvent descriptor) {
		BrilabexEvent tempDescriptor = descriptor.clone();
		tempDescriptor.setAlertName(null);
		return tempDescriptor;
	}

	/**
	 * Tries every descriptor against every publisher's subscribers, and makes one router dispatch
	 * per matching subscriber with the original event. The two local collections live for this
	 * call only. processedSubscribers stops a NotificationDefinition from firing twice when it
	 * matches more than one descriptor or publisher. subscriberHandlerToProcessorsMap stops the
	 * same thing from being targeted twice for one template, shape or package handler.
	 */
	private void fireEventByDescriptors(Set<EntityReference> publishers, Set<String> descriptors, BrilabexEvent event, EntityReference actualPublisher) {
		Set<EntityReference> processedSubscribers = new HashSet<>();
		HashMap<String, EntityReferenceCollection> subscriberHandlerToProcessorsMap = new HashMap<>();
		for(EntityReference publisher: publishers) {
			ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> events = publishersToEventsMap.get(publisher);
			if(!CollectionUtilities.isEmpty(events)) {
				for(String descriptor : descriptors) {
					KeySetView<SubscriberReference, Boolean> subscribers = events.get(descriptor);
					if(!CollectionUtilities.isEmpty(subscribers)) {
						subscribers.forEach(subscriber -> {
							EntityReferenceCollection processors = new EntityReferenceCollection();
							//here we do the check is the subscriber is thing-template/thing-shape/thing-package type, we ignore all the things that are already been fired
							if (subscriber.getType().equals(BrilabexRelationshipTypes.ThingTemplate) || subscriber.getType().equals(BrilabexRelationshipTypes.ThingShape) || subscriber.getType().equals(BrilabexRelationshipTypes.ThingPackage)) {
								checkAndAddProcessorsToDispatchEvent(processors, subscriber, publisher, actualPublisher, subscriberHandlerToProcessorsMap);
							} else {
								processors.add(subscriber);
							}
							boolean alreadyProcessedNotification = false;
							//if the subscriber is notification definition we have to filter out all the duplicate notifications
							if (subscriber.getType().equals(BrilabexRelationshipTypes.NotificationDefinition)) {
								// Set.add returns false on the second sighting, which marks that
								// notification definition as already handled for this event.
								alreadyProcessedNotification = !processedSubscribers.add(subscriber);
							}
							// A template subscriber whose targets were all collected earlier ends
							// with an empty collection and is not dispatched.
							if (!processors.isEmpty() && !alreadyProcessedNotification) {
								_log.trace("Firing event {} with {} subscribers", event.getEventDescriptor(), processors.size());
								EventProcessingSubsystem.getSubsystemInstance().getEventRouter().dispatchEvent(event, processors, subscriber);
							} else{
								_log.trace("There are no subscribers for event {}", event.getEventDescriptor());
							}
						});
					}
				}
			} else {
				_log.trace("There are no subscribers to publisher {}", publisher.getEntityName());
			}
		}
	}

	/**
	 * Collects the entities that should receive an event for a ThingTemplate / ThingShape / ThingPackage subscriber,
	 * skipping the ones that were already collected for the same subscription handler.
	 */
	private void checkAndAddProcessorsToDispatchEvent(EntityReferenceCollection processors, SubscriberReference subscriptionDefinitionOwner, EntityReference publisher, EntityReference actualPublisher, HashMap<String, EntityReferenceCollection> subscriberHandlerToProcessorsMap) {
		// Targets are grouped by handler name. A fresh collection is stored in the map only if
		// this call adds something to it.
		EntityReferenceCollection alreadyProcessedProcessors = subscriberHandlerToProcessorsMap.get(subscriptionDefinitionOwner.getHandler());
		if(alreadyProcessedProcessors == null){
			alreadyProcessedProcessors = new EntityReferenceCollection();
		}
		//here we check if we are subscribing on a different publisher as the original publisher or not
		//we are subscribing on a different publisher and we have to add all the Things that implement this ThingTemplate to the processor collection
		if (!subscriptionDefinitionOwner.getEntityName().equals(publisher.getName())) {
			if (subscriptionDefinitionOwner.getType().equals(BrilabexRelationshipTypes.ThingTemplate)) {
				EntityReferenceCollection thingCollection = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntityDirect(subscriptionDefinitionOwner.getEntityName()));
				thingCollection.removeAll(alreadyProcessedProcessors);
				processors.addAll(thingCollection);
			} else if (subscriptionDefinitionOwner.getType().equals(BrilabexRelationshipTypes.ThingShape)) {
				processors.addAll(ThingShapeUtilities.getImplementingThings(new EntityReference(subscriptionDefinitionOwner.getEntityName(), subscriptionDefinitionOwner.getType())));
			}
		} else{
			//we are subscribing on the publisher and only the Actual publisher will have the subscription
			if(!alreadyProcessedProcessors.containsMember(actualPublisher)){
				processors.add(actualPublisher);
			}
		}

		// The handler's collection grows with each call, so a later publisher or descriptor in the
		// same fireEvent cannot target these entities again.
		if(!processors.isEmpty()) {
			alreadyProcessedProcessors.addAll(processors);
			subscriberHandlerToProcessorsMap.put(subscriptionDefinitionOwner.getHandler(), alreadyProcessedProcessors);
		}
	}

	/**
	 * Deletes an entity from the store in both roles. Its own publisher entry goes locally and
	 * from the shared map, then it is removed as a subscriber from every publisher.
	 */
	@Override
	public void remove(EntityReference entity, ContextType contextType) {
		if (entity == null) {
			throw new IllegalArgumentException("entity is null.");
		}

		//we get rid of all publisher entries for this one first
		publishersToEventsMap.remove(entity);
		publishersToEventsMapCacheForDynamicSubscriptions.remove(entity.toString());

		//then we need to run through and get rid of subscriptions
		EntityReference removed = new EntityReference(entity.getName(), entity.getType());
		removeAllSubscriptions(removed, contextType);
	}

	/**
	 * Removes every subscription held by this subscriber. The cluster is told only for a dynamic
	 * subscriber, in a primary context, when at least one matching subscription was found.
	 */
	@Override
	public void removeSubscriptions(SubscriberReference subscribingEntity, ContextType contextType) {
		if (subscribingEntity == null) {
			throw new IllegalArgumentException("subscribingEntity is null.");
		}
		boolean hasSubscription = removeSubscriptionsInternal(subscribingEntity, contextType);

		if (!contextType.isSecondaryOperation() && subscribingEntity.getIsDynamic() && isClustered && hasSubscription) {
			DynamicSubscriptionChange change = new DynamicSubscriptionChange(DynamicSubscriptionChange.Operation.REMOVESUBSCRIPTIONS, null, subscribingEntity, null);
			addDynamicSubscriptionChangeLog(Collections.singletonList(change.toTuple4()));
			publishersToEventsMapCacheForDynamicSubscriptions.remove(null, null, subscribingEntity.toString());
		}
	}

	@Override
	public void removeAllSubscriptions(EntityReference subscribingEntity, ContextType contextType) {
		if (subscribingEntity == null) {
			throw new IllegalArgumentException("subscribingEntity is null.");
		}
		// The cluster change is logged whenever a match is found in a primary context, whether or
		// not the subscriber is dynamic.
		boolean hasSubscription = removeSubscriptionsInternal(subscribingEntity, contextType);
		if (!contextType.isSecondaryOperation() && isClustered && hasSubscription) {
			DynamicSubscriptionChange change = new DynamicSubscriptionChange(DynamicSubscriptionChange.Operation.REMOVEALLDYNAMICSUBSCRIPTIONS, subscribingEntity, null, null);
			addDynamicSubscriptionChangeLog(Collections.singletonList(change.toTuple4()));
			publishersToEventsMapCacheForDynamicSubscriptions.remove(null, null, subscribingEntity.toString());
		}
	}

	/**
	 * Scans every publisher and event and matches subscribers by name and type, so every handler
	 * of the same entity matches. Returns true if any match was found, even if none was removed.
	 * Under a patch update context, dynamic matches are kept, because only static ones are removed
	 * then.
	 */
	private boolean removeSubscriptionsInternal(EntityReference entityToDelete, ContextType contextType) {
		_log.trace("Entered removeSubscriptions for subscriber {}", entityToDelete);
		AtomicReference<Boolean> hasSubscription = new AtomicReference<>(false);
		Set<EntityReference> emptyPublisher = new HashSet<>();

		publishersToEventsMap.entrySet().forEach(publisherEntry -> {
			//check the publisher key
			EntityReference publisherKey = publisherEntry.getKey();
			//get the event per the subscriber, check the events
			Map<String, KeySetView<SubscriberReference, Boolean>> eventToSubscribers = publisherEntry.getValue();
			eventToSubscribers.entrySet().forEach( entry -> {
				//check all the subscribers
				KeySetView<SubscriberReference, Boolean> subscribers = entry.getValue();
				if (subscribers != null) {
					subscribers.forEach(subscriberRef -> {
						if (subscriberRef.getName().equals(entityToDelete.getName()) && subscriberRef.getType().equals(entityToDelete.getType())) {
							hasSubscription.set(true);
							if (!subscriberRef.getIsDynamic() || !contextType.isPatchUpdateOperation()) {
								// Removing from a concurrent key set while iterating it is
								// allowed; the iteration is weakly consistent and does not throw.
								subscribers.remove(subscriberRef);
							}
						}
					});
					//our current entry is empty and we should remove it
					if (subscribers.isEmpty()) {
						// computeIfPresent checks emptiness again atomically. A subscriber added
						// by another thread after the check above keeps its set instead of being
						// dropped with it.
						eventToSubscribers.computeIfPresent(entry.getKey(), (key, value) -> value.isEmpty() ? null : value);
					}
				}
			});
			//our current publisher is empty and we should remove it
			if(eventToSubscribers.isEmpty()) {
				emptyPublisher.add(publisherKey);
			}
		});
		// Empty publishers are removed after the scan, with the same atomic emptiness check,
		// rather than during the forEach over the map.
		for (EntityReference publisher : emptyPublisher) {
			publishersToEventsMap.computeIfPresent(publisher, (key, value) -> value.isEmpty() ? null : value);
		}
		return hasSubscription.get();
	}
	
	/**
	 * Strips every dynamic subscriber from all events of a publisher. Returns each removed
	 * subscriber with the set of descriptors it was removed from, or an empty map if the publisher
	 * has no entry. Under a patch update context nothing is removed locally, but a primary call
	 * still logs the change to the cluster.
	 */
	@Override
	public Map<SubscriberReference, Set<String>> removeAllDynamicSubscriptions(EntityReference publisher, ContextType contextType) {
		if (publisher == null) {
			throw new IllegalArgumentException("publisher is null.");
		}

		_log.trace("Entered removeAllDynamicSubscriptions for publisher {}", publisher.getEntityName());
		Map<SubscriberReference, Set<String>> dynamicSubscriptions = new HashMap<>();
		if(!contextType.isPatchUpdateOperation()) {
			ConcurrentHashMap<String, KeySetView<SubscriberReference, Boolean>> eventMap = publishersToEventsMap.get(publisher);
			List<Subscription> cachedDynamicSubscriptions = new ArrayList<>();
			if(eventMap == null) {
				return dynamicSubscriptions;
			}
			eventMap.keySet().forEach( event -> {
				KeySetView<SubscriberReference, Boolean> subscriberList = eventMap.get(event);
				SubscriberReference subscriber = null;
				Iterator<SubscriberReference> iter = subscriberList.iterator();
				while (iter.hasNext()) {
					subscriber = iter.next();
					if (subscriber.getIsDynamic()) {
						Set<String> events = dynamicSubscriptions.computeIfAbsent(subscriber, o -> new HashSet<>());
						if (events != null) {
							events.add(event);
						}
						iter.remove();
						// One Subscription is built per removed dynamic subscriber, parsed from
						// the descriptor string, so a RemoteThing publisher can clear them from
						// its own cache.
						cachedDynamicSubscriptions.add(getSubscriptionObjectFromKey(event));
					}
				}
			});
			if (!cachedDynamicSubscriptions.isEmpty()) {
				removeCachedDynamicSubscriptions(publisher, cachedDynamicSubscriptions);
			}
		}
		// This runs even when nothing was removed locally, so the cluster entry and the shared map
		// entry for the publisher are cleared in any primary clustered call.
		if(!contextType.isSecondaryOperation() && isClustered) {
			DynamicSubscriptionChange change = new DynamicSubscriptionChange(DynamicSubscriptionChange.Operation.REMOVEALLDYNAMICSUBSCRIPTIONS,
					publisher, null, null);
			addDynamicSubscriptionChangeLog(Collections.singletonList(change.toTuple4()));
			publishersToEventsMapCacheForDynamicSubscriptions.remove(publisher.toString());

		}
		return dynamicSubscriptions;
	}

	/**
	 * Splits the descriptor on ':' and fills source, event name and source property from the first
	 * segments that contain "Entity", "Event" and "Property". For a segment such as
	 * Event.DataChange, the event name becomes DataChange. A field whose key appears in no segment
	 * stays null.
	 */
	private Subscription getSubscriptionObjectFromKey(String subscriptionKey) {
		Subscription subscription = new Subscription();
		String[] subscriptionFieldArray = subscriptionKey.split(":");

		subscription.setSource(getValueFromSubscriptionKeyArray("Entity", subscriptionFieldArray));
		subscription.setEventName(getValueFromSubscriptionKeyArray("Event", subscriptionFieldArray));
		subscription.setSourceProperty(getValueFromSubscriptionKeyArray("Property", subscriptionFieldArray));

		return subscription;
	}

	/**
	 * Only RemoteThing publishers keep such a cache; for any other entity type this does nothing.
	 */
	private void removeCachedDynamicSubscriptions(EntityReference publisher, List<Subscription> cachedDynamicSubscriptions) {
		RootEntity publisherEntity = publisher.getReference();
		if(publisherEntity instanceof RemoteThing) {
			((RemoteThing) publisherEntity).removeRemoteDynamicSubscriptionsFromCache(cachedDynamicSubscriptions);
		}
	}

	private String getValueFromSubscriptionKeyArray(String keyToFind, String[] fieldArray) {
		for (String object : fieldArray) {
			if (object.contains(keyToFind)) {
				// The value is the text after the first '.'. With no '.', indexOf gives -1, so
				// substring(0) returns the whole segment.
				return object.substring(object.indexOf(".") + 1);
			}
		}
		return null;
	}

	@Override
	public boolean isEventSubscribedTo(EntityReference publisher, String eventName) {
		// A null subscriber means the check asks whether anyone is subscribed.
		return isEventSubscribedTo(publisher, null, eventName);
	}

	@Override
	public boolean isEventSubscribedTo(EntityReference publisher, SubscriberReference subscriber, String eventDescriptor) {
		if (publisher == null) {
			throw new IllegalArgumentException("publisher is null.");
		}

		if(StringUtilities.isNullOrEmpty(eventDescriptor)) {
			throw new IllegalArgumentException("eventDescriptor is null or empty.");
		}
		
		// With no subscriber given, an entry for the descriptor counts as subscribed, even if its
		// subscriber set happens to be empty.
		if(subscriber == null){
			return (publishersToEventsMap.containsKey(publisher) && publishersToEventsMap.get(publisher).containsKey(eventDescriptor));
		}

		ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> listeners = publishersToEventsMap.get(publisher);

		if(listeners != null) {
			KeySetView<SubscriberReference, Boolean> things = listeners.get(eventDescriptor);
			if(things != null && things.contains(subscriber)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Used only by replay: it takes out the dynamic subscribers of one event and keeps the static
	 * ones. It logs nothing to the cluster, because the node that made the change already did.
	 */
	private void removeDynamicSubcriptionsForEvent(EntityReference publisher, String eventName) {
		ConcurrentHashMap<String, KeySetView<SubscriberReference, Boolean>> eventMap = publishersToEventsMap.get(publisher);
		if(eventMap == null) {
			return;
		}
		KeySetView<SubscriberReference, Boolean> subscriberList = eventMap.get(eventName);
		if(subscriberList == null) {
			return;
		}
		SubscriberReference subscriber = null;
		Iterator<SubscriberReference> iter = subscriberList.iterator();
		while(iter.hasNext()) {
			subscriber = iter.next();
			if(subscriber.getIsDynamic()) {
				iter.remove();
			}
		}
	}

	/**
	 * Drops the whole descriptor entry, static and dynamic subscribers alike. The cluster entry it
	 * logs asks other nodes to remove only their dynamic subscribers for that event. Nothing is
	 * logged when the publisher has no entry here.
	 */
	@Override
	public void removeSubscription(EntityReference publisher, String eventDescriptor, ContextType contextType) {

		if (publisher == null) {
			throw new IllegalArgumentException("publisher is null.");
		}

		if (StringUtilities.isNullOrEmpty(eventDescriptor)) {
			throw new IllegalArgumentException("eventDescriptor is null or empty.");
		}
		_log.trace("Entered removeSubscription for publisher {} and event {}", publisher, eventDescriptor);

		ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> events = publishersToEventsMap.get(publisher);
		if (events != null ) {
			events.remove(eventDescriptor);
			if(!contextType.isSecondaryOperation() && isClustered) {
				DynamicSubscriptionChange change = new DynamicSubscriptionChange(Operation.REMOVEDYNAMICSUBSCRIPTIONSFOREVENT, publisher, null, eventDescriptor);
				addDynamicSubscriptionChangeLog(Collections.singletonList(change.toTuple4()));
				_log.debug("Removing all dynamic subscriptions for publisher '{}' and event '{}'", publisher, eventDescriptor);
				publishersToEventsMapCacheForDynamicSubscriptions.remove(publisher.toString(), eventDescriptor);
			}
		}
	}

	@Override
	public void removeSubscription(EntityReference publisher, SubscriberReference subscriber, String eventName, ContextType contextType) {
		// The logic lives in removeSubscriptionInternal, which replay calls directly.
		removeSubscriptionInternal(publisher, subscriber, eventName, contextType);
	}
	
	private void removeSubscriptionInternal(EntityReference publisher, SubscriberReference subscriber, String eventName, ContextType contextType) {
		if (publisher == null) {
			throw new IllegalArgumentException("publisher is null.");
		}

		if (subscriber == null) {
			throw new IllegalArgumentException("subscriber is null.");
		}

		if (StringUtilities.isNullOrEmpty(eventName)) {
			throw new IllegalArgumentException("eventName is null or empty.");
		}

		_log.trace("Entered removeSubscription for publisher {} and subscriber {} and event {}",publisher.getEntityName(), subscriber.getEntityName(), eventName);
		ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> events = publishersToEventsMap.get(publisher);
		if (events != null) {
			KeySetView<SubscriberReference, Boolean> subscribers = events.get(eventName);
			if (subscribers != null) {
				// Under a patch update context a dynamic subscriber is kept locally, yet a primary
				// call still logs its removal to the cluster.
				if(!subscriber.getIsDynamic() || !contextType.isPatchUpdateOperation()) {
					subscribers.remove(subscriber);
				}
				//Remove it from the remote cluster's subscription store
				if(subscriber.getIsDynamic() & !contextType.isSecondaryOperation() && isClustered) {
					DynamicSubscriptionChange change = new DynamicSubscriptionChange(Operation.REMOVE, publisher, subscriber, eventName);
					addDynamicSubscriptionChangeLog(Collections.singletonList(change.toTuple4()));
					publishersToEventsMapCacheForDynamicSubscriptions.remove(publisher.toString(), eventName, subscriber.toString());
				}
				// Same atomic re-check as in removeSubscriptionsInternal, so a concurrent add to
				// this event is not dropped.
				if (subscribers.isEmpty()) {
					events.computeIfPresent(eventName, (key, value) -> value.isEmpty() ? null : value);
				}
			}
			// Once its last event entry is gone, the publisher entry is removed too, under the
			// same atomic re-check.
			if(events.values().isEmpty()) {
				publishersToEventsMap.computeIfPresent(publisher, (key, value) -> value.isEmpty() ? null : value);
			}
		}
	}

	/**
	 * Builds the inner map for a new publisher with an empty set already under the descriptor;
	 * addSubscription's inner compute then fills it.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> initializeEvent(String eventName) {
		ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<SubscriberReference, Boolean>> eventsToSubscribersMap
		= new ConcurrentHashMap<>();
		ConcurrentHashMap.KeySetView<SubscriberReference, Boolean> things = ConcurrentHashMap.newKeySet();

		eventsToSubscribersMap.put(eventName, things);
		return eventsToSubscribersMap;
	}

	/**
	 * Returns one row per publisher, event and subscriber triple, with four string columns; the
	 * name column holds the subscriber's handler. A clustered node first catches up on the change
	 * log so the table includes other nodes' dynamic subscriptions.
	 */
	@Override
	public InfoTable getAllSubscriptions() {
		DataShapeDefinition def = new DataShapeDefinition();
		InfoTable it = new InfoTable(def);
		
		def.addFieldDefinition(new FieldDefinition(SUBSCRIPTION_NAME, BaseTypes.STRING));
		def.addFieldDefinition(new FieldDefinition(PUBLISHER, BaseTypes.STRING));
		def.addFieldDefinition(new FieldDefinition(EVENT, BaseTypes.STRING));
		def.addFieldDefinition(new FieldDefinition(SUBSCRIBER, BaseTypes.STRING));

		if(isClustered) {
			replayDynamicSubscriptionChangeCache();
		}

		publishersToEventsMap.forEach( (publisher, v) -> v.forEach( (event, subs) -> subs.forEach( subscriber -> 
		addSubscriptionToInfotable(it, publisher.getName(), event, subscriber))));

		return it;
	}

	/**
	 * Rebuilds dynamic subscriptions from the shared map on a node that has never synced, which is
	 * a local id of 0. It holds the shared permit and the JVM-wide lock, so no append or replay
	 * interleaves. Each entry goes through addSubscription with a patch create context, and a
	 * failing entry is logged and skipped. The finally sets the local id to the shared counter, so
	 * entries logged before that point are not replayed later.
	 */
	public void populateDynamicSubscriptionsFromSharedCache() {
		if (isClustered) {
			if (localChangeID.get() > 0) {
				_log.warn("Dynamic subscription state is already populated.");
				return;
			}

			// acquire
			while (!dynamicSubscriptionChangePermit.acquire()) {
						;
			};

			try {
				// synchronize on the shared change id rather than on this instance
				synchronized (localChangeID) {
					Map<String, Map<String, List<String>>> publishersToEventsMapCache =
							publishersToEventsMapCacheForDynamicSubscriptions.toMap();

					_log.info("Populating Dynamic Subscriptions from cache...");

					for (String publisherId : publishersToEventsMapCache.keySet()) {
						Map<String, List<String>> eventToSubscriberMap = publishersToEventsMapCache.get(publisherId);

						if (eventToSubscriberMap != null) {
							for (String eventName : eventToSubscriberMap.keySet()) {
								List<String> subscriberList = eventToSubscriberMap.get(eventName);
								if (subscriberList != null) {

									for (String subscriberId : subscriberList) {
										EntityReference publisher = EntityReference.fromString(publisherId);
										SubscriberReference subscriber = SubscriberReference.fromString(subscriberId);
										try {
											addSubscription(publisher, subscriber, eventName, false, ContextType.PATCH_CREATE);
										} catch (Exception e) {
											_log.error("Unable to populate dynamic subscription from cache" +
													" for [publisherId -> {}, eventName -> {}, subscriberId -> {}]",
													publisherId, eventName, subscriberId);
										}
									}
								}
							}
						}
					}
				}
			} finally {
				// we've done a full sync
				localChangeID.set(lastDynamicSubscriptionChangeLogId.get());
				dynamicSubscriptionChangePermit.release();
			}

		}
	}

	/**
	 * Adds the row even if setting a value throws, so the row keeps whatever values were set
	 * before the failure.
	 */
	private void addSubscriptionToInfotable(InfoTable it, String pubName, String event, SubscriberReference subscriber){
		ValueCollection sub = new ValueCollection(it.getFieldCount());

		try {
			sub.SetStringValue(SUBSCRIPTION_NAME, subscriber.getHandler());
			sub.SetStringValue(PUBLISHER, pubName);
			sub.SetStringValue(EVENT, event);
			sub.SetStringValue(SUBSCRIBER, subscriber);
		} catch (Exception e) {
			_log.error("Exception looking at subscriptions on publisher {}", pubName, e);
		}

		it.addRow(sub);
	}
}
