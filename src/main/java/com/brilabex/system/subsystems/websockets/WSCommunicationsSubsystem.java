/*
 * Runs the platform's websocket communication subsystem. It wraps one process-wide
 * DispatchingServerCommunicationModule, which is created lazily and shared by every instance, and
 * a scheduled thread pool that runs asynchronous edge service calls. initializeSubsystem reads the
 * configuration only when the subsystem is enabled, and it sets the pool size that startSubsystem
 * later uses, so initialization has to run before start. The dispatch methods need the pool that
 * exists only between startSubsystem and stopSubsystem. Administrator-only services query, list,
 * close and log endpoint sessions and read or set the communication log level, and two gauges
 * report websocket and bound Thing counts.
 */
package com.brilabex.system.subsystems.websockets;

import com.codahale.metrics.Gauge;
import com.google.common.collect.Lists;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.modules.EndpointNotFoundException;
import com.brilabex.communications.platform.modules.DispatchingServerCommunicationModule;
import com.brilabex.communications.server.endpoints.EndpointBindingRegistry;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogType;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.CachedGaugeMap;
import com.brilabex.metrics.DerivativeGaugeMapValue;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.LogManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.IConnectedDevice;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.Args;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares four configuration tables for the subsystem. CommonConfigTable,
 * EdgeDispatcherConfigTable and BindProtectionConfigTable are single-row, and
 * ClientEndpointsConfigTable holds one row per client endpoint. Within this class only
 * requestTimeout and maximumThreadPoolSize are read directly. The whole collection is handed to
 * the server module's initialize, so any other fields are consumed there.
 */
