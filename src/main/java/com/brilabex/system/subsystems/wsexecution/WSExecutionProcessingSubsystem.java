package com.brilabex.system.subsystems.wsexecution;

import ch.qos.logback.classic.Level;

import com.brilabex.common.utils.ApproximatelyBoundedLinkedTransferQueue;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.communications.platform.security.BrilabexSessionCacheEntry;
import com.brilabex.communications.server.endpoints.PlatformAlwaysOnEndpoint;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.sdk.api.protocol.message.Request;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.wsexecution.processor.RequestMessageHandler;
import com.brilabex.system.subsystems.wsexecution.processor.WSExecutionInstance;
import com.brilabex.webservices.context.WSExecutionContext;

import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * WSExecutionProcessingSubsystem is responsible for managing the thread pool that runs
 * web service execution requests and asynchronous request handlers.
 */

@BrilabexConfigurationTableDefinitions(tables = {
        @BrilabexConfigurationTableDefinition(name = WSExecutionProcessingSubsystem.EXECUTION_PROCESSOR_SETTINGS,
                description = "Execution Processor Settings",
                isMultiRow = false,
                dataShape = @BrilabexDataShapeDefinition(fields = {
                        @BrilabexFieldDefinition(name = "minimumThreadPoolSize", description = "Minimum number of threads allocated to the execution processing thread pool", baseType = "NUMBER", aspects = {"defaultValue:100", "friendlyName:Min threads allocated to execution processing pool"}, ordinal = 0),
                        @BrilabexFieldDefinition(name = "maximumThreadPoolSize", description = "Maximum number of threads allocated to the execution processing thread pool", baseType = "NUMBER", aspects = {"defaultValue:1000", "friendlyName:Max threads allocated to execution processing pool"}, ordinal = 1),
                        @BrilabexFieldDefinition(name = "maximumQueueSize",      description = "Maximum number of messages to queue before adding an additional worker thread to the pool", baseType = "NUMBER", aspects = {"defaultValue:100000", "friendlyName:Max Queue Entries Before Adding New Working Thread"}, ordinal = 2),
                        @BrilabexFieldDefinition(name = "maximumThreadLife",     description = "How long idle threads should remain in the pool in seconds", baseType = "NUMBER", aspects = {"defaultValue:600000", "friendlyName:Idle Thread Timeout (sec)"}, ordinal = 3)
                })
        )
})
public final class WSExecutionProcessingSubsystem extends Subsystem
{
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(WSExecutionProcessingSubsystem.class);

    // name prefix for the worker threads
    private static final String THREAD_NAME_PREFIX = "WSExecutionProcessor";

    // Configuration table names
    static final String EXECUTION_PROCESSOR_SETTINGS = "ExecutionProcessorSettings";
    // These defaults mirror the defaultValue aspects in the configuration table above; change both
    // together. Each field keeps its default only until initializeSubsystem overwrites it.
    private static final int DEFAULT_MIN_POOL_SIZE = 100;
    private static final int DEFAULT_MAX_POOL_SIZE = 1000;
    // The value is passed with TimeUnit.SECONDS, so 600000 seconds is about 166 hours, or roughly
    // 6.9 days.
    private static final int DEFAULT_THREAD_LIFE = 600000;
    private static final int DEFAULT_MAX_QUEUE_SIZE = 100000;

    // configure the worker thread settings
    private int minPoolSize = DEFAULT_MIN_POOL_SIZE;
    private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    private int maxThreadLife = DEFAULT_THREAD_LIFE;
    private int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;

    private MonitoredThreadPoolExecutor workerPool = null;
    // Created in startSubsystem and handed to the pool; workerPool.getQueue() refers to this same
    // queue.
    private ApproximatelyBoundedLinkedTransferQueue<Runnable> workQueue = null;

    // singleton instance
    private static final SubsystemSingleton<WSExecutionProcessingSubsystem> singleton = new SubsystemSingleton<>(WSExecutionProcessingSubsystem.class);

    /***
     * @return the singleton instance of this subsystem
     */
    public static WSExecutionProcessingSubsystem getSubsystemInstance()
    {
        return singleton.getInstance();
    }

    /**
     * Initializes the context-level instance of the subsystem
     */
    @Override
    protected void initializeSubsystem()
    {
        // configure the min threads for the pool
        this.minPoolSize = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS, "minimumThreadPoolSize");

