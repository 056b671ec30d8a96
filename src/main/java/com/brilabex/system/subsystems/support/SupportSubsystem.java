package com.brilabex.system.subsystems.support;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.system.subsystems.support.utilities.DiagnosticWatchdog;
import com.brilabex.system.subsystems.support.utilities.HeapDumper;
import com.brilabex.system.subsystems.support.utilities.Stacktrace;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Support subsystem that cannot be stopped. It runs the thread dump watchdog, writes thread and
 * heap dumps into the SupportRepository, and keeps their settings in the single-row
 * WatchdogSettings table.
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(
                        name = "WatchdogSettings",
                        description = "Settings for the Watchdog process, which collects stack dumps and heap dumps at a set interval",
                        isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(
                                                name = "enableWatchdog",
                                                description = "Whether or not to enable the Watchdog thread dump collection process.",
                                                baseType = "BOOLEAN",
                                                aspects = {
                                                        "defaultValue:false",
                                                        "friendlyName:Enable Watchdog"
                                                },
                                                ordinal = 0
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = "watchdogInterval",
                                                description = "Time interval between thread dump collection when Watchdog is enabled, in seconds.",
                                                baseType = "INTEGER",
                                                aspects = {
                                                        "defaultValue:30",
                                                        "friendlyName:Watchdog Interval"
                                                },
                                                ordinal = 1
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = "enableHeapDumps",
                                                description = "Whether or not to allow the heap dump service to be invoked.",
                                                baseType = "BOOLEAN",
                                                aspects = {
                                                        "defaultValue:false",
                                                        "friendlyName:Enable Heap Dumps"
                                                },
                                                ordinal = 2
                                        )
                                }
                        )
                )
        }
)
public final class SupportSubsystem extends Subsystem implements UnStoppableSubsystem {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(SupportSubsystem.class);
    private static final SubsystemSingleton<SupportSubsystem> singleton = new SubsystemSingleton<>(SupportSubsystem.class);

    // These names must match the configuration table and field names declared in the class
    // annotation.
    static final String WATCHDOG_SETTINGS = "WatchdogSettings";
    static final String ENABLE_WATCHDOG = "enableWatchdog";
    static final String WATCHDOG_INTERVAL = "watchdogInterval";
    static final String ENABLE_HEAP_DUMPS = "enableHeapDumps";
    public static final String SUPPORT_REPOSITORY = "SupportRepository";

    // Percent of usable space on the repository device at or below which thread and heap dumps are
    // refused.
    private static final double MIN_FREE_DISK_PERCENT = 5.0;

    /*
     * Set on primary startup when a runstacktrace file exists, so that
     * initializeEntity enables the Diagnostic Watchdog again.
     */
    private static boolean runWatchdogOnStartup = false;

    // Static, so there is at most one watchdog thread for the subsystem across the JVM.
    private static DiagnosticWatchdog watchdogInstance = null;
    // Set when the next watchdog start should create the runstacktrace file, either by the start
    // service or from state captured at shutdown.
    private static boolean createRunFile = false;


