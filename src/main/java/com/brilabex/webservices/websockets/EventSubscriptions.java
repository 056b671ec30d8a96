/*
 * Serves a websocket endpoint through which a client registers which events of which things it
 * wants, keyed per connection in the shared EventSubscriptionManager. onOpen gives the connection
 * a new id and looks up the user's security context from the HTTP session. Each "subscribe"
 * message then drops the connection's old registration, checks every thing, event, property and
 * permission, and registers the new set under that id, replying with a "subscribed" or "error"
 * JSON message. "unsubscribe", errors and closing all remove the registration, and broadcast
 * pushes one text message to every registered connection.
 */
package com.brilabex.webservices.websockets;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.notifications.websockets.WebsocketSessionInterceptor;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.websockets.subscriptions.EventSubscriptionManager;
import com.brilabex.websockets.subscriptions.SubscriptionCollection;
import com.brilabex.websockets.subscriptions.SubscriptionList;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

@ServerEndpoint(value="/EventSubscriptions", configurator=WebsocketSessionInterceptor.class)
public class EventSubscriptions implements MessageHandler.Whole<String>
{
    public static final String LITE_FORMAT = "lite";
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EventSubscriptions.class);
    /**
     * Shared across all connections so each onOpen takes the next id, starting at 1; that id is
     * the key for this connection's registration in the manager.
     */
    private static final AtomicInteger connectionIds = new AtomicInteger(0);
    protected int id = 0;
    protected HttpSession httpSession;
    protected Session outbound;
    protected SecurityContext securityContext;
    /**
     * Set to true when a subscribe message asks for the lite format, and exposed through
     * isLiteFormat.
     */
    protected boolean liteFormat = false;
    
    /**
     * SubscriptionCollection is a collection of event subscriptions, indexed by their containing thing entity
     *
     * Here is an example object:
     *
     * {
     *   "Thing1":[
     *            "*",
     *            "ValueChanged:Webcam",
     *            "ConnectionLost:"],
     *   "PetCityModel":[
     *            "Water Level Low:WaterMonitor"]
     *    "PetCityPlant":[
     *            "*:WaterHeater1",
     *            "Water Level Low:WaterMonitor"]
     * }
     *
     */
    protected SubscriptionCollection subscriptionCollection = null;

    protected EventSubscriptionManager getManager()
    {
        return EventSubscriptionManager.getInstance();
    }

    public Session getOutbound()
    {
        return outbound;
    }

    public SecurityContext getSecurityContext()
    {
        return securityContext;
    }

    public boolean isLiteFormat()
    {
        return liteFormat;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Throws InvalidRequestException for the first failed check, in this order: unknown event name
     * (not found), unknown source property (not found), then any exception from the run-time
     * EventSubscribe permission check on the whole subscription string (forbidden). An empty event
     * name or source property skips that check.
     */
    protected void validateSubscription(Thing thing,String subscription)
            throws Exception
    {
        EventDescriptor descriptor = EventDescriptor.fromLocalDescriptor(subscription);

        if (StringUtilities.isNonEmpty(descriptor.getEventName())) {

            EventDefinition eventDefinition = thing.getInstanceEventDefinition(descriptor.getEventName());

            if (eventDefinition == null) {
                throw new InvalidRequestException("Invalid Event Name [" + descriptor.getEventName() + "] in Thing [" + thing.getName() + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }

        if (StringUtilities.isNonEmpty((descriptor.getSourceProperty()))) {

            if (!thing.hasProperty(descriptor.getSourceProperty())) {
                throw new InvalidRequestException("Invalid Property Name [" + descriptor.getSourceProperty() + "] in Thing [" + thing.getName() + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }

        try {
            // The caught exception's own message is not passed on; the client sees only the
            // forbidden status and the subscription text.
            thing.checkRunTimeAuthorization(PermissionTypes.EventSubscribe,subscription,securityContext,false);
        } catch (Exception eAuthorization) {
            throw new InvalidRequestException("Not Permitted to Subscribe to Event Name [" + subscription + "] in Thing [" + thing.getName() + "]",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
    }

    @Override
    @OnMessage
    public void onMessage(final String message)
    {
        try
        {
            // A message that is not JSON or has no "type" throws JSONException here, which the
            // outermost catch swallows, so the client gets no reply; unknown types are ignored the
            // same way.
            JSONObject jsonMessage = JSONUtilities.readJSON(message);
            String type = jsonMessage.getString("type");

            if ( type.equals("subscribe"))
            {
                try
                {
                    // The previous registration is dropped before anything is checked, so a
                    // subscribe that fails validation leaves the connection with no subscriptions
                    // at all.
                    removeSubscriber();
                    // Validation runs with this connection's user context on the thread; the
                    // finally block clears it on every exit path.
                    ThreadLocalContext.setSecurityContext(securityContext);

                    String format = jsonMessage.optString("format");

                    // optString gives an empty string when format is absent, so only an exact
                    // "lite" sets the flag.
                    if ((format != null) && (format.equals(LITE_FORMAT)))
                    {
                        liteFormat = true;
                    }

                    JSONObject jsonContent = jsonMessage.optJSONObject("subscriptions");

                    if (jsonContent != null)
                    {
                        // A fresh collection each time, so the new subscribe message fully
                        // replaces the earlier set.
                        subscriptionCollection = new SubscriptionCollection(this);

                        String[] thingNames = JSONObject.getNames(jsonContent);
                        ThingManager thingManager = ThingManager.getInstance();

                        if (thingNames != null)
                        {
                            for (String thingName : thingNames)
                            {
                                // One unknown thing aborts the whole request, even after earlier
                                // things validated, because the collection is registered only
                                // after the loop.
                                Thing thing = thingManager.getEntity(thingName);
                                if (thing == null)
                                {
                                    throw new InvalidRequestException("Invalid Thing Name [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                                }

                                JSONArray subscriptions = jsonContent.optJSONArray(thingName);

                                // A thing whose value is missing, not an array or empty is skipped
                                // rather than rejected.
                                if (subscriptions != null && subscriptions.length() > 0)
                                {
                                    SubscriptionList subscriptionList = new SubscriptionList();

                                    int nSubscriptions = subscriptions.length();
                                    for (int i = 0;i < nSubscriptions;i++)
                                    {
                                        String subscription = subscriptions.getString(i);

                                        // The first entry that fails validation stops the loop and
                                        // goes to the InvalidRequestException handler.
                                        validateSubscription(thing,subscription);
                                        subscriptionList.add(subscriptions.getString(i));
                                    }

                                    subscriptionCollection.put(thingName,subscriptionList);
                                }
                            }

                            // If no thing contributed a non-empty list, nothing is registered, yet
                            // the client still gets the "subscribed" reply below, as it also does
                            // when the subscriptions object has no keys.
                            if (CollectionUtilities.isNonEmpty(subscriptionCollection))
                            {
                                addSubscriber(subscriptionCollection);
                            }
                        }

                        JSONObject jsonConfirm = JSONUtilities.createJSON();
                        jsonConfirm.put("type", "subscribed");
                        jsonConfirm.put("code", RESTAPIConstants.StatusCode.STATUS_SUCCESS);
                        // get() waits for the asynchronous send to finish, so a failed send
                        // surfaces as an exception handled by the generic catch.
                        outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonConfirm)).get();
                    }
                    else
                    {
                        // Reached when "subscriptions" is absent or not an object; the old
                        // registration has already been removed.
                        JSONObject jsonError = JSONUtilities.createJSON();
                        jsonError.put("type", "error");
                        jsonError.put("code", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                        jsonError.put("message", "No content provided");
                        outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
                    }
                }
                catch (JSONException jsonerr)
                {
                    JSONObject jsonError = JSONUtilities.createJSON();
                    jsonError.put("type", "error");
                    jsonError.put("code", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                    jsonError.put("message", jsonerr.getMessage());
                    // A failure while sending the error reply is ignored; nothing further is
                    // reported to the client.
                    try {
                        outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
                    }
                    catch (Exception eWrite) { }
                }
                catch (InvalidRequestException ier)
                {
                    JSONObject jsonError = JSONUtilities.createJSON();
                    jsonError.put("type", "error");
                    // The exception's own status code is used, e.g. not found for an unknown thing
                    // or forbidden for a denied permission.
                    jsonError.put("code", ier.getStatusCode());
                    jsonError.put("message", ier.getMessage());
                    try {
                        outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
                    }
                    catch (Exception eWrite) { }
                }
                catch (Exception e)
                {
                    JSONObject jsonError = JSONUtilities.createJSON();
                    jsonError.put("type", "error");
                    jsonError.put("code", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
                    jsonError.put("message", e.getMessage());
                    try {
                        outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
                    }
                    catch (Exception eWrite) { }
                }
                finally
                {
                    ThreadLocalContext.clearSecurityContext();
                }
            }
            else if ( type.equals("ping"))
            {
                // ping needs no action
            }
            else if ( type.equals("unsubscribe"))
            {
                // Only removes the manager entry; no confirmation message is sent.
                removeSubscriber();
            }

        }
        catch (JSONException e) { }
    }

    /**
     * Method to send the contents of the message to all connected subscribers.
     *
     */
    public void broadcast(String message)
    {
        // Every registered connection receives the message, whatever things or events it
        // subscribed to.
        Collection<SubscriptionCollection> subscribers = getSubscribers();

        for (SubscriptionCollection subscriber : subscribers)
        {
            try
            {
                // Sends one at a time and waits for each; a failure for one subscriber is logged
                // and the loop moves on to the next.
                subscriber.getOutbound().getAsyncRemote().sendText(message).get();
            }
            catch (Exception ex)
            {
                _logger.error("Error broadcasting message to property subscription listeners: " + ex.getMessage());
            }
        }
    }

    private Collection<SubscriptionCollection> getSubscribers()
    {
        // Wraps the manager's map values in a read-only view rather than a copy, so later changes
        // to the map show through.
        return(Collections.unmodifiableCollection(EventSubscriptionManager.getInstance().getSubscribers().values()));
    }

    protected void addSubscriber(SubscriptionCollection subscriptionCollection)
    {
        getManager().addSubscriber(id,subscriptionCollection);
    }

    protected void removeSubscriber()
    {
        getManager().removeSubscriber(id);
    }

    @OnOpen
    public void onOpen(Session session,EndpointConfig config)
    {
        // Each new connection takes a new id before anything else, since the subscriber methods
        // key on it.
        id = connectionIds.incrementAndGet();
        outbound = session;

        httpSession = (HttpSession)config.getUserProperties().get("X-HTTP-SESSION");

        // When the session has no user name or the user is not found, securityContext stays null
        // for this connection.
        String userName = (String)httpSession.getAttribute("__userName");

        if (userName != null)
        {
            User user = UserManager.getInstance().getEntityDirect(userName);

            if (user != null) {
                securityContext = user.getSecurityContext();
            }
        }
    }

    @OnError
    public void onError(Session session,Throwable throwable)
    {
        // Drops this connection's registration so broadcast no longer reaches it; onClose does the
        // same on a normal close.
        removeSubscriber();
    }

    @OnClose
    public void onClose(Session session,CloseReason reason)
    {
        removeSubscriber();
    }
}
