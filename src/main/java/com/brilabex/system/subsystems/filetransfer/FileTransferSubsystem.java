/*
 * Copies files between Things and tracks each copy as a TransferJob. The Copy service and the copy
 * helpers build a job. If one end is offline, transfer puts the job in the offline queue;
 * otherwise it submits a FileCopyTask to the TransferExecutor and waits on the task's future only
 * for sync jobs. Jobs that carry an external reservation run on the calling thread through
 * transferDirect. TransferTracker holds active jobs and reservations, and addOrRemoveTransferJob
 * mirrors each job start and end into the persistence provider. Edge-controlled jobs are then
 * advanced from outside through UpdateTransferStatus, CompleteTransfer and CancelTransfer.
 */
package com.brilabex.system.subsystems.filetransfer;

import ch.qos.logback.classic.Level;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.notifications.EventNotificationContext;
import com.brilabex.notifications.EventNotificationManager;
import com.brilabex.notifications.IEventNotificationListener;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IFileTransferModelProvider;
import com.brilabex.platform.listeners.PlatformStartedListener;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.filetransfer.engine.FileCopyTask;
import com.brilabex.system.subsystems.filetransfer.engine.FileTransferTask;
import com.brilabex.system.subsystems.filetransfer.engine.ITransferJobOfflineQueueService;
import com.brilabex.system.subsystems.filetransfer.engine.ITransferService;
import com.brilabex.system.subsystems.filetransfer.engine.ReservationRejectedException;
import com.brilabex.system.subsystems.filetransfer.engine.TransferControl;
import com.brilabex.system.subsystems.filetransfer.engine.TransferException;
import com.brilabex.system.subsystems.filetransfer.engine.TransferExecutor;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJobEvent;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJobListener;
import com.brilabex.system.subsystems.filetransfer.engine.TransferReenqueuedException;
import com.brilabex.system.subsystems.filetransfer.engine.TransferReservation;
import com.brilabex.system.subsystems.filetransfer.engine.TransferReservationService;
import com.brilabex.system.subsystems.filetransfer.engine.TransferServiceFactory;
import com.brilabex.system.subsystems.filetransfer.engine.TransferTracker;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.EdgeControlled;
import com.brilabex.things.connected.EdgeControlledEgressQuotaException;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the single-row FileTransferSettings table with thirteen fields, which
 * loadConfigurationSettings reads into the fields below. The defaults of the six settings that are
 * clamped (offline queue sizes, queue time to live, edge concurrency and edge idle timeout) equal
 * the Default constants in Settings, so the annotation and the clamping code agree on a fresh
 * install.
 */
@BrilabexConfigurationTableDefinitions(tables = {
        @BrilabexConfigurationTableDefinition(name = FileTransferSubsystem.FILE_TRANSFER_SETTINGS, description = "File transfer settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = "minimumThreadPoolSize", description = "Minimum number of threads allocated to the file transfer thread pool", baseType = "NUMBER", aspects = {"defaultValue:10", "friendlyName:Min Threads Allocated to File Transfer Pool"}, ordinal = 0),
                @BrilabexFieldDefinition(name = "maximumThreadPoolSize", description = "Maximum number of threads allocated to the file transfer thread pool", baseType = "NUMBER", aspects = {"defaultValue:10", "friendlyName:Max Threads Allocated to File Transfer Pool"}, ordinal = 1),
                @BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of entries to queue before adding an additional worker thread to the pool", baseType = "NUMBER", aspects = {"defaultValue:100", "friendlyName:Max Queue Entries Before Adding New Working Thread"}, ordinal = 2),
                @BrilabexFieldDefinition(name = "maximumThreadLife", description = "How long idle threads should remain in the pool in seconds", baseType = "NUMBER", aspects = {"defaultValue:600000", "friendlyName:Idle Thread Timeout (sec)"}, ordinal = 3),
                @BrilabexFieldDefinition(name = "idleTimeout", description = "Idle timeout for file transfers in seconds", baseType = "NUMBER", aspects = {"defaultValue:30", "friendlyName:FileTransfer Idle Timeout (sec)"}, ordinal = 4),
                @BrilabexFieldDefinition(name = "maxBlockSize", description = "Maximum block size to transfer in bytes", baseType = "NUMBER", aspects = {"defaultValue:128000", "friendlyName:Max FileTransfer block size (bytes)"}, ordinal = 5),
                @BrilabexFieldDefinition(name = "maxFileSize", description = "Maximum file size to transfer in bytes", baseType = "LONG", aspects = {"defaultValue:100000000", "friendlyName:Max FileTransfer size (bytes)"}, ordinal = 6),
                @BrilabexFieldDefinition(name = "maxOfflineQueueSize", description = "Maximum number of file transfers allowed in the offline queue", baseType = "NUMBER", aspects = {"defaultValue:50000", "friendlyName:Max File Transfers Allowed in Offline Queue"}, ordinal = 7),
                @BrilabexFieldDefinition(name = "maxOfflineQueuePerThingSize", description = "Maximum number of file transfers allowed per Thing in the offline queue", baseType = "NUMBER", aspects = {"defaultValue:10", "friendlyName:Max File Transfers Allowed Per Thing in Offline Queue"}, ordinal = 8),
                @BrilabexFieldDefinition(name = "queueableTransferTimeToLive", description = "Time to live (in seconds) of a queueable file transfer", baseType = "NUMBER", aspects = {"defaultValue:86400", "friendlyName:Time To Live (sec) of a Queueable File Transfer"}, ordinal = 9),
                @BrilabexFieldDefinition(name = "maxEdgeConcurrentTransfers", description = "Maximum number of edge-controlled file transfers allowed concurrently on the platform", baseType = "NUMBER", aspects = {"defaultValue:500", "friendlyName:Total Max Edge-Controlled File Transfers Allowed"}, ordinal = 10),
                @BrilabexFieldDefinition(name = "maxEdgeConcurrentTransfersPerThing", description = "Maximum number of edge-controlled file transfers allowed per thing", baseType = "NUMBER", aspects = {"defaultValue:2", "friendlyName:Total Max Edge-Controlled File Transfers Allowed Per Thing"}, ordinal = 11),
                @BrilabexFieldDefinition(name = "edgeIdleTimeout", description = "FileTransfer Idle Timeout for Edge Controlled Transfers (sec)", baseType = "NUMBER", aspects = {"defaultValue:600", "friendlyName:Idle Timeout for Edge-Controlled File Transfers (sec)"}, ordinal = 12),
        }))
})
public class FileTransferSubsystem extends Subsystem implements IEventNotificationListener {

    // Wait in milliseconds for a sync job's future. It is used when Copy gets a null timeout, and
    // for jobs restarted when a remote Thing connects. It equals Copy's declared default of 60
    // seconds times 1000.
    private static final int DEFAULT_MAX_SYNC_TRANSFER_WAIT_TIME = 60000;
    // Package-private so the class annotation can name the table. Every configuration read and
    // write in this class passes it as the table name.
    static final String FILE_TRANSFER_SETTINGS = "FileTransferSettings";
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(FileTransferSubsystem.class);
    // These two flags are passed as the isAdd argument of addOrRemoveTransferJob: FALSE removes
    // the job and returns its reservation, and TRUE persists the job.
    private static final Boolean REMOVE_JOB = Boolean.FALSE;
    private static final Boolean ADD_JOB = Boolean.TRUE;
    // Null or empty paths are replaced by this value so that FilenameUtils.concat always gets a
    // non-null base. An empty base makes concat return just the file name, so an empty path with
    // a.txt becomes a.txt.
    private static final String EMPTY_PATH = "";
    private static final String XFERS_BETWEEN_TWO_NON_PLATFORM_THINGS_UNSUPPORTED = "Transfers are not currently supported between two Things that have transfer control set to non-platform";
    private static final String EXTERNAL_RES_ONLY_FOR_EDGE_CONTROLLED_XFERS = "External reservations may only be used for edge-controlled transfers";
    private static final String EXTERNAL_RES_CANNOT_BE_QUEUED = "File transfers that use external reservations cannot be queued";
    private static final String SUBMITTED_RES_VALID_AND_EXTERNAL = "Reservation submitted in metadata must be valid and external";
    private static final String PARAMETER_TID_IS_REQUIRED = "parameter tid is required";
    private static final String PARAMETER_THING_NAME_IS_REQUIRED = "parameter thingName is required";
    private static final String CONTACT_SUPPORT_MESSAGE = "If you are receiving this message, then please contact Contoso support.";
    private static final String JOB_REMOVAL_ERROR_MESSAGE = "The job will not be removed from the tracker!";
    // Lazily resolved instance of this subsystem. The metrics gauges read the executor through it
    // rather than through this.
    private static final SubsystemSingleton<FileTransferSubsystem> singleton = new SubsystemSingleton<>(FileTransferSubsystem.class);

    public static FileTransferSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    // executor and tracker stay null until startSubsystem creates them. The two services come from
    // TransferServiceFactory when the object is constructed, so loadConfigurationSettings can push
    // limits into the queue service before the subsystem starts.
    protected TransferExecutor executor;
    protected TransferTracker tracker;
    protected ITransferService transferService = TransferServiceFactory.getTransferService();
    protected ITransferJobOfflineQueueService transferJobOfflineQueueService = TransferServiceFactory.getTransferJobOfflineQueueService();