        // configure the max threads for the pool
        this.maxPoolSize = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS, "maximumThreadPoolSize");

        // configure the idle thread timeout
        this.maxThreadLife = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS, "maximumThreadLife");

        // configure the max queue size
        this.maxQueueSize = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS, "maximumQueueSize");

        // Gauges are registered before the pool exists. Until startSubsystem runs, every gauge
        // reports 0.
        this.registerMetrics();
    }

    /**
     * Starts the subsystem with the given context
     *
     * @param contextType    context that was loaded
     */
    @Override
    protected void startSubsystem(ContextType contextType) throws Exception
    {
        // create queue
        this.workQueue = new ApproximatelyBoundedLinkedTransferQueue<>(this.maxQueueSize);

        // create thread pool
        this.workerPool = new MonitoredThreadPoolExecutor(THREAD_NAME_PREFIX,
                this.minPoolSize, this.maxPoolSize, this.maxThreadLife, TimeUnit.SECONDS, this.workQueue);
        // allow idle core threads to be reclaimed
        this.workerPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Stops the subsystem with a given context. Pending work in the queue is discarded
     * and the worker pool is shut down.
     *
     * @param contextType context that was unloaded
     */
    @Override
    protected void stopSubsystem(ContextType contextType) throws Exception
    {
        // Queued work is cleared before shutdown. Those runnables never execute, and no response
        // is sent for them from here.
        workerPool.getQueue().clear();

        ExecutorServiceUtilities.attemptShutdown(workerPool).logDefaultMessages(LOG, THREAD_NAME_PREFIX);
        // dereference and allow GC
        workerPool = null;
    }

    /**
     * Logs the current settings of the subsystem
     */
    @Override
    public void logSubsystemSettings()
    {
        try
        {
            // The level is raised to INFO so these lines are printed. The finally block sets it to
            // WARN whatever level was in effect before.
            LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);
            LOG.info("WSExecutionProcessing Subsystem Settings");
            LOG.info("----------------------------------------");
            LOG.info("Thread Pool Minimum Size = {}", this.minPoolSize);
            LOG.info("Thread Pool Maximum Size = {}", this.maxPoolSize);
            LOG.info("Max Queue Size = {}", this.maxQueueSize);
            LOG.info("Max Thread Life = {}", this.maxThreadLife);
            LOG.info("----------------------------------------");
        }
        catch (Exception x)
        {
            LOG.warn("a problem occurred while trying to log FileTransfer subsystem settings, continuing: {} ", x.getMessage());
        }
        finally
        {
            // put log level back to warn
            LogUtilities.setLoggerLevel(this.getClass().getName(), Level.WARN);
        }
    }

    /**
     * Registers the desired metrics
     */
    private void registerMetrics()
    {
        // Each gauge goes through the singleton and null-checks the pool on every read, because
        // the pool is created in startSubsystem and nulled in stopSubsystem.
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_CORE_POOL_SIZE,       () -> (getSubsystemInstance().workerPool == null? 0 : getSubsystemInstance().workerPool.getCorePoolSize()));
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_MAX_POOL_SIZE,        () -> (getSubsystemInstance().workerPool == null ? 0 : getSubsystemInstance().workerPool.getMaximumPoolSize()));
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_CURRENT_POOL_SIZE,    () -> (getSubsystemInstance().workerPool == null ? 0 : getSubsystemInstance().workerPool.getPoolSize()));
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_ACTIVE_THREADS,       () -> (getSubsystemInstance().workerPool == null ? 0 : getSubsystemInstance().workerPool.getActiveCount()));
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_QUEUE_SIZE,           () -> (getSubsystemInstance().workerPool == null ? 0 : getSubsystemInstance().workerPool.getQueue().size()));
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_LARGEST_POOL_SIZE,    () -> (getSubsystemInstance().workerPool == null ? 0 : getSubsystemInstance().workerPool.getLargestPoolSize()));
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_TASK_COUNT,           () -> (getSubsystemInstance().workerPool == null ? 0L : getSubsystemInstance().workerPool.getTaskCount()));
        MetricsStateManager.registerGauge(MetricInfo.WSEXECUTION_COMPLETED_TASK_COUNT, () -> (getSubsystemInstance().workerPool == null ? 0L : getSubsystemInstance().workerPool.getCompletedTaskCount()));
    }

    /**
     * Resets the metrics associated with this subsystem
     */
    @Override
    protected void resetSubsystemPerformanceMetrics()
    {
        // Requires a started subsystem; workerPool is null before startSubsystem and after
        // stopSubsystem.
        this.workerPool.resetBrilabexMetrics();
    }

    /**
     * Submits an execution request to the worker pool
     */
    private void submit(Runnable runnable)
    {
        try
        {
            // Only reached after startSubsystem. A rejected or failed submission is logged and
            // dropped: the runnable never runs, and the caller is not told.
            this.workerPool.execute(runnable);
        }
        catch (RejectedExecutionException eRejected)
        {
            LOG.error("CRITICAL ERROR: WSExecutionProcessor is over capacity - events being rejected");
        }
        catch (Exception eExecute)
        {
            // When the pool is null after a stop, the resulting NullPointerException ends up here
            // and is only logged.
            LOG.error("CRITICAL ERROR: WSExecutionProcessor unable to execute event: " + eExecute.getMessage());
        }
    }

    /**
     * Submits an execution request to the worker pool using the supplied execution context
     *
     * @param executionContext - service execution context
     * @param securityContext - principal invoking service
     * @param sessionCacheEntry - session of the caller
     * @param globalEndpointId - connection initiating the service call
     */
    public void addExecutionRequest(WSExecutionContext executionContext,
                                    SecurityContext securityContext,
                                    BrilabexSessionCacheEntry sessionCacheEntry,
                                    UUID globalEndpointId)
    {
        this.submit(new WSExecutionInstance(executionContext, securityContext, sessionCacheEntry, globalEndpointId));
    }

    /**
     * Generic method to allow a requestHandler to asynchronously process an incoming request
     * @param request the request containing the API instructions
     * @param endpoint the endpoint sending the request
     * @param requestHandler the handler that will execute the API instructions
     * @param <T> the type of request
     */
    public <T extends Request> void processRequestAsync(T request,
                                                        final PlatformAlwaysOnEndpoint endpoint,
                                                        final RequestMessageHandler<T> requestHandler)
    {
        // The wrapper sends an error response only when the handler throws while running. A
        // request rejected in submit gets no response.
        this.submit(new RequestMessageHandlerRunnable<>(request, endpoint, requestHandler));
    }

    /**
     * Determines whether the subsystem is running or not.
     *
     * In addition to the base subsystem running locally, this subsystem must have an
     * instantiated worker pool
     *
     * @return true if the subsystem is running, false otherwise
     */
    @Override
    public Boolean IsLocalRunning() throws Exception
    {
        // Both conditions are required: the base subsystem must be running and the pool must
        // exist. Between initialize and start, or after stop, this returns false.
        return super.IsLocalRunning() && this.workerPool != null;
    }
}
