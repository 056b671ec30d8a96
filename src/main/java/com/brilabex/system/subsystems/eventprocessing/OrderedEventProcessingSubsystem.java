/*
 * Runs reporting evaluations for remote things through a pool that keeps each thing's events in
 * submission order. initializeSubsystem reads four non-negative settings, registers gauges, then
 * builds or reconfigures the static engine. The engine owns the executor, its work queue, the
 * per-entity future map and the counters. report filters things by strategy, wraps a connect or
 * disconnect in a ReportingEvaluation and hands it to the engine keyed by the thing; if the pool
 * rejects it, the thing is marked not reporting instead. The executor looks up the current pool
 * through getCurrentExecutor, so tasks waiting behind older events run on whichever pool is
 * installed when they start.
 */
package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.common.utils.ApproximatelyBoundedLinkedTransferQueue;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.things.connected.reportable.Reportable;
import com.brilabex.things.connected.reportable.ReportingEvaluation;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Subsystem to maintain Reporting event ordering
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(name = OrderedEventProcessingSubsystem.ORDERED_EVENT_QUEUE_SETTINGS, description = "Ordered Event Queue Processing Settings",
                        dataShape = @BrilabexDataShapeDefinition( fields = {
                                @BrilabexFieldDefinition(name = "minimumThreadPoolSize", description = "Minimum number of threads allocated to the ordered event processing thread pool", baseType = "NUMBER", aspects={"defaultValue:16", "friendlyName:Min threads allocated to ordered event processing pool"}, ordinal = 0),
                                @BrilabexFieldDefinition(name = "maximumThreadPoolSize", description = "Maximum number of threads allocated to the ordered event processing thread pool", baseType = "NUMBER", aspects={"defaultValue:500", "friendlyName:Max threads allocated to ordered event processing pool"}, ordinal = 1),
                                @BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of event entries waiting for an executor before adding an additional worker", baseType = "NUMBER", aspects={"defaultValue:200000", "friendlyName:Max Queue Entries Before Adding New Working Thread"}, ordinal = 2),
                                @BrilabexFieldDefinition(name = OrderedEventProcessingSubsystem.MAXWAITSIZE_PARAMETER, description = "Maximum number of event entries waiting for previous events on a topic before new events rejected", baseType = "NUMBER", aspects={"defaultValue:200000", "friendlyName:Max Blocked Tasks to Guarantee In-Order Execution"}, ordinal = 3)
                        })
                )
        }
)
public class OrderedEventProcessingSubsystem extends Subsystem implements UnStoppableSubsystem {

    // Table name read by getAndValidateConfigSetting; it must match the table declared in the
    // annotation above.
    final static String ORDERED_EVENT_QUEUE_SETTINGS = "EventQueueProcessorSettings";
    final static String MAXWAITSIZE_PARAMETER = "maximumWaitListSize";
    
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(OrderedEventProcessingSubsystem.class);
    private static final int DEFAULT_MIN_POOL_SIZE = 16;
    private static final int DEFAULT_MAX_POOL_SIZE = 500;
    // Idle keep-alive for threads above the core size; it is passed with TimeUnit.MINUTES when the
    // pool is built.
    private static final long DEFAULT_THREAD_LIFE = 600; // minutes
    private static final int DEFAULT_MAX_QUEUE_SIZE = 200000;
    private static final int DEFAULT_MAX_WAIT_SIZE = 200000;
    
    // These start at the defaults and are overwritten one at a time in initializeSubsystem, so if
    // a later read throws, settings read before it keep their configured values and the rest keep
    // these defaults.
    private int minPoolSize = DEFAULT_MIN_POOL_SIZE;
    private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    private int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
    private int maxWaitSize = DEFAULT_MAX_WAIT_SIZE;
    
    // Static, so the executor, future map and counters outlive any one subsystem instance and
    // survive reinitialization; the gauges and getCurrentExecutor read it directly.
    private static final OrderedEventProcessingEngine orderedEventProcessingEngine = new OrderedEventProcessingEngine();
    
