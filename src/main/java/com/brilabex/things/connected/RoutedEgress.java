/*
 * Keeps an instance subscription on whichever gateway thing the gatewayThing property names. A
 * DataChange on that property runs GatewayThingUpdated, which builds a subscription to the new
 * gateway's isConnected DataChange event. That subscription is bound through a LocalServiceBinding
 * to GatewayIsConnectedUpdated and registered in the thing's instance shape and in the
 * subscription store. The method then removes the subscription named after the old gateway.
 * Instance handlers are rebuilt after each change. Names come from getSubscriptionName on both
 * paths, so the removal finds exactly what an earlier add stored.
 */
package com.brilabex.things.connected;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.LocalServiceBindingHandler;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.annotations.BrilabexSubscription;
import com.brilabex.metadata.annotations.BrilabexSubscriptions;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;

/**
 * This ThingShape adds an instance subscription to the gateway Thing named by the gatewayThing property of the
 * Thing borrowing this Shape.
 *
 * When the property changes, an instance subscription to the isConnected DataChange event of the new gateway is
 * bound to the GatewayIsConnectedUpdated service, and the subscription to the previous gateway is removed.
 */
@BrilabexPropertyDefinitions
(
        properties =
        {
                @BrilabexPropertyDefinition
                (
                        name = RoutedEgress.GATEWAY_THING_PROPERTY,
                        description = "RemoteThing to which outbound APIRequests will be sent",
                        baseType = "THINGNAME",
                        isLocalOnly = true,
                        aspects = { "thingShape:EgressGateway", "isPersistent:true", "dataChangeType:VALUE" }
                )
        }
)
@BrilabexSubscriptions(subscriptions = @BrilabexSubscription
        (
                eventName = "DataChange",
                sourceProperty = RoutedEgress.GATEWAY_THING_PROPERTY,
                enabled = true,
                handler = RoutedEgress.GATEWAY_THING_UPDATED_SERVICE
        )
)
public class RoutedEgress extends ThingShape
{
    // The same name is used as the property in the annotations and as the source property of the
    // class-level DataChange subscription that triggers GatewayThingUpdated.
    public static final String GATEWAY_THING_PROPERTY = "gatewayThing";
    public static final String GATEWAY_THING_UPDATED_SERVICE = "GatewayThingUpdated";
    public static final String GATEWAY_IS_CONNECTED_UPDATED_SERVICE = "GatewayIsConnectedUpdated";
    public static final String GATEWAY_THING_NAME_HEADER = "gatewayName";
    // Resolves to "RoutedEgress", the simple class name.
    public static final String SHAPE_NAME = RoutedEgress.class.getSimpleName();

    // Held while subscriptions and handlers are changed, so the add and remove steps of concurrent
    // gateway changes do not interleave on this shape object.
    private final Object MUTEX = new Object();

