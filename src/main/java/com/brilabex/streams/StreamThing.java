package com.brilabex.streams;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.datashape.DataShapeUtilities;
import com.brilabex.datastorage.DataThing;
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
import com.brilabex.persistence.common.ClassicStreamEngine;
import com.brilabex.persistence.common.ClassicStreamServiceProvider;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * A class representing a stream data
 * 
 */
@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "Stream")})
@BrilabexServiceMappings(mappings = { @BrilabexServiceMapping(name = "StreamEntries", description = "Mapped services for stream entries", queryService = "GetStreamEntry", deleteService = "DeleteStreamEntry", listService = "GetStreamEntriesWithData"),
		@BrilabexServiceMapping(name = "StreamEntryCount", description = "Mapped service for stream entry count", queryService = "", deleteService = "", listService = "GetStreamEntryCount") })
@BrilabexConfigurationTableDefinitions(tables = { 
		@BrilabexConfigurationTableDefinition(name = "Settings", description = "Data Shape Configuration", isMultiRow = false, ordinal = 0, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME", aspects = { "friendlyName:Data Shape" }, ordinal = 0),
				@BrilabexFieldDefinition(name = "accumulatedDataShape", description = "Accumulated Data shape", baseType = "JSON", aspects = { "friendlyName:Accumulated Data Shape" }, ordinal = 1) })
		),
		@BrilabexConfigurationTableDefinition(name = "PersistenceProviderCustomSettings", description = "Configurable options to tune Stream performance", ordinal = 2, isMultiRow = false,
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(name = "customConfigTable", description = "Persistence Provider Custom Config Table", baseType = "INFOTABLE", aspects = { "friendlyName:Persistence Provider Custom Settings Table" }, ordinal = 0) })
		) })
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true, canExtendOrImplement = true)
public class StreamThing extends DataThing<ClassicStreamServiceProvider> implements IData, IFeed, IDynamicServiceShape, IStream {
	private static final long serialVersionUID = 6892824856819784061L;	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamThing.class);

	public static final int PURGE_BLOCK_SIZE = 5000;
	
	// This is the cached definition used for all value conversion and field listing. It is
	// replaced by resolveDataShapes and SetDataShape.
	private DataShapeDefinition _dataShape;  // the datashape is resolved from the Settings config table 
	// The accumulated shape is derived from the data shape by DataShapeUtilities. It is left out
	// of exported configuration and out of difference results.
	private DataShapeDefinition _accumulatedDataShape;
	
	/**
	 * Default no arg Constructor
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public StreamThing() {
		// The inherited defaults table name is set at construction, before any initialization, so
		// base-class setup sees the stream-specific name.
		_persistenceProviderDefaultSettingsTableName = "ClassicStreamDefaults";
	}
	
	/*
	 * 
	 * Service Methods 
	 * 
	 */
	/**
	 * Returns an iterator over the stream entries in the given timespan. 
	 * 
	 * @param timespan - Timespan to search entries
	 * @return the stream entries iterator
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = {7, 0, 1})
	public IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan) throws Exception {
		// The returned iterator is closeable and ownership passes to the caller, which closes it
		// when done.
		return getEngine().getEntryIterator(timespan);
		
	}
	
	/**
	 * Given a Timespan and {@link SerializationOptions}, returns an iterator over the Stream Entries that match the query parameters. Only
	 * include values for the fields that are requested in the {@link SerializationOptions}.
	 * 
	 * @param timespan the timespan.
	 * @param options Options that dictate only certain fields are returned.
	 * @return the stream entries iterator limited to the fields requested in the {@link SerializationOptions}.
	 * 
	 * @throws Exception
	 */
	public IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan, SerializationOptions options) throws Exception {
		// Only the fields named in options are populated in the returned entries.
		return getEngine().getEntryIterator(timespan, options);
	}
	
	/**
	 * Custom validate for stream to check that data shape field is valid
	 * 
	 * @param importedEntityCollections
	 * @throws Exception
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride=true, requiresSuper=true)
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
		super.validateConfiguration(importedEntityCollections);
		
		// A missing shape name only logs a warning and does not fail validation. A name that
		// resolves nowhere does throw.
		String dataShapeName = (String) getConfigurationData().getValue("Settings", "dataShape");
		if(StringUtilities.isNullOrEmpty(dataShapeName)) {
			_logger.warn("Invalid Configuration in [" + getName() + "] : A DataShape Must Be Configured To Enable This Thing");
		}
		else {
			//Make sure that the DataShape assigned to the component is valid
			DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
			// When the shape is not yet in the system, the collection being imported is checked.
			// This lets a stream and its data shape validate when they are imported together.
			if(dataShape == null) {
				//If the DataShape was not found in the system, check to see if it is being validated as part of an import
				dataShape = (DataShape) importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
				if(dataShape == null) {
					throw new InvalidRequestException("Invalid Stream Configuration in [" + getName() + "] : DataShape [" + dataShapeName + "] was not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
			}
		}
	}
	
	/**
	 * Overridden to initialize the cached DataShape after load
	 * 
	 * @param contextType
	 * @throws Exception
	 */
	@Override
	public void initializeEntity(ContextType contextType) throws Exception
	{
		_logger.trace("patchInitializeEntity called on StreamThing {}", getName());
		
		// The base initialization runs before the data shapes are resolved.
		super.initializeEntity(contextType);
		// Resolution runs after the base initialization. Until it runs, getDataShape returns null
		// unless SetDataShape has already cached a shape.
		resolveDataShapes();
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 9, 0 }, canOverride = true, requiresSuper = true)
	public void initializeThing(ContextType contextType) throws Exception {
		_logger.trace("initializeThing called on StreamThing {}", getName());
		super.initializeThing(contextType);
	}
	
	@Override
	protected void initializeServiceProvider() throws Exception {
		// The base provider setup runs first. The engine is then built from the cached data shape
		// and accumulated shape, so both should be resolved by this point.
		super.initializeServiceProvider();
		
		_serviceProvider = ClassicStreamEngine.createInstance(getID(), 
																			getName(), 
																			getDataShape(),
																			getAccumulatedDataShape(),
																			_persistenceProviderName, // provider name
																			getItemEntityType(),
																			_persistenceProviderCustomConfig);
	
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride=true, requiresSuper=true)
	public void dispose() throws Exception {
		// The base disposal runs before the engine is disposed. The engine may be null when the
		// provider was never initialized.
		super.dispose();
		
		ClassicStreamServiceProvider engine = getEngine();
		if(engine != null) {
			engine.dispose();
		}
	}
	
	/**
	 * Retrieve the name of the data shape assigned to this stream
	 * 
	 * @return DataShape name
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String getDataShapeName() {
		String name = (String) getConfigurationData().getValue("Settings", "dataShape");
		// Callers always get a non-null name. An unset Settings value comes back as the empty
		// string.
		if(name == null) {
			name = "";
		}
		return name;
	}
	
	/**
	 * Retrieve the name of the data shape assigned to this stream
	 * 
	 * @return DataShape name
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetDataShape", 
			description = "Get the currently assigned data shape",
			category = "DataShape")
	@BrilabexServiceResult(
			name = "result", 
			description = "Data shape name",
			baseType = "DATASHAPENAME")
	public String GetDataShape() {
		return getDataShapeName();
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "SetDataShape", 
			description = "Sets the currently assigned data shape",
			category = "DataShape")
	public void SetDataShape(
			@BrilabexServiceParameter(
					name = "name", 
					description = "Data shape name",
					baseType = "DATASHAPENAME"
						 ) String name) throws Exception {
		
		// Blank names, including whitespace-only ones, are rejected before any lookup.
		if(StringUtilities.isBlank(name)) {
			throw new InvalidRequestException("Stream Thing: " + getName() + " requires a data shape name.", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// validate that the data shape exists
		DataShape dataShapeEntity = DataShapeManager.getInstance().<DataShape> getEntity(name);
		DataShapeDefinition dataShape = dataShapeEntity == null ? null : dataShapeEntity.getDataShape();
		if(dataShape == null) {
			throw new InvalidRequestException("Data Table Thing: " + getName() + " had an invalid data shape [" + name + "] assigned",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// The name is written to Settings before anything else, but the accumulated shape is then
		// updated from the shape cached before this call, and _dataShape takes the new definition
		// only after the configuration is persisted. Reordering these steps changes which shape
		// feeds the accumulated one.
		getConfigurationData().setValue("Settings", "dataShape", name);
		
		// persist cached shape
		_accumulatedDataShape = DataShapeUtilities.updateAccumulatedDataShape(this, _dataShape, false);
		
		// persist changes
		persistConfigurationTables();

		// update cached value
		_dataShape = dataShape;
		
		// refresh shape dependencies
		BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
		// Dependencies and relationships are rebuilt last, after the cache holds the new shape, so
		// they follow the newly assigned data shape rather than the old one.
		RelationshipSubsystem.initializeRelationshipsForEntity(this);		
	}
	
	/**
	 * @return the data shape assigned to this stream
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride=true)
	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}
	
	/**
	 * @return the accumulated data shape
	 * @see StreamThing#getDataShape()
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride=true)
	public DataShapeDefinition getAccumulatedDataShape() {
		return _accumulatedDataShape;
	}

	/**
	 * This will delete a stream entry with the given id
	 * @param streamEntryId - The id of the stream entry to delete
	 * 
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "DeleteStreamEntry", 
			description = "Delete a specific stream entry given a stream entry ID",
			category = "StreamEntries")
	public void DeleteStreamEntry(
			@BrilabexServiceParameter(
					name = "streamEntryId", 
					description = "Stream entry ID",
					baseType = "STRING"
					) String streamEntryId) throws Exception {
		
		// An unknown ID is a silent no-op, not an error.
		StreamEntry streamEntry = getEngine().getStreamEntryByID(streamEntryId);
		if (streamEntry == null) {
			return;
		}
		
		getEngine().deleteStreamEntry(streamEntry);
		
	}
	
	
	/**
	 * This will retrieve a stream entry with the given id
	 * @param streamEntryId - The id of the stream entry to retrieve
	 * 
	 * @return An infotable with 0 or 1 rows comprising the stream entry requested
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetStreamEntry", 
			description = "Retrieve a specific stream entry given a stream entry ID",
			category = "StreamEntries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "isEntityDataShape:true", "isStreamEntry:true"})
	public InfoTable GetStreamEntry(
			@BrilabexServiceParameter(
					name = "streamEntryId", 
					description = "Stream entry ID",
					baseType = "STRING"
					) String streamEntryId) throws Exception {
		
		// Only null is rejected here. An empty ID goes on to the lookup.
		if (streamEntryId == null){
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		// The result starts from the StreamEntry table shape, and the stream's own fields are
		// appended to it. An entry that is missing or has no values therefore still yields a
		// typed, empty table.
		InfoTable streamEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
		for(FieldDefinition field : getDataShape().getFields().values()){
			// The stream's data shape fields are appended to the StreamEntry table shape here.
			streamEntries.getDataShape().addFieldDefinition(field);
		}
		StreamEntry streamEntry = getEngine().getStreamEntryByID(streamEntryId);
		if (streamEntry != null){
			// A row is added only when the entry has at least one value, so the result holds 0 or
			// 1 rows.
			if(streamEntry.toTypedValueCollection() != null && streamEntry.toTypedValueCollection().size() > 0){
				streamEntries.addRow(streamEntry.toTypedValueCollection());
			}
		}
		
		return streamEntries;
		
	}

	
	/**
	 * This will retrieve the number of stream entries found in a stream
	 * 
	 * @return Number of BrilaBex Stream Entries
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetStreamEntryCount", 
			description = "Retrieve a count of stream entries",
			category = "StreamEntries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Stream entry count",
			baseType = "NUMBER"
			)
	public Double GetStreamEntryCount() throws Exception {
		// The count is returned as a Double because the service result base type is NUMBER.
		return new Double(getEngine().getStreamEntryCount());
	}
	
	
	/**
	 * Retrieves the field names for the datashape associated with this stream. 
	 * 
	 * @return
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetFieldNames", 
			description = "Retrieve a list of field names for the data shape associated with this stream",
			category = "Fields")
	@BrilabexServiceResult(
			name = "result", 
			description = "Field names",
			baseType = "INFOTABLE",
			aspects = { "dataShape:EntityList" })
	public InfoTable GetFieldNames() throws Exception {
		return getDataShape().getFields().getNamesAsInfoTable();
		
	}
	
	/**
	 * 
	 * Retrieves the field names for the datashape associated with this stream filtered for a specific type. 
	 * 
	 * @return
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetFieldNamesByType", 
			description = "Retrieve a list of field names for the data shape associated with this stream, of a specific type",
			category = "Fields")
	@BrilabexServiceResult(
			name = "result", 
			description = "Field names",
			baseType = "INFOTABLE",
			aspects = { "dataShape:EntityList" })
	public InfoTable GetFieldNamesByType(
			@BrilabexServiceParameter(
					name = "type", 
					description = "Base type name",
					baseType = "BASETYPENAME"
					) String type) throws Exception {
		
		InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		for(FieldDefinition fieldDefinition : getDataShape().getFields().values()) {
			// The base type name is compared case-insensitively. A null type matches nothing and
			// returns an empty EntityList table.
			if(fieldDefinition.getBaseType().name().equalsIgnoreCase(type)) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(fieldDefinition.getName()));
				values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
				dt.addRow(values);
			}
		}
		
		return dt;
		
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "AddStreamEntries", 
			description = "Add multiple stream entries",
			category = "StreamEntries")
	public void AddStreamEntries(
			@BrilabexServiceParameter(
					name = "values", 
					description = "Stream entry values",
					baseType = "INFOTABLE",
					aspects = { "dataShape:StreamEntryWithValues" }) InfoTable values	
				) throws Exception {
		
		// A null table is a no-op. Each row is added through AddStreamEntry, so each row's values
		// table must hold exactly one row. A failing row stops the loop, and the rows before it
		// stay queued.
		if(values != null) {
			for(final ValueCollection row : values.getRows()) {
				DateTime timestamp = (DateTime)row.getValue("timestamp");
				Location location = (Location)row.getValue("location");
				String source = (String)row.getValue("source");
				String sourceType = (String)row.getValue("sourceType");
				TagCollection tags = (TagCollection)row.getValue("tags");
				InfoTable data = (InfoTable)row.getValue("values");
				AddStreamEntry(timestamp, location, source, sourceType, tags, data);
			}
		}
	}
	
	/**
	 * 
	 * @param timestamp
	 * @param location
	 * @param source
	 * @param sourceType
	 * @param tags
	 * @param values
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "AddStreamEntry", 
			description = "Add a new stream entry",
			category = "StreamEntries")
	public void AddStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp", 
					description = "Event time (optional)",
					baseType = "DATETIME"
					) DateTime timestamp,
			@BrilabexServiceParameter(
					name = "location", 
					description = "Location of the entry (optional)",
					baseType = "LOCATION"
					) Location location,
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source of the event",
					baseType = "STRING"
					) String source,
			@BrilabexServiceParameter(
					name = "sourceType", 
					description = "Source type (User,Thing)",
					baseType = "STRING"
					) String sourceType,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags (optional)",
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
					) TagCollection tags,
			@BrilabexServiceParameter(
					name = "values", 
					description = "Data values",
					baseType = "INFOTABLE",
					aspects = { "isEntityDataShape:true"}
					) InfoTable values
					) throws Exception {
		
		// Exactly one row is accepted. An empty table or a table of two or more rows is rejected
		// before any value is converted.
		if(values.getRowCount().intValue() != 1) {
			throw new Exception("Invalid number of values provided to AddStreamEntry in " + getName());
		}
		
		ValueCollection valueCollection = new ValueCollection();
		ValueCollection firstRow = values.getFirstRow();
		
		// convert values to data shape defined types
		for(FieldDefinition field : getDataShape().getFields().values()) {
			// Only data shape fields are copied, so keys in the row that are not fields of the
			// shape are dropped.
			if(firstRow.containsKey(field.getName())) {
				@SuppressWarnings("unchecked")
				IPrimitiveType<?, ?> existingValue = (IPrimitiveType<?, ?>) firstRow.get(field.getName());
				// A value whose base type differs from the field's base type is converted to the
				// field type. A value whose type already matches is reused as the same instance.
				if(existingValue.getBaseType() != field.getBaseType()) {					
					valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(existingValue.getValue(),field.getBaseType()));
				}
				else {
					valueCollection.put(field.getName(), existingValue);
				}
			}
			else {
				// A GUID field missing from the row gets a freshly generated GUID. Any other
				// missing field is simply absent from the entry.
				if(field.getBaseType()==BaseTypes.GUID){
					valueCollection.put(field.getName(), GUIDPrimitive.getNewGUID());
				}
			}
		}
		
		// add stream entry
		addStreamEntry(timestamp, location, source, sourceType, tags, valueCollection);
		
	}
	
	// Values are stored exactly as given, with no conversion to the data shape, and the entry is
	// queued rather than written at once. Callers that need typed values go through
	// AddStreamEntry.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addStreamEntry(DateTime timestamp, Location location, String source, String sourceType,  TagCollection tags, ValueCollection values) throws Exception {
		StreamEntry streamEntry = new StreamEntry();
		streamEntry.assignValues(source, sourceType, location, timestamp, tags);
		streamEntry.setContainerID(getID());
		streamEntry.setValues(values);
		getEngine().queueEntry(streamEntry);
	}	
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "UpdateStreamEntry", 
			description = "Update an existing stream entry",
			category = "StreamEntries")
	public void UpdateStreamEntry(
			@BrilabexServiceParameter(
					name = "streamEntryId", 
					description = "Stream entry ID",
					baseType = "STRING"
					) String streamEntryId,
			@BrilabexServiceParameter(
					name = "location", 
					description = "Location of the entry (optional)",
					baseType = "LOCATION"
					) Location location,
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source of the event",
					baseType = "STRING"
					) String source,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags (optional)",
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
					) TagCollection tags,
			@BrilabexServiceParameter(
					name = "values", 
					description = "Data values",
					baseType = "INFOTABLE",
					aspects = { "isEntityDataShape:true"}
					) InfoTable values) throws Exception {
		
		// A null ID skips the lookup and reaches the same not-found error as an unknown ID.
		StreamEntry streamEntry = null;
		if (streamEntryId != null){
			streamEntry = getEngine().getStreamEntryByID(streamEntryId);
		}
		if (streamEntry == null){
			throw new InvalidRequestException("Stream Entry " + streamEntryId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		
		// set source
		streamEntry.assignSource(source);
		// Location and tags are kept when null. The source, however, is assigned unconditionally.
		if(location != null)
			streamEntry.setLocation(location);
		if(tags != null)
			streamEntry.setTags(tags);

        //adjust datashape if different
        if(values != null) {
            // The values table is optional here. When it is given, it must still hold exactly one
            // row.
            if(values.getRowCount().intValue() != 1) {
                throw new Exception("Invalid number of values provided to UpdateStreamEntry in " + getName());
            }

			ValueCollection valueCollection = new ValueCollection();
			ValueCollection firstRow = values.getRow(0);

            // convert values to data shape defined types
            for(FieldDefinition field : getDataShape().getFields().values()) {
                // Unlike AddStreamEntry, missing GUID fields are not generated. Only fields
                // present in the row reach the collection handed to setValues.
                if(firstRow.containsKey(field.getName())) {
                    @SuppressWarnings("unchecked")
                    IPrimitiveType<?, ?> existingValue = (IPrimitiveType<?, ?>) firstRow.get(field.getName());
                    if(existingValue.getBaseType() != field.getBaseType()) {
						valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(existingValue.getValue(),field.getBaseType()));
                    }
                    else {
						valueCollection.put(field.getName(), existingValue);
                    }
                }
            }
			streamEntry.setValues(valueCollection);
        }
        
        // The update is queued along with the ID it was requested under, not written at once.
        getEngine().queueEntryForUpdate(streamEntry, streamEntryId);
		        
	}
	
	/**
	 * Return an empty infotable of the stream data shape
	 * 
	 * @return
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "CreateValues", 
			description = "Create an empty info table of the correct datashape for this stream",
			category = "Values")
	@BrilabexServiceResult(
			name = "Values", 
			description = "Created Infotable",
			baseType = "INFOTABLE",
			aspects = "isEntityDataShape:true")
	public InfoTable CreateValues() throws Exception {
		return InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
	}
	
	/**
	 * Return an infotable of the stream data shape with the provided Values JSONObject
	 * 
	 * @return
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "CreateValuesWithData", 
			description = "Create an info table of the correct datashape for this stream and include data values",
			category = "Values")
	@BrilabexServiceResult(
			name = "Values", 
			description = "Created Infotable",
			baseType = "INFOTABLE",
			aspects = "isEntityDataShape:true")
	public InfoTable CreateValuesWithData(
			@BrilabexServiceParameter(
					name = "values", 
					description = "Data values (JSON Object)",
					baseType = "JSON"
					) JSONObject values) throws Exception {
		
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
		ValueCollection valueCollection = new ValueCollection();
		
		
		// JSON keys that are not fields of the data shape are ignored. Each matching value is
		// converted to its field's base type.
		for(FieldDefinition field : getDataShape().getFields().values()) {
			if(values.has(field.getName())) {
				// convert to infotable field type 
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()), field.getBaseType()));
			}
		}
		
		// A row is always added, even when no key matches, so the result always has exactly one
		// row.
		it.addRow(valueCollection);
		
		return it;
		
	}
	
	
	/**
	 * This will purge all stream entries between the given dates.
	 * 
	 * @param startDate - The date that is the lower bound of the interval
	 * @param endDate - The date that is the upper bound of the interval
	 * @param immediate - true to delete immediately
	 * 
	 * @throws Exception - exception is thrown if something goes wrong with the purge
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "PurgeStreamEntries", 
			description = "Purge stream entries for a specified date range",
			category = "Maintenance")
	public void PurgeStreamEntries(
			@BrilabexServiceParameter(
					name = "startDate", 
					description = "Start time",
					baseType = "DATETIME"
					) DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate", 
					description = "End time",
					baseType = "DATETIME"
					) DateTime endDate,
			@BrilabexServiceParameter(
					name = "immediate", 
					description = "Delete immediately",
					baseType = "BOOLEAN",
					aspects = { "defaultValue:false" }
					) Boolean immediate) throws Exception {
		
		try {			
			getEngine().purgeBetween(startDate, endDate, immediate);
			
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * This default version for a Stream will fetch all entries 
	 * @param maxItems - The maximum number of rows to return
	 * @param oldestFirst - true if search/sort from oldest to newest
	 * @return An infotable with all entries from a Stream (table entries persisted)
	 * 
	 * @throws Exception
	 *             - An exception is thrown if something goes wrong with the
	 *             query
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetStreamEntries", 
			description = "Get all stream entries (without data)",
			category = "Queries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "isStreamEntry:true"})
	public InfoTable GetStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
					) Double maxItems,
			@BrilabexServiceParameter(
					name = "oldestFirst", 
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
					) Boolean oldestFirst) throws Exception {
		
	
		// A null maxItems falls back to 500, matching the service's default value aspect. The
		// Double is truncated by intValue, so 12.9 becomes 12.
		if (maxItems == null) {
			maxItems = new Double(500);
		}
		// The fetch size is set from the same truncated limit that is passed to the query.
		setFetchSize(maxItems.intValue());
		if (oldestFirst == null)
			oldestFirst = false;
		
		
		return getEngine().getEntries(maxItems.intValue(), oldestFirst);
		
	}
	
	/**
	 * This will fetch all entries from a Stream, returning the data portion of the entry 
	 * @param maxItems - The maximum number of rows to return
	 * @param oldestFirst - true if search/sort from oldest to newest
	 * @return An infotable with all entries from a Stream (table entries persisted)
	 * 
	 * @throws Exception
	 *             - An exception is thrown if something goes wrong with the
	 *             query
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetStreamEntriesWithData", 
			description = "Get all stream entries (with data)",
			category = "Queries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "isEntityDataShape:true", "isStreamEntry:true"})
	public InfoTable GetStreamEntriesWithData(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
					) Double maxItems,
			@BrilabexServiceParameter(
					name = "oldestFirst", 
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
					) Boolean oldestFirst) throws Exception {
		
		if (maxItems == null) {
			maxItems = new Double(500);
		}
		setFetchSize(maxItems.intValue());
		if (oldestFirst == null)
			oldestFirst = false;
		
		return getEngine().getEntriesWithData(maxItems.intValue(), oldestFirst);
		
	}

	
	/**
	 * This returns all data persisted in the datashape table, but ignoring stream metadata 
	 * @param maxItems - The maximum number of rows to return
	 * @param oldestFirst - true if search/sort from oldest to newest
	 * @return An infotable containing only the data values
	 * @throws Exception
	 *             - An exception is thrown if something goes wrong with the
	 *             query
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "GetStreamData", 
			description = "Get all stream data (no entry detail)",
			category = "Queries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "isEntityDataShape:true"})
	public InfoTable GetStreamData(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
					) Double maxItems,
			@BrilabexServiceParameter(
					name = "oldestFirst", 
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
					) Boolean oldestFirst) throws Exception {
														
		if (maxItems == null) {
			maxItems = new Double(500);
		}
		setFetchSize(maxItems.intValue());
		if (oldestFirst == null)
			oldestFirst = false;
		
		return getEngine().getData(maxItems.intValue(), oldestFirst);
		
	}
	
	/**
	 * This will fetch all entries from a Stream, returning the data portion of the entry 
	 * 
	 * @param maxItems - The maximum number of rows to return
	 * @param oldestFirst - Search from oldest to newest
	 * @param queryJSON - Optional query object for filtering and sort order
	 * @return An infotable with all entries from a Stream (table entries persisted)
	 * 
	 * @throws Exception - An exception is thrown if something goes wrong with the query
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "QueryStreamEntriesWithData", 
			description = "Query stream entries (with data), along with filter and sort criteria",
			category = "Queries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true", "isStreamEntry:true"})
	public InfoTable QueryStreamEntriesWithData(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
					) Double maxItems,	
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source of this entry (optional)",
					baseType = "STRING"
					) String source,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags",
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
					) TagCollection tags,
			@BrilabexServiceParameter(
					name = "sourceTags", 
					description = "Source Tags",
					baseType = "TAGS",
					aspects = { "tagType:ModelTags" }
					) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate", 
					description = "Start time",
					baseType = "DATETIME"
					) DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate", 
					description = "End time",
					baseType = "DATETIME"
					) DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst", 
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			) Boolean oldestFirst,		
			@BrilabexServiceParameter(
					name = "query", 
					description = "Query definition",
					baseType = "QUERY"
					) JSONObject queryJSON) throws Exception {
	
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		
		// The query variants also pass the query JSON when setting the fetch size, unlike the
		// plain getters.
		setFetchSize(maxItems.intValue(), queryJSON);
		
		if(oldestFirst == null) 
			oldestFirst = false;
		
		// The start and end dates are passed through as given, including null.
		Timespan timespan = new Timespan(startDate, endDate, "");
		
		Query query = null;
		if(queryJSON != null) {
			// A Query is built only when a query object was supplied. Otherwise null is passed,
			// which means no filter or sort definition.
			query = new Query(queryJSON);
		}
		
		// The three trailing flags are positional. This service leaves all of them false.
		return getEngine().queryEntries(timespan, source, tags, sourceTags, query, maxItems.intValue(), oldestFirst, false, false, false);
	}
	
	/**
	 * This will fetch all filtered entries from a Stream, returning the data portion of the entry 
	 * 
	 * @param maxItems - The maximum number of rows to return
	 * @param oldestFirst - Search from oldest to newest
	 * @param queryJSON - Optional query object for filtering and sort order
	 * @param isFiltered - Apply visibility filters
	 * @return An infotable with all entries from a Stream (table entries persisted)
	 * 
	 * @throws Exception - An exception is thrown if something goes wrong with the query
	 */	
	public InfoTable queryFilteredStreamEntriesWithData(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
					) Double maxItems,	
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source of this entry (optional)",
					baseType = "STRING"
					) String source,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags",
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
					) TagCollection tags,
			@BrilabexServiceParameter(
					name = "sourceTags", 
					description = "Source Tags",
					baseType = "TAGS",
					aspects = { "tagType:ModelTags" }
					) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate", 
					description = "Start time",
					baseType = "DATETIME"
					) DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate", 
					description = "End time",
					baseType = "DATETIME"
					) DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst", 
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			) Boolean oldestFirst,		
			@BrilabexServiceParameter(
					name = "query", 
					description = "Query definition",
					baseType = "QUERY"
					) JSONObject queryJSON,
			@BrilabexServiceParameter(
					name = "isFiltered", 
					description = "Apply visibility filters",
					baseType = "BOOLEAN"
					) Boolean isFiltered) throws Exception {

		if (maxItems == null) {
			maxItems = new Double(500);
		}
		
		setFetchSize(maxItems.intValue(), queryJSON);
		
		if(oldestFirst == null) 
			oldestFirst = false;

		Timespan timespan = new Timespan(startDate, endDate, "");
		
		Query query = null;
		if(queryJSON != null) {
			query = new Query(queryJSON);
		}
		
		// The isFiltered value is passed through as given, including null, as the last flag. This
		// method carries no BrilabexServiceDefinition, unlike its neighbors.
		return getEngine().queryEntries(timespan, source, tags, sourceTags, query, maxItems.intValue(), oldestFirst, false, false, isFiltered);
	}	
		
	/**
	 * This will fetch all entries from a Stream, returning only the data values without stream entry information
	 * 
	 * @param maxItems - The maximum number of rows to return
	 * @param oldestFirst - Search from oldest to newest
	 * @param queryJSON - Optional query object for filtering and sort order
	 * @return An infotable with all entries from a Stream (table entries persisted)
	 * 
	 * @throws Exception - An exception is thrown if something goes wrong with the query
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "QueryStreamData", 
			description = "Query stream data (no stream entry details), along with filter and sort criteria",
			category = "Queries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "isEntityDataShape:true"})
	public InfoTable QueryStreamData(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
					) Double maxItems,	
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source of this entry (optional)",
					baseType = "STRING"
					) String source,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags",
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
					) TagCollection tags,
			@BrilabexServiceParameter(
					name = "sourceTags", 
					description = "Source Tags",
					baseType = "TAGS",
					aspects = { "tagType:ModelTags" }
					) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate", 
					description = "Start time",
					baseType = "DATETIME"
					) DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate", 
					description = "End time",
					baseType = "DATETIME"
					) DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst", 
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			) Boolean oldestFirst,		
			@BrilabexServiceParameter(
					name = "query", 
					description = "Query definition",
					baseType = "QUERY"
					) JSONObject queryJSON) throws Exception {
	
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		
		setFetchSize(maxItems.intValue(), queryJSON);
		
		if(oldestFirst == null) 
			oldestFirst = false;
		
		Timespan timespan = new Timespan(startDate, endDate, "");
		
		Query query = null;
		if(queryJSON != null) {
			query = new Query(queryJSON);
		}
		
		// This variant sets the first of the three trailing flags. That is the only difference
		// from QueryStreamEntriesWithData.
		return getEngine().queryEntries(timespan, source, tags, sourceTags, query, maxItems.intValue(), oldestFirst, true, false, false);
	}

	/**
	 * This will fetch all entries from a Stream, stream entry information without data values
	 * 
	 * @param maxItems - The maximum number of rows to return
	 * @param oldestFirst - Search from oldest to newest
	 * @param queryJSON - Optional query object for filtering and sort order
	 * @return An infotable with all entries from a Stream (table entries persisted)
	 * 
	 * @throws Exception - An exception is thrown if something goes wrong with the query
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(
			name = "QueryStreamEntries", 
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries")
	@BrilabexServiceResult(
			name = "result", 
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "isStreamEntry:true"})
	public InfoTable QueryStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
					) Double maxItems,	
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source of this entry (optional)",
					baseType = "STRING"
					) String source,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags",
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
					) TagCollection tags,
			@BrilabexServiceParameter(
					name = "sourceTags", 
					description = "Source Tags",
					baseType = "TAGS",
					aspects = { "tagType:ModelTags" }
					) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate", 
					description = "Start time",
					baseType = "DATETIME"
					) DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate", 
					description = "End time",
					baseType = "DATETIME"
					) DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst", 
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			) Boolean oldestFirst,		
			@BrilabexServiceParameter(
					name = "query", 
					description = "Query definition",
					baseType = "QUERY"
					) JSONObject queryJSON) throws Exception {
	
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		
		setFetchSize(maxItems.intValue(), queryJSON);
		
		if(oldestFirst == null) 
			oldestFirst = false;

		Timespan timespan = new Timespan(startDate, endDate, "");
		
		Query query = null;
		if(queryJSON != null) {
			query = new Query(queryJSON);
		}
		
		// This variant sets the second of the three trailing flags.
		return getEngine().queryEntries(timespan, source, tags, sourceTags, query, maxItems.intValue(), oldestFirst, false, true, false);
	}
	/*
	 * IFeed methods
	 * 
	 */
	
	/**
	 * Implement getFeedEntries method for being able to use StreamThing as IFeed type
	 */
	@Override
	public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {
		
		// The identifier is not used. Feed entries always come newest first, with data, limited to
		// numEntries.
		return getEngine().getEntriesWithData(numEntries, false);
	}			
	
	/*
	 * Misc functions
	 * 
	 */
	

	/**
	 * Get the name of the underlying persistence item, StreamEntry
	 * 
	 * @return "StreamEntry"
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String getItemEntityName() 
	{
		return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry.name();
	}	
	
	/**
	 * Get the name of the underlying collection, StreamEntries
	 * 
	 * @return "StreamEntries"
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String getItemCollectionName() 
	{
		return RelationshipTypes.BrilabexRelationshipTypes.StreamEntries.name();
	}	

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride=true, requiresSuper=true)
	public EntityReferenceTypeMap getDependencies() {
		EntityReferenceTypeMap dependencies = super.getDependencies();
		
		// Add a dependency on the assigned data shape
	    String dataShapeName = (String) getConfigurationData().getValue("Settings", "dataShape");
	    
	    // The guard keeps the entity-type lookup from running when trace logging is off.
	    if(_logger.isTraceEnabled()) {
	    	_logger.trace("entity[{}|{}], dataShapeName[{}]", 
	    			getEntityTypeAsString(), getName(), dataShapeName);
	    }
	    
	    // An unresolvable shape name is logged and skipped, not thrown, so computing dependencies
	    // still succeeds for a stream with a stale shape name.
	    if(!StringUtilities.isNullOrEmpty(dataShapeName)) {
	        DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
	        if(null != dataShape ) {
	        	dependencies.addMember(dataShape);
	        }
	        else {
	        	_logger.warn("Datashape '{}' not found for entity '{}|{}'!", 
	        			dataShapeName, 
	        			getEntityTypeAsString(), 
	        			getName());
	        }
	    }
		
		return dependencies;
	}	
	
	/**
	 * Get the type of stream this is.
	 * 
	 * @return BrilabexRelationshipTypes.Stream 
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public RelationshipTypes.BrilabexRelationshipTypes getDataType() {
		// A Stream reports its data type as Stream and its item entity type as StreamEntry.
		return RelationshipTypes.BrilabexRelationshipTypes.Stream;
	}	
	
	/**
	 * Get the item entity type 
	 * 
	 * @see com.brilabex.streams.IStream#getItemEntityType()
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry;
	}

	// This differs from addStreamEntry in two ways: every field present is converted, even when
	// its base type already matches, and the entry is written directly instead of queued.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addStreamEntryImmediately(DateTime timestamp, Location location, String source, String sourceType,  TagCollection tags, ValueCollection values) throws Exception {
		StreamEntry streamEntry = new StreamEntry();
		streamEntry.assignValues(source, sourceType, location, timestamp, tags);
		streamEntry.setContainerID(getID());
		
		// convert to datashape fields
		ValueCollection valueCollection = new ValueCollection();
		
		// convert values to data shape defined types
		for(FieldDefinition field : getDataShape().getFields().values()) {
			// Keys that are not fields of the data shape are dropped, and missing GUID fields are
			// not generated here.
			if(values.containsKey(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()).getValue(), field.getBaseType()));
			}
		}
		
		streamEntry.setValues(valueCollection);
		
		getEngine().writeStreamEntry(streamEntry);
	}
	
	// The passed entries are changed in place. Each gets this stream's container ID and has its
	// values replaced by the converted collection before the whole list is written in one call.
	public void addStreamEntries(List<StreamEntry> entries) throws Exception {
		
		// first set the container ID and compact the entries
		for(StreamEntry streamEntry: entries) {
			streamEntry.setContainerID(getID());
			ValueCollection values = streamEntry.getValues();
			ValueCollection cleansedValues = new ValueCollection();

			// convert values to data shape defined types
			for(FieldDefinition field : getDataShape().getFields().values()) {
				if(values.containsKey(field.getName())) {
					@SuppressWarnings("rawtypes")
					IPrimitiveType existingValue = values.get(field.getName());
					// Only fields with a differing base type are converted. Matching values keep
					// their original instance, and keys outside the data shape are dropped.
					if(existingValue.getBaseType() != field.getBaseType()) {
						cleansedValues.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()).getValue(), field.getBaseType()));
					}
					else {
						cleansedValues.put(field.getName(), existingValue);
					}
				}
			}
			
			streamEntry.setValues(cleansedValues);
		}
		
		getEngine().writeStreamEntries(entries);
		
	}
	
	/**
	 * Resolve the DataShape Entities that are needed to populate the streams
	 * datashapes
	 * 
	 * @throws Exception
	 */
	private void resolveDataShapes() throws Exception {
		// First, resolve the DataShape used by the stream
		String dataShapeName = (String) getConfigurationData().getValue("Settings", "dataShape");

		DataShape assignedDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
		if (assignedDataShape == null) {
			_logger.error("Invalid DataShape {} assigned to stream {}", dataShapeName, getName());
			// An empty definition is cached so that getDataShape is never null after resolution.
			// The accumulated shape keeps whatever value it had, and the stream is disabled until
			// a valid shape is assigned.
			_dataShape = new DataShapeDefinition();
			// a stream without a valid data shape is disabled
			this.setEnabled(false);
		}
		else {
			// The definition is cloned before it is renamed and cached, so setName acts on the
			// stream's own copy and not on the definition held by the DataShape entity.
			_dataShape = assignedDataShape.getDataShape().clone();
			_dataShape.setName(dataShapeName);

			// The accumulated shape is derived only when the assigned shape resolves. The true
			// flag differs from the false passed by SetDataShape.
			_accumulatedDataShape = DataShapeUtilities.updateAccumulatedDataShape(this, _dataShape, true);
		}
	}
	
	@Override
	final protected void writeConfigurationDataToJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// The serializer is handed a copy, so the live configuration tables are not altered by
		// what is left out of the export.
		ConfigurationTableCollection configurationDataCopy = cloneConfigurationDataExcludingAccumulatedDataShapes();
		
		EntitySerializationUtilities.writeConfigurationDataToJSON(jsonObject, configurationDataCopy, options);
	}

	@Override
	final protected void writeConfigurationDataToXML(Element element, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// The XML path uses the same copy as JSON, so the two formats carry the same configuration
		// content.
		ConfigurationTableCollection configurationDataCopy = cloneConfigurationDataExcludingAccumulatedDataShapes();
		
		EntitySerializationUtilities.writeConfigurationDataToXML(element, configurationDataCopy, options);
	}
	
	@Override
	public void mergeConfiguration(Thing thing) throws Exception {

		// The base merge runs first. The accumulated shape is then merged separately from the
		// other thing.
		super.mergeConfiguration(thing);
		
		// merge the accumulated data shape
		DataShapeUtilities.mergeAccumulatedDataShapeConfiguration(thing, this);
	}
	
	@Override
	protected InfoTable cleanConfigurationTable(ConfigurationTable configurationTable) throws Exception {
		// Cleaned configuration tables have the accumulated data shape removed before they are
		// returned.
		return DataShapeUtilities.removeAccumulateDataShape(configurationTable);
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);

		//remove the accumulated data shape
		DataShapeUtilities.removeAccumulatedDataShapeDifference(difference);

		return difference;
	}
	
	@Override
	protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
		// Only the Settings table carries the accumulated shape. The current value is merged into
		// the incoming table before it is processed, and other tables pass through unchanged.
		if("Settings".equals(tableName)) {
			DataShapeUtilities.mergeAccumulatedDataShapeConfiguration(getConfigurationData().getConfigurationTable(tableName), configurationTable);
		}
	}
	
	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
		super.scanDependencies(entityDependencyContext);
		// The stream-specific scan runs after the base scan has recorded its own dependencies.
		EntityDependencyHelper.scanStreamThing(this, entityDependencyContext);
	}
	
}
