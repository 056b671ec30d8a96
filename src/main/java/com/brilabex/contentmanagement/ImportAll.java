/*
 * Runs a full platform import on a worker thread in two phases that share the providedOptions set
 * and the static importActive flag. The entity phase runs inside one required transaction: it
 * resolves an unmarshaller for the export, parses every manager's collection, runs extension and
 * platform migrations, hands the result to ImportProcessor, and then runs the platform
 * postMigrate. The data phase runs only if IMPORT_DATA is in providedOptions, and it runs after
 * the transaction has ended and the thread context has been cleared. That is why it sets the
 * security context again.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.ChecksumUtilities;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.migration.ExtensionMigrationProcessor;
import com.brilabex.migration.MigrationProcessor;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.subsystems.contentmanagement.ExportImportSubsystem;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class ImportAll implements Runnable {
    /**
     * Static, so it is shared by every instance. run sets it at the start and clears it on success
     * and on each error return; isImportActive only reads it.
     */
    private static boolean importActive = false;
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ImportAll.class);

    private String exportFileName;
    private SecurityContext securityContext;
    /**
     * Starts with the options built from the constructor flags. run later adds the options read
     * from the export document, and the same set decides whether the data phase runs.
     */
    private final Set<SerializationOption> providedOptions = new HashSet<>();

    /**
     * Each true flag adds one ImportOption. For example, withData=true with every other flag false
     * gives IMPORT_DATA, ACTIVATE_NEW_ENTITIES and IMPORT_ENTITY_COLLECTION_PERMISSIONS.
     */
    public ImportAll(String arg_exportFileName, boolean arg_withData, SecurityContext arg_securityContext, boolean arg_withSubsystems, boolean arg_overwritePropertyValues, boolean arg_useDefaultDataProvider, boolean arg_overwriteCollectionPermsOrgs) {
        this.exportFileName = arg_exportFileName;
        this.securityContext = arg_securityContext;

        if(arg_withData) {
            providedOptions.add( SerializationOptions.ImportOption.IMPORT_DATA );
        }
        if(arg_withSubsystems) {
            providedOptions.add( SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS );
        }
        if(arg_overwritePropertyValues) {
            providedOptions.add( SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES );
        }
        if(arg_useDefaultDataProvider) {
            providedOptions.add( SerializationOptions.ImportOption.USE_DEFAULT_DATA_PROVIDER );
        }
        if(arg_overwriteCollectionPermsOrgs) {
            providedOptions.add( SerializationOptions.ImportOption.OVERWRITE_ENTITY_COLLECTION_PERMISSIONS );
        }

        //these should always be run
        providedOptions.add( SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES );
        providedOptions.add( SerializationOptions.ImportOption.IMPORT_ENTITY_COLLECTION_PERMISSIONS );
    }

    public String getExportFileName() {
        return exportFileName;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public static boolean isImportActive() {
        return importActive;
    }

    public void run() {
        importActive = true;

        _logger.warn("Import All Started at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
        // The context is placed on the thread before the transaction begins, so the parsing,
        // migrations and import all run under the caller's security context.
        ThreadLocalContext.setSecurityContext( getSecurityContext() );

        String exportFileName = getExportFileName();

        // Read before the try block, and used only when the data phase builds its
        // DataImportProcessor.
        int numThreads = ExportImportSubsystem.getSubsystemInstance().getMaxDataImportThreads();

        try {
            // Every path out of the try goes through the finally block below, which ends this
            // transaction. On an exception, failure is called first.
            TransactionFactory.beginTransactionRequired();

            if (StringUtilities.isNonEmpty(exportFileName)) {
                // Returns null when no Entities file is found or its checksum fails. The entity
                // steps are then skipped, but postMigrate still runs and the data phase can still
                // start.
                IEntityUnmarshaller entityUnmarshaller = this.getEntityUnmarshaller(exportFileName);

                if (entityUnmarshaller != null) {
                    _logger.warn("Import Entities Started at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
                    ThreadLocalContext.setImportActive(true);

                    //1. Read all the entities (asynchronously)
                    ImportedEntityCollection importedEntityCollections = Import.parseImportDocument(entityUnmarshaller);

                    // Adds the document's own options, such as its universal options and the
                    // IMPORT mode, to the caller's flags, so importOptions below carries both
                    // sets.
                    providedOptions.addAll( importedEntityCollections.getSerializationOptions().getOptions() );

                    //2. Run the extension migrations on the read entities
                    ExtensionMigrationProcessor.getInstance().migrate( importedEntityCollections );

                    // Create the specific root entity collections, which aren't going to be imported
                    importedEntityCollections.put(RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibraries, new RootEntityCollection(BrilabexRelationshipTypes.ScriptFunctionLibraries));
                    importedEntityCollections.put(RelationshipTypes.BrilabexRelationshipTypes.Widgets, new RootEntityCollection(BrilabexRelationshipTypes.Widgets));
                    importedEntityCollections.put(RelationshipTypes.BrilabexRelationshipTypes.ThingPackages, new RootEntityCollection(BrilabexRelationshipTypes.ThingPackages));
                    importedEntityCollections.put(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages, new RootEntityCollection(BrilabexRelationshipTypes.ExtensionPackages));

                    //3. Remove the Licensing Subsystem. This is a special case
                    importedEntityCollections.get(BrilabexRelationshipTypes.Subsystems).remove(LicensingSubsystem.class.getSimpleName());

                    //4. Run the platform migrations on the read entities
                    MigrationProcessor.getInstance().migrate( importedEntityCollections, entityUnmarshaller );

                    //5. Import the collected entities with the provided options
                    ImportProcessor importProcessor = new ImportProcessor();
                    // The options come from a set, so a flag given both by the caller and by the
                    // document appears only once.
                    SerializationOptions importOptions = new SerializationOptions( providedOptions.toArray( new SerializationOption[0] ) );
                    importProcessor.processImport( importedEntityCollections, importOptions );

                    //6. do any further post migrations of entities
                    ExtensionMigrationProcessor.getInstance().postMigrate( importedEntityCollections );

                    ThreadLocalContext.setImportActive(false);
                    _logger.warn("Import Entities Completed at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
                }
            } else {
                _logger.warn("Entity Import File Not Specified");
            }

            // Runs whether or not a file name was given and whether or not an unmarshaller was
            // found.
            MigrationProcessor.getInstance().postMigrate();

        }
        catch( Exception e) {
            // Exceptions thrown by failure are swallowed so that the original error is still
            // logged and the flag is cleared. The return skips the data phase, but the outer
            // finally still ends the transaction and clears the thread context.
            try{
                TransactionFactory.failure();
            }
            catch( Exception e1) {
                //do nothing
            }
            finally {
                _logger.error("Import Entities error: {}", e.toString());
                importActive = false;
            }
            return;
        }
        finally {
            try {
                // Runs after both success and failure. A failed commit is only logged, so the data
                // phase below still starts after a commit error.
                TransactionFactory.endTransactionRequired();
            }
            catch( Exception eCommit ) {
                _logger.error("Unable to commit transaction : " + eCommit.getMessage() );
            }
            // This clears the security context set at the start of run, which is why the data
            // phase sets it again before doing any work.
            ThreadLocalContext.cleanupContext();
        }

        // only import data if told to do so
        if(providedOptions.contains( SerializationOptions.ImportOption.IMPORT_DATA)) {
            try {
                ThreadLocalContext.setSecurityContext( getSecurityContext() );
                if ( StringUtilities.isNonEmpty( exportFileName ) ) {
                    _logger.warn( "Import Data Started at "
                            + DateUtilities.formatDate( new DateTime(), "yyyy-MM-dd HH:mm:ss" ) );
                    // Resolves the same export path again. The data processor gets this base path,
                    // not the Entities file chosen by getEntityUnmarshaller.
                    String datafilepath = ApplicationContext.getInstance().getExportFilePath( exportFileName );

                    DataImportProcessor importProcessor = new DataImportProcessor( getSecurityContext(), numThreads, 1 );
                    importProcessor.processImport( datafilepath );
                    _logger.warn( "Import Data Completed at " + DateUtilities.formatDate( new DateTime(), "yyyy-MM-dd HH:mm:ss" ) );
                } else
                {
                    _logger.warn( "Entity Import File Not Specified" );
                }
            }
            catch( Exception e ) {
                // A data failure clears the flag and returns early, so the completion message is
                // not logged.
                _logger.error("Import Data error: {}", e.toString());
                importActive = false;
                return;
            }
            finally {
                ThreadLocalContext.cleanupContext();
            }
            }
            else {
                _logger.warn("Not importing data...");
            }


        _logger.warn("Import All Completed at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));

        // Reached only when both phases succeed, or when the data phase is skipped.
        importActive = false;
    }

    /**
     * Selects the unmarshaller based on whether the export path is a directory. For a directory,
     * it finds an Entities file, checks its checksum, and picks the factory by that file's
     * extension, for example json. Otherwise it appends Entities.xml directly to the resolved path
     * string and uses the xml factory if that file exists. isValidExport also stays false when no
     * file is found, so that case takes the checksum error branch. The Not Found branch is reached
     * only when the checksum passes but the producer returns no factory.
     */
    private IEntityUnmarshaller getEntityUnmarshaller(String exportFileName) throws Exception{

        IEntityMarshallerFactory entityMarshallerFactory = null;
        String entityfilepath = ApplicationContext.getInstance().getExportFilePath(exportFileName);
        boolean isValidExport = false;
        if (new File(entityfilepath).isDirectory()) {
            File exportFile = this.findExportFile(entityfilepath);
            if (exportFile != null) {
                entityfilepath = exportFile.getAbsolutePath();

                //check checksum
                isValidExport = ChecksumUtilities.validateFileChecksum(entityfilepath);

                if (isValidExport) {
                    entityMarshallerFactory = MarshallerFactoryProducer.getEntityMarshallerFactory(PathUtilities.getFileExtension(exportFile));
                }
            }
        } else {
            entityfilepath += "Entities.xml";
            if(new File( entityfilepath ).exists()){
                entityMarshallerFactory = MarshallerFactoryProducer.getEntityMarshallerFactory("xml");
                isValidExport = true;
            }
        }
        if (entityMarshallerFactory != null && isValidExport) {
            return entityMarshallerFactory.getEntityUnmarshaller(entityfilepath);
        }
        else if(!isValidExport) _logger.error( "Entity Import File [" + entityfilepath + "] checksum failed!" );
        else _logger.warn( "Entity Import File [" + entityfilepath + "] Not Found" );
        return null;
    }

    /**
     * Accepts only the three exact names Entities.twx, Entities.xml and Entities.json. listFiles
     * returns null when the path cannot be listed, and that case returns null here just like an
     * empty match. Because listFiles returns names in no guaranteed order, which file counts as
     * the first one depends on the directory listing.
     */
    private File findExportFile(final String path) {
        File file = new File(path);
        File[] matchingFiles = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.equals("Entities.twx") ||
                        name.equals("Entities.xml") ||
                        name.equals("Entities.json");
            }
        });
        if (matchingFiles != null && matchingFiles.length > 0) {
            if (matchingFiles.length > 1) {
                _logger.warn("More than one Entities file found! Processing the first one: " + matchingFiles[0].getAbsolutePath());
            }
            return matchingFiles[0];
        } else {
            return null;
        }
    }

}