    @BrilabexServiceResult(baseType = "NOTHING")
    @BrilabexServiceDefinition(name = RoutedEgress.GATEWAY_THING_UPDATED_SERVICE, isPrivate = true, aspects = { "isAsync:true" })
    public void GatewayThingUpdated(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                    @BrilabexServiceParameter(name = "eventTime", description = "Event time", baseType = "DATETIME") DateTime eventTime,
                                    @BrilabexServiceParameter(name = "source", description = "Event source", baseType = "STRING") String source,
                                    @BrilabexServiceParameter(name = "sourceProperty", description = "Event source property", baseType = "STRING") String sourceProperty,
                                    @BrilabexServiceParameter(name = "eventData", description = "Event data", baseType = "INFOTABLE") InfoTable eventData)
    {
        // The thing whose gatewayThing property changed comes from the thread's context, not from
        // the source parameter, and is cast to Thing.
        Thing me = (Thing) ThreadLocalContext.getMeContext();

        InfoTablePrimitive valueUpdate;
        // subscribe to the new gateway
        valueUpdate = (InfoTablePrimitive) eventData.getRow(0).get("newValue");
        if (valueUpdate != null && valueUpdate.getValue() != null)
        {
            synchronized (MUTEX)
            {
                try
                {
                    // For example, a value of "Gateway1" yields the subscription name
                    // "subscription__Gateway1" below.
                    String newDelegate = valueUpdate.getValue().getFirstRow().getStringValue("value");
                    Thing delegateThing = ThingUtilities.findThing(newDelegate);

                    // If no thing with that name exists, no subscription is made, but the instance
                    // handlers are still reset.
                    if (delegateThing != null)
                    {
                        String subscriptionName = getSubscriptionName(newDelegate);

                        Subscription subscription = new Subscription();
                        subscription.setName(subscriptionName);
                        subscription.setDescription("Auto-generated subscription from value change of " + sourceProperty);
                        subscription.setSource(newDelegate);
                        subscription.setSourceProperty("isConnected");
                        subscription.setEventName("DataChange");
                        subscription.setEnabled(true);
                        // The thing that borrows this shape owns the subscription, and
                        // delegateThing is its event source.
                        subscription.setOwner(new EntityReference(me));

                        EntityReference subscribable = new EntityReference(delegateThing);
                        // The binding calls GatewayIsConnectedUpdated, and the implementation
                        // takes the same name, so it is stored under that name below.
                        ServiceImplementation serviceImplementation = createServiceImplementation(GATEWAY_IS_CONNECTED_UPDATED_SERVICE, subscribable);
                        subscription.setServiceImplementation(serviceImplementation);

                        // The subscription is stored under its generated name, which lets the
                        // removal step later find it by recomputing the name from the old gateway.
                        me.getInstanceShape().getSubscriptions().put(subscription.getName(), subscription);

                        SubscriberReference subscriber = new SubscriberReference(me, subscriptionName, false);

                        me.getInstanceShape().getServiceImplementations().put(serviceImplementation.getName(), serviceImplementation);

                        ISubscriptionStoreCache storeCache = IStoreCache.getInstance(ISubscriptionStoreCache.class);
                        ISubscriptionStore store = storeCache.getStore();
                        // Registers this thing as a subscriber to the gateway's isConnected
                        // DataChange event in the shared subscription store, with the flag and
                        // context type passed exactly as shown.
                        store.addSubscription(subscribable, subscriber, subscription.getEventDescriptor(), true, ContextType.NONE);
                    }

                    try
                    {
                        // Rebuilding handlers makes the new subscription and service
                        // implementation take effect; a failure here is only logged and does not
                        // undo the entries added above.
                        resetInstanceHandlers(me);
                    }
                    catch (Exception e)
                    {
                        Thing._logger.warn("Failed to reset instance handlers after adding subscription: {}", e.getMessage());
                    }
                }
                catch (Exception e)
                {
                    // A failure while adding is logged and swallowed, so the removal of the old
                    // subscription still runs.
                    Thing._logger.warn("Failed to get new value from event data: {}", e.getMessage());
                }
            }
        }

        // remove the subscription to the previous gateway
        valueUpdate = (InfoTablePrimitive) eventData.getRow(0).get("oldValue");
        if (valueUpdate != null && valueUpdate.getValue() != null)
        {
            synchronized (MUTEX)
            {
                try
                {
                    String oldDelegate = valueUpdate.getValue().getFirstRow().getStringValue("value");

                    // An empty old value means there was no previous gateway: null gives a null
                    // subscription name, and nothing is removed.
                    oldDelegate = oldDelegate.isEmpty() ? null : oldDelegate;
                    String oldSubName = getSubscriptionName(oldDelegate);
                    String toRemove = null;

                    if (oldSubName != null)
                    {
                        // Exact name match; at most one entry is removed because the loop stops at
                        // the first hit.
                        for (String subName : me.getInstanceSubscriptions().getNames())
                        {
                            if (subName.equals(oldSubName))
                            {
                                toRemove = subName;
                                break;
                            }
                        }
                    }

                    // Handlers are reset only when a matching subscription was actually removed.
                    if (toRemove != null)
                    {
                        me.getInstanceSubscriptions().remove(toRemove);
                        try
                        {
                            resetInstanceHandlers(me);
                        }
                        catch (Exception e)
                        {
                            Thing._logger.warn("Failed to reset instance handlers after removing subscription: {}", e.getMessage());
                        }
                    }
                }
                catch (Exception e)
                {
                    Thing._logger.warn("Failed to get old value from event data: {}", e.getMessage());
                }
            }
        }
    }

