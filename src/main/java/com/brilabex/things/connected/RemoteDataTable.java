/*
 * Represents a data table whose entries live on a remote side, configured with a single data
 * shape. The shape's name is stored in the single-row "Settings" configuration table.
 * initializeEntity turns that name into a cached shape definition, which must happen before the
 * field, value-building and add services below can use it. Almost every entry service follows one
 * pattern: copy the non-empty arguments into a ValueCollection keyed by parameter name, look up
 * the instance service definition of the same name, and hand both to executeRemoteService. Only a
 * few methods do real work locally: listing fields, building value tables, coercing values in
 * AddDataTableEntry, and looping or purging in the batch services.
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
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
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

import org.json.JSONObject;

/**
 * The class annotations declare a single-row "Settings" configuration table with one DATASHAPENAME
 * field, "dataShape". Every method here reads the shape name from that field. The annotations also
 * map the entry query, delete and list operations to GetDataTableEntry, DeleteDataTableEntry and
 * GetDataTableEntries.
 */
@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "DataTable") })
@BrilabexServiceMappings(mappings = {
        @BrilabexServiceMapping(name = "DataTableEntries", description = "Mapped services for data table entries", queryService = "GetDataTableEntry", deleteService = "DeleteDataTableEntry", listService = "GetDataTableEntries") })
@BrilabexConfigurationTableDefinitions(tables = { @BrilabexConfigurationTableDefinition(name = "Settings",
        description = "Data Shape Configuration", isMultiRow = false, ordinal = 0,
        dataShape = @BrilabexDataShapeDefinition(
                fields = { @BrilabexFieldDefinition(name = "dataShape", description = "Data shape",
                        baseType = "DATASHAPENAME", aspects = { "friendlyName:Data Shape" }, ordinal = 0) })) })
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
public class RemoteDataTable extends RemoteThing implements IData, IFeed, IDynamicServiceShape
{
	// Cached field list used by the field, value-building and add services. It stays null until
	// resolveDataShapes or SetDataShape assigns it. After resolveDataShapes it is never null: an
	// unresolved name yields an empty definition instead.
	private DataShapeDefinition _dataShape;
	
