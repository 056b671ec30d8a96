/*
 * Declares, through its class annotations, four single-row configuration tables: Postgres
 * connection-pool settings and settings for three buffered write processors. It also assembles the
 * Postgres-backed persistence services. The constructor builds one PostgresDocumentModelDriver and
 * shares it among the document model provider and the model and tag search providers. It also
 * creates SQL data search and permission providers, and the getters return these same instances
 * whatever provider name is passed. The property provider exists only after initializeEntity has
 * run. Data providers are looked up by relationship type as per-type singletons, while data
 * processors are built by reflection from class names kept in a map.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.IEntityUnmarshaller;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.persistence.common.sql.SqlDataSearchProvider;
import com.brilabex.persistence.documentmodel.DocumentModelProvider;
import com.brilabex.persistence.postgres.dataprovider.PostgresBlogEntryDataProvider;
import com.brilabex.persistence.postgres.dataprovider.PostgresDataTableDataProvider;
import com.brilabex.persistence.postgres.dataprovider.PostgresStreamDataProvider;
import com.brilabex.persistence.postgres.dataprovider.PostgresValueStreamDataProvider;
import com.brilabex.persistence.postgres.dataprovider.PostgresWikiDataProvider;
import com.brilabex.persistence.provider.IDataProcessor;
import com.brilabex.persistence.provider.IDataProvider;
import com.brilabex.persistence.provider.IDataSearchProvider;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.IPersistenceInformationProvider;
import com.brilabex.persistence.provider.IPermissionProvider;
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.persistence.provider.ITagSearchProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.primitives.BooleanPrimitive;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All four tables are single-row (isMultiRow = false), and each field's aspects hold "key:value"
 * strings giving a default value and a display name; only the first table sets its own ordinal.
 * For example, the pool starts with initialPoolSize 5 connections, adds acquireIncrement 5 at a
 * time, and stops at maxPoolSize 100.
 */