    @BrilabexServiceDefinition(name = RoutedEgress.GATEWAY_IS_CONNECTED_UPDATED_SERVICE, description = "Private service to handle connectivity state changes", isPrivate = true)
    @BrilabexServiceResult(baseType = "NOTHING")
    public void GatewayIsConnectedUpdated(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                          @BrilabexServiceParameter(name = "eventTime", description = "Event time", baseType = "DATETIME") DateTime eventTime,
                                          @BrilabexServiceParameter(name = "source", description = "Event source", baseType = "STRING") String source,
                                          @BrilabexServiceParameter(name = "sourceProperty", description = "Event source property", baseType = "STRING") String sourceProperty,
                                          @BrilabexServiceParameter(name = "eventData", description = "Event data", baseType = "INFOTABLE") InfoTable eventData)
    {
        // The context object is not cast directly, so the handler does nothing unless the current
        // thing is a RemoteThing.
        Object me = ThreadLocalContext.getMeContext();

        if (me instanceof RemoteThing)
        {
            ((RemoteThing) me).isConnected();
        }
    }

    // Builds a LocalServiceBinding implementation named after the target service. The source is
    // taken from the given reference. The "Binding" configuration table declares the type, name
    // and service fields, but its single row sets only the service name.
    private ServiceImplementation createServiceImplementation(String name, EntityReference source)
    {
        ServiceImplementation implementation = new ServiceImplementation(name, name);
        implementation.setHandlerName("LocalServiceBinding");
        implementation.setSourceName(source.getName());
        implementation.setSourceType(source.getType());

        ConfigurationTable config = new ConfigurationTable();
        config.setName("Binding");
        config.addField(LocalServiceBindingHandler.TYPE_FIELD);
        config.addField(LocalServiceBindingHandler.NAME_FIELD);
        config.addField(LocalServiceBindingHandler.SERVICE_FIELD);

        ValueCollection row = new ValueCollection();
        row.put(LocalServiceBindingHandler.Configuration.ServiceName.toString(), new StringPrimitive(name));

        config.addRow(row);

        implementation.getConfigurationData().put("Binding", config);

        return implementation;
    }

    private String getSubscriptionName(String delegateName)
    {
        // Null in gives null out, which the removal step relies on; otherwise "Gateway1" becomes
        // "subscription__Gateway1".
        return (delegateName == null) ? null : "subscription__" + delegateName;
    }

    // Replaces the instance shape with a new ThingShapeInstance built from the current one, then
    // initializes its handlers against this class and the entity. For a Thing, the thing package
    // comes from its template; any other entity gets a null package. The entity must implement
    // IShapeProvider and IServiceMetadataProvider, or the casts throw.
    private static void resetInstanceHandlers(RootEntity entity) throws Exception
    {
        IShapeProvider provider = (IShapeProvider) entity;

        ThingPackage thingPackage = (entity instanceof Thing) ? ((Thing) entity).getThingTemplate().getThingPackage() : null;
        provider.setInstanceShape(new ThingShapeInstance(provider.getInstanceShape()));
        provider.getInstanceShape().initializeHandlers((IServiceMetadataProvider) entity, thingPackage, null, RoutedEgress.class, new EntityReference(entity));
    }
}
