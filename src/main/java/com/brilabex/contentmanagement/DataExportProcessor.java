/*
 * Exports the stored contents of data things (the blog, wiki, data table, stream and value stream
 * types) into per-entity directories under an export path. Each entry point narrows the work to a
 * set of relationship types, one collection or one named entity. For each type it lists every
 * thing implementing that type's template, skips disabled things or things whose tags do not
 * match, checks runtime permissions, and marshals the thing's data through a marshaller from the
 * factory. A thing's export either runs inline or is queued on a Scheduler when one is supplied.
 * After each thing is written, a checksum is written for its directory.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.ChecksumUtilities;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.DataThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.platform.common.async.TaskAggregatorCallback;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.contentmanagement.ExportImportSubsystem;
import com.brilabex.types.TagCollection;
import com.brilabex.webservices.BaseExportService.ModelTagsMatchingMode;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Contains the Thread object which calls exportAll processing.
 */
public class DataExportProcessor
{
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(
            DataExportProcessor.class);

    /**
     * 1024 * 1024; converts the configured export file size limit from megabytes to bytes, e.g.
     * 100 MB gives 104857600.
     */
    private static final int BYTES_MB = 1048576;
    /**
     * Yields a 14-digit stamp running from year down to second, so directories from successive
     * full exports sort by time.
     */
    private static final String EXPORT_DIR_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * The export loops visit the types in this order, so every thing of one type is exported or
     * queued before the next type starts.
     */
    private static final BrilabexRelationshipTypes[] RELATIONSHIP_TYPES_TO_EXPORT = {
            BrilabexRelationshipTypes.Blogs, BrilabexRelationshipTypes.Wikis,
            BrilabexRelationshipTypes.DataTables, BrilabexRelationshipTypes.Streams,
            BrilabexRelationshipTypes.ValueStreams};

    /**
     * Package-private so the single-file subclass can ask the same factory for its stream-backed
     * marshaller.
     */
    IDataMarshallerFactory _dataMarshallerFactory;
    IEntityDataMarshaller _dataExportProcessor;

    private final SerializationOptions options;

