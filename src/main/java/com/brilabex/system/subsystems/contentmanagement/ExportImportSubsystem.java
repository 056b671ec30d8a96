/*
 * Reads export and import thread settings and a file-size setting from a single-row configuration
 * table, then builds up to four Scheduler pools from them. initializeSubsystem copies the five
 * integers into fields and then calls initializeSchedulers. That method creates or resizes an
 * Export and an Import scheduler sized by the minimum counts, plus internal schedulers sized by
 * the gap between maximum and minimum. cleanupEntity force-shuts down whichever schedulers exist.
 * The subsystem cannot be disabled or have auto-start turned off, because both setters always pass
 * true to the base class.
 */
package com.brilabex.system.subsystems.contentmanagement;

import com.brilabex.contentmanagement.Scheduler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.slf4j.Logger;

/**
 * Declares the ExportImportSettings table with five integer fields and their defaults: 100 MB file
 * size, and 3 minimum and 5 maximum threads for both export and import. The field names come from
 * the class constants below, so the lookups in initializeSubsystem match them.
 */
@BrilabexConfigurationTableDefinitions(
    tables = {
        @BrilabexConfigurationTableDefinition(
        name = ExportImportSubsystem.EXPORT_IMPORT_SETTINGS,
        description = "Export and Import Processing Settings",
        isMultiRow = false,
        dataShape = @BrilabexDataShapeDefinition(
            fields = {
                @BrilabexFieldDefinition(
                    name = ExportImportSubsystem.DATA_EXPORT_FILE_SIZE_MB,
                    description = "Data export file size in megabytes",
                    baseType = "INTEGER",
                    aspects = {
                        "defaultValue:100",
                        "friendlyName:Data export file size MB"},
                    ordinal = 1),
                @BrilabexFieldDefinition(
                    name = ExportImportSubsystem.MIN_DATA_EXPORT_THREADS,
                    description = "Minimum number of threads allocated to data export processing thread pool",
                    baseType = "INTEGER",
                    aspects = {
                        "defaultValue:3",
                        "friendlyName:Min threads allocated to data export processing pool"},
                    ordinal = 2),
                @BrilabexFieldDefinition(
                    name = ExportImportSubsystem.MAX_DATA_EXPORT_THREADS,
                    description = "Maximum number of threads allocated to data export processing thread pool",
                    baseType = "INTEGER",
                    aspects = {
                        "defaultValue:5",
                        "friendlyName:Max threads allocated to data export processing pool"},
                    ordinal = 3),
                @BrilabexFieldDefinition(
                    name = ExportImportSubsystem.MIN_DATA_IMPORT_THREADS,
                    description = "Minimum number of threads allocated to data import processing thread pool",
                    baseType = "INTEGER",
                    aspects = {
                        "defaultValue:3",
                        "friendlyName:Min threads allocated to data import processing pool"},
                    ordinal = 4),
                @BrilabexFieldDefinition(
                    name = ExportImportSubsystem.MAX_DATA_IMPORT_THREADS,
                    description = "Maximum number of threads allocated to data import processing thread pool",
                    baseType = "INTEGER",
                    aspects = {
                        "defaultValue:5",
                        "friendlyName:Max threads allocated to data import processing pool"},
                    ordinal = 5)
            }
        )
        )
        
}
)
public class ExportImportSubsystem extends Subsystem implements UnStoppableSubsystem{
    // Wait handed to every forceShutdown call: 30000 ms, that is 30 seconds per scheduler.
    private static final int WAIT_TIME_ON_SHUTDOWN_MS = 30000;
    public static final String EXPORT_IMPORT_SETTINGS = "ExportImportSettings";
    public static final String MAX_DATA_EXPORT_THREADS = "maxDataExportThreadPoolSize";
    public static final String MIN_DATA_EXPORT_THREADS = "minDataExportThreadPoolSize";
    public static final String MAX_DATA_IMPORT_THREADS = "maxDataImportThreadPoolSize";
    public static final String MIN_DATA_IMPORT_THREADS = "minDataImportThreadPoolSize";
    public static final String DATA_EXPORT_FILE_SIZE_MB = "dataExportFileSizeMb";

