/*
 * Keeps one process-wide registry of event subscribers and routes events to them. addSubscriber
 * copies each (name, event) pair from a context's four collections into the matching thing, shape,
 * template or wildcard map, and removeSubscriber deletes the same pairs. As the registered
 * notification listener, handleEvent asks each map in turn for subscriber ids, builds one JSON
 * message and delivers it to each id's context. Map access is synchronized on the manager, while
 * the concurrent subscriber collection is read without the lock.
 */
package com.brilabex.notifications;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.events.DataChangeEvent;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.primitives.structs.VTQ;

import javax.websocket.Session;

import org.json.JSONObject;

public class EventSubscriptionManager implements IEventNotificationListener {

	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
	 * manager.
	 */
	private static volatile EventSubscriptionManager singleton = null;
	
	/**
	 * Because this map is concurrent, broadcast and the delivery loops in handleEvent read it
	 * without holding the manager's lock.
	 */
	protected EventSubscriberCollection _subscriberList = new EventSubscriberCollection();
	/**
	 * These maps are plain HashMaps and are changed and read while holding this manager's lock.
	 */
	protected ThingSubscriptionMap _thingSubscriptionMap = new ThingSubscriptionMap();
	protected ThingShapeSubscriptionMap _thingShapeSubscriptionMap = new ThingShapeSubscriptionMap();
	protected ThingTemplateSubscriptionMap _thingTemplateSubscriptionMap = new ThingTemplateSubscriptionMap();
	protected WildcardSubscriptionMap _wildcardSubscriptionMap = new WildcardSubscriptionMap();
	
	private EventSubscriptionManager() {
		
	}
	
	public static EventSubscriptionManager getInstance(){
		// Double-checked creation. The second null check inside the class lock stops two racing
		// threads from each building a manager and registering it as a listener.
		if(singleton == null) {
			synchronized (EventSubscriptionManager.class){
				if (singleton == null) {
			        singleton = new EventSubscriptionManager();
			        EventNotificationManager.addListener(singleton);
			    }
			}
		}

		return singleton;
	}
	
	public ThingSubscriptionMap getThingSubscriptions() {
		return _thingSubscriptionMap;
	}
	
	public ThingShapeSubscriptionMap getThingShapeSubscriptions() {
		return _thingShapeSubscriptionMap;
	}
	
	public ThingTemplateSubscriptionMap getThingTemplateSubscriptions() {
		return _thingTemplateSubscriptionMap;
	}
	
	public WildcardSubscriptionMap getWildcardSubscriptions() {
		return _wildcardSubscriptionMap;
	}
	
	/**
	 * The context is stored under its subscriber's id, and a later context with the same id
	 * replaces it. All four collections must be non-null, because addSubscriptions iterates each
	 * one.
	 */
	public synchronized void addSubscriber(EventSubscriptionContext eventSubscriptionContext) {
		getSubscribers().put(eventSubscriptionContext.getId(), eventSubscriptionContext);
		addSubscriptions(eventSubscriptionContext.getSubscriber(), eventSubscriptionContext.getThingSubscriptions(), getThingSubscriptions());
		addSubscriptions(eventSubscriptionContext.getSubscriber(), eventSubscriptionContext.getThingShapeSubscriptions(), getThingShapeSubscriptions());
		addSubscriptions(eventSubscriptionContext.getSubscriber(), eventSubscriptionContext.getThingTemplateSubscriptions(), getThingTemplateSubscriptions());
		addSubscriptions(eventSubscriptionContext.getSubscriber(), eventSubscriptionContext.getWildcardSubscriptions(), getWildcardSubscriptions());
	}
	
	/**
	 * Adds the id once for each (name, event name) pair. Example: for id 7 and {Pump1: {Started,
	 * Stopped}}, the map gains Pump1 -> {Started -> {7}, Stopped -> {7}}. Adding the same pairs
	 * again changes nothing, because ids are held in sets.
	 */
	public synchronized void addSubscriptions(IEventSubscriber subscriber, SubscriptionCollection subscriptionCollection, GenericSubscriptionMap subscriptionMap) {
		for(String name : subscriptionCollection.keySet())
			for(String subscriptionName : subscriptionCollection.get(name))
				subscriptionMap.addSubscriber(subscriber.getId(), name, subscriptionName);
	}
	