@BrilabexConfigurationTableDefinitions(
   tables = {
      @BrilabexConfigurationTableDefinition(
         name = "CommonConfigTable",
         description = "Websocket Communication Settings",
         isMultiRow = false,
         dataShape = @BrilabexDataShapeDefinition(
            fields = {
               @BrilabexFieldDefinition(
                  name = "idleSessionTimeout",
                  description = "idle timeout for a server connection (secs)",
                  baseType = "INTEGER",
                  aspects = {
                     "defaultValue:60",
                     "friendlyName:Idle Connection Timeout (sec)"
                  },
                  ordinal = 0
               ),
               @BrilabexFieldDefinition(
                  name = "idlePingRate",
                  description = "rate (secs) that a client endpoint will ping if connection is idle",
                  baseType = "INTEGER",
                  aspects = {
                     "defaultValue:45",
                     "friendlyName:Idle Ping Rate (secs)"
                  },
                  ordinal = 1
               ),
               @BrilabexFieldDefinition(
                  name = "authTimeout",
                  description = "time to wait for an auth message",
                  baseType = "INTEGER",
                  aspects = {
                     "defaultValue:15",
                     "friendlyName:Amount of time to wait for authentication message (secs)"
                  },
                  ordinal = 5
               ),
               @BrilabexFieldDefinition(
                  name = "requestTimeout",
                  description = "time to wait for a response message",
                  baseType = "INTEGER",
                  aspects = {
                     "defaultValue:30",
                     "friendlyName:Amount of time a request will wait for the response message before timing out (secs)"
                  },
                  ordinal = 6
               ),
               @BrilabexFieldDefinition(
                  name = "pingAfterSend",
                  description = "whether or not to send a ping after sending a message or tunnel traffic",
                  baseType = "BOOLEAN",
                  aspects = {
                     "defaultValue:false",
                     "friendlyName:Ping after send"
                  },
                  ordinal = 7
               )
            }
         )
      ),
      @BrilabexConfigurationTableDefinition(
         name = "ClientEndpointsConfigTable",
         description = "Client Endpoints",
         isMultiRow = true,
         dataShape = @BrilabexDataShapeDefinition(
            fields = {
               @BrilabexFieldDefinition(name = "name", description = "endpoint name", baseType = "STRING", aspects = {"friendlyName:Endpoint Name"}, ordinal = 0),
               @BrilabexFieldDefinition(name = "uri", description = "endpoint URI", baseType = "STRING", aspects = {"friendlyName:Endpoint URI"}, ordinal = 1),
               @BrilabexFieldDefinition(
                  name = "maxConnections",
                  description = "max connections endpoint will create",
                  baseType = "INTEGER",
                  aspects = {"defaultValue:1", "friendlyName:Max Endpoint Connections"},
                  ordinal = 2
               ),
               @BrilabexFieldDefinition(
                  name = "idlePingRate",
                  description = "rate (secs) that this client endpoint will ping if connection is idle",
                  baseType = "INTEGER",
                  aspects = {
                     "defaultValue:45",
                     "friendlyName:Idle Ping Rate (secs)"
                  },
                  ordinal = 3
               ),
               @BrilabexFieldDefinition(
                  name = "appKey",
                  description = "Application key",
                  baseType = "PASSWORD",
                  aspects = {"friendlyName:Application Key"},
                  ordinal = 4
               )
            }
         )
      ),
      @BrilabexConfigurationTableDefinition(
         name = "EdgeDispatcherConfigTable",
         description = "Asynchronous edge dispatching configuration",
         isMultiRow = false,
         dataShape = @BrilabexDataShapeDefinition(
            fields = {
               @BrilabexFieldDefinition(
                  name = "maximumThreadPoolSize",
                  description = "Maximum number of threads allocated to asynchronous dispatching",
                  baseType = "NUMBER",
                  aspects = {
                     "defaultValue:10",
                     "friendlyName:Max Thread Count"
                  },
                  ordinal = 0
               )
            }
         )
      ),
      @BrilabexConfigurationTableDefinition(
         name = "BindProtectionConfigTable",
         description = "Bind protection configuration",
         isMultiRow = false,
         dataShape = @BrilabexDataShapeDefinition(
            fields = {
               @BrilabexFieldDefinition(
                  name = "BindProtectionPolicy",
                  description = "Strategy used to resolve a new binding when it already exists on another endpoint",
                  baseType = "STRING",
                  aspects = {
                     "defaultValue:FIRST_IN_WINS",
                     "friendlyName:Bind Protection Policy",
                     "selectOptions:FIRST_IN_WINS:First in wins|LAST_IN_WINS:Last in wins"
                  },
                  ordinal = 1
               )
            }
         )
      )
   }
)
public final class WSCommunicationsSubsystem extends Subsystem {
   // General subsystem logger, used for shutdown messages, skipped endpoints and manual-close
   // warnings.
   private static final Logger LOG = LoggerFactory.getLogger(WSCommunicationsSubsystem.class);
   // Communication logger obtained from LogUtilities. LogEndpoints checks its DEBUG level.
   private static final Logger COMMUNICATION_LOGGER = LogUtilities.getInstance().getCommunicationLogger(WSCommunicationsSubsystem.class);
   // Shared by every thread factory instance and never reset. The first pool thread is named
   // WsCommunication-1, and numbering continues across stop and start cycles.
   private static AtomicInteger lastThreadID = new AtomicInteger();
   private static final String THREAD_NAME_PREFIX = "WsCommunication";
   private static final String ENDPOINT_SESSION = "CommunicationEndpointSession";
   private static final String LOG_ENDPOINT_DEBUG_LEVEL_WARN = "LogEndpoints requires CommunicationLogger DEBUG level enablement";
   protected static final String ENDPOINT_AUDIT_KEY = "audit.Endpoint.closed";
   // Process-wide module, null until getGlobalCommunicationsModule first runs and never cleared
   // afterwards.
   private static DispatchingServerCommunicationModule globalCommunicationsModule = null;

   // Lazily creates the shared module on the first call and returns that same object on every
   // later call. The method is synchronized so that two threads arriving together cannot each
   // build a module. Because the constructor stores this result in serverModule, the services
   // below that call this method reach the same module as getServerModule().
   protected static synchronized DispatchingServerCommunicationModule getGlobalCommunicationsModule() {
      if (globalCommunicationsModule == null) {
         globalCommunicationsModule = new DispatchingServerCommunicationModule();
      }

      return globalCommunicationsModule;
   }

   // Set once in the constructor from the process-wide module.
   private DispatchingServerCommunicationModule serverModule;
   // Null before startSubsystem and again after stopSubsystem. IsLocalRunning treats a null pool
   // as not running.
   private ScheduledThreadPoolExecutor dispatcher;
   // Core size of the dispatch pool, read during initialization. It stays 0 if the subsystem is
   // not enabled.
   private int threadCount;
   // Response wait in seconds, defaulting to 30 when the setting is absent. It stays 0 if
   // initialization skipped it because the subsystem is disabled.
   private int requestTimeout;

   public DispatchingServerCommunicationModule getServerModule() {
      return this.serverModule;
   }