    // Values loaded from FileTransferSettings. idleTimeout and edgeIdleTimeout hold milliseconds,
    // because the loader multiplies the stored seconds by 1000. The other fields keep the stored
    // value as read, after clamping where Settings gives bounds.
    private int minPoolSize;
    private int maxPoolSize;
    private int maxQueueSize;
    private int maxThreadLife;
    private int idleTimeout;
    private int maxBlockSize;
    private long maxFileSize;
    private int maxOfflineQueueSize;
    private int maxOfflineQueuePerThingSize;
    private int queueableTransferTimeToLive;
    private int maxEdgeConcurrentTransfers;
    private int maxEdgeConcurrentTransfersPerThing;
    private int edgeIdleTimeout;

    @Override
    public String getName() {
        // The simple class name is used as the subsystem name.
        return getClass().getSimpleName();
    }

    /**
     * Initialize the subsystem. Loads the configuration settings, registers a listener that resumes
     * persisted transfer jobs once the platform has started, and registers the metrics.
     */
    @Override
    public void initializeSubsystem() throws Exception {
        //Load configuration settings
        loadConfigurationSettings();

        //Load any pending copy operations from our tracked entity
        BrilaBexServer server = BrilaBexServer.getInstance();
        // Resumption is registered only when all of these hold: the server has not started yet,
        // this subsystem is enabled, and either clustering is off or this node is the singleton
        // server. In a cluster, therefore, only one node reloads persisted jobs.
        PlatformSettings platformSettings = PlatformSettings.getInstance();
        if (!server.isRunning() && isEnabled() && (!platformSettings.isClusteredModeEnabled() || server.isSingletonServer())) {
            BrilaBexServer.getInstance().addPlatformStartedListener(new PlatformStartedListener() {
                @Override
                public void onStarted() {
                    // Runs once the platform has started. It reloads the persisted jobs, resumes
                    // each one, then loads the offline queue, then rebuilds reservations. If
                    // fetching the job list throws, the loop is skipped, but the queue load and
                    // the reservation setup still run.
                    DateTime start = DateTime.now();
                    try {
                        List<TransferJob> jobs = PlatformSubsystem.getModelProvider().getFileTransferModelProvider().getFileTransferJobs();

                        int processed = 0;
                        LOG.info("Resuming {} transfer jobs loaded from persistence provider", jobs.size());
                        // resumeTransfer catches its own errors, so one bad job does not stop the
                        // others from being resumed.
                        for (TransferJob job : jobs) {
                            resumeTransfer(job);
                            processed++;
                            // Logs progress every hundredth job. With 250 jobs, progress lines
                            // appear after 100 and 200, followed by the final timing line.
                            if (processed % 100 == 0) {
                                LOG.info("Processed {} of {} transfer jobs loaded from persistence provider", processed, jobs.size());
                            }
                        }
                    } catch (Exception e) {
                        LogUtilities.logExceptionDetails(getClass(), e, e.getMessage(), true);
                    }
                    DateTime end = DateTime.now();
                    LOG.info("Finished loading transfer jobs from persistence (took {} ms)", end.getMillis() - start.getMillis());

                    try {
                        // A failure to load queued jobs is only logged, so reservations are still
                        // initialized afterwards.
                        transferJobOfflineQueueService.loadPersistedQueuedTransferJobs();
                    } catch (TransferException e) {
                        LOG.error("Error loading queued transfer jobs from persistence provider", e);
                    }

                    // This must run after the resume loop, because initializeReservations seeds
                    // the reservation service from the jobs that the loop put into the tracker.
                    initializeReservations();
                }
            });
        }

        // Registered whenever the subsystem initializes, even when no resume listener was added.
        // The gauges read 0 until the executor exists.
        registerMetrics();
    }

