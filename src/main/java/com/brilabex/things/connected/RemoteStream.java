/*
 * Exposes the stream services (adding, updating, deleting, reading, querying, counting and purging
 * entries) on a thing whose stream storage is reached through remote services. Most entry services
 * follow one path: they fill in defaults, put each non-null argument into a ValueCollection, look
 * up the instance service definition of the same name and pass both to executeRemoteService,
 * returning its table where there is one. The work done locally centres on the data shape.
 * validateConfiguration checks that the configured shape exists, and initializeEntity caches its
 * definition in _dataShape. That cached definition then drives value conversion in AddStreamEntry
 * and UpdateStreamEntry, the field listings and the CreateValues tables, so initializeEntity or
 * SetDataShape has to run before those methods, because getDataShape is null until one of them
 * does.
 */
package com.brilabex.things.connected;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.IStream;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * RemoteStream is an Entity Type that inherits from RemoteThing so the RemoteStream can be backed
 * by a remote resource adapter to execute the service.
 */
@BrilabexImplementedShapeDefinitions(shapes = {
        @BrilabexImplementedShapeDefinition(name = "Stream") }
)
@BrilabexServiceMappings(
        mappings = {
                @BrilabexServiceMapping(
                        name = "StreamEntries",
                        description = "Mapped services for stream entries",
                        queryService = "GetStreamEntry",
                        deleteService = "DeleteStreamEntry",
                        listService = "GetStreamEntriesWithData"
                ),
                @BrilabexServiceMapping(
                        name = "StreamEntryCount",
                        description = "Mapped service for stream entry count",
                        queryService = "",
                        deleteService = "",
                        listService = "GetStreamEntryCount"
                )
        }
)
@BrilabexConfigurationTableDefinitions(tables = {
                @BrilabexConfigurationTableDefinition(
                        name = "Settings",
                        description = "Data Shape Configuration",
                        isMultiRow = false,
                        ordinal = 0,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(
                                                name = "dataShape",
                                                description = "Data shape",
                                                baseType = "DATASHAPENAME",
                                                aspects = {
                                                        "friendlyName:Data Shape"
                                                },
                                                ordinal = 0
                                        )
                                }
                        )
                ),
                @BrilabexConfigurationTableDefinition(
                        name = "StreamProcessorSettings",
                        description = "Stream Settings",
                        isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(
                                                name = "maximumWaitTime",
                                                description = "Maximum wait time before flushing stream buffer in milliseconds",
                                                baseType = "NUMBER",
                                                aspects = {
                                                        "defaultValue:2000",
                                                        "friendlyName:Max Wait Time Before Flushing Stream Buffer (millisec)"
                                                },
                                                ordinal = 0
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = "sizeThreshold",
                                                description = "Maximum number of items to accumulate before flushing stream buffer",
                                                baseType = "NUMBER",
                                                aspects = {
                                                        "defaultValue:500",
                                                        "friendlyName:Max no. of Items Before Flushing Stream Buffer"
                                                },
                                                ordinal = 1
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = "maximumBlockSize",
                                                description = "Maximum number of stream writes to process in one block",
                                                baseType = "NUMBER",
                                                aspects = {
                                                        "defaultValue:2500",
                                                        "friendlyName:Max no. of Stream Writes in Process Block"
                                                },
                                                ordinal = 2
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = "scanRate",
                                                description = "Rate at which to check the buffer status in milliseconds",
                                                baseType = "NUMBER",
                                                aspects = {
                                                        "defaultValue:5",
                                                        "friendlyName:Buffer Status Scan Rate (millisec)"
                                                },
                                                ordinal = 3
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = "maximumQueueSize",
                                                description = "Maximum number of stream entries to queue (will be rejected after that)",
                                                baseType = "NUMBER",
                                                aspects = {
                                                        "defaultValue:250000",
                                                        "friendlyName:Max Queue Size"
                                                },
                                                ordinal = 0
                                        )
                                })
                )
        }
)
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
public class RemoteStream extends RemoteThing implements IData, IFeed, IDynamicServiceShape, IStream {
    // Definition of the configured shape, shared by every method that converts, lists or builds
    // values through getDataShape. It is set by resolveDataShapes during initializeEntity, or by
    // SetDataShape, and stays null until one of those runs.
    private DataShapeDefinition _dataShape;

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
        // Base thing validation runs first, so its failures surface before the stream-specific
        // shape check below.
        super.validateConfiguration(importedEntityCollections);