   public WSCommunicationsSubsystem() {
      this.serverModule = getGlobalCommunicationsModule();
   }

   // Holds the single instance that getSubsystemInstance returns. The gauges use it to reach the
   // subsystem.
   private static final SubsystemSingleton<WSCommunicationsSubsystem> singleton = new SubsystemSingleton<WSCommunicationsSubsystem>(WSCommunicationsSubsystem.class);

   public static WSCommunicationsSubsystem getSubsystemInstance() {
      return singleton.getInstance();
   }

   @Override
   protected void initializeSubsystem() throws Exception {
      // The configuration is fetched even when the subsystem is disabled, but only the enabled
      // branch uses it.
      ConfigurationTableCollection configuration = this.getConfigurationData();
      if(this.isEnabled()) {
         // The module receives the full configuration collection before the two settings this
         // class keeps are read.
         this.getServerModule().initialize(configuration);
         // Falls back to 30 if CommonConfigTable has no requestTimeout value.
         this.requestTimeout = this.getIntegerConfigurationSettingWithDefault("CommonConfigTable", "requestTimeout", 30);
         // No fallback is supplied here, unlike requestTimeout. The NUMBER field
         // maximumThreadPoolSize is read as an integer and becomes the core size of the pool built
         // in startSubsystem.
         this.threadCount = this.getIntegerConfigurationSetting("EdgeDispatcherConfigTable", "maximumThreadPoolSize");
         // Gauges are registered only for an enabled subsystem, so a disabled one publishes no
         // websocket metrics.
         this.registerMetrics();
      }

   }

   // Each gauge looks up the subsystem through getSubsystemInstance at sampling time rather than
   // capturing this instance.
   private void registerMetrics() {
      MetricsStateManager.registerGauge(MetricInfo.WS_COMMUNICATIONS_ACTIVE_WEBSOCKETS, () -> {
         return getSubsystemInstance().getServerModule().getActiveWebsockets();
      });
      // One CachedGaugeMap wraps a single getRemoteThingCount computation. The two derivative
      // gauges below share it, and each picks its own entry by registered metric name.
      Gauge<Map<String, Number>> mapGauge = new CachedGaugeMap<>(() -> {
         return getSubsystemInstance().getRemoteThingCount();
      });
      MetricsStateManager.registerGauge(MetricInfo.WS_COMMUNICATIONS_BOUND_THING_COUNT, new DerivativeGaugeMapValue<>(mapGauge, MetricInfo.WS_COMMUNICATIONS_BOUND_THING_COUNT.getRegisteredName()));
      MetricsStateManager.registerGauge(MetricInfo.WS_COMMUNICATIONS_UNBOUND_THING_COUNT, new DerivativeGaugeMapValue<>(mapGauge, MetricInfo.WS_COMMUNICATIONS_UNBOUND_THING_COUNT.getRegisteredName()));
   }

   // Walks every bound name in the registry and resolves it to a Thing. A name with no Thing
   // counts as unbound, and an IConnectedDevice that reports connected counts as bound. A Thing
   // that exists but is disconnected, or is not a connected device, counts in neither total. For
   // example, with bindings A (no Thing), B (connected device) and C (disconnected device), the
   // result is bound 1 and unbound 1.
   private Map<String, Number> getRemoteThingCount() {
      EndpointBindingRegistry registry = this.getServerModule().getEndpointBindingRegistry();
      ThingManager manager = ThingManager.getInstance();
      int boundCount = 0;
      int unboundCount = 0;
      Iterator<String> bindingIterator = registry.getBoundNames().iterator();

      while(bindingIterator.hasNext()) {
         String binding = bindingIterator.next();
         Thing thing = manager.getEntityDirect(binding);
         if(thing == null) {
            ++unboundCount;
         } else if(thing instanceof IConnectedDevice && ((IConnectedDevice)thing).isConnected()) {
            ++boundCount;
         }
      }

      // Keys are the registered metric names, which are exactly the keys the two derivative gauges
      // extract.
      Map<String, Number> remoteThingCountsMap = new HashMap<>();
      remoteThingCountsMap.put(MetricInfo.WS_COMMUNICATIONS_BOUND_THING_COUNT.getRegisteredName(), boundCount);
      remoteThingCountsMap.put(MetricInfo.WS_COMMUNICATIONS_UNBOUND_THING_COUNT.getRegisteredName(), unboundCount);
      return remoteThingCountsMap;
   }

