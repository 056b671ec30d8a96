/*
 * Implements a data table: a store of rows shaped by a configured data shape, where each row's key
 * is generated from the shape's primary-key fields. Initialization turns the configured shape into
 * three definitions. The internal one is used for keys and indexes, and all its fields are STRING
 * when isStoredAsEncrypted returns true. The external one is what clients see, and the accumulated
 * one goes to the engine. Custom indexes are then built from the Indexes configuration, and the
 * persistence engine is created from all of these. Service methods cleanse input against the
 * external shape, encrypt values and keys when required, and queue entries on the engine. They
 * decrypt results on the way out and fire an entry change event for each add, update and delete.
 */
package com.brilabex.datatables;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.datashape.DataShapeUtilities;
import com.brilabex.datastorage.DataThingWithEvents;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.common.DataTableEngine;
import com.brilabex.persistence.common.DataTableServiceProvider;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.persistence.provider.StreamEntryMessageWithCompletableFuture;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.encryption.SecureString;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * The three configuration tables set up the entity. Settings is a single row holding the data
 * shape name and the accumulated shape as JSON. Indexes has one row per custom index, with a name
 * and a semicolon-separated list of field names. PersistenceProviderCustomSettings holds a single
 * infotable of provider options. validateConfiguration, resolveDataShapes, initializeIndexes and
 * SetDataShape all read or write Settings.dataShape and the Indexes rows by these exact names.
 */
@BrilabexImplementedShapeDefinitions(shapes = {
		@BrilabexImplementedShapeDefinition(name = "DataTable")
})

// Service Mappings for additional services to query and retrieve data from Data Table Entries.
@BrilabexServiceMappings(mappings = {
		@BrilabexServiceMapping(name = "DataTableEntries", description = "Mapped services for data table entries",
				queryService = "GetDataTableEntry", deleteService = "DeleteDataTableEntry", listService = "GetDataTableEntries")
})

