package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.async.AsyncHandler;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import org.slf4j.Logger;

/**
 * <p>
 * A {@link Thing} is a runtime entity that provides properties, services and events.
 * It dispatches its events to subscribers and processes service requests made on it.
 * </p>
 */
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})
})
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = "auditCategoryKey:audit.AuditCategory.Lifecycle"),
        @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
})
@BrilabexHandlerDefinitions(handlers = {
        @BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
        @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler"),
})
@BrilabexServiceMappings(mappings = @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory"))
@BrilabexExtensionApiClass(since = {6, 6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider,
        IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider,
        IEventProcessor, IHierarchicalEntity {
    // Events whose subscriptions are keyed by a source property. For any other event name, the
    // propertyName argument to the subscription methods is ignored, so it does not change the
    // event descriptor.
    protected static final HashSet<String> PROPERTY_EVENTS = new HashSet<>(Arrays.asList("DataChange",
            AlertConstants.ALERT_EVENT, AlertConstants.ALERTACK_EVENT, AlertConstants.ALERTRESET_EVENT,
            "AnomalyMonitorStatus", "HistoricalDataLogged"));
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

    /**
     * Checks whether a dynamic subscription exists.
     *
     * @param thingName    ThingName
     * @param eventName    Event Name
     * @param propertyName Property Name (optional)
     * @param serviceName  Local service to execute on event.
     * @return true/false depending on if a subscription to the event exists
     */
    public boolean isDynamicSubscriptionCreated(String thingName, String eventName, String propertyName,
                                                String serviceName) {
        // This subscription is never stored. It is built only to derive the event descriptor in
        // the same way a real subscription would.
        Subscription subscription = new Subscription();
        subscription.setEnabled(true);
        subscription.setOwner(new EntityReference(this));
        // Only null falls back to this Thing's name. An empty string is used as given, whereas
        // RemoveDynamicSubscription treats empty and null alike.
        subscription.setSource(thingName != null ? thingName : getName());
        subscription.setEventName(eventName);
        if (PROPERTY_EVENTS.contains(eventName)) {
            // For non-property events the source property stays unset, so the descriptor matches
            // however propertyName was passed.
            subscription.setSourceProperty(propertyName);
        }
        String eventDescriptor = subscription.getEventDescriptor();
        EntityReference publisher = new EntityReference(subscription.getSource(), subscription.getSourceType());
        // The subscriber is this Thing, with serviceName as its handler and the dynamic flag set.
        // handleEvent relies on that flag to resolve the handler as a service on this Thing.
        SubscriberReference subscriber = new SubscriberReference(this.getName(),
                RelationshipTypes.BrilabexRelationshipTypes.Thing, serviceName, true);
        return ((ISubscriptionStore)((ISubscriptionStoreCache)IStoreCache.getInstance(ISubscriptionStoreCache.class))
                .getStore()).isEventSubscribedTo(publisher, subscriber, eventDescriptor);
    }

    /**
     * Removes a dynamic subscription, a programmatic subscription to an event on a Thing.
     *
     * @param thingName    ThingName
     * @param eventName    Event Name
     * @param propertyName Property Name (optional)
     * @param serviceName  Local service to execute on event.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveDynamicSubscription",
            description = "Remove a dynamic subscription", category = "Subscriptions")
    public void RemoveDynamicSubscription(@BrilabexServiceParameter(name = "thingName", description = "Thing name",
            baseType = "THINGNAME") String thingName,
                                          @BrilabexServiceParameter(name = "eventName", description = "Event name",
                                                  baseType = "STRING") String eventName,
                                          @BrilabexServiceParameter(name = "propertyName",
                                                  description = "Property name", baseType = "STRING")
                                                  String propertyName,
                                          @BrilabexServiceParameter(name = "serviceName",
                                                  description = "Local service name", baseType = "STRING")
                                                  String serviceName)
            throws Exception {
        Subscription subscription = new Subscription();
        Thing thing = this;
        subscription.setEnabled(true);
        subscription.setOwner(new EntityReference(this));
        // A null or empty thingName targets this Thing. Otherwise the named Thing must exist, or
        // the request is rejected as bad.
        if (StringUtilities.isNonEmpty(thingName)) {
            thing = ThingUtilities.findThingDirect(thingName);
            if (thing == null) {
                throw new InvalidRequestException("Validation Failure: Attempting To Remove A "
                        + "Dynamic Subscription To An Invalid Thing [" + thingName + "]",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        } else {
            thingName = getName();
        }
        subscription.setSource(thingName);
        // The property is validated only when a name is given, and it is checked on the target
        // Thing.
        if (StringUtilities.isNonEmpty(propertyName) && !thing.hasPropertyDefinition(propertyName)) {
            throw new InvalidRequestException("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid "
                    + "Property [" + propertyName + "] on [" + thingName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        // The event must be defined on the target Thing; a null eventName is passed through to
        // this check.
        if (!thing.hasEventDefinition(eventName)) {
            throw new InvalidRequestException("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Event ["
                    + eventName + "] on [" + thingName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        // The service is looked up on this Thing, not on the target, because the subscriber that
        // runs the handler is always this Thing.
        if (!this.hasServiceDefinition(serviceName)) {
            throw new InvalidRequestException("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Service ["
                    + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        subscription.setEventName(eventName);
        if (PROPERTY_EVENTS.contains(eventName)) {
            // Same descriptor rule as isDynamicSubscriptionCreated. The property is part of the
            // key only for property events, so removal matches what was created.
            subscription.setSourceProperty(propertyName);
        }
        ((ISubscriptionStore)((ISubscriptionStoreCache)IStoreCache.getInstance(ISubscriptionStoreCache.class))
                .getStore()).removeSubscription(new EntityReference(subscription.getSource(),
                RelationshipTypes.BrilabexRelationshipTypes.Thing),
                new SubscriberReference(this.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing,
                        serviceName, true),
                subscription.getEventDescriptor(), ContextType.NONE);
    }

    /**
     * Dispatches an event to the global SubscriptionStore.
     * The event is immediately dispatched to subscribers to the event.
     *
     * @param event the event to dispatch
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void dispatchEvent(BrilabexEvent event) {
        // Subscribers are notified only while the Thing is enabled and running. The audit entry
        // below is written either way.
        if (isEnabled() && isRunning()) {
            // Federation is notified before local subscribers fire. An exception from fireEvent
            // therefore does not prevent the federated notification.
            handleFederatedEvent(event);
            EntityReference ed = new EntityReference(this.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing);
            ((ISubscriptionStore)((ISubscriptionStoreCache)IStoreCache.getInstance(ISubscriptionStoreCache.class))
                    .getStore()).fireEvent(ed, setSecurityContext(event));
        }
        dispatchAuditForEvent(event);
    }

    /**
     * Dispatches an event in the background.
     * Property events are published, post-commit events are handled after commit,
     * and other events are fired to the global SubscriptionStore.
     *
     * @param event the event to dispatch
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void dispatchBackgroundEvent(BrilabexEvent event) {
        // Property events, post-commit events and all others take separate paths. Only the last is
        // fired directly, and its errors are logged, not rethrown.
        if (isEnabled() && isRunning()) {
            if (event.isPropertyEvent()) {
                publishPropertyEvent(event);
            } else if (event.isPostCommitEvent()) {
                handlePostCommitEvent(event);
            } else {
                try {
                    EntityReference ed = new EntityReference(this.getName(),
                            RelationshipTypes.BrilabexRelationshipTypes.Thing);
                    ((ISubscriptionStore)((ISubscriptionStoreCache)IStoreCache
                            .getInstance(ISubscriptionStoreCache.class)).getStore())
                            .fireEvent(ed, setSecurityContext(event));
                } catch (Exception eExecute) {
                    _logger.error("Error executing local background event in " + getName() + " : " + eExecute.getMessage());
                }
            }
            // Here federation is notified after local handling, the reverse of dispatchEvent.
            handleFederatedEvent(event);
        }
        // As in dispatchEvent, auditing happens even when the Thing is disabled or stopped.
        dispatchAuditForEvent(event);
    }

    private void handleFederatedEvent(BrilabexEvent event) {
        // Only published Things forward events, and built-in events are never forwarded.
        if (isPublished() && !isBuiltInEvent(event.getEventName())) {
            FederationSubsystem.getSubsystemInstance().notifyEvent(event);
        }
    }

    private BrilabexEvent setSecurityContext(BrilabexEvent event) {
        // Fails fast on a null event rather than passing it to the subscription store.
        if (event == null) {
            throw new IllegalArgumentException("event is null.");
        }
        // A context already on the event is kept. Otherwise the current thread's context is used,
        // and if there is none the event runs with a super user context.
        if (event.getSecurityContext() == null) {
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (securityContext == null) {
                securityContext = SecurityContext.createSuperUserContext();
            }
            event.setSecurityContext(securityContext);
        }
        // The trace flag is always overwritten from the dispatching thread, even when the event
        // already carried a security context.
        event.setTraceActive(ThreadLocalContext.isTraceActive());
        return event;
    }

    /**
     * This method is internal.
     * Writes an audit entry for the event when its definition is auditable.
     *
     * @param event
     */
    private void dispatchAuditForEvent(BrilabexEvent event) {

        // A null event writes nothing. The definition is taken from the instance, so an event name
        // this Thing does not define is not audited.
        if (event != null) {
            EventDefinition def = getInstanceEventDefinition(event.getEventName());

            // The subsystem's allow check runs before the definition's own auditable flag. Both
            // must pass.
            if (def != null && AuditSubsystem
                    .isAuditEntryAllowed(def.getAuditCategoryLocalizationToken(), def.getAuditMessageLocalizationToken())) {
                try {

                    if (def.isAuditable()) {
                        //Now that we know we will be auditing let's go ahead and do it
                        AuditEntry entry = new AuditEntry(def.getAuditCategoryLocalizationToken(),
                                def.getAuditMessageLocalizationToken(), event.getEventData().getFirstRow());
                        entry.setEntityReference(new EntityReference(this));
                        AuditSubsystem.getSubsystemInstance().insertAudit(entry);
                    }

                } catch (Exception e) {
                    _logger.error("Error auditing event '{}' for Thing '{}'", event.getEventName(), getName(), e);
                }
            }

        }

    }

    @Override
    public void processEvent(BrilabexEvent event, SubscriberReference handler) throws Exception {

        // Unlike dispatching, which silently skips, processing a delivered event on a disabled or
        // stopped Thing fails with service unavailable. The enabled check runs first, so a Thing
        // that is both disabled and stopped reports "not enabled".
        if (!isEnabled()) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not enabled",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }
        if (!isRunning()) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not running",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }

        handleEvent(event, handler);
    }

    private void handleEvent(BrilabexEvent event, SubscriberReference subscriptionDefinitionOwner) throws Exception {

        _logger.debug("firing event: {} with subscriptionDefinitionOwner :[{}] ", event, subscriptionDefinitionOwner);
        // Subscribe permission on the event is checked against the current thread's security
        // context before any handler is resolved. A denial stops the subscription from running.
        checkRunTimeAuthorization(PermissionTypes.EventSubscribe, event.getEventName(),
                ThreadLocalContext.getSecurityContext(), true);

        IServiceHandler eventHandler;
        // Dynamic subscriptions name a service on this Thing, so invoke authorization is checked
        // in addition to the subscribe check above. Static subscriptions take the handler from the
        // template, the shape, or otherwise this Thing's instance shape.
        if (subscriptionDefinitionOwner.getIsDynamic()) {
            ServiceDefinition serviceDefinition = this
                    .getInstanceServiceDefinition(subscriptionDefinitionOwner.getHandler());
            SecurityUtilities.checkServiceInvokeAuthorization(this, serviceDefinition,
                    ThreadLocalContext.getSecurityContext(), true);
            eventHandler = this.getInstanceServiceHandler(serviceDefinition);
        } else {
            switch (subscriptionDefinitionOwner.getType()) {
                case ThingTemplate:
                    eventHandler = ((ThingTemplate)subscriptionDefinitionOwner.getReferenceDirect())
                            .getEventHandler(subscriptionDefinitionOwner.getHandler());
                    break;
                case ThingShape:
                    eventHandler = ((ThingShape)subscriptionDefinitionOwner.getReferenceDirect())
                            .getEventHandler(subscriptionDefinitionOwner.getHandler());
                    break;
                default:
                    eventHandler = this.getInstanceShape().getEventHandler(subscriptionDefinitionOwner.getHandler());
                    break;

            }

        }
        // A missing handler only logs a warning. The event is dropped for this subscriber and no
        // exception reaches the caller.
        if (!Objects.isNull(eventHandler)) {
            // Async handlers are handed off with the current security context and session, and
            // this call does not wait for them.
            if (eventHandler.getServiceDefinition().isAsync()) {
                AsyncHandler.executeNow(this, eventHandler, ThreadLocalContext.getSecurityContext(),
                        event.toValueCollection(), _logger, ThreadLocalContext.getSession(), getResourceProviderId());
            } else {
                eventHandler.processServiceWithMetrics(this, event.toValueCollection());
            }
        } else {
            _logger.warn("Event handler '{}' not found. Cannot execute Subscription.",
                    subscriptionDefinitionOwner.getHandler());
        }
    }


    /*************** Service Methods ***************/

    /**
     * Process a service request on this Thing instance
     * This runs the security check
     *
     * @param serviceName
     * @param params
     * @return
     * @throws Exception
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6}, canOverride = true, requiresSuper = true)
    public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {

        // lookup the service definition
        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        // An unknown service name yields not found before any authorization check is made.
        if (serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + getName()
                    + "] does not implement service [" + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // check execute authorization
        SecurityUtilities.checkServiceInvokeAuthorization(this, serviceDefinition,
                ThreadLocalContext.getSecurityContext(), true);

        return processServiceRequestDirect(serviceDefinition, params);
    }

    /**
     * Process an API service request on this Thing instance
     * This runs the security check
     *
     * @param serviceName
     * @param params
     * @return
     * @throws Exception
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6}, canOverride = true, requiresSuper = true)
    public InfoTable processAPIServiceRequest(String serviceName, ValueCollection params) throws Exception {

        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        if (serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + getName()
                    + "] does not implement service [" + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // check execute authorization
        SecurityUtilities.checkServiceInvokeAuthorization(this, serviceDefinition,
                ThreadLocalContext.getSecurityContext(), false);

        return processServiceRequestDirect(serviceDefinition, params);
    }

    /**
     * Processes a service request on this IServiceProvider instance
     * DO NOT RUN THE SECURITY CHECK
     *
     * @param serviceName
     * @param params
     * @return
     * @throws Exception
     */
    @Override
    public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception {

        // No authorization check is made here. Callers that need one go through
        // processServiceRequest or processAPIServiceRequest.
        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        if (serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + getName()
                    + "] does not implement service [" + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return processServiceRequestDirect(serviceDefinition, params);
    }

    /**
     * Processes a service request on this Thing instance DO NOT RUN THE SECURITY CHECK
     *
     * @param serviceDefinition definition of the service being processed
     * @param params            parameters to pass to the service
     * @return the resulting service InfoTable
     * @throws Exception
     */
    @Override
    public InfoTable processServiceRequestDirect(ServiceDefinition serviceDefinition, ValueCollection params)
            throws Exception {

        // Always-available and entity-editing services bypass both state checks, so they run on a
        // disabled or stopped Thing.
        if (!isEnabled() && !isAlwaysAvailableService(serviceDefinition.getName())
                && !isEntityEditingService(serviceDefinition.getName())) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not enabled",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }
        // Reached only when the Thing is enabled or the service is exempt, so "not running" is
        // reported only after the enabled check passes.
        if (!isRunning() && !isAlwaysAvailableService(serviceDefinition.getName())
                && !isEntityEditingService(serviceDefinition.getName())) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not running",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }

        // A null params is replaced by an empty collection. A non-null one is filled with defaults
        // in place, so the caller's collection gains those entries.
        if (params == null) {
            params = new ValueCollection();
        }

        // add default parameters if not passed
        for (FieldDefinition parameter : serviceDefinition.getParameters().values()) {
            // Only absent keys get defaults. A key the caller supplied is never overwritten, and a
            // parameter with no default value stays absent.
            if (!params.containsKey(parameter.getName())) {
                IPrimitiveType defaultValue = parameter.getDefaultValue();
                if (defaultValue != null) {
                    params.put(parameter.getName(), defaultValue);
                }
            }
        }

        // Remote services are routed before any local handler lookup, and they receive the
        // defaults added above.
        if (isServiceRemote(serviceDefinition)) {
            return processRemoteService(this, serviceDefinition, params);
        }

        IServiceHandler handler = getInstanceServiceHandler(serviceDefinition);
        if (handler != null) {
            if (handler.getServiceDefinition().isAsync()) {
                AsyncHandler.executeNow(this, handler,
                        ThreadLocalContext.getSecurityContext(), params, _logger, ThreadLocalContext.getSession(),
                        getResourceProviderId());
                // Async services return an empty InfoTable at once. Their real result is never
                // returned to the caller.
                return new InfoTable();
            } else {
                return handler.processServiceWithMetrics(this, params);
            }
        }

        // A definition without a handler fails with a plain Exception rather than
        // InvalidRequestException.
        throw new Exception("No service handler defined for service "
                + serviceDefinition.getName() + " on thing [" + getName() + "]");
    }


    @BrilabexExtensionApiMethod(since = {6, 6}, canOverride = true, requiresSuper = true)
    public static boolean isAlwaysAvailableService(String name) {
        // Membership here lets a service run while the Thing is disabled or stopped; see
        // processServiceRequestDirect.
        return (ALWAYS_AVAILABLE_SERVICES.contains(name));
    }
}
