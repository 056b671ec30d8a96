package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.streams.IStream;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.structs.Location;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

@BrilabexPropertyDefinitions(
        properties = {
                @BrilabexPropertyDefinition(
                        name = "name",
                        description = "Thing name",
                        baseType = "STRING",
                        category = "Metadata",
                        isLocalOnly = true,
                        aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
                ),
                @BrilabexPropertyDefinition(
                        name = "description",
                        description = "Thing description",
                        baseType = "STRING",
                        category = "Metadata",
                        isLocalOnly = true,
                        aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
                ),
                @BrilabexPropertyDefinition(
                        name = "thingTemplate",
                        description = "Thing Template",
                        baseType = "THINGTEMPLATENAME",
                        category = "Metadata",
                        isLocalOnly = true,
                        aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
                ),
                @BrilabexPropertyDefinition(
                        name = "tags",
                        description = "Thing Tags",
                        baseType = "TAGS",
                        category = "Metadata",
                        isLocalOnly = true,
                        aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"}
                )
        }
)
@BrilabexEventDefinitions(
        events={
                @BrilabexEventDefinition(
                        name ="DataChange",
                        description = "Data change event",
                        dataShape = "DataChangeEvent",
                        category = "Data",
                        isInvocable = false,
                        isPropertyEvent = true,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="HistoricalDataLogged",
                        description = "Historical Data Logged event",
                        dataShape = "HistoricalDataLoggedEvent",
                        category = "Data",
                        isInvocable = false,
                        isPropertyEvent = true,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AnyDataChange",
                        description = "Data change event for any property",
                        dataShape = "AnyDataChangeEvent",
                        category = "Data",
                        isInvocable = false,
                        isPropertyEvent = false,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="ThingStart",
                        description = "Thing start event",
                        dataShape = "ThingStartEvent",
                        category = "Lifecycle",
                        isInvocable = false,
                        isPropertyEvent = false,
                        isLocalOnly = true,
                        aspects = "auditCategoryKey:audit.AuditCategory.Lifecycle"
                ),
                @BrilabexEventDefinition(
                        name ="Alert",
                        description = "Alert event",
                        dataShape = "AlertEvent",
                        category = "Alerts",
                        isInvocable = false,
                        isPropertyEvent = true,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AlertReset",
                        description = "Alert reset event",
                        dataShape = "AlertEvent",
                        category = "Alerts",
                        isInvocable = false,
                        isPropertyEvent = true,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AlertAck",
                        description = "Alert acknowledge event",
                        dataShape = "AlertEvent",
                        category = "Alerts",
                        isInvocable = false,
                        isPropertyEvent = true,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AnyAlert",
                        description = "Alert event for any property",
                        dataShape = "AlertEvent",
                        category = "Alerts",
                        isInvocable = false,
                        isPropertyEvent = false,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AnyAlertReset",
                        description = "Alert reset event for any property",
                        dataShape = "AlertEvent",
                        category = "Alerts",
                        isInvocable = false,
                        isPropertyEvent = false,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AnyAlertAck",
                        description = "Alert acknowledge event for any property",
                        dataShape = "AlertEvent",
                        category = "Alerts",
                        isInvocable = false,
                        isPropertyEvent = false,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AnyAnomalyMonitorStatus",
                        description = "Anomaly Monitor Status event for any property",
                        dataShape = "AnyAnomalyMonitorStatusEvent",
                        category = "Data",
                        isInvocable = false,
                        isPropertyEvent = false,
                        isLocalOnly = true
                ),
                @BrilabexEventDefinition(
                        name ="AnomalyMonitorStatus",
                        description = "Anomaly Monitor Status",
                        dataShape = "AnomalyMonitorStatusEvent",
                        category = "Data",
                        isInvocable = false,
                        isPropertyEvent = true,
                        isLocalOnly = true
                )
        }
)
@BrilabexHandlerDefinitions(
        handlers = {
                @BrilabexHandlerDefinition(
                        name = "Script",
                        description = "Script handler",
                        isUserDefinable = true,
                        className = "com.brilabex.dsl.DSLServiceHandler"
                ),
                @BrilabexHandlerDefinition(
                        name = "Reflection",
                        description = "Reflection handler",
                        isUserDefinable = false,
                        className = "com.brilabex.handlers.ReflectionServiceHandler"
                ),
                @BrilabexHandlerDefinition(
                        name = "Extension",
                        description = "Extension handler",
                        isUserDefinable = false,
                        className = "com.brilabex.handlers.ExtensionServiceHandler"
                ),
                @BrilabexHandlerDefinition(
                        name = "Workflow",
                        description = "Workflow handler",
                        isUserDefinable = true,
                        className = "com.brilabex.handlers.WorkflowServiceHandler"
                )
        }
)
@BrilabexServiceMappings(
        mappings = {
                @BrilabexServiceMapping(
                        name = "PropertyHistory",
                        description = "Mapped services for property history",
                        listService = "QueryPropertyHistory"
                )
        }
)
@BrilabexExtensionApiClass(
        since={6, 6},
        canExtendOrImplement=true
)
public class Thing extends RootEntity implements
        IServiceProvider,
        IPropertyProvider,
        IEventProvider,
        IEventMetadataProvider,
        IServiceMetadataProvider,
        IShapeProvider,
        IAlertProvider,
        IEventProcessor,
        IHierarchicalEntity {
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryInfoTablePropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:InfoTableValueStream"
    )
    public InfoTable QueryInfoTablePropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            )Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            )String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME"
            )DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME"
            )DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            )Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY"
            )JSONObject query,
            @BrilabexServiceParameter(
            		name = "flatten",
            		description = "Flatten the result",
            		baseType = "BOOLEAN",
            		aspects = "defaultValue:false"
            )Boolean flatten
            )throws Exception {
    	if( flatten ) {
    		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(name);
			if (propertyDefinition == null) {
				throw new InvalidRequestException("Property [" + name + "] not found in [" + this.getName() + "]",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			propertyDefinition = propertyDefinition.clone();
			setPropertyDataShapeDefinition(propertyDefinition);
			PropertyDefinitionCollection propertyDefinitionCollection = new PropertyDefinitionCollection();
			propertyDefinitionCollection.put(propertyDefinition.getName(), propertyDefinition);
			return doQueryPropertyHistory(maxItems, propertyDefinitionCollection, startDate, endDate, oldestFirst, query, null, true);
		} else {
			return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.INFOTABLE, false);
		}
		
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryLocationPropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:LocationValueStream"
    )
    public InfoTable QueryLocationPropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            )Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            )String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME"
            )DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME"
            )DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            )Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY"
            )JSONObject query
            )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.LOCATION, false);
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryStringPropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:StringValueStream"
    )
    public InfoTable QueryStringPropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            ) Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            ) String name,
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
            ) JSONObject query
    ) throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.STRING, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryVec2PropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:Vec2DataShape")
    public InfoTable QueryVec2PropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.VEC2, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryVec3PropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:Vec3DataShape")
    public InfoTable QueryVec3PropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.VEC3, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryVec4PropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:Vec4DataShape")
    public InfoTable QueryVec4PropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.VEC4, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryThingCodePropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:ThingCodeDataShape")
    public InfoTable QueryThingCodePropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.THINGCODE, false);
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryImagePropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:ImageValueStream"
    )
    public InfoTable QueryImagePropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            )Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            )String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME"
            )DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME"
            )DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            )Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY"
            )JSONObject query
            )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.IMAGE, false);
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "WritePropertiesToStream",
            description = "Store properties of this thing to a stream",
            category = "Data"
    )
    public void WritePropertiesToStream(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "Stream name",
                    baseType = "THINGNAME",
                    aspects = "thingTemplate:Stream"
            )String name,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:DataTags"
            )TagCollection tags
            )throws Exception {

        try{
            Thing thing = ThingUtilities.findThing(name);

            if(thing == null)
                throw new Exception("Stream [" + name + "] does not exist");

            if(!(thing instanceof IStream))
                throw new Exception("Thing [" + name + "] is not a stream");

            IStream stream = (IStream)thing;
            DataShapeDefinition dataShape = stream.getDataShape();

            ValueCollection values = new ValueCollection();
            for(FieldDefinition field : dataShape.getFields().values()) {
                ThingProperty prop = this.internalGetProperty(field.getName());
                if(prop != null) {
                    values.put(field.getName(), prop.getValue());
                }
            }

            stream.addStreamEntry(DateTime.now(), new Location(), getName(), null, tags, values);
        }
        catch(Exception ex) {
            _logger.error("WritePropertiesToStream: " + ex.getMessage());
            throw ex;
        }
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetThingSummaryInformation",
            description = "Get thing summary information",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "Summary",
            description = "Thing summary information",
            baseType = "INFOTABLE",
            aspects = "dataShape:Thing"
    )
    public InfoTable GetThingSummaryInformation()throws Exception {
        return toInfoTable();
    }

    @Override
    public DateTime GetAvatarDate() throws Exception {
        // first, try to get the avatar from this resource
        byte[] content = getAvatarContent();

        // if not available, use the thing template avatar
        if (content.length == 0) {
            return getThingTemplate().GetAvatarDate();
        }

        return getLastModifiedDate();
    }

    @Override
    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetAvatar",
            description = "Get avatar image",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "Avatar",
            description = "Entity avatar",
            baseType = "IMAGE"
    )
    public ImagePrimitive GetAvatar() throws Exception {
        // first, try to get the avatar from this resource
        byte[] content = getAvatarContent();

        // if not available, use the thing template avatar
        if (content.length == 0) {
            return getThingTemplate().GetAvatar();
        }

        return new ImagePrimitive(content);
    }

}