   // Seconds a request waits for its response. The value is 0 if read before initialization or on
   // a disabled subsystem.
   public int getRequestTimeout() {
      return this.requestTimeout;
   }

   protected void startSubsystem(ContextType ctx) throws Exception {
      // The server module is started before the pool exists, so the pool is created only after the
      // module's start returns without throwing.
      this.getServerModule().start();
      // The pool's core size is the configured thread count, and threads come from
      // WsCommunicationThreadFactory, so they are daemon threads with numbered names.
      this.dispatcher = new ScheduledThreadPoolExecutor(this.threadCount, new WsCommunicationThreadFactory());
   }

   protected void stopSubsystem(ContextType ctx) throws Exception {
      // The module is stopped first, and then the pool is shut down with standard log messages.
      // Tasks already scheduled are subject to the shutdown utility's handling.
      this.getServerModule().stop();
      ExecutorServiceUtilities.attemptShutdown(this.dispatcher).logDefaultMessages(LOG, "WsCommunication");
      // Clearing the field makes IsLocalRunning report false until the next start.
      this.dispatcher = null;
   }

   public Boolean IsLocalRunning() throws Exception {
      // Running requires both the base subsystem check and a live dispatch pool.
      return super.IsLocalRunning() && this.dispatcher != null;
   }

   // Intentionally does nothing; this subsystem keeps no resettable performance counters of its
   // own.
   protected void resetSubsystemPerformanceMetrics() {
   }

   // Schedules the task on the dispatch pool and returns its Future, which yields the task's
   // InfoTable once the delay has passed. The dispatcher is non-null only between startSubsystem
   // and stopSubsystem, so calls must fall inside that window.
   public Future<InfoTable> dispatchAsyncServiceCall(AsyncServiceTask task, long delay, TimeUnit unit) {
      return this.dispatcher.schedule(task, delay, unit);
   }

   public void dispatchAsyncServiceRun(Runnable task, long delay, TimeUnit unit) {
      // Null task or unit is rejected up front with an IllegalArgumentException from Args.notNull,
      // before reaching the pool.
      Args.notNull(task, "Runnable task can not be null.");
      Args.notNull(unit, "TimeUnit unit can not be null.");
      // The returned ScheduledFuture is not kept, so callers cannot cancel or observe this run.
      // The same started-pool precondition applies as for dispatchAsyncServiceCall.
      this.dispatcher.schedule(task, delay, unit);
   }

   @BrilabexServiceDefinition(
      name = "SetCommunicationLogLevel",
      description = "set CommunicationLog level",
      category = "Communication"
   )
   public void SetCommunicationLogLevel(@BrilabexServiceParameter(
      name = "level",
      description = "Communication Level",
      baseType = "STRING"
   ) String level) throws Exception {
      // Resolves the CommunicationLog entity by its LogType name and passes the level string
      // through unchanged.
      try {
         LogManager.getInstance().getEntityDirect(LogType.CommunicationLog.name()).SetLogLevel(level);
      } catch (Exception e) {
         // Any failure, such as a missing log entity or a rejected level, becomes a generic
         // Exception naming the requested level. The original exception is not attached as the
         // cause.
         String errorMsg = String.format("error trying to set CommunicationLog level [level: %s]", new Object[]{level});
         throw new Exception(errorMsg);
      }
   }

   @BrilabexServiceDefinition(
      name = "GetCommunicationLogLevel",
      description = "get current CommunicationLog level",
      category = "Communication"
   )
   @BrilabexServiceResult(
      name = "result",
      description = "current CommunicationLogLevel",
      baseType = "STRING"
   )
   public String GetCommunicationLogLevel() throws Exception {
      // Reads the level straight from the CommunicationLog entity. Unlike the session services, it
      // runs no administrator check.
      return LogManager.getInstance().getEntityDirect(LogType.CommunicationLog.name()).getLogLevel();
   }

