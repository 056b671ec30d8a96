package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.lambda.ErrorableConsumer;
import com.brilabex.common.lambda.RuntimeWrappedException;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.thingtree.ThingTreeStreamBuilder;
import com.brilabex.entities.utils.NetworkUtilities;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitor;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.VTQ;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;

/**
 * Built-in metadata properties are read-only and not persisted. getBuiltInProperties collects them
 * to sync into the cache.
 */
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
        @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
        @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
        @BrilabexPropertyDefinition(name = "tags", baseType = "TAGS", description = "Thing Tags", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" }),
})
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = {"auditCategoryKey:audit.AuditCategory.Lifecycle" }),
        @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})
@BrilabexHandlerDefinitions(handlers = {
        @BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
        @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
})
@BrilabexServiceMappings(mappings = {
        @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")
})
@BrilabexExtensionApiClass(since = { 6, 6 },
        canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider,
        IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

    // final, so subclasses change activation through the hooks and activateConnections, not by
    // overriding this.
    public final void activate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Activating Thing : " + getName());
        }

        // Runs only for an enabled thing that is not ON, so a second call on a running thing does
        // nothing. A thing in ERROR also passes this check. It still gets activateConnections and
        // the start notification, even though initialize and start skip it.
        if (isEnabled() && !isRunning()) {

            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Was Enabled: Continuing Activation " + getName());
            }

            // Order matters: initialize, then start, then connections, and the start event last,
            // once bindings are active.
            initialize(ContextType.NONE);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Initialize Completed: " + getName());
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Post-Initialize Completed: " + getName());
            }

            start(ContextType.NONE);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Start Completed: " + getName());
            }

            activateConnections();

            postStartNotification(false);
        }
    }

    // Errors from firing the start event are logged and swallowed, so activate and reprocess never
    // fail here. queue is passed through unchanged.
    public void postStartNotification(boolean queue) {
        try {
            initializeStartEvent(queue);
        }
        catch (Exception e) {
            _logger.error("Error Processing Post Start Notification In {} : {}",
		        getName(), e.getMessage());
        }
    }

    /**
     * Can be overridden in a subclass if something else needs to happen when first starting
     */
    public void activateConnections() {
        // Outbound property bindings are activated before inbound binders.
        activatePropertyBindings();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Thing Outbound Bindings Activated : " + getName());
        }

        activatePropertyBinders();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Thing Inbound Bindings Activated : " + getName());
        }
    }

    public void restart() throws Exception {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Restarting Thing (deactivate): " + getName());
        }
        // Restart order: deactivate, clean up, reinitialize, then activate. Exceptions from the
        // first three steps reach the caller. activate logs its own failures instead.
        deactivate(ContextType.NONE);

        // Clean up before reinitializing the entity
        cleanupEntity(ContextType.NONE);

        // Reinitialize the entity
        initializeEntity(ContextType.NONE);

        // Activate
        if (_logger.isDebugEnabled()) {
            _logger.debug("Restarting Thing (activate): " + getName());
        }
        activate();

        // Init any dependency and implementation relationships
        BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
        BrilaBexEntityManager.getInstance().initializeImplementationRelationshipsForEntity(this);

        // The thing is republished only when it is enabled and published and the federation
        // subsystem is enabled.
        if (isEnabled() && isPublished()) {
            FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
            if (federationSubsystem.isEnabled()) {
                federationSubsystem.initializePublishedThing(this);
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Restarting Thing Complete: " + getName());
        }
    }

    /**
     * Initialize the thing including the instance shape, its handlers, subscriptions and alerts.
     * Moves the thing to the error state on failure.
     *
     * @param contextType context type of the operation
     */
    public void initialize(ContextType contextType) {
        // ERROR is sticky. Once set, initialize, start and stop all do nothing, and in this class
        // only changeState can move the thing out of it.
        if (getState() != ThingState.ERROR) {

            try {
                if (_logger.isDebugEnabled()) {
                    // Prints an empty string for a secondary operation and "not " otherwise.
                    _logger.debug("Initializing Thing {}: {} in patch mode", getName(), contextType.isSecondaryOperation() ? "" : "not ");
                }

                // Shapes are told about initialization before the thing's own initializeThing hook
                // runs.
                initializeThingNotifyShapes(contextType);
                initializeThing(contextType);
                EntityReference entityReference = getEntityReference();

                // Set the bindings for property builtin service
                PropertyBindingManager.getInstance().setLocalPropertyBindings(entityReference, this.getLocalPropertyBindings());
                PropertyBindingManager.getInstance().setRemotePropertyBindings(entityReference, this.getRemotePropertyBindings());

                // Bindings are registered before handlers and subscriptions are set up. Alerts are
                // initialized last.
                getInstanceShape().initializeHandlers(this, getThingTemplate().getThingPackage(), null, null, entityReference);

                getInstanceShape().initializeSubscriptions(contextType);

                initializeAlerts(contextType);
            }
            catch (Exception e) {
                // The exception is logged, not rethrown. activate still calls start next, but
                // start does nothing because the state is now ERROR.
                _logger.error("Unable to initialize thing {}, {}", getName(), e.getMessage(), e);
                changeState(ThingState.ERROR);
            }
        }
    }

    // final. Subclasses extend start through startThing and processStartNotification.
    public final void start(ContextType contextType) {
        if (getState() != ThingState.ERROR) {
            try {
                // Definitions are read once and used for both the value stream check and the
                // derived property binding below.
                Collection<PropertyDefinition> propertyDefinitionValues = getInstancePropertyDefinitions().values();
                // A secondary (patch) operation only starts the thing
                if (!contextType.isSecondaryOperation()) {
                    // A full start resets alert states before the subclass hook runs. A secondary
                    // operation skips this, the value stream check and the cache sync.
                    initializeAlertStates();

                    startThing(contextType);

                    // Check the value stream once if any property is logged
                    for (PropertyDefinition propertyDefinition : propertyDefinitionValues) {
                        if (propertyDefinition.isLogged()) {
                            try {
                                checkValueStream();
                            }
                            catch (Exception eValueStream) {
                                // A value stream failure only logs a warning and does not stop the
                                // start.
                                _logger.warn(eValueStream.getMessage());
                            }

                            break;
                        }
                    }

                    // Built-in values are pushed to the cache only once the server is running.
                    // During server startup this step is skipped.
                    if (BrilaBexServer.getInstance().isRunning()) {
                        // If the server has already started up we can sync these values to the cache
                        Map<String, VTQ> modelProperties = getBuiltInProperties();
                        setPropertyValuesInCache(modelProperties);
                    }
                }
                else {
                    startThing(contextType);
                }

                // Derived properties are bound on both the full and the secondary path.
                for (PropertyDefinition propertyDefinition : propertyDefinitionValues) {
                    // Bind the source for all derived properties
                    DerivedPropertyRouter.bindDerivedToSource(propertyDefinition, this, contextType);
                }

                // ON is set only after startThing and the derived bindings succeed. So isRunning
                // is already true inside processStartNotification.
                changeState(ThingState.ON);

                // let subclasses do any post start processing
                processStartNotification(contextType);
            }
            catch (Exception eStart) {
                // Any failure, including one from processStartNotification after ON was set,
                // leaves the thing in ERROR.
                LogUtilities.logInstanceError(getName(), _logger, "ERROR starting: {}", eStart.getMessage());
                changeState(ThingState.ERROR);
            }
        }
    }

    /**
     * Collect the built-in properties ( name, description, tags, thingTemplate ) and
     * return them in a map keyed by property name.
     */
    private Map<String, VTQ> getBuiltInProperties() {
        // Empty when no property is built-in. If two built-in properties share a name, the later
        // one replaces the earlier.
        Map<String, VTQ> builtInPropertiesMap = new HashMap<>();
        this.getProperties().values().stream()
            .filter(prop -> prop.getPropertyDefinition().isBuiltIn())
            .forEach(prop -> builtInPropertiesMap.put(prop.getPropertyDefinition().getName(), prop));
        return builtInPropertiesMap;
    }

    // Re-evaluates alert states and fires the start notification again without re-running start.
    // The thing state is not changed.
    public final void reprocess() {
        initializeAlertStates();

        postStartNotification(false);
    }

    // A thing in ERROR is not stopped and its stopThing hook is not called.
    public final void stop(ContextType contextType) {
        if (getState() != ThingState.ERROR) {
            try {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Stopping thing " + getName());
                }
                // The state becomes OFF before stopThing runs, so the hook sees isRunning false.
                // If the hook throws, the state ends as ERROR.
                changeState(ThingState.OFF);

                // let subclasses do any stop processing
                stopThing(contextType);

                if (_logger.isDebugEnabled()) {
                    _logger.debug("Stopped thing " + getName());
                }
            }
            catch (Exception e) {
                changeState(ThingState.ERROR);
                LogUtilities.logInstanceError(getName(), _logger, "ERROR stopping: {}", e.getMessage());
            }
        }
    }

    /**
     * method to change the state of this thing
     *
     * @param state - new thing state
     */
    public void changeState(ThingState state) {
        // No transition is checked. Any state can replace any other, including ERROR.
        _logger.debug("Change thing {} state to {}", getID(), state);
        this._thingState = state;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isRunning() {
        return getState() == ThingState.ON;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ThingState getState() {
        return this._thingState;
    }

    // Runs the consumer on every ThingShape in the thing tree of the given thing. The first
    // exception ends the walk, so later shapes are not called.
    private void callThingShapeLifecycle(ErrorableConsumer<ThingShape> consumer, Thing thing) throws Exception {
        try {
            ThingTreeStreamBuilder.fromClassFilter(ThingShape.class, thing)
                    .forEach(ErrorableConsumer.unchecked(consumer));
        }
        catch (RuntimeWrappedException e) {
            // ErrorableConsumer.unchecked wraps a shape's checked exception so it can pass through
            // forEach. The cause is rethrown here so callers get the shape's own exception, not
            // the wrapper.
            throw (Exception)e.getCause();
        }
    }

    /**
     * Removes this thing from its networks, disposes its alerts and shapes
     *
     * @throws Exception
     */
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 },
            canOverride = true,
            requiresSuper = true)
    public void dispose() throws Exception {
        // remove this thing from any networks it is part of
        NetworkManager nmgr = NetworkManager.getInstance();
        // Removes this thing by name from every network that lists it.
        for (EntityReference netref : NetworkUtilities.getNetworks(this.getName())) {
            nmgr.getEntityDirect(netref.getName()).RemoveFromNetwork(this.getName());
        }

        // Alerts are removed from the store only when the thing has an ID.
        if (getID() != null) {
            disposeAlertsFromStore();
        }

        // Shapes are disposed before super.dispose. A shape exception stops the dispose before
        // super.dispose runs.
        callThingShapeLifecycle(shape -> _lambda$dispose$4((ThingShape) shape), this);

        super.dispose();
    }

    private void disposeAlertsFromStore() {
        // The anomaly watcher is disposed using the effective alert configuration, before the
        // alert collection is removed.
        disposeAnomalyWatcher(getEffectiveAlertConfiguration());
        AlertManager.getInstance().removeAlertCollection(this);
    }

    public void mergeConfiguration(Thing thing) throws Exception {
        // The anomaly monitor gets the other thing first and this thing second.
        AnomalyMonitor.getInstance().handleAlertChanges(thing, this);
        // The shapes walked here are those of the passed thing, not of this one.
        callThingShapeLifecycle(shape -> _lambda$mergeConfiguration$5(thing, (ThingShape) shape), thing);
    }

    /**
     * Hook for subclasses, called when the thing starts
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void startThing(ContextType contextType) throws Exception {
    }

    /**
     * Hook for subclasses, called when the thing stops
     *
     * @param contextType
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void stopThing(ContextType contextType) throws Exception {
    }

    /**
     * Hook for subclasses, called while the thing is initialized
     *
     * @param contextType
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void initializeThing(ContextType contextType) throws Exception {
        _logger.trace("initializeThing called on Thing {} with patch operation {}", getName(), contextType);
    }

    /**
     * Notifies the shapes of this thing that it is being initialized
     * @param contextType context type of operation
     * @throws Exception throws exception from the shape notification
     */
    private void initializeThingNotifyShapes(ContextType contextType) throws Exception {
        callThingShapeLifecycle(shape -> _lambda$initializeThingNotifyShapes$6(contextType, (ThingShape) shape), this);
    }

    /**
     * Hook for subclasses to clean up any running functionality. Counterpart to initializeThing
     *
     * @param contextType
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void cleanupThing(ContextType contextType) throws Exception {
    }

    /**
     * Called before setting a property value.
     *
     * @param property
     * @param newValue
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 },
            canOverride = true)
    protected void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception {
    }

    /**
     * Hook for subclasses to do post start processing
     *
     * @param contextType
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void processStartNotification(ContextType contextType) {
        _logger.trace("processStartNotification called on Thing {} with patch operation {}", getName(), contextType);
    }

    // By default every remote service call is refused with a not-implemented status. Subclasses
    // that support remote services override this.
    protected InfoTable processRemoteService(IServiceProvider serviceProvider, ServiceDefinition service, ValueCollection params)
            throws Exception {
        throw new InvalidRequestException(getName() + " does not support remote services",
                RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
    }

    @Override
    public void setInstanceShape(ThingShapeInstance ts) {
        _instanceShape = ts;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ThingShapeInstance getInstanceShape() {
        return _instanceShape;
    }

    public void setInitialValues(Object values) {
        _initialValues = values;
    }

    public Object getInitialValues() {
        return _initialValues;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getThingTemplateName() {
        return _thingTemplateName;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setThingTemplateName(String value) {
        _thingTemplateName = value;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isPublished() {
        return _isPublished;
    }

    public void setPublished(boolean p) {
        this._isPublished = p;
    }

    @Override
    public RemoteEventBindingCollection getRemoteEventBindings() {
        // Created on first use under the instance lock and never null afterwards, unless the
        // setter stores null.
        if (_remoteEventBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (_remoteEventBindingCollection == null) {
                    _remoteEventBindingCollection = new RemoteEventBindingCollection();
                }
            }
        }
        return _remoteEventBindingCollection;
    }

    @Override
    public RemoteEventBinding getRemoteEventBinding(String name) {
        // Unlike the collection getter, this creates nothing. It returns null when no collection
        // exists yet.
        return (_remoteEventBindingCollection == null) ? null : _remoteEventBindingCollection.get(name);
    }

    @Override
    public void setRemoteEventBindings(RemoteEventBindingCollection bindings) {
        // Replaces the whole collection. null is allowed, and the next collection getter then
        // creates a new empty one.
        _remoteEventBindingCollection = bindings;
    }

    @Override
    public RemoteServiceBindingCollection getRemoteServiceBindings() {
        if (_remoteServiceBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (_remoteServiceBindingCollection == null) {
                    _remoteServiceBindingCollection = new RemoteServiceBindingCollection();
                }
            }
        }
        return _remoteServiceBindingCollection;
    }

    @Override
    public RemoteServiceBinding getRemoteServiceBinding(String name) {
        // Returns null when the collection was never created. It does not create one.
        return (_remoteServiceBindingCollection == null) ? null : _remoteServiceBindingCollection.get(name);
    }

    @Override
    public void setRemoteServiceBindings(RemoteServiceBindingCollection bindings) {
        _remoteServiceBindingCollection = bindings;
    }

    @Override
    public LocalPropertyBindingCollection getLocalPropertyBindings() {
        if (this._localPropertyBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (this._localPropertyBindingCollection == null) {
                    this._localPropertyBindingCollection = new LocalPropertyBindingCollection();
                }
            }
        }
        return this._localPropertyBindingCollection;
    }

    @Override
    public LocalPropertyBinding getLocalPropertyBinding(String name) {
        // Returns null when the collection was never created. It does not create one.
        return (this._localPropertyBindingCollection == null) ? null : this._localPropertyBindingCollection.get(name);
    }

    @Override
    public void setLocalPropertyBindings(LocalPropertyBindingCollection bindings) {
        this._localPropertyBindingCollection = bindings;
    }

    @Override
    public RemotePropertyBindingCollection getRemotePropertyBindings() {
        if (this._remotePropertyBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (this._remotePropertyBindingCollection == null) {
                    this._remotePropertyBindingCollection = new RemotePropertyBindingCollection();
                }
            }
        }
        return this._remotePropertyBindingCollection;
    }

    @Override
    public RemotePropertyBinding getRemotePropertyBinding(String name) {
        // Returns null when the collection was never created. It does not create one.
        return (this._remotePropertyBindingCollection == null) ? null : this._remotePropertyBindingCollection.get(name);
    }

    @Override
    public void setRemotePropertyBindings(RemotePropertyBindingCollection bindings) {
        this._remotePropertyBindingCollection = bindings;
    }

    // Stored under the model key thingTemplate. An empty string means no template name has been
    // set.
    @ModelProperty(key = "thingTemplate", dbtype = BaseTypes.STRING)
    private String               _thingTemplateName          = "";

    @ModelProperty(key = "published", dbtype = BaseTypes.BOOLEAN)
    private boolean              _isPublished                = false;

    @ModelProperty(key = "remoteServiceBindings", dbtype = BaseTypes.JSON)
    private RemoteServiceBindingCollection _remoteServiceBindingCollection;

    // Local bindings are stored under the model key propertyBindings, not localPropertyBindings.
    @ModelProperty(key = "propertyBindings", dbtype = BaseTypes.JSON)
    private LocalPropertyBindingCollection _localPropertyBindingCollection;

    @ModelProperty(key = "remotePropertyBindings", dbtype = BaseTypes.JSON)
    private RemotePropertyBindingCollection _remotePropertyBindingCollection;

    @ModelProperty(key = "remoteEventBindings", dbtype = BaseTypes.JSON)
    private RemoteEventBindingCollection _remoteEventBindingCollection;

    // Starts as an empty instance, so getInstanceShape is non-null unless the setter stores null.
    @ModelProperty(key = "thingShape", dbtype = BaseTypes.JSON)
    private ThingShapeInstance _instanceShape          = new ThingShapeInstance();

    private Object                 _initialValues            = null; // holds the initial values for this thing
    // A new thing starts OFF, so its first activate can pass the not-running check.
    private ThingState             _thingState               = ThingState.OFF;
}