    /**
     * Both arguments are rejected when null, so later code can use the factory and options without
     * checks.
     */
    public DataExportProcessor(IDataMarshallerFactory dataMarshallerFactory, SerializationOptions options)
    {
        ArgumentValidator.validateNotNull(dataMarshallerFactory,
                "Argument [dataMarshallerFactory] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        _dataMarshallerFactory = dataMarshallerFactory;
        this.options = options;
    }

    /**
     * Uses a SmileDataMarshallerFactory as the marshaller source.
     */
    public DataExportProcessor(SerializationOptions options)
    {
        this(new SmileDataMarshallerFactory(), options);
    }

    /**
     * Returns as soon as the worker thread starts and does not wait for the export to finish.
     */
    public void exportAll(boolean withData) throws ValidationException
    {
        DateTime exportDate = new DateTime();
        String exportPath = getExportToStoragePath(exportDate);

        // Create the export directory so we find out immediately if there is a problem
        checkExportDirectory(exportPath);

        // ExportAll receives the same timestamp as the directory name, so the directory and the
        // export agree on the export time.
        ExportAll exportAll = new ExportAll(withData, exportPath, exportDate, options);

        Thread t = new Thread(exportAll);
        // A daemon thread does not keep the JVM alive, so a shutdown can end an export that is
        // still running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Uses the overload with no scheduler and no entity-name filter, so every matching thing in
     * the collection is exported in turn.
     */
    public void exportCollection(String exportPath, String collectionName,
            TagCollection searchTags, DateTime startDate, DateTime endDate,
            ModelTagsMatchingMode modelTagsMatchingMode) throws Exception
    {
        // valueOf throws IllegalArgumentException for a name that is not a
        // BrilabexRelationshipTypes constant. This path runs synchronously, with no scheduler.
        exportCollectionSubset(exportPath,
                BrilabexRelationshipTypes.valueOf(collectionName), null, searchTags, startDate, endDate,
                modelTagsMatchingMode);
    }

    /**
     * With no scheduler and no callback, every thing is exported inline on the caller's thread.
     */
    public void exportAllDataObjects(String exportPath, TagCollection searchTags,
            DateTime startDate, DateTime endDate, ModelTagsMatchingMode modelTagsMatchingMode) throws Exception
    {
        exportAllDataObjectsWithinDateRange(exportPath, searchTags, startDate, endDate, null,
                modelTagsMatchingMode, null);
    }

    /**
     * When a scheduler is given, per-thing exports are queued on it, and this method can return
     * before they have run.
     */
    public void exportAllDataObjects(String exportPath, TagCollection searchTags,
            DateTime startDate, DateTime endDate, Scheduler scheduler,
            ModelTagsMatchingMode modelTagsMatchingMode, TaskAggregatorCallback callback) throws Exception
    {
        exportAllDataObjectsWithinDateRange(exportPath, searchTags, startDate, endDate, scheduler,
                modelTagsMatchingMode, callback);
    }

    /**
     * Passes no tags, no start time and the given end time for every type, with LOGICAL_AND
     * matching.
     */
    protected void exportAllDataObjects(String exportPath, Scheduler scheduler, DateTime end)
            throws Exception
    {
        for (BrilabexRelationshipTypes type : RELATIONSHIP_TYPES_TO_EXPORT)
        {
            exportCollectionSubset(exportPath, type, null, null, end, scheduler,
                    ModelTagsMatchingMode.LOGICAL_AND, null);
        }
    }

    /**
     * An empty TagCollection and LOGICAL_AND are passed, so tag matching and the enabled check
     * decide whether the named entity is exported at all.
     */
    public void exportEntity(String exportPath, String collectionName, String entityName,
            DateTime startDate, DateTime endDate) throws Exception
    {
        exportCollectionSubset(exportPath,
                BrilabexRelationshipTypes.valueOf(collectionName), entityName, new TagCollection(),
                startDate, endDate, ModelTagsMatchingMode.LOGICAL_AND);
    }

    /**
     * The scheduler's thread count comes from the subsystem's maximum data export threads setting.
     */
    public void exportAllData(String exportPath, DateTime end) throws Exception
    {
        Scheduler scheduler = new Scheduler("Export all data",
                ExportImportSubsystem.getSubsystemInstance().getMaxDataExportThreads());
        scheduler.start();
        try
        {
            exportAllDataObjects(exportPath, scheduler, end);
        }
        finally
        {
            // Sits in finally so the scheduler is shut down even when listing or scheduling throws
            // partway through the types.
            scheduler.shutdownAndAwaitCompletion();
        }
    }

    /**
     * Synchronous overload with an optional entity-name filter: when name is non-empty, only the
     * thing with that name is exported and the loop stops right after it.
     */
    protected void exportCollectionSubset(String exportPath, BrilabexRelationshipTypes type,
            String name, TagCollection tags, DateTime start, DateTime end,
            ModelTagsMatchingMode modelTagsMatchingMode) throws Exception
    {
        logger.info("Exporting Data: {}...", type);

        DataExportImportHelper exporter = getExporter(type);
        // Looks up the thing template named after the exporter's type and collects every thing
        // that implements it.
        EntityReferenceCollection entityReferences = ThingTemplateUtilities
                .getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(
                        exporter.getType().name()));
        String exportFilePath = null;
        for (EntityReference entityReference : entityReferences)
        {
            String entityName = entityReference.getName();
            // A null or empty name turns the filter off, so every implementing thing is a
            // candidate.
            if (StringUtilities.isNonEmpty(name) && !name.equals(entityName))
            {
                continue;
            }

            DataThing dataThing = (DataThing) entityReference.getReferenceDirect();
            if (skipDataExport(dataThing, tags, modelTagsMatchingMode))
            {
                continue;
            }
            logger.info("Exporting: {} {}...", new Object[] {type, entityName});

            // The permission check runs before any directory is created for this thing.
            exporter.checkExportRuntimePermissions(dataThing);

            // A null or empty export path is passed straight to the marshaller factory, so no
            // per-entity directory is created; an empty string reaches it as empty rather than
            // null.
            if (StringUtilities.isNullOrEmpty(exportPath))
            {
                exportFilePath = exportPath;
            }
            else
            {
                exportFilePath = getExportFilePath(exportPath, type.name(), dataThing.getName());
            }
            exportDataThing(dataThing, start, end, exporter, exportFilePath);

            // Names are compared exactly, so at most one thing matches and nothing further needs
            // scanning.
            if (StringUtilities.isNonEmpty(name))
            {
                break;
            }
        }
    }

    /**
     * Exports one type with no tags and no date bounds, on the given scheduler.
     */
    protected void exportCollectionSubset(String exportPath, BrilabexRelationshipTypes type,
            Scheduler scheduler) throws Exception
    {
        exportCollectionSubset(exportPath, type, null, null, null, scheduler,
                ModelTagsMatchingMode.LOGICAL_AND, null);
    }

    /**
     * Scheduled overload with no name filter; each thing is queued when a scheduler is present and
     * exported inline otherwise.
     */
    protected void exportCollectionSubset(String exportPath, BrilabexRelationshipTypes type,
            TagCollection tags, DateTime start, DateTime end, Scheduler scheduler,
            ModelTagsMatchingMode modelTagsMatchingMode, TaskAggregatorCallback callback) throws Exception
    {
    	logger.info("Exporting Data: {}...", type);

        DataExportImportHelper exporter = getExporter(type);
        EntityReferenceCollection entityReferences = ThingTemplateUtilities
                .getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(
                        exporter.getType().name()));

        for (EntityReference entityReference : entityReferences)
        {
            DataThing dataThing = (DataThing) entityReference.getReferenceDirect();
            if (skipDataExport(dataThing, tags, modelTagsMatchingMode))
            {
                continue;
            }
            if (logger.isInfoEnabled())
            {
                logger.info("Exporting: {} {}...", new Object[]
                {type, entityReference.getName()});
            }

            exporter.checkExportRuntimePermissions(dataThing);

            // Here the per-entity directory is created on the calling thread, before any task is
            // queued.
            String exportFilePath = getExportFilePath(exportPath, type.name(), dataThing.getName());

            if (scheduler != null)
            {
                try
                {
                    scheduleTask(exportFilePath, dataThing, start, end, exporter, scheduler, callback);
                }
                catch (RejectedExecutionException exp)
                {
                    exportDataThing(dataThing, start, end, exporter, exportFilePath);
                }
            }
            else
            {
                exportDataThing(dataThing, start, end, exporter, exportFilePath);
            }
        }
    }

