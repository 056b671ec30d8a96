/*
 * Acts as a client link to a remote federated server and serves the API requests that arrive over
 * it, running each one against either the local federation subsystem or a published thing chosen
 * by its bound name. The constructor registers the client with its own endpoint as observer and
 * request handler, and start only connects when the associated user can be found. Per-thing
 * property and event subscriptions are pulled from the remote side and kept twice: locally in two
 * maps and in the subsystem under this subscriber's name. A set of bound names is kept at all
 * times, sent as bind requests only while connected, and replayed each time the endpoint opens.
 */
package com.brilabex.system.subsystems.federation;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.client.BaseClient;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.IRequestHandler;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.client.things.events.EventSubscriptionCollection;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.communications.client.things.properties.PropertySubscriptionCollection;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.federation.subscriptions.EventSubscriptionMap;
import com.brilabex.system.subsystems.federation.subscriptions.PropertySubscriptionMap;
import com.brilabex.system.subsystems.licensing.LicenseID;
import com.brilabex.things.Thing;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public final class FederationClient extends BaseClient implements IRequestHandler, IDataShapeDefinitionProvider, ICommunicationEndpointObserver
{
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FederationClient.class);
    /**
     * Per-thing property subscriptions, filled by loadPropertySubscriptionsForThing; each entry
     * put here is also registered in the subsystem under this subscriber's name.
     */
    private PropertySubscriptionMap _propertySubscriptions = new PropertySubscriptionMap();
    /**
     * Per-thing event subscriptions; like the property map, entries are also registered in the
     * subsystem by loadEventSubscriptionsForThing.
     */
    private EventSubscriptionMap _eventSubscriptions = new EventSubscriptionMap();
    private String _subscriberName = "";
    private String _subscriberDescription = "";
    private String _associatedUserName = "";
    private FederationSubsystem _federationSubsystem = null;
    /**
     * Bound names remembered whether or not the endpoint is connected; rebindThings sends the
     * whole set again on every endpointOpened.
     */
    private HashSet<String> _boundThings = new HashSet<>();
    private boolean _enabled = false;
    /**
     * Stays null until the first endpointOpened; toValueCollection leaves out "lastConnection"
     * while it is null.
     */
    private DateTime _lastConnectionTime = null;

    /**
     * The endpoint is created by super(config), so the two registrations must come after it; they
     * route open and close callbacks to endpointOpened and endpointClosed, and inbound API
     * messages to handleRequest.
     */
    public FederationClient(String subscriberName, String subscriberDescription, String userName, FederationSubsystem subsystem, ClientConfigurator config, boolean enabled) throws Exception
    {
        super(config);
        this._subscriberName = subscriberName;
        this._subscriberDescription = subscriberDescription;
        this._associatedUserName = userName;
        this._federationSubsystem = subsystem;
        this._enabled = enabled;
        getEndpoint().registerEndpointObserver(this);
        registerRequestHandler(this);
    }

    public String getSubscriberName()
    {
        return _subscriberName;
    }

    public String getAssociatedUserName()
    {
        return _associatedUserName;
    }

    public SecurityContext getSecurityContext()
    {
        // The user is looked up again on every call, so handleRequest always runs under the user's
        // current context; an unknown name gets a new default SecurityContext instead of null.
        User user = UserUtilities.findUserDirect(_associatedUserName);
        if(user != null)
            return user.getSecurityContext();
        else
            return new SecurityContext();
    }

    private String getSubscriberDescription()
    {
        return _subscriberDescription;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    private DateTime getLastConnectionTime()
    {
        return _lastConnectionTime;
    }

    private void setLastConnectionTime(DateTime value)
    {
        _lastConnectionTime = value;
    }

    public void setEnabled(boolean value)
    {
        _enabled = value;
    }

    @Override
    public void start() throws Exception
    {
        //make sure we have a valid associated user for this federation client
        boolean valid = false;
        // An exception from the lookup is treated the same as a missing user, so valid stays
        // false.
        try
        {
            User user = UserUtilities.findUserDirect(_associatedUserName);
            if(user != null)
                valid = true;
        }
        catch (Exception x)
        {
            //user probably did not exist
        }
        // With no valid user the client is not started and only an error is logged; start still
        // returns normally, so callers get no exception.
        if(valid)
            super.start();
        else
            _logger.error("No Valid User Name Assigned To Federation Subscriber [" + getSubscriberName() + "] - subscriber will not be started");
    }

    @Override
    public void shutdown() throws Exception
    {
        super.shutdown();
    }

    @Override
    public DataShapeDefinition getDataShapeDefinition(String name)
    {
        // Delegates to the DataShapeManager singleton; used when this client resolves data shapes.
        return DataShapeManager.getInstance().getDataShapeDefinition(name);
    }

    public Thing getThing(String name)
    {
        return ThingUtilities.findThingDirect(name);
    }

    /**
     * Old entries are removed from the subsystem and the local collection is cleared before the
     * reload, so a property the remote thing no longer reports does not stay subscribed.
     */
    private void loadPropertySubscriptionsForThing(String thingName) throws Exception
    {
        //get existing property subscriptions for this thing
        PropertySubscriptionCollection existingPropertySubscriptions = getPropertySubscriptions().getSubscriptionsForThing(thingName);

        //remove any property subscriptions in subsystem
        if(existingPropertySubscriptions != null)
        {
            for(String propertyName : existingPropertySubscriptions.keySet())
                 _federationSubsystem.removePropertySubscription(getSubscriberName(), thingName, propertyName);
            existingPropertySubscriptions.clear();
        }

        //call down to thing to get its property subscriptions and register them in the subsystem and locally
        InfoTable subscriptions = invokeService(RelationshipTypes.BrilabexEntityTypes.Things,
                thingName, "GetPropertySubscriptions", new ValueCollection(), 60000);
        // Each row yields one subscription, registered first in the subsystem and then in the
        // local map; an empty result leaves the thing with no property subscriptions.
        for(ValueCollection row : subscriptions.getRows())
        {
            String name = row.getStringValue("edgeName");
            // A pushThreshold that is not a Double throws ClassCastException out of this method; a
            // null value stays null.
            Double threshold = (Double)row.getValue("pushThreshold");
            String type = row.getStringValue("pushType");

            PropertySubscription subscription = new PropertySubscription(threshold, type);
            _federationSubsystem.addPropertySubscription(getSubscriberName(), thingName, name, subscription);
            addPropertySubscription(thingName, name, subscription);
        }
    }

    /**
     * Same reload as for properties: clear existing event subscriptions in the subsystem and
     * locally, then re-register each edgeName returned by the remote GetEventSubscriptions.
     */
    private void loadEventSubscriptionsForThing(String thingName) throws Exception
    {
        //get existing event subscriptions for this thing
        EventSubscriptionCollection existingEventSubscriptions = getEventSubscriptions().getSubscriptionsForThing(thingName);

        //remove any event subscriptions in subsystem
        if(existingEventSubscriptions != null)
        {
            // The event collection yields event names directly, unlike the property collection,
            // which is iterated by key.
            for(String eventName : existingEventSubscriptions)
                _federationSubsystem.removeEventSubscription(getSubscriberName(), thingName, eventName);
            existingEventSubscriptions.clear();
        }

        InfoTable subscriptions = invokeService(RelationshipTypes.BrilabexEntityTypes.Things,
                thingName, "GetEventSubscriptions", new ValueCollection(), 60000);

        for(ValueCollection row : subscriptions.getRows())
        {
            String name = row.getStringValue("edgeName");
            _federationSubsystem.addEventSubscription(getSubscriberName(), thingName, name);
            addEventSubscription(thingName, name);
        }
    }

    /**
     * Runs one inbound request inside a required transaction and under the associated user's
     * security context. It resolves the target entity, dispatches on the function type, and on
     * success sets the thread's success flag. The finally block always ends the transaction and
     * clears the thread context; queued events are dispatched only when the flag was set.
     */
    @Override
    public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception
    {
        try
        {
            // Opened before any entity work so every service, event or property call below runs
            // inside it; it is paired with endTransactionRequired in the finally block.
            TransactionFactory.beginTransactionRequired();

            //each inbound request contains a bound entity name, which is either the server name
            //of the federation subsystem or maps to a published thing
            ThreadLocalContext.setSecurityContext(getSecurityContext());

            APIRequestContext context = request.getRequestContext();

            // A bound name equal to the server name targets the subsystem itself; any other name
            // is translated through the published-things map into a local thing name.
            String boundName = context.getEntityName();
            IEntityDefinition entity;
            if(boundName.equals(_federationSubsystem.getServerName()))
            {
                entity = _federationSubsystem;
                // Calls on the subsystem come from this client's subscriber, e.g. GetPublishedThings
                // asking for its own list.
                context.getParameters().put("subscriberName", new StringPrimitive(getSubscriberName()));
            }
            else
            {
                String thingName = _federationSubsystem._publishedThingsByBoundName.get(boundName);
                entity = getThing(thingName);
                // A bound name with no published thing, or a thing that no longer exists, gives
                // 404 before any dispatch.
                if (entity == null)
                    throw new InvalidRequestException("Thing [" + thingName + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }

            // Function types not listed here fall through without setting a result, and the
            // request still counts as a success.
            switch (context.getFunctionType())
            {
                // The characteristic must be Services or Events, and the entity must implement the
                // matching provider interface; for example, a Services call on an entity that is
                // not an IServiceProvider gets 400.
                case INVOKE:
                    //can invoke either services or events
                    if(context.getCharacteristic() != RESTAPIConstants.Characteristic.Services && context.getCharacteristic() != RESTAPIConstants.Characteristic.Events)
                    {
                        throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    }
                    if(context.getCharacteristic() == RESTAPIConstants.Characteristic.Services && !(entity instanceof IServiceProvider))
                    {
                        throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    }
                    if(context.getCharacteristic() == RESTAPIConstants.Characteristic.Events && !(entity instanceof IEventProvider))
                    {
                        throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    }

                    // GetMetadata and NotifyPropertyUpdate are checked before the characteristic,
                    // so either one is accepted under Services or Events.
                    if(context.getTarget().equals("GetMetadata"))
                    {
                        // An empty option array asks for the default metadata serialization.
                        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
                        response.getResponseContext().setResult(createJSONMetadata(entity, options));
                    }
                    else if(context.getTarget().equals("NotifyPropertyUpdate"))
                    {
                        // reload this thing's property and event subscriptions
                        try
                        {
                            // The bound name, not the resolved local thing name, is passed as the
                            // thing name, so the remote GetPropertySubscriptions and
                            // GetEventSubscriptions calls are made under the bound name.
                            loadPropertySubscriptionsForThing(boundName);
                            loadEventSubscriptionsForThing(boundName);
                            // Queues a cache event keyed subscriber:bound:class, for example
                            // "S1:pump7:FederationClient"; load errors are only logged, so the
                            // request itself still succeeds.
                            EntityEventProcessor.getInstance().addEntityEventToCache(Collections.singletonList(getSubscriberName() + ":" + boundName + ":" + FederationClient.class.getSimpleName()));
                        }
                        catch (Exception e)
                        {
                            _logger.error("Unable to get federated client property subscriptions for " + getSubscriberName() + " [" + e.getMessage() + "]");
                        }
                    }
                    else if(context.getCharacteristic() == RESTAPIConstants.Characteristic.Events)
                    {
                        // Any other target on Events names an event of the entity, fired with
                        // the parameters as its data.
                        ((IEventProvider)entity).fireAPIEvent(((IEventProvider)entity).getInstanceEventDefinition(context.getTarget()), new DateTime(), context.getParameters());
                    }
                    else
                    {
                        // Any other target on Services is dispatched as a service call on the
                        // entity.
                        response.getResponseContext().setResult(((IServiceProvider)entity).processAPIServiceRequest(context.getTarget(), context.getParameters()));
                    }
                    break;
                // Writes are accepted only for Properties on a Thing; anything else gets 400.
                case WRITE:
                    if(context.getCharacteristic() != RESTAPIConstants.Characteristic.Properties)
                        throw new InvalidRequestException("Invalid Write Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    else if(!(entity instanceof Thing))
                        throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

                    // The target is a property name or "*", and the new values come from the
                    // request parameters.
                    handlePropertyWrite((Thing)entity, context.getTarget(), context.getParameters());
                    break;
                case QUERY:
                    // Reads follow the same rules as writes: only Properties on a Thing, otherwise
                    // 400.
                    if(context.getCharacteristic() != RESTAPIConstants.Characteristic.Properties)
                        throw new InvalidRequestException("Invalid Read Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    else if(!(entity instanceof Thing))
                        throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

                    response.getResponseContext().setResult(handlePropertyRead((Thing)entity, context.getTarget()));
                    break;
            }
            // Reached only if the switch completed without throwing; the finally block reads this
            // flag to decide whether to dispatch queued events.
            ThreadLocalContext.setTransactionSuccess(true);
        }
        catch(Exception e)
        {
            // Marks the transaction as failed before it is ended in finally, then rethrows so the
            // caller sees the original error.
            TransactionFactory.failure();
            throw e;
        }
        finally
        {
            TransactionFactory.endTransactionRequired();
            // Event dispatch errors are logged and not thrown, so a request whose data was
            // committed is not reported as failed.
            if(ThreadLocalContext.getTransactionSuccessStatus())
            {
                try
                {
                    ThreadLocalContext.dispatchQueuedEvents();
                }
                catch(Exception ePostProcessEvents)
                {
                    _logger.error("Unable to post-process events after database commit", ePostProcessEvents);
                }
            }
            // Runs last so the security context and flags set here do not stay on this thread.
            ThreadLocalContext.cleanupContext();
        }
    }

    /**
     * Returns a one-row InfoTable: with "*" it has one field and value per property of the thing,
     * for example properties A and B give fields A and B in a single row; otherwise it holds just
     * the named property, or a 404 if that property is absent.
     */
    private InfoTable handlePropertyRead(Thing thing, String propertyName) throws Exception
    {
        InfoTable result = new InfoTable();
        ValueCollection values = new ValueCollection();

        if(propertyName.equals("*"))
        {
            for(ThingProperty property : thing.getProperties().values())
            {
                result.addField(property.getPropertyDefinition());
                values.put(property.getPropertyDefinition().getName(), thing.getPropertyValue(property));
            }
        }
        else
        {
            ThingProperty property = thing.getProperty(propertyName);

            if(property == null)
                throw new InvalidRequestException("Property [" + propertyName + "] Does Not Exist On Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

            result.addField(property.getPropertyDefinition());
            values.put(property.getPropertyDefinition().getName(), thing.getPropertyValue(property));
        }

        result.addRow(values);
        return result;
    }

    /**
     * With "*", each parameter key is a property name. An unknown key throws 404 partway through
     * the loop, so values already written earlier in the keySet order stay written.
     */
    private void handlePropertyWrite(Thing thing, String propertyName, ValueCollection parameters) throws Exception
    {
        if(propertyName.equals("*"))
        {
            //this is a multi-property write
            for(String propToWrite : parameters.keySet())
            {
                ThingProperty property = thing.getProperty(propToWrite);
                if (property == null)
                    throw new InvalidRequestException("Property [" + propToWrite + "] Does Not Exist On Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

                IPrimitiveType newValue = parameters.get(propToWrite);
                // A null parameter value is skipped, leaving the property unchanged.
                if(newValue != null)
                    thing.internalSetPropertyVTQ(property, new VTQ(newValue), true, false);
            }
        }
        else
        {
            ThingProperty property = thing.getProperty(propertyName);
            if (property == null)
                throw new InvalidRequestException("Property [" + propertyName + "] Does Not Exist On Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

            // For a single property the value is read from the parameter with the same name; if
            // that parameter is missing, nothing is written and no error is raised.
            IPrimitiveType newValue = parameters.get(propertyName);
            if(newValue != null)
                thing.internalSetPropertyVTQ(property, new VTQ(newValue), true, false);
        }
    }

    private final InfoTable createJSONMetadata(IEntityDefinition thing, SerializationOptions options) throws Exception
    {
        // Both arguments are checked before the metadata is built by MetadataUtilities using the
        // DataShapeManager singleton.
        ArgumentValidator.validateNotNull(thing, "Argument [thing] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        return MetadataUtilities.createJSONMetadata(DataShapeManager.getInstance(), thing, options);
    }

    public HashSet<String> getBoundThings()
    {
        // Returns the live set rather than a copy, so changes made by callers also change what
        // rebindThings sends.
        return this._boundThings;
    }

    private void rebindThings() throws Exception
    {
        // Sends the whole remembered set in one bind request; when disconnected it does nothing,
        // and endpointOpened calls it again later.
        if(isConnected())
            bind(_boundThings);
    }

    public void bindThings(List<String> things) throws Exception
    {
        // The remote bind happens first; if it throws, the local set is not updated. When
        // disconnected the names are only recorded and are bound on the next endpointOpened.
        if(isConnected())
            bind(things);
        this._boundThings.addAll(things);
    }

    public void bindThings(Set<String> things) throws Exception
    {
        // Same as the List overload: a failed remote bind leaves the remembered set unchanged.
        if(isConnected())
            bind(things);
        this._boundThings.addAll(things);
    }

    public void bindThing(String boundName) throws Exception
    {
        // Single-name form; the name is kept for rebinding only if the remote bind did not throw.
        if(isConnected())
            bind(boundName);
        this._boundThings.add(boundName);
    }

    public void unbindThings(Set<String> things) throws Exception
    {
        // The names are removed locally only after a successful remote unbind, or at once when
        // disconnected.
        if(isConnected())
            unbind(things);
        this._boundThings.removeAll(things);
    }

    public void unbindThing(String thingName) throws Exception
    {
        // Single-name unbind; as with the set form, a failed remote unbind keeps the name for the
        // next rebind.
        if(isConnected())
            unbind(thingName);
        this._boundThings.remove(thingName);
    }

    private void bind(String thing) throws Exception
    {
        // Wraps the single name in a one-element list for the shared list overload.
        List<String> bindings = new ArrayList<>();
        bindings.add(thing);
        bind(bindings);
    }

    private void bind(Set<String> things) throws Exception
    {
        // Copies the set into a list because the request context takes a List of names.
        List<String> bindings = new ArrayList<>();
        bindings.addAll(things);
        bind(bindings);
    }

    /**
     * Each bind request gets a new id from the global counter; a result code other than success
     * becomes an exception carrying the server's message.
     */
    private void bind(List<String> things) throws Exception
    {
        BindRequestMessage bind = new BindRequestMessage();
        bind.getRequestContext().setRequestId(UniqueID.globalCounter());
        bind.getRequestContext().setMethod(RESTAPIConstants.Method.BINDREQUEST);
        bind.getRequestContext().setNames(things);

        // In clustered mode the routing group is set from the license GUID.
        if(BrilaBexServer.getInstance().isClusteredMode())
            bind.getRequestContext().setRoutingGroup(LicenseID.getGuid());

        // Gateway fields are set only when the configurator has both a name and a type; for
        // example, a name with an empty type sends no gateway fields and adds no extra name.
        if(StringUtilities.isNonEmpty(getClientConfigurator().getName()) && StringUtilities.isNonEmpty(getClientConfigurator().getType()))
        {
            bind.getRequestContext().setGatewayName(getClientConfigurator().getName());
            bind.getRequestContext().setGatewayType(getClientConfigurator().getType());
            // The gateway name is appended to the names being bound, so the gateway itself is
            // bound along with the things.
            bind.getRequestContext().getNames().add(bind.getRequestContext().getGatewayName());
        }

        ResponseMessage response = getEndpoint().sendRequest(bind);
        if(response.getResponseContext().getResultCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS)
            throw new Exception("Could not bind things: " + response.getResponseContext().getResultMessage());
    }

    private void unbind(String thing) throws Exception
    {
        unbind(Arrays.asList(new String[]{thing}));
    }

    private void unbind(Set<String> things) throws Exception
    {
        // Converts the set to a list for the shared list overload.
        unbind(Arrays.asList(things.toArray(new String[0])));
    }

    /**
     * Unlike bind, unbind requests carry no routing group or gateway fields.
     */
    private void unbind(List<String> things) throws Exception
    {
        BindRequestMessage bind = new BindRequestMessage();
        bind.getRequestContext().setRequestId(UniqueID.globalCounter());
        bind.getRequestContext().setMethod(RESTAPIConstants.Method.UNBINDREQUEST);
        bind.getRequestContext().setNames(things);

        ResponseMessage response = getEndpoint().sendRequest(bind);
        if(response.getResponseContext().getResultCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS)
            throw new Exception("Could not unbind things: " + response.getResponseContext().getResultMessage());
    }

    /**
     * Records the connection time before rebinding, so the time is kept even when rebinding fails;
     * rebind errors are only logged because this is an observer callback.
     */
    @Override
    public void endpointOpened(CommunicationEndpoint endpoint)
    {
        _logger.info("Federation Endpoint Opened For Server [" + this._subscriberName + "]");

        setLastConnectionTime(new DateTime());

        //rebind the bound things
        try
        {
            rebindThings();
        }
        catch (Exception e)
        {
            _logger.error("Unable To Bind Things For Server [" + this._subscriberName + "]");
        }
    }

    @Override
    public void endpointClosed(CommunicationEndpoint endpoint)
    {
        _logger.info("Federation Endpoint Closed For Server [" + this._subscriberName + "]");
    }

    /**
     * True if the thing has at least one property subscription or at least one event subscription.
     */
    public boolean isSubscribedtoThing(String thingName)
    {
        return _propertySubscriptions.isSubscribedToThing(thingName) || _eventSubscriptions.isSubscribedToThing(thingName);
    }

    public PropertySubscriptionMap getPropertySubscriptions()
    {
        return _propertySubscriptions;
    }

    public boolean isSubscribedToProperty(String thingName, String propertyName)
    {
        return _propertySubscriptions.isSubscribedToProperty(thingName, propertyName);
    }

    public void addPropertySubscription(String thingName, String propertyName, PropertySubscription propertySubscription)
    {
        _propertySubscriptions.addSubscription(thingName, propertyName, propertySubscription);
    }

    public void removePropertySubscription(String thingName, String propertyName)
    {
        _propertySubscriptions.removeSubscription(thingName, propertyName);
    }

    public void removeAllPropertySubscriptionsForThing(String thingName)
    {
        _propertySubscriptions.removeSubscriptionsForThing(thingName);
    }

    public EventSubscriptionMap getEventSubscriptions()
    {
        return _eventSubscriptions;
    }

    public boolean isSubscribedToEvent(String thingName, String eventName)
    {
        return _eventSubscriptions.isSubscribedToEvent(thingName, eventName);
    }

    public void addEventSubscription(String thingName, String eventName)
    {
        _eventSubscriptions.addSubscription(thingName, eventName);
    }

    public void removeEventSubscription(String thingName, String eventName)
    {
        _eventSubscriptions.removeSubscription(thingName, eventName);
    }

    public void removeAllEventSubscriptionsForThing(String thingName)
    {
        _eventSubscriptions.removeSubscriptionsForThing(thingName);
    }

    /**
     * Builds the row that describes this subscriber, including its live connection state;
     * "lastConnection" is added only after the endpoint has opened at least once.
     */
    public ValueCollection toValueCollection()
    {
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(getSubscriberName()));
        values.put("description", new StringPrimitive(getSubscriberDescription()));
        values.put("enabled", new BooleanPrimitive(isEnabled()));
        values.put("isConnected", new BooleanPrimitive(isConnected()));
        if(getLastConnectionTime() != null)
            values.put("lastConnection", new DatetimePrimitive(getLastConnectionTime()));
        return values;
    }

    public void disconnect() throws Exception
    {
        // A null endpoint makes this a no-op; otherwise the endpoint is closed and then its
        // connection factory is cleared.
        ClientCommunicationEndpoint federationClientEndpoint = getEndpoint();

        if (federationClientEndpoint != null)
        {
            federationClientEndpoint.close();
            federationClientEndpoint.setClientConnectionFactory(null);
        }
    }

    /**
     * Reloads the in-memory mapping of property and event subscriptions for the given bound thing.
     *
     * @param boundName the bound name of the thing
     */
    public void loadLocalThingPropertyAndEventSubscritionMaps(String boundName)
    {
        // Load errors are logged and swallowed; unlike the NotifyPropertyUpdate path in
        // handleRequest, no entity cache event is queued here.
        try
        {
            loadPropertySubscriptionsForThing(boundName);
            loadEventSubscriptionsForThing(boundName);
        }
        catch (Exception e)
        {
            _logger.error("Unable to get federated client property subscriptions for " + getSubscriberName() + " [" + e.getMessage() + "]");
        }
    }
}