@BrilabexConfigurationTableDefinitions(tables = {
        @BrilabexConfigurationTableDefinition(name = "ConnectionInformation", description = "Connection information needed to connect to Postgres", isMultiRow = false, ordinal = 0, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = "jdbcUrl", description = "The URL to the database", baseType = "STRING", ordinal = 0, aspects = {"defaultValue:jdbc:postgresql://localhost:5432/brilabex", "friendlyName:JDBC URL"}),
                @BrilabexFieldDefinition(name = "username", description = "The username used to log into the database", baseType = "STRING", ordinal = 1, aspects = {"defaultValue:twadmin", "friendlyName:Username"}),
                @BrilabexFieldDefinition(name = "password", description = "The password used to log into the database", baseType = "PASSWORD", ordinal = 2, aspects = {"friendlyName:Password"}),
                @BrilabexFieldDefinition(name = "initialPoolSize", description = "The number of connections initially available in the connection pool", baseType = "INTEGER", ordinal = 3, aspects = {"defaultValue:5", "friendlyName:Initial Connection Pool Size"}),
                @BrilabexFieldDefinition(name = "acquireIncrement", description = "The number of connections to add to the pool at once", baseType = "INTEGER", ordinal = 4, aspects = {"defaultValue:5", "friendlyName:Connection Acquire Increment"}),
                @BrilabexFieldDefinition(name = "maxPoolSize", description = "The maximum number of connections to create in the connection pool", baseType = "INTEGER", ordinal = 5, aspects = {"defaultValue:100", "friendlyName:Max Connection Pool Size"}),
                @BrilabexFieldDefinition(name = "minPoolSize", description = "The minimum allowed number of connections in the connection pool", baseType = "INTEGER", ordinal = 6, aspects = {"defaultValue:5", "friendlyName:Min Connection Pool Size"}),
                @BrilabexFieldDefinition(name = "maxStatements", description = "The maximum number of statements the connection pool will cache", baseType = "INTEGER", ordinal = 7, aspects = {"defaultValue:100", "friendlyName:Max Cached Statements"}),
                @BrilabexFieldDefinition(name = "driverClass", description = "The class used as the driver", baseType = "STRING", ordinal = 8, aspects = {"defaultValue:org.postgresql.Driver", "friendlyName:Driver Class"}),
                @BrilabexFieldDefinition(name = "acquireRetryAttempts", description = "The number of times to retry acquiring a connection to the database", baseType = "INTEGER", ordinal = 9, aspects = {"defaultValue:3", "friendlyName:Acquire Retry Attempts"}),
                @BrilabexFieldDefinition(name = "acquireRetryDelay", description = "The number of milliseconds to wait until a retry to acquire a connection to the database", baseType = "INTEGER", ordinal = 10, aspects = {"defaultValue:10000", "friendlyName:Acquire Retry Delay"}),
                @BrilabexFieldDefinition(name = "checkoutTimeout", description = "The number of milliseconds to wait for a connection when the pool has no connections left to provide", baseType = "INTEGER", ordinal = 11, aspects = {"defaultValue:1000000", "friendlyName:Checkout Retry Timeout"}),
                @BrilabexFieldDefinition(name = "idleConnectionTestPeriod", description = "The number of seconds between periods where the connection pool retests all idle connections and discards any broken connections", baseType = "INTEGER", ordinal = 12, aspects = {"defaultValue:60", "friendlyName:Pooled Connection Idle Re-Test Period (seconds)"}),
                @BrilabexFieldDefinition(name = "testConnectionOnCheckout", description = "Whether or not to check if a connection is broken before distributing it from the connection pool", baseType = "BOOLEAN", ordinal = 13, aspects = {"defaultValue:false", "friendlyName:Test Connections On Pool Checkout"}),
                @BrilabexFieldDefinition(name = "maxIdleTime", description = "The maximum number of seconds a connection remains idle before being discarded from the pool", baseType = "INTEGER", ordinal = 14, aspects = {"defaultValue:0", "friendlyName:Max Idle Time"}),
                @BrilabexFieldDefinition(name = "maxConnectionAge", description = "The maximum number of seconds a connection exists before being discarded", baseType = "INTEGER", ordinal = 15, aspects = {"defaultValue:0", "friendlyName:Max Connection Age"}),
                @BrilabexFieldDefinition(name = "numHelperThreads", description = "The number of helper threads to spawn", baseType = "INTEGER", ordinal = 16, aspects = {"defaultValue:8", "friendlyName:Number of Helper Threads"}),
                @BrilabexFieldDefinition(name = "unreturnedConnectionTimeout", description = "The amount of time to wait for a response from an unresponsive connection before discarding it", baseType = "INTEGER", ordinal = 17, aspects = {"defaultValue:0", "friendlyName:Unreturned Connection Timeout"}),
                @BrilabexFieldDefinition(name = "maxIdleTimeExcessConnections", description = "The amount of time before connections are culled down to minPoolSize", baseType = "INTEGER", ordinal = 18, aspects = {"defaultValue:300", "friendlyName:Max Idle Time For Excess Connections"}),
                @BrilabexFieldDefinition(name = "fetchSize", description = "The count of rows to be fetched in batches instead of caching all rows on client side", baseType = "INTEGER", ordinal = 19, aspects = {"defaultValue:5000", "friendlyName:Fetch Size While Loading All Entities"}),
                })),
        @BrilabexConfigurationTableDefinition(name = "StreamProcessorSettings", description = "Stream Processor Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = "maximumWaitTime", description = "Maximum wait time before flushing stream buffer in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:10000", "friendlyName:Max Wait Time Before Flushing Stream Buffer (millisec)"}, ordinal = 0),
                @BrilabexFieldDefinition(name = "sizeThreshold", description = "Maximum number of items to accumulate before flushing stream buffer", baseType = "NUMBER", aspects = {"defaultValue:1000", "friendlyName:Max no. of Items Before Flushing Stream Buffer"}, ordinal = 1),
                @BrilabexFieldDefinition(name = "scanRate", description = "Rate at which to check the buffer status in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:5", "friendlyName:Buffer Status Scan Rate (millisec)"}, ordinal = 2),
                @BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of stream entries to queue (will be rejected after that)", baseType = "NUMBER", aspects = {"defaultValue:250000", "friendlyName:Max Queue Size"}, ordinal = 3),
                @BrilabexFieldDefinition(name = "maximumBlockSize", description = "Maximum number of stream writes to process in one block", baseType = "NUMBER", aspects = {"defaultValue:2500", "friendlyName:Max no. of Stream Writes in Process Block"}, ordinal = 4),
                @BrilabexFieldDefinition(name = "numberOfProcessingThreads", description = "Number of processing threads", baseType = "NUMBER", aspects = {"defaultValue:5", "friendlyName:Number of Processing Threads"}, ordinal = 5)
                })),
        @BrilabexConfigurationTableDefinition(name = "ValueStreamProcessorSettings", description = "Value Stream Processor Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = "maximumWaitTime", description = "Maximum wait time before flushing value stream buffer in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:10000", "friendlyName:Max Wait Time Before Flushing Value Stream Buffer (millisec)"}, ordinal = 0),
                @BrilabexFieldDefinition(name = "sizeThreshold", description = "Maximum number of items to accumulate before flushing value stream buffer", baseType = "NUMBER", aspects = {"defaultValue:1000", "friendlyName:Max no. of Items Before Flushing Value  Buffer"}, ordinal = 1),
                @BrilabexFieldDefinition(name = "scanRate", description = "Rate at which to check the buffer status in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:5", "friendlyName:Buffer Status Scan Rate (millisec)"}, ordinal = 2),
                @BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of value stream entries to queue (will be rejected after that)", baseType = "NUMBER", aspects = {"defaultValue:500000", "friendlyName:Max Queue Size"}, ordinal = 3),
                @BrilabexFieldDefinition(name = "maximumBlockSize", description = "Maximum number of value stream writes to process in one block", baseType = "NUMBER", aspects = {"defaultValue:2500", "friendlyName:Max no. of Value Stream Writes in Process Block"}, ordinal = 4),
                @BrilabexFieldDefinition(name = "numberOfProcessingThreads", description = "Number of processing threads", baseType = "NUMBER", aspects = {"defaultValue:5", "friendlyName:Number of Processing Threads"}, ordinal = 5)
        })),
        @BrilabexConfigurationTableDefinition(name = "PersistentPropertyProcessorSettings", description = "Persistent Property Processor Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = "maximumWaitTime", description = "Maximum wait time before flushing persistent property buffer in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:10000", "friendlyName:Max Wait Time Before Flushing Persistent Property Buffer (millisec)"}, ordinal = 0),
                @BrilabexFieldDefinition(name = "sizeThreshold", description = "Maximum number of items to accumulate before flushing persistent property buffer", baseType = "NUMBER", aspects = {"defaultValue:1000", "friendlyName:Max no. of Items Before Flushing Persistent Property Buffer"}, ordinal = 1),
                @BrilabexFieldDefinition(name = "scanRate", description = "Rate at which to check the buffer status in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:5", "friendlyName:Buffer Status Scan Rate (millisec)"}, ordinal = 2),
                @BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of persistent property writes to queue (will be rejected after that)", baseType = "NUMBER", aspects = {"defaultValue:250000", "friendlyName:Max Queue Size"}, ordinal = 3),
                @BrilabexFieldDefinition(name = "maximumBlockSize", description = "Maximum number of persistent property writes to process in one block", baseType = "NUMBER", aspects = {"defaultValue:2500", "friendlyName:Max no. of Persistent Property Writes in Process Block"}, ordinal = 4),
                @BrilabexFieldDefinition(name = "numberOfProcessingThreads", description = "Number of processing threads", baseType = "NUMBER", aspects = {"defaultValue:5", "friendlyName:Number of Processing Threads"}, ordinal = 5)
        }))
})
public class PostgresPersistenceProviderPackage extends PersistenceProviderPackage {
    private static final long serialVersionUID = 1L;