	public synchronized EventSubscriberList getThingSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {
		// A copy, because the stored list changes when subscribers come and go during delivery.
		EventSubscriberList subscribers = getThingSubscriptions().getSubscribersForEvent(context, event);
		if(subscribers == null)
			return null;
		EventSubscriberList copy = new EventSubscriberList();
		copy.addAll(subscribers);
		return copy;
	}
	
	public synchronized EventSubscriberList getThingShapeSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {
		// Unlike the thing lookup, no copy is taken here. The shape, template and wildcard maps
		// already build a fresh list on each call and never return null.
		return getThingShapeSubscriptions().getSubscribersForEvent(context, event);
	}
	
	public synchronized EventSubscriberList getThingTemplateSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {
		return getThingTemplateSubscriptions().getSubscribersForEvent(context, event);
	}
	
	public synchronized EventSubscriberList getWildcardSubscribersForEvent(EventNotificationContext context, BrilabexEvent event) {
		return getWildcardSubscriptions().getSubscribersForEvent(context, event);
	}
	
	public EventSubscriberCollection getSubscribers() {
		return _subscriberList;
	}
	
	/**
	 * Sends the message to every registered context, whatever its subscriptions. An exception from
	 * one handler is not caught, so it ends the loop and reaches the caller.
	 */
	public void broadcast(String message) throws Exception {
		for(EventSubscriptionContext context : getSubscribers().values()) {
				context.handleNotification(message);
		}
	}
	
	/**
	 * Subscriptions are removed using the collections held by the stored context, so an unknown id
	 * reaches only the final remove, which then does nothing. Emptied event entries are dropped,
	 * but per-name entries stay in the maps.
	 */
	public synchronized void removeSubscriber(int id) {
		EventSubscriptionContext subscriptionContext = getSubscribers().get(id);
		if(subscriptionContext != null) {
			//Remove this subscriber's subscriptions from every subscription map
			removeSubscriptions(id, subscriptionContext.getThingSubscriptions(), getThingSubscriptions());
			removeSubscriptions(id, subscriptionContext.getThingShapeSubscriptions(), getThingShapeSubscriptions());
			removeSubscriptions(id, subscriptionContext.getThingTemplateSubscriptions(), getThingTemplateSubscriptions());
			removeSubscriptions(id, subscriptionContext.getWildcardSubscriptions(), getWildcardSubscriptions());
		}
		
		//remove the subscriber
		getSubscribers().remove(id);
	}
	
	/**
	 * Works like addSubscriptions, except that a null collection is skipped.
	 */
	private void removeSubscriptions(int id, SubscriptionCollection subscriptionCollection, GenericSubscriptionMap subscriptionMap) {
		if(subscriptionCollection != null) {
			for(String name : subscriptionCollection.keySet()) {
				for(String subscriptionName : subscriptionCollection.get(name)) {
					subscriptionMap.removeSubscriber(id, name, subscriptionName);
				}
			}
		}
	}
	
	/**
	 * Builds {type: event, content: {eventName, timestamp, source, sourceProperty, eventData}}.
	 * The timestamp is the event time's getMillis value, and sourceProperty is left out when it is
	 * null or empty. Content is attached before it is filled, so if a step throws, the exception
	 * is swallowed and the message keeps the fields set before that step.
	 */
	public static String generateNotificationMessage(BrilabexEvent event) {
		JSONObject jsonOutput = JSONUtilities.createJSON();
		try {
			jsonOutput.put("type", "event");
			
			JSONObject jsonContent = JSONUtilities.createJSON();
			jsonOutput.put("content", jsonContent);
			
			jsonContent.put("eventName", event.getEventName());
			jsonContent.put("timestamp", event.getEventTime().getMillis());
			jsonContent.put("source", event.getSource());
			
			if(!StringUtilities.isNullOrEmpty(event.getSourceProperty())) {
				jsonContent.put("sourceProperty", event.getSourceProperty());
			}
			SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
			jsonContent.put("eventData", event.getEventData().toJSONLite(options));
		}
		catch(Exception e) {
			;
		}
		return JSONUtilities.writeJSON(jsonOutput);
	}