// Configuration Tables for this entity.
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = "Settings", description = "Data Shape Configuration", isMultiRow = false, ordinal = 0, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME", aspects = { "friendlyName:Data Shape" }, ordinal = 0),
				@BrilabexFieldDefinition(name = "accumulatedDataShape", description = "Accumulated Data shape", baseType = "JSON", aspects = { "friendlyName:Accumulated Data Shape" }, ordinal = 1)
		})),
		@BrilabexConfigurationTableDefinition(name = "Indexes", description = "Index Settings", isMultiRow = true, ordinal = 1, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "name", description = "Index name", baseType = "STRING",  aspects = { "friendlyName:Index Name" }, ordinal = 0),
				@BrilabexFieldDefinition(name = "fieldNames", description = "Index fields", baseType = "STRING", aspects = { "friendlyName:Index Field Names" }, ordinal = 1)
		})),
		@BrilabexConfigurationTableDefinition(name="PersistenceProviderCustomSettings", description="Configurable options to tune Data Table performance", ordinal=2, isMultiRow = false, dataShape=@BrilabexDataShapeDefinition(fields ={
				@BrilabexFieldDefinition(name="customConfigTable", description="Persistence Provider Custom Config Table", baseType="INFOTABLE", aspects={ "friendlyName:Persistence Provider Custom Settings Table" }, ordinal=0)
		}))
})
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true, canExtendOrImplement = true)
public class DataTableThing extends DataThingWithEvents<DataTableServiceProvider>
        implements IData, IFeed, IDynamicServiceShape {

    private static final long serialVersionUID = 8272825869439240298L;

    // Internal shape, used to generate entry keys and to resolve index fields. For encrypted
    // tables, initializeDataShapes rebuilds every field as STRING. It holds an empty definition
    // when the configured shape cannot be found.
    protected DataShapeDefinition _dataShape;

    // Derived from _dataShape by DataShapeUtilities at the end of initializeDataShapes, and handed
    // to the engine alongside the internal shape in initializeServiceProvider.
    private DataShapeDefinition _accumulatedDataShape;

    /**
     * This DataShape is used when returning values to client and persisting configured DataTable service return DataShapes.
     */
    protected DataShapeDefinition _externalDataShape;

    // Index definitions keyed by index name, filled by initializeIndexes during initializeEntity
    // and passed to the engine when it is created.
    DataTableIndexDefinitionCollection _customIndexes = new DataTableIndexDefinitionCollection();

    // Slack added to the current entry count to form the row limit in
    // DeleteDataTableEntriesWithQueryCriteria.
    public static final Integer BUFFER = 100;
    // Name of the result column that carries each entry's key, read back when deleting rows found
    // by a query.
    public static final String KEY_FIELD = "key";
    public static final String CONTENT_FIELD = "content";
    public static final String ACCUMULATED_DATA_SHAPE = "accumulatedDataShape";

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataTableThing.class);

    /**
     * Initialize default values here.
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public DataTableThing() {
        // Sets the inherited default-settings table name at construction, so it is already in
        // place before any initialization step runs.
        _persistenceProviderDefaultSettingsTableName = "DataTableDefaults";
    }

    // Delegates to the engine. Entries come back as the engine holds them, so for encrypted tables
    // neither values nor keys are decrypted here.
    @BrilabexExtensionApiMethod(since = { 7, 0, 1 })
    public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator() throws Exception {
        return getEngine().getEntryIterator();
    }

    // Same as the overload above, but passes the serialization options through to the engine.
    public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(SerializationOptions options) throws Exception {
        return getEngine().getEntryIterator(options);
    }

    // A missing shape name only logs a warning and the method returns. A named shape must exist,
    // either registered or among the entities being imported, and must have a primary key. Every
    // field named in every Indexes row must exist in that shape.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride = true, requiresSuper = true)
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
        super.validateConfiguration(importedEntityCollections);

        // Make sure there is a data shape set
        String dataShapeName = (String) this.getConfigurationData().getValue("Settings", "dataShape");
        if(StringUtilities.isNullOrEmpty(dataShapeName)) {
            _logger.warn("Invalid Configuration in [" + this.getName() + "] : A DataShape Must Be Configured To Enable This Thing");
        }
        else {
            // The registry is checked first. The imported collection is consulted only when the
            // shape is not yet registered, which lets a table and its shape arrive in the same
            // import.
            DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
            if(dataShape == null) {
                dataShape = (DataShape) importedEntityCollections.get(BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
                if(dataShape == null) {
                    throw new InvalidRequestException("Invalid Data Table Configuration in [" + this.getName() + "] : DataShape [" + dataShapeName + "] was not found",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }
            }
            // Keys are generated from the primary-key fields, so a shape without one cannot hold
            // entries. The rejection is reported with a not-found status.
            if(!dataShape.hasPrimaryKey())
            {
                throw new InvalidRequestException("Invalid Data Table Configuration in [" + this.getName() + "] : DataShape [" + dataShapeName + "] does not have a primary key" ,
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            ConfigurationTable indexTable = this.getConfigurationData().getConfigurationTable("Indexes");
            if(indexTable != null)
            {
                for(ValueCollection indexes : indexTable.getRows())
                {
                    String name = indexes.getStringValue("name");
                    String fieldNames = indexes.getStringValue("fieldNames");
                    // A row with no field list fails the whole validation. A row with an empty
                    // string still passes this check and is then judged on the single field name
                    // "".
                    if(fieldNames == null)
                    {
                        throw new Exception("Empty Field Name in index [" + name + "] in data table  in [" + this.getName() + "]");
                    }
                    // Field names are separated by semicolons and trimmed, so "city; zip" yields
                    // the names "city" and "zip". Each must be a field of the shape.
                    String[] fieldList = fieldNames.split(";");
                    for(String fieldName : fieldList)
                    {
                        fieldName = fieldName.trim();
                        FieldDefinition fieldDefinition = dataShape.getFieldDefinition(fieldName);
                        if(fieldDefinition == null)
                        {
                            throw new Exception("Invalid Field Name [" + fieldName + "] in index [" + name + "] in data table  in [" + this.getName() + "]");
                        }
                    }
                }
            }
        }
    }

    // The steps run in order. The super call first, then loading the configured shape into
    // _dataShape, then deriving the external and accumulated shapes from it, and only then
    // building indexes, which look fields up in the internal shape.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        _logger.trace("patchInitializeEntity called on DataTableThing {}", this.getName());
        super.initializeEntity(contextType);
        resolveDataShapes();
        initializeDataShapes();

        // An index failure, such as a field name missing from the shape, is only logged, so the
        // entity still initializes. Indexes added before the failing row stay in _customIndexes.
        try {
            initializeIndexes();
        } catch (Exception ex) {
            _logger.error(ex.getMessage());
        }
    }

    /**
     * Initialize this entity's different representations of the DataShape. The {@code _dataShape} is used
     * as an internal representation; when stored encrypted, all its fields are Strings. The
     * {@code _externalDataShape} is used when returning values to the client.
     * {@code _accumulatedDataShape} is passed to the service provider together with the internal DataShape.
     */
    private void initializeDataShapes() throws Exception {
        // Encrypted storage keeps every value as a string. So the typed shape is kept aside as the
        // external shape, and the internal shape is rebuilt with STRING fields of the same names,
        // descriptions and aspects.
        if (this.isStoredAsEncrypted()) {

            // Only create the _externalDataShape if this is the first initialization
            if(getExternalDataShape() == null || (getExternalDataShape() != null && getExternalDataShape().getFields().isEmpty())) {
                // At this point _dataShape still holds the typed definition, because
                // resolveDataShapes or SetDataShape has just assigned it. SetDataShape also sets
                // _externalDataShape to null so that this branch runs again for a new shape.
                _externalDataShape = getDataShape().clone();
            }

            // Create an encrypted DataShape and create the _dataShape used to store the values internally
            FieldDefinitionCollection stringFields = new FieldDefinitionCollection();

            // Fields are walked in ordered form, so the string shape keeps the external shape's
            // field order.
            for(FieldDefinition field : getExternalDataShape().getFields().getOrderedFields()) {
                stringFields.addFieldDefinition(new FieldDefinition(field.getName(), field.getDescription(), BaseTypes.STRING, field.getAspects()));
            }

            // The internal shape is replaced outright. A second call without a new external shape
            // therefore rebuilds the same string shape from the unchanged external one.
            _dataShape = new DataShapeDefinition(stringFields);
        }
        else {
            // Unencrypted tables use the same field types inside and outside, so the external
            // shape is just a clone of the internal one, refreshed on every call.
            _externalDataShape = getDataShape().clone();
        }

        // The accumulated shape is always computed from the internal shape, so for encrypted
        // tables it reflects the STRING fields.
        _accumulatedDataShape = DataShapeUtilities.updateAccumulatedDataShape(this, _dataShape, true);
    }

    // Builds a new engine from the current internal shape, accumulated shape, custom indexes,
    // provider name and custom provider config. The engine therefore sees whatever those fields
    // hold at call time. SetDataShape calls this again after re-deriving the shapes.
    @Override
    protected void initializeServiceProvider() throws Exception {
        super.initializeServiceProvider();

        _serviceProvider = DataTableEngine.createInstance(getID(), getName(), getDataShape(),
                getAccumulatedDataShape(), getCustomIndexes(), _persistenceProviderName, getItemEntityType(),
                _persistenceProviderCustomConfig);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 9, 0 }, canOverride = true, requiresSuper = true)
    public void initializeThing(ContextType contextType) throws Exception {
        _logger.trace("initializeThing called on DataTableThing {}", this.getName());
        super.initializeThing(contextType);
    }

    // Returns "" rather than null when no shape is configured, so callers can test the result with
    // string methods without a null check.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getDataShapeName() {
        String name = (String) getConfigurationData().getValue("Settings", "dataShape");
        if (name == null) {
            name = "";
        }
        return name;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetDataShape", description = "Get the currently assigned data shape", category = "DataShape")
    @BrilabexServiceResult(name = "result", description = "Data shape name", baseType = "DATASHAPENAME")
    public String GetDataShape() {
        return getDataShapeName();
    }

    // Steps run in order. The name is validated, the shape must be registered and have a primary
    // key, the name is persisted, then the shapes are re-derived. The engine is rebuilt if one
    // exists, and dependencies and relationships are rescanned. Each failed check raises an
    // InvalidRequestException with a not-found status before anything is changed.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetDataShape", description = "Sets the data shape", category = "DataShape")
    public void SetDataShape(
            @BrilabexServiceParameter(name = "name", description = "Data shape name", baseType = "DATASHAPENAME") String name)
            throws Exception {

        // A blank name is rejected before any lookup, so the configuration is left unchanged.
        if (StringUtilities.isBlank(name)) {
            throw new InvalidRequestException("Data Table Thing: " + this.getName() + " requires a data shape name.",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // A missing entity and an entity without a definition are both reported as an invalid
        // shape.
        DataShape dataShapeEntity = DataShapeManager.getInstance().getEntity(name);
        DataShapeDefinition dataShape = dataShapeEntity == null ? null : dataShapeEntity.getDataShape();
        if (dataShape == null) {
            throw new InvalidRequestException(
                    "Data Table Thing: " + this.getName() + " had an invalid data shape [" + name + "] assigned",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        if (!dataShape.hasPrimaryKey()) {
            throw new InvalidRequestException("Invalid Data Table Configuration in [" + this.getName()
                    + "] : DataShape [" + name + "] does not have a primary key",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // The configuration is saved before the in-memory shapes change. A later failure in
        // initializeDataShapes or initializeServiceProvider therefore leaves the new name
        // persisted.
        this.getConfigurationData().setValue("Settings", "dataShape", name);
        persistConfigurationTables();
        this._dataShape = dataShape;
        // Clearing the external shape makes initializeDataShapes derive it again from the new
        // shape, including in the encrypted branch, which otherwise keeps an existing external
        // shape.
        this._externalDataShape = null;
        initializeDataShapes();
        // The engine is only rebuilt when one already exists. Before first initialization the new
        // shapes are picked up when the provider is created.
        if(_serviceProvider != null) {
            initializeServiceProvider();
        }

        // Need to scrape the dependencies again after using this service.
        BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
        RelationshipSubsystem.initializeRelationshipsForEntity(this);
    }

    /**
     * Returns the external DataShape used to present values to the client user.
     *
     * @return external data shape definition
     */
    protected DataShapeDefinition getExternalDataShape() {
        // Null until initializeDataShapes first runs, and set to null for a moment inside
        // SetDataShape. Every client-facing service reads field lists and types from this shape.
        return _externalDataShape;
    }

    // Loads the configured shape into _dataShape. A name with no registered shape logs an error,
    // leaves an empty definition and disables the thing, so initialization continues on an empty
    // shape.
    protected void resolveDataShapes() throws Exception {

        // Try to reload the data shape
        String dataShapeName = (String) this.getConfigurationData().getValue("Settings", "dataShape");

        DataShape assignedDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
        if (assignedDataShape == null) {
            LogUtilities.logInstanceError(this.getName(), _logger,
                    "Invalid DataShape [" + dataShapeName + "] assigned to DataTable " + this.getName());
            _dataShape = new DataShapeDefinition();
            this.setEnabled(false);
        } else {
            // The internal shape is a clone of the entity's definition, so the encrypted branch of
            // initializeDataShapes replaces this clone and not the shape entity's own definition.
            _dataShape = assignedDataShape.getDataShape().clone();
        }
    }

    // The inherited disposal runs first. The engine is disposed only if one was created.
    @Override
    public void dispose() throws Exception {
        super.dispose();
        if (getEngine() != null) {
            getEngine().dispose();
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public DataShapeDefinition getDataShape() {
        return _dataShape;
    }

    // Null until initializeDataShapes runs.
    public DataShapeDefinition getAccumulatedDataShape() {
        return _accumulatedDataShape;
    }

    // Lists names from the external shape, so encrypted tables report their real fields and not
    // the internal STRING copies.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetFieldNames", description = "Retrieve a list of field names for the data shape associated with this stream", category = "Fields")
    @BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE", aspects = {
            "dataShape:EntityList" })
    public InfoTable GetFieldNames() throws Exception {
        return this.getExternalDataShape().getFields().getNamesAsInfoTable();
    }

    // Matches the base type's enum name without regard to case, so "number" selects NUMBER fields.
    // Each match adds a row with the field's name and description. An unknown type name returns an
    // empty table.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetFieldNamesByType", description = "Retrieve a list of field names for the data shape associated with this stream, of a specific type", category = "Fields")
    @BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE", aspects = {
            "dataShape:EntityList" })
    public InfoTable GetFieldNamesByType(
            @BrilabexServiceParameter(name = "type", description = "Base type name", baseType = "BASETYPENAME") String type)
            throws Exception {
        InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        for (FieldDefinition fieldDefinition : this.getExternalDataShape().getFields().values()) {

            if (fieldDefinition.getBaseType().name().equalsIgnoreCase(type)) {

                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(fieldDefinition.getName()));
                values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
                dt.addRow(values);
            }
        }
        return dt;
    }

    // Asks the engine to rebuild the custom indexes it was created with.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "Reindex", description = "Reindex the custom indexes on the data table", category = "Indexing")
    public void Reindex() throws Exception {
        getEngine().reindex();
    }

    // Data table entry services

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "AddOrUpdateDataTableEntry", description = "Add a new data table entry, or if it exists, update an existing entry", category = "DataTableEntries")
    @BrilabexServiceResult(name = "id", description = "Newly created ID", baseType = "STRING")
    public String AddOrUpdateDataTableEntry(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        // validate requires exactly one row. The single row is upserted, and the returned id is
        // whatever the engine returns from queueEntryForUpsert.
        validate(values, "AddOrUpdateDataTableEntry");

        return addOrUpdateDataTableEntry(tags, location, source, sourceType, values.getFirstRow(), true, true);
    }

    // Each row is upserted in turn with the same tags, location and source. An empty table does
    // nothing. A failing row stops the loop, and rows before it have already been queued.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "AddOrUpdateDataTableEntries", description = "Add or update multiple data table entries", category = "DataTableEntries")
    public void AddOrUpdateDataTableEntries(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        if (values == null) {
            throw new Exception(
                    "Invalid Number of values provided to AddOrUpdateDataTableEntries in " + this.getName());
        }

        for (ValueCollection dataValues : values.getRows()) {
            addOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues, true, true);
        }
    }

    // Update-only. Every row must already exist. The first row whose key is missing throws
    // not-found and stops the loop, after earlier rows were queued.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "UpdateDataTableEntries", description = "Update multiple data table entries", category = "DataTableEntries")
    public void UpdateDataTableEntries(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        for (ValueCollection dataValues : values.getRows()) {
            addOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues, false, true);
        }
    }

    // Add-only. A row whose key already exists raises a conflict, and the rows after it are not
    // processed.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "AddDataTableEntries", description = "Add multiple data table entries", category = "DataTableEntries")
    public void AddDataTableEntries(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        for (ValueCollection dataValues : values.getRows()) {
            addOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues, true, false);
        }
    }

    // Selects entries by the first row of values, tags, source and the optional query. It copies
    // the non-key fields of updateValues' first row onto each match and writes each match back as
    // an update.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "UpdateDataTableEntriesWithQuery", description = "Add or update multiple data table entries based on a query", category = "DataTableEntries")
    public void UpdateDataTableEntriesWithQuery(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values to search for", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "updateValues", description = "Data values to be updated", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable updateValues)
            throws Exception {

        // Update values are required. Search values and query are optional, and without both the
        // selection is limited only by tags and source.
        if (updateValues == null) {
            throw new Exception(
                    "No update values provided in UpdataDataTableEntriesFromQuery for " + this.getName());
        }

        // Ensure that ALL fields we want to update are valid and not primary key fields.
        ValueCollection actualUpdateValues = updateValues.getFirstRow();
        // Every update field must exist in the external shape and must not be part of the primary
        // key. Because keys are generated from primary-key values, changing one would direct the
        // update at a different key.
        for(String fieldName : actualUpdateValues.keySet()) {
            FieldDefinition field = this.getExternalDataShape().getFieldDefinition(fieldName);
            if(field == null) {
                throw new Exception("Invalid Update Field Name Provided [" + fieldName + "] in UpdataDataTableEntriesFromQuery for "
                        + this.getName());
            }
            if(field.isPrimaryKey()) {
                throw new Exception("Cannot Update Primary Key Field [" + fieldName + "] in UpdataDataTableEntriesFromQuery for "
                        + this.getName());
            }
        }

        // Building the Query from JSON happens before any engine call, so a malformed query fails
        // before anything is read.
        Query rawQuery = null;
        if (query != null) {
            rawQuery = new Query(query);
        }
        ValueCollection matchValues = null;
        if (values != null) {
            matchValues = values.getFirstRow();
        }

        InfoTable results;
        // Stored values are ciphertext, so the engine cannot evaluate the query on them. Matching
        // values are encrypted for the engine's exact match. The query is then applied in memory
        // to the decrypted rows, and the read is unlimited so that filter sees every candidate.
        if (isStoredAsEncrypted()) {
            if(matchValues != null) {
                // The clone is encrypted instead of the caller's row object.
                matchValues = DataTableHelper.encryptValues(matchValues.clone(), this.getEncryptKey());
            }

            // The fourth argument is null on purpose. The query runs later against plaintext, not
            // inside the engine against ciphertext.
            results = this.getEngine().queryEntries(matchValues, tags, source, null, Integer.MAX_VALUE);
            results = DataTableHelper.decryptInfoTable(results, this.getEncryptKey(), getExternalDataShape());
            if (rawQuery != null) {
                // The query is parsed against the decrypted result table, then its filters drop
                // rows in place.
                rawQuery.parseQuery(results);
                results.filterRows(rawQuery.getFilters());
            }
        } else {
            results = this.getEngine().queryEntries(matchValues, tags, source, rawQuery, Integer.MAX_VALUE);
        }
        // Result rows contain the shape's fields plus columns such as key, timestamp and tags.
        // addOrUpdateDataTableEntry keeps only the external shape's fields, so the extra columns
        // are dropped when each row is written back.
        for (ValueCollection existingValues : results.getRows()) {

            // Only the listed fields are overwritten. Primary-key fields are untouched, so the
            // regenerated key matches the existing entry.
            for(String fieldName : actualUpdateValues.keySet()) {
                existingValues.put(fieldName, actualUpdateValues.get(fieldName));
            }
            // Decrypted rows are re-encrypted inside addOrUpdateDataTableEntry before their key is
            // generated.
            addOrUpdateDataTableEntry(tags, location, source, sourceType, existingValues, false, true);
        }
    }

    // Kept for existing callers. Location and sourceType are accepted but not passed on; deletion
    // uses only tags, source, values and query.
    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 9, 0 })
    @BrilabexServiceDefinition(name = "DeleteDataTableEntriesWithQuery", description = "Add or update multiple data table entries based on a query", category = "DataTableEntries")
    public void DeleteDataTableEntriesWithQuery(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
            throws Exception {
        // The newer service carries the whole delete.
        this.DeleteDataTableEntriesWithQueryCriteria(tags, source, values, query);
    }

    // Selects matching entries the same way as UpdateDataTableEntriesWithQuery, then deletes each
    // by its key. Deletion does not first check that the key exists, so a row already removed
    // between the query and the delete only produces a warning.
    @BrilabexExtensionApiMethod(since = { 9, 0 })
    @BrilabexServiceDefinition(name = "DeleteDataTableEntriesWithQueryCriteria", description = "Delete entries from data table entries based on a query, values, tags and source", category = "DataTableEntries")
    public void DeleteDataTableEntriesWithQueryCriteria(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
            throws Exception {
        Query rawQuery = null;
        if (query != null) {
            rawQuery = new Query(query);
        }
        ValueCollection matchValues = null;
        if (values != null) {
            matchValues = values.getFirstRow();
        }

        // query all rows that may need to get deleted (ideally, all the rows)
        Integer maxItems = getDataTableEntryCount() + BUFFER;

        // The limit comes from the line above: the entry count read just before, plus BUFFER. For
        // example, 1,200 entries give a limit of 1,300.
        InfoTable results;

        if (isStoredAsEncrypted()) {
            if(matchValues != null) {
                matchValues = DataTableHelper.encryptValues(matchValues.clone(), this.getEncryptKey());
            }
            // The query is left out of the engine call and applied in memory after decryption, as
            // in the update path. This branch reads at most maxItems rows.
            results = this.getEngine().queryEntries(matchValues, tags, source, null, maxItems);
            // After decryption the key column holds plaintext keys. The delete helper encrypts
            // each one again before looking it up.
            results = DataTableHelper.decryptInfoTable(results, this.getEncryptKey(), getExternalDataShape());
            if (rawQuery != null) {
                rawQuery.parseQuery(results);
                results.filterRows(rawQuery.getFilters());
            }
        } else {
            results = this.getEngine().queryEntries(matchValues, tags, source, rawQuery, maxItems);
        }

        // delete the already-retrieved rows from the results
        if (results != null && results.getRows() != null) {
            for (ValueCollection match : results.getRows()) {
                // Every result row is expected to carry a key column. The key is passed as
                // plaintext, and the helper handles encryption.
                deleteDataTableEntryByKeyWithoutCheckingForKeyExistence(match.get(KEY_FIELD).getStringValue());
            }
        }

    }

    // Takes a single row directly and runs the same upsert as AddOrUpdateDataTableEntry, skipping
    // the one-row validation done on an InfoTable.
    public String addOrUpdateDataTableEntryImmediately(TagCollection tags, Location location, String source,
            String sourceType, ValueCollection values) throws Exception {
        return this.addOrUpdateDataTableEntry(tags, location, source, sourceType, values, true, true);
    }

    // Add-only. A key that already exists surfaces as a conflict from the add branch of
    // addOrUpdateDataTableEntry.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "AddDataTableEntry", description = "Add a new data table entry", category = "DataTableEntries")
    @BrilabexServiceResult(name = "id", description = "Newly created id", baseType = "STRING")
    public String AddDataTableEntry(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        validate(values, "AddDataTableEntry");

        // Returns the id from queueEntryForAdd.
        return addOrUpdateDataTableEntry(tags, location, source, sourceType, values.getFirstRow(), true, false);
    }

    // Update-only. The entry's key is looked up first, and a missing key raises not-found.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "UpdateDataTableEntry", description = "Update an existing data table entry", category = "DataTableEntries")
    public void UpdateDataTableEntry(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        validate(values, "UpdateDataTableEntry");

        addOrUpdateDataTableEntry(tags, location, source, sourceType, values.getFirstRow(), false, true);
    }

    // The purge is queued first, then each row is upserted. Upsert is used so that a row whose key
    // is still present when it is processed is overwritten and not rejected.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "AssignDataTableEntries", description = "Replaces existing data table entries", category = "DataTableEntries")
    public void AssignDataTableEntries(
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        if (values == null) {
            throw new Exception(
                    "Invalid Number of values provided to AssignDataTableEntries in " + this.getName());
        }

        // Rejecting a null table before the purge keeps a bad call from clearing the table.
        PurgeDataTableEntries();

        for (ValueCollection dataValues : values.getRows()) {
            addOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues, true, true);
        }
    }

    // Builds a key from the first row and deletes that entry. The row must contain the primary-key
    // fields. Other shape fields are copied but do not affect the key, and fields outside the
    // shape are ignored.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "DeleteDataTableEntry", description = "Delete an existing data table entry", category = "DataTableEntries")
    public void DeleteDataTableEntry(
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        validate(values, "DeleteDataTableEntry");
        ValueCollection valueCollection = new ValueCollection();
        ValueCollection firstRow = values.getRow(0);
        // Each present field is converted to the external shape's base type, so a key built from,
        // say, a string "42" matches one stored from a number field.
        for (FieldDefinition field : this.getExternalDataShape().getFields().values()) {
            if (firstRow.containsKey(field.getName())) {
                valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(firstRow.get(field.getName()).getValue(),
                        field.getBaseType()));
            }
        }
        String key;
        try {
            // Any failure to build the key, for example a missing primary-key field, is reported
            // as not-found with a fixed message.
            key = DataTableEntry.generateKey(valueCollection, this.getDataShape());
        } catch (Exception e) {
            throw new InvalidRequestException("Unable To Derive Primary Key",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // The checked delete raises not-found when no entry has this key.
        deleteDataTableEntryByKey(key);
    }

    // Deletes by a plaintext key. For encrypted tables the key is encrypted before lookup.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "DeleteDataTableEntryByKey", description = "Delete an existing data table entry using its key value", category = "DataTableEntries")
    public void DeleteDataTableEntryByKey(
            @BrilabexServiceParameter(name = "key", description = "Key Value", baseType = "STRING") String key)
            throws Exception {
        deleteDataTableEntryByKey(key);
    }

    // Same key derivation as DeleteDataTableEntry, done through a DataTableEntry. The lookup
    // itself is handed to GetDataTableEntryByKey, which returns one row or throws not-found.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetDataTableEntry", description = "Get an existing data table entry", category = "DataTableEntries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable GetDataTableEntry(
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values)
            throws Exception {
        validate(values, "GetDataTableEntry");
        DataTableEntry dataTableEntry = new DataTableEntry();
        ValueCollection valueCollection = new ValueCollection();
        ValueCollection firstRow = values.getRow(0);
        for (FieldDefinition field : this.getExternalDataShape().getFields().values()) {
            if (firstRow.containsKey(field.getName())) {
                valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(firstRow.get(field.getName()).getValue(),
                        field.getBaseType()));
            }
        }
        dataTableEntry.setValues(valueCollection);
        try
        {
            // Key generation uses the internal shape. A missing primary-key value becomes a
            // not-found error here.
            dataTableEntry.createKeyFromValues(getDataShape());
        }
        catch (Exception e)
        {
            throw new InvalidRequestException("Unable To Derive Primary Key",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND); 
        }
        String key = dataTableEntry.getKey();

        return GetDataTableEntryByKey(key);
    }

    // Returns a single-row table. It holds the external shape's fields decrypted when needed, plus
    // key, source, sourceType, location, timestamp and tags. A null key returns the empty typed
    // table without touching the engine.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetDataTableEntryByKey", description = "Get an existing data table entry using its key value", category = "DataTableEntries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable GetDataTableEntryByKey(
            @BrilabexServiceParameter(name = "key", description = "Key Value", baseType = "STRING") String key)
            throws Exception {
        // Starts from the DataTableEntry type's table, and the external shape's fields are added
        // to it further down.
        InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(BrilabexRelationshipTypes.DataTableEntry);
        if(key == null) return dataTableEntries;

        // Stored keys of encrypted tables are ciphertext, so the plaintext key is encrypted with
        // the same key for the lookup.
        DataTableEntry dataTableEntry = getEngine().getEntryByKey((this.isStoredAsEncrypted() ? SecureString.encrypt(this.getEncryptKey(), key) : key));

        if(dataTableEntry == null) {
            throw new InvalidRequestException("Unable to Load Data Table Entry - Key [" + key + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Fields are added only after the entry is found, so the not-found path never changes this
        // table.
        for (FieldDefinition fieldDefinition: this.getExternalDataShape().getFields().values()) {
            dataTableEntries.addField(fieldDefinition);
        }

        ValueCollection values = dataTableEntry.getValues();
        if (this.isStoredAsEncrypted()) {
            // Field values are decrypted and typed by the external shape before the metadata
            // columns are added.
            values = DataTableHelper.decryptValues(values, this.getEncryptKey(), this.getExternalDataShape());
        }

        // For encrypted tables the stored key is decrypted, so callers see the plaintext key they
        // looked up with.
        values.put(KEY_FIELD,
                isStoredAsEncrypted() ? new StringPrimitive(SecureString.decrypt(this.getEncryptKey(), dataTableEntry.getKey())) : new StringPrimitive(dataTableEntry.getKey()));
        values.put("source", new StringPrimitive(dataTableEntry.getSource()));
        values.put("sourceType", new StringPrimitive(dataTableEntry.getSourceType().toString()));
        values.put("location", new LocationPrimitive(dataTableEntry.getLocation()));
        values.put("timestamp", new DatetimePrimitive(dataTableEntry.getTimestamp()));
        values.put("tags", new TagCollectionPrimitive(dataTableEntry.getTags()));

        dataTableEntries.addRow(values);
        return dataTableEntries;

    }

    // Only queues the purge on the engine. Entries may still be readable until the engine
    // processes the request.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "PurgeDataTableEntries", description = "Remove all data table entries", category = "Maintenance")
    public void PurgeDataTableEntries() throws Exception {
        getEngine().queuePurgeRequest();
    }

    // Returns a table with no rows whose columns follow the external shape, so encrypted tables
    // expose the real field types.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "CreateValues", description = "Create an empty info table of the correct datashape for this data table", category = "Values")
    @BrilabexServiceResult(name = "Values", description = "Created Infotable", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true" })
    public InfoTable CreateValues() throws Exception {
        return InfoTableInstanceFactory.createInfoTableFromDataShape(getExternalDataShape());
    }

    // Copies only JSON members whose names match external shape fields, converting each to the
    // field's base type. Other members are ignored, and the result always has exactly one row.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "CreateValuesWithData", description = "Create an info table of the correct datashape for this stream and include data values", category = "Values")
    @BrilabexServiceResult(name = "Values", description = "Created Infotable", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true" })
    public InfoTable CreateValuesWithData(
            @BrilabexServiceParameter(name = "values", description = "Data values (JSON Object)", baseType = "JSON") JSONObject values)
            throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(getExternalDataShape());
        ValueCollection valueCollection = new ValueCollection();
        for (FieldDefinition field : this.getExternalDataShape().getFields().values()) {
            if (values.has(field.getName())) {
                valueCollection.put(field.getName(),
                        BaseTypes.ConvertToPrimitive(values.get(field.getName()), field.getBaseType()));
            }
        }
        it.addRow(valueCollection);
        return it;
    }

    // Reads up to the limit straight from the engine, then decrypts when stored encrypted.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetDataTableEntries", description = "Retrieve all table entries up to max items number", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable GetDataTableEntries(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500" }) Double maxItems) throws Exception {

        // A null, zero or negative limit falls back to 500. A positive value is truncated, so 12.7
        // gives 12.
        int iMaxItems = 500;
        if (maxItems != null) {
            if (maxItems > 0) {
                iMaxItems = (int) maxItems.doubleValue();
            }
        }

        InfoTable result = getEngine().getEntries(iMaxItems);
        if (isStoredAsEncrypted()) {
            result = DataTableHelper.decryptInfoTable(result, this.getEncryptKey(), getExternalDataShape());
        }
        return result;
    }

    // Uses the default limit of 500.
    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 5 })
    public InfoTable FindDataTableEntries(InfoTable Info) throws Exception {
        return this.FindDataTableEntries(Info, 500D);
    }

    // Exact-match lookup on the values in the first row. For encrypted tables the values are
    // encrypted first so they compare against stored ciphertext, and results are decrypted. A null
    // limit means 500; any other value is truncated, so 25.9 gives 25.
    @BrilabexExtensionApiMethod(since = { 8, 5 })

    @BrilabexServiceDefinition(name = "FindDataTableEntries", description = "Retrieve all table entries that match the provided values", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable FindDataTableEntries(
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true", "isQueryParameter:true" }) InfoTable values,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500" }) Double maxItems) throws Exception {

        validate(values, "FindDataTableEntries");

        ValueCollection firstRowValues = values.getFirstRow();
        if (isStoredAsEncrypted()) {
            // Encryption is applied to the first row object as returned by values.getFirstRow().
            firstRowValues = DataTableHelper.encryptValues(firstRowValues, this.getEncryptKey());
        }
        // Unlike GetDataTableEntries, a zero or negative limit is passed through as given.
        InfoTable result = getEngine().findEntries(firstRowValues, maxItems == null ? 500 : maxItems.intValue());
        if (isStoredAsEncrypted()) {
            result = DataTableHelper.decryptInfoTable(result, this.getEncryptKey(), getExternalDataShape());
        }
        return result;
    }

    // Uses the default limit of 500.
    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 5 })
    public void DeleteDataTableEntries(InfoTable Info) throws Exception {
        DeleteDataTableEntries(Info, 500D);
    }

    // Finds up to maxItems matches and deletes each through the checked path. A key that
    // disappears between the find and the delete raises not-found and stops the remaining
    // deletions.
    @BrilabexExtensionApiMethod(since = { 8, 5 })
    @BrilabexServiceDefinition(name = "DeleteDataTableEntries", description = "Delete all table entries that match the provided values", category = "DataTableEntries")
    public void DeleteDataTableEntries(
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500" }) Double maxItems) throws Exception {
        InfoTable matchingEntries = FindDataTableEntries(values, maxItems);
        for (ValueCollection match : matchingEntries.getRows()) {
            // Results are already decrypted, so the key is plaintext here and the delete helper
            // encrypts it again.
            deleteDataTableEntryByKey(match.get("key").getStringValue());
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetDataTableEntryCount", description = "Get an count of data table entries")
    @BrilabexServiceResult(name = "result", description = "Table entry count", baseType = "INTEGER")
    public Integer GetDataTableEntryCount()
            throws Exception {
        return getDataTableEntryCount();
    }


    // Also used by DeleteDataTableEntriesWithQueryCriteria to size its read.
    private Integer getDataTableEntryCount() throws Exception {
        return getEngine().getDataTableEntryCount();
    }

    // Unencrypted tables push matching values, tags, source, query and limit to the engine.
    // Encrypted tables fetch every row matching the encrypted values, decrypt them and apply the
    // query in memory. In that branch the result size is not capped by maxItems.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "QueryDataTableEntries", description = "Retrieve all table entries that match the query parameters", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable QueryDataTableEntries(
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {
                    "isEntityDataShape:true" }) InfoTable values,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500" }) Double maxItems,
            @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "source", description = "Source (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
            throws Exception {

        // A null limit means 500 rows.
        if (maxItems == null) {
            maxItems = new Double(500.0);
        }

        // Parse the query.
        Query rawQuery = null;
        if (query != null) {
            rawQuery = new Query(query);
        }
        // Convert the values to a value collection.
        ValueCollection matchValues = null;
        if (values != null) {
            matchValues = values.getFirstRow();
        }

        InfoTable results;
        // If the values are encrypted encrypt the search query, if requested.
        if (isStoredAsEncrypted()) {
            if(matchValues != null) {
                matchValues = DataTableHelper.encryptValues(matchValues.clone(), this.getEncryptKey());
            }
            // Leave the query blank but still filter the result.
            results = this.getEngine().queryEntries(matchValues, tags, source, null, Integer.MAX_VALUE);
            // Decryption must come before the query is parsed and filtered, because the filters
            // compare plaintext values.
            results = DataTableHelper.decryptInfoTable(results, this.getEncryptKey(), getExternalDataShape());
            if (rawQuery != null) {
                rawQuery.parseQuery(results);
                results.filterRows(rawQuery.getFilters());
            }
        } else {
            // Truncates the limit, so 500.9 gives 500.
            results = this.getEngine().queryEntries(matchValues, tags, source, rawQuery, maxItems.intValue());
        }
        return results;
    }

    // Full-text style search is passed to the engine. Encrypted tables are refused with a
    // not-implemented status before any other work is done.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SearchDataTableEntries", description = "Retrieve all table entries that match the search query parameters", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
            "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable SearchDataTableEntries(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500" }) Double maxItems,
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = {
                    "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "source", description = "Source (optional)", baseType = "STRING") String source)
            throws Exception {

        // Searching is not supported for encrypted tables.
        if (isStoredAsEncrypted()) {
            throw new InvalidRequestException("SearchDataTableEntries is not supported for encrypted tables", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }

        // A null limit means 500 rows.
        if (maxItems == null) {
            maxItems = new Double(500.0);
        }
        // Parse the query.
        Query rawQuery = null;
        if (query != null) {
            rawQuery = new Query(query);
        }

        return getEngine().searchEntries(searchExpression, tags, source, rawQuery, maxItems.intValue());

    }

    // Requires exactly one row. Null, zero rows and two or more rows all throw the same message
    // naming the service.
    protected void validate(InfoTable values, String service) throws Exception {
        if (values == null || values.getRowCount() != 1) {
            throw new Exception("Invalid Number of values provided to " + service + " in " + this.getName());
        }
    }

    // Reads the "privateKey" property as a string. Every encrypt and decrypt in this class uses
    // it, so a subclass that stores entries encrypted must provide that property.
    protected String getEncryptKey() throws Exception {
        return this.getPropertyValue("privateKey").getStringValue();
    }

    // Shared writer behind every add and update service. It keeps only external-shape fields and
    // converts them to their declared types. It fills missing GUID fields, encrypts when required,
    // and generates the key from the internal shape. Then it upserts, adds or updates, and fires
    // the matching change event. No caller in this class passes both flags false.
    private String addOrUpdateDataTableEntry(TagCollection tags, Location location, String source, String sourceType,
            ValueCollection values, boolean allowAdd, boolean allowUpdate) throws Exception {

        // A new collection is built so that input fields outside the shape, such as key or
        // timestamp columns from a query result, are never stored.
        ValueCollection cleansedDataTableValues = new ValueCollection();
        DataShapeDefinition dataShapeDef = this.getExternalDataShape();

        // Field order follows the external shape's map, and each field is looked up by name in the
        // input.
        for (FieldDefinition field : dataShapeDef.getFields().values()) {
            if (values.containsKey(field.getName())) {
                IPrimitiveType existingValue = values.get(field.getName());
                // Values of another base type are converted, so a STRING "7" for an INTEGER field
                // is stored as INTEGER 7. Values that already match are stored as given.
                if(existingValue.getBaseType() != field.getBaseType()) {
                    cleansedDataTableValues.put(field.getName(),
                            BaseTypes.ConvertToPrimitive(existingValue.getValue(), field.getBaseType()));
                }
                else {
                    cleansedDataTableValues.put(field.getName(), existingValue);
                }
            } else if (field.getBaseType() == BaseTypes.GUID) {
                // An absent GUID field gets a fresh GUID. If that field is part of the primary
                // key, each such call produces a new key and therefore a new entry.
                cleansedDataTableValues.put(field.getName(), GUIDPrimitive.getNewGUID());
            }
        }
        // Encryption happens before key generation, so keys of encrypted tables are built from
        // encrypted values.
        if (isStoredAsEncrypted()) {
            cleansedDataTableValues = DataTableHelper.encryptValues(cleansedDataTableValues, this.getEncryptKey());
        }

        // Uses the internal shape, whose primary-key fields define the key.
        String key = DataTableEntry.generateKey(cleansedDataTableValues, this.getDataShape());
        String id = null;

        // Upsert path. The engine decides between insert and update, and the event type is read
        // back from the entry after queueing.
        if (allowAdd && allowUpdate) {
            DataTableEntry dataTableEntry = new DataTableEntry();
            dataTableEntry.assignValues(source, sourceType, location, DateTime.now(), tags);
            dataTableEntry.setValues(cleansedDataTableValues);
            dataTableEntry.setContainerID(this.getName());
            dataTableEntry.setKey(key);

            // queueEntryForUpsert records on the entry whether it performed an add or an update,
            // and the next line depends on that.
            id = getEngine().queueEntryForUpsert(dataTableEntry);

            // Any result other than ADD is reported as an "Update" event.
            String eventType = StreamEntryMessageWithCompletableFuture.OperationType.ADD.equals(dataTableEntry.getUpsertResultType()) ? "Add" : "Update";
            EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), eventType, dataTableEntry.getKey());

        } else if (allowAdd) {
            // Add path. A new entry receives the current time as its timestamp, along with source,
            // sourceType, location and tags.
            DataTableEntry dataTableEntry = new DataTableEntry();
            dataTableEntry.assignValues(source, sourceType, location, DateTime.now(), tags);
            dataTableEntry.setValues(cleansedDataTableValues);
            dataTableEntry.setContainerID(this.getName());
            dataTableEntry.setKey(key);
            try {
                // An integrity violation from the store means the key is taken, and is reported
                // below as a conflict.
                id = getEngine().queueEntryForAdd(dataTableEntry);
            } catch (Exception e) {
                // queueEntryForAdd reports store failures wrapped: two levels deep through a data
                // table processor, one level when written directly. Only a DataAccessException in
                // the chain carrying ERROR_DATAACCESS_INTEGRITY_VIOLATION becomes a 409 "already
                // exists". Every other failure is rethrown unchanged.
                DataAccessException dae = ExceptionUtils.throwableOfType(e, DataAccessException.class);
                if (dae != null) {
                    if (dae.getErrorCode() == ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION) {
                        throw new InvalidRequestException("Entry With This Key Already Exists",
                                RESTAPIConstants.StatusCode.STATUS_CONFLICT);
                    }
                }
                // Errors other than an integrity violation keep their original type and message.
                throw e;
            }

            EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), "Add", dataTableEntry.getKey());

        } else if (allowUpdate) {
            // Update path. The entry is rebuilt in full from the cleansed values and the current
            // time, so fields absent from the input are not carried over from the stored entry.
            DataTableEntry dataTableEntry = new DataTableEntry();
            dataTableEntry.assignValues(source, sourceType, location, DateTime.now(), tags);
            dataTableEntry.setValues(cleansedDataTableValues);
            dataTableEntry.setContainerID(this.getName());
            dataTableEntry.setKey(key);
            // The provider updates the row by its entry id, so the id of the entry with this key is
            // looked up first.
            DataTableEntry existingEntry = getEngine().getEntryByKey(key);
            // The lookup's miss and a later integrity error both lead to the same not-found
            // response.
            if (existingEntry == null) {
                throw new InvalidRequestException("No Entry With This Key Exists",
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            // The engine updates by entry id, which only the stored entry provides.
            dataTableEntry.setID(existingEntry.getID());
            try {
                id = getEngine().queueEntryForUpdate(dataTableEntry);
            } catch (Exception e) {
                // This uses the same unwrapping as the add path, but the same integrity error has
                // the opposite meaning here. For an update it means no row had this key, so it maps
                // to 404, not 409.
                DataAccessException dae = ExceptionUtils.throwableOfType(e, DataAccessException.class);
                if (dae != null) {
                    if (dae.getErrorCode() == ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION) {
                        throw new InvalidRequestException("No Entry With This Key Exists",
                                RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                    }
                }
                throw e;
            }

            // The event is fired only after the update was queued without error.
            EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), "Update", dataTableEntry.getKey());

        } else {
            // Reached only when neither flag is set. It is reported as a conflict.
            throw new InvalidRequestException("Must allow either add or update",
                    RESTAPIConstants.StatusCode.STATUS_CONFLICT);
        }
        return id;
    }

    // Deletes with an existence check. A null key throws. The key is encrypted for encrypted
    // tables, a missing key raises not-found, and the deletion is queued with a "Delete" event
    // carrying the key in its stored, possibly encrypted, form.
    private void deleteDataTableEntryByKey(String key) throws Exception
    {
        if (key == null) {
            throw new Exception("Input parameter 'key' cannot be empty.");
        }
        // Stored keys are encrypted, so the lookup key is encrypted as well
        if (isStoredAsEncrypted()) {
            key = SecureString.encrypt(this.getEncryptKey(), key);
        }
        // The check runs against the stored key form, after encryption.
        if (!getEngine().keyExists(key))
        {
            throw new InvalidRequestException("No Entry With This Key Exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND); 
        } 
        DataTableEntry dataTableEntry = new DataTableEntry();
        dataTableEntry.setKey(key);
        // Only the key is set on the entry passed for deletion.
        getEngine().queueEntryForDeletion(dataTableEntry);
        EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), "Delete", key);
    }

    // Same as deleteDataTableEntryByKey, except a missing key is logged and the deletion and its
    // event still go ahead. Bulk deletes use it so one vanished row does not abort the batch.
    private void deleteDataTableEntryByKeyWithoutCheckingForKeyExistence(String key) throws Exception
    {
        if (key == null) {
            throw new Exception("Input parameter 'key' cannot be empty.");
        }
        // Stored keys are encrypted, so the lookup key is encrypted as well
        if (isStoredAsEncrypted()) {
            key = SecureString.encrypt(this.getEncryptKey(), key);
        }
        // The warning logs the stored form of the key, which is ciphertext for encrypted tables.
        if (!getEngine().keyExists(key)) {
            _logger.warn("No Entry With This Key Exists {}", key);
        }

        DataTableEntry dataTableEntry = new DataTableEntry();
        dataTableEntry.setKey(key);
        getEngine().queueEntryForDeletion(dataTableEntry);
        EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), "Delete", key);
    }

    // Adds the configured data shape to the inherited dependencies when it is registered. A
    // configured but missing shape is only logged, and an empty name adds nothing.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public
    EntityReferenceTypeMap getDependencies() {
        EntityReferenceTypeMap dependencies = super.getDependencies();

        //scrape the configured data shapes
        String dataShapeName = (String) this.getConfigurationData().getValue("Settings", "dataShape");

        _logger.trace("entity[{}|{}], dataShapeName[{}]", getEntityTypeAsString(), getName(), dataShapeName);

        //add data shapes back to the entity dependencies
        if(!StringUtilities.isNullOrEmpty(dataShapeName)) {
            DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
            if(null != dataShape) {
                dependencies.addMember(dataShape);
            } else {
                _logger.warn("Datashape '{}' not found for entity '{}|{}'!", dataShapeName, getEntityTypeAsString(), getName());
            }
        }
        return dependencies;
    }

    // Returns up to numEntries entries sorted on timestamp, read with no match values, tags or
    // source. The query is always non-null here, so the encrypted branch always re-parses it
    // against the decrypted rows.
    @Override
    public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {

        Query query = new Query();
        SortCollection sorts = new SortCollection();
        // Feed entries are sorted on timestamp. In the encrypted branch the query is also parsed and
        // filtered after decryption, as in the other query paths.
        sorts.addSort(new GenericSorter("timestamp", false));
        query.setSorters(sorts);

        InfoTable results;

        if (isStoredAsEncrypted()) {
            // The sort-only query is passed to the engine in both branches, and only the encrypted
            // branch decrypts and filters afterwards.
            results = this.getEngine().queryEntries(null, null, null, query, numEntries);
            results = DataTableHelper.decryptInfoTable(results, this.getEncryptKey(), getExternalDataShape());
            if (query != null) {
                query.parseQuery(results);
                results.filterRows(query.getFilters());
            }
        } else {
            results = this.getEngine().queryEntries(null, null, null, query, numEntries);
        }
        return results;
    }

    // Identifies this entity as a data table.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public RelationshipTypes.BrilabexRelationshipTypes getDataType() {
        return BrilabexRelationshipTypes.DataTable;
    }

    // Used by initializeServiceProvider, so the engine is created for data table entries.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() {
        return BrilabexRelationshipTypes.DataTableEntry;
    }

    // Same type name that the change events in this class carry.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getItemEntityName() {
        return BrilabexRelationshipTypes.DataTableEntry.name();
    }

    // Plural collection name used for this table's entries.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getItemCollectionName() {
        return BrilabexRelationshipTypes.DataTableEntries.name();
    }

    // Returns the live collection that initializeIndexes fills and the engine receives, not a
    // copy.
    public DataTableIndexDefinitionCollection getCustomIndexes() {
        return _customIndexes;
    }

    // Can be overridden in a subclass to store entries encrypted
    @BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride = true)
    protected boolean isStoredAsEncrypted() {
        // Every encrypted branch in this class depends on this value. An override returning true
        // turns on string-typed internal storage, encryption of values and keys, and in-memory
        // query filtering, and it requires the "privateKey" property.
        return false;
    }

    // Builds one index definition per Indexes row, from fields of the internal shape. For
    // encrypted tables those fields are the STRING versions. A bad field name throws, and
    // initializeEntity only logs that error.
    private void initializeIndexes() throws Exception {
        ConfigurationTable indexTable = this.getConfigurationData().getConfigurationTable("Indexes");
        for (ValueCollection indexes : indexTable.getRows()) {
            String name = indexes.getStringValue("name");
            String fieldNames = indexes.getStringValue("fieldNames");
            // Names are split on semicolons and trimmed before lookup, in the same way
            // validateConfiguration checks them.
            String[] fieldList = fieldNames.split(";");
            FieldDefinitionCollection fieldDefinitions = new FieldDefinitionCollection();
            for (String fieldName : fieldList) {
                // Fields are looked up in the internal shape, not the external one.
                FieldDefinition fieldDefinition = this.getDataShape().getFieldDefinition(fieldName.trim());
                if (fieldDefinition == null) {
                    throw new Exception("Invalid Field Name [" + fieldName + "] in index [" + name
                            + "] in data table " + this.getName());
                }
                fieldDefinitions.addFieldDefinition(fieldDefinition);
            }
            DataTableIndexDefinition index = new DataTableIndexDefinition(this.getName(), fieldDefinitions, name);
            // Keyed by the index name from the configuration row.
            _customIndexes.put(name, index);
        }
    }

    // Final, so subclasses cannot change it. Serializes a copy of the configuration with the
    // accumulated shape removed, so exports carry only the settings a user configures.
    @Override
    protected final void writeConfigurationDataToJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        // The copy keeps the live configuration intact while the accumulated shape is left out of
        // the output.
        ConfigurationTableCollection configurationDataCopy = cloneConfigurationDataExcludingAccumulatedDataShapes();
        EntitySerializationUtilities.writeConfigurationDataToJSON(jsonObject, configurationDataCopy, options);
    }

    // XML counterpart of the JSON writer, using the same filtered copy.
    @Override
    protected final void writeConfigurationDataToXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        ConfigurationTableCollection configurationDataCopy = cloneConfigurationDataExcludingAccumulatedDataShapes();
        EntitySerializationUtilities.writeConfigurationDataToXML(element, configurationDataCopy, options);
    }

    // For the Settings table only, the current accumulated-shape configuration is merged into the
    // incoming table before it is applied, so an import does not discard it. Other tables pass
    // through unchanged.
    @Override
    protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
        if ("Settings".equals(tableName)) {
            DataShapeUtilities.mergeAccumulatedDataShapeConfiguration(getConfigurationData().getConfigurationTable(tableName), configurationTable);
        }
    }

    // After the inherited merge, the accumulated-shape configuration is merged between the two
    // things through DataShapeUtilities.
    @Override
    public void mergeConfiguration(Thing thing) throws Exception {
        super.mergeConfiguration(thing);
        DataShapeUtilities.mergeAccumulatedDataShapeConfiguration(thing, this);
    }

    // Removes the accumulated shape from the table, so derived data does not appear in cleaned
    // configuration output.
    @Override
    protected InfoTable cleanConfigurationTable(ConfigurationTable configurationTable) throws Exception {
        return DataShapeUtilities.removeAccumulateDataShape(configurationTable);
    }

    // A difference in the accumulated shape is removed from the inherited comparison, so two
    // tables with the same user settings compare as equal.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        DataShapeUtilities.removeAccumulatedDataShapeDifference(difference);
        return difference;
    }

    // After the inherited scan, EntityDependencyHelper adds the dependencies specific to data
    // tables.
    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);

        EntityDependencyHelper.scanDataTableThing(this, entityDependencyContext);
    }
}
