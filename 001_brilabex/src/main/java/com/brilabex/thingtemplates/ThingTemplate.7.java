package com.brilabex.thingtemplates;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.entities.utils.ThingQueryUtilities;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteValueStream;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.valuestreams.ValueStreamThing;
import java.util.HashSet;
import java.util.Set;
import org.joda.time.DateTime;
import org.json.JSONObject;

@BrilabexExtensionApiClass ( since = { 6,6 }, canInstantiate = true )
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity
{
    // Stored under the model key "valueStream". An empty string means no value stream is assigned.
    @ModelProperty ( key = "valueStream", dbtype = BaseTypes.STRING )
    private String _valueStreamName = "";

    //
    // Entity Services
    //

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "GetValueStream", description = "Get the identifier for a thing", category = "DataLogging" )
    @BrilabexServiceResult ( name = "name", description = "Value Stream Name", baseType = "THINGNAME" )
    public String GetValueStream( )
    {
        // Returns an empty string rather than null when no value stream is assigned, since
        // SetValueStream ignores null.
        return _valueStreamName;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "SetValueStream", description = "Set the value stream for a thing", category = "DataLogging" )
    public void SetValueStream(
        @BrilabexServiceParameter ( name = "name", description = "Value stream name", baseType = "THINGNAME", aspects = "thingShape:ValueStream" ) String name
    ) throws Exception
    {
        // A null name leaves the current value stream in place, unlike an empty string, which
        // clears it.
        if ( name == null )
        {
            return;
        }

        // The lookup runs even for an empty name, but its result only matters when the name is
        // non-empty.
        RootEntity entity = ThingManager.getInstance().getEntity(name);

        // An empty name passes this check and clears the association. A non-empty name must
        // resolve to a ValueStreamThing or a RemoteValueStream, or the call fails with
        // STATUS_NOT_ACCEPTABLE and the stored name is left unchanged.
        if( name.equals("") == false && (entity == null || (!(entity instanceof ValueStreamThing) && !(entity instanceof RemoteValueStream))) )
        {
            throw new InvalidRequestException("Input should be a valid ValueStream", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The field is assigned only after validation, so a rejected name never replaces the
        // previous one.
        _valueStreamName = name;

        // The model provider is updated and relationships are rebuilt only once the template has
        // an ID. Before that, the name lives only in this field.
        if( hasID())
        {
            getEntityModelProvider().setValueStream(getID(), getValueStreamName());
            RelationshipSubsystem.initializeRelationshipsForEntity(this);
        }
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThings", description = "Return a list of all the things that implement this template", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable QueryImplementingThings(
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Query definition", baseType = "QUERY" ) JSONObject query
    ) throws Exception
    {
        // The default of 500 matches the service's defaultValue aspect. intValue() drops any
        // fraction, so 12.9 becomes 12.
        if ( maxItems == null )
        {
            // The same default is used by the parameterless GetImplementingThings services.
            maxItems = new Double(500.0);
        }

        Query rawQuery = null;
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        // The first flag is false here and true in the WithData variants. The two trailing nulls
        // mean no basic or specific property name sets are given.
        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, false, false, null, null );
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThingsWithData", description = "Return a list of all the things that implement this template along with the thing properties and values", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things With Data", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable QueryImplementingThingsWithData(
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Query definition", baseType = "QUERY" ) JSONObject query
    ) throws Exception
    {
        if ( maxItems == null )
        {
            maxItems = new Double(500.0);
        }

        Query rawQuery = null;
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, true, false, null, null );
    }

    @Override
    @BrilabexExtensionApiMethod(since={8,1})
    @BrilabexServiceDefinition(name="QueryImplementingThingsWithNamedData", 
                                description="Returns a list containing the specific properties and values of all the Things that Implement this Template" , 
                                category="Queries")
    @BrilabexServiceResult(name="result", 
                            description="Implementing Things With Named Data", 
                            baseType="INFOTABLE", 
                            aspects={ "dataShape:RootEntityList" })
    public InfoTable QueryImplementingThingsWithNamedData(
            @BrilabexServiceParameter(name="maxItems",
                                       description="Maximum number of items to return", 
                                       baseType="NUMBER",
                                       aspects={"defaultValue:500"}) Double maxItems, 
            @BrilabexServiceParameter(name="tags",
                                       description="Tags to search on",
                                       baseType="TAGS", 
                                       aspects={"tagType:ModelTags"}) TagCollection tags, 
            @BrilabexServiceParameter(name="nameMask", 
                                       description="Name pattern", 
                                       baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="query", 
                                       description="Query definition", 
                                       baseType="QUERY") JSONObject query, 
            @BrilabexServiceParameter(name="basicPropertyNames", 
                                       description="Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}",
                                       baseType="INFOTABLE", 
                                       aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
            @BrilabexServiceParameter(name="propertyNames", 
                                       description="Include Specific properties of this Template", 
                                       baseType="INFOTABLE", 
                                       aspects={"dataShape:EntityList"}) InfoTable propertyNames) throws Exception
    {
        // The defaults and query handling match QueryImplementingThings. Only the two name sets
        // are added.
        if(maxItems == null)
            maxItems = new Double(500.0);
        
        Query rawQuery = null;
        if(query != null)
        {
            rawQuery = new Query( query );
        }
        
        // Get a string set of property names.  May be null.
        Set<String> propertyNameSet = null;
        // A null propertyNames table stays a null set, which is distinct from an empty table
        // giving an empty set. Both are passed through to queryImplementingThings. Repeated names
        // collapse into one entry.
        if (propertyNames != null)
        {
            propertyNameSet = new HashSet<String>();
            
            for (ValueCollection row : propertyNames.getRows())
            {
                String name = row.getStringValue("name");
                propertyNameSet.add(name);
            }
        }
        
        // Get a string set of basic property names.  May be null.
        Set<String> basicPropertyNameSet = null;
        // The same null-versus-empty rule applies to the basic property names.
        if (basicPropertyNames != null)
        {
            basicPropertyNameSet = new HashSet<String>();
            
            for (ValueCollection row : basicPropertyNames.getRows())
            {
                String name = row.getStringValue("name");
                basicPropertyNameSet.add(name);
            }
        }
        
        // The basic property set comes before the property set, matching the parameter order of
        // queryImplementingThings.
        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), 
                                                                                        maxItems.intValue(), tags, nameMask, rawQuery, true, false, basicPropertyNameSet, propertyNameSet );
    }
    
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "GetLoggedProperties", description = "Get a list of logged properties for this thing", category = "Metadata" )
    @BrilabexServiceResult ( name = "result", description = "Property names", baseType = "INFOTABLE", aspects = { "dataShape:PropertyDefinition" } )
    public InfoTable GetLoggedProperties(
        @BrilabexServiceParameter ( name = "type", description = "Type to filter on", baseType = "BASETYPENAME" ) String type
    ) throws Exception
    {
        // The field helper and the data helper are called as a pair, so each row built below
        // matches the columns added to the table here.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType( RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition );
        optionallyAddIsExternallyRoutedField(result);
        PropertyDefinitionCollection propertyDefinitions = getEffectivePropertyDefinitions().getPropertyDefinitions();

        for ( PropertyDefinition propertyDefinition : propertyDefinitions.values() )
        {
            // Only logged properties are considered, whether or not a type filter is given.
            if ( propertyDefinition.isLogged() )
            {
                ValueCollection values = new ValueCollection();
                values.put( "name", new StringPrimitive( propertyDefinition.getName() ) );
                values.put( "description", new StringPrimitive( propertyDefinition.getDescription() ) );
                values.put( "baseType", new StringPrimitive( propertyDefinition.getBaseType().name() ) );
                values.put( "isReadOnly", new BooleanPrimitive( propertyDefinition.isReadOnly() ) );
                values.put( "isPersistent", new BooleanPrimitive( propertyDefinition.isPersistent() ) );
                values.put( "isLogged", new BooleanPrimitive( propertyDefinition.isLogged() ) );
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                // A null or empty type means no filtering. Otherwise the base type's name is
                // compared ignoring case, so "number" matches NUMBER.
                if ( StringUtilities.isNullOrEmpty( type ) )
                {
                    result.addRow( values );
                }
                else if ( propertyDefinition.getBaseType().name().equalsIgnoreCase( type ) )
                {
                    result.addRow( values );
                }
            }
        }

        // Rows are sorted on name so the output order does not depend on the iteration order of
        // the definition collection.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);
        
        return result;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "GetNumericLoggedProperties", description = "Get a list of logged properties for this thing that are of a numeric data type", category = "Metadata" )
    @BrilabexServiceResult ( name = "result", description = "Property names", baseType = "INFOTABLE", aspects = { "dataShape:PropertyDefinition" } )
    public InfoTable GetNumericLoggedProperties( ) throws Exception
    {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType( RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition );
        optionallyAddIsExternallyRoutedField(result);
        PropertyDefinitionCollection propertyDefinitions = getEffectivePropertyDefinitions().getPropertyDefinitions();

        for ( PropertyDefinition propertyDefinition : propertyDefinitions.values() )
        {
            if ( propertyDefinition.isLogged() )
            {
                ValueCollection values = new ValueCollection();
                values.put( "name", new StringPrimitive( propertyDefinition.getName() ) );
                values.put( "description", new StringPrimitive( propertyDefinition.getDescription() ) );
                values.put( "baseType", new StringPrimitive( propertyDefinition.getBaseType().name() ) );
                values.put( "isReadOnly", new BooleanPrimitive( propertyDefinition.isReadOnly() ) );
                values.put( "isPersistent", new BooleanPrimitive( propertyDefinition.isPersistent() ) );
                values.put( "isLogged", new BooleanPrimitive( propertyDefinition.isLogged() ) );
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                // There is no type parameter here. Logged properties are kept only when their base
                // type is numeric.
                if ( BaseTypes.isNumericBaseType( propertyDefinition.getBaseType() ) )
                {
                    result.addRow( values );
                }
            }
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThingsWithPropertyHistory", description = "Return a list of all the things that implement this template along with the thing property history", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things With Property History", baseType = "INFOTABLE" )
    public InfoTable QueryImplementingThingsWithPropertyHistory(
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of things", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Thing query definition", baseType = "QUERY" ) JSONObject query,
        @BrilabexServiceParameter ( name = "maxDataItems", description = "Maximum number of data rows per thing", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxDataItems,
        @BrilabexServiceParameter ( name = "startDate", description = "Start time", baseType = "DATETIME" ) DateTime startDate,
        @BrilabexServiceParameter ( name = "endDate", description = "End time", baseType = "DATETIME" ) DateTime endDate,
        @BrilabexServiceParameter ( name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN" ) Boolean oldestFirst,
        @BrilabexServiceParameter ( name = "dataQuery", description = "Data query definition", baseType = "QUERY" ) JSONObject dataQuery
    ) throws Exception
    {
        // Only maxItems gets a default here. maxDataItems, the dates, oldestFirst and dataQuery go
        // to QueryPropertyHistory exactly as received, nulls included.
        if ( maxItems == null )
        {
            maxItems = new Double( 500.0 );
        }

        Query rawQuery = null;
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        // maxItems caps the number of things and maxDataItems caps the rows per thing, so the
        // result can hold up to their product. With both at 500 that is 250,000 rows.
        InfoTable things = ThingQueryUtilities.queryImplementingThings( new EntityReference(
            this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, true, false, null, null);
        InfoTable result = new InfoTable();
        // The result shape comes from a copy of this service's declared result type, so the
        // columns follow the service definition rather than the first thing's history table.
        ServiceDefinition serviceDefinition = getMetadata().getServiceDefinition( "QueryImplementingThingsWithPropertyHistory" )
            .clone();
        result.setDataShape( serviceDefinition.getResultType().getLocalDataShape() );

        // Things come back from the query in its own order, and the history rows for each thing
        // are appended together in that order.
        for ( ValueCollection values : things.getRows() )
        {
            String thingName = values.getStringValue( "name" );
            // A thing returned by the query but no longer found by name is skipped, so the result
            // may cover fewer things than the query returned.
            Thing thing = ThingManager.getInstance().getEntityDirect( thingName );
            if ( thing != null )
            {
                InfoTable data = thing.QueryPropertyHistory( maxDataItems, startDate, endDate, oldestFirst, dataQuery );
                for ( ValueCollection dataValues : data.getRows() )
                {
                    // Each history row is stamped with its owning thing's name under "name", so
                    // rows from different things can be told apart in the merged table.
                    dataValues.put( "name", new StringPrimitive( thingName ) );
                    result.addRow( dataValues );
                }
            }
        }

        return result;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThingsWithNamedPropertyHistory", description = "Return a list of all the things that implement this template along with the thing property history", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things With Named Property History", baseType = "INFOTABLE" )
    public InfoTable QueryImplementingThingsWithNamedPropertyHistory(
        @BrilabexServiceParameter ( name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" } ) InfoTable propertyNames,
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of things", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Thing query definition", baseType = "QUERY" ) JSONObject query,
        @BrilabexServiceParameter ( name = "maxDataItems", description = "Maximum number of data rows per thing", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxDataItems,
        @BrilabexServiceParameter ( name = "startDate", description = "Start time", baseType = "DATETIME" ) DateTime startDate,
        @BrilabexServiceParameter ( name = "endDate", description = "End time", baseType = "DATETIME" ) DateTime endDate,
        @BrilabexServiceParameter ( name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN" ) Boolean oldestFirst,
        @BrilabexServiceParameter ( name = "dataQuery", description = "Data query definition", baseType = "QUERY" ) JSONObject dataQuery
    ) throws Exception
    {
        if ( maxItems == null )
        {
            maxItems = new Double( 500.0 );
        }

        Query rawQuery = null;
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        InfoTable things = ThingQueryUtilities.queryImplementingThings( new EntityReference(
            this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, true, false, null, null);
        InfoTable result = new InfoTable();
        ServiceDefinition serviceDefinition = null;
        // propertyNames is read directly here, so callers pass a table, possibly an empty one. An
        // empty table uses the full property-history shape. Otherwise the shape is built from the
        // named properties.
        if ( propertyNames.getLength().intValue() == 0 )
        {
            serviceDefinition = getMetadata().getServiceDefinition( "QueryImplementingThingsWithPropertyHistory" )
                .clone();
        }
        else
        {
            serviceDefinition = getMetadataForNamedPropertyHistory( propertyNames )
                .getServiceDefinition( "QueryImplementingThingsWithNamedPropertyHistory" ).clone();
        }

        result.setDataShape( serviceDefinition.getResultType().getLocalDataShape() );

        for ( ValueCollection values : things.getRows() )
        {
            String thingName = values.getStringValue( "name" );
            Thing thing = ThingManager.getInstance().getEntityDirect( thingName );
            if ( thing != null )
            {
                // The same propertyNames table that chose the result shape also selects the
                // history columns, which keeps each row consistent with the table shape.
                InfoTable data = thing.QueryNamedPropertyHistory( propertyNames, maxDataItems, startDate, endDate,
                    oldestFirst, dataQuery );
                for ( ValueCollection dataValues : data.getRows() )
                {
                    dataValues.put( "name", new StringPrimitive( thingName ) );
                    result.addRow( dataValues );
                }
            }
        }

        return result;
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "GetImplementingThings", description = "Return a list of all the things that implement this template", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable GetImplementingThings( ) throws Exception
    {
        // A fixed limit of 500 with no tags, name mask or query gives the same result as
        // QueryImplementingThings called with all parameters left empty.
        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), 500, null, null, null, false, false, null, null);
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "GetImplementingThingsWithData", description = "Return a list of all the things that implement this template along with the thing properties and values", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable GetImplementingThingsWithData( ) throws Exception
    {        
        // This is the same as GetImplementingThings except for the data flag, which is true here.
        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), 500, null, null, null, true, false, null, null);
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "GetMashups", description = "Get the mashups related to this thing template", category = "Mashups" )
    @BrilabexServiceResult ( name = "result", description = "Mashups", baseType = "INFOTABLE", aspects = { "dataShape:MashupList" } )
    public InfoTable GetMashups( ) throws Exception
    {
        // The result uses the MashupList data shape, so each row carries only a name and a
        // description.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape( "MashupList" );
        EntityReferenceCollection mashups = getMashups();
        // Add any mashups belonging to the shapes this template implements
        for ( EntityReference shape : getAllImplementedThingShapes() )
        {
            ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect( shape.getName() );
            // A shape reference that no longer resolves is skipped.
            if ( thingShape != null )
            {
                EntityReferenceCollection shapeMashups = MashupUtilities.getMashups( thingShape.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingShape );
                mashups.addUniqueMembers( shapeMashups );
            }
        }

        for ( EntityReference mashupReference : mashups )
        {
            // Every reference is cast to Mashup. A reference that does not resolve is left out of
            // the result.
            Mashup mashup = (Mashup)mashupReference.getReferenceDirect();
            if ( mashup == null )
            {
                continue;
            }
            ValueCollection values = new ValueCollection();
            values.put( "name", new StringPrimitive( mashup.getName() ) );
            values.put( "description", new StringPrimitive( mashup.getDescription() ) );
            result.addRow( values );
        }
        return result;
    }

    /**
     * Gets the mashups associated directly to the template as well as those
     * associated to any of its base thing templates.
     */
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    public EntityReferenceCollection getMashups( ) throws Exception
    {
        // The collection holds the mashups linked to this template first, then those of each base
        // template in turn, up the chain.
        EntityReferenceCollection mashups = MashupUtilities.getMashups( getName(), this.getEntityType() );
        addInheritedMashups(mashups);
        return mashups;
    }
    
    private void addInheritedMashups(EntityReferenceCollection mashups)
    {        
        // The walk stops at the first template with no base template.
        ThingTemplate parentThingTemplate = getBaseThingTemplate();
        if( parentThingTemplate != null)
        {
            // Mashups of one base template that cannot be fetched are left out. The recursion
            // below sits outside this block, so the higher ancestors are still visited.
            try 
            {
                // Add parent mashups
                mashups.addUniqueMembers( MashupUtilities.getMashups( parentThingTemplate.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) );
            } catch (Exception e) {}
                        
            // Each level adds only members not already present, so a mashup linked at several
            // levels of the hierarchy appears once.
            parentThingTemplate.addInheritedMashups(mashups);
        }
    }
}