	@Override
	public void handleEvent(BrilabexEvent event, EventNotificationContext eventContext) {
		// The message is built at most once per event, and only when a lookup returns a list. The
		// shape map always returns a list, so every event is serialized even when it has no
		// subscribers.
		String message = null;
		
		//First, determine if THINGS want this
		EventSubscriberList thingSubscribers = getThingSubscribersForEvent(eventContext, event);
		if(thingSubscribers != null) {
			if(message == null) {
				message = generateNotificationMessage(event);
			}
			// Ids are not merged across the four categories. An id found through both a thing and
			// its shape receives the message twice.
			for(Integer id : thingSubscribers) {
				// An id whose subscriber was removed after the list was read yields null here. The
				// resulting exception is caught below and ignored like any failed delivery.
				// Delivery runs outside the manager's lock, so handlers do not block subscription
				// changes.
				EventSubscriptionContext subscriptionContext = getSubscribers().get(id);
				try {
					subscriptionContext.handleNotification(message);
				}
				catch(Exception e) {
					;//ignore failed notifications
				}
			}
		}
		
		//Next check out the shapes
		EventSubscriberList thingShapeSubscribers = getThingShapeSubscribersForEvent(eventContext, event);
		if(thingShapeSubscribers != null) {
			if(message == null) {
				message = generateNotificationMessage(event);
			}
			for(Integer id : thingShapeSubscribers) {
				EventSubscriptionContext subscriptionContext = getSubscribers().get(id);
				try {
					subscriptionContext.handleNotification(message);
				}
				catch(Exception e) {
					;//ignore failed notifications
				}
			}
		}
		
		//Now templates
		EventSubscriberList thingTemplateSubscribers = getThingTemplateSubscribersForEvent(eventContext, event);
		if(thingTemplateSubscribers != null) {
			if(message == null) {
				message = generateNotificationMessage(event);
			}
			for(Integer id : thingTemplateSubscribers) {
				EventSubscriptionContext subscriptionContext = getSubscribers().get(id);
				try {
					subscriptionContext.handleNotification(message);
				}
				catch(Exception e) {
					;//ignore failed notifications
				}
			}
		}
		
		//Finally wildcards
		EventSubscriberList wildcardSubscribers = getWildcardSubscribersForEvent(eventContext, event);
		if(wildcardSubscribers != null) {
			if(message == null) {
				message = generateNotificationMessage(event);
			}
			for(Integer id : wildcardSubscribers) {
				EventSubscriptionContext subscriptionContext = getSubscribers().get(id);
				try {
					subscriptionContext.handleNotification(message);
				}
				catch(Exception e) {
					;//ignore failed notifications
				}
			}
		}
	}

	/**
	 * Sends the property's current value as a data change event directly to one websocket session,
	 * bypassing the subscription maps. The same value is passed as both value arguments. An
	 * unknown thing or property sends nothing, and any failure while reading or sending is
	 * dropped.
	 */
	public void processInitialDataChangeEvent(Session outbound, String thingName, String propertyName) {
		//Get property value
		Thing thing = ThingManager.getInstance().getEntity(thingName);
		if(thing != null) {
			PropertyDefinition propertyDefinition = thing.getInstancePropertyDefinition(propertyName);
			if(propertyDefinition != null) {
				try {
					VTQ value = thing.getProperty(propertyName);
					BrilabexEvent event = DataChangeEvent.createDataChangeEvent(thingName, propertyDefinition, value, value);
					String message = generateNotificationMessage(event);
					outbound.getBasicRemote().sendText(message);
				}
				catch(Exception e) {
					;/*Ignore this failed event*/ 
				}
			}
		}
	}
}