   @BrilabexServiceDefinition(
      name = "QueryEndpointSessions",
      description = "Queries all the current Endpoint Sessions",
      category = "Communication"
   )
   @BrilabexServiceResult(
      name = "result",
      description = "Returns INFOTABLE of the Endpoint Sessions",
      baseType = "INFOTABLE",
      aspects = {"dataShape:CommunicationEndpointSession"}
   )
   public InfoTable QueryEndpointSessions(@BrilabexServiceParameter(
   name = "authenticationType",
   description = "The AuthenticationType, as: AUTH_BRILABEX_APPKEY, AUTH_BRILABEX_BASIC, OTHER (likely a custom com.brilabex.security.authentication.SecurityClaimsAuthenticator), UNKNOWN",
   baseType = "STRING"
) String authenticationType,
                                          @BrilabexServiceParameter(
      name = "appKeyName",
      description = "The name of the appKey being used for authentication, if there is one.",
      baseType = "APPLICATIONKEYNAME"
   ) String appKeyName,
                                          @BrilabexServiceParameter(
      name = "userName",
      description = "The username being used for authentication, if there is one.",
      baseType = "USERNAME"
   ) String userName,
                                          @BrilabexServiceParameter(
      name = "startedBefore",
      description = "Sessions started before date",
      baseType = "DATETIME"
   ) DateTime startedBefore,
                                          @BrilabexServiceParameter(
      name = "startedAfter",
      description = "Sessions started after date",
      baseType = "DATETIME"
   ) DateTime startedAfter,
                                          @BrilabexServiceParameter(
      name = "lastUsedBefore",
      description = "Any sessions most recently active before this date, excluding pings",
      baseType = "DATETIME"
   ) DateTime lastUsedBefore,
                                          @BrilabexServiceParameter(
      name = "lastUsedAfter",
      description = "Any sessions most recently active after this date, excluding pings",
      baseType = "DATETIME"
   ) DateTime lastUsedAfter,
                                          @BrilabexServiceParameter(
      name = "hasBoundThings",
      description = "If the session has Things bound",
      baseType = "BOOLEAN"
   ) Boolean hasBoundThings,
                                          @BrilabexServiceParameter(
                                             name = "hasMultipleConnections",
                                             description = "If the session has multiple websocket connections",
                                             baseType = "BOOLEAN"
                                          ) Boolean hasMultipleConnections, @BrilabexServiceParameter(
      name = "maxItems",
      description = "The maximum number of items to return, default 500",
      baseType = "NUMBER",
      aspects = {"defaultValue:500"}
   ) Double maxItems) throws Exception {
      // Only administrative accounts may list sessions. verifyAdmin throws a forbidden-status
      // InvalidRequestException otherwise.
      this.verifyAdmin();
      // A null, zero or negative maxItems leaves the limit at 500. A positive value is truncated
      // toward zero, so 12.7 becomes 12, and 0.5 becomes 0 because it passes the > 0 test.
      int max = 500;
      if(maxItems != null && maxItems.doubleValue() > 0.0D) {
         max = maxItems.intValue();
      }

      // All filters and the limit go to the shared module. Which filters apply and how nulls are
      // treated is decided there.
      Set<UUID> endpoints = getGlobalCommunicationsModule().queryEndpoints(authenticationType, appKeyName, userName, startedBefore, startedAfter, lastUsedBefore, lastUsedAfter, hasBoundThings, hasMultipleConnections, max);
      // Rows follow the CommunicationEndpointSession data shape, and each row is the module's
      // display form of one endpoint.
      InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("CommunicationEndpointSession");
      Iterator<UUID> endpointIterator = endpoints.iterator();

      while(endpointIterator.hasNext()) {
         UUID endpointId = endpointIterator.next();
         result.addRow(getGlobalCommunicationsModule().getEndpointInfoForDisplay(endpointId));
      }

      return result;
   }