    // Returned by getPersistenceProviderPackageName and compared in migrateImportedEntities with
    // the package name reported by an unmarshaller.
    public static final String DEFAULT_NAME = "PostgresPersistenceProviderPackage";

    // Only the key set is read, through getSupportedDataProviders; the empty-string value stored
    // for DataTableEntry is never used by this class.
    private Map<BrilabexRelationshipTypes, String> _supportedDataProviders;
    // Maps a relationship type to the fully qualified class name that getDataProcessor
    // instantiates; a type with no entry counts as unsupported.
    private Map<BrilabexRelationshipTypes, String> _supportedDataProcessors;
    // Created once in the constructor and handed out unchanged by getModelProvider.
    private DocumentModelProvider _DocumentModelProvider;
    private IModelSearchProvider _modelSearchProvider;
    private ITagSearchProvider _tagSearchProvider;
    private IDataSearchProvider _dataSearchProvider;
    // Stays null until initializeEntity runs, so getPropertyProvider returns null before then.
    private PostgresPersistencePropertyProvider _propertyModelProvider;
    private IPermissionProvider _permissionProvider;

    // Both maps are ConcurrentHashMaps, which reject null keys, so later lookups with a null type
    // throw NullPointerException instead of returning null or false.
    public PostgresPersistenceProviderPackage() throws Exception {
        _supportedDataProviders = new ConcurrentHashMap<>();
        _supportedDataProviders.put(BrilabexRelationshipTypes.DataTableEntry, "");

        _supportedDataProcessors = new ConcurrentHashMap<>();
        _supportedDataProcessors.put(BrilabexRelationshipTypes.ValueStreamEntry, "com.brilabex.persistence.provider.BatchValueStreamDataProcessor");
        _supportedDataProcessors.put(BrilabexRelationshipTypes.StreamEntry, "com.brilabex.persistence.provider.BatchStreamDataProcessor");

        // A single driver instance is passed to the model provider and to both search providers,
        // so all three work through the same driver object.
        PostgresDocumentModelDriver driver = new PostgresDocumentModelDriver();
        _DocumentModelProvider = new DocumentModelProvider(driver);
        _modelSearchProvider = new PostgresModelSearchProvider(driver);
        _tagSearchProvider = new PostgresTagSearchProvider(driver);
        _dataSearchProvider = new SqlDataSearchProvider();
        _permissionProvider = new PostgresPermissionProvider();

    }