    private static final SubsystemSingleton<OrderedEventProcessingSubsystem> singleton = new SubsystemSingleton<>(OrderedEventProcessingSubsystem.class);

    public static OrderedEventProcessingSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    // Order matters: settings load first so initializeExecutor gets the final sizes, and gauges
    // are registered before the pool exists, which is why each pool gauge reports 0 while the pool
    // is null.
    @Override
    public void initializeSubsystem() {
        try {
            minPoolSize = this.getAndValidateConfigSetting("minimumThreadPoolSize", DEFAULT_MIN_POOL_SIZE); 
            maxPoolSize  = this.getAndValidateConfigSetting("maximumThreadPoolSize", DEFAULT_MAX_POOL_SIZE);
            maxQueueSize = this.getAndValidateConfigSetting("maximumQueueSize", DEFAULT_MAX_QUEUE_SIZE);
            maxWaitSize = this.getAndValidateConfigSetting("maximumWaitListSize", DEFAULT_MAX_WAIT_SIZE);
        }
        catch (RuntimeException eParameters) {
            LOG.error("Unable to Initialize Event Queue Processor Parameters (loading defaults): {}", eParameters);
        }
        
        registerMetrics();
        
        orderedEventProcessingEngine.initializeExecutor(maxQueueSize, minPoolSize, maxPoolSize, maxWaitSize);
    }
    
    // Rejects only negative values: a configured -5 for minimumThreadPoolSize logs a warning and
    // yields 16, while 0 is returned as is.
    private int getAndValidateConfigSetting(String configName, int defaultValue) {
        int val = getIntegerConfigurationSetting(ORDERED_EVENT_QUEUE_SETTINGS, configName );
        if (val < 0) {
            LOG.warn("Invalid {} Value: {}.  Using Default {}", configName, val, defaultValue );
            return defaultValue;
        }
        return val;
    }

    private OrderedThreadPoolExecutor getWorkerPool() {
        return orderedEventProcessingEngine.workerPool;
    }