    // Copies of the configuration values, set only in initializeSubsystem, so later table edits
    // take effect only when initialization runs again.
    private int minDataExportThreads;
    private int maxDataExportThreads;
    private int minDataImportThreads;
    private int maxDataImportThreads;
    private int dataExportFileSizeMb;

    private static final SubsystemSingleton<ExportImportSubsystem> singleton = new SubsystemSingleton<>(ExportImportSubsystem.class);
    // Each scheduler stays null until initializeSchedulers creates it; the internal ones stay null
    // for as long as the maximum does not exceed the minimum.
    private Scheduler exportScheduler;
    private Scheduler internalExportScheduler;
    private Scheduler importScheduler;
    private Scheduler internalImportScheduler;
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExportImportSubsystem.class);

    public static ExportImportSubsystem getSubsystemInstance()
    {
        return singleton.getInstance();
    }

    @Override
    public void setEnabled(boolean value) {

        // Always passes true to the base class, whatever the argument; false only produces an
        // error log.
        super.setEnabled(true);

        if (value == false){
            _logger.error("Setting enabled to false for ExportImportSubsystem is not allowed.");
        }

    }

    @Override
    public void setAutoStart(boolean value) {
        
        // Same rule as setEnabled: auto-start is forced to true, and a false argument is only
        // logged.
        super.setAutoStart(true);

        if (value == false){
            _logger.error("Setting autoStart to false for ExportImportSubsystem is not allowed.");
        }
    }

    @Override
    protected void initializeSubsystem() throws Exception {
        super.initializeSubsystem();

        // Each value is cast to IntegerPrimitive, so the row must hold integer primitives for all
        // five fields; the table is looked up again for every field.
        this.minDataExportThreads = ((IntegerPrimitive)this.getConfigurationTable(EXPORT_IMPORT_SETTINGS).getRowValue(MIN_DATA_EXPORT_THREADS)).getValue();
        this.maxDataExportThreads = ((IntegerPrimitive)this.getConfigurationTable(EXPORT_IMPORT_SETTINGS).getRowValue(MAX_DATA_EXPORT_THREADS)).getValue();
        this.minDataImportThreads = ((IntegerPrimitive)this.getConfigurationTable(EXPORT_IMPORT_SETTINGS).getRowValue(MIN_DATA_IMPORT_THREADS)).getValue();
        this.maxDataImportThreads = ((IntegerPrimitive)this.getConfigurationTable(EXPORT_IMPORT_SETTINGS).getRowValue(MAX_DATA_IMPORT_THREADS)).getValue();
        this.dataExportFileSizeMb = ((IntegerPrimitive)this.getConfigurationTable(EXPORT_IMPORT_SETTINGS).getRowValue(DATA_EXPORT_FILE_SIZE_MB)).getValue();

        // Schedulers are built only after the fields are set, because initializeSchedulers reads
        // the sizes through the getters.
        initializeSchedulers();
    }

    @Override
    public void cleanupEntity(ContextType contextType) throws Exception {

        // Base cleanup runs first; then each non-null scheduler is force-shut down in turn with
        // the 30-second wait.
        super.cleanupEntity(contextType);

        if(this.exportScheduler != null){
            _logger.info("Shutting down export scheduler");
            this.exportScheduler.forceShutdown(ExportImportSubsystem.WAIT_TIME_ON_SHUTDOWN_MS);
        }

        if(this.importScheduler != null){
            _logger.info("Shutting down import scheduler");
            this.importScheduler.forceShutdown(ExportImportSubsystem.WAIT_TIME_ON_SHUTDOWN_MS);
        }

        if(this.internalImportScheduler != null){
            _logger.info("Shutting down import scheduler");
            this.internalImportScheduler.forceShutdown(ExportImportSubsystem.WAIT_TIME_ON_SHUTDOWN_MS);
        }

        if(this.internalExportScheduler != null){
            _logger.info("Shutting down export scheduler");
            this.internalExportScheduler.forceShutdown(ExportImportSubsystem.WAIT_TIME_ON_SHUTDOWN_MS);
        }
    }

    // Protected factories let a subclass supply its own Scheduler; the three-argument form also
    // takes a queue capacity.
    protected Scheduler getScheduler(String jobName, int numThreads, int queueCapactiy){
        return new Scheduler(jobName, numThreads, queueCapactiy);
    }

    protected Scheduler getScheduler(String jobName, int numThreads){
        return new Scheduler(jobName, numThreads);
    }

    protected void initializeSchedulers(){
        if(this.exportScheduler == null){
            // Main pools get the minimum thread count and queue capacity 0 and are started only
            // once; on later calls an existing pool is resized only when its thread count differs.
            this.exportScheduler = getScheduler("Export", getMinDataExportThreads(), 0);
            this.exportScheduler.start();
        }
        else if(this.exportScheduler.getNumThreads() != getMinDataExportThreads()){
            this.exportScheduler.setNumThreads(getMinDataExportThreads());
        }

        if(this.importScheduler == null){
            this.importScheduler = getScheduler("Import",getMinDataImportThreads(), 0);
            this.importScheduler.start();
        }
        else if(this.importScheduler.getNumThreads() != getMinDataImportThreads()){
            this.importScheduler.setNumThreads(getMinDataImportThreads());
        }

        // Internal pools take the surplus threads: with the defaults, max 5 and min 3, the
        // internal scheduler gets 5 - 3 = 2 threads. If the maximum is not greater than the
        // minimum, this block is skipped, so no internal scheduler is created and an existing one
        // keeps its old size.
        if(getMaxDataImportThreads() - getMinDataImportThreads() > 0){
            int threadCount = getMaxDataImportThreads() - getMinDataImportThreads();
            if(this.internalImportScheduler== null){
                this.internalImportScheduler = getScheduler("Import", threadCount);
                this.internalImportScheduler.start();
            }
            else if(this.internalImportScheduler.getNumThreads() != threadCount){
                this.internalImportScheduler.setNumThreads(threadCount);
            }
        }

        // Same create-or-resize rule as the import side, using the export minimum and maximum.
        if(getMaxDataExportThreads() - getMinDataExportThreads() > 0){
            int threadCount = getMaxDataExportThreads() - getMinDataExportThreads();
            if(this.internalExportScheduler== null){
                this.internalExportScheduler = getScheduler("Export", threadCount);
                this.internalExportScheduler.start();
            }
            else if(this.internalExportScheduler.getNumThreads() != threadCount){
                this.internalExportScheduler.setNumThreads(threadCount);
            }
        }
    }

    // Returns the live scheduler, or null before initializeSchedulers has created it.
    public Scheduler getExportScheduler(){
        return this.exportScheduler;
    }

    public Scheduler getImportScheduler(){
        return this.importScheduler;
    }

    // Also null whenever the maximum import threads never exceeded the minimum, since no internal
    // pool was created.
    public Scheduler getInternalImportScheduler(){
        return this.internalImportScheduler;
    }

    public Scheduler getInternalExportScheduler(){
        return this.internalExportScheduler;
    }

    // The thread and size getters return the values captured at initialization, and 0 before
    // initializeSubsystem has run.
    public int getMinDataExportThreads(){
        return this.minDataExportThreads;
    }


    public int getMaxDataExportThreads(){
        return this.maxDataExportThreads;
    }


    public int getMinDataImportThreads(){
        return this.minDataImportThreads;
    }

    public int getMaxDataImportThreads(){
        return this.maxDataImportThreads;
    }

    public int getDataExportFileSizeMb(){
        return this.dataExportFileSizeMb;
    }
    
}