    public static void enableWatchdogInStartup(ContextType contextType) {
        // True only on a primary startup with a runstacktrace file present; a null context or a
        // secondary startup always yields false.
        runWatchdogOnStartup = (contextType != null
                && !contextType.isSecondaryStartup()
                && DiagnosticWatchdog.runStackTraceFileExists());
    }

    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);

        // The flag is cleared so it acts once. The setting is written and persisted only when it
        // is not already true, avoiding a needless persist.
        if (runWatchdogOnStartup) {
            runWatchdogOnStartup = false;
            if(!isWatchdogEnabled()) {
                setConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_WATCHDOG, true);
                persistConfigurationTables();
            }
        }

        // Starts the watchdog here only if the server is already running; otherwise startSubsystem
        // does it.
        if (BrilaBexServer.getInstance().isRunning()) {
            startOrStopWatchdog();
        }
    }

    public static SupportSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    @Override
    public void startSubsystem(ContextType contextType) throws Exception {
        super.startSubsystem(contextType);
        /*
         * If this interval is not valid for any reason, reset it to the default
         * interval value
         */
        int watchdogInterval = getWatchdogInterval();
        // A stored interval below 1 is replaced with the field's default (30 in the data shape).
        // This only changes the in-memory setting; nothing is persisted here.
        try {
            validateWatchdogInterval(watchdogInterval, false);
        } catch (NullPointerException | IllegalArgumentException e) {
            logger.warn("Found invalid value " + watchdogInterval + " for " + WATCHDOG_INTERVAL + " on initialization");
            ConfigurationTable watchdogSettings = getConfigurationData().getConfigurationTable(WATCHDOG_SETTINGS);
            int defaultIntervalValue = ((IntegerPrimitive)watchdogSettings.getField(WATCHDOG_INTERVAL).getDefaultValue()).getValue();

            setConfigurationSetting(WATCHDOG_SETTINGS, WATCHDOG_INTERVAL, defaultIntervalValue);
        }
        startOrStopWatchdog();
    }

    private void startOrStopWatchdog(){
        // Starting watchdog thread, if required
        if (isWatchdogEnabled()) {
            startDiagnosticWatchdogThread();
        } else {
            // Stop watchdog thread if necessary
            createRunFile = false;
            stopDiagnosticWatchdogThread();
        }
    }

    @Override
    public void stopSubsystem(ContextType contextType) throws Exception {
        super.stopSubsystem(contextType);

        // Patch operations leave the thread and the runstacktrace file alone. On shutdown or
        // reboot the file's existence is captured before the file is removed, and createRunFile
        // makes startDiagnosticWatchdogThread re-create it on the next start. The enableWatchdog
        // setting is kept, so the watchdog comes back after a reboot.
        if (contextType == null || !contextType.isPatchOperation()) {
            // If this is a server shutdown or reboot, stop the Watchdog, but do not reset the
            // configuration to disabled, so that it is turned back on after a reboot.
            //
            // Remember the runstacktrace file status so that it persists after the WD thread
            // has stopped, and re-create it when the subsystem starts back up.
            createRunFile = DiagnosticWatchdog.runStackTraceFileExists();
            stopDiagnosticWatchdogThread();
            DiagnosticWatchdog.removeRunStackTraceFile();
        }
    }

    public boolean isWatchdogEnabled() {
        return getBooleanConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_WATCHDOG);
    }

    //region Diagnostic Watchdog
    /**
     * Sets the interval for the number of seconds that should pass between consecutive invocations of the
     * thread dump
     * @param interval The number of seconds that should pass
     */
    @BrilabexServiceDefinition(name = "SetWatchdogInterval", description =
            "Changes the amount of time (in seconds) between automated thread dump collection when watchdog is enabled.",
            category = "Thread Dump Watchdog")
    @BrilabexServiceResult(name = "result", description = "No result", baseType = "NOTHING")
    public void SetWatchdogInterval(
            @BrilabexServiceParameter(name = "interval", description =
                    "Time between collections in seconds.", baseType = "INTEGER", aspects = "isRequired:true")
                    Integer interval) {
        setWatchdogInterval(interval);
    }

    private void setWatchdogInterval(int interval) {
        // Validation sits outside the try, so an interval below 1 reaches the caller as an
        // exception. Failures while saving are only logged.
        validateWatchdogInterval(interval, false);
        try {
            setConfigurationSetting(WATCHDOG_SETTINGS, WATCHDOG_INTERVAL, interval);
            persistConfigurationTables();

            // Wakes a sleeping watchdog so it does not finish a sleep that used the old interval.
            if (watchdogInstance != null && watchdogInstance.getState() == Thread.State.TIMED_WAITING) {
                watchdogInstance.interrupt();
            }
        } catch (Exception e) {
            logger.error("Could not set DiagnosticWatchdog interval");
        }
    }

    /**
     * Returns the number of seconds that should pass between consecutive thread dumps
     * @return The number of seconds between thread dumps
     */
    @BrilabexServiceDefinition(name = "GetWatchdogInterval", description =
            "Retrieves the number of seconds between Thread Dumps when the Thread Dump Watchdog is active.",
            category = "Thread Dump Watchdog")
    @BrilabexServiceResult(name = "result", description =
            "Number of seconds between Thread Dump captures.", baseType = "INTEGER")
    public int GetWatchdogInterval() {
        return getWatchdogInterval();
    }

    public int getWatchdogInterval() {
        return getIntegerConfigurationSetting(WATCHDOG_SETTINGS, WATCHDOG_INTERVAL);
    }

    /**
     * Starts the DiagnosticWatchdog thread, and will continue collecting thread dumps until stopped or server is
     * restarted. This also creates a runstacktrace file.
     * @param interval Optional number of seconds between thread dumps
     * @return Status message
     */
    @BrilabexServiceDefinition(name = "StartDiagnosticWatchdog", description =
            "Starts the Thread Dump watchdog, if not already started.",
            category = "Thread Dump Watchdog")
    @BrilabexServiceResult(name = "result", description = "Status message", baseType = "STRING")
    public String StartDiagnosticWatchdog(
            @BrilabexServiceParameter(name = "interval", description =
                    "Optional parameter; changes the number of seconds waited between thread dumps", baseType = "INTEGER")
                    Integer interval) {
        // Null is allowed here and keeps the stored interval; any other value below 1 throws
        // before anything is changed.
        validateWatchdogInterval(interval, true);
        try {
            if (interval != null) {
                setConfigurationSetting(WATCHDOG_SETTINGS, WATCHDOG_INTERVAL, interval);
            }

            setConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_WATCHDOG, true);
            persistConfigurationTables();
            // Makes startDiagnosticWatchdogThread write the runstacktrace file, which
            // enableWatchdogInStartup looks for on the next primary startup.
            createRunFile = true;
            startDiagnosticWatchdogThread();
            return "Diagnostic Watchdog has been started";
        } catch (Exception e) {
            logger.error("Could not start Diagnostic Watchdog", e);
            return "Diagnostic Watchdog could not be started. Check the error log for details.";
        }
    }

    private void startDiagnosticWatchdogThread() {
        // The flag is consumed here, so the file is created at most once per request.
        if (createRunFile) {
            createRunFile = false;
            DiagnosticWatchdog.createRunStackTraceFile();
        }

        // A new thread is needed when none exists, the old one has ended, or it has been told to
        // stop. stopDiagnosticWatchdogThread first signals any leftover instance. A live thread
        // sleeping between dumps is instead woken, so it does not wait out its interval.
        if (watchdogInstance == null || !watchdogInstance.isAlive() || !watchdogInstance.isKeepRunning()) {
            stopDiagnosticWatchdogThread();
            logger.warn("Attempting to start a new DiagnosticWatchdog thread");
            watchdogInstance = new DiagnosticWatchdog();
            watchdogInstance.start();
        } else if (watchdogInstance.getState() == Thread.State.TIMED_WAITING) {
            watchdogInstance.interrupt();
        }
    }

    /**
     * Stops the DiagnosticWatchdog thread, and removes the "run" file as well.
     * @return Status message
     */
    @BrilabexServiceDefinition(name = "StopDiagnosticWatchdog", description =
            "Deprecated Since 9.2.2. Stops the Watchdog Thread Dump process, if running.",
            category = "Thread Dump Watchdog")
    @BrilabexServiceResult(name = "result", description = "Status message",
            baseType = "STRING")
    @Deprecated
    public String StopDiagnosticWatchdog() {
        // The thread is stopped and the file removed even if saving the disabled setting fails
        // below.
        stopDiagnosticWatchdogThread();
        DiagnosticWatchdog.removeRunStackTraceFile();

        try {
            setConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_WATCHDOG, false);
            persistConfigurationTables();
            return "Watchdog Thread has been stopped.";
        } catch (Exception e) {
            logger.error("Error when trying to write Watchdog settings to configuration table.", e);
            return "Watchdog Thread is stopping, but configuration table could not be changed. See error log for details.";
        }
    }

    // Signals the thread and drops the reference without waiting for it to end. The thread may
    // still finish its current pass after this returns.
    private void stopDiagnosticWatchdogThread() {
        if (watchdogInstance != null) {
            watchdogInstance.stopWatchdogThread();

            // Wake the thread if it is sleeping between dumps so it can end
            if (watchdogInstance.getState() == Thread.State.TIMED_WAITING) {
                watchdogInstance.interrupt();
            }

            // Cleared so the next start always creates a fresh thread instead of reusing a stopped
            // one.
            watchdogInstance = null;
        }
    }

    /**
     * Creates a runstacktrace file in the SupportRepository Directory without stopping the Watchdog thread
     * @return Create result
     */
    @BrilabexServiceDefinition(name = "CreateRunStackTraceFile", description =
            "Create a runstacktrace file in SupportRepository.", category = "Thread Dump Watchdog")
    @BrilabexServiceResult(name = "result", description = "Create result", baseType = "BOOLEAN")
    public Boolean CreateRunStackTraceFile() throws Exception {
        Boolean result = DiagnosticWatchdog.createRunStackTraceFile();

        // Wake the Watchdog thread if it is sleeping between dumps
        if (watchdogInstance != null && watchdogInstance.getState() == Thread.State.TIMED_WAITING) {
            watchdogInstance.interrupt();
        }

        return result;

    }

    /**
     * Removes a runstacktrace file in the SupportRepository Directory without stopping the Watchdog thread
     * @return Delete result
     */
    @BrilabexServiceDefinition(name = "RemoveRunStackTraceFile", description =
            "Removes runstacktrace file from SupportRepository.", category = "Thread Dump Watchdog")
    @BrilabexServiceResult(name = "result", description = "Delete result", baseType = "BOOLEAN")
    public Boolean RemoveRunStackTraceFile() throws Exception {
        return DiagnosticWatchdog.removeRunStackTraceFile();
    }
    //endregion Diagnostic Watchdog

    //region Thread Dump
    /**
     * Writes out a Thread Dump to the SupportRepository for diagnosing when BrilaBex is "stuck".
     *
     * @return Success message if successful, otherwise an error message.
     */
    @BrilabexServiceDefinition(name = "DumpAllThreads", description =
            "Writes out a Thread Dump to 'stacktrace' file in the Tomcat Logs directory. Appends to existing file if present.",
            category = "Thread Dump")
    @BrilabexServiceResult(name = "result", description =
            "Empty string if successful, otherwise returns an error message.", baseType = "STRING")

    public String DumpAllThreads() {
        // Platform ID is included in the file name
        String stacktraceFileName = "stacktrace_" + PlatformSettings.getInstance().getPlatformId();

        return dumpAllThreads(stacktraceFileName);
    }

    public String dumpAllThreads(String stacktraceFileName) {

        /*
         * Verify that there's some free disk space on the device to write the stacktrace to
         */
        try {
            validateDiskPercentageLeft();
        } catch (Exception e) {
            logger.error("Unable to dump threads: Free Disk Space on server is below {}%."
                            + "  Please free up disk space before dumping threads again.",
                    MIN_FREE_DISK_PERCENT);
            return "Unable to dump threads: The amount of free disk space on server is below " + MIN_FREE_DISK_PERCENT + "%!";
        }

        /*
         * Grab all of the currently running threads and write out the information
         * to disk
         */
        try {
            FileRepositoryThing fileRepo = (FileRepositoryThing)ThingManager.getInstance().getEntityDirect(SUPPORT_REPOSITORY);

            // Opened in append mode, so repeated dumps grow one file. try-with-resources closes
            // the writer even when writing fails.
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(fileRepo.openFileForWrite("/" + stacktraceFileName, FileRepositoryThing.FileMode.APPEND)))) {
                logger.debug("DumpAllThreads: outputting threads on platform "
                        + " to " + stacktraceFileName);
                Stacktrace.dumpAllStacks(writer);
            }

            return "Thread dump successfully written out to SupportRepository.";
        }
        catch(Exception e) {
            logger.error("Unable to dump threads.", e);
            return "There was an error dumping threads to disk.  Check the Application log for more information.";
        }
    }

    /**
     * Deletes any existing stack trace files in the SupportRepo. Since Watchdog just appends to existing Stack Trace files,
     * we don't want them to be too large.
     * @return Returns success message if successful, otherwise returns error message
     */
    @BrilabexServiceDefinition(name = "DeleteStacktraceFiles", description =
            "Deletes the stack trace files in the SupportRepository.", category = "Thread Dump")
    @BrilabexServiceResult(name = "result", description =
            "Success message if successful, otherwise returns an error message.", baseType = "STRING")
    public String DeleteStacktraceFiles() {
        try {
            return deleteStacktraceFiles();
        } catch (Exception e) {
            logger.error("Error attempting to delete stack trace file.");
            return "Error attempting to delete stack trace file.";
        }
    }

    private String deleteStacktraceFiles() throws Exception {
        boolean executedWithErrors = false;

        FileRepositoryThing fileRepo = (FileRepositoryThing)ThingManager.getInstance().getEntityDirect(SUPPORT_REPOSITORY);

        InfoTable everyStacktraceFile = fileRepo.GetFileListing("/", "stacktrace_*");
        everyStacktraceFile.addRowsFrom(fileRepo.GetFileListing("/", "watchdog_stacktrace_*"), true);
        for (ValueCollection stacktraceValueCollection : everyStacktraceFile.getRows()) {
            String stacktraceFilePath = stacktraceValueCollection.getStringValue("path");
            try {
                // Per-file failures are recorded and the loop goes on, so one undeletable file
                // does not stop the rest. The existence check skips files that are already gone.
                if (fileRepo.fileExists(stacktraceFilePath)) {
                    fileRepo.DeleteFile(stacktraceFilePath);
                }
            } catch (Exception e) {
                executedWithErrors = true;
                logger.error("Unable to delete stack trace file " + stacktraceFilePath, e);
            }
        }

        if (executedWithErrors) {
            return "Attempted to delete files, but there were errors. See error log for details.";
        } else {
            return "Stack trace files successfully deleted.";
        }
    }

    /**
     * Returns links to all of the support files found in the SupportRepository. These will include stack trace files,
     * and heap dumps.
     * @return InfoTable of all the support files available for download
     */
    @BrilabexServiceDefinition(name = "GetSupportFileLinks", description =
            "Returns URLs to the stacktrace files and the heap dump files.", category = "Thread Dump")
    @BrilabexServiceResult(name = "result", description =
            "Stats including link to stacktrace files and heap dump files.", baseType = "INFOTABLE")
    public InfoTable GetSupportFileLinks() {
        try {
            return getSupportFileLinks();
        } catch (Exception e) {
            logger.error("Error getting support files.", e);
            // The cause is logged here; the exception thrown to the caller carries only the
            // message.
            throw new RuntimeException("Error getting support files, see error log for details.");
        }
    }

    private InfoTable getSupportFileLinks() throws Exception {
        FileRepositoryThing fileRepo = (FileRepositoryThing)ThingManager.getInstance().getEntityDirect(SUPPORT_REPOSITORY);

        // The first listing collects rows from the other three patterns, covering manual and
        // watchdog stack traces and heap dumps.
        InfoTable result = fileRepo.GetFileListingWithLinks("/", "stacktrace_*");
        result.addRowsFrom(fileRepo.GetFileListingWithLinks("/", "watchdog_stacktrace_*"), true);
        result.addRowsFrom(fileRepo.GetFileListingWithLinks("/", "heapdump_*.hprof"), true);
        result.addRowsFrom(fileRepo.GetFileListingWithLinks("/", "watchdog_heapdump_*.hprof"), true);

        return result;
    }
    //endregion Thread Dump

    //region Heap Dump
    /**
     * Retrieves the amount of free space, as a percentage, on the device holding the repository directory.
     * @return Percentage of free space
     * @throws InvalidRequestException If the amount of free space could not be determined
     */
    @BrilabexServiceDefinition(
            name = "GetRepositoryFreePercent",
            description = "Returns the amount of free space left in on the device as a percentage where "
                    + "BrilaBex Logs are stored.",
            category = "Utilities",
            isAllowOverride = false,
            aspects = {
                    "isAsync:false"
            }
    )
    @BrilabexServiceResult(
            name = "result",
            description = "",
            baseType = "NUMBER",
            aspects = {}
    )
    public Double GetRepositoryFreePercent() throws InvalidRequestException {
        try {
            return getRepositoryFreePercent();
        } catch (Exception e) {
            logger.error("Could not determine free disk space for repositories.", e);
            // Any failure, including a path that fails SafeFile validation, is reported as an
            // internal error status.
            throw new InvalidRequestException("Error when determining percentage disk space free in repository directory.", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        }
    }

    private double getRepositoryFreePercent() throws ValidationException {
        File repositoriesDirectory = new SafeFile(ApplicationContext.getInstance().getRepositoryDirectory(), new ValidationOption[0]);

        long freeSpace = repositoriesDirectory.getUsableSpace();
        long totalSpace = repositoriesDirectory.getTotalSpace();
        // Percentage of usable space on the device holding the repository directory, e.g. 20 GB
        // free of 400 GB gives 5.0.
        Double percentFree = (freeSpace * 100.0) / totalSpace;

        logger.info("SupportTools.GetDiskFreePercent() - Free Disk Space: " + freeSpace +
                ", Total Disk Space: " + totalSpace +
                ", Percent Free: " + String.format("%.2f", percentFree));

        return percentFree;
    }

    /**
     * Turns on the Enable Heap Dumps configuration parameter so that calls to the DumpHeap service can be made.
     * @return Status message
     */
    @BrilabexServiceDefinition(name = "EnableHeapDumps", description =
            "This service must be run prior to using the DumpHeap service.",
            category = "Heap Dump")
    @BrilabexServiceResult(name = "result", description = "Status message.", baseType = "STRING")
    public String EnableHeapDumps() {
        try {
            setConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_HEAP_DUMPS, true);
            persistConfigurationTables();
            return "The Enable Heap Dumps configuration has been set to true; "
                    + "the DumpHeap service can now be run.";
        } catch (Exception e) {
            logger.error("Error when trying to write to Watchdog Settings configuration table.", e);
            return "The Enable Heap Dumps configuration could not be enabled. See error log for details.";
        }

    }

    /**
     * Turns off the Enable Heap Dumps configuration in the Watchdog settings, which will disable
     * the DumpHeap service
     * @return Status message
     */
    @BrilabexServiceDefinition(name = "DisableHeapDumps", description = "Clears the flag enabling the DumpHeap service.",
            category = "Heap Dump")
    @BrilabexServiceResult(name = "result", description = "Status message", baseType = "STRING")
    public String DisableHeapDumps() {
        try {
            setConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_HEAP_DUMPS, false);
            persistConfigurationTables();
            return "The Enable Heap Dumps configuration has been set to false; the DumpHeap service is disabled.";
        } catch (Exception e) {
            logger.error("Error when trying to write to Watchdog Settings configuration table.", e);
            return "The Enable Heap Dumps configuration could not be disabled. See error log for details.";
        }
    }

    /**
     * This call will dump the `Virtual Machine` Heap to disk in the SupportRepository
     *
     * @return Status message if successful, otherwise error message if failed.
     */
    @BrilabexServiceDefinition(
            name = "DumpHeap",
            description = "WARNING: Use only under guidance of BrilaBex support! \n\n"
                    + "This Service causes the JVM to write out the full contents of its Heap to disk and may take a "
                    + "significant time to complete for large heap sizes. During this time, no other actions can be "
                    + "performed on the server.",
            category = "Heap Dump"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Status message",
            baseType = "STRING"
    )
    public String DumpHeap() {
        // This enableHeapDumps check exists only in the service wrappers. dumpHeap itself does not
        // check the setting.
        if (!getBooleanConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_HEAP_DUMPS)) {
            return "Heap dumps have been disabled. To enable them, configure the SupportSubsystem to enable heap dumps "
                    + "or run the EnableHeapDumps service";
        } else {
            // Platform ID and time stamp are included in the file name
            String heapDumpFileName = "/heapdump_" + PlatformSettings.getInstance().getPlatformId()
                    + "_" + System.currentTimeMillis() + ".hprof";

            return dumpHeap(heapDumpFileName, false);
        }
    }

    /**
     * This call will dump the `Virtual Machine` Heap to disk in the SupportRepository,
     * along with a thread dump
     *
     * @return Status message if successful, otherwise error message if failed.
     */

    @BrilabexServiceDefinition(
            name = "DumpHeapAndAllThreads",
            description = "WARNING: Use only under guidance of BrilaBex support! \n\n"
                    + "This Service causes the JVM to write out the full contents of its Heap to disk and may take a "
                    + "significant time to complete for large heap sizes. During this time, no other actions can be "
                    + "performed on the server.",
            category = "Heap Dump"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Status message",
            baseType = "STRING"
    )
    public String DumpHeapAndAllThreads() {
        if (!getBooleanConfigurationSetting(WATCHDOG_SETTINGS, ENABLE_HEAP_DUMPS)) {
            return "Heap dumps have been disabled. To enable them, configure the SupportSubsystem to enable heap dumps "
                    + "or run the EnableHeapDumps service";
        } else {
            // Platform ID and time stamp are included in the file name
            String heapDumpFileName = "/heapdump_" + PlatformSettings.getInstance().getPlatformId()
                    + "_" + System.currentTimeMillis() + ".hprof";

            return dumpHeap(heapDumpFileName, true);
        }
    }

    private static AtomicInteger heapAccessCounter = new AtomicInteger(0);

    /**
     * Dumps the JVM heap, to the provided file path.
     *
     * @param heapDumpFilePath
     *            the file path to which the JVM heap will be dumped
     * @param includeStackTrace
     *            whether a thread dump is written out first
     * @return Status message if successful, otherwise error message
     */
    public String dumpHeap(String heapDumpFilePath, boolean includeStackTrace) {
        // The disk check runs before the counter is touched, so this early return needs no
        // decrement.
        try {
            validateDiskPercentageLeft();
        } catch (ValidationException e) {
            return "Not enough free disk space to perform a heap dump.";
        }

        // Counts concurrent callers so that only the first, which sees 1, writes a heap dump and
        // every other caller gets the busy message. Rejected callers have incremented too, so the
        // finally block decrements for every caller and the count returns to zero once all have
        // left.
        int heapAccessorsCount = heapAccessCounter.incrementAndGet();
        try {
            if (heapAccessorsCount != 1) {
                return "A heap dump has already been triggered by the user and is being executed. "
                        + "Service cannot be executed again until previous heap dump is finished.";
            }
            String returnValue = "";
            if (includeStackTrace) {
                // The thread dump's own status message, success or failure, is kept as the first
                // line of the result, and the heap dump goes ahead either way.
                returnValue = DumpAllThreads() + "\n";
            }

            FileRepositoryThing fileRepo = (FileRepositoryThing)ThingManager.getInstance().getEntityDirect(SUPPORT_REPOSITORY);
            // heapDumpFilePath already starts with "/", so it is joined directly to the repository
            // root.
            String heapDumpFileFullPath = fileRepo.getRootPath() + heapDumpFilePath;

            // if the SupportRepository directory does not exists, creating it
            SafeFile file = new SafeFile(fileRepo.getRootPath(), new ValidationOption[0]);
            if (!file.exists()) {
                file.mkdir();
            }

            logger.warn("Dumping heap to SupportRepository as file " + heapDumpFilePath + ".");
            try {
                HeapDumper.dumpHeap(heapDumpFileFullPath);
            } catch (Exception e) {
                logger.error("Could not dump heap. Some JVM implementations may not support heap dumps. "
                                + "Please check with your administrator to validate whether your JVM supports this operation.",
                        e);
                // Rethrown so the outer catch returns the generic error message; the finally block
                // still releases the counter.
                throw e;
            }
            logger.warn("Heap successfully dumped to " + heapDumpFilePath + " in SupportRepository.");

            returnValue += "Heap successfully dumped to " + heapDumpFilePath + " in SupportRepository.";
            return returnValue;
        } catch (Exception e) {
            logger.error("Unable to dump heap", e);
            return "An error occurred while dumping the JVM heap and the stack. "
                    + "Check the error log for more information.";
        } finally {
            // Runs on success, on the busy return and on failure; skipping it for any path would
            // leave the counter above zero and block every later heap dump.
            heapAccessCounter.decrementAndGet();
        }
    }
    //endregion Heap Dump

    //region Utility
    private void validateDiskPercentageLeft() throws ValidationException {
        // The limit is inclusive: exactly 5.0% free is rejected as well.
        if (getRepositoryFreePercent() <= MIN_FREE_DISK_PERCENT) {
            throw new ValidationException("Not enough free disk space to continue.");
        }
    }

    // Null is accepted only when allowNull is true. Otherwise the value must lie in
    // 1..Integer.MAX_VALUE, so zero and negatives throw.
    private static void validateWatchdogInterval(Integer interval, boolean allowNull) {
        if (allowNull && interval == null) {
            return;
        } else {
            // Throws exception if number is not in valid range
            ArgumentValidator.validateRange(interval, 1, Integer.MAX_VALUE,
                    "Interval must be a positive number");
        }
    }

    // Checks the interval held in this subsystem's current settings, not a value read from the
    // entity argument, and rejects a save when it is below 1.
    @Override
    public void validateOnUpdate(RootEntity entity) throws Exception {
        super.validateOnUpdate(entity);
        Integer interval = getWatchdogInterval();
        validateWatchdogInterval(interval, false);
    }
    //endregion Utility
}
