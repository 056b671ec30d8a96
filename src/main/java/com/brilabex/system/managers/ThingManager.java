package com.brilabex.system.managers;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Timer;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedLongCounter;
import com.brilabex.cache.SharedPermits;
import com.brilabex.cache.values.Tuple3;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.DatabaseEntryNotFoundException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datastorage.DataThing;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.collection.MetricCollector;
import com.brilabex.metrics.mapper.ValueStreamProcessingSubsystemMetricMapper;
import com.brilabex.migration.DataMigrationProcessor;
import com.brilabex.migration.Version;
import com.brilabex.persistence.common.DataTableServiceProvider;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.persistence.provider.PersistencePropertyEntry;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistentPropertyDataProcessor;
import com.brilabex.persistence.provider.PersistentPropertyStreamEntryMessage;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.derivedproperties.BrokerConsumerCollection;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.system.subsystems.streamprocessing.ValueStreamProcessingSubsystem;
import com.brilabex.thinggroups.ThingGroupUtilities;
import com.brilabex.things.ConfiguredThing;
import com.brilabex.things.PersistentPropertyEntry;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.utils.InheritableForkJoinPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Lazily created singleton: the constructor is private, and getInstance is the only place that
 * builds the instance.
 */
public final class ThingManager extends BaseManager {
    /**
     * Keys are '*' followed by a Thing's identifier, for example "*pump7", and values are Thing
     * names. Keeping the asterisk in the key lets getEntity look up a '*'-prefixed name as given,
     * without stripping it first.
     */
    private ConcurrentHashMap<String, String> _identifierCache = new ConcurrentHashMap<>();
    private Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingManager.class);
    /**
     * Volatile is what makes the double-checked locking in getInstance work, so a thread that sees
     * a non-null value also sees a fully constructed manager.
     */
    private static volatile ThingManager singleton = null;
    /**
     * Queue consumer for persistent property UPDATE and DELETE messages.
     * startPersistentPropertyDataProcessor starts it, and stopAllThings stops it after all Things
     * have been stopped.
     */
    private PersistentPropertyDataProcessor persistentPropertyDataProcessor = new PersistentPropertyDataProcessor();
    /**
     * Audit message key used by auditThingEnabledChange when the new enabled value is true; the
     * next key is used when it is false.
     */
    public static final String AUDIT_THING_ENABLED_KEY = "audit.EntityLifecycle.Enable";
    public static final String AUDIT_THING_DISABLED_KEY = "audit.EntityLifecycle.Disable";
    /**
     * Cluster-shared log mapping a change id to the batch of changes written under that id. In
     * each tuple, the first value is the template name, the second is the Thing name and the third
     * is an ephemeralThingOperation name.
     */
    private final static Cache<Long, List<Tuple3<String,String,String>>> ephemeralThingsChangeLog = CacheProvider.getInstance().getCache("ThingManager_ephemeralThingsChangeLog");
    /**
     * Cluster-wide counter with range 0 to Long.MAX_VALUE that holds the latest change id issued.
     * addEphemeralThingChangeLog increments it only while holding the permit below.
     */
    private final static SharedLongCounter lastEphemeralThingChangeLogId = CacheProvider.getInstance().getSharedLongCounter(ThingManager.class,"lastEphemeralThingChangeLogId",0L, 0L, Long.MAX_VALUE);
    /**
     * A single permit that lets only one node at a time append to the change log or populate from
     * the snapshot.
     */
    private final static SharedPermits ephemeralThingChangePermit = CacheProvider.getInstance().getSharedPermits(ThingManager.class,"ephemeralThingChangePermit", 1);
    /**
     * Snapshot keyed by Thing name of the changes currently in the ADD state. ADD puts an entry
     * and REMOVE deletes it, so a node that is starting up can rebuild state without replaying the
     * whole log.
     */
    private final static Cache<String, Tuple3<String,String,String>> ephemeralThingsCache = CacheProvider.getInstance().getCache("ThingManager_ephemeralThingsCache");
    /**
     * Highest change id this JVM has applied. It also serves as the monitor that serializes
     * appends and replays within the JVM, and populateEphemeralThingsFromSharedCache treats 0 as
     * "nothing applied yet".
     */
    private static AtomicLong localChangeID = new AtomicLong(0l);
    private Timer replayEphemeralTimer;
    /**
     * Read once in the constructor. When false, the add, replay and populate methods for ephemeral
     * changes do nothing.
     */
    private final boolean clustered;
    /**
     * Start of the window used by the calls-per-second gauges; set by resetInitializationTime.
     */
    private DateTime initializationTime;
    /**
     * Calls counted since the last reset; resetPerformanceMetrics replaces both counters with new
     * instances.
     */
    private AtomicLong queryPropertyHistoryCounter = new AtomicLong(0);
    private AtomicLong queryNamedPropertyHistoryCounter = new AtomicLong(0);
    /*
        These metrics are passed on to the histograms, which keep the history of the values since the metrics were last taken.
    */
    private Histogram queryPropertyHistoryExecutionTime;
    private Histogram queryNamedPropertyHistoryExecutionTime;
    private Histogram queryPropertyHistoryMediumRowCount;
    private Histogram queryNamedPropertyHistoryMediumRowCount;
    /*
        These metrics are the "last" values, exposed through gauges.
    */
    private long queryPropertyHistoryLastExecutionTime;
    private long queryNamedPropertyHistoryLastExecutionTime;
    private long queryPropertyHistoryLastRowCount;
    private long queryNamedPropertyHistoryLastRowCount;
    /**
     * Number of seconds queuePersistentPropertiesDeletion waits on each queued DELETE message.
     */
    private static long queueTimeout = 60L;

    /**
     * Read by a gauge registered in registerMetrics; written through the private setter from
     * incrementMetricValues.
     */
    public long getQueryPropertyHistoryLastExecutionTime() {
        return queryPropertyHistoryLastExecutionTime;
    }

    private void setQueryPropertyHistoryLastExecutionTime(long queryPropertyHistoryLastExecutionTime) {
        this.queryPropertyHistoryLastExecutionTime = queryPropertyHistoryLastExecutionTime;
    }

    public long getQueryNamedPropertyHistoryLastExecutionTime() {
        return queryNamedPropertyHistoryLastExecutionTime;
    }

    private void setQueryNamedPropertyHistoryLastExecutionTime(long queryNamedPropertyHistoryLastExecutionTime) {
        this.queryNamedPropertyHistoryLastExecutionTime = queryNamedPropertyHistoryLastExecutionTime;
    }

    public long getQueryPropertyHistoryLastRowCount() {
        return queryPropertyHistoryLastRowCount;
    }

    private void setQueryPropertyHistoryLastRowCount(long queryPropertyHistoryLastRowCount) {
        this.queryPropertyHistoryLastRowCount = queryPropertyHistoryLastRowCount;
    }

    public long getQueryNamedPropertyHistoryLastRowCount() {
        return queryNamedPropertyHistoryLastRowCount;
    }

    private void setQueryNamedPropertyHistoryLastRowCount(long queryNamedPropertyHistoryLastRowCount) {
        this.queryNamedPropertyHistoryLastRowCount = queryNamedPropertyHistoryLastRowCount;
    }

    /**
     * Restarts the window for both calls-per-second rates; the counters themselves are left
     * unchanged.
     */
    public void resetInitializationTime() {
        this.initializationTime = DateTime.now();
    }

    /**
     * Rate is the count times 1000 divided by the elapsed milliseconds, using integer division.
     * For example, 45 calls over 9000 ms gives 45000/9000 = 5, and 4 calls over 9000 ms gives 0.
     * An elapsed time of zero or less returns 0, so there is never a division by zero.
     */
    public Long getQueryNamedPropertyHistoryCallsPerSecond() {
        long elapsedTime = DateTime.now().getMillis() - this.initializationTime.getMillis();
        if (elapsedTime > 0) {
            return ((queryNamedPropertyHistoryCounter.get() * 1000) / elapsedTime);
        } else {
            return 0L;
        }
    }

    /**
     * Same calculation as the named variant, but using queryPropertyHistoryCounter.
     */
    public Long getQueryPropertyHistoryCallsPerSecond() {
        long elapsedTime = DateTime.now().getMillis() - this.initializationTime.getMillis();
        if (elapsedTime > 0) {
            return ((queryPropertyHistoryCounter.get() * 1000) / elapsedTime);
        } else {
            return 0L;
        }
    }

    /**
     * The constant names are stored as strings in the third tuple slot. They are compared through
     * toString when logging and through valueOf when replaying.
     */
    public enum ephemeralThingOperation {
        ADD,
        REMOVE
    }
    /**
     * Constructor
     */
    private ThingManager() {
        // Tells the base manager which relationship types this collection and its entries use.
        this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Things;
        this._entityType = RelationshipTypes.BrilabexRelationshipTypes.Thing;
        // Any failure while reading platform settings leaves clustered false, which disables
        // ephemeral change tracking instead of failing construction.
        boolean isClustered = false;
        try{
            isClustered = PlatformSettings.getInstance().isClusteredModeEnabled();
        }catch (Exception ex){}
        clustered = isClustered;
        initializeAvatar();
        // The gauge lambdas call getInstance each time they are read instead of capturing this
        // instance.
        registerMetrics();
    }

    /**
     * Fetches the replay timer and four histograms, registers six gauges for the last values and
     * call rates, and then starts the rate window.
     */
    private void registerMetrics() {
        replayEphemeralTimer =  MetricsStateManager.addOrGetTimer(MetricInfo.CLUSTERING_CHANGE_WATCHER_REPLAY_EPHEMERAL_EXECUTION_TIME);
        queryPropertyHistoryExecutionTime = MetricsStateManager.addOrGetHistogram(MetricInfo.QUERY_PROPERTY_HISTORY_MEDIAN_EXECUTION_TIME);
        queryNamedPropertyHistoryExecutionTime =  MetricsStateManager.addOrGetHistogram(MetricInfo.QUERY_NAMED_PROPERTY_HISTORY_MEDIAN_EXECUTION_TIME);
        queryPropertyHistoryMediumRowCount = MetricsStateManager.addOrGetHistogram(MetricInfo.QUERY_PROPERTY_HISTORY_MEDIAN_ROW_COUNT);
        queryNamedPropertyHistoryMediumRowCount = MetricsStateManager.addOrGetHistogram(MetricInfo.QUERY_NAMED_PROPERTY_HISTORY_MEDIAN_ROW_COUNT);
        MetricsStateManager.registerGauge(MetricInfo.QUERY_NAMED_PROPERTY_HISTORY_CALLS_PER_SECONDS, () ->  ThingManager.getInstance().getQueryNamedPropertyHistoryCallsPerSecond());
        MetricsStateManager.registerGauge(MetricInfo.QUERY_NAMED_PROPERTY_HISTORY_LAST_EXECUTION_TIME, () ->  ThingManager.getInstance().getQueryNamedPropertyHistoryLastExecutionTime());
        MetricsStateManager.registerGauge(MetricInfo.QUERY_NAMED_PROPERTY_HISTORY_LAST_ROW_COUNT, () ->   ThingManager.getInstance().getQueryNamedPropertyHistoryLastRowCount());
        MetricsStateManager.registerGauge(MetricInfo.QUERY_PROPERTY_HISTORY_CALLS_PER_SECONDS, () ->   ThingManager.getInstance().getQueryPropertyHistoryCallsPerSecond());
        MetricsStateManager.registerGauge(MetricInfo.QUERY_PROPERTY_HISTORY_LAST_EXECUTION_TIME, () ->    ThingManager.getInstance().getQueryPropertyHistoryLastExecutionTime());
        MetricsStateManager.registerGauge(MetricInfo.QUERY_PROPERTY_HISTORY_LAST_ROW_COUNT, () -> ThingManager.getInstance().getQueryPropertyHistoryLastRowCount());
        this.resetInitializationTime();
    }

    @Override
    public void initializeCollection(boolean migratePrePPBPasswords) {
        // Runs after the base class has filled the collection. A duplicate identifier only logs a
        // warning, so the Thing stays in the collection but has no identifier entry and cannot be
        // reached through a '*' lookup.
        super.initializeCollection(migratePrePPBPasswords);

        // initialize identifiers
        for (RootEntity entity : getEntityCollection().values()) {
            Thing thing = (Thing)entity;
            try {
                this.insertIdentifier(thing);
            } catch (Exception e) {
                _logger.warn(e.getMessage());
            }
        }
    }

    @Override
    public CompletableFuture<Thing> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        // Deserialization is delegated to Thing; this manager adds nothing to it.
        return Thing.fromJSON(jsonObject, options);
    }

    @Override
    public CompletableFuture<Thing> fromXML(Element element, SerializationOptions options) {
        return Thing.fromXML(element, options);
    }

    @Override
    public Thing getSkeletonInstance() throws Exception {
        // The template is set both by name and as the resolved template entity, so the skeleton is
        // based on GenericThing.
        ConfiguredThing thing = new ConfiguredThing();
        thing.setThingTemplateName("GenericThing");
        thing.setThingTemplate(ThingTemplateManager.getInstance().getEntity("GenericThing"));
        return thing;
    }

    /**
     * Get The Singleton Instance
     *
     * @return The Singleton Instance
     */
    public static ThingManager getInstance() {
        // Double-checked locking: the first check avoids taking the lock once the instance exists,
        // and the second check stops two threads that waited on the lock from both constructing an
        // instance.
        if (singleton == null) {
            synchronized (ThingManager.class) {
                if (singleton == null) {
                    singleton = new ThingManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Get The Corresponding Thing Name For A Thing Identifier
     *
     * @param identifier    The Thing Identifier
     *
     * @return The Thing Name
     */
    private String getNameForIdentifier(String identifier) {
        // Returns null when no Thing holds the identifier.
        return (_identifierCache.get(identifier));
    }

    /**
     * Check Whether A Thing Name Is Actually A Thing Identifier
     *
     * @param name  The Thing Name
     *
     * @return TRUE if name is actually an identifier, FALSE if name is just a name
     */
    private boolean isIdentifierName(String name) {
        // The name must be non-empty: an empty string throws from charAt.
        return (name.charAt(0) == '*');
    }

    /**
     * Get The Actual Thing Name - Resolve If Possible It Is An Identifier - The Behavior Here Means That If
     * A Thing Is Called A Thing Identifier Name, and A Thing Actually Has An Identfier With The Same Name - We
     * Will ALWAYS Find The Identifier
     *
     * @param identifier    The Thing Identifier (If Name Contains *), The Thing Name
     * @return The Thing Name
     */
    public String getActualThingName(String identifier) {
        // Any string starting with '*' is resolved only through the identifier map and never as a
        // literal name. For example, "*abc" returns the name mapped to "*abc", or null if there is
        // none; "abc" is returned unchanged.
        if (isIdentifierName(identifier)) {
            return (getNameForIdentifier(identifier));
        }
        return identifier;
    }

    /**
     * Start All Things
     *
     * @param contextType Context type being executed
     *
     * @throws Exception
     */
    public void startAllThings(ContextType contextType) throws Exception {
        // Whether the pass runs in parallel depends on the model persistence connection. In either
        // mode, startThing absorbs each Thing's failures, so one bad Thing does not stop the
        // others.
        PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
        IPersistenceConnection mpc = mpp.getPersistenceConnection();
        boolean supportsParallelProcessing = mpc.supportsParallelProcessing();

        if (supportsParallelProcessing) {
            // using own pool will ensure the tasks in parallel stream will run in their own pool and not in common pool
            InheritableForkJoinPoolManager.getForkJoinPool().submit(() -> {
                // get() blocks until the parallel stream has visited every Thing, so the method
                // returns only after all start attempts are done.
                getEntityCollection().values().parallelStream().map(entity -> (Thing) entity).
                        forEach(thing -> this.startThing(thing, contextType));
            }).get();
        } else {
            getEntityCollection().values().stream().map(entity -> (Thing) entity).
                    forEach(thing -> this.startThing(thing, contextType));
        }
    }

    /**
     * Start the persistent property data processor
     */
    public void startPersistentPropertyDataProcessor() {
        try {
            // Order matters: initialize with the model provider configuration, then start, then
            // register metrics under the default property persistence provider name.
            persistentPropertyDataProcessor.initialize(PlatformSettings.getInstance().getModelProviderConfigData());
            persistentPropertyDataProcessor.start();
            persistentPropertyDataProcessor.registerMetrics(PlatformSubsystem.getSubsystemInstance().GetDefaultPropertyPersistenceProviderName());
        } catch (Exception ex) {
            // Any failure is only logged, and the method returns normally.
            _logger.error("Unable to intialize PersistentPropertyDataProcessor because {} defaulting to persistent queueing bypass mode",
                    ex.getMessage(), ex);
        }
    }

    /**
     * Start A Single Thing
     *
     * @param thing The Thing To Start
     * @param contextType Context type being executed
     */
    public void startThing(Thing thing, ContextType contextType) {
        // Only Things that are enabled and not yet running are started, so calling this on a
        // running Thing does nothing.
        if (thing.isEnabled() && !thing.isRunning()) {
            if (_logger.isDebugEnabled())
                _logger.debug("Starting {}", thing.getName());
        	try {
                thing.start(contextType);
        	} 
        	catch (Throwable eInitialize) {
                _logger.error("Unable To Start Thing : {} - {}", thing.getName(), eInitialize.getMessage());
                // Disabling the failed Thing makes later passes skip it, because post-start
                // notifications, binding activation and stop all require isEnabled.
                thing.setEnabled(false);
        	}
        }
    }
    
    /**
     * At migration time, some DataThings may have invalid persistenceProvider names associated with them.
     * Change these Things to just work with the default persistence provider.
     * @param badPP
     * @throws Exception 
     */
    public void setPersistenceProvidersWithSpecifiedNameToDefaultPersistenceProvider (String badPP) throws Exception {
    	// Each DataThing whose provider name equals badPP is switched to the default data
    	// provider, and its configuration tables are persisted right away. An exception from any
    	// Thing ends the loop, and Things processed before it keep their change.
    	for (RootEntity entity : this.getEntityCollection().values()) {
    		if (entity instanceof DataThing) {
    			DataThing<?> dt = (DataThing<?>) entity;
    			// A DataThing whose provider name is null throws here, because equals is called on
    			// that name.
    			if (dt.GetPersistenceProvider().equals (badPP)) {
    				dt.setConfigurationSetting("DataThingSettings", "persistenceProvider", 
    						PlatformSubsystem.getSubsystemInstance().GetDefaultDataPersistenceProviderName());
    				dt.persistConfigurationTables();
    			}
    		}
    	}
    }

    /**
     * Initialize All Things
     *
     * @param contextType Context type being executed
     *
     * @throws Exception
     */
    public void initializeAllThings(ContextType contextType) throws Exception {
        // Uses the same parallel-or-sequential choice as startAllThings. The sequential branch
        // iterates the values directly instead of through a stream.
        PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
        IPersistenceConnection mpc = mpp.getPersistenceConnection();
        boolean supportsParallelProcessing = mpc.supportsParallelProcessing();

        if (supportsParallelProcessing) {
            // using own pool will ensure the tasks in parallel stream will run in their own pool and not in common pool
            InheritableForkJoinPoolManager.getForkJoinPool().submit(() -> {
                getEntityCollection().values().parallelStream().map(entity -> (Thing) entity).
                        forEach(thing -> {initializeThing(thing, contextType);});
            }).get();
        } else {
            getEntityCollection().values().forEach(entity -> {
                Thing thing = (Thing)entity;
                initializeThing(thing, contextType);
            });
        }
    }

    /**
     * Disabled Things are skipped.
     */
    private void initializeThing(Thing thing, ContextType contextType) {
        if (thing.isEnabled()) {
            if (_logger.isDebugEnabled())
                _logger.debug("Initializing {}", thing.getName());
            try {
                thing.initialize(contextType);
                // ISSOEntity Things get their resource provider only after initialize succeeds.
                if (thing instanceof ISSOEntity) {
                    ((ISSOEntity)thing).addResourceProvider();
                }
            }
            catch (Throwable eInitialize) {
                _logger.error("Unable To Initialize Thing : {} - {}", thing.getName(), eInitialize.getMessage());
                // A failed initialize disables the Thing, which also stops startThing from
                // starting it.
                thing.setEnabled(false);
            }
        }
    }
    /**
     * Always runs sequentially, whatever the connection supports; otherwise it behaves the same as
     * sendPostStartNotifications.
     */
    public void safeSendPostStartNotifications() throws Exception {
        getEntityCollection().values().stream().map(entity -> (Thing) entity).
                filter(thing -> (thing.isEnabled() && thing.isRunning())).
                forEach(thing -> this.sendPostStartNotifications(thing));
    }
    /**
     * Send Post Start Notifications
     *
     * @throws Exception
     */
    public void sendPostStartNotifications() throws Exception {

        // Notifies only Things that are both enabled and running, so Things disabled by failed
        // initialize or start are left out.
        PersistenceProvider mpp = PlatformSubsystem.getModelPersistenceProvider();
        IPersistenceConnection mpc = mpp.getPersistenceConnection();
        boolean supportsParallelProcessing = mpc.supportsParallelProcessing();

        if (supportsParallelProcessing) {
            // using own pool will ensure the tasks in parallel stream will run in their own pool and not in common pool
            InheritableForkJoinPoolManager.getForkJoinPool().submit(() -> {
                getEntityCollection().values().parallelStream().map(entity -> (Thing) entity).
                        filter(thing -> (thing.isEnabled() && thing.isRunning())).
                            forEach(thing -> this.sendPostStartNotifications(thing));
            }).get();
        } else {
            getEntityCollection().values().stream().map(entity -> (Thing) entity).
                    filter(thing -> (thing.isEnabled() && thing.isRunning())).
                        forEach(thing -> this.sendPostStartNotifications(thing));
        }
    }

    private void sendPostStartNotifications(Thing thing) {
        try {
            // The false argument is passed on each call from this class; any Throwable is logged
            // per Thing and does not stop the pass.
            thing.postStartNotification(false);
        } catch (Throwable ePostStart) {
            _logger.error("Error Sending Post Start Notification for : {} - {}", thing.getName(), ePostStart.getMessage());
        }
    }

    /**
     * Stop All Things
     *
     * @param contextType Context type being executed
     */
    public void stopAllThings(ContextType contextType) {
        // Runs sequentially; a Thing that fails to stop is logged, and the loop moves on to the
        // next one.
        for (RootEntity entity : getEntityCollection().values()) {
            Thing thing = (Thing)entity;
            if (thing.isEnabled() && thing.isRunning()) {
                if (_logger.isDebugEnabled())
                    _logger.debug("Stopping {}", thing.getName());
            	try {
                    thing.stop(contextType);
            	} 
            	catch (Throwable eStop) {
            	    _logger.error("Unable To Stop Thing : {} - {}", thing.getName(), eStop.getMessage());
            	}
            }
        }
        // The property processor is stopped only after every Thing has been asked to stop.
        persistentPropertyDataProcessor.stop();
    }

    /**
     * Get The Model Provider Associated With The Thing Model Tables
     *
     * @return The Model Provider Associated With The Thing Model Tables
     */
    @Override
    public IRootEntityModelProvider<Thing> getModelProvider()
            throws Exception {
        return PlatformSubsystem.getModelProvider().getThingModelProvider();
    }

    /**
     * Get An Entity
     *
     * @param name The Entity Name
     * @return   The Entity In The Collection Associated With The Specified Entity Name
     */
    @Override
    public Thing getEntity(String name) {
        // An empty name falls through to a plain lookup because of the length check. A '*'
        // identifier with no mapping passes null to the base lookup.
        if ((name.length() > 0) && (name.charAt(0) == '*')) {
            return ((Thing)super.getEntity(getNameForIdentifier(name)));
        }
        else {
            return ((Thing)super.getEntity(name));
        }
    }

    /**
     * Get An Entity Directly
     *
     * @param name The Entity Name
     * @return   The Entity In The Collection Associated With The Specified Entity Name
     */
    @Override
    public Thing getEntityDirect(String name) {
        // Resolves identifiers the same way as getEntity, but calls the base class's direct
        // lookup.
        if ((name.length() > 0) && (name.charAt(0) == '*')) {
            return ((Thing)super.getEntityDirect(getNameForIdentifier(name)));
        }
        else {
            return ((Thing)super.getEntityDirect(name));
        }
    }

    /**
     * Read the specified entity from persistence and initialize it
     *
     * @param name The Name Of The Entity To Read
     * @return The Entity
     * @throws InvalidRequestException If the entity is not found in persistence, which means that a concurrent delete
     *          may be in progress.
     */
    @Override
    public Thing handleReadEntity(String name) throws InvalidRequestException {
        // Returns a fresh copy read from storage by the running Thing's ID and initialized with
        // ContextType.NONE, not the running instance. It returns null when the name is not in the
        // collection, or when the read fails with any exception other than a missing database
        // entry.
        RootEntity entity = getEntityCollection().get(name);
        Thing readThing =  null;
        Thing runningThing = (Thing)entity;

        if (runningThing != null) {
            try {
                // A missing database row while the Thing is still in memory means a delete is in
                // progress, so it is reported as a conflict instead of null.
                readThing = getModelProvider().fromStorage(runningThing.getID());
                readThing.initializeEntity(ContextType.NONE);
            } catch (DatabaseEntryNotFoundException e) {
                // If it can not be found in the database then it is in process of deleting
                throw new InvalidRequestException(getEntityType().name() + " " + name + " cannot be read while it is being deleted.",
                        RESTAPIConstants.StatusCode.STATUS_CONFLICT);
            } catch (Exception e) {
                _logger.error("Unable to read thing [{}]: {}", name, e.getMessage());
            }
        }
        return readThing;
    }

    /**
     * Method To Handle The Operation Of Deleting An Entity From The System
     *
     * @param thingName The Name Of The Entity To Delete
     * @throws Exception
     */
    @Override
    protected void handleDeleteOrPatchRemoveEntity(String thingName, ContextType contextType) throws Exception {
        // Teardown order is: SSO resource provider, derived bindings, broker consumers, deactivate
        // and disable, dispose, Thing group membership, storage and property deletion, identifier
        // and collection removal, relationships, cached values, and finally the federation notice.
        // Secondary operations skip dispose, group removal, storage deletion and the change-log
        // entry, but still remove the Thing from this node's collection.
        Thing existingThing = (Thing)getEntityCollection().get(thingName);
        if (existingThing == null) {
            throw new Exception("Thing " + thingName + " Does Not Exist - Cannot Delete");
        }

        // ISSOEntity Things drop their resource provider first, with false passed; the update path
        // passes true.
        if (existingThing instanceof ISSOEntity) {
            ((ISSOEntity)existingThing).removeResourceProvider(false);
        }

        try {
            EntityReference entityReference = new EntityReference(thingName, RelationshipTypes.BrilabexRelationshipTypes.Thing);
            
            //Unbind the derived property bindings of every property before the properties are deleted.
            existingThing.getInstancePropertyDefinitions().entrySet().forEach( entry  -> {
            		// A failed unbinding only logs a warning, so one bad property does not block
            		// the delete.
            		try{
                		DerivedPropertyRouter.removeBindingDerivedFromSource(entry.getValue(), existingThing, contextType);
                	} catch( Exception e) {
                		_logger.warn("Failed to delete property: "+entry.getKey());
                	}
               });
		
            // Unbind any event consumer callbacks associated with the thing
            BrokerConsumerCollection.getInstance(BrokerConsumerCollection.AvailableCollections.THINGWATCHER).removeThing(existingThing.getName());

            // Deactivate runs before dispose and before the collection removal, so publications
            // and subscriptions are removed while the Thing is still registered.
            existingThing.deactivate(contextType);
            existingThing.setEnabled(false);
            try {
                // Secondary operations skip dispose; a dispose failure ends the delete with the
                // Thing still in the collection, but deactivated and disabled.
                if(!contextType.isSecondaryOperation()) {
                    existingThing.dispose();
                }
            }
            catch (Exception eDispose) {
                String msg = "Unable to dispose thing: [" + thingName + "] " + eDispose.getMessage();
                _logger.error(msg);
                throw new Exception(msg);
            }

            // Remove The Thing From Any Thing Groups It May Belong To
            if (!contextType.isSecondaryOperation()) {
                try {
                    // Only primary operations remove group membership; a failure here also ends
                    // the delete before anything is removed from storage.
                    ThingGroupUtilities.removeAsMemberFromThingGroupDirectParents(entityReference);
                }
                catch (Exception eDispose) {
                    String msg = "Unable to remove thing: [" + thingName + "] as member of ThingGroups";
                    _logger.error(msg,eDispose);
                    throw new Exception(msg);
                }
            }

            // A Thing with an ID has a stored model. A Thing without an ID exists only in memory,
            // and in a primary operation its removal is recorded in the shared change log as a
            // REMOVE so other nodes drop it too.
            if (existingThing.hasID()) {
                try {

                    if(!contextType.isSecondaryOperation()) {
                        // Storage is deleted before the in-memory removal. If it throws, the Thing
                        // stays in the collection.
                        getModelProvider().deleteFromStorage(existingThing);
                        // Persistent property values are deleted through the queue when the
                        // processor is running, and in bulk otherwise.
                        queuePersistentPropertiesDeletion(existingThing);
                    }
                    this.removeIdentifier(existingThing);
                    getEntityCollection().remove(thingName);
                    RelationshipSubsystem.clearRelationshipsForEntity(existingThing);

                    // During patch updates the cached persistent values are left in place.
                    if(!contextType.isPatchUpdateOperation()) {
                        existingThing.clearPersistentPropertiesFromCache();
                    }
                }
                catch (Exception eRemoveFromDatabase) {
                    String msg = "Unable to remove thing from database: [" + thingName + "] " + eRemoveFromDatabase.getMessage();
                    _logger.error(msg,eRemoveFromDatabase);
                    throw new Exception(msg,eRemoveFromDatabase);
                }

            }
            else {
                this.removeIdentifier(existingThing);
                getEntityCollection().remove(thingName);
                RelationshipSubsystem.clearRelationshipsForEntity(existingThing);
                if(!contextType.isSecondaryOperation()) {
                    // The template slot is null because REMOVE replay only needs the Thing name.
                    addEphemeralThingChangeLog(Collections.singletonList(new Tuple3(null, thingName, ephemeralThingOperation.REMOVE.toString())));
                }
            }
        }
        catch (Exception eError) {
            // Every failure inside the block is rethrown as a new Exception whose message holds
            // the Thing name and the inner message. Federation is then not notified.
            throw new Exception("Unable to delete thing: [" + thingName + "] " + eError.getMessage());
        }

        // The federation subsystem hears about the delete only after the removal succeeded and
        // only if it is enabled.
        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.notifyThingDeleted(existingThing);
        }
    }

    private IPersistencePropertyProvider getPropertyProvider() throws Exception{
        return PlatformSubsystem.getDefaultPropertyProvider();
    }

    /**
     * Remove Transient Thing
     *
     * @param transientThing The Thing To Remove
     */
    public void removeTransientThing(Thing transientThing) throws Exception {
        // Unlike the delete path, this always disposes, never touches storage or the change log,
        // and also removes the entity manager's dependency relationships. It does not check
        // isTransient itself; replayEphemeralThings checks that before calling it.
        try {
            _logger.debug("Removing Transient Thing {}", transientThing.getName());
            transientThing.deactivate(ContextType.NONE);
            transientThing.setEnabled(false);
            transientThing.dispose();
            this.removeIdentifier(transientThing);
            getEntityCollection().remove(transientThing.getName());
            RelationshipSubsystem.clearRelationshipsForEntity(transientThing);

            BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(new EntityReference(transientThing));
        }
        catch (Exception eError) {
            throw new Exception("Unable to delete thing: [" + transientThing.getName() + "] " + eError.getMessage());
        }

        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.notifyThingDeleted(transientThing);
        }
    }

    /**
     * Create A Thing
     *
     * @param thing Thing to create
     * @param persistent Whether thing is persistent or not
     */
    protected void createThing(Thing thing, boolean persistent) throws Exception {
        // A name already in the collection is rejected before any identifier or storage work is
        // done.
        Thing existingThing = (Thing)getEntityCollection().get(thing.getName());
        if (existingThing != null) {
            throw new Exception("Thing " + thing.getName() + " Already Exists");
        }

        try {
            // The identifier is registered before storage, so a duplicate identifier fails before
            // anything is written.
            this.insertIdentifier(thing);
            // Persistent creates are stored and skip the object limit; non-persistent creates are
            // counted against it instead.
            if (persistent) {
                getModelProvider().toStorage(thing);
            }
            else {
                // Entries beyond the system objects are counted against the limit. For example,
                // with 100 entries, 40 system objects and a limit of 60, 100 - 40 = 60 ≥ 60, so
                // the create is refused.
                if ((getEntityCollection().size() - _systemObjectCount) >= _maxObjectCount)
                    throw new InvalidRequestException(getEntityType() + " limit reached; Please Upgrade to Paid Version",
                            RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
            }

            // The Thing goes into the collection only after storage succeeds. If queuing property
            // values then throws, the Thing stays in the collection even though the create reports
            // failure.
            getEntityCollection().put(thing.getName(), thing);
            //Queue the persistent property values for storage
            writePropertyDefinitions(thing);
            if (_logger.isDebugEnabled())
                _logger.debug("*** Thing added successfully ***..");
        }
        catch (Exception ex) {
            // On failure, the identifier entry is removed only if it still maps to this Thing's
            // name and the collection does not hold this exact instance. An identifier owned by
            // another Thing is therefore kept.
            if (StringUtilities.isNonEmpty(thing.getIdentifier()) && getEntityCollection().get(thing.getName()) != thing) {
                _identifierCache.remove('*' + thing.getIdentifier(), thing.getName());
            }
            _logger.error("Unable to create thing: " + thing.getName() + " : " + ex.getMessage(), ex);
            throw new Exception("Unable to create thing: " + thing.getName() + " : " + ex.getMessage());
        }

        // Federation publishing is set up only after a successful create.
        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.initializePublishedThing(thing);
        }
    }

    /**
     * Validate and Create A Thing
     *
     * @param thing Thing to create
     * @param persistent Whether thing is persistent or not
     */
    public void validateAndCreateThing(Thing thing, boolean persistent) throws Exception {
        // containsName is checked first, and containsKey only chooses the message: an exact key
        // match reports a plain duplicate, and anything else reports the different-case duplicate.
        if(getEntityCollection().containsName(thing.getName())) {
            if(getEntityCollection().containsKey(thing.getName()))
                throw new Exception(thing.getEntityTypeAsString() + " ["+thing.getName() +"] Already Exists");
            else {
                throw new Exception(thing.getEntityTypeAsString() + " ["+thing.getName() +"] Already Exists, With Different Case");
            }
        }
        else{
            createThing(thing, persistent);
        }
    }

    /**
     * Persist Transient Thing
     *
     * @param thing The Thing You Would Like To Persist
     */
    public void persistTransientThing(Thing thing) throws Exception {
        // Only transient Things are accepted. Their model is stored, property values are queued,
        // and local permissions are persisted; the collection is not touched.
        if (thing.isTransient()) {
            getModelProvider().toStorage(thing);
            //Queue the persistent property values for storage
            writePropertyDefinitions(thing);
            thing.persistLocalPermissions(true);
            return;
        }
        else {
            throw new Exception("Cannot persist non-transient thing: " + thing.getName());
        }
    }

    /**
     * Method To Handle The Operation Of Creating An Entity In The System
     *
     * @param entity The Entity To Create
     * @throws Exception
     */
    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        Thing thing = (Thing)entity;
        // The ISSOEntity resource provider is added before createThing runs. Entities created
        // through this path are always persisted.
        if (thing instanceof ISSOEntity) {
            ((ISSOEntity)thing).addResourceProvider();
        }
        this.createThing(thing, true);
    }

    /**
     * Method To Handle The Operation Of Updating An Entity In The System
     *
     * @param entity The Updated Entity
     * @throws Exception
     */
    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
        // The existing Thing is looked up again by the new Thing's name, so a missing entry throws
        // before any change is made.
        Thing thing = (Thing)entity;
        Thing existingThing = (Thing)getEntityCollection().get(thing.getName());
        if (existingThing == null) {
            throw new Exception("Thing " + thing.getName() + " Does Not Exist");
        }

        // The resource provider is swapped only when both the old and the new Thing are
        // ISSOEntity; the old one is removed with true passed.
        if ((thing instanceof ISSOEntity) && (existingThing instanceof ISSOEntity)) {
            ((ISSOEntity)existingThing).removeResourceProvider(true);
            ((ISSOEntity)thing).addResourceProvider();
        }

        // The old identifier is removed before the new one is inserted, because insertIdentifier
        // throws even when the key maps to this same Thing's name.
        this.removeIdentifier(existingThing);

        // have to deactivate the existing thing so we remove publications and subscriptions
        existingThing.deactivate(ContextType.NONE);
        // Entity cleanup runs on the existing entity passed in by the caller, after the Thing
        // looked up from the collection has been deactivated.
        existingEntity.cleanupEntity(ContextType.NONE);

        try {
            // The differences are computed once and used twice: here for enabled audits, and after
            // storage for cascading property definition changes.
            DifferenceCollection entityDifferenceCollection = existingThing.getDifferences(thing);

            // check for an enabled / disabled event
            if (entityDifferenceCollection != null) {
                for (Difference entityDifference : entityDifferenceCollection) {
                    // Only ChangeDifference entries whose description is "enabled" produce an
                    // audit entry; other differences are ignored here.
                    if (entityDifference != null && entityDifference.getDiffObject() instanceof ChangeDifference) {
                        ChangeDifference difference = (ChangeDifference)entityDifference.getDiffObject();
                        if ("enabled".equals(difference.getDescription()))
                            this.auditThingEnabledChange(difference.getName(), (Boolean)difference.getNewValue());
                    }
                }
            }

            // The new identifier is registered before storage; a duplicate throws and is rethrown
            // as an update failure.
            this.insertIdentifier(thing);

            // make sure the IDs match if we are coming from the database
            thing.setID(existingThing.getID());
            // The new Thing has taken the existing ID, so this write replaces the same stored
            // record instead of creating another one.
            getModelProvider().toStorage(thing);

            // Replaces the running entry under the same name; the old instance is already
            // deactivated.
            getEntityCollection().put(thing.getName(), thing);
            //Queue the persistent property values for storage
            writePropertyDefinitions(thing);

            // Property definition changes are cascaded from the old Thing to the new one, using
            // the differences computed before storage.
            ShapeHelper.cascadePropertyDefinitionChanges(entityDifferenceCollection, existingThing, thing);
            if (_logger.isDebugEnabled())
                _logger.debug("*** Thing updated successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to update thing: " + ex.getMessage());
        }

        // Federation is told about the update only after the whole update succeeded.
        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.notifyThingUpdated(thing);
        }
    }

    /**
     * Activate All Property Bindings
     *
     * @throws Exception
     */
    public void activateAllPropertyBindings() throws Exception {
        // Only enabled, running Things are visited. Unlike start and stop, the first failure is
        // rethrown and ends the loop, so later Things keep their bindings inactive.
        for (RootEntity entity : getEntityCollection().values()) {
            Thing thing = (Thing)entity;
            if (thing.isEnabled() && thing.isRunning()) {
            	try {
                    thing.activatePropertyBindings();
            	} 
            	catch (Exception ex) {
                    _logger.error("Error Activating Bindings for : {}", thing.getName());
            	    throw ex;
            	}
            }
        }
    }

    /**
     * Deactivate All Property Bindings
     *
     * @throws Exception
     */
    public void deactivateAllPropertyBindings() throws Exception {
        // Mirrors activateAllPropertyBindings: the first failure is logged and rethrown, and the
        // remaining Things are not processed.
        for (RootEntity entity : getEntityCollection().values()) {
            Thing thing = (Thing)entity;
            if (thing.isEnabled() && thing.isRunning()) {
            	try {
                    thing.deactivatePropertyBindings();
            	} 
            	catch (Exception ex) {
                    _logger.error("Error Deactivating Bindings for : {}", thing.getName());
            	    throw ex;
            	}
            }
        }
    }

    /**
     * Update The Thing Identifier
     *
     * @param thing         The Thing To Update
     * @param oldIdentifier The Old Thing Identifier To Replace
     * @throws Exception
     */
    public void updateIdentifier(Thing thing, String oldIdentifier) throws Exception {
        // The old identifier key is removed unconditionally, whatever name it maps to, and then
        // the new one is registered.
        if (StringUtilities.isNonEmpty(oldIdentifier)) {
            _identifierCache.remove('*' + oldIdentifier);
        }

        // On a duplicate, the old key is already gone, so a caller that catches the exception
        // finds neither identifier registered for this Thing.
        if (StringUtilities.isNonEmpty(thing.getIdentifier())) {
            if (_identifierCache.containsKey('*' + thing.getIdentifier())) {
                throw new Exception("Duplicate Thing Identifiers Detected for " + thing.getName() +
                        " and " + _identifierCache.get('*' + thing.getIdentifier()));
            }
            else {
                _identifierCache.put('*' + thing.getIdentifier(), thing.getName());
            }
        }
    }
    /**
     * Remove A Thing Identifier
     *
     * @param thing         The Thing With The Identifier To Remove
     */
    private void removeIdentifier(Thing thing) {
        // Removes the key regardless of which name it maps to.
        if (StringUtilities.isNonEmpty(thing.getIdentifier())) {
            _identifierCache.remove('*' + thing.getIdentifier());
        }
    }

    /**
     * Insert A Thing Identifier
     *
     * @param thing The Thing To Insert
     * @throws Exception
     */
    private void insertIdentifier(Thing thing) throws Exception {
        // Things whose identifier isNonEmpty rejects are not registered. A key that is already
        // present throws, even when it maps to this same Thing's name.
        if (StringUtilities.isNonEmpty(thing.getIdentifier())) {
            if (_identifierCache.containsKey('*' + thing.getIdentifier())) {
                throw new Exception("Duplicate Thing Identifiers Detected for " + thing.getName() +
                        " and " + _identifierCache.get('*' + thing.getIdentifier()));
            }
            else {
                _identifierCache.put('*' + thing.getIdentifier(), thing.getName());
            }
        }
    }

    public PersistentPropertyDataProcessor getPersistentPropertyDataProcessor() {
        return persistentPropertyDataProcessor;
    }

    /**
     * When migrating from versions before the new format of data table custom indexes, the old format will be ignored.
     * Therefore, such indexes need to be re-indexed in order for search on custom index to continue working for older version
     * that used unique index.
     *
     * @throws Exception
     */
    private void reindexDataTableCustomIndexes(Collection<RootEntity> collection) throws Exception {

        // Walks the manager's own collection and reindexes DataTables whose persistence provider
        // resolves to one of the three named provider packages.
        for (RootEntity e : getEntityCollection().values()) {
            if (e instanceof DataTableThing) {
                DataTableThing dataTable = (DataTableThing) e;
                String ppName = dataTable.getPersistenceProviderName();
                if (ppName != null) {
                    PersistenceProvider p = PersistenceProviderManager.getInstance().getEntityDirect(ppName);
                    // A provider name that does not resolve gives a null package name, which fails
                    // all three comparisons, so the table is skipped.
                    String pppName = (p != null) ? p.getPersistenceProviderPackageName() : null;

                    // Only the MSSQL, Azure SQL and H2 persistence provider packages are reindexed.
                    if (!"MssqlPersistenceProviderPackage".equals(pppName)
                            && !"AzuresqlPersistenceProviderPackage".equals(pppName)
                            && !"H2PersistenceProviderPackage".equals(pppName)) {
                        continue;
                    }

                    // Tables without an engine are passed over silently.
                    DataTableServiceProvider sp = dataTable.getEngine();
                    if (sp != null) {
                        sp.reindex();
                        _logger.debug("Reindexed a data table custom indexes: {}", dataTable.getName());
                    }
                }
            }
        }

        _logger.debug("Completed migrating data table indexes.");
    }

    /**
     * Migrate the entries of non-system DataTables and Streams whose data shapes have password fields.
     *
     * @param systemInformation      This will contain the productVersion value, platformVersion
     * @param persist                Should the value migrated be persisted
     */
    private void migratePrePPBData(ValueCollection systemInformation, boolean persist) {

        // Only non-system DataTables and Streams whose data shape has password fields are
        // migrated. Their entries are read back with MIGRATE_PASSWORDS and written again.
        for (RootEntity rootEntity : getEntityCollection().values()) {
            if (!rootEntity.isSystemObject()) {
                if (rootEntity instanceof DataTableThing) {
                    final DataTableThing dataTable = (DataTableThing) rootEntity;
                    try {
                        final DataShapeDefinition actualDsd = dataTable.getDataShape();
                        if (!DataMigrationProcessor.getInstance().hasPasswordFields(actualDsd)) {
                            continue;
                        }

                        // Iterate on the entries with the password migration option and write them back.
                        final IDataEntryCloseableIterator<DataTableEntry> it = dataTable.getEntryIterator(new SerializationOptions(new SerializationOption[]{SerializationOptions.ImportOption.MIGRATE_PASSWORDS}));
                        // A failing entry is logged with its ID and skipped, so the rest of the
                        // table is still migrated.
                        while (it.hasNext()) {
                            DataTableEntry entry = null;
                            try {
                                entry = it.next();
                                // Table entries are updated directly through the engine.
                                dataTable.getEngine().updateEntry(entry);
                            } catch (Exception e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Failed to migrate DataTableEntry=" + dataTable.getName());
                                if (entry != null) {
                                    sb.append(" entryId=" + entry.getID());
                                }
                                _logger.error(sb.toString());
                                LogUtilities.logExceptionDetails(this.getClass(), e);
                            }
                        }
                        // Reached only when the loop ends normally; an exception thrown outside
                        // the per-entry catch goes to the outer catch and skips the rest of that
                        // entity.
                        it.close();
                    } catch (Exception e) {
                        _logger.error("Failed to migrate DataTable : {}", dataTable.getName());
                        LogUtilities.logExceptionDetails(this.getClass(), e);
                    }
                } else if (rootEntity instanceof StreamThing) {
                    final StreamThing stream = (StreamThing) rootEntity;
                    try {
                        final DataShapeDefinition actualDsd = stream.getDataShape();
                        // Streams follow the same pattern as DataTables, with the same
                        // password-field check.
                        if (!DataMigrationProcessor.getInstance().hasPasswordFields(actualDsd)) {
                            continue;
                        }

                        // Iterate on the entries with the password migration option and queue them for update.
                        final IDataEntryCloseableIterator<StreamEntry> it = stream.getEntryIterator(new Timespan(null, null), new SerializationOptions(new SerializationOption[]{SerializationOptions.ImportOption.MIGRATE_PASSWORDS}));
                        while (it.hasNext()) {
                            StreamEntry entry = null;
                            try {
                                entry = it.next();
                                // Stream entries are queued for update under their own ID instead
                                // of being written directly.
                                stream.getEngine().queueEntryForUpdate(entry, entry.getID());
                            } catch (Exception e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Failed to migrate StreamEntry=" + stream.getName());
                                if (entry != null) {
                                    sb.append(" entryId=" + entry.getID());
                                }
                                _logger.error(sb.toString());
                                LogUtilities.logExceptionDetails(this.getClass(), e);
                            }
                        }
                        it.close();
                    } catch (Exception e) {
                        _logger.error("Failed to migrate Stream : {}", stream.getName());
                        LogUtilities.logExceptionDetails(this.getClass(), e);
                    }
                }
            } else {
                _logger.debug("Not migrating system object : " + rootEntity.getName());
            }
        }
    }

    /**
     * Check Thing property definitions and see if any persistent one has type of PASSWORD or INFOTABLE.  Migrate if found.
     *
     */
    private void migratePrePPBProperties(ValueCollection systemInformation) throws Exception {

        // One options object with MIGRATE_PASSWORDS is shared by every Thing's read.
        SerializationOptions options = new SerializationOptions(new SerializationOption[]{SerializationOptions.ImportOption.MIGRATE_PASSWORDS});
        // Unlike the data migration, any exception here ends the whole property migration for all
        // remaining Things.
        for (RootEntity entity : getEntityCollection().values()) {
            Thing thing = (Thing) entity;
            PropertyDefinitionCollection allDefinitions = thing.getInstancePropertyDefinitions();
            EnumSet<BaseTypes> migratableTypes = EnumSet.of(BaseTypes.PASSWORD, BaseTypes.INFOTABLE);
            // Keyed by property name; Collectors.toMap throws if two definitions share a name.
            Map<String, PropertyDefinition> migratables = allDefinitions.values().stream()                                      //get current property definitions, even includes sys props
                    .filter(d -> d.isPersistent() && migratableTypes.contains(d.getBaseType()))  //properties with PASSWORD or INFOTABLE base type and are persistent
                    .collect(Collectors.toMap(PropertyDefinition::getName, Function.identity()));
            // Things with no persistent PASSWORD or INFOTABLE property make no provider calls.
            if (migratables.isEmpty()) {
                continue;  //nothing to migrate
            }
            String entityId = entity.getID();
            IPersistencePropertyProvider provider = PlatformSubsystem.getDefaultPropertyProvider();
            // Values are read through the default property provider in the form the migration
            // option expects.
            Map<String, PersistencePropertyEntry> entries = provider.getPropertiesVTQForImport(entityId,
                    new HashSet(migratables.values()), options);
            // The result map is keyed by property name, so migratables.get finds the definition to
            // write with; properties the provider did not return are not written.
            for (String name : entries.keySet()) {
                PersistencePropertyEntry entry = entries.get(name);
                provider.setPropertyVTQ(entityId,
                        migratables.get(name), //get new property definition, and below write using this against new format
                        (IPrimitiveType) entry.getValue(), entry.getTime(), entry.getQuality(), true);
            }
        }
    }

    /**
     * Migrate any Things with PASSWORD base types.
     * @param systemInformation
     * @param persist
     * @throws Exception
     */
    public void migrate(ValueCollection systemInformation, boolean persist) throws Exception {
        // Both flags default to false, so a migration is skipped unless its Version check ran and
        // reported that the old format is in use.
        boolean migratePPB = false;
        boolean migrateDTCustomIndexData = false;

        // An IllegalArgumentException leaves any flag not yet computed at false. If the first
        // check succeeds and the second throws, only password migration can still run.
        try {
            migratePPB = !Version.isProtectedPasswordBasetypeSupported(systemInformation);
            migrateDTCustomIndexData = !Version.isDataTableCustomIndexDataInNewFormatSupported(systemInformation);
        } catch (IllegalArgumentException e) {
        }

        // DataTable re-indexing
        if (migrateDTCustomIndexData) {
            // Reindexing runs before password migration when both are needed.
            reindexDataTableCustomIndexes(getEntityCollection().values());
        }

        // Table and stream data are migrated before Thing properties.
        if (migratePPB) {
            // This method will migrate pre-PPB data for DataTables/Streams
            migratePrePPBData(systemInformation, persist);

            // This will migrate the persistent PASSWORD and INFOTABLE thing properties
            migratePrePPBProperties(systemInformation);
        }
    }

    /**
     * The counters are replaced instead of reset, the last values are zeroed, and the rate window
     * restarts now; the histograms keep their history.
     */
    public void resetPerformanceMetrics() {
        this.queryPropertyHistoryCounter = new AtomicLong(0);
        this.queryPropertyHistoryLastExecutionTime = 0;
        this.queryPropertyHistoryLastRowCount  = 0;
        this.queryNamedPropertyHistoryCounter = new AtomicLong(0);
        this.queryNamedPropertyHistoryLastRowCount = 0;
        this.queryNamedPropertyHistoryLastExecutionTime = 0;
        this.resetInitializationTime();
    }

    /**
     * The method name must be exactly one of the two case labels. Any other value records nothing,
     * and a null time or row count throws when it is unboxed.
     */
    public void incrementMetricValues(String method, Long  executionTime, Long numberOfRowsReturned) {
        switch (method) {
            case "QueryPropertyHistory" :
                queryPropertyHistoryCounter.incrementAndGet();
                queryPropertyHistoryExecutionTime.update(executionTime);
                queryPropertyHistoryMediumRowCount.update(numberOfRowsReturned);
                setQueryPropertyHistoryLastExecutionTime(executionTime);
                setQueryPropertyHistoryLastRowCount(numberOfRowsReturned);
                break;
            case "QueryNamedPropertyHistory" :
                queryNamedPropertyHistoryCounter.incrementAndGet();
                queryNamedPropertyHistoryExecutionTime.update(executionTime);
                queryNamedPropertyHistoryMediumRowCount.update(numberOfRowsReturned);
                setQueryNamedPropertyHistoryLastExecutionTime(executionTime);
                setQueryNamedPropertyHistoryLastRowCount(numberOfRowsReturned);
                break;
            default:
        }
    }

    /**
     * Reads the metrics collected under the value stream processing subsystem's simple name,
     * mapped by that subsystem's mapper.
     */
    public InfoTable getPerformanceMetrics() {
        return MetricCollector.getMetrics(
                new ValueStreamProcessingSubsystemMetricMapper(),
                "Platform.Core.Subsystems",
                ValueStreamProcessingSubsystem.class.getSimpleName());
    }

    /**
     * This method will perform the steps necessary right before inserting a new entity into the collection as part of creating a
     * an entity as part of a patch import.
     *
     * @param entity The entity that is about to be inserted into the collection
     */
    @Override
    protected void handlePrePatchInsertEntity(RootEntity entity) throws  Exception {
        // The entity is new to the system, so it is initialized and started here
        Thing thing = (Thing) entity;
        // The identifier is registered first, so a duplicate throws before initialize or start
        // runs.
        this.insertIdentifier(thing);
        // Initialize and start both run with PATCH_CREATE. If initialize disables the Thing,
        // startThing skips it.
        initializeThing(thing, ContextType.PATCH_CREATE);
        startThing(thing, ContextType.PATCH_CREATE);
    }

    /**
     * Reprocess all things.
     */
    public void reprocessAllThings(){
        // Runs sequentially over the whole collection; an exception from any Thing ends the pass.
        getEntityCollection().values().stream().map(entity -> (Thing) entity).
                forEach(Thing::reprocess);
    }

    /**
     * Static, so it can be used without the manager instance.
     */
    public static void auditThingEnabledChange(String thingName, boolean enabled) {
        ValueCollection messageArgs = new ValueCollection();
        messageArgs.put("name",new StringPrimitive(thingName));

        String messageKey = enabled ? AUDIT_THING_ENABLED_KEY : AUDIT_THING_DISABLED_KEY;
        // An entry is written only when the audit subsystem allows this category and key.
        if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.Lifecycle",messageKey)) {
            AuditEntry entry = new AuditEntry("audit.AuditCategory.Lifecycle",messageKey,messageArgs);
            AuditSubsystem.getSubsystemInstance().insertAudit(entry);
        }
    }

    /**
     * The limit that createThing applies to non-persistent creations.
     */
    public void setMaxObjectCount(int maxObjectCount) {
        this._maxObjectCount = maxObjectCount;
    }

    /**
     * Does nothing when not clustered. Otherwise it spins on acquire until the cluster permit is
     * taken. If another node has issued ids beyond localChangeID, they are replayed first so this
     * node's view is current before it writes.
     */
    public void addEphemeralThingChangeLog(List<Tuple3<String,String,String>> changes) {
        if (clustered) {
            while(!ephemeralThingChangePermit.acquire());
            try {
                // For example, shared id 9 and local id 7 means changes 8 and 9 from other nodes
                // are applied before this batch gets id 10.
                if (lastEphemeralThingChangeLogId.get() > localChangeID.get()) {
                    replayEphemeralThingChangeCache();
                }
                // The local monitor keeps a concurrent replay in this JVM from reading
                // localChangeID while it is being advanced.
                synchronized (localChangeID) {
                    // Incremented only while the permit is held, so each batch in the cluster gets
                    // a unique, consecutive id.
                    long newChangeId = lastEphemeralThingChangeLogId.incrementAndGet();
                    ephemeralThingsChangeLog.put(newChangeId, changes);
                    localChangeID.set(newChangeId);
                    // Tuples whose operation is neither ADD nor REMOVE are stored in the log but
                    // leave the snapshot unchanged.
                    for (Tuple3<String,String,String> ephemeralThingChange : changes) {
                        if (ephemeralThingChange._3.equals(ephemeralThingOperation.ADD.toString())) {
                            ephemeralThingsCache.put(ephemeralThingChange._2,ephemeralThingChange);
                        } else if (ephemeralThingChange._3.equals(ephemeralThingOperation.REMOVE.toString())) {
                            ephemeralThingsCache.remove(ephemeralThingChange._2);
                        }
                    }
                    _logger.debug("Setting change Id to {} on {}", newChangeId, PlatformSettings.getInstance().getPlatformId());
                }
            } finally {
                // The permit is released even when the replay or a cache write throws.
                ephemeralThingChangePermit.release();
            }
        }
    }

    /**
     * Builds the ids from localChangeID + 1 up to the shared counter and replays them, timed by
     * replayEphemeralTimer. For example, local 5 and shared 8 gives {6, 7, 8}. It returns true if
     * at least one batch was found, and it takes only the local monitor, not the permit.
     */
    public boolean replayEphemeralThingChangeCache() {
        boolean changed = false;
        if (clustered) {
            synchronized (localChangeID) {
                Set<Long> changeIds = new HashSet<>();
                long currentLocalChangeId = localChangeID.get();
                long lastChangeId = lastEphemeralThingChangeLogId.get();
                // Equal ids mean nothing is new, so no timer sample is recorded.
                if (currentLocalChangeId != lastChangeId) {
                    for (long l = currentLocalChangeId + 1; l <= lastChangeId; l++) {
                        changeIds.add(l);
                    }
                    Timer.Context replayEphemeralTimerContext = replayEphemeralTimer.time();
                    try {
                        changed = replayEphemeralThings (changeIds, currentLocalChangeId, lastChangeId);
                    } finally {
                        replayEphemeralTimerContext.stop();
                    }
                }
            }
        }
        return changed;
    }

    private boolean replayEphemeralThings (Set<Long> changeIds, long currentLocalChangeId, long lastChangeId) {
        boolean changed = false;

        // All batches are fetched in one getAll call and then applied in id order.
        Map<Long, List<Tuple3<String,String,String>>> changeMap = ephemeralThingsChangeLog.getAll(changeIds);
        for (Long changeId = currentLocalChangeId + 1; changeId <= lastChangeId; changeId++) {
            List<Tuple3<String,String,String>> changes = changeMap.get(changeId);
            // A missing batch in the middle is skipped for good. A missing final batch ends the
            // replay without advancing localChangeID past the previous id, so the next call
            // retries it.
            if (changes == null) {
                if (changeId == lastChangeId) {
                    _logger.warn("Attempted to sync change id {}, but didn't find the associated Change Log record. Will attempt to Retry.", changeId);
                    return changed;
                }
                _logger.warn("Attempted to sync change id {}, but there is no Change Log record in the cache. Skipping the change.", changeId);
                continue;
            }
            _logger.debug("Replaying ephemeral thing change Id {}", changeId);
            changed = true;
            for (Tuple3<String,String,String> changeTuple : changes) {
                try {
                    // An operation name that valueOf rejects throws, and the catch below logs it.
                    if (ephemeralThingOperation.valueOf(changeTuple._3).equals(ephemeralThingOperation.ADD)) {
                        // ADD creates the Thing from its template with the name passed in both
                        // name slots and false as the last argument, then enables and activates
                        // it.
                        Thing gatewayThing = ThingTemplateUtilities.createThingFromTemplate(changeTuple._1, changeTuple._2, changeTuple._2, false);
                        gatewayThing.setEnabled(true);
                        gatewayThing.activate();
                    } else if (ephemeralThingOperation.valueOf(changeTuple._3).equals(ephemeralThingOperation.REMOVE)) {
                        Thing thing = ThingUtilities.findThingDirect(changeTuple._2);
                        // REMOVE deletes only a Thing that is found directly and is transient;
                        // other Things with that name are left alone.
                        if (thing != null && thing.isTransient()) {
                            _logger.info("Removing transient thing [name: {}]", thing.getName());
                            ThingManager.getInstance().removeTransientThing(thing);
                        }
                    } else {
                        _logger.warn("Unsupported operation [type: {}] encountered while replaying ephemeral thing change log from cache", changeTuple._3);
                    }
                } catch (Exception ex) {
                    _logger.error("Unable to replay ephemeral thing change cache for changeId:{}, GatewayName:{}, GatewayType:{}.",changeId,changeTuple._1, changeTuple._2, ex);
                } finally {
                    // Runs in finally, so localChangeID advances after each tuple even when the
                    // tuple failed.
                    localChangeID.set(changeId);
                }
            }
        }
        return changed;
    }

    /**
     * Rebuilds this node's ephemeral Things from the snapshot cache, once per process.
     */
    public void populateEphemeralThingsFromSharedCache() {
        if (clustered) {
            // A nonzero localChangeID means replay or populate has already run, so the method
            // returns without doing anything.
            if (localChangeID.get() > 0) {
                _logger.warn("Ephemeral thing state is already populated.");
                return;
            }
            while(!ephemeralThingChangePermit.acquire());
            // Holding the permit stops other nodes from appending while the snapshot is being
            // read.
            try {
                synchronized (localChangeID) {
                    Iterator<Cache.Entry<String,Tuple3<String,String,String>>> ephemeralThingCacheIterator = ephemeralThingsCache.iterator();
                    _logger.info("Populating Ephemeral Things from cache...");
                    while (ephemeralThingCacheIterator.hasNext()) {
                        Tuple3<String,String,String> changeTuple = ephemeralThingCacheIterator.next().getValue();
                        // Each snapshot entry is created from its template, enabled and activated;
                        // a failure is logged and the loop goes on.
                        if (changeTuple != null) {
                            try {
                                _logger.debug("Populating Ephemeral Thing {}", changeTuple._2);
                                Thing gatewayThing = ThingTemplateUtilities.createThingFromTemplate(changeTuple._1, changeTuple._2, changeTuple._2, false);
                                gatewayThing.setEnabled(true);
                                gatewayThing.activate();
                            } catch (Exception ex) {
                                _logger.error("Cannot create ephemeral thing {} with template {} from cache.", changeTuple._2, changeTuple._1, ex);
                            }
                        }
                    }
                }
            } finally {
                // localChangeID jumps to the shared counter even if some creations failed, so
                // later replays apply only changes issued after this snapshot.
                localChangeID.set(lastEphemeralThingChangeLogId.get());
                ephemeralThingChangePermit.release();
            }
        }
    }

    /**
     * When the processor is running, one DELETE message per persistent property is queued, and the
     * method waits on each in turn for up to queueTimeout seconds. With 3 properties, the waits
     * can add up to 180 s.
     */
    private void queuePersistentPropertiesDeletion(Thing existingThing) throws Exception{

        if(getPersistentPropertyDataProcessor().isRunning()){
            //Queue the persistent properties to the persistent property queue
            List<PersistentPropertyStreamEntryMessage> streamMessages = new ArrayList<>();
            queuePersistentPropertiesToStream(existingThing, streamMessages);
            for(PersistentPropertyStreamEntryMessage streamMessage : streamMessages){
                streamMessage.waitForCompletion(queueTimeout, TimeUnit.SECONDS);
            }
        }
        else {
            //Perform a bulk deletion operation
            getPropertyProvider().deletePropertiesVTQById(existingThing.getID());
        }
    }

    /**
     * Appends to the list it is given and returns that same list.
     */
    private List<PersistentPropertyStreamEntryMessage> queuePersistentPropertiesToStream(Thing existingThing, List<PersistentPropertyStreamEntryMessage> streamMessages) {

        //Queue the persistent properties to the persistent property queue
        PropertyDefinitionCollection definitions = existingThing.getInstancePropertyDefinitions();
        definitions.values().stream().filter(PropertyDefinition::isPersistent).forEach(property -> {
            // Each DELETE entry carries the Thing's name and ID, the property definition and a new
            // empty VTQ.
            PersistentPropertyEntry
                    persistentPropertyEntry = new PersistentPropertyEntry(existingThing.getName(), existingThing.getID(), property, new VTQ(), true);
            PersistentPropertyStreamEntryMessage streamEntryMessage = new PersistentPropertyStreamEntryMessage(persistentPropertyEntry, PersistentPropertyStreamEntryMessage.OperationType.DELETE);
            getPersistentPropertyDataProcessor().queueEntry(streamEntryMessage);
            streamMessages.add(streamEntryMessage);
        });

        return streamMessages;
    }

    /**
     * Only Things with an ID are handled. Cached values for all persistent properties are fetched
     * in one call, then an UPDATE is queued for each persistent property whose value is non-null.
     */
    public void writePropertyDefinitions(Thing thing){
        // Queue the persistent property values for storage
        // We need to make sure the Thing has an ID first.
        if (thing.hasID()) {
            PropertyDefinitionCollection definitions = thing.getInstancePropertyDefinitions();
            Set<String> props = definitions.values().stream().filter(PropertyDefinition::isPersistent)
                    .map(PropertyDefinition::getName).collect(Collectors.toSet());
            // The cache is read once for the whole set instead of once per property.
            Map<String, VTQ> prefetchValues = thing.getPropertyValuesInCache(props);
            for (PropertyDefinition propertyDefinition : definitions.values()) {
                if(propertyDefinition.isPersistent()) {
                    //Get the property value from thing cache
                    VTQ propVTQ = prefetchValues.get(propertyDefinition.getName());
                    //If the property value is not available and the property is indexed, use the default value
                    if(propVTQ == null && propertyDefinition.isIndexed()){
                        // An indexed property with no cached value is still written, using its
                        // declared default or else the default for its base type. Non-indexed
                        // properties with no cached value are not queued.
                        propVTQ = VTQ.forDefault(propertyDefinition.hasDefaultValue() ? propertyDefinition.getDefaultValue(): BaseTypes.GetDefault(propertyDefinition.getBaseType()));
                    }
                    if(propVTQ != null && propVTQ.getValue() != null) {
                        // Each queued entry gets a new VTQ copied from the cached value, time and
                        // quality.
                        PersistentPropertyEntry persistentPropertyEntry =
                                new PersistentPropertyEntry(thing.getName(),
                                        thing.getID(), propertyDefinition, new VTQ(propVTQ.getValue(), propVTQ.getTime(), propVTQ.getQuality()), false);
                        ThingManager.getInstance().getPersistentPropertyDataProcessor().
                                queueEntry(new PersistentPropertyStreamEntryMessage(persistentPropertyEntry, PersistentPropertyStreamEntryMessage.OperationType.UPDATE));
                    }
                }
            }
        }
    }
}