    // An empty shape name only logs a warning, so such a thing still passes validation. A
    // non-empty name must resolve, first through the DataShapeManager and then through the
    // DataShapes collection of the current import. Otherwise validation fails with a not-found
    // error, so a thing can validate against a shape that arrives in the same import.
    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception 
    {
        super.validateConfiguration(importedEntityCollections);
        
        String dataShapeName = (String)this.getConfigurationData().getValue("Settings", "dataShape");
        if (StringUtilities.isNullOrEmpty(dataShapeName)) 
        {
            _logger.warn("Invalid Configuration in [" + this.getName() + "] : A DataShape Must Be Configured To Enable This Thing");
        }
        else 
        {
        	DataShape ds = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
        	if (ds == null) 
        	{
        		// The fallback lookup reads the DataShapes entry of the imported collections. It
        		// runs only when the manager does not already know the name.
        		ds = (DataShape) importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);	
        		if (ds == null)
        			throw new InvalidRequestException("Invalid Stream Configuration in [" + this.getName() + "] : DataShape [" + dataShapeName + "] was not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        	}		
        }
    }
    
    // The base class initializes first, then the configured shape name is resolved into the cached
    // definition that the other services here read.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception 
    {
        super.initializeEntity(contextType);
        
        resolveDataShapes();
    }

    // Looks the configured name up in the DataShapeManager. On a hit, it caches the result of
    // clone() on that shape's definition rather than the manager's own object. On a miss, it logs
    // an error, caches an empty definition and disables the thing. Code that iterates the fields
    // after a failed resolve therefore sees zero fields rather than a null.
    private void resolveDataShapes() throws Exception 
    {
        String dataShapeName = (String)this.getConfigurationData().getValue("Settings", "dataShape");

        // If the data shape is valid, clone it, otherwise clear it out
        DataShape assignedDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
        if (assignedDataShape == null) 
        {
            LogUtilities.logInstanceError(this.getName(), _logger, "Invalid DataShape [" + dataShapeName + "] assigned to stream " + this.getName());
            this._dataShape = new DataShapeDefinition();
            this.setEnabled(false);
        } else {
            this._dataShape = assignedDataShape.getDataShape().clone();
        }
    }

    @Override
    public DataShapeDefinition getDataShape() 
    {
        return this._dataShape;
    }
    
    // Returns "" instead of null when no shape is configured. The emptiness test in SetDataShape
    // and the "Settings" lookups depend on this name being the single source of the current shape.
    @Override
    public String getDataShapeName()
    {
        String name = (String)this.getConfigurationData().getValue("Settings", "dataShape");
        
        if (name == null)
            name = "";
        
        return name;
    }

    @Override
    @BrilabexServiceDefinition(name="GetDataShape", description = "Get the currently assigned data shape", category = "DataShape")
    @BrilabexServiceResult(name="result", description="Data shape name", baseType="DATASHAPENAME")
    public String GetDataShape()
    {
        return getDataShapeName();
    }
    
    // A shape can be assigned only while none is configured. Any non-empty current name makes this
    // throw a forbidden error before the new name is looked up. The name is written to the
    // "Settings" table and persisted before the cached definition is replaced. Unlike
    // resolveDataShapes, this caches the definition returned by getDataShape() with no clone()
    // call.
    @Override
    @BrilabexServiceDefinition(name="SetDataShape", description = "Sets the currently assigned data shape", category = "DataShape")
    public void SetDataShape(@BrilabexServiceParameter(name="name", description="Data shape name", baseType="DATASHAPENAME") String name) throws Exception
    {
        if (StringUtilities.isNonEmpty(this.getDataShapeName()))
            throw new InvalidRequestException("Thing: " + getName() + " already has a data shape [" + name + "] assigned", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        
        DataShapeDefinition dataShape = DataShapeManager.getInstance().getEntity(name).getDataShape();
        if (dataShape == null)
            throw new InvalidRequestException("Data Table Thing: " + getName() + " had an invalid data shape [" + name + "] assigned", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        this.getConfigurationData().setValue("Settings", "dataShape", name);
        this.persistConfigurationTables();
        
        this._dataShape = dataShape;
    }
    
    /**
     * Retrieve a list of field names for the data shape associated with this stream
     *
     * @result INFOTABLE The list of names
     * @resultdescription Field names
     * @dataShape EntityList
     *
     */
    @BrilabexServiceDefinition(name = "GetFieldNames", description = "Retrieve a list of field names for the data shape associated with this stream", category = "Fields")
    @BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"} )
    public InfoTable GetFieldNames() throws Exception 
    {
        // Field names come from the cached definition, so the result reflects the shape resolved
        // at initialization or set by SetDataShape.
        return getDataShape().getFields().getNamesAsInfoTable();
    }

    /**
     * Retrieve a list of field names for the data shape associated with this stream, of a specific type
     *
     * @param type {baseType:BASETYPENAME} BaseType of the entry
     * @result INFOTABLE The list of names
     * @resultdescription Field names
     * @dataShape EntityList
     *
     */
    @BrilabexServiceDefinition(name = "GetFieldNamesByType", description = "Retrieve a list of field names for the data shape associated with this stream, of a specific type", category = "Fields")
    @BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"} )
    public InfoTable GetFieldNamesByType(@BrilabexServiceParameter(name = "type", description = "Base type name", baseType = "BASETYPENAME") String type) throws Exception 
    {
        // Builds an EntityList table with one name/description row per field whose base type name
        // equals the argument, ignoring case. For example, "number" matches a NUMBER field. If no
        // field matches, the table is empty. A null type also yields an empty table, because
        // equalsIgnoreCase(null) returns false.
        InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        for (FieldDefinition fieldDefinition : getDataShape().getFields().values())
        {
            if(fieldDefinition.getBaseType().name().equalsIgnoreCase(type))
            {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(fieldDefinition.getName()));
                values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
                dt.addRow(values);
            }
        }
        return dt;
    }
    
    @BrilabexServiceDefinition(name = "Reindex", description = "Reindex the custom indexes on the data table", category = "Indexing")
    public void Reindex() throws Exception 
    {
        // Reindexing is not done locally: the same-named remote service is called with an empty
        // parameter collection.
        ServiceDefinition def = getInstanceServiceDefinition("Reindex");
        ValueCollection params = new ValueCollection();
        executeRemoteService(def, params, true);
    }
    
    @BrilabexServiceDefinition(name = "AddOrUpdateDataTableEntry", description = "Add a new data table entry, or if it exists, update an existing entry", category = "DataTableEntries")
    @BrilabexServiceResult(name = "id", description = "Newly created ID", baseType = "STRING")
    public String AddOrUpdateDataTableEntry(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {	        
    	// Exactly one row is accepted. A table with zero or two rows throws a plain Exception
    	// before anything is sent.
    	if(values.getRowCount() != 1)
    		throw new Exception("Invalid Number of values provided to AddOrUpdateDataTableEntry in "+ this.getName());	
    	
    	ValueCollection params = new ValueCollection();
    	
    	// Optional arguments are omitted from the parameter collection rather than sent as null
    	// values.
    	if (location != null)
            params.put("location", new LocationPrimitive(location));
    	
    	if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
    	
    	// Here source is tested only for null, so an empty string is still sent. sourceType, by
    	// contrast, is dropped when empty.
    	if (source != null)
            params.put("source", new StringPrimitive(source));
    	
    	if (StringUtilities.isNonEmpty(sourceType))
            params.put("sourceType", new StringPrimitive(sourceType));
    	
    	params.put("values", new InfoTablePrimitive(values));
    	

        ServiceDefinition def = getInstanceServiceDefinition("AddOrUpdateDataTableEntry");
        // The remote result's return value is cast to String and returned as the entry id.
        return (String)executeRemoteService(def, params, true).getReturnValue();
    }
    
    @BrilabexServiceDefinition(name = "AddOrUpdateDataTableEntries", description = "Add or udpate multiple data table entries", category = "DataTableEntries")
    public void AddOrUpdateDataTableEntries(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {
        // Each row is wrapped in its own one-row table so that the single-row check in
        // AddOrUpdateDataTableEntry passes. The result is one remote call per row. An empty table
        // makes no calls. If a call throws, the earlier rows have already been sent and the later
        // ones are never sent.
        for(ValueCollection dataValues : values.getRows())
        {
            AddOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues.toInfoTable());
        }
    }
    
    @BrilabexServiceDefinition(name = "UpdateDataTableEntries", description = "Update multiple data table entries", category = "DataTableEntries")
    public void UpdateDataTableEntries(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {
        // Unlike AddOrUpdateDataTableEntries, the whole values table goes out in one remote call
        // with no row count check. Empty source and sourceType are dropped.
        ValueCollection params = new ValueCollection();
        
        if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
        
        if (location != null)
        	params.put("location", new LocationPrimitive(location));
        
        if (StringUtilities.isNonEmpty(source))
            params.put("source", new StringPrimitive(source));
        
        if (StringUtilities.isNonEmpty(sourceType))
            params.put("sourceType", new StringPrimitive(sourceType));
        
        
        params.put("values", new InfoTablePrimitive(values));

        ServiceDefinition def = getInstanceServiceDefinition("UpdateDataTableEntries");
        executeRemoteService(def, params, true);
    }
    
   
    @BrilabexServiceDefinition(name = "AddDataTableEntries", description = "Add multiple data table entries", category = "DataTableEntries")
    public void AddDataTableEntries(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {
        // Sends every row in one remote call. Unlike AddDataTableEntry, the values are not coerced
        // to the shape's types and no GUIDs or source are filled in locally.
        ValueCollection params = new ValueCollection();
        
        if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
        
        if (location != null)
            params.put("location", new LocationPrimitive(location));
        
        if (StringUtilities.isNonEmpty(source))
            params.put("source", new StringPrimitive(source));
        
        if (StringUtilities.isNonEmpty(sourceType))
            params.put("sourceType", new StringPrimitive(sourceType));
        
        params.put("values", new InfoTablePrimitive(values));

        ServiceDefinition def = getInstanceServiceDefinition("AddDataTableEntries");
        executeRemoteService(def, params, true);             
    }
    
    @BrilabexServiceDefinition(name = "UpdateDataTableEntriesWithQuery", description = "Add or update multiple data table entries based on a query", category = "DataTableEntries")
    public void UpdateDataTableEntriesWithQuery(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values to search for", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values,
    		@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
    		@BrilabexServiceParameter(name = "updateValues", description = "Data values to be updated", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable updateValues) throws Exception 
    {
    	// tags, location, source and sourceType are optional and skipped when null or empty.
    	// values, query and updateValues are put unconditionally: the query and values select the
    	// entries, and updateValues carries the new data.
    	ValueCollection params = new ValueCollection();
    	
    	if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
    	
    	if (location != null)
            params.put("location", new LocationPrimitive(location));
    	
    	if (StringUtilities.isNonEmpty(source))
            params.put("source", new StringPrimitive(source));
    	
    	if (StringUtilities.isNonEmpty(sourceType))
            params.put("sourceType", new StringPrimitive(sourceType));
    	
    	params.put("values", new InfoTablePrimitive(values));
    	
    	params.put("query", new JSONPrimitive(query));
    	
    	params.put("updateValues", new InfoTablePrimitive(updateValues));
    	
        ServiceDefinition def = getInstanceServiceDefinition("UpdateDataTableEntriesWithQuery");
        executeRemoteService(def, params, true);  
    }
    
	// Delegates to DeleteDataTableEntriesWithQueryCriteria. The location and sourceType arguments
	// are accepted but not passed on.
	@Deprecated
    @BrilabexServiceDefinition(name = "DeleteDataTableEntriesWithQuery", description = "Add or update multiple data table entries based on a query", category = "DataTableEntries")
    public void DeleteDataTableEntriesWithQuery(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values,
    		@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception 
    {
    	DeleteDataTableEntriesWithQueryCriteria(tags, source, values, query);
    }
    
    @BrilabexServiceDefinition(name = "DeleteDataTableEntriesWithQueryCriteria", description = "Delete entries from data table entries based on a query, values, tags and source", category = "DataTableEntries")
    public void DeleteDataTableEntriesWithQueryCriteria(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values,
    		@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception 
    {
    	// Sends tags, source, values and query. Location and source type take no part in this
    	// delete.
    	ValueCollection params = new ValueCollection();
    	
    	if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
    	
    	if (StringUtilities.isNonEmpty(source))
            params.put("source", new StringPrimitive(source));
    	
    	params.put("values", new InfoTablePrimitive(values));
    	
    	params.put("query", new JSONPrimitive(query));
    	
        // The remote definition used is named "DeleteDataTableEntriesWithQuery", so both local
        // delete-with-query services reach the same remote service.
        ServiceDefinition def = getInstanceServiceDefinition("DeleteDataTableEntriesWithQuery");
        executeRemoteService(def, params, true);  
    }
    
    @BrilabexServiceDefinition(name = "AddDataTableEntry", description = "Add a new data table entry", category = "DataTableEntries")
    @BrilabexServiceResult(name = "id", description = "Newly created id", baseType = "STRING")
    public String AddDataTableEntry(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {	
        // Exactly one row is accepted. Anything else throws before the values are cleansed or
        // sent.
        if(values.getRowCount() != 1)
            throw new Exception("Invalid Number of values provided to AddDataTableEntry in "+ this.getName());
        // Copy values into new collection to ensure type match
        ValueCollection cleansedValues = new ValueCollection();
        ValueCollection firstRow = values.getFirstRow();
        for(FieldDefinition f : getDataShape().getFields().values())
        {
            if(firstRow.containsKey(f.getName()))
            {
                IPrimitiveType existingValue = firstRow.get(f.getName());
                if(existingValue.getBaseType() != f.getBaseType())
                {
                    cleansedValues.put(f.getName(), BaseTypes.ConvertToPrimitive(existingValue.getValue(), f.getBaseType()));
                }
                else
                {
                    cleansedValues.put(f.getName(), existingValue);
                }
            }
            else if(f.getBaseType() == BaseTypes.GUID)
            {
                cleansedValues.put(f.getName(), GUIDPrimitive.getNewGUID());
            }
        }
        RootEntity sourceEntity;
        // An empty or null source is replaced with the name of the current security context. As a
        // result, source is always put into the parameters unconditionally below.
        if(StringUtilities.isNullOrEmpty(source))
        {
            source = ThreadLocalContext.getSecurityContext().getName();
        }
        // The caller's sourceType is always overwritten. It becomes the entity type string of
        // whatever findSource resolves for the source, or null when nothing is found, in which
        // case no sourceType is sent.
        sourceEntity = ContributionUtilities.findSource(source);
        
        if(sourceEntity != null)
        {
        	sourceType = sourceEntity.getEntityTypeAsString();
        }
        else
        {
        	sourceType = null;
        }
        ValueCollection params = new ValueCollection();
        
        if (location != null)
            params.put("location", new LocationPrimitive(location));
        
        if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
        
        params.put("source", new StringPrimitive(source));
        
        if (StringUtilities.isNonEmpty(sourceType))
            params.put("sourceType", new StringPrimitive(sourceType));
        
        // The cleansed row goes into a table built from this thing's shape, so the remote side
        // receives exactly the shape's columns.
        InfoTable cleansedTable = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
        cleansedTable.addRow(cleansedValues);
        params.put("values", new InfoTablePrimitive(cleansedTable));

        ServiceDefinition def = getInstanceServiceDefinition("AddDataTableEntry");
        // The remote return value is cast to String and returned as the id of the created entry.
        return (String)executeRemoteService(def, params, true).getReturnValue();
    }
    
    @BrilabexServiceDefinition(name = "UpdateDataTableEntry", description = "Update an existing data table entry", category = "DataTableEntries")
    public void UpdateDataTableEntry(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {
    	// Forwards the values table as given, with no row count check and no type coercion. Empty
    	// source and sourceType are omitted.
    	ValueCollection params = new ValueCollection();
    	
    	if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
    	
    	if (location != null)
            params.put("location", new LocationPrimitive(location));
    	
    	if (StringUtilities.isNonEmpty(source))
            params.put("source", new StringPrimitive(source));
    	
    	if (StringUtilities.isNonEmpty(sourceType))
            params.put("sourceType", new StringPrimitive(sourceType));
    	
    	params.put("values", new InfoTablePrimitive(values));
    	
        ServiceDefinition def = getInstanceServiceDefinition("UpdateDataTableEntry");
        executeRemoteService(def, params, true); 
    }
    
    @BrilabexServiceDefinition(name = "AssignDataTableEntries", description = "Update existing data table entries", category = "DataTableEntries")
    public void AssignDataTableEntries(
    		@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
    		@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {	
        // This replaces the whole table's contents. It purges first, then adds each row with its
        // own AddOrUpdateDataTableEntry call. An empty values table leaves the data table empty.
        // If an add throws, only the rows added before it remain.
        PurgeDataTableEntries();
        for(ValueCollection dataValues : values.getRows())
        {
        	 AddOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues.toInfoTable());
        }
    }
    
    @BrilabexServiceDefinition(name = "DeleteDataTableEntry", description = "Delete an existing data table entry", category = "DataTableEntries")
    public void DeleteDataTableEntry(
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {
    	// Exactly one row is required to identify the entry to delete.
    	if(values.getRowCount() != 1)
            throw new Exception("Invalid Number of values provided to DeleteDataTableEntry in "+ this.getName());
        ServiceDefinition def = getInstanceServiceDefinition("DeleteDataTableEntry");
        ValueCollection params = new ValueCollection();
        
        if (values != null)
        	params.put("values", new InfoTablePrimitive(values));
        
        executeRemoteService(def, params, true);
    }
    
    @BrilabexServiceDefinition(name = "DeleteDataTableEntryByKey", description = "Delete an existing data table entry using its key value", category = "DataTableEntries")
    public void DeleteDataTableEntryByKey(
    		@BrilabexServiceParameter(name = "key", description = "Key Value", baseType = "STRING") String key) throws Exception 
    {
    	// Only null is rejected. An empty string key passes and is sent as-is.
    	if (key == null) {
    		throw new Exception("Input parameter 'key' cannot be empty.");
    	}
        ServiceDefinition def = getInstanceServiceDefinition("DeleteDataTableEntryByKey");
        ValueCollection params = new ValueCollection();
        
        params.put("key", new StringPrimitive(key));
        
        executeRemoteService(def, params, true);
        
		// The entry change event is fired only after the remote delete returns without throwing.
		// It carries the DataTableEntry type name, the action "Delete" and the key. No other
		// service in this class fires such an event.
		EntryChangeEventHelper.triggerEntryChangeEvent(this, RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry.name(), "Delete", key); 
    }
    
    @BrilabexServiceDefinition(name = "GetDataTableEntry", description = "Get an existing data table entry", category = "DataTableEntries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable GetDataTableEntry(
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {  
    	// The single identifying row is checked before the remote call. The remote InfoTable is
    	// returned unchanged.
    	if(values.getRowCount() != 1)
            throw new Exception("Invalid Number of values provided to GetDataTableEntry in "+ this.getName());
    	
        ServiceDefinition def = getInstanceServiceDefinition("GetDataTableEntry");
        ValueCollection params = new ValueCollection();
        
        if (values != null)
        	params.put("values", new InfoTablePrimitive(values));
        
        return executeRemoteService(def, params, true);
    }
    
    @BrilabexServiceDefinition(name = "GetDataTableEntryByKey", description = "Get an existing data table entry using its key value", category = "DataTableEntries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable GetDataTableEntryByKey(
    		@BrilabexServiceParameter(name = "key", description = "Key Value", baseType = "STRING") String key) throws Exception 
    {  
        // Unlike DeleteDataTableEntryByKey, the key is not checked for null here before it is
        // wrapped and sent.
        ServiceDefinition def = getInstanceServiceDefinition("GetDataTableEntryByKey");
        ValueCollection params = new ValueCollection();
        
        params.put("key", new StringPrimitive(key));
        
        return executeRemoteService(def, params, true); 
    }
    
    @BrilabexServiceDefinition(name = "PurgeDataTableEntries", description = "Remove all data table entries", category = "Maintenance")
    public void PurgeDataTableEntries() throws Exception 
    {
        // Purging is done remotely with an empty parameter collection. AssignDataTableEntries
        // calls this before re-adding rows.
        ServiceDefinition def = getInstanceServiceDefinition("PurgeDataTableEntries");
        ValueCollection params = new ValueCollection();

        executeRemoteService(def, params, true);
    }
    
    @BrilabexServiceDefinition(name = "CreateValues", description = "Create an empty info table of the correct datashape for this data table", category = "Values")
    @BrilabexServiceResult(name = "Values", description = "Created Infotable", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" })
    public InfoTable CreateValues() throws Exception 
    {
        // The result is an empty table whose columns match the cached shape, ready to be filled
        // and passed as the values argument of the entry services.
        return InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
    }
    
    @BrilabexServiceDefinition(name = "CreateValuesWithData", description = "Create an info table of the correct datashape for this stream and include data values", category = "Values")
    @BrilabexServiceResult(name = "Values", description = "Created Infotable", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" })
    public InfoTable CreateValuesWithData(@BrilabexServiceParameter(name="values", description="Data values (JSON Object)", baseType = "JSON") JSONObject values) throws Exception 
    {
        // Copies only those JSON keys that name a field of the shape, converting each to that
        // field's base type. All other keys are ignored. Exactly one row is always added, even if
        // no key matches, in which case the row is empty. For example, {"count":"5","x":1} against
        // a shape with a NUMBER field named count gives one row holding count converted to NUMBER,
        // with x discarded.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
        ValueCollection vc = new ValueCollection();
         
        for(FieldDefinition fd : getDataShape().getFields().values())
        {
            if(values.has(fd.getName()))
            {
                vc.put(fd.getName(), BaseTypes.ConvertToPrimitive(values.get(fd.getName()), fd.getBaseType()));
            }
        }
        
        it.addRow(vc);
        
        return it;
    }
    
    @BrilabexServiceDefinition(name = "GetDataTableEntries", description = "Retrieve all table entries up to max items number", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable GetDataTableEntries(	        
    		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxItems) throws Exception 
    {	
        // A null maxItems becomes 500, the same as the parameter's declared default, so the remote
        // side always receives a limit.
        if (maxItems == null)
            maxItems = new Double(500);

        ServiceDefinition def = getInstanceServiceDefinition("GetDataTableEntries");
        ValueCollection params = new ValueCollection();

        params.put("maxItems", new NumberPrimitive(maxItems));

        return executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "FindDataTableEntries", description = "Retrieve all table entries that match the provided values", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable FindDataTableEntries(
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values) throws Exception 
    {
    	// Exactly one row of match values is required. The remote matches are returned unchanged.
    	if(values.getRowCount() != 1)
            throw new Exception("Invalid Number of values provided to FindDataTableEntries in "+ this.getName());
    	
        ServiceDefinition def = getInstanceServiceDefinition("FindDataTableEntries");
        ValueCollection params = new ValueCollection();
        
        if (values != null)
        	params.put("values", new InfoTablePrimitive(values));
        
        return executeRemoteService(def, params, true);
    }
    
    @BrilabexServiceDefinition(name = "DeleteDataTableEntries", description = "Delete all table entries that match the provided values", category = "DataTableEntries")
    public void DeleteDataTableEntries( 
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE" ) InfoTable values) throws Exception 
    {
        // No row count check applies here. The whole table, possibly with many rows, is sent in
        // one call, and a null table sends no values parameter.
        ServiceDefinition def = getInstanceServiceDefinition("DeleteDataTableEntries");
        ValueCollection params = new ValueCollection();
        
        if (values != null)
        	params.put("values", new InfoTablePrimitive(values));
        
        executeRemoteService(def, params, true);
    }
    
    @BrilabexServiceDefinition(name = "GetDataTableEntryCount", description = "Get an count of data table entries")
    @BrilabexServiceResult(name = "result", description = "Table entry count", baseType = "INTEGER")	
    public Integer GetDataTableEntryCount() throws Exception  
    {
        // The remote result must have a "result" column in its first row holding an Integer. The
        // value is cast directly, so any other type throws a ClassCastException.
        ValueCollection params = new ValueCollection();
        ServiceDefinition def = getInstanceServiceDefinition("GetDataTableEntryCount");
        InfoTable result = executeRemoteService(def, params, true);
        return (Integer)result.getFirstRow().get("result").getValue();
    }
    
    @BrilabexServiceDefinition(name = "QueryDataTableEntries", description = "Retrieve all table entries that match the query parameters", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable QueryDataTableEntries(
    		@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values,
    		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
    		@BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags,
    		@BrilabexServiceParameter(name = "source", description = "Source (optional)", baseType = "STRING") String source,
    		@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception 
    {	
        // maxItems defaults to 500 and is always sent. values, source, tags and query are each
        // sent only when non-null, so the remote query sees only the criteria actually given.
        if (maxItems == null)
            maxItems = new Double(500);
    	ValueCollection params = new ValueCollection();
    	
    	if (values != null)
    		params.put("values", new InfoTablePrimitive(values));
    	
    	if (source != null)
            params.put("source", new StringPrimitive(source));
    	
    	if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
    	
    	if (query != null)
    		params.put("query", new JSONPrimitive(query));
         
        params.put("maxItems", new NumberPrimitive(maxItems));
        
        ServiceDefinition def = getInstanceServiceDefinition("QueryDataTableEntries");
        return executeRemoteService(def, params, true);     
    }
    
    @BrilabexServiceDefinition(name = "SearchDataTableEntries", description = "Retrieve all table entries that match the search query parameters", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true", "isDataTableEntry:true" })
    public InfoTable SearchDataTableEntries(
    		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
    		@BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
    		@BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = { "tagType:DataTags" } ) com.brilabex.types.TagCollection tags, 
    		@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
    		@BrilabexServiceParameter(name = "source", description = "Source (optional)", baseType = "STRING") String source) throws Exception 
    {
        // Same defaulting as QueryDataTableEntries. The search expression, source, tags and query
        // are each added only when non-null, and maxItems is always added.
        if (maxItems == null)
            maxItems = new Double(500);
        ValueCollection params = new ValueCollection();
    	
    	if (searchExpression != null)
    		params.put("searchExpression", new StringPrimitive(searchExpression));
    	
    	if (source != null)
            params.put("source", new StringPrimitive(source));
    	
    	if (tags != null)
            params.put("tags", new TagCollectionPrimitive(tags));
    	
    	if (query != null)
    		params.put("query", new JSONPrimitive(query));
      
        params.put("maxItems", new NumberPrimitive(maxItems));
        
        ServiceDefinition def = getInstanceServiceDefinition("SearchDataTableEntries");
        return executeRemoteService(def, params, true);      
    }
    
    // Adds the configured shape entity to the base dependencies. With no shape name configured,
    // the base set is returned unchanged.
    @Override
    public EntityReferenceTypeMap getDependencies() 
    {
        EntityReferenceTypeMap dependencies = super.getDependencies();
        
        String dataShapeName = (String)this.getConfigurationData().getValue("Settings", "dataShape");
        if (!StringUtilities.isNullOrEmpty(dataShapeName))
            dependencies.addMember(DataShapeManager.getInstance().getEntityDirect(dataShapeName));
        
        return dependencies;
    }
   
    /**
     * Returns up to the given number of data table entries as feed content.
     */
    @Override
    public InfoTable getFeedEntries(String feedName, int maxItems) throws Exception 
    {
    	// The feed name is ignored. The int limit is widened to a Double and routed through
    	// GetDataTableEntries, so each feed read is a remote call.
    	return this.GetDataTableEntries(new Double(maxItems));
    }

    // Returns the DataTableEntry relationship type name as the entity name for each item in this
    // collection.
    public String getItemEntityName() 
    {
        return RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry.name();
    }
    
    @Override
    public String getItemCollectionName()
    {
        // Returns the DataTableEntries relationship type name as the name of the item collection.
        return RelationshipTypes.BrilabexRelationshipTypes.DataTableEntries.name();
    }

    public void initializeEngine() throws Exception
    {
    }

    // The base scan runs first. EntityDependencyHelper then adds whatever it records for remote
    // data tables to the same context.
    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception
    {
        super.scanDependencies(entityDependencyContext);

        EntityDependencyHelper.scanRemoteDataTable(this, entityDependencyContext);
    }

}