        // The shape name is read from the single-row "Settings" configuration table that the class
        // annotation declares with one DATASHAPENAME field.
        String dataShapeName = (String) getConfigurationData().getValue("Settings", "dataShape");

        // A blank name only logs a warning and validation still passes. At initialization
        // resolveDataShapes then finds no shape and disables the thing instead of failing.
        if (StringUtilities.isNullOrEmpty(dataShapeName)) {
            _logger.warn("Invalid Configuration in [" + this.getName() + "] : A DataShape Must Be Configured To Enable This Thing");
        } else {
            // Deployed shapes are checked first.
            DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);

            // A shape that is not yet deployed may be arriving in the same import, so the imported
            // collection of data shapes is searched by the same name.
            if (dataShape == null) {
                // Maybe it was imported
                dataShape = (DataShape) importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);

                // A named shape found in neither place fails validation with a not-found status,
                // unlike a blank name, which only warns.
                if (dataShape == null) {
                    throw new InvalidRequestException("Invalid Stream Configuration in [" + this.getName() + "] : DataShape [" + dataShapeName + "] was not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }
            }

        }
    }

    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        // Parent initialization completes before the shape is resolved, so _dataShape is filled in
        // by the time this method returns and services start using getDataShape.
        super.initializeEntity(contextType);

        resolveDataShapes();
    }

    // Resolves the configured name against deployed shapes only, unlike validateConfiguration,
    // which also searched the import. On failure it logs, installs an empty definition and
    // disables the thing rather than throwing, so entity startup continues.
    private void resolveDataShapes() throws Exception {
        String dataShapeName = (String) getConfigurationData().getValue("Settings", "dataShape");
        // With a blank or unknown name this lookup yields null, which leads to the fallback branch
        // below.
        DataShape assignedDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);

        if (assignedDataShape == null) {
            // Don't throw an exception
            LogUtilities.logInstanceError(getName(), _logger, "Invalid DataShape [" + dataShapeName + "] assigned to stream " + getName());
            // An empty definition keeps _dataShape non-null, so the field loops in AddStreamEntry,
            // UpdateStreamEntry, GetFieldNames and CreateValuesWithData see zero fields instead of
            // dereferencing null.
            _dataShape = new DataShapeDefinition();
            // The stream is turned off, so it does not run with a missing shape.
            setEnabled(false);
        } else {
            // A clone of the shape's definition is cached rather than the shape entity's own
            // definition object.
            _dataShape = assignedDataShape.getDataShape().clone();
        }
    }

    // Sends the whole table to the remote AddStreamEntries service as it is. Unlike
    // AddStreamEntry, its rows are not checked or converted against this stream's shape. A null
    // table sends nothing and returns normally.
    @BrilabexServiceDefinition(name = "AddStreamEntries",
            description = "Add multiple stream entries",
            category = "StreamEntries")
    public void AddStreamEntries(
            @BrilabexServiceParameter(name = "values", description = "Stream entry values", baseType = "INFOTABLE", aspects = {"dataShape:StreamEntryWithValues"}) InfoTable values
    ) throws Exception {
        if (values != null) {
            ServiceDefinition def = getInstanceServiceDefinition("AddStreamEntries");
            ValueCollection params = new ValueCollection();
            params.put("values", new InfoTablePrimitive(values));
            executeRemoteService(def, params, true);
        }
    }

    @BrilabexServiceDefinition(name = "AddStreamEntry",
            description = "Add a new stream entry",
            category = "StreamEntries")
    public void AddStreamEntry(
            @BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source (thing name, person name)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {"isEntityDataShape:true"}) InfoTable values)
            throws Exception {
        // Exactly one row is required. A table with zero or several rows throws before any
        // conversion or remote call.
        if (values.getRowCount().intValue() != 1) {
            throw new Exception("Invalid number of values provided to AddStreamEntry in " + this.getName());
        }

        // The first row is changed in place, so after the call the caller's own table holds the
        // converted values and any generated GUIDs.
        ValueCollection firstRow = values.getFirstRow();

        // The loop walks the shape's fields, not the row's keys. Row values whose names are not in
        // the shape are left untouched and still sent.
        for (FieldDefinition field : this.getDataShape().getFields().values()) {
            if (firstRow.containsKey(field.getName())) {
                // Each value present is rebuilt as a primitive of the field's declared base type.
                // For example, a value supplied as text for a NUMBER field goes through
                // ConvertToPrimitive with NUMBER as the target.
                firstRow.put(field.getName(), BaseTypes.ConvertToPrimitive(firstRow.get(field.getName()).getValue(), field.getBaseType()));
            } else if (field.getBaseType() == BaseTypes.GUID) {
                firstRow.put(field.getName(), GUIDPrimitive.getNewGUID());
            }
        }

        // values is statically an InfoTable here, so Java binds this call to the private overload
        // that builds the parameters and calls the remote service.
        addStreamEntry(timestamp, location, source, sourceType, tags, values);
    }

    // IStream entry point for a single row. It wraps the ValueCollection in a one-row table shaped
    // by this stream's definition and delegates. No per-field conversion or GUID filling happens
    // on this path.
    @Override
    public void addStreamEntry(DateTime timestamp, Location location, String source, String sourceType, TagCollection tags, ValueCollection values) throws Exception {
        InfoTable itValues = new InfoTable();
        itValues.setDataShape(this.getDataShape());
        itValues.addRow(values);
        // itValues is an InfoTable, so this resolves to the private overload and not back to this
        // method, so there is no recursion.
        addStreamEntry(timestamp, location, source, sourceType, tags, itValues);
    }

    // Common sender for both add paths. It settles the source and source type, then packs only the
    // supplied optional values before the remote call.
    private void addStreamEntry(DateTime timestamp, Location location, String source, String sourceType, TagCollection tags, InfoTable values) throws Exception {
        // A blank source falls back to the name in the current thread's security context, so an
        // entry always records who added it.
        if (StringUtilities.isNullOrEmpty(source)) {
            source = ThreadLocalContext.getSecurityContext().getName();
        }

        // The source name is resolved to an entity, if one exists, so that its type can be
        // derived.
        RootEntity sourceEntity = ContributionUtilities.findSource(source);

        // The sourceType argument is always overwritten. It becomes the found entity's type
        // string, or null when no entity matches, so a caller-supplied source type is never sent.
        if (sourceEntity != null) {
            sourceType = sourceEntity.getEntityTypeAsString();
        } else {
            sourceType = null;
        }

        ValueCollection params = new ValueCollection();

        // Optional values that are null are left out of the parameters rather than sent as null.
        if (timestamp != null) {
            params.put("timestamp", new DatetimePrimitive(timestamp));
        }
        if (location != null) {
            params.put("location", new LocationPrimitive(location));
        }
        if (tags != null) {
            params.put("tags", new TagCollectionPrimitive(tags));
        }
        // Source is always sent, holding either the caller's value or the security-context name
        // set above.
        params.put("source", new StringPrimitive(source));
        // Source type is only sent when an entity was found and its type string is non-empty.
        if (StringUtilities.isNonEmpty(sourceType)) {
            params.put("sourceType", new StringPrimitive(sourceType));
        }

        params.put("values", new InfoTablePrimitive(values));

        ServiceDefinition def = getInstanceServiceDefinition("AddStreamEntry");
        executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "DeleteStreamEntry",
            description = "Delete a specific stream entry given a stream entry ID",
            category = "StreamEntries")
    public void DeleteStreamEntry(
            @BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId
    ) throws Exception {
        // A null id just omits the parameter. The remote delete is still called, without an id.
        ServiceDefinition def = getInstanceServiceDefinition("DeleteStreamEntry");
        ValueCollection params = new ValueCollection();
        if (streamEntryId != null) {
            params.put("streamEntryId", new StringPrimitive(streamEntryId));
        }
        executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamEntry",
            description = "Retrieve a specific stream entry given a stream entry ID",
            category = "StreamEntries")
    @BrilabexServiceResult(
            name = "result",
            description = "Stream entry",
            baseType = "INFOTABLE",
            aspects = {"isEntityDataShape:true", "isStreamEntry:true"}
    )
    public InfoTable GetStreamEntry(
            @BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId
    ) throws Exception {
        // A null id is rejected locally with a bad-request status before any remote call. An empty
        // string is not caught here and is passed on.
        if (streamEntryId == null) {
            throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntry");
        ValueCollection params = new ValueCollection();
        if (streamEntryId != null) {
            params.put("streamEntryId", new StringPrimitive(streamEntryId));
        }
        // The remote service's table is returned unchanged as the entry.
        return executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamEntryCount", description = "Retrieve a count of stream entries", category = "StreamEntries")
    @BrilabexServiceResult(name = "result", description = "Stream entry count", baseType = "NUMBER")
    public Double GetStreamEntryCount() throws Exception {
        // The count service takes no arguments, so an empty parameter collection is sent.
        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntryCount");
        ValueCollection params = new ValueCollection();
        // The "result" value is taken from the returned table and cast to Double. A result of any
        // other type raises ClassCastException here.
        return (Double) executeRemoteService(def, params, true).getRowValue("result").getValue();
    }

    // ================= Field Queries

    @BrilabexServiceDefinition(name = "GetFieldNames",
            description = "Retrieve a list of field names for the data shape associated with this stream",
            category = "Fields")
    @BrilabexServiceResult(
            name = "result",
            description = "Field names",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityList"}
    )
    public InfoTable GetFieldNames() throws Exception {
        // Answered locally from the cached definition with no remote call. A stream whose shape
        // failed to resolve returns an empty list.
        return this.getDataShape().getFields().getNamesAsInfoTable();
    }

    @BrilabexServiceDefinition(name = "GetFieldNamesByType",
            description = "Retrieve a list of field names for the data shape associated with this stream, of a specific type",
            category = "Fields")
    @BrilabexServiceResult(
            name = "result",
            description = "Field names",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityList"}
    )
    public InfoTable GetFieldNamesByType(
            @BrilabexServiceParameter(
                    name = "type",
                    description = "Base type name",
                    baseType = "BASETYPENAME"
            ) String type
    ) throws Exception {
        // The result uses the EntityList shape, with one name-and-description row per matching
        // field.
        InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        for (FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
            // Matching compares the base type's enum name case-insensitively, so "number" and
            // "NUMBER" both select NUMBER fields. A null or unknown type name matches nothing and
            // yields an empty table.
            if (fieldDefinition.getBaseType().name().equalsIgnoreCase(type)) {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(fieldDefinition.getName()));
                values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
                dt.addRow(values);
            }
        }
        return dt;
    }

    @BrilabexServiceDefinition(name = "UpdateStreamEntry",
            description = "Update an existing stream entry",
            category = "StreamEntries")
    public void UpdateStreamEntry(
            @BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the event", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = {"isEntityDataShape:true"}) InfoTable values
    ) throws Exception {
        // The values table is optional here. When it is null no values are sent, and only the
        // other supplied arguments are updated.
        if (values != null) {
            // When a values table is given, it must have exactly one row, the same rule as
            // AddStreamEntry.
            if (values.getRowCount().intValue() != 1) {
                throw new Exception("Invalid number of values provided to UpdateStreamEntry in " + this.getName());
            }

            // Unlike AddStreamEntry, a new collection is filled, so the caller's table is not
            // modified and any row value whose name is not a shape field is dropped.
            ValueCollection valueCollection = new ValueCollection();

            ValueCollection firstRow = values.getFirstRow();

            for (FieldDefinition field : this.getDataShape().getFields().values()) {
                if (firstRow.containsKey(field.getName())) {
                    // Each row value is cast to a primitive so its own base type can be compared
                    // with the field's.
                    IPrimitiveType<?, ?> existingValue = (IPrimitiveType<?, ?>) firstRow.get(field.getName());
                    // Conversion only happens when the base types differ. A value already of the
                    // field's type is reused as it is.
                    if (existingValue.getBaseType() != field.getBaseType()) {
                        valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(existingValue.getValue(), field.getBaseType()));
                    } else {
                        valueCollection.put(field.getName(), existingValue);
                    }
                } else if (field.getBaseType() == BaseTypes.GUID) {
                    valueCollection.put(field.getName(), GUIDPrimitive.getNewGUID());
                }
            }

            // The converted row is wrapped in a one-row table with this stream's shape and
            // replaces the parameter, so the code below sends the converted table.
            InfoTable convertedValues = new InfoTable();
            convertedValues.setDataShape(this.getDataShape());
            convertedValues.addRow(valueCollection);
            values = convertedValues;
        }

        // Every argument is optional. Null ones are omitted, so the remote service receives only
        // what the caller supplied.
        ValueCollection params = new ValueCollection();
        if (streamEntryId != null) {
            params.put("streamEntryId", new StringPrimitive(streamEntryId));
        }
        if (location != null) {
            params.put("location", new LocationPrimitive(location));
        }
        if (tags != null) {
            params.put("tags", new TagCollectionPrimitive(tags));
        }
        if (source != null) {
            params.put("source", new StringPrimitive(source));
        }
        if (values != null) {
            params.put("values", new InfoTablePrimitive(values));
        }

        ServiceDefinition def = getInstanceServiceDefinition("UpdateStreamEntry");
        executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "CreateValues",
            description = "Create an empty info table of the correct datashape for this stream",
            category = "Values")
    @BrilabexServiceResult(
            name = "Values",
            description = "Created Infotable",
            baseType = "INFOTABLE",
            aspects = {"isEntityDataShape:true"}
    )
    public InfoTable CreateValues() throws Exception {
        // Built locally from the cached definition, with no rows and no remote call.
        return InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
    }

    @BrilabexServiceDefinition(name = "CreateValuesWithData",
            description = "Create an info table of the correct datashape for this stream and include data values",
            category = "Values")
    @BrilabexServiceResult(
            name = "Values",
            description = "Created Infotable",
            baseType = "INFOTABLE",
            aspects = {"isEntityDataShape:true"}
    )
    public InfoTable CreateValuesWithData(
            @BrilabexServiceParameter(name = "values", description = "Data values (JSON Object)", baseType = "JSON") JSONObject values
    ) throws Exception {
        // Same empty shaped table as CreateValues, filled below with a single row taken from the
        // JSON object.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());

        ValueCollection valueCollection = new ValueCollection();
        for (FieldDefinition field : this.getDataShape().getFields().values()) {
            // Only keys that name shape fields are read. Extra JSON keys are ignored, and fields
            // missing from the JSON are left out of the row.
            if (values.has(field.getName())) {
                // The raw JSON value is converted to the field's base type. For example, {"temp":
                // 21} with a NUMBER field named temp puts a number primitive under "temp".
                valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()), field.getBaseType()));
            }
        }

        // Exactly one row is always added, even when no JSON key matched, in which case that row
        // holds no values.
        it.addRow(valueCollection);
        return it;
    }

    @BrilabexServiceDefinition(name = "PurgeStreamEntries",
            description = "Purge stream entries for a specified date range",
            category = "Maintenance")
    public void PurgeStreamEntries(
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(
                    name = "immediate",
                    description = "Delete immediately",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) Boolean immediate
    ) throws Exception {
        // Both dates are optional and are omitted when null, leaving the range bounds to the
        // remote service.
        ValueCollection params = new ValueCollection();
        if (startDate != null) {
            params.put("startDate", new DatetimePrimitive(startDate));
        }
        if (endDate != null) {
            params.put("endDate", new DatetimePrimitive(endDate));
        }

        // A null flag becomes false, matching the declared defaultValue, so "immediate" is always
        // sent.
        if (immediate == null) {
            immediate = Boolean.FALSE;
        }

        params.put("immediate", new BooleanPrimitive(immediate));

        ServiceDefinition def = getInstanceServiceDefinition("PurgeStreamEntries");
        executeRemoteService(def, params, true);

    }

    @BrilabexServiceDefinition(
            name = "GetStreamEntries",
            description = "Get all stream entries (without data)",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = {"isStreamEntry:true"}
    )
    public InfoTable GetStreamEntries(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = {"defaultValue:500"}
            ) Double maxItems,
            @BrilabexServiceParameter(name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN") Boolean oldestFirst
    ) throws Exception {
        // Direct Java callers can pass null, so the declared default of 500 items is applied here
        // as well.
        if (maxItems == null) {
            maxItems = new Double(500);
        }

        // A null sort flag means newest first.
        if (oldestFirst == null) {
            oldestFirst = Boolean.FALSE;
        }

        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntries");

        // maxItems and oldestFirst are always sent, so the remote service never sees them missing.
        ValueCollection params = new ValueCollection();
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
        return executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(
            name = "GetStreamEntriesWithData",
            description = "Get all stream entries (with data)",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = {"isEntityDataShape:true", "isStreamEntry:true"}
    )
    public InfoTable GetStreamEntriesWithData(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = {"defaultValue:500"}
            ) Double maxItems,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            ) Boolean oldestFirst)
            throws Exception {
        // The same defaults as GetStreamEntries apply: 500 items, newest first.
        if (maxItems == null) {
            maxItems = new Double(500);
        }

        if (oldestFirst == null) {
            oldestFirst = Boolean.FALSE;
        }

        // Only the service name differs from GetStreamEntries. The remote GetStreamEntriesWithData
        // returns entries together with their data values.
        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntriesWithData");

        ValueCollection params = new ValueCollection();
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
        return executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamData",
            description = "Get all stream data (no entry detail)",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = {"dataShape:StreamData", "isEntityDataShape:true"})
    public InfoTable GetStreamData(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = {"defaultValue:500"}
            ) Double maxItems,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            ) Boolean oldestFirst)
            throws Exception {
        // The same 500-item default is given here as a double literal, which is autoboxed.
        if (maxItems == null) {
            maxItems = 500.0;
        }
        if (oldestFirst == null) {
            oldestFirst = Boolean.FALSE;
        }

        // Targets the remote GetStreamData service with the same two parameters as the other
        // listing services.
        ServiceDefinition def = getInstanceServiceDefinition("GetStreamData");
        ValueCollection params = new ValueCollection();
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
        return executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "QueryStreamEntriesWithData",
            description = "Query stream entries (with data), along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = {"isEntityDataShape:true", "isStreamEntry:true"})
    public InfoTable QueryStreamEntriesWithData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        // Defaults are applied first, so the two always-sent parameters below are never null.
        if (maxItems == null) maxItems = new Double(500);
        if (oldestFirst == null) oldestFirst = false;

        ValueCollection params = new ValueCollection();
        // Each filter is added only when supplied. A call with no filters sends just maxItems and
        // oldestFirst.
        if (startDate != null) params.put("startDate", new DatetimePrimitive(startDate));
        if (endDate != null) params.put("endDate", new DatetimePrimitive(endDate));
        if (source != null) params.put("source", new StringPrimitive(source));
        if (tags != null) params.put("tags", new TagCollectionPrimitive(tags));
        if (sourceTags != null)
            params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
        // The query definition is forwarded as JSON without any local parsing or validation.
        if (query != null) params.put("query", new JSONPrimitive(query));
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));

        // The filter set is the same as in QueryStreamData and QueryStreamEntries. Only the remote
        // service name selects which form of result comes back.
        ServiceDefinition def = getInstanceServiceDefinition("QueryStreamEntriesWithData");
        return executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "QueryStreamData",
            description = "Query stream data (no stream entry details), along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = {"dataShape:StreamData", "isEntityDataShape:true"})
    public InfoTable QueryStreamData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        // The same defaults as the other query services apply: 500 items and newest first.
        if (maxItems == null) {
            maxItems = 500.0;
        }
        if (oldestFirst == null) {
            oldestFirst = false;
        }

        // Filters are collected only when non-null, so absent criteria are left to the remote
        // service's own handling.
        ValueCollection params = new ValueCollection();
        if (startDate != null) {
            params.put("startDate", new DatetimePrimitive(startDate));
        }
        if (endDate != null) {
            params.put("endDate", new DatetimePrimitive(endDate));
        }
        if (source != null) {
            params.put("source", new StringPrimitive(source));
        }
        if (tags != null) {
            params.put("tags", new TagCollectionPrimitive(tags));
        }
        if (sourceTags != null) {
            params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
        }
        if (query != null) {
            params.put("query", new JSONPrimitive(query));
        }
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));

        // Sent to the remote QueryStreamData service, whose result carries data without entry
        // details.
        ServiceDefinition def = getInstanceServiceDefinition("QueryStreamData");
        return executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "QueryStreamEntries",
            description = "Query stream entries (without data), along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = {"isStreamEntry:true"})
    public InfoTable QueryStreamEntries(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        // The defaults match the other query services, so leaving both out gives the newest 500
        // entries.
        if (maxItems == null) {
            maxItems = new Double(500);
        }
        if (oldestFirst == null) {
            oldestFirst = false;
        }

        // The same optional filters as the other query services, each omitted when null.
        ValueCollection params = new ValueCollection();
        if (startDate != null) {
            params.put("startDate", new DatetimePrimitive(startDate));
        }
        if (endDate != null) {
            params.put("endDate", new DatetimePrimitive(endDate));
        }
        if (source != null) {
            params.put("source", new StringPrimitive(source));
        }
        if (tags != null) {
            params.put("tags", new TagCollectionPrimitive(tags));
        }
        if (sourceTags != null) {
            params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
        }
        if (query != null) {
            params.put("query", new JSONPrimitive(query));
        }

        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));

        // Sent to the remote QueryStreamEntries service, which lists entries without their data.
        ServiceDefinition def = getInstanceServiceDefinition("QueryStreamEntries");
        return executeRemoteService(def, params, true);
    }

    @Override
    public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {
        // Feed reads ignore the identifier and ask for the newest entries with data. For example,
        // numEntries 20 becomes maxItems 20.0 with oldestFirst false.
        return GetStreamEntriesWithData(new Double(numEntries), false);
    }

    public String getItemEntityName() {
        // Item names come from the relationship-type enum constants, so they follow those constant
        // names exactly.
        return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry.name();
    }

    @Override
    public String getItemCollectionName() {
        return RelationshipTypes.BrilabexRelationshipTypes.StreamEntries.name();
    }

    @Override
    public EntityReferenceTypeMap getDependencies() {

        // The parent's dependency map is extended rather than replaced.
        EntityReferenceTypeMap dependencies = super.getDependencies();
        String dataShapeName = (String) getConfigurationData().getValue("Settings", "dataShape");

        // The configured shape is added as a dependency only when a shape name is set. A blank
        // name adds nothing.
        if (!StringUtilities.isNullOrEmpty(dataShapeName)) {
            dependencies.addMember(DataShapeManager.getInstance().getEntityDirect(dataShapeName));
        }

        return dependencies;
    }

    @Override
    public String getDataShapeName() {
        String name = (String) getConfigurationData().getValue("Settings", "dataShape");
        // A null configured name is returned as the empty string, so callers such as SetDataShape
        // can test emptiness without a null check.
        if (name == null)
            name = "";
        return name;
    }

    @BrilabexServiceDefinition(name = "GetDataShape", description = "Get the currently assigned data shape", category = "DataShape")
    @BrilabexServiceResult(name = "result", description = "Data shape name", baseType = "DATASHAPENAME")
    @Override
    public String GetDataShape() {
        // Returns the configured name, not the definition held in _dataShape.
        return getDataShapeName();
    }

    @Override
    @BrilabexServiceDefinition(name = "SetDataShape", description = "Sets the currently assigned data shape", category = "DataShape")
    public void SetDataShape(@BrilabexServiceParameter(name = "name", description = "Data shape name", baseType = "DATASHAPENAME") String name) throws Exception {

        // A shape can only be assigned once. Any non-empty configured name makes this service
        // refuse with a forbidden status.
        if (StringUtilities.isNonEmpty(getDataShapeName())) {
            throw new InvalidRequestException("Thing: " + getName() + " already has a data shape [" + name + "] assigned", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        } else {
            // Uses getEntity here, whereas resolveDataShapes and getDependencies look shapes up
            // with getEntityDirect.
            DataShapeDefinition dataShape = DataShapeManager.getInstance().getEntity(name).getDataShape();
            if (dataShape != null) {
                // The configuration value is stored and persisted before the cache is updated, so
                // the saved settings and _dataShape agree when the call returns. This path caches
                // the definition itself, without the clone that resolveDataShapes takes.
                getConfigurationData().setValue("Settings", "dataShape", name);
                this.persistConfigurationTables();
                this._dataShape = dataShape;
            } else {
                // A shape that yields no definition is rejected with not-found, and the
                // configuration is left unchanged.
                throw new InvalidRequestException("Data Table Thing: " + getName() + " had an invalid data shape [" + name + "] assigned", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }

    }

    /**
     * Returns the data shape that is currently configured for this stream
     */
    @Override
    public DataShapeDefinition getDataShape() {
        // Null until initializeEntity or SetDataShape has run. After a failed resolution it is an
        // empty definition.
        return _dataShape;
    }

    public void initializeEngine() throws Exception {}

    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        // The parent scan runs first, and then the same context is passed to
        // EntityDependencyHelper.scanRemoteStream, so both contribute to one dependency context.
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanRemoteStream(this, entityDependencyContext);
    }
}