    /**
     * Wraps one thing's export as a task for the scheduler.
     */
    private void scheduleTask(final String exportFilePath, final DataThing dataThing,
            final DateTime start, final DateTime end, final DataExportImportHelper exporter,
            Scheduler scheduler, TaskAggregatorCallback callback)
    {
        // The security context is read here, on the scheduling thread, and handed to the task
        // along with the serialization options.
        ImportExportAsyncHelper.ExportDataTask task = new ImportExportAsyncHelper.ExportDataTask(
                ThreadLocalContext.getSecurityContext(), this.options)
        {
            @Override
            public void doExport(String exportPath) throws Exception
            {
                // Calls back into this processor so subclass overrides of exportDataThing also
                // apply to queued work.
                DataExportProcessor.this.exportDataThing(dataThing, start, end, exporter, exportPath);
            }

            @Override
            public String getExportPath() throws IOException
            {
                // Returns the directory computed before scheduling.
                return exportFilePath;
            }
        };

        if (callback != null)
        {
            // The callback's task count is raised before the task is queued, so the count already
            // includes the task by the time it can run.
            callback.incrementTasks();
            task.setLoggingCallback(callback);
        }
        scheduler.schedule(task);
    }

    /**
     * Turns a missing exporter for a type into an exception that names the type.
     */
    private DataExportImportHelper getExporter(final BrilabexRelationshipTypes type)
            throws Exception
    {
        DataExportImportHelper exporter = DataExportImportHelper.getExporter(type);
        if (exporter == null)
        {
            throw new Exception("Invalid Data Export Type: [" + type.name() + "]");
        }
        return exporter;
    }

    /**
     * The marshaller is given the target path, the exporter's type, the thing's name, a byte size
     * limit and the options, and is closed by try-with-resources before the checksum step.
     */
    protected void exportDataThing(DataThing dataThing, DateTime start, DateTime end,
            DataExportImportHelper exporter, String exportFilePath) throws Exception
    {
        // The size limit is the configured megabytes times BYTES_MB, e.g. a setting of 50 gives
        // 52428800 bytes.
        try (IEntityDataMarshaller marshaller = _dataMarshallerFactory.getEntityMarshaller(exportFilePath,
                exporter.getType(), dataThing.getName(), ExportImportSubsystem.getSubsystemInstance()
                        .getDataExportFileSizeMb() * BYTES_MB, this.options))
        {
            exporter.export(marshaller, dataThing, start, end);
        }

        // This will generate and write checksums to a file in the directory.
        ChecksumUtilities.writeChecksumForDir(exportFilePath);
    }