    // Steps run in a fixed order: the configuration table structure is updated first, then the
    // inherited initialization runs, and only after both does the property provider exist. Calling
    // this again replaces the property provider with a new instance.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        updateConfigurationTableStructure(contextType);
        super.initializeEntity(contextType);
        _propertyModelProvider = new PostgresPersistencePropertyProvider();
    }

    public String getPersistenceProviderPackageName() {
        return DEFAULT_NAME;
    }

    // Builds a new collection on each call, with one aspect that flags the model persistence
    // provider as a system object.
    public AspectCollection getModelPersistenceProviderAspectCollection() throws Exception {
        AspectCollection aspects = new AspectCollection();
        aspects.put("isSystemObject", new BooleanPrimitive(true));
        return aspects;
    }

    // Returns a new PostgresDatasource on every call; the provider name argument is not used.
    public IPersistenceConnection getPersistenceConnection(String persistenceProviderName) throws Exception {
        return new PostgresDatasource();
    }

    // Unlike the search providers, this builds a fresh information provider per call, bound to the
    // given provider name.
    public IPersistenceInformationProvider getPersistenceInformationProvider(String persistenceProviderName) throws Exception {
        return new PostgresPersistenceInformationProvider(persistenceProviderName);
    }

    /**
     * DataProvider methods
     */

    public Set<BrilabexRelationshipTypes> getSupportedDataProviders() {
        // Returns the map's live key view rather than a copy, so it currently holds just
        // DataTableEntry, and removing an element through it removes that entry from the map.
        return _supportedDataProviders.keySet();
    }

    // Each type is checked in turn with equals, and a match returns that provider class's shared
    // instance; the provider name is ignored. A null type throws NullPointerException at the first
    // comparison.
    public IDataProvider getDataProvider(BrilabexRelationshipTypes type, String persistenceProviderName) throws Exception {
        if (type.equals(BrilabexRelationshipTypes.BlogEntry)) {
            return PostgresBlogEntryDataProvider.getInstance();
        }
        if (type.equals(BrilabexRelationshipTypes.StreamEntry)) {
            return PostgresStreamDataProvider.getInstance();
        }
        if (type.equals(BrilabexRelationshipTypes.ValueStreamEntry)) {
            return PostgresValueStreamDataProvider.getInstance();
        }
        if (type.equals(BrilabexRelationshipTypes.WikiPage)) {
            return PostgresWikiDataProvider.getInstance();
        }
        if (type.equals(BrilabexRelationshipTypes.DataTableEntry)) {
            return PostgresDataTableDataProvider.getInstance();
        }
        // Any other type, such as Things, ends here with null instead of an exception, so callers
        // must check the result.
        return null;
    }

    /**
     * DataProcessor methods
     */

    public boolean isDataProcessingSupported(BrilabexRelationshipTypes type) {
        // True only for ValueStreamEntry and StreamEntry, the two keys put in the constructor.
        return _supportedDataProcessors.containsKey(type);
    }
    
    public Set<BrilabexRelationshipTypes> getSupportedDataProcessors() {
        // A live key view of the processor map, like getSupportedDataProviders.
        return _supportedDataProcessors.keySet();
    }

    public IDataProcessor getDataProcessor(BrilabexRelationshipTypes type, String persistenceProviderName) throws Exception {
        // For a type with no entry the map returns null. That result, or an empty class name,
        // raises a DataAccessException whose message names the type and this class.
        String dataProcessorClassName = _supportedDataProcessors.get(type);
        if (StringUtilities.isNullOrEmpty(dataProcessorClassName)) {
            throw new DataAccessException(ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE, type.name() + " is not supported by " + this.getClassName());
        }
        // A new processor object is created on every call; nothing is cached. For example, two
        // calls for StreamEntry produce two separate BatchStreamDataProcessor instances.
        return createDataProcessor(dataProcessorClassName);
    }

    // Loads the class by name and calls its no-argument constructor. Each of the three listed
    // reflection failures is rethrown as a DataAccessException carrying only the server-failure
    // code. A class that is not an IDataProcessor fails at the cast with ClassCastException, which
    // is not caught here.
    private IDataProcessor createDataProcessor(String className) throws DataAccessException {
        try {
            Class<?> dataProcessorClass = Class.forName(className);
            return (IDataProcessor) dataProcessorClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException cnfe) {
            throw new DataAccessException(ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
        }
    }

    public IModelProviderFactory getModelProvider() throws Exception {
        // The same instance built in the constructor, returned on every call.
        return _DocumentModelProvider;
    }

    public IPersistencePropertyProvider getPropertyProvider() throws Exception {
        // Null if initializeEntity has not yet run.
        return _propertyModelProvider;
    }

    public boolean invalidateCaches(PersistenceProvider persistenceProvider) throws Exception {
        // Reports false on every call without touching any cache.
        return false;
    }

    public ITagSearchProvider getTagSearchProvider(String persistenceProviderName) throws Exception {
        // The provider name is ignored; every caller gets the one instance built in the
        // constructor.
        return _tagSearchProvider;
    }

    public IModelSearchProvider getModelSearchProvider(String persistenceProviderName) {
        return _modelSearchProvider;
    }

    public IDataSearchProvider getDataSearchProvider(String persistenceProviderName) throws Exception {
        // A single SqlDataSearchProvider, created in the constructor, is shared by all provider
        // names.
        return _dataSearchProvider;
    }

    public boolean canCreatePersistenceProvider() {
        return true;
    }

    // Only imports produced by a different persistence package lose the Things entity named
    // ScheduledSystemBackup; imports from this package pass through unchanged. A null package name
    // from the unmarshaller throws NullPointerException at equals.
    public void migrateImportedEntities(ImportedEntityCollection importedEntityCollection, IEntityUnmarshaller unmarshaller) {
        if (!unmarshaller.getModelPersistenceProviderPackageName().equals(DEFAULT_NAME)) {
            importedEntityCollection.get(BrilabexRelationshipTypes.Things).remove("ScheduledSystemBackup");
        }
    }

    public boolean isClusteringSupported() {
        return true;
    }

    public IPermissionProvider getPermissionProvider() throws Exception {
        // The permission provider built in the constructor, shared by all callers.
        return _permissionProvider;
    }
}