    // Resumes one job loaded from persistence as async, so nothing blocks the startup listener. A
    // job whose reservation id equals its external reservation id is inserted into the tracker and
    // run directly with duringInit true, so its onStarted does not persist it again. Any other job
    // goes through transfer with the running check skipped, the security context rebuilt from the
    // job's user, and resumeTransfer true.
    public void resumeTransfer(TransferJob transferJob) {
        try {
            transferJob.setAsync(true);
            // The nonNull check keeps equals from being called on a null reservation id.
            if (Objects.nonNull(transferJob.getReservationId()) && transferJob.getReservationId().equals(transferJob.getExternalReservationId())) {
                transferJob.setEdgeControlledAwareOfTransfer(true);
                boolean success = tracker.insert(transferJob, false);
                // A false insert is logged as a transfer to the same target already in progress,
                // and the job is dropped without running.
                if (!success) {
                    LOG.error("Error resuming transfer job: Transfer to thing: {} path: {} already in progress", transferJob.getTargetRepo(), transferJob.getTargetPath());
                    return;
                }
                transferDirect(transferJob, false, true, true);
            } else {
                TransferJob updatedJob = transfer(transferJob, transferJob.getTimeout(), false, true, true);
                // If the job was queued because an end is offline, its persisted record is removed
                // and its reservation returned, so only the offline queue now holds it.
                if (TransferJob.JobState.QUEUED.equals(updatedJob.getState())) {
                        addOrRemoveTransferJob(updatedJob, updatedJob.getReservationId(), REMOVE_JOB);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so the caller's loop over persisted jobs continues.
            LOG.error("Error resuming transfer job", e);
        }
    }

    /**
     * Start the subsystem: creates the tracker and the executor and registers for event notifications.
     */
    @Override
    public void startSubsystem(ContextType contextType) throws Exception {
        // The tracker's callback cancels the event's job with a null reason, so the job message
        // reads "Job has been cancelled. Reason: null".
        tracker = new TransferTracker(transferService, event -> cancelTransferJob(event.getJob(), null));
        // Pool sizes, queue size and thread life come from the fields that initializeSubsystem
        // loaded. Later changes through persistConfigurationTables update those fields but do not
        // rebuild this executor.
        executor = new TransferExecutor(this.minPoolSize, this.maxPoolSize, this.maxQueueSize, this.maxThreadLife, tracker);
        // Tracker reservations are reclaimed only for a primary start, not for a secondary
        // operation.
        if (!contextType.isSecondaryOperation()) {
            tracker.reclaimReservations();
        }
        // Registers handleEvent, which starts queued jobs when a remote Thing connects.
        EventNotificationManager.addListener(this);
    }

    private TransferExecutor getExecutor() {
        return executor;
    }

    private void registerMetrics() {
        // Each gauge looks the executor up through the singleton at read time and reports 0 while
        // it is null, so gauges registered before start are safe to read.
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_CORE_POOL_SIZE, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getCorePoolSize());
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_MAX_POOL_SIZE, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getMaximumPoolSize());
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_CURRENT_POOL_SIZE, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getPoolSize());
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_ACTIVE_THREADS, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getActiveCount());
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_QUEUE_SIZE, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getQueue().size());
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_LARGEST_POOL_SIZE, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getLargestPoolSize());
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_TASK_COUNT, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getTaskCount());
        MetricsStateManager.registerGauge(MetricInfo.FILE_TRANSFER_COMPLETED_TASK_COUNT, () -> getSubsystemInstance().getExecutor() == null ? 0 : getSubsystemInstance().getExecutor().getCompletedTaskCount());
    }

    /**
     * Stop the subsystem and shut down the executor.
     */
    @Override
    public void stopSubsystem(ContextType contextType) throws Exception {
        // shut down the executor
        ExecutorServiceUtilities.attemptShutdown(executor).logDefaultMessages(LOG, "FileTransfer");

        // remove persisted transfers
        if (!contextType.isSecondaryOperation()) {
            // Skipped for secondary operations. On a primary stop, every persisted transfer job is
            // removed after the executor has been asked to shut down.
            PlatformSubsystem.getModelProvider().getFileTransferModelProvider().removeFileTransferJobs();
        }

        // Stops delivery of connect events once the subsystem stops.
        EventNotificationManager.removeListener(this);
    }

    /**
     * Override is running so we can combine local and the executor
     *
     * @return true if this subsystem and the executor are both running
     */
    @Override
    public Boolean IsLocalRunning() throws Exception {
        // A null executor (before start) or a shut-down executor makes the subsystem report not
        // running, even when the base class says it is.
        boolean executorRunning = executor != null && !executor.isShutdown();
        return super.IsLocalRunning() && executorRunning;
    }

    @Override
    protected void resetSubsystemPerformanceMetrics() {
        // Delegates the metrics reset to the executor.
        executor.resetBrilabexMetrics();
    }

    /**
     * Temporarily sets the log level of this class to INFO and logs its settings;
     * the log level is reset after logging the configuration
     */
    @Override
    public void logSubsystemSettings() {
        // The previous level is captured first and restored in finally, so the temporary INFO
        // level never outlives this call, even if logging throws.
        Level level = LogUtilities.getLoggerLevel(getClass().getName());
        try {
            LogUtilities.setLoggerLevel(getClass().getName(), Level.INFO);
            LOG.info("FileTransfer Subsystem Settings");
            LOG.info("----------------------------------------");
            LOG.info("Thread Pool Minimum Size = {}", this.minPoolSize);
            LOG.info("Thread Pool Maximum Size = {}", this.maxPoolSize);
            LOG.info("Max Queue Size = {}", this.maxQueueSize);
            LOG.info("Max Thread Life = {}", this.maxThreadLife);
            LOG.info("File Transfer Idle Timeout = {}", this.idleTimeout);
            LOG.info("Max File Transfer Size = {}", this.maxFileSize);
            LOG.info("Max File Transfers Allowed in Offline Queue = {}", this.maxOfflineQueueSize);
            LOG.info("Max File Transfers Allowed Per Thing in Offline Queue = {}", this.maxOfflineQueuePerThingSize);
            LOG.info("Time To Live (sec) of File Transfer in Offline Queue = {}", this.queueableTransferTimeToLive);
            LOG.info("FileTransfer Idle Timeout for Edge Controlled Transfers = {}", this.edgeIdleTimeout);
            LOG.info("Max Concurrent Edge Controlled File Transfers Allowed = {}", this.maxEdgeConcurrentTransfers);
            LOG.info("Max Concurrent Edge Controlled File Transfers Allowed Per Thing = {}", this.maxEdgeConcurrentTransfersPerThing);
            LOG.info("----------------------------------------");
        } catch (Exception x) {
            LOG.warn("a problem occurred while trying to log FileTransfer subsystem settings, continuing: {} ", x.getMessage());
        } finally {
            LogUtilities.setLoggerLevel(getClass().getName(), level);
        }
    }

    @Override
    public void persistConfigurationTables() throws Exception {
        // The base class persists the tables first. Reloading afterwards pushes new offline queue
        // and reservation limits into their services at once, while pool settings only take effect
        // when startSubsystem next builds an executor.
        super.persistConfigurationTables();
        loadConfigurationSettings();  // This verifies min/max constraints and clamps out-of-range values after the super call
    }

    @Deprecated
    public InfoTable Copy(String sourceRepo, String sourcePath, String sourceFile,
                          String targetRepo, String targetPath, String targetFile,
                          Integer timeout, Boolean async, Boolean queueable) throws Exception {
        // Same as the service below, with null metadata, so this path never uses an external
        // reservation.
        return Copy(sourceRepo, sourcePath, sourceFile, targetRepo, targetPath, targetFile, timeout, async, queueable, null);
    }

    @BrilabexServiceDefinition(
            name = "Copy",
            description = "Copy a file between repositories",
            category = "Copy"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Transfer information",
            baseType = "INFOTABLE",
            aspects = {"dataShape:FileTransferJob"}
    )
    public InfoTable Copy(@BrilabexServiceParameter(name = "sourceRepo", description = "Source Thing for copy", baseType = "STRING") String sourceRepo,
                          @BrilabexServiceParameter(name = "sourcePath", description = "Source path for copy", baseType = "STRING") String sourcePath,
                          @BrilabexServiceParameter(name = "sourceFile", description = "Source file for copy", baseType = "STRING") String sourceFile,
                          @BrilabexServiceParameter(name = "targetRepo", description = "Destination Thing for copy", baseType = "STRING") String targetRepo,
                          @BrilabexServiceParameter(name = "targetPath", description = "Destination path for copy", baseType = "STRING") String targetPath,
                          @BrilabexServiceParameter(name = "targetFile", description = "Destination file for copy", baseType = "STRING", aspects = {"defaultValue:"}) String targetFile,
                          @BrilabexServiceParameter(name = "timeout", description = "How many seconds to wait for a result", baseType = "INTEGER", aspects = {"defaultValue:60"}) Integer timeout,
                          @BrilabexServiceParameter(name = "async", description = "Should the service wait for the copy to complete", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean async,
                          @BrilabexServiceParameter(name = "queueable", description = "Indicates whether or not this file transfer can be enqueued if the source or target Thing is offline", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean queueable,
                          @BrilabexServiceParameter(name = "metadata", description = "Defines metadata associated with file transfer", baseType = "JSON", aspects = {"defaultValue:null"}) JSONObject metadata) throws Exception {

        // Both Things must exist, and sourceFile must be non-empty, before any job is built. An
        // empty targetFile is allowed and falls back to the source file name.
        ThingManager.getInstance().checkExists(sourceRepo);
        ThingManager.getInstance().checkExists(targetRepo);
        if (StringUtilities.isNullOrEmpty(sourceFile)) {
            throw new InvalidRequestException("Source file cannot be empty", StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }

        // if async is null we'll set it to false
        boolean actualAsync = async == null ? false : async;

        // if timeout is null we'll use default
        Integer actualTimeout = timeout == null ? DEFAULT_MAX_SYNC_TRANSFER_WAIT_TIME : timeout * 1000;

        // we'll fill target file with source file if target file is blank
        String actualTargetFile = StringUtilities.isNullOrEmpty(targetFile) ? sourceFile : targetFile;

        // Defaults are resolved before the job is built. A timeout of 60 becomes 60000 ms, and a
        // null timeout becomes DEFAULT_MAX_SYNC_TRANSFER_WAIT_TIME. Null async or queueable
        // becomes false, and null or empty paths become EMPTY_PATH.
        String actualSourcePath = StringUtilities.isNullOrEmpty(sourcePath) ? EMPTY_PATH : sourcePath;
        String actualTargetPath = StringUtilities.isNullOrEmpty(targetPath) ? EMPTY_PATH : targetPath;

        boolean actualQueueable = queueable == null ? false : queueable;

        //is this a queueable, sync copy request
        if (actualQueueable && !actualAsync) {
            throw new InvalidRequestException("Queueable file transfers require the async parameter set to true", StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }

        // This local copy shadows the field. It is swapped for edgeIdleTimeout, also in
        // milliseconds, when either end supports edge transfer control.
        int idleTimeout = this.idleTimeout;

        Thing sourceThing = ThingManager.getInstance().getEntity(sourceRepo);
        Thing targetThing = ThingManager.getInstance().getEntity(targetRepo);

        // transfers between two edge-controlled Things are not allowed
        if (transferService.supportsEdgeTransferControl(sourceThing) && transferService.supportsEdgeTransferControl(targetThing)) {
            throw new InvalidRequestException(XFERS_BETWEEN_TWO_NON_PLATFORM_THINGS_UNSUPPORTED, StatusCode.STATUS_INTERNAL_ERROR);
        }

        // if either source or target is edge controlled, use custom timeout.
        if (transferService.supportsEdgeTransferControl(sourceThing) || transferService.supportsEdgeTransferControl(targetThing)) {
            idleTimeout = edgeIdleTimeout;
        }

        // Joins path and file and turns separators into forward slashes, so path logs with file
        // a.txt gives logs/a.txt on any operating system.
        String fullSourcePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(actualSourcePath, sourceFile));
        String fullTargetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(actualTargetPath, actualTargetFile));

        // The job records the caller's user name. createSecurityContext later uses that name to
        // rebuild the caller's rights when the job is resumed or dequeued.
        TransferJob job = new TransferJob(idleTimeout);
        job.setSource(sourceRepo, fullSourcePath);
        job.setTarget(targetRepo, fullTargetPath);
        job.setBlockSize(maxBlockSize);
        job.setMaxSize(maxFileSize);
        job.setAsync(actualAsync);
        job.setUser(ThreadLocalContext.getSecurityContext().getName());
        job.setQueueable(actualQueueable);
        job.setMetadata(metadata);

        // An externally created reservation ID supplied in the metadata is used for this transfer job.
        if (job.getExternalReservationId() != null) {
            if (job.getTransferControl() != TransferControl.EDGE) {
                throw new InvalidRequestException(EXTERNAL_RES_ONLY_FOR_EDGE_CONTROLLED_XFERS, StatusCode.STATUS_INTERNAL_ERROR);
            }

            // Transfers using an external reservation cannot be queued.
            if (job.isQueueable()) {
                throw new InvalidRequestException(EXTERNAL_RES_CANNOT_BE_QUEUED, StatusCode.STATUS_INTERNAL_ERROR);
            }

            String reservationId = metadata.getString("reservationId");
            if (!tracker.validateExternalReservation(reservationId)) {
                throw new InvalidRequestException(SUBMITTED_RES_VALID_AND_EXTERNAL, StatusCode.STATUS_INTERNAL_ERROR);
            }

            // Set the reservation ID on the job before inserting it into the tracker.
            job.setReservationId(reservationId);
            // The job is marked as known to the edge side before insertion, the same way
            // resumeTransfer marks jobs with external reservations.
            job.setEdgeControlledAwareOfTransfer(true);

            // Insert the job into the tracker and run it directly.
            boolean success = tracker.insert(job);
            // A conflicting insert is not thrown. The caller gets back an ERROR job with
            // STATUS_CONFLICT inside the returned table.
            if (!success) {
                job.setCode(StatusCode.STATUS_CONFLICT);
                job.setMessage(String.format("Transfer to thing: %s path: %s already in progress", job.getTargetRepo(), job.getTargetPath()));
                job.setState(TransferJob.JobState.ERROR);
            } else {
                // Runs on the calling thread with the running check on. The security context comes
                // from the job's user, and duringInit is false, so onStarted persists the job.
                job = transferDirect(job, true, true, false);
            }
        } else {
            // The normal path: the job is either queued or handed to the executor, and for sync
            // jobs the call waits up to actualTimeout ms.
            job = transfer(job, actualTimeout, true);
        }

        // For async or queued jobs the table shows the state at return time, such as accepted or
        // queued, not the final outcome.
        return job.toInfoTable();
    }

    @BrilabexServiceDefinition(
            name = "GetActiveTransferJobs",
            description = "Get a list of transfer jobs that are active",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "A list of active transfer jobs",
            baseType = "INFOTABLE",
            aspects = {"dataShape:FileTransferJob"}
    )
    public InfoTable GetActiveTransferJobs() throws Exception {
        // Lists the tracker's jobs only. Jobs waiting in the offline queue are listed by
        // GetQueuedTransferJobs instead.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileTransferJob");

        for (TransferJob job : tracker.getJobs()) {
            it.addRow(job.toValueCollection());
        }

        return it;
    }

    @BrilabexServiceDefinition(
            name = "GetActiveTransferJob",
            description = "Get information on an active file transfer",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Information the transfer",
            baseType = "INFOTABLE",
            aspects = {"dataShape:FileTransferJob"}
    )
    public InfoTable GetActiveTransferJob(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to find", baseType = "STRING") String tid) throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileTransferJob");

        // A blank tid returns an empty table, while an unknown non-blank tid raises
        // STATUS_NOT_FOUND.
        if (StringUtilities.isNotBlank(tid)) {
            TransferJob job = tracker.getJob(tid);
            if (job != null) {
                it.addRow(job.toValueCollection());
            } else {
                throw new InvalidRequestException("Job id [" + tid + "] not found!", StatusCode.STATUS_NOT_FOUND);
            }
        }

        return it;
    }

    @BrilabexServiceDefinition(
            name = "IsTransferJobActive",
            description = "Is the file transfer job active?",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "True=active, False=inactive",
            baseType = "BOOLEAN"
    )
    public Boolean IsTransferJobActive(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to find", baseType = "STRING") String tid) throws Exception {
        // True only for ACTIVE. An unknown tid, or a tracked job that is PENDING, VALIDATED or in
        // any other state, gives false.
        Boolean isActive = false;
        TransferJob job = tracker.getJob(tid);
        if (job != null && job.getState() == TransferJob.JobState.ACTIVE) {
            isActive = true;
        }
        return isActive;
    }

    @BrilabexServiceDefinition(
            name = "UpdateTransferStatus",
            description = "Update the status of an active file transfer job",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING"
    )
    public void UpdateTransferStatus(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to update", baseType = "STRING") String tid,
                                     @BrilabexServiceParameter(name = "transferJob", description = "TransferJob with updated values", baseType = "INFOTABLE", aspects = {"dataShape:FileTransferJob"}) InfoTable transferJob) throws Exception {

        ArgumentValidator.validateNotBlank(tid, PARAMETER_TID_IS_REQUIRED);
        // Only the first row of the table is read. A null or empty table is a bad request.
        if (transferJob != null && transferJob.getFirstRow() != null) {
            TransferJob updatedJob = this.fromValueCollection(transferJob.getFirstRow());
            updateTransferStatus(tid, updatedJob);
        } else {
            throw new InvalidRequestException("No status provided", StatusCode.STATUS_BAD_REQUEST);
        }
    }

    @BrilabexServiceDefinition(
            name = "CompleteTransfer",
            description = "Complete an active file transfer job",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING"
    )
    public void CompleteTransfer(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to update", baseType = "STRING") String tid) throws Exception {
        ArgumentValidator.validateNotBlank(tid, PARAMETER_TID_IS_REQUIRED);
        completeTransfer(tid);
    }

    @BrilabexServiceDefinition(
            name = "CancelTransfer",
            description = "Cancel a file transfer",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING"
    )
    public void CancelTransfer(@BrilabexServiceParameter(name = "transferId", description = "Id of the transfer to cancel", baseType = "STRING") String transferId,
                               @BrilabexServiceParameter(name = "reason", description = "Reason for cancelling", baseType = "STRING", aspects = {"defaultValue:Cancelled by service call"}) String reason) throws Exception {
        // The tracker is searched first, then the offline queue, so a queued job can be cancelled
        // as well.
        cancel(transferId, reason);
    }

    @BrilabexServiceDefinition(
            name = "GetQueuedTransferJobs",
            description = "Get a list of queued transfer jobs",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "A list of queued transfer jobs",
            baseType = "INFOTABLE",
            aspects = {"dataShape:FileTransferJob"}
    )
    public InfoTable GetQueuedTransferJobs() throws Exception {
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("FileTransferJob");

        for (TransferJob job : transferJobOfflineQueueService.getQueuedTransferJobs()) {
            infoTable.addRow(job.toValueCollection());
        }

        return infoTable;
    }

    @BrilabexServiceDefinition(
            name = "GetQueuedTransferJobsByThing",
            description = "Get a list of queued transfer jobs by Thing name",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "A list of queued transfer jobs",
            baseType = "INFOTABLE",
            aspects = {"dataShape:FileTransferJob"}
    )
    public InfoTable GetQueuedTransferJobsByThing(@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "STRING") String thingName) throws Exception {
        ArgumentValidator.validateNotBlank(thingName, PARAMETER_THING_NAME_IS_REQUIRED);
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("FileTransferJob");

        for (TransferJob job : transferJobOfflineQueueService.getQueuedTransferJobs(thingName)) {
            infoTable.addRow(job.toValueCollection());
        }

        return infoTable;
    }

    @BrilabexServiceDefinition(
            name = "GetQueuedTransferJob",
            description = "Get queued transfer job for transfer job id",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "queued transfer job",
            baseType = "INFOTABLE",
            aspects = {"dataShape:FileTransferJob"}
    )
    public InfoTable GetQueuedTransferJob(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to find", baseType = "STRING") String tid) throws Exception {
        ArgumentValidator.validateNotBlank(tid, PARAMETER_TID_IS_REQUIRED);
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("FileTransferJob");

        // Looks only in the offline queue, so a tid that is active in the tracker is reported as
        // not found here.
        TransferJob job = transferJobOfflineQueueService.getQueuedTransferJob(tid);

        if (job != null) {
            infoTable.addRow(job.toValueCollection());
        } else {
            throw new InvalidRequestException("Job id [" + tid + "] not found!", StatusCode.STATUS_NOT_FOUND);
        }

        return infoTable;
    }

    @BrilabexServiceDefinition(
            name = "GetQueuedTransferJobCount",
            description = "Get queued transfer job count",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "queued transfer job count",
            baseType = "INTEGER"
    )
    public Integer GetQueuedTransferJobCount() throws Exception {
        return transferJobOfflineQueueService.getQueuedTransferJobCount();
    }

    @BrilabexServiceDefinition(
            name = "GetQueuedTransferJobCountByThing",
            description = "Get queued transfer job count by Thing name",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "queued transfer job count",
            baseType = "INTEGER"
    )
    public Integer GetQueuedTransferJobCountByThing(@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "STRING") String thingName) throws Exception {
        ArgumentValidator.validateNotBlank(thingName,  PARAMETER_THING_NAME_IS_REQUIRED);
        return transferJobOfflineQueueService.getQueuedTransferJobCount(thingName);
    }

    @BrilabexServiceDefinition(
            name = "IsTransferJobQueued",
            description = "Is the file transfer job queued?",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "True=queued, False=not-queued",
            baseType = "BOOLEAN"
    )
    public Boolean IsTransferJobQueued(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to find", baseType = "STRING") String tid) throws Exception {
        ArgumentValidator.validateNotBlank(tid, PARAMETER_TID_IS_REQUIRED);
        TransferJob job = transferJobOfflineQueueService.getQueuedTransferJob(tid);
        return job != null;
    }

    @BrilabexServiceDefinition(
            name = "RemoveQueuedTransferJob",
            description = "Remove a queued file transfer",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING"
    )
    public void RemoveQueuedTransferJob(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to remove", baseType = "STRING") String tid) throws Exception {
        ArgumentValidator.validateNotBlank(tid, PARAMETER_TID_IS_REQUIRED);
        // Removes the job from the offline queue only, without cancelling or notifying any Thing.
        transferJobOfflineQueueService.removeQueuedTransferJob(tid);
    }

    @BrilabexServiceDefinition(
            name = "TouchTransferJob",
            description = "Touch a transfer job by updating its timestamp.",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING"
    )
    public void TouchTransferJob(@BrilabexServiceParameter(name = "tid", description = "Id of the transfer to touch", baseType = "STRING") String tid) throws Exception {
        // Touching is allowed only for tracked, non-platform jobs. An unknown tid and a
        // platform-controlled job both reach the else branch and get STATUS_NOT_ACCEPTABLE.
        TransferJob job = tracker.getJob(tid);
        if (job != null && job.getTransferControl() != TransferControl.PLATFORM) {
            job.touch();
            tracker.updateJobInCache(job);
        } else {
            throw new InvalidRequestException("Cannot touch a platform controlled transfer job", StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    // Creates an external reservation for the Thing and returns it as a one-row
    // TransferReservation table. Its id is what Copy expects under the metadata key reservationId.
    public InfoTable getReservation(String thingName) throws Exception {
        ArgumentValidator.validateNotBlank(thingName, PARAMETER_THING_NAME_IS_REQUIRED);
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TransferReservation");
        it.addRow(tracker.createExternalReservation(thingName).toValueCollection());
        return it;
    }

    public void returnReservation(String reservationId) throws Exception {
        ArgumentValidator.validateNotBlank(reservationId, "parameter reservationId is required");
        // Hands the external reservation back to the tracker.
        tracker.returnExternalReservation(reservationId);
    }

    // Uses the platform idle timeout, no metadata and queueable false. The timeout of 0 is never
    // waited on, because the job is async.
    public TransferJob copyAsync(String fromThing, String fromPath, String toThing, String toPath) throws Exception {
        TransferJob job = new TransferJob(idleTimeout);
        job.setSource(fromThing, fromPath);
        job.setTarget(toThing, toPath);
        job.setBlockSize(maxBlockSize);
        job.setMaxSize(maxFileSize);
        job.setAsync(true);
        job.setUser(ThreadLocalContext.getSecurityContext().getName());
        return transfer(job, 0, true);
    }

    // Unlike Copy, the timeout here is already in milliseconds and goes straight to future.get.
    public TransferJob copySync(String fromThing, String fromPath, String toThing, String toPath, int timeout) throws Exception {
        TransferJob job = new TransferJob(idleTimeout);
        job.setSource(fromThing, fromPath);
        job.setTarget(toThing, toPath);
        job.setBlockSize(maxBlockSize);
        job.setMaxSize(maxFileSize);
        job.setAsync(false);
        job.setUser(ThreadLocalContext.getSecurityContext().getName());
        return transfer(job, timeout, true);
    }

    public TransferJob getActiveTransferJob(String tid) throws Exception {
        return tracker.getJob(tid);
    }

    // Applies an edge-reported update to a tracked, non-platform job. Allowed moves are from
    // ACTIVE to any state except PENDING, and from VALIDATED to VALIDATED. All other moves throw
    // STATUS_NOT_ACCEPTABLE.
    private TransferJob updateTransferStatus(String tid, TransferJob update) throws Exception {
        TransferJob job = getActiveTransferJob(tid);
        if (job == null) {
            throw new InvalidRequestException("Transfer job [" + tid + "] not found", StatusCode.STATUS_NOT_FOUND);
        }

        if (job.getTransferControl() == TransferControl.PLATFORM) {
            throw new InvalidRequestException("Cannot update a platform controlled transfer job", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Allowed updates: ACTIVE to any state except PENDING, or VALIDATED to VALIDATED
        if ((job.getState() == TransferJob.JobState.ACTIVE && update.getState() != TransferJob.JobState.PENDING)
                || (job.getState() == TransferJob.JobState.VALIDATED && update.getState() == TransferJob.JobState.VALIDATED)) {

            // State, code, message, block size, checksum and size are copied from the update as
            // they stand, so fields missing from the update carry the defaults of a fresh job.
            job.setState(update.getState());
            job.setCode(update.getCode());
            job.setMessage(update.getMessage());
            job.setBlockSize(update.getBlockSize());
            job.setTargetChecksum(update.getTargetChecksum());
            job.setSize(update.getSize());

            // Bytes are added only while the new state is ACTIVE. A job at 256000 bytes that
            // receives an ACTIVE update with 128000 reaches 384000, while the byte count of a
            // final VALIDATED update is ignored.
            if (job.getState() == TransferJob.JobState.ACTIVE) {
                job.incrementBytesTransferred(update.getBytesTransferred());
            }

            tracker.updateJobInCache(job);

            // With the default maxFileSize of 100000000, an update that takes the running total
            // past that number cancels the job.
            if (job.getBytesTransferred() > job.getMaxSize()) {
                LOG.error("Bytes transferred exceeds maximum allowed transfer size, max file size = {}", job.getMaxSize());
                cancelTransferJob(job, "Bytes transferred exceeds maximum allowed transfer size");
            }

            // If its done, return any reservation and kick off the complete
            switch (job.getState()) {
                case VALIDATED:
                case ERROR:
                    completeTransferJob(job);
                    break;
                case CANCELLED:
                    cancelTransferJob(job, job.getMessage());
                    break;
                default:
                    tracker.updateJobInCache(job);
            }
        } else if (job.getState() == TransferJob.JobState.ACTIVE && update.getState() == TransferJob.JobState.PENDING) {
            throw new InvalidRequestException("Cannot set state to PENDING from ACTIVE", StatusCode.STATUS_NOT_ACCEPTABLE);
        } else {
            throw new InvalidRequestException("Cannot set state of a non-ACTIVE job", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        return job;
    }

    // previousState is captured before cancel changes it. A job that was QUEUED is taken out of
    // the queue and is not written to the tracker cache.
    private TransferJob cancelTransferJob(TransferJob job, String reason) {
        TransferJob.JobState previousState = job.getState();
        // in case it was in the queue...
        if (job.isQueueable()) {
            transferJobOfflineQueueService.removeQueuedTransferJob(job.getTid());
        }

        if (job.getState() != TransferJob.JobState.CANCELLED) {
            job.cancel(StatusCode.STATUS_INTERNAL_ERROR, "Job has been cancelled. Reason: " + reason);
            // Only non-queued jobs are written back to the cache, since a job that was QUEUED is
            // held by the offline queue rather than the tracker.
            if (previousState != TransferJob.JobState.QUEUED) {
                tracker.updateJobInCache(job);
            }
        }

        // Platform jobs are only marked in the tracker for cancellation. Edge-controlled jobs are
        // finished here by notifying both Things and removing the job.
        if (job.getTransferControl() == TransferControl.PLATFORM) {
            tracker.markJobInCacheForCancellation(job.getTid(), reason);
        } else {
            completeCancellationOfTransferJob(job);
        }

        return job;
    }

    // Sends CancelFileTransfer and the FileTransfer event to each end. An end is skipped when its
    // repo name is empty or the Thing does not exist. The job is then removed from persistence,
    // its reservation returned and, if that succeeds, the job is dropped from the tracker.
    public void completeCancellationOfTransferJob(TransferJob job) {
        if (!StringUtilities.isNullOrEmpty(job.getSourceRepo())) {
            Thing sourceThing = ThingManager.getInstance().getEntity(job.getSourceRepo());
            if (sourceThing != null) {
                cancelTransfer(sourceThing, job.getSourcePath(), job);
            }
        }

        if (!StringUtilities.isNullOrEmpty(job.getTargetRepo())) {
            Thing targetThing = ThingManager.getInstance().getEntity(job.getTargetRepo());
            if (targetThing != null) {
                cancelTransfer(targetThing, job.getTargetPath(), job);
            }
        }

        addOrRemoveTransferJob(job, job.getReservationId(), REMOVE_JOB);
    }

    // The completion counterpart of completeCancellationOfTransferJob: CompleteFileTransfer goes
    // to each existing end, then the same removal runs.
    private TransferJob completeTransferJob(TransferJob job) {
        if (!StringUtilities.isNullOrEmpty(job.getSourceRepo())) {
            Thing sourceThing = ThingManager.getInstance().getEntity(job.getSourceRepo());
            if (sourceThing != null) {
                completeTransfer(sourceThing, job.getSourcePath(), job);
            }
        }

        if (!StringUtilities.isNullOrEmpty(job.getTargetRepo())) {
            Thing targetThing = ThingManager.getInstance().getEntity(job.getTargetRepo());
            if (targetThing != null) {
                completeTransfer(targetThing, job.getTargetPath(), job);
            }
        }
        addOrRemoveTransferJob(job, job.getReservationId(), REMOVE_JOB);
        return job;
    }

    /**
     * Sends the CancelFileTransfer service request to the thing, then fires the FileTransfer event
     * even if the service request failed.
     */
    private void cancelTransfer(Thing thing, String path, TransferJob job) {
        LOG.trace("Cancelling transfer. thing: {}, path: {}", thing.getName(), path);
        try {
            // The job is sent as a one-row info table under the parameter name job.
            ValueCollection params = new ValueCollection();
            params.put("job", new InfoTablePrimitive(job.toInfoTable()));
            thing.processServiceRequest("CancelFileTransfer", params);
        }
        catch (Exception ex) {
            LOG.trace("Could not send CancelFileTransfer egress to {}, ignoring and firing FileTransfer event anyway.", thing.getName(), ex);
        }
        // The event is sent even when the service call failed, so listeners on the Thing still see
        // the final state.
        transferService.sendFileTransferEvent(thing, job);
    }

    /**
     * Sends the CompleteFileTransfer service request to the thing, then fires the FileTransfer event
     * even if the service request failed.
     */
    private void completeTransfer(Thing thing, String path, TransferJob job) {
        LOG.trace("Completing transfer. thing: {}, path: {}", thing.getName(), path);
        try {
            ValueCollection params = new ValueCollection();
            // The job is sent as a one-row info table under the parameter name job.
            params.put("job", new InfoTablePrimitive(job.toInfoTable()));
            thing.processServiceRequest("CompleteFileTransfer", params);
        }
        catch (Exception ex) {
            LOG.trace("Could not send CompleteFileTransfer egress to {}, ignoring and firing FileTransfer event anyway.", thing.getName(), ex);
        }
        // The event is sent even when the service call failed, so listeners on the Thing still see
        // the final state.
        transferService.sendFileTransferEvent(thing, job);
    }

    // Builds an update from the job's own values with state VALIDATED, code STATUS_SUCCESS and
    // message "Transfer completed", then runs it through updateTransferStatus. The VALIDATED state
    // adds no bytes and triggers completeTransferJob. A job that is already VALIDATED can be
    // completed again, because VALIDATED to VALIDATED is allowed.
    private TransferJob completeTransfer(String tid) throws Exception {
        TransferJob job = getActiveTransferJob(tid);
        if (job == null) {
            throw new InvalidRequestException("Transfer job [" + tid + "] not found", StatusCode.STATUS_NOT_FOUND);
        }

        if (job.getTransferControl() == TransferControl.PLATFORM) {
            throw new InvalidRequestException("Cannot complete a platform controlled transfer job", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        if (job.getState() != TransferJob.JobState.ACTIVE && job.getState() != TransferJob.JobState.VALIDATED) {
            throw new InvalidRequestException("Cannot complete a non-ACTIVE job", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        ValueCollection values = new ValueCollection();
        values.setValue("tid", new StringPrimitive(job.getTid()));
        values.setValue("state", new StringPrimitive(TransferJob.JobState.VALIDATED.toString()));
        values.setValue("code", new IntegerPrimitive(StatusCode.STATUS_SUCCESS.httpCode()));
        values.setValue("message", new StringPrimitive("Transfer completed"));
        values.setValue("bytesTransferred", new NumberPrimitive(job.getBytesTransferred()));
        values.setValue("blockSize", new IntegerPrimitive(job.getBlockSize()));
        values.setValue("targetChecksum", new StringPrimitive(job.getTargetChecksum()));
        values.setValue("size", new NumberPrimitive(job.getSize()));

        TransferJob updatedJob = fromValueCollection(values);
        updateTransferStatus(tid, updatedJob);
        return job;
    }

    @Override
    public void handleEvent(BrilabexEvent event, EventNotificationContext eventContext) {
        // When a remote Thing connects, its offline queue is drained. Each job is reset and
        // restarted with the rights of the user who created it. An error is logged per job, and
        // the loop moves on to the next dequeued job.
        if ("RemoteThingConnectedEvent".equals(event.getEventName())) {
            // A Remote Thing just connected, so start all queued transfer jobs for this Thing
            String thingName = event.getSource();
            TransferJob job = transferJobOfflineQueueService.dequeueTransferJob(thingName);
            while (job != null) {
                try {
                    job.reset();
                    // The default wait only matters for a sync job. An async job returns as soon
                    // as it is queued or submitted.
                    transfer(job, DEFAULT_MAX_SYNC_TRANSFER_WAIT_TIME, true, true);
                } catch (Exception e) {
                    LOG.error("Error starting queued file transfer job for thing={} job={}", thingName, job, e);
                }
                job = transferJobOfflineQueueService.dequeueTransferJob(thingName);
            }
        }
    }

    private TransferJob cancel(String tid, String reason) throws Exception {
        TransferJob job = tracker.getJob(tid);
        if (job == null) {
            job = transferJobOfflineQueueService.getQueuedTransferJob(tid);
        }
        // A tid found in neither the tracker nor the offline queue raises a plain Exception, not
        // an InvalidRequestException.
        if (job == null) {
            throw new Exception("Transfer job [" + tid + "] not found");
        }
        cancelTransferJob(job, reason);
        return job;
    }

    private TransferJob transfer(TransferJob job, int timeout, boolean checkRunning) throws Exception {
        // Shorthand that uses the current thread's security context and treats the job as new.
        return transfer(job, timeout, checkRunning, false);
    }

    private TransferJob transfer(TransferJob job, int timeout, boolean checkRunning, boolean setSecurityContextFromJob) throws Exception {
        // Shorthand that treats the job as new, so onStarted persists it.
        return transfer(job, timeout, checkRunning, setSecurityContextFromJob, false);
    }

    // Core path for executor-run jobs. Optionally check the subsystem is running, queue the job if
    // an end is offline, otherwise build a FileCopyTask, submit it and, for sync jobs, wait.
    private TransferJob transfer(TransferJob job, int timeout, boolean checkRunning, boolean setSecurityContextFromJob, boolean resumeTransfer) throws Exception {

        if (checkRunning) {
            checkRunning("File Transfer Subsystem is not running");
        }

        try {
            // Queue the job if the source or target repo is currently offline
            if (transferService.enqueueAsNecessary(job, transferJobOfflineQueueService, true)) {
                tracker.returnReservation(job);
                return job;
            }
            FileTransferTask task = new FileCopyTask(job, this.transferService, this.transferJobOfflineQueueService);
            task.setTransferTracker(this.tracker);
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (setSecurityContextFromJob) {
                securityContext = createSecurityContext(job);
            }
            task.setSecurityContext(securityContext);
            // onStarted persists the job unless it is being resumed, since a resumed job is
            // already persisted. onCompleted removes it and returns its reservation.
            task.addListener(new TransferJobListener() {
                @Override
                public void onStarted(TransferJobEvent event) throws Exception {
                    if (!resumeTransfer) {
                        addOrRemoveTransferJob(event.getJob(), ADD_JOB);
                    }
                }

                @Override
                public void onCompleted(TransferJobEvent event) throws Exception {
                    addOrRemoveTransferJob(event.getJob(), event.getJob().getReservationId(), REMOVE_JOB);
                }
            });

            // Accept the request
            job.setCode(StatusCode.STATUS_ACCEPTED);
            job.setMessage("Transfer request accepted");
            // The future is taken before execute, so it is in hand even if the task finishes at
            // once.
            Future<Void> future = task.getFuture();
            executor.execute(task);
            // If it's a synchronous task, see if it finishes within the timeout
            if (job.isSync()) {
                try {
                    // An ExecutionException is swallowed because the job already holds the error
                    // details. On timeout the job is cancelled with STATUS_GATEWAY_TIMEOUT, for
                    // example "Transfer did not complete within 60000 ms".
                    future.get(timeout, TimeUnit.MILLISECONDS);
                } catch (ExecutionException consume) {
                    // the task completed but something failed, the job should contain error information
                    LOG.info("File transfer task completed exceptionally");
                } catch (TimeoutException consume) {
                    // timed out, so attempt to cancel
                    LOG.warn("File transfer task timed out, cancelling the transfer job");
                    job.cancel(StatusCode.STATUS_GATEWAY_TIMEOUT, "Transfer did not complete within " + timeout + " ms");
                }

            }
        } catch (TransferException e) {
            // Only TransferException is handled here. It marks the job ERROR, writes non-platform
            // jobs to the cache, and rethrows. Other exceptions propagate without changing the
            // job.
            LogUtilities.logExceptionDetails(getClass(), e, e.getMessage(), true);
            job.setCode(e.getCode());
            job.setMessage(e.getMessage());
            job.setState(TransferJob.JobState.ERROR);
            if (job.getTransferControl() != TransferControl.PLATFORM) {
                tracker.updateJobInCache(job);
            }
            throw e;
        }

        return job;
    }

    // Runs an edge-controlled job on the calling thread, without the executor. Platform jobs are
    // refused. duringInit stops onStarted from persisting a job that was loaded from persistence,
    // and it is also passed, negated, to FileCopyTask.
    private TransferJob transferDirect(TransferJob job, boolean checkRunning, boolean setSecurityContextFromJob, boolean duringInit) throws Exception {

        if (checkRunning) {
            checkRunning("File Transfer Subsystem is not running");
        }

        if (job.getTransferControl() == TransferControl.PLATFORM) {
            throw new TransferException(StatusCode.STATUS_NOT_ACCEPTABLE, "Cannot perform a direct transfer on a platform controlled job");
        }

        try {
            FileTransferTask task = new FileCopyTask(job, this.transferService, this.transferJobOfflineQueueService, !duringInit);
            task.setTransferTracker(this.tracker);
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (setSecurityContextFromJob) {
                securityContext = createSecurityContext(job);
            }
            task.setSecurityContext(securityContext);
            task.addListener(new TransferJobListener() {
                @Override
                public void onCompleted(TransferJobEvent event) throws Exception {
                    addOrRemoveTransferJob(event.getJob(), event.getJob().getReservationId(), REMOVE_JOB);
                }

                @Override
                public void onStarted(TransferJobEvent event) throws Exception {
                    if (!duringInit) {
                        addOrRemoveTransferJob(event.getJob(), ADD_JOB);
                    }
                }
            });

            // Only run the task if the job is not already terminal
            if (!job.isTerminal()) {
                task.start();
                // execute the job immediately on the current thread
                task.run();
                // update the job in the cache
                tracker.updateJobInCache(job);
            }

            // Perform final cleanup on this job if indeed it is terminal.
            if (job.isTerminal()) {
                // Terminal jobs are removed from the tracker before the task is completed.
                tracker.remove(job);
                task.complete();
            }

        } catch (TransferException e) {
            // The job is marked ERROR and written to the cache before the exception is rethrown,
            // so callers that catch it see the error through the tracker.
            LogUtilities.logExceptionDetails(getClass(), e, e.getMessage(), true);
            job.setCode(e.getCode());
            job.setMessage(e.getMessage());
            job.setState(TransferJob.JobState.ERROR);
            tracker.updateJobInCache(job);
            throw e;
        }

        return job;
    }

    private void checkRunning(String msg) throws Exception {
        // Uses isRunning, which takes in the IsLocalRunning override and so also requires the
        // executor to be up.
        if (!isRunning()) {
            throw new Exception(msg);
        }
    }

    @Override
    public String toString() {
        // Lists the running flag and the loaded settings.
        ObjectToString buf = new ObjectToString(this);
        buf.append("isRunning", isRunning());
        buf.append("minPoolSize", this.minPoolSize);
        buf.append("maxPoolSize", this.maxPoolSize);
        buf.append("maxQueueSize", this.maxQueueSize);
        buf.append("maxThreadLife", this.maxThreadLife);
        buf.append("idleTimeout", this.idleTimeout);
        buf.append("maxFileSize", this.maxFileSize);
        buf.append("maxOfflineQueueSize", this.maxOfflineQueueSize);
        buf.append("maxOfflineQueuePerThingSize", this.maxOfflineQueuePerThingSize);
        buf.append("queueableTransferTimeToLive", this.queueableTransferTimeToLive);
        buf.append("edgeIdleTimeout", this.edgeIdleTimeout);
        buf.append("maxEdgeConcurrentTransfers", this.maxEdgeConcurrentTransfers);
        return buf.toString();
    }

    /**
     * Builds a transfer job from the values of a FileTransferJob row
     */
    private TransferJob fromValueCollection(ValueCollection valueCollection) {
        // Reads a partial FileTransferJob row into a job. The constructor argument only sets this
        // job's idle timeout, and updateTransferStatus reads only the copied fields. Missing keys
        // keep the new job's own values, and number fields arrive as Double and are truncated to
        // long.
        TransferJob job = new TransferJob(100);
        // values are read through a NamedValueCollection
        NamedValueCollection nvc = valueCollection.toNamedValueCollection();

        job.setTid((String) nvc.getValueWithDefault("transferId", job.getTid()));
        job.setState(fromName(TransferJob.JobState.class, (String) nvc.getValueWithDefault("state", job.getState().toString())));
        job.setMessage((String) nvc.getValueWithDefault("message", job.getMessage()));
        // code is read as an Integer and looked up by its short value, so 200 maps to the
        // StatusCode whose HTTP code is 200.
        Integer code = (Integer) nvc.getValueWithDefault("code", (int) job.getCode().httpCode());
        job.setCode(StatusCode.fromHttpCode(code.shortValue()));
        job.setBlockSize((Integer) nvc.getValueWithDefault("blockSize", job.getBlockSize()));
        job.setTargetChecksum((String) nvc.getValueWithDefault("targetChecksum", job.getTargetChecksum()));
        job.incrementBytesTransferred(((Double) nvc.getValueWithDefault("bytesTransferred", 0d)).longValue());
        job.setSize(((Double) nvc.getValueWithDefault("size", 0d)).longValue());
        return job;
    }

    // Scans the constants and matches on toString, case-sensitively, keeping the last match.
    // "VALIDATED" gives JobState.VALIDATED, while "validated" or an unknown name gives null.
    private <T extends Enum<T>> T fromName(Class<T> baseEnum, String enumString) {
        T retVal = null;
        T[] names = baseEnum.getEnumConstants();
        for (T name : names) {
            if (name.toString().equals(enumString)) {
                retVal = name;
            }
        }
        return retVal;
    }

    private void addOrRemoveTransferJob(TransferJob job, boolean isAdd) {
        // delegate to the more general method with no reservation ID to use and the ADD/REMOVE flag
        addOrRemoveTransferJob(job, null, isAdd);
    }

    /**
     * Adds the job to, or removes it from, the persistence provider.
     * When adding, a given reservation ID is assigned to a job that has none yet and a reservation is created for it.
     * When removing, the job's reservation is returned and, on success, the job is removed from the tracker.
     */
    private void addOrRemoveTransferJob(TransferJob job, String reservationId, boolean isAdd) {
        boolean succeeded = false;
        try {
            // Starts the required transaction before switching to the system user, and the finally
            // block ends it after the security context is cleared.
            TransactionFactory.beginTransactionRequired();
            //Switch to system level user
            ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());
            IFileTransferModelProvider provider = PlatformSubsystem.getModelProvider().getFileTransferModelProvider();
            if (isAdd) {
                // Assign the given reservation if the job does not have one yet
                if (Objects.nonNull(reservationId) && Objects.isNull(job.getReservationId())) {
                    job.setReservationId(reservationId);
                    // createReservationForJob is given the job after its id is set.
                    tracker.createReservationForJob(job);
                }
                provider.addFileTransferJob(job);
            } else {
                // Remove the job and return its reservation, if any
                provider.removeFileTransferJob(job);
                // A job without a reservation id is only removed from persistence.
                if (Objects.nonNull(job.getReservationId())) {
                    tracker.returnReservation(job.getReservationId());
                }
            }

            ThreadLocalContext.setTransactionSuccess(true);
            succeeded = true;
        } catch (Exception e) {
            if (isAdd) {
                LOG.error("Error creating job reservation or persisting job to database. {} job={}", CONTACT_SUPPORT_MESSAGE, job, e);
            } else {
                LOG.error("Error removing job reservation or removing job from database. {} {} job={}", JOB_REMOVAL_ERROR_MESSAGE, CONTACT_SUPPORT_MESSAGE, job, e);
            }
            // Marks the transaction as failed on both the thread context and the factory, so
            // endTransactionRequired does not commit partial work.
            ThreadLocalContext.setTransactionSuccess(false);
            TransactionFactory.failure();
        } finally {
            // remove the job from the cache if the provider removal operation at least succeeded.
            if (!isAdd && succeeded) {
                tracker.remove(job);
            }
            // The security context is cleared, not restored. After this call the thread has no
            // security context, whatever it had before.
            ThreadLocalContext.clearSecurityContext();

            TransactionFactory.endTransactionRequired();
        }
    }

    // Reads a number setting, clamping values outside minValue and maxValue. A clamped value is
    // written back and saved through super.persistConfigurationTables, not this class's override,
    // which would reload the settings and call back into this method. For example, 5000 for
    // maxEdgeConcurrentTransfers is saved and returned as 1000, and an in-range 2.7 is truncated
    // to 2.
    private Integer loadIntegerConfigurationSetting(String property, Integer defaultValue, Integer minValue, Integer maxValue) throws Exception {
        // read the number configuration setting as a double so that out-of-range values can be checked
        Double currentValue = getNumberConfigurationSettingWithDefault(FILE_TRANSFER_SETTINGS, property, defaultValue.doubleValue());
        if (currentValue < minValue) {
            LOG.warn("Attempt to set FileTransferSubsystem {} configuration setting to value {} which is below system limits, forcing value to {}", property, currentValue, minValue);
            setConfigurationSetting(FILE_TRANSFER_SETTINGS, property, minValue);
            super.persistConfigurationTables();
            return minValue;
        } else if (currentValue > maxValue) {
            LOG.warn("Attempt to set FileTransferSubsystem {} configuration setting to value {} which is above system limits, forcing value to {}", property, currentValue, maxValue);
            setConfigurationSetting(FILE_TRANSFER_SETTINGS, property, maxValue);
            super.persistConfigurationTables();
            return maxValue;
        } else {
            return currentValue.intValue();
        }
    }

    // Rebuilds the rights of the job's creator. The name "SuperUser" gets a superuser context, and
    // any other name must be an enabled user. A missing user becomes a TransferException with
    // STATUS_INTERNAL_ERROR. Other exceptions from the user lookup are not converted.
    private SecurityContext createSecurityContext(TransferJob job) throws TransferException {
        SecurityContext securityContext;
        try {
            // If the job was performed by the super user, then create a superuser context.
            if ("SuperUser".equals(job.getUser())) {
                securityContext = SecurityContext.createSuperUserContext();
            } else {
                User user = UserUtilities.findEnabledUser(job.getUser());
                if (user == null) {
                    throw new InvalidRequestException("Security context for Job's originating User could not be determined.", StatusCode.STATUS_INTERNAL_ERROR);
                }
                securityContext = user.getSecurityContext();
            }
        } catch (InvalidRequestException rethrow) {
            LOG.error("Cannot execute file transfer job since associated user={} cannot be found. job={}", job.getUser(), job);
            throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, "Cannot execute file transfer job since associated user=" + job.getUser() + " cannot be found");
        }
        return securityContext;
    }

    // The first seven settings are read without bounds, and idle timeout seconds become
    // milliseconds, so 30 becomes 30000. The next six are clamped against Settings, and the edge
    // idle timeout is also multiplied, so 600 becomes 600000. Runs at initialization and after
    // every persistConfigurationTables.
    private void loadConfigurationSettings() throws Exception {
        // Load settings
        this.minPoolSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "minimumThreadPoolSize");
        this.maxPoolSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "maximumThreadPoolSize");
        this.maxQueueSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "maximumQueueSize");
        this.maxThreadLife = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "maximumThreadLife");
        this.idleTimeout = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "idleTimeout") * 1000;
        this.maxBlockSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "maxBlockSize");
        this.maxFileSize = getLongConfigurationSetting(FILE_TRANSFER_SETTINGS, "maxFileSize");
        this.maxOfflineQueueSize = loadIntegerConfigurationSetting(
                Settings.MaxOfflineQueueSize,
                Settings.MaxOfflineQueueSizeDefault,
                Settings.MaxOfflineQueueSizeMin,
                Settings.MaxOfflineQueueSizeMax);
        this.maxOfflineQueuePerThingSize = loadIntegerConfigurationSetting(
                Settings.MaxOfflineQueuePerThingSize,
                Settings.MaxOfflineQueuePerThingSizeDefault,
                Settings.MaxOfflineQueuePerThingSizeMin,
                Settings.MaxOfflineQueuePerThingSizeMax);
        this.queueableTransferTimeToLive = loadIntegerConfigurationSetting(
                Settings.QueueableTransferTimeToLive,
                Settings.QueueableTransferTimeToLiveDefault,
                Settings.QueueableTransferTimeToLiveMin,
                Settings.QueueableTransferTimeToLiveMax);
        this.edgeIdleTimeout = loadIntegerConfigurationSetting(
                Settings.EdgeIdleTimeout,
                Settings.EdgeIdleTimeoutDefault,
                Settings.EdgeIdleTimeoutMin,
                Settings.EdgeIdleTimeoutMax) * 1000;
        this.maxEdgeConcurrentTransfers = loadIntegerConfigurationSetting(
                Settings.MaxEdgeConcurrentTransfers,
                Settings.MaxEdgeConcurrentTransfersDefault,
                Settings.MaxEdgeConcurrentTransfersMin,
                Settings.MaxEdgeConcurrentTransfersMax);
        this.maxEdgeConcurrentTransfersPerThing = loadIntegerConfigurationSetting(
                Settings.MaxEdgeConcurrentTransfersPerThing,
                Settings.MaxEdgeConcurrentTransfersPerThingDefault,
                Settings.MaxEdgeConcurrentTransfersPerThingMin,
                Settings.MaxEdgeConcurrentTransfersPerThingMax);

        // apply the loaded settings to the offline queue and reservation services
        transferJobOfflineQueueService.setMaxQueueSize(maxOfflineQueueSize);
        transferJobOfflineQueueService.setMaxQueuePerThingSize(maxOfflineQueuePerThingSize);
        transferJobOfflineQueueService.setTransferTimeToLive(queueableTransferTimeToLive);
        TransferReservationService.getInstance().updateConfiguration(maxEdgeConcurrentTransfers, maxEdgeConcurrentTransfersPerThing);
    }

// Seeds the reservation service from the tracker's active jobs, grouping each job's reservation
// under its edge-controlled Thing. A null tracker or no jobs initializes the service with limits
// only.
private void initializeReservations() {
    List<TransferJob> activeJobs = tracker != null ? tracker.getJobs() : Collections.emptyList();
    if (activeJobs.size() > 0) {

        // reservations of the active jobs, grouped by the name of the edge-controlled Thing
        Map<String, Set<TransferReservation>> thingReservationMap = new HashMap<>();

        for (TransferJob job : activeJobs) {

            // A job without a reservation id contributes nothing.
            if (Objects.isNull(job.getReservationId())) {
                continue;
            }

            /*
             * Need to determine which Thing that the Reservation will be applied to.  If the Thing matches the criteria, then
             * add an entry into the reservation MAP.
             */
            Thing sourceThing = ThingManager.getInstance().getEntity(job.getSourceRepo());
            Thing targetThing = ThingManager.getInstance().getEntity(job.getTargetRepo());

            String thingName = null;
            // The source Thing is checked first, so a reservation is grouped under the source when
            // it implements EdgeControlled and under the target only otherwise. Jobs with neither
            // end edge-controlled are skipped.
            if (sourceThing != null && sourceThing.implementsShape(EdgeControlled.class.getSimpleName())) {
                thingName = sourceThing.getName();
            } else if (targetThing != null && targetThing.implementsShape(EdgeControlled.class.getSimpleName())) {
                thingName = targetThing.getName();
            }

            if (Objects.nonNull(thingName)) {
                // The in-memory reservation is used when the tracker has one. Otherwise the
                // persistence provider is asked, and a lookup failure clears the job's reservation
                // id.
                TransferReservation reservation = tracker.getReservationOfJob(job);
                if (reservation == null) {
                    // The reservation is not in memory, so look it up in the persistence provider.
                    try {
                        IFileTransferModelProvider provider = PlatformSubsystem.getModelProvider().getFileTransferModelProvider();
                        reservation = provider.getFileTransferReservationById(job.getReservationId());
                    } catch (Exception e)  {
                        LOG.warn("Reservation id {} is invalid for job id {}.  Reservation id will be removed from the job.", job.getReservationId(), job.getTid());
                        job.setReservationId(null);
                    }
                }

                final TransferReservation finalReservation = reservation;

                /*
                 * Need to determine if this is one of the externally provided reservations.
                 */
                String externalReservationId = job.getExternalReservationId();
                // A reservation whose id equals the job's external reservation id is flagged
                // external before the map is built.
                if (finalReservation != null && externalReservationId != null && finalReservation.getReservationId().equals(externalReservationId)) {
                    finalReservation.setExternal(true);
                }

                // compute creates the set only when there is a reservation to add. Returning a
                // null set for an absent key leaves no entry, so a Thing whose reservations were
                // all missing does not appear in the map.
                thingReservationMap.compute(thingName, (name, reservationSet) -> {
                    if (finalReservation != null) {
                        if (reservationSet == null) {
                            reservationSet = new HashSet<>();
                        }
                        reservationSet.add(finalReservation);
                    }
                    return reservationSet;
                });
            }
        }

        TransferReservationService.getInstance().initializeService(
                maxEdgeConcurrentTransfers,
                maxEdgeConcurrentTransfersPerThing,
                thingReservationMap);
    } else {
        TransferReservationService.getInstance().initializeService(maxEdgeConcurrentTransfers, maxEdgeConcurrentTransfersPerThing);
    }
}

// Starts up to maxMessageCount queued jobs for the Thing on the calling thread and returns how
// many were started. With five queued and a limit of three, where all succeed, it returns 3 and
// two stay queued.
public int dequeueTransferJobs(String thingName, int maxMessageCount) {
    int messagesSent = 0;
    int pendingTransfers = transferJobOfflineQueueService.getQueuedTransferJobCount(thingName);
    // Returns 0 at once when the Thing has nothing queued.
    if (pendingTransfers == 0) {
        return messagesSent;
    }

    boolean quotaExceeded = false;
    // A quota failure sets quotaExceeded, which ends the loop after the current job.
    for (int count = 0; count < maxMessageCount && !quotaExceeded; ++count) {
        TransferJob job = null;
        try {
            job = transferJobOfflineQueueService.dequeueTransferJob(thingName);
            if (job == null) {
                return messagesSent;
            }

            job.reset();
            try {
                // A rejected reservation puts the job back in the queue and ends the call, keeping
                // the count so far.
                TransferReservation reservation = tracker.createReservationForJob(job);
                job.setReservationId(reservation.getReservationId());
            } catch (ReservationRejectedException ex) {
                LOG.debug("Reservation was rejected for transfer job={}. Requeueing transfer job.", job, ex);
                transferJobOfflineQueueService.enqueueTransferJob(thingName, job);
                return messagesSent;
            }

            boolean success = tracker.insert(job);
            // A conflicting job is marked ERROR, its reservation is returned, and it is not queued
            // again or counted.
            if (!success) {
                job.setCode(StatusCode.STATUS_CONFLICT);
                job.setMessage(String.format("Transfer to thing: %s path: %s already in progress", job.getTargetRepo(), job.getTargetPath()));
                job.setState(TransferJob.JobState.ERROR);
                tracker.returnReservation(job);
            } else {
                job.setCode(StatusCode.STATUS_ACCEPTED);
                job.setMessage("Transfer request accepted");
                tracker.updateJobInCache(job);

                // The count rises only when transferDirect returns normally. The exception
                // branches below never count a job.
                transferDirect(job, true, true, false);
                messagesSent += 1;
            }
        } catch (EdgeControlledEgressQuotaException e) {
            // Egress quota reached: the job goes back into the queue and its reservation is
            // returned, each step logging its own failure.
            try {
                transferJobOfflineQueueService.enqueueTransferJob(thingName, job);
            } catch (TransferException ex) {
                LOG.error("Error attempting to re-queue a transfer job that was denied egress due to quota limits", ex);
            }
            try {
                tracker.returnReservation(job);
            } catch (Exception ex) {
                LOG.error("Failed to return the reservation for job {}", job, ex);
            }

            quotaExceeded = true;
        } catch (TransferReenqueuedException e) {
            // The job was re-enqueued while running, so it is only logged.
            LOG.debug("Job " + job.getTid() + " was re-enqueued");
        } catch (ReservationRejectedException e) {
            LOG.warn("Job " + job.getTid() + " failed to run because its reservation is invalid");
            // The job's invalid reservation id is cleared.
            job.setReservationId(null);
        } catch (Exception e) {
            // Any other failure cancels the job with the exception message as the reason.
            LOG.error("Error starting queued file transfer job for thing={} job={} reservationId={}", thingName, job, job.getReservationId());
            cancelTransferJob(job, e.getMessage());
        }
    }
    return messagesSent;
}

/**
 * Holds settings constant values
 */
class Settings {
    /**
     * Keys and bounds for the settings that loadIntegerConfigurationSetting clamps. Each Min and
     * Max is inclusive, and each Default is used when the table has no value.
     */
    public static final String IdleTimeout = "idleTimeout";
    public static final String MaxBlockSize = "maxBlockSize";
    public static final String MaxFileSize = "maxFileSize";
    public static final String MaxOfflineQueueSize = "maxOfflineQueueSize";
    public static final String MaxOfflineQueuePerThingSize = "maxOfflineQueuePerThingSize";
    public static final String QueueableTransferTimeToLive = "queueableTransferTimeToLive";
    public static final String MaxEdgeConcurrentTransfers = "maxEdgeConcurrentTransfers";
    public static final String MaxEdgeConcurrentTransfersPerThing = "maxEdgeConcurrentTransfersPerThing";
    public static final String EdgeIdleTimeout = "edgeIdleTimeout";

    /**
     * At least 1 queued transfer overall, with no upper bound beyond Integer.MAX_VALUE.
     */
    public static final int MaxOfflineQueueSizeDefault = 50000;
    public static final int MaxOfflineQueueSizeMin = 1;
    public static final int MaxOfflineQueueSizeMax = Integer.MAX_VALUE;

    public static final int MaxOfflineQueuePerThingSizeDefault = 10;
    public static final int MaxOfflineQueuePerThingSizeMin = 1;
    public static final int MaxOfflineQueuePerThingSizeMax = Integer.MAX_VALUE;

    /**
     * Seconds a queued transfer may live: 1 to 2592000, default 86400.
     */
    public static final int QueueableTransferTimeToLiveDefault = 86400;
    public static final int QueueableTransferTimeToLiveMin = 1;
    public static final int QueueableTransferTimeToLiveMax = 2592000;

    /**
     * Platform-wide edge transfers at once: 1 to 1000. Per Thing: 1 to 100.
     */
    public static final int MaxEdgeConcurrentTransfersDefault = 500;
    public static final int MaxEdgeConcurrentTransfersMin = 1;
    public static final int MaxEdgeConcurrentTransfersMax = 1000;

    public static final int MaxEdgeConcurrentTransfersPerThingDefault = 2;
    public static final int MaxEdgeConcurrentTransfersPerThingMin = 1;
    public static final int MaxEdgeConcurrentTransfersPerThingMax = 100;

    /**
     * Edge idle timeout in seconds, 1 to 3600. After the loader multiplies by 1000, the field
     * ranges from 1000 to 3600000 ms.
     */
    public static final int EdgeIdleTimeoutDefault = 600;
    public static final int EdgeIdleTimeoutMin = 1;
    public static final int EdgeIdleTimeoutMax = 3600;


}
    @Override
    public void migrateHomeMashup(boolean persist) throws Exception {
        // Delegates to the base migration with this subsystem's fixed mashup name.
        migrateHomeMashup(persist, "MonitoringFileTransferSubsystem");
    }

}