   @BrilabexServiceDefinition(
      name = "GetBoundThingsForEndpoint",
      description = "Queries all the Things associated with an Endpoint Session",
      category = "Communication"
   )
   @BrilabexServiceResult(
      name = "result",
      description = "Returns INFOTABLE of the Things associated with the Session",
      baseType = "INFOTABLE",
      aspects = {"dataShape:EntityList"}
   )
   public InfoTable GetBoundThingsForEndpoint(@BrilabexServiceParameter(
      name = "endpointId",
      description = "The Endpoint's endpointId to query",
      baseType = "GUID"
   ) String endpointId) throws Exception {
      // Administrator-only, like the other session services.
      this.verifyAdmin();
      if(StringUtilities.isNullOrEmpty(endpointId)) {
         // A null or empty id is rejected with a bad-request status before any lookup. A non-empty
         // string that is not a UUID makes UUID.fromString throw IllegalArgumentException.
         throw new InvalidRequestException("endpointId cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
      } else {
         // Binding names currently recorded in the registry for this endpoint. Each one becomes
         // one EntityList row.
         Set<String> bindings = getGlobalCommunicationsModule().getEndpointBindingRegistry().getEndpointBindings(UUID.fromString(endpointId));
         InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
         Iterator<String> bindingIterator = bindings.iterator();

         while(bindingIterator.hasNext()) {
            String bindingId = bindingIterator.next();
            // Binding ids are mapped through getActualThingName before lookup, so the row shows
            // the Thing's own name, or the mapped name when no Thing exists, rather than the raw
            // binding id.
            Thing thing = ThingUtilities.findThing(ThingUtilities.getActualThingName(bindingId));
            ValueCollection vc = new ValueCollection();
            vc.SetStringValue("name", thing != null ? thing.getName() : ThingUtilities.getActualThingName(bindingId));
            // Description is blank for a binding whose mapped name matches no Thing.
            vc.SetStringValue("description", thing != null ? thing.getDescription() : "");
            result.addRow(vc);
         }

         return result;
      }
   }

   @BrilabexServiceDefinition(
      name = "CloseEndpointSessions",
      description = "Closes Endpoint Sessions based on the parameters (same as QueryEndpointSessions, but includes endpointId). Requires at least one parameter to be set.",
      category = "Communication"
   )
   @BrilabexServiceResult(
      name = "result",
      description = "Returns number of Sessions closed",
      baseType = "NUMBER"
   )
   public Double CloseEndpointSessions(@BrilabexServiceParameter(
   name = "authenticationType",
   description = "The AuthenticationType, as: AUTH_BRILABEX_APPKEY, AUTH_BRILABEX_BASIC, OTHER (likely a custom com.brilabex.security.authentication.SecurityClaimsAuthenticator), UNKNOWN",
   baseType = "STRING"
) String authenticationType,
                                            @BrilabexServiceParameter(
      name = "appKeyName",
      description = "The name of the appKey being used for authentication, if there is one.",
      baseType = "APPLICATIONKEYNAME"
   ) String appKeyName,
                                            @BrilabexServiceParameter(
      name = "userName",
      description = "The username being used for authentication, if there is one.",
      baseType = "USERNAME"
   ) String userName,
                                            @BrilabexServiceParameter(
      name = "startedBefore",
      description = "Sessions started before date",
      baseType = "DATETIME"
   ) DateTime startedBefore,
                                            @BrilabexServiceParameter(
      name = "startedAfter",
      description = "Sessions started after date",
      baseType = "DATETIME"
   ) DateTime startedAfter,
                                            @BrilabexServiceParameter(
      name = "lastUsedBefore",
      description = "Any sessions most recently active before this date, excluding pings",
      baseType = "DATETIME"
   ) DateTime lastUsedBefore,
                                            @BrilabexServiceParameter(
      name = "lastUsedAfter",
      description = "Any sessions most recently active after this date, excluding pings",
      baseType = "DATETIME"
   ) DateTime lastUsedAfter,
                                            @BrilabexServiceParameter(
      name = "hasBoundThings",
      description = "If the session has Things bound",
      baseType = "BOOLEAN"
   ) Boolean hasBoundThings,
                                            @BrilabexServiceParameter(
                                               name = "hasMultipleConnections",
                                               description = "If the session has multiple connections",
                                               baseType = "BOOLEAN"
                                            ) Boolean hasMultipleConnections, @BrilabexServiceParameter(
      name = "endpointId",
      description = "The Endpoint's endpointId to query. Must be the only parameter if included.",
      baseType = "GUID"
   ) String endpointId, @BrilabexServiceParameter(
      name = "maxItems",
      description = "The maximum number of items to return, default 500",
      baseType = "NUMBER",
      aspects = {"defaultValue:500"}
   ) Double maxItems) throws Exception {
      // Requires an administrative account before any filter or id is examined.
      this.verifyAdmin();
      // Same limit rule as QueryEndpointSessions: null or non-positive means 500, and positive
      // values are truncated to int.
      int max = 500;
      if(maxItems != null && maxItems.doubleValue() > 0.0D) {
         max = maxItems.intValue();
      }

      Set<UUID> endpointUUIDs;
      // This branch runs only when every filter is unset, meaning blank strings and null dates and
      // flags. The endpointId then becomes the sole selector.
      if(!StringUtilities.isNonEmpty(authenticationType) && !StringUtilities.isNonEmpty(appKeyName) && !StringUtilities.isNonEmpty(userName) && startedBefore == null && startedAfter == null && lastUsedBefore == null && lastUsedAfter == null && hasBoundThings == null && hasMultipleConnections == null) {
         if(!StringUtilities.isNonEmpty(endpointId)) {
            // Calling with no filters and no endpointId is refused, so the service never closes
            // sessions without a selector.
            throw new InvalidRequestException("Must set at least one search parameter. If endpointId is set, it must be the only parameter.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
         }

         // Leading and trailing spaces are trimmed before parsing, and a malformed id raises
         // IllegalArgumentException from UUID.fromString.
         UUID endpoint = UUID.fromString(endpointId.trim());
         // The returned endpoint is discarded. Because this call sits outside the loop's try, any
         // exception from the lookup, including EndpointNotFoundException, reaches the caller
         // instead of being logged and skipped.
         getGlobalCommunicationsModule().lookupEndpointByGlobalId(endpoint);
         // A one-element immutable set holding the same parsed id, which the shared closing loop
         // below iterates.
         endpointUUIDs = Collections.singleton(UUID.fromString(endpointId.trim()));
      } else {
         if(StringUtilities.isNonEmpty(endpointId)) {
            // Mixing endpointId with any filter is rejected, which keeps the two selection modes
            // exclusive.
            throw new InvalidRequestException("If endpointId is set, it must be the only parameter.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
         }

         // Filter-based selection is capped at max sessions, exactly as in QueryEndpointSessions.
         endpointUUIDs = getGlobalCommunicationsModule().queryEndpoints(authenticationType, appKeyName, userName, startedBefore, startedAfter, lastUsedBefore, lastUsedAfter, hasBoundThings, hasMultipleConnections, max);
      }

      // A null or empty selection returns 0 without touching thread-local context or writing audit
      // entries.
      if(endpointUUIDs != null && !endpointUUIDs.isEmpty()) {
         int closedCount = 0;
         // Both thread-local stacks are snapshotted before any endpoint is closed. The finally
         // block uses these snapshots to rebuild either stack if it is empty by then, because the
         // audit step below reads the caller's security context.
         List<SecurityContext> backupSecurityContext = this.backupSecurityContext();
         List<INamedObject> backupMeContext = this.backupMeContext();
         // A set removes duplicate binding names, so a binding reported by several closed
         // endpoints is logged and audited only once.
         Set<String> closedBindings = new HashSet<>();

         try {
            Iterator<UUID> endpointIterator = endpointUUIDs.iterator();

            while(endpointIterator.hasNext()) {
               UUID endpoint = endpointIterator.next();

               try {
                  // Looked up again per endpoint, so an endpoint that disappeared after selection
                  // is skipped by the catch below rather than failing the whole call.
                  CommunicationEndpoint communicationEndpoint = getGlobalCommunicationsModule().lookupEndpointByGlobalId(endpoint);
                  // Bindings are read before close(), so the set holds the names the endpoint had
                  // while still open.
                  Set<String> bindings = getGlobalCommunicationsModule().getEndpointBindingRegistry().getEndpointBindings(endpoint);
                  communicationEndpoint.close();
                  closedBindings.addAll(bindings);
                  // Counted only after close() returns without an EndpointNotFoundException.
                  ++closedCount;
               } catch (EndpointNotFoundException e) {
                  // A missing endpoint is logged at debug level and excluded from both the count
                  // and the audited bindings. The remaining endpoints are still processed.
                  LOG.debug("Could not find WebSocket Endpoint with id {} to close. This was probably caused because the websocket already closed naturally", endpoint.toString(), e);
               }
            }
         } finally {
            // Contexts are restored before the audit loop, because that loop reads the current
            // security context's name for the log line and the audit arguments.
            this.restoreSecurityContext(backupSecurityContext);
            this.restoreMeContext(backupMeContext);
            // Runs in finally, so bindings collected before an unexpected exception are still
            // logged and audited.
            Iterator<String> bindingIterator = closedBindings.iterator();

            while(bindingIterator.hasNext()) {
               String bindingName = bindingIterator.next();
               LOG.warn("Endpoint to {} manually closed by user: {}", bindingName, ThreadLocalContext.getSecurityContext().getName());
               ValueCollection messageArgs = new ValueCollection();
               messageArgs.SetStringValue("name", bindingName);
               messageArgs.SetStringValue("username", ThreadLocalContext.getSecurityContext().getName());
               // The warning is always logged, but an audit record is written only when the audit
               // subsystem allows this category and key.
               if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.DeviceCommunication", "audit.Endpoint.closed")) {
                  AuditEntry audit = new AuditEntry("audit.AuditCategory.DeviceCommunication", "audit.Endpoint.closed", messageArgs);
                  AuditSubsystem.getSubsystemInstance().insertAudit(audit);
               }
            }
         }

         // Returns how many endpoints were actually closed, which can be fewer than the number
         // selected.
         return (double)closedCount;
      } else {
         return Double.valueOf(0.0D);
      }
   }

   @BrilabexServiceDefinition(
      name = "LogEndpoints",
      description = "Write all internal CommunicationEndpoint maps and caches to the log",
      category = "Communication",
      isPrivate = true
   )
   @BrilabexServiceResult(
      name = "result",
      description = "",
      baseType = "NOTHING"
   )
   public void LogEndpoints() throws Exception {
      // Administrator-only, matching the other endpoint services.
      this.verifyAdmin();
      // Only warns and does not stop. The module's dump is still requested, and its debug output
      // is suppressed unless DEBUG is enabled.
      if(!COMMUNICATION_LOGGER.isDebugEnabled()) {
         COMMUNICATION_LOGGER.warn("LogEndpoints requires CommunicationLogger DEBUG level enablement");
      }

      getGlobalCommunicationsModule().logEndpoints();
   }

   // Pops every security context by calling clearSecurityContext until none is left, collecting
   // them top first. It reverses the list to bottom first and sets them back in that order, so the
   // thread's stack ends as it began. For example, a stack of A under B yields [B, A], reversed to
   // [A, B], and A then B are set again. The bottom-first list it returns can be replayed by
   // restoreSecurityContext.
   private List<SecurityContext> backupSecurityContext() {
      List<SecurityContext> backupSecurityContext = new ArrayList<>();
      while(ThreadLocalContext.getSecurityContext() != null) {
         backupSecurityContext.add(ThreadLocalContext.clearSecurityContext());
      }

      backupSecurityContext = Lists.reverse(backupSecurityContext);
      backupSecurityContext.forEach(ThreadLocalContext::setSecurityContext);
      return backupSecurityContext;
   }

   // Same technique for the me-context stack: pop until empty, reverse to bottom-first order, push
   // back in that order, and return the list so restoreMeContext can rebuild the stack later.
   private List<INamedObject> backupMeContext() {
      List<INamedObject> backupMeContext = new ArrayList<>();
      while(ThreadLocalContext.getMeContext() != null) {
         backupMeContext.add(ThreadLocalContext.popMeContext());
      }

      backupMeContext = Lists.reverse(backupMeContext);
      backupMeContext.forEach(ThreadLocalContext::pushMeContext);
      return backupMeContext;
   }

   // Replays the saved contexts bottom first, but only when the thread has no security context
   // left. A stack that is still populated is left untouched, so contexts are never pushed twice.
   private void restoreSecurityContext(List<SecurityContext> securityContextList) {
      if(ThreadLocalContext.getSecurityContext() == null) {
         securityContextList.forEach(ThreadLocalContext::setSecurityContext);
      }

   }

   // Rebuilds the me-context stack from the saved bottom-first list only if it is now empty.
   private void restoreMeContext(List<INamedObject> meContextList) {
      if(ThreadLocalContext.getMeContext() == null) {
         meContextList.forEach(ThreadLocalContext::pushMeContext);
      }

   }

   // Reads the caller's security context from the thread, so a context must be present. A
   // non-administrative account gets an InvalidRequestException with a forbidden status.
   private void verifyAdmin() throws InvalidRequestException {
      if(!ThreadLocalContext.getSecurityContext().isAdministrativeAccount()) {
         throw new InvalidRequestException("User must be an Administrator to execute this Service", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
      }
   }

   // Supplies threads for the dispatch pool.
   static class WsCommunicationThreadFactory implements ThreadFactory {
      public WsCommunicationThreadFactory() {
      }

      public Thread newThread(Runnable runnable) {
         Thread thread = new Thread(runnable);
         // Names come from the shared static counter, so every pool thread in the process gets a
         // distinct number.
         thread.setName("WsCommunication-" + WSCommunicationsSubsystem.lastThreadID.incrementAndGet());
         // Daemon threads do not keep the JVM alive if the pool is never shut down.
         thread.setDaemon(true);
         return thread;
      }
   }
}