    /**
     * Runs the scheduled subset export for each type in RELATIONSHIP_TYPES_TO_EXPORT with the same
     * tags, dates, scheduler and callback.
     */
    protected void exportAllDataObjectsWithinDateRange(String exportPath,
            TagCollection tags, DateTime start, DateTime end, Scheduler scheduler,
            ModelTagsMatchingMode modelTagsMatchingMode, TaskAggregatorCallback callback) throws Exception
    {
        for (BrilabexRelationshipTypes type : RELATIONSHIP_TYPES_TO_EXPORT)
        {
            exportCollectionSubset(exportPath, type, tags, start, end, scheduler,
                    modelTagsMatchingMode, callback);
        }
    }

    /**
     * Returns null for a null or empty base path; otherwise builds base/type/encoded-name and
     * creates that directory, e.g. base "/exp" and type "Streams" give "/exp/Streams/" followed by
     * the encoded thing name.
     */
    private String getExportFilePath(String exportDirPath, String colType, String entityName)
            throws UnsupportedEncodingException, ValidationException
    {
        String dir = null;
        if (!StringUtilities.isNullOrEmpty(exportDirPath))
        {
            dir = exportDirPath + "/" + colType + "/"
                    + PathComponentEncoder.encode(entityName, "UTF8");
            checkExportDirectory(dir);
        }
        return dir;
    }

    /**
     * Checks to see if directory exists at specified path. If it doesn't exist, it'll create it
     *
     * @param path - Path to directory
     */
    private void checkExportDirectory(String path) throws ValidationException
    {
        // Building the SafeFile may throw ValidationException for the given path, which the caller
        // sees before any export work.
        File directory = new SafeFile(path);

        // Make sure the directory exists
        if (!directory.exists())
        {
            // mkdirs also creates any missing parent directories; its boolean result is not
            // checked.
            directory.mkdirs();
        }
    }

    /**
     * Builds the export directory path. Note the date-time stamped directory within the configured export directory that will actually be used as the export directory.
     *
     * @param exportTime (DateTime)
     */
    private String getExportToStoragePath(DateTime exportTime)
    {
        // generate the date-stamped directory
        String dateString = DateUtilities.formatDate(exportTime, EXPORT_DIR_DATE_FORMAT);
        // E.g. a root of "/data/export" gets "/" and the stamp appended, while "/data/export/"
        // gets only the stamp.
        String rootPath = ApplicationContext.getInstance().getExportDirectory();

        // Only add a separator if the root path doesn't already end with one.
        if (rootPath.endsWith("/"))
        {
            rootPath += dateString;
        }
        else
        {
            rootPath += "/" + dateString;
        }
        return rootPath;
    }

    /**
     * Return true if the thing is disabled OR the thing's tags don't match the given tags. Basically returns true if you should
     * NOT export the data
     *
     * @param thing - The Thing that has the data we are thinking about extracting
     * @param tags  - the tags to match against the Thing's tags
     * @return true if the Thing's tags don't match the given tags or the Thing is disabled
     * @throws Exception
     */
    private boolean skipDataExport(DataThing<?> thing, TagCollection tags,
            ModelTagsMatchingMode modelTagsMatchingMode) throws Exception
    {
        // The mode is validated before the enabled check, so a null mode throws even for a
        // disabled thing.
        ArgumentValidator.validateNotNull(modelTagsMatchingMode,
                "Argument [modelTagsMatchingMode] cannot be null.");

        // There is no data if the thing is disabled
        if (!thing.isEnabled())
        {
            return true;
        }

        // get the tags for the THING
        TagCollection thingTags = thing.getTags();

        // LOGICAL_AND uses the tag collection's matches and LOGICAL_OR uses matchesOR; a mismatch
        // in either case skips the thing.
        switch (modelTagsMatchingMode)
        {
            case LOGICAL_AND:
                // if the Thing doesn't have the tags, don't copy the data
                if (!thingTags.matches(tags))
                {
                    return true;
                }
                break;

            case LOGICAL_OR:
                // if the Thing doesn't have the tags, don't copy the data
                if (!thingTags.matchesOR(tags))
                {
                    return true;
                }
                break;

            default:
                // Any mode other than these two fails the export rather than defaulting to a
                // match.
                throw new Exception(
                        "Encountered invalid Model Tags Matching Mode with value - "
                                + modelTagsMatchingMode);
        }

        // don't skip the data
        return false;
    }

    /**
     * Final accessor so subclasses read the same options the constructor validated.
     */
    protected final SerializationOptions getSerializationOptions()
    {
        return options;
    }
}
