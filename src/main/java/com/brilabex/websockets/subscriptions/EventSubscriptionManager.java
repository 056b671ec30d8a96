package com.brilabex.websockets.subscriptions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.events.DataChangeEvent;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.Session;

import org.json.JSONObject;

/**
 * Process-wide registry of websocket event subscriptions, keyed by subscriber ID and indexed by
 * thing and event name.
 */
public class EventSubscriptionManager {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile EventSubscriptionManager singleton = null;
    
    // Collection from subscriber ID to its set of subscriptions
    // This is the master collection for all subscriptions
    // The other collections are used to index into this collection to improve performance
    // When processing outbound events, we want to find the list of subscribers for that event
    protected SubscriberCollection _subscriberList = new SubscriberCollection(); 
    
    // Collection for handling an event from a specific ThingName
    protected ThingSubscriptionCollection _thingSubscriptionCollection = new ThingSubscriptionCollection();
    
    // Collection for handling an event from any ThingName
    protected WildcardSubscriptionCollection _wildcardSubscriptionCollection = new WildcardSubscriptionCollection();
    
    // Collection for handling an event from Things Templates
    protected ThingTemplateSubscriptionCollection _thingTemplateSubscriptionCollection = new ThingTemplateSubscriptionCollection();

    private EventSubscriptionManager() {
    }

    public static EventSubscriptionManager getInstance() {
        // First check skips the lock once the instance exists; the second check inside the lock
        // stops two threads both creating one.
        if (singleton == null) {
            synchronized (EventSubscriptionManager.class) {
                if (singleton == null) {
                    singleton = new EventSubscriptionManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Adds a subscriber: indexes each thing name and subscription name
     * of the collection for faster processing, then stores the collection
     * in the master list.
     *
     * @param id
     * @param subscriptionCollection
     */
    public synchronized void addSubscriber(int id, SubscriptionCollection subscriptionCollection) {

        // Only the thing index is filled here; the wildcard and template collections are never
        // written by this class.
        for(String thingName : subscriptionCollection.keySet()) {
            for (String subscriptionName : subscriptionCollection.get(thingName)) {
                _thingSubscriptionCollection.addSubscriber(id, thingName, subscriptionName);
            }
        }

        // Add it to the master list
        getSubscribers().put(id, subscriptionCollection);
    }
    
    public boolean isSubscribed(BrilabexEvent event) {
        return getThingSubscriptions().isSubscribed(event);
    }

    public boolean isSubscribed(String thingName, String eventName) {
        return getThingSubscriptions().isSubscribed(thingName, eventName);
    }

    public boolean isSubscribed(String thingName, String propertyName, String eventName) {
        return getThingSubscriptions().isSubscribed(thingName, propertyName, eventName);
    }

    public SubscriberList getSubscribersForEvent(BrilabexEvent event) {
        return getThingSubscriptions().getSubscribersForEvent(event);
    }

    public SubscriberList getSubscribersForEvent(String thingName, String eventName) {
        return getThingSubscriptions().getSubscribersForEvent(thingName, eventName);
    }

    public SubscriberList getSubscribersForEvent(String thingName, String propertyName, String eventName) {
        return getThingSubscriptions().getSubscribersForEvent(thingName, propertyName, eventName);
    }
    
    public synchronized void removeSubscriber(int id) {

        // Reads the stored collection to learn which index entries to undo; an unknown ID is a
        // no-op.
        SubscriptionCollection subscriptionCollection = getSubscribers().get(id);
        if(subscriptionCollection != null) {
            for(String thingName : subscriptionCollection.keySet()) {
                for(String subscriptionName : subscriptionCollection.get(thingName)) {
                    _thingSubscriptionCollection.removeSubscriber(id, thingName, subscriptionName);
                }
            }
            // Removed from the master list last, after every index entry for it is gone.
            getSubscribers().remove(id);
        }
    }

    public SubscriberCollection getSubscribers() {
        return _subscriberList;
    }

    public ThingSubscriptionCollection getThingSubscriptions() {
        return _thingSubscriptionCollection;
    }

    /**
     * Returns the template collection typed as its base class, so callers see only the shared
     * methods.
     */
    public ThingSubscriptionCollection getThingTemplateSubscriptions() {
        return _thingTemplateSubscriptionCollection;
    }

    public WildcardSubscriptionCollection getWildcardSubscriptions() {
        return _wildcardSubscriptionCollection;
    }

    /**
     * Builds the JSON notification message sent to subscribers for an event.
     *
     * @param event
     * @return
     */
    public static String generateNotificationMessage(BrilabexEvent event) {
        JSONObject jsonOutput = JSONUtilities.createJSON();
        // Any failure, such as a null event time or event data, stops building; the partial JSON
        // is still returned.
        try {
            jsonOutput.put("type", "event");
            JSONObject jsonContent = JSONUtilities.createJSON();
            jsonOutput.put("content", jsonContent);
            jsonContent.put("eventName", event.getEventName());
            jsonContent.put("timestamp", event.getEventTime().getMillis());
            jsonContent.put("source", event.getSource());
            // sourceProperty appears only when non-empty, so clients must treat it as optional.
            if(!StringUtilities.isNullOrEmpty(event.getSourceProperty())) {
                jsonContent.put("sourceProperty", event.getSourceProperty());
            }
            jsonContent.put("eventData", event.getEventData().toJSONLite());
        } catch (Exception e) {
            // Ignored; whatever was built so far is returned
        }
        return JSONUtilities.writeJSON(jsonOutput);
    }
    
    /**
     * Find the subscribers and process events
     */
    public void processEvent(BrilabexEvent event) {

        // Null means no subscriber for this source and event descriptor; the message is then never
        // built.
        List<Session> outbounds = new ArrayList<Session>();
        String message = null;
        synchronized (this) {
            SubscriberList subscribers = this.getSubscribersForEvent(event);
            if(subscribers != null) {
                // Built once and sent unchanged to every subscriber.
                message = generateNotificationMessage(event);

                for(Integer id : subscribers) {
                    // Null if the subscriber is in the index but not in the master list; it is
                    // then skipped.
                    SubscriptionCollection subscriptions = this.getSubscribers().get(id);
                    if(subscriptions != null) {
                        outbounds.add(subscriptions.getOutbound());
                    }
                }
            }
        }

        for(Session outbound : outbounds) {
            // Send the event to the destination
            // A failed send for one subscriber is dropped so the rest still receive the
            // message.
            try {
                outbound.getBasicRemote().sendText(message);
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    /**
     * Sends a data change event carrying the current value of the property
     * directly to the given session, so the client knows the current state.
     *
     * @param outbound
     * @param thingName
     * @param propertyName
     */
    public void processInitialDataChangeEvent(Session outbound, String thingName, String propertyName) {
        Thing thing = ThingManager.getInstance().getEntity(thingName);
        if (thing != null) {
            // Unknown things or properties send nothing, silently.
            PropertyDefinition propertyDefinition = thing.getInstancePropertyDefinition(propertyName);
            if (propertyDefinition != null) {
                try {
                    VTQ value = thing.getProperty(propertyName);
                    // Passes the current value as both old and new value, since there is no prior
                    // value to report.
                    BrilabexEvent event = DataChangeEvent.createDataChangeEvent(thingName, propertyDefinition, value, value);
                    String message = EventSubscriptionManager.generateNotificationMessage(event);
                    outbound.getBasicRemote().sendText(message);
                } catch (Exception e) {
                    // Ignored
                }
            }
        }
    }
}