    // Each pool gauge goes through getSubsystemInstance and getWorkerPool at read time rather than
    // capturing the pool, so after initializeExecutor replaces the pool the gauges report the new
    // one. The four counters come from the engine and are not tied to any one pool.
    private void registerMetrics() {
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_CORE_POOL_SIZE, ()->(getSubsystemInstance().getWorkerPool() == null) ? 0 : getSubsystemInstance().getWorkerPool().getCorePoolSize());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_MAX_POOL_SIZE, ()->(getSubsystemInstance().getWorkerPool() == null) ? 0 : getSubsystemInstance().getWorkerPool().getMaximumPoolSize());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_CURRENT_POOL_SIZE, ()->(getSubsystemInstance().getWorkerPool() == null) ? 0 : getSubsystemInstance().getWorkerPool().getPoolSize());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_ACTIVE_THREADS, ()->(getSubsystemInstance().getWorkerPool() == null) ? 0 : getSubsystemInstance().getWorkerPool().getActiveCount());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_QUEUE_SIZE, ()->(getSubsystemInstance().getWorkerPool() == null) ? 0 : getSubsystemInstance().getWorkerPool().getQueue().size());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_LARGEST_POOL_SIZE, ()->(getSubsystemInstance().getWorkerPool() == null) ? 0 : getSubsystemInstance().getWorkerPool().getLargestPoolSize());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_TASK_COUNT, ()-> orderedEventProcessingEngine.totalSubmittedTasksCount.get());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_COMPLETED_TASK_COUNT, ()-> orderedEventProcessingEngine.totalCompletedTasksCount.get());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_BLOCKED_TASK_COUNT, ()-> orderedEventProcessingEngine.totalBlockedTasksCount.get());
        MetricsStateManager.registerGauge(MetricInfo.ORDERED_EVENT_PROCESSING_REJECTED_TASK_COUNT, ()-> orderedEventProcessingEngine.totalRejectedTasksCount.get());
    }

    @Override
    protected void resetSubsystemPerformanceMetrics() {
        orderedEventProcessingEngine.resetPerformanceMetrics();
    }

    // Things that need no reporting evaluation are dropped. The connection-based strategy runs on
    // the caller's thread, bypassing the ordered pool, and its failures are logged and swallowed;
    // every other strategy is queued.
    public void report(RemoteThing thing, boolean isConnected) {
        if (!Reportable.shouldEvaluateReporting(thing)) {
            return;
        }
        String myStrategyThingName =  thing.getStringConfigurationSetting("ReportingConfiguration", "reportingStrategy");
        if("ReportingByConnection".equals(myStrategyThingName)){
            try {
               Reportable.handleReportingUpdate(thing, isConnected);
            } catch (Exception e) {
                LOG.warn("Suppressing exception while handling direct Reporting update for default Reporting Strategy", e);
            }
            return;
        }

        // Disconnects are ignored for the Axeda polling strategy
        if("AxedaPollingStrategy".equals(myStrategyThingName)){
            if(!isConnected){
                return;
            }
        }
        
        // Single-row table with one boolean isBound column that carries the connection state as
        // the event payload.
        InfoTable eventData = new InfoTable();
        eventData.addField(new FieldDefinition("isBound", BaseTypes.BOOLEAN));
        ValueCollection values = new ValueCollection();
        values.put("isBound", new BooleanPrimitive(isConnected));
        eventData.addRow(values);
        
        // Captures the caller's security context now, because the evaluation runs later on a pool
        // thread.
        Runnable eval = new ReportingEvaluation(thing, "BindingEvent", DateTime.now(), thing.getName(), "isConnected", eventData, ThreadLocalContext.getSecurityContext());

        try {
            // Keyed by the thing, so evaluations for the same thing run one after another in
            // arrival order while different things run in parallel.
            orderedEventProcessingEngine.trySubmit(eval, new EntityReference(thing));
        }catch(RejectedExecutionException rejectedException) {
            LOG.warn("Unable to process Reporting change event on {} due to heavy load", thing.getName());
            // Under rejection the event is dropped, so the thing is marked not reporting rather
            // than left in a state that may not match its connection.
            try {
                Reportable.handleReportingUpdate(thing, false);
            } catch (Exception e) {
                LOG.error("Caught exception while trying to mark {} not reporting: {}", thing.getName(), e.getMessage());
            }
         }
    }

    
    // Supplier given to each new pool; chained tasks call it just before they run, so they land on
    // the current pool even if the pool they were submitted to has been transitioned.
    public static OrderedThreadPoolExecutor getCurrentExecutor(){
        return orderedEventProcessingEngine.workerPool;
    }
    
    // Holds one executor at a time, plus state shared across executor replacements: the futures
    // map keeps per-entity ordering, and the blocked counter keeps its balance when
    // initializeExecutor swaps pools.
    static class OrderedEventProcessingEngine {
        
        private final ConcurrentHashMap<EntityReference, CompletableFuture<?>> futures = new ConcurrentHashMap<>();
        /**
         * Volatile because report, the gauges and the executor supplier read it from other threads
         * while initializeExecutor may replace it.
         */
        private volatile OrderedThreadPoolExecutor workerPool;
        private ApproximatelyBoundedLinkedTransferQueue<Runnable> workQueue;
        private final AtomicLong totalBlockedTasksCount = new AtomicLong();
        private final AtomicLong totalSubmittedTasksCount = new AtomicLong();
        private final AtomicLong totalCompletedTasksCount = new AtomicLong();
        private final AtomicLong totalRejectedTasksCount = new AtomicLong();
        /**
         * Attached with thenApply, so it runs only when a task completes normally; failed tasks
         * are not counted as completed.
         */
        private final Function<Object, Void> callbackOnSuccessfulTask = new Function<Object, Void>(){
            @Override
            public Void apply(Object t) {
                totalCompletedTasksCount.incrementAndGet();
                return null;
            }
        };
        
        /**
         * Synchronized so two reinitializations cannot both replace the pool. A new queue and pool
         * are built on the first call or when the queue size changes, and the old pool is
         * transitioned: it stops taking new work at once, while its waiting chains move to the new
         * pool through the supplier. If only the pool sizes or wait limit changed, the existing
         * pool is adjusted in place.
         */
        private synchronized void initializeExecutor(int maxQueueSize, int minPoolSize, int maxPoolSize, int maxWaitSize) {
            boolean completeInit = true;
            if(workQueue == null || workerPool == null || maxQueueSize != workQueue.getMaxQueueSize() ) {
                workQueue = new ApproximatelyBoundedLinkedTransferQueue<>(maxQueueSize);
            } else {
                if(maxQueueSize == workQueue.getMaxQueueSize()) {
                    completeInit = false;
                }
            }
            if(!completeInit) {
                // ThreadPoolExecutor rejects a core size above the maximum, so when the new
                // minimum exceeds the current maximum, the maximum is raised first: with current
                // max 500, new min 600 and new max 800, max becomes 800 and then core becomes 600.
                // Otherwise core is set first, so a lowered maximum does not fall below the old
                // core.
                if(minPoolSize > workerPool.getMaximumPoolSize()) {
                    workerPool.setMaximumPoolSize(maxPoolSize);
                    workerPool.setCorePoolSize(minPoolSize);
                } else {
                    workerPool.setCorePoolSize(minPoolSize);
                    workerPool.setMaximumPoolSize(maxPoolSize);
                }
                // The new limit is checked on later submissions; tasks already waiting are not
                // rechecked.
                workerPool.setBlockedTaskLimit(maxWaitSize);
            }else {
                if(workerPool != null){
                    workerPool.transition();
                }
                // Passes the engine's own futures map and blocked counter, so entities with work
                // pending on the old pool keep their ordering and the blocked count carries over.
                workerPool = new OrderedThreadPoolExecutor("ReportingEventProcessor", minPoolSize, maxPoolSize, 
                        DEFAULT_THREAD_LIFE, TimeUnit.MINUTES, workQueue, maxWaitSize, futures, totalBlockedTasksCount, OrderedEventProcessingSubsystem::getCurrentExecutor);
            }
        }

        /**
         * The cast holds because the keyed submit returns the CompletableFuture it stores. The
         * submitted count rises only after submit returns, so a rejected task counts only as
         * rejected; the exception is rethrown for report to handle.
         */
        private void trySubmit(Runnable eventTask, EntityReference thing) throws RejectedExecutionException {
            try {
                ((CompletableFuture<?>)workerPool.submit(eventTask, thing)).thenApply(callbackOnSuccessfulTask);
                totalSubmittedTasksCount.incrementAndGet();
            } catch (RejectedExecutionException e) {
                totalRejectedTasksCount.incrementAndGet();
                throw e;
            }
        }

        /**
         * Starts from the pool's own metrics and overwrites the rows named submitedTaskCount and
         * completedTaskCount with the engine's counters, which span pool replacements. Other rows
         * pass through unchanged, and a rejectedTaskCount row is appended.
         */
        private InfoTable getPerformanceMetrics() throws Exception {
            InfoTable metrics = workerPool.getBrilabexMetrics();
            for(ValueCollection vc : metrics.getRows()) {
                String key = vc.getStringValue("name");
                switch (key) {
                case "submitedTaskCount":
                    vc.SetNumberValue("value",  new NumberPrimitive((Number) Long.valueOf(totalSubmittedTasksCount.get())));
                    break;
                case "completedTaskCount":
                    vc.SetNumberValue("value", new NumberPrimitive((Number) Long.valueOf(totalCompletedTasksCount.get())));
                    break;
                default:
                    break;
                }
            }
            metrics.addRow(BrilabexMetric.create("rejectedTaskCount", "Number of events got rejected", totalRejectedTasksCount.get()));
            return metrics;
        }

        /**
         * The blocked counter is left alone: it counts tasks that are waiting now, and each one is
         * decremented when it proceeds, so zeroing it while tasks wait would drive it below the
         * true count.
         */
        private void resetPerformanceMetrics() {
            workerPool.resetBrilabexMetrics();
            totalSubmittedTasksCount.set(0);
            totalCompletedTasksCount.set(0);
            totalRejectedTasksCount.set(0);
        }
    }
}
