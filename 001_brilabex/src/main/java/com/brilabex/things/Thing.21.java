package com.brilabex.things;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.NetworkUtilities;
import com.brilabex.interfaces.IHierarchicalEntity;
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
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.valuestreams.IValueStream;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Base type for things. It declares four built-in metadata properties: name, description,
 * thingTemplate and tags. All four are read-only, not persisted and local only. The Data and
 * Alerts events come in two forms: a per-property form marked isPropertyEvent, and an "Any" form
 * that fires for any property. None of these events can be invoked directly. Script and Workflow
 * handlers can be defined by users, while Reflection and Extension cannot. QueryPropertyHistory is
 * mapped as the list service for PropertyHistory.
 */
@BrilabexPropertyDefinitions(properties = { 
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), 
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}), 
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}), 
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"}) 
})
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), 
		@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), 
		
		@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = {"auditCategoryKey:audit.AuditCategory.Lifecycle"}), 
		
		@BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), 
		@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), 
		@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		
		@BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), 
		@BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), 
		@BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		
		@BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"), 
		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"), 
		@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
})
@BrilabexServiceMappings(mappings = @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory"))

@BrilabexExtensionApiClass(since={6,6}, canExtendOrImplement=true)

public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity
{
	// Checks whether this thing is in the named network. It is local only, so it is not exposed as
	// a remote service.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(isLocalOnly = true, name = "IsInNetwork", description = "Check to see if a thing is in a specific network", category = "Networks")
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "BOOLEAN")
	public Boolean IsInNetwork(@BrilabexServiceParameter(name = "network", description = "Network name", baseType = "STRING") String network) throws Exception
	{
		// The check uses only this thing's name, so the answer depends on the name and not on any
		// state held by this instance.
		return NetworkUtilities.isInNetwork(this.getName(), network);
	}
	
	// The result reflects the current time stored on each property, not the logged history.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(isLocalOnly = true, name = "HavePropertiesChangedSince", description = "Has any property changed since a given time", category = "Properties")
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "BOOLEAN")
	public Boolean HavePropertiesChangedSince(@BrilabexServiceParameter(name = "timestamp", description = "Timestamp to compare", baseType = "DATETIME") DateTime timestamp) throws Exception
	{
		// Checks whether any property of this thing changed strictly after the given time.
		for(ThingProperty property: this.getProperties().values())
		{
			// The comparison is strict, so a property whose time equals the timestamp does not
			// count as changed. Joda treats a null timestamp as the current time, so null is true
			// only when some property time lies in the future.
			if(property.getTime().isAfter(timestamp))
			{
				// The loop stops at the first property that changed after the timestamp. The order
				// in which properties are visited does not affect the result.
				return true;
			}
		}
		// A thing with no properties, or with none newer than the timestamp, gives false.
		return false;
	}
	
	// Purges value stream entries for one named property of this thing.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "PurgePropertyHistory", description = "Purge stream entries for a specified date range", category = "Maintenance")
	public void PurgePropertyHistory(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
									 @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
									 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
									 @BrilabexServiceParameter(name = "immediate", description = "Delete immediately", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean immediate ) 
     throws Exception 
	{
		// Purges the history of one property between the two dates. The immediate flag is passed
		// on as given, and its declared default is false.
		getValueStream().purgeBetween(this.getName(), propertyName, startDate, endDate, immediate);
	}
	
	// Purges value stream entries for every logged property of this thing.
	@BrilabexExtensionApiMethod(since={7,2})
	@BrilabexServiceDefinition(name = "PurgeAllPropertyHistory", description = "Purge all value stream entries for a specified date range", category = "Maintenance")
	public void PurgeAllPropertyHistory(@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
									 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception 
	{
		// The logged property table supplies the names to purge.
		InfoTable loggedPropertyTable = this.GetLoggedProperties(null);
		// The name and the value stream are fetched once and reused for every row.
		String thingName = this.getName();
		IValueStream valueStreamThing = this.getValueStream();
		// Only properties listed by GetLoggedProperties are purged, each read from its "name"
		// column. Every purge passes true for immediate, unlike PurgePropertyHistory, which passes
		// the caller's flag on.
		for(ValueCollection valueCollection : loggedPropertyTable.getRows())
			valueStreamThing.purgeBetween(thingName, ((IPrimitiveType) valueCollection.get("name")).getStringValue(), startDate, endDate, true);
					
	}
	
	// Purges value stream entries only for the properties listed in the given table.
	@BrilabexExtensionApiMethod(since={7,2})
	@BrilabexServiceDefinition(name = "PurgeSelectedPropertyHistory", description = "Purge all value stream entries for a specified date range for a given list of properties", category = "Maintenance")
	public void PurgeSelectedPropertyHistory(@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
											 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
											 @BrilabexServiceParameter(name = "propertiesToPurge", description = "Properties to purge", baseType = "INFOTABLE", aspects={"dataShape:PropertyList"}) InfoTable propertiesToPurge) throws Exception 
    {
		// A null table returns before the value stream is fetched, so nothing is purged and no
		// error is raised.
		if (propertiesToPurge == null ) return;
		IValueStream valueStreamThing = this.getValueStream();
		// Rows here are read from the "propertyName" column of the PropertyList shape, not from
		// "name" as in PurgeAllPropertyHistory. Each row is purged with immediate set to true, and
		// an empty table purges nothing.
		for(ValueCollection valueCollection : propertiesToPurge.getRows())
			valueStreamThing.purgeBetween(this.getName(), ((IPrimitiveType) valueCollection.get("propertyName")).getStringValue(), startDate, endDate, true);
	} 

	// Queries all query properties of this thing and records timing and row count under
	// "QueryPropertyHistory".
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryPropertyHistory", description = "Queries the value stream entries for logged property value along with filter and sort criteria and normalizes the data set to display result for a given time range", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE")
	public InfoTable QueryPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
										  @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
										  @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
										  @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
										  @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// The timer starts before the property collection is built, so that lookup is counted in
		// the metric.
		long timer = System.currentTimeMillis();
		PropertyDefinitionCollection propertyDefinitions = this.getQueryPropertyDefinitionCollection();
		// The untyped history queries pass a null base type and true. The typed variants below
		// pass their own BaseTypes value and false. Keep each pair matched to the service's
		// declared result shape.
		InfoTable result = doQueryPropertyHistory(maxItems, propertyDefinitions, startDate, endDate, oldestFirst, query, null, true);
		// The metric is recorded only after the query returns, so a query that throws adds
		// nothing. The elapsed time covers the property collection lookup as well as the query.
		// For example, a 40 ms query that returns 120 rows adds 40 ms and 120 rows under
		// "QueryPropertyHistory".
		ThingManager.getInstance().incrementMetricValues("QueryPropertyHistory", System.currentTimeMillis() - timer, result.getRowCount());
		return result;
	}
	
	// Queries only the properties named in the given table. Timing and row count are recorded
	// under "QueryNamedPropertyHistory".
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryNamedPropertyHistory", description = "Queries the value stream entries for specified logged property value along with filter and sort criteria and normalizes the data set to display result for a given time range", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE")
	public InfoTable QueryNamedPropertyHistory(@BrilabexServiceParameter(name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames, 
											   @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
											   @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
											   @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
											   @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
											   @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		long timer = System.currentTimeMillis();
		// The property list comes from the EntityList table rather than from all query properties.
		// Apart from that, timing and metrics match QueryPropertyHistory under the
		// "QueryNamedPropertyHistory" key.
		InfoTable result = doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyNames), startDate, endDate, oldestFirst, query, null, true);
		ThingManager.getInstance().incrementMetricValues("QueryNamedPropertyHistory", System.currentTimeMillis() - timer, result.getRowCount());
		return result;
    }
	
	// Queries the history of one named property and returns an IntegerValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryIntegerPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:IntegerValueStream"})
	public InfoTable QueryIntegerPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												 @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												 @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												 @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												 @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// The typed single-property queries record no metric. INTEGER here matches the
		// IntegerValueStream result shape declared above.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.INTEGER, false);
    }
	
	// Queries the history of one named property and returns a LongValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryLongPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:LongValueStream"})
	public InfoTable QueryLongPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
											  @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
											  @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
											  @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
											  @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
											  @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    { 
		// LONG matches the LongValueStream result shape. Like the other typed queries, this
		// records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.LONG, false);
    }
	
	// Queries the history of one named property and returns a NumberValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryNumberPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:NumberValueStream"})
	public InfoTable QueryNumberPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// NUMBER matches the NumberValueStream result shape. Like the other typed queries, this
		// records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.NUMBER, false);
    }
	
	// Queries the history of one named property and returns a BooleanValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})

	@BrilabexServiceDefinition(name = "QueryBooleanPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:BooleanValueStream"})
	public InfoTable QueryBooleanPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												 @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												 @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												 @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												 @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// BOOLEAN matches the BooleanValueStream result shape. Like the other typed queries, this
		// records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.BOOLEAN, false);
    }
	
	// Queries the history of one named property and returns a DateTimeValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryDateTimePropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:DateTimeValueStream"})
	public InfoTable QueryDateTimePropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												  @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												  @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												  @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												  @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												  @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// DATETIME matches the DateTimeValueStream result shape. Like the other typed queries,
		// this records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.DATETIME, false);
    }
}
