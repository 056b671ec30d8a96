package com.brilabex.system.subsystems;

import com.brilabex.cache.CacheProvider;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.collection.MetricCollector;
import com.brilabex.metrics.mapper.FlattenMetricMapper;
import com.brilabex.metrics.reporter.MetricsCacheReporter;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import javax.cache.Cache;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@link Subsystem} is the base class for all Brilabex sub-systems.
 */
@BrilabexExtensionApiClass(since = {6,6}, canExtendOrImplement = true)
public class Subsystem extends ExtensibleRootEntity
{
    // This is the property name under which the running flag is cached.
    private static final String IS_RUNNING = "isRunning";
    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Subsystem.class);

    /* The defaults for a subsystems enabled status */
    public static final boolean DEFAULT_ENABLED = true;

    /* The defaults for a subsystems auto start status */
    public static final boolean DEFAULT_AUTOSTART = true;

    /**
     * Defines common configuration property names across all subsystems.
     */
    public class CommonSettings
    {
        /** The min thread pool size */
        public static final String MinThreadSize = "minimumThreadPoolSize";

        /** The max thread pool size */
        public static final String MaxThreadSize = "maximumThreadPoolSize";

        /** The max thread pool thread life */
        public static final String MaxThreadLife = "maximumThreadLife";

        /** The max thread pool job queue size */
        public static final String MaxQueueSize = "maximumQueueSize";
    }

    /**
     * The sub-system enabled status.
     */
    @ModelProperty(key = "enabled", dbtype = BaseTypes.BOOLEAN)
    private boolean _isEnabled = DEFAULT_ENABLED;

    /**
     * The sub-system auto start status.
     */
    @ModelProperty(key = "autoStart", dbtype = BaseTypes.BOOLEAN)
    private boolean _isAutoStart = DEFAULT_AUTOSTART;

    /**
     * The sub-system depends on other subsystem value.
     */
    @ModelProperty(key = "dependsOn", dbtype = BaseTypes.STRING)
    private String _dependsOn = "";

    /**
     * The subsystem friendly name.
     */
    @ModelProperty(key = "friendlyName", dbtype = BaseTypes.STRING)
    private String _friendlyName = "";

    /**
     * The current state of the Subsystem.
     */
    private SubsystemState _subsystemState = SubsystemState.STOPPED;

    /**
     * The sub-system class name.
     */
    @ModelProperty(key = "className", dbtype = BaseTypes.STRING)
    private String _className = "";

    // One cache instance is shared by every subsystem, because the name comes from Subsystem.class
    // and not the runtime class. Entries stay apart only through the key built by
    // getPropertyValueCacheId, so any new cached property must go through that method.
    private Cache<String, VTQ> subsystemPropertyValueCache = CacheProvider.getInstance().getCache(Subsystem.class.getName() + "_property_values");

    /**
     * Instantiates a new subsystem.
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public Subsystem()
    {
    }

    /**
     * returns the enabled status of the subsystem.
     * @return enabled - true or false
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isEnabled()
    {
        return this._isEnabled;
    }

    /**
     * sets the enabled status of the subsystem.
     * @param enabled
     */
    public void setEnabled(boolean enabled)
    {
        // Disabling an unstoppable subsystem is logged and ignored without throwing, so
        // deserialization can pass false safely.
        if (!enabled && isUnStoppable())
        {
            _logger.warn("Subsystem {} can not be disabled.", getName());
        }
        else
        {
            this._isEnabled = enabled;
        }
    }

    /**
     * Gets the friendly name of the subsystem.
     * @return friendly name as String
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public String getFriendlyName()
    {
        return this._friendlyName;
    }

    /**
     * Sets the friendly name of the subsystem.
     * @param value
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public void setFriendlyName(String value)
    {
        this._friendlyName = value;
    }

    /**
     * Gets the class name of the subsystem implementation.
     * @return className as String
     */
    public String getClassName()
    {
        return this._className;
    }

    /**
     * Sets the class name of the subsystem implementation.
     * @param value
     */
    public void setClassName(String value)
    {
        this._className = value;
    }

    // The configuration table structure is updated before the parent initialization runs.
    // initializeSubsystem runs last so overrides see a fully initialized entity.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception
    {
        updateConfigurationTableStructure(contextType);
        super.initializeEntity(contextType);
        initializeSubsystem();
    }
    
    /**
     * Returns the current state of the Subsystem.
     * @return SubsystemState
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public SubsystemState getSubsystemState()
    {
        return _subsystemState;
    }

    /**
     * Sets the state of this subsystem.
     * @param value the state of this subsystem.
     */
    public void setSubsystemState(SubsystemState value)
    {
        this._subsystemState = value;
    }
 
    /**
     * Sub-classes should override this method if they need their own
     * initialization. It is called at the end of entity initialization.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6,6}, canOverride = true)
    protected void initializeSubsystem() throws Exception
    {
    }

    /**
     * See {@link #Start()}
     * @param contextType The context type.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {9,0}, canOverride = true)
    protected void startSubsystem(ContextType contextType) throws Exception
    {
    }

    /**
     * See {@link #Stop()}
     * @param contextType The context type.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {9,0}, canOverride = true)
    protected void stopSubsystem(ContextType contextType) throws Exception
    {
    }

    /**
     * The Start service will start the subsystem so long as it has not
     * already been started.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name="Start",
            description="Starts the sub-system", category="Lifecycle")
    public void Start() throws Exception 
    {
        // Unstoppable subsystems are refused with 405 before any authorization check runs.
        if (isUnStoppable())
        {
            throw new InvalidRequestException("Start is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }
        
        // The entity event is queued only after startInternal returns normally. A failed start
        // throws past it.
        startInternal(true, ContextType.NONE);
        
        // ask for this Entity object to be updated in the cluster caches
        EntityEventProcessor.getInstance().addEntityEventToCache(Collections.singletonList(this.getName()));
    }

    // When overrideCacheValueForRunningStatus is false, the cached running flag is left as it is.
    // applyLifeCycleEvent passes false because it acts on that flag and must only bring local
    // state in line with it. Start passes true so the new state is written for other readers of
    // the cache.
    public void startInternal(boolean overrideCacheValueForRunningStatus, ContextType contextType) throws Exception {
        this.checkAuthorization();
        if (!isEnabled())
        {
            // The state is set to DISABLED before the exception is thrown, so callers see why the
            // start was refused.
            setSubsystemState(SubsystemState.DISABLED);
            throw new Exception("Cannot start " + this.getName() + ". Subsystem is not enabled.");
        }
        // A start happens only from STOPPED or ERROR. RUNNING, STARTING, STOPPING and DISABLED
        // return without doing anything, after the authorization and enabled checks have run.
        if (isSubsystemStoppedOrInErrorState())
        {
            _logger.info("Starting Subsystem [{}]", this.getName());
            try
            {
                // startSubsystem runs before the cache flag is written. If it fails, the flag
                // keeps its old value.
                startSubsystem(contextType);
            }
            catch (Throwable eStart)
            {
                // ERROR counts as startable, so a later Start can retry. The original Throwable is
                // rethrown unchanged.
                setSubsystemState(SubsystemState.ERROR);
                throw eStart;
            }

            if (overrideCacheValueForRunningStatus) {
                setRunning(true);
            }
            setSubsystemState(SubsystemState.RUNNING);
        }
    }

    /**
     * The Stop service will stop the subsystem so long as it has already
     * been started.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name="Stop",
            description="Stops the sub-system", category="Lifecycle")
    public void Stop() throws Exception
    {
        // Same refusal as Start for unstoppable subsystems, returned as 405.
        if (isUnStoppable())
        {
            throw new InvalidRequestException("Stop is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }

        stopInternal(true, ContextType.NONE);
        
        // ask for this Entity object to be updated in the cluster caches
        EntityEventProcessor.getInstance().addEntityEventToCache(Collections.singletonList(this.getName()));
    }

    public void stopInternal(boolean overrideCacheValueForRunningStatus, ContextType contextType) throws Exception {
        this.checkAuthorization();
        // Stop acts only on a RUNNING subsystem. Every other state makes this a no-op after the
        // authorization check.
        if (this.getSubsystemState().equals(SubsystemState.RUNNING))
        {
            _logger.info("Stopping Subsystem [" + this.getName() + "]");

            // The cached flag is cleared before stopSubsystem runs. If stopSubsystem throws, the
            // flag already reads false while the local state stays RUNNING.
            if (overrideCacheValueForRunningStatus) {
                setRunning(false);
            }

            stopSubsystem(contextType);
            setSubsystemState(SubsystemState.STOPPED);
        }
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name="IsRunning",
                                description="Check the run status of this subsystem",
                                category="Lifecycle")
    @BrilabexServiceResult(name="result",
                            description="Run status",
                            baseType="BOOLEAN")
    public Boolean IsRunning() throws Exception
    {
        return this.isRunning();
    }

    @BrilabexServiceDefinition(name="IsLocalRunning",
                                description="Check the run status of this subsystem on single instance",
                                category="Lifecycle")
    @BrilabexServiceResult(name="result",
                            description="Run status of local twx instance",
                            baseType="BOOLEAN")
    public Boolean IsLocalRunning() throws Exception
    {
        // Looks only at this node's in-memory state and never at the cache.
        return SubsystemState.RUNNING.equals(this.getSubsystemState());
    }
    
    /**
     * Restarts the subsystem.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name="Restart",
            description="Stops and restarts the sub-system", category="Lifecycle")
    public void Restart() throws Exception
    {
        // Stop and Start each check authorization again and each queue their own entity event. On
        // an unstoppable subsystem the exception comes from Stop and nothing is started.
        this.checkAuthorization();
        this.Stop();
        this.Start();
    }

    /**
     * Returns the state of the subsystem.
     * @return SubsystemState
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name="GetSubsystemState",
            description="Get the subscriber state", category="Monitoring")
    @BrilabexServiceResult(name="result",
            description="Current subscriber state", baseType="STRING")
    public String GetSubsystemState() throws Exception
    {
        return this.getSubsystemState().name();
    }

    /**
     * Get information on how the subsystem is performing.
     * @return InfoTable of performance metrics
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name="GetPerformanceMetrics",
            description="Get information on how the subsystem is performing", category="Metrics")
    @BrilabexServiceResult(name="result",
            description="Performance metrics", baseType="INFOTABLE", aspects="dataShape:BrilabexMetric")
    public InfoTable GetPerformanceMetrics() throws Exception
    {
        return this.getSubsystemPerformanceMetrics();
    }
    
    /**
     * Get information on how the subsystem is performing at cluster level.
     * @return InfoTable of performance metrics
     * @throws Exception
     */
    @BrilabexServiceDefinition(name="GetClusterPerformanceMetrics",
            description="Get aggregated information on how subsystem is performing", category="Metrics")
    @BrilabexServiceResult(name="result",
            description="Cluster Performance metrics", baseType="INFOTABLE", aspects="dataShape:BrilabexMetric")
    public InfoTable GetClusterPerformanceMetrics() throws Exception
    {
        return this.getClusterPerformanceMetrics();
    }

    /**
     * Reset/clear performance metrics for this subsystem.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name="ResetPerformanceMetrics",
            description="Get information on how the subsystem is performing", category="Metrics")
    @BrilabexServiceResult(name="result", baseType="NOTHING")
    public void ResetPerformanceMetrics() throws Exception
    {
        this.resetSubsystemPerformanceMetrics();
    }

    /**
     * Implementing Subsystems may override this method to report their metrics.
     * @return InfoTable of performance metrics
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6,6}, canOverride = true)
    protected InfoTable getSubsystemPerformanceMetrics() throws Exception
    {
        // Metrics are looked up by the simple class name, so two subsystems of the same class
        // report the same metrics.
        return MetricCollector.getMetrics(new FlattenMetricMapper(), "Platform.Core.Subsystems", this.getClass().getSimpleName());
    }

    /**
     * Get information on how the subsystem is performing at a cluster level.
     * @return InfoTable of performance metrics
     * @throws Exception
     */
    private InfoTable getClusterPerformanceMetrics() throws Exception
    {

        //If Single instance is enabled, the service should not be called.
        if (!PlatformSettings.getInstance().isClusteredModeEnabled()) {
            // Metrics are gathered across the cluster, so single-server mode is rejected.
            throw new UnsupportedOperationException("Service not supported with Single Server mode.");
        }
        
        return MetricsCacheReporter.collectCachedMetricsValue(this.getClass().getSimpleName());
    }
    
    
    /**
     * Override this method for resetting performance metrics for this subsystem.
     */
    @BrilabexExtensionApiMethod(since = {6,6}, canOverride = true)
    protected void resetSubsystemPerformanceMetrics()
    {
    }

    /**
     * Gets the runtime status of the subsystem from the cache.
     * @return boolean isRunning
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isRunning()
    {
        // Reads the shared cache, not the local _subsystemState, so the result can differ from
        // IsLocalRunning. With no cached entry the result is false. The cast relies on setRunning
        // being the writer of this key.
        VTQ propertyValueInCache = this.getPropertyValueInCache(IS_RUNNING);
        if (propertyValueInCache != null)
            return ((BooleanPrimitive) propertyValueInCache.getValue()).getValue();
        return false;
    }

    /**
     * Sets the runtime status of the subsystem.
     * @param value
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public void setRunning(boolean value)
    {
        this.setPropertyValueInCache(IS_RUNNING, new VTQ((IPrimitiveType) new BooleanPrimitive(value)));
    }

    /**
     * Gets the sub-system name that this will depend on.
     * @return if any name of the subsystem this depends on
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public String getDependsOn()
    {
        return this._dependsOn;
    }

    /**
     * Sets the sub-system name that this will depend on.
     * @param value
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public void setDependsOn(String value)
    {
        this._dependsOn = value;
    }


    /**
     * Gets the auto start flag of the subsystem.
     * @return autoStart true or false
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isAutoStart()
    {
        return this._isAutoStart;
    }

    /**
     * Sets the auto start flag of the subsystem.
     * @param autoStart
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public void setAutoStart(boolean autoStart)
    {
        // As with setEnabled, turning off auto-start on an unstoppable subsystem is logged and
        // ignored.
        if (!autoStart && isUnStoppable())
        {
            _logger.warn("Auto-Start can not be disable for subsystem {}.", getName());
        }
        else
        {
            this._isAutoStart = autoStart;
        }
    }

    /**
     * Checks whether the user is an administrator and therefore allowed to
     * do a variety of Subsystem related tasks.
     * @throws InvalidRequestException
     */
    private void checkAuthorization() throws InvalidRequestException
    {
        // The context comes from the current thread. Background callers must install one first, as
        // applyLifeCycleEvent does.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();

        // Only administrative accounts pass. Everyone else gets a 401.
        if(!securityContext.isAdministrativeAccount())
            throw new InvalidRequestException("Brilabex Subsystems may only be managed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
    {
        return RelationshipTypes.BrilabexRelationshipTypes.Subsystem;
    }

    /**
     * Creates subsystem entity from the xml provided.
     * @param element
     *            Xml element representation of the subsystem entity.
     * @param options
     *            options
     * @return Future of the subsystem entity.
     */
    @SuppressWarnings("unchecked")
    public static CompletableFuture<Subsystem> fromXML(Element element, SerializationOptions options)
    {
        try
        {
            // This always builds a plain Subsystem, whatever className says. fromJSON instead
            // instantiates the named class.
            Subsystem entity = new Subsystem();
            entity.readRootEntityFromXML(element, options);
            String className = element.getAttribute("className");
            entity.setClassName(className);
            
            String friendlyName = element.getAttribute("friendlyName");
            entity.setFriendlyName(friendlyName);
            String dependsOn = element.getAttribute("dependsOn");
            entity.setDependsOn(dependsOn);
            // If the attribute can't be parsed as a boolean, the subsystem defaults to enabled.
            try
            {
                entity.setEnabled(StringUtilities.parseBoolean(element.getAttribute("enabled")));
            }
            catch(Exception eParse)
            {
                entity.setEnabled(true);
            }
            // If the attribute can't be parsed as a boolean, auto-start defaults to true.
            try
            {
                entity.setAutoStart(StringUtilities.parseBoolean(element.getAttribute("autoStart")));
            }
            catch(Exception eParse)
            {
                entity.setAutoStart(true);
            }
            entity.readFileResourceCollectionsFromXML(element);
            return CompletableFuture.completedFuture(entity);
        }
        catch(Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /**
     * Creates subsystem entity from the json provided.
     * @param jsonObject
     *            JSON object representation of the subsystem entity.
     * @param options
     *            serialization options
     * @return result
     */
    public static CompletableFuture<Subsystem> fromJSON(JSONObject jsonObject, SerializationOptions options)
    {
        try
        {
            // The class named by className must extend Subsystem and have an accessible
            // no-argument constructor. A lookup or instantiation failure becomes an exceptional
            // future.
            @SuppressWarnings("unchecked")
            Class<? extends Subsystem> c = (Class<? extends Subsystem>) Class.forName(jsonObject.getString("className"));
            Subsystem entity = c.newInstance();
            entity.readRootEntityFromJSON(jsonObject, options);
            entity.setClassName(jsonObject.getString("className"));
            // getString makes className and friendlyName mandatory. enabled and autoStart default
            // to true, and dependsOn defaults to an empty string.
            entity.setFriendlyName(jsonObject.getString("friendlyName"));
            entity.setEnabled(jsonObject.optBoolean("enabled", true));
            entity.setAutoStart(jsonObject.optBoolean("autoStart", true));
            entity.setDependsOn(jsonObject.optString("dependsOn", ""));

            // Start is refused for unstoppable subsystems, so they are marked RUNNING as soon as
            // they load.
            if (entity.isUnStoppable())
            {
                entity.setSubsystemState(SubsystemState.RUNNING);
            }

            return CompletableFuture.completedFuture(entity);
        }
        catch(Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options)
    {
        
        // These checks sit outside the try, so anything they throw reaches the caller directly and
        // is not wrapped in a future.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        try
        {
            JSONObject jsonObject = JSONUtilities.createJSON();
            this.writeRootEntityToJSON(jsonObject, options);
    
            jsonObject.put("friendlyName", getFriendlyName());
            jsonObject.put("className", getClassName());
            jsonObject.put("enabled", isEnabled());
            jsonObject.put("autoStart", isAutoStart());
            jsonObject.put("dependsOn", getDependsOn());

            // Configuration changes are written only for exports.
            if (options.isExport())
                this.writeConfigurationChangesToJSON(jsonObject);
    
            return CompletableFuture.completedFuture(jsonObject);
        }
        catch(Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }


    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options)
    {
        
        // These checks sit outside the try, so anything they throw reaches the caller directly and
        // is not wrapped in a future.
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        try
        {
            Element element = doc.createElement(name);
            this.writeRootEntityToXML(element, options);
    
            element.setAttribute("friendlyName", this.getFriendlyName());
            element.setAttribute("className", this.getClassName());
            element.setAttribute("enabled", Boolean.toString(this.isEnabled()));
            element.setAttribute("autoStart", Boolean.toString(this.isAutoStart()));
            element.setAttribute("dependsOn", this.getDependsOn());

            if (options.isExport())
                this.writeConfigurationChangesToXML(element);
            
            return CompletableFuture.completedFuture(element);
        }
        catch(Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    public void logSubsystemSettings()
    {

    }
    
    // Only the persisted settings are compared. Runtime state and the cached running flag never
    // count as differences. Against a non-Subsystem, only the parent's differences are returned.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        DifferenceCollection difference = super.getDifferences(other);
        
        if (other instanceof Subsystem)
        {
            Subsystem otherSubsystem = (Subsystem) other;
            
            difference.checkStringDifference(this.getFriendlyName(), otherSubsystem.getFriendlyName(), "friendlyName", this);
            difference.checkStringDifference(this.getClassName(), otherSubsystem.getClassName(), "className", this);
            
            difference.checkDifference(this.isEnabled(), otherSubsystem.isEnabled(), "enabled", this);
            difference.checkDifference(this.isAutoStart(), otherSubsystem.isAutoStart(), "autoStart", this);
            difference.checkStringDifference(this.getDependsOn(), otherSubsystem.getDependsOn(), "dependsOn", this);
        }
        
        return difference;
    }
    
    public void migrateHomeMashup(boolean persist) throws Exception
    {
    	migrateHomeMashup(persist, "MonitoringSubsystemDefaultHomeMashup");
    }
    
    // The home mashup is cleared only when it equals defaultMashupName, which must not be null.
    // persist chooses between the SetHomeMashup service and the plain setter.
    protected void migrateHomeMashup(boolean persist, String defaultMashupName) throws Exception
    {

        // First see if the home mashup is the given default mashup
        if (defaultMashupName.equals(this.getHomeMashup()))
        {
            // Clear out the home mashup property, persisting it if requested

            if(persist)
                SetHomeMashup("");
            else
                this.setHomeMashup("");
        }
    }

    // True once any isRunning entry exists, whatever its value.
    public boolean isSubsystemStateInitializedInCache() {
        VTQ subsystemState = this.getPropertyValueInCache(IS_RUNNING);
        return subsystemState != null;
    }

    protected void setPropertyValueInCache(String propertyName, VTQ propertyValue) {
        this.subsystemPropertyValueCache.put(getPropertyValueCacheId(propertyName), propertyValue);
    }

    private String getPropertyValueCacheId(String propertyName) {
        // Key example: runtime class a.b.Foo, entity name "Foo" and property "isRunning" give
        // "a.b.Foo_Foo_property_values_isRunning". Two entities of different classes can share a
        // name without colliding.
        return this.getClass().getName() + "_" + this.getName() + "_property_values_" + propertyName;
    }

    protected VTQ getPropertyValueInCache(String propertyName) {
        return this.subsystemPropertyValueCache.get(getPropertyValueCacheId(propertyName));
    }

    private boolean isSubsystemStoppedOrInErrorState() {
        return this.getSubsystemState().equals(SubsystemState.STOPPED) ||
                this.getSubsystemState().equals(SubsystemState.ERROR);
    }

    // Brings this node's local state in line with the shared cached running flag. A missing entry
    // or a null value is logged and nothing changes. Exceptions from start or stop are logged and
    // never rethrown.
    @Override
    public void applyLifeCycleEvent() {
        VTQ cachedVTQ = this.getPropertyValueInCache(IS_RUNNING);
        if (cachedVTQ == null) {
            _logger.error("Unable to apply lifecycle event for subsystem {} as subsystem state not found in cache", this.getName());
            return;
        }

        Boolean isRunning = ((BooleanPrimitive) cachedVTQ.getValue()).getValue();

        if (isRunning == null) {
            _logger.error("Unable to apply lifecycle event for subsystem {} as subsystem state not found in cache", this.getName());
            return;
        }

        try {
            // startInternal and stopInternal require an administrative account, so a superuser
            // context is installed for this thread. The finally block always removes it, even when
            // start or stop fails.
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            if (isRunning)
                this.startInternal(false, ContextType.NONE);
            else
                this.stopInternal(false, ContextType.NONE);
        } catch (Exception e) {
            _logger.error("Start/stop subsystems in lifecycle executor caused exception: {}", e.getMessage(), e);
        } finally {
            ThreadLocalContext.clearSecurityContext();
        }
    }

    // Being unstoppable means implementing the UnStoppableSubsystem marker interface. There is no
    // separate setting.
    public Boolean isUnStoppable() {
        return this instanceof UnStoppableSubsystem;
    }

    // This calls stopSubsystem directly and skips stopInternal. The state and the cached running
    // flag are left unchanged.
    public void cleanupUnStoppableSubsystem(ContextType contextType) throws Exception {
        if (!isUnStoppable())
        {
            throw new UnsupportedOperationException("Only Unstoppable subsystems should call this method.");
        }
        this.checkAuthorization();
        this.stopSubsystem(contextType);
    }
}
