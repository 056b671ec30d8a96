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
import com.brilabex.system.subsystems.alerts.history.AlertHistoryManager;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.Vec2;
import com.brilabex.types.primitives.structs.Vec3;
import com.brilabex.types.primitives.structs.Vec4;
import java.util.HashSet;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base entity for things. The annotations here declare the built-in metadata properties (name,
 * description, thingTemplate, tags), which are read-only, not persisted and local only. They also
 * declare the data, lifecycle, alert and anomaly events and the service handlers a thing exposes.
 * Every service below is declared local only.
 */
@BrilabexPropertyDefinitions(properties = {
@BrilabexPropertyDefinition(name ="name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
@BrilabexPropertyDefinition(name ="description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
@BrilabexPropertyDefinition(name ="thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
@BrilabexPropertyDefinition(name ="tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})})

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
@BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)})

@BrilabexHandlerDefinitions(handlers = {
@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")})

@BrilabexServiceMappings(mappings = {
@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")})

@BrilabexExtensionApiClass(since = {6,6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider,
        IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor,
        IHierarchicalEntity {

    // The typed getters share one pattern: fetch the value as the named base type, then cast it to
    // the matching Java type. If the stored object is not that Java type, the cast throws
    // ClassCastException rather than converting.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetDateTimePropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "DATETIME")
    public DateTime GetDateTimePropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        // The base type passed here and the cast target must stay paired; changing one without the
        // other breaks the cast.
        return (DateTime) getPropertyValue(propertyName, BaseTypes.DATETIME);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetStringPropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "STRING")
    public String GetStringPropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (String) getPropertyValue(propertyName, BaseTypes.STRING);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetVec2PropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "VEC2")
    public Vec2 GetVec2PropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (Vec2) getPropertyValue(propertyName, BaseTypes.VEC2);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetVec3PropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "VEC3")
    public Vec3 GetVec3PropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (Vec3) getPropertyValue(propertyName, BaseTypes.VEC3);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetVec4PropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "VEC4")
    public Vec4 GetVec4PropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (Vec4) getPropertyValue(propertyName, BaseTypes.VEC4);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetThingCodePropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "THINGCODE")
    public ThingCode GetThingCodePropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (ThingCode) getPropertyValue(propertyName, BaseTypes.THINGCODE);
    }

    // IMAGE values come back as a raw byte array, so callers receive the bytes themselves and not
    // an encoded string.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetImagePropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "IMAGE")
    public byte[] GetImagePropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (byte[]) getPropertyValue(propertyName, BaseTypes.IMAGE);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValues", description = "Get the current property values for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    public InfoTable GetPropertyValues() throws Exception {
        // Returns all current values as one row, with one field per property.
        return this.getPropertyValuesAsInfoTable();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValuesAsMultiRowTable", description = "Get the current property values for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    public InfoTable GetPropertyValuesAsMultiRowTable() throws Exception {
        // Multi-row variant of GetPropertyValues, built by a separate helper.
        return this.getPropertyValuesAsVariantInfoTable();
    }

    // Writes property values from the first row of the table. Any later rows are ignored.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetPropertyValues", description = "Get a subset of the current property values for this thing", category = "Properties")
    public void SetPropertyValues(
            @BrilabexServiceParameter(name = "values", description = "Property values", baseType = "INFOTABLE") InfoTable values
    ) throws Exception {
        // A null or empty table is a no-op and never throws.
        if(values != null && values.getRowCount() > 0) {
            ValueCollection actualValues = values.getFirstRow();
            // The existence check runs per name inside the loop. Properties visited before an
            // unknown name have already been written when the exception is thrown, and the order
            // follows the row's key set.
            for (String name : actualValues.keySet()) {
                if (!this.hasProperty(name)) {
                    // Unknown names are rejected with a not-found status rather than skipped.
                    throw new InvalidRequestException("Property [" + name + "] does not exist on Thing [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }
                IPrimitiveType value = actualValues.getPrimitive(name);
                // A null field leaves that property unchanged, so a null value cannot be written
                // through this service.
                if (value != null) {
                    setPropertyValue(name, value);
                }
            }
        }
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedPropertyValues", description = "Gets the current values of the specified properties.", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "A non-null InfoTable containing one row, where each field name corresponds to a property name specified in \"propertyNames\", and each field value is the current value of that corresponding property", baseType = "INFOTABLE")
    public InfoTable GetNamedPropertyValues(
            @BrilabexServiceParameter(name = "propertyNames", description = "An InfoTable, described by the \"EntityList\" DataShape, identifying the properties whose current values are to be returned", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
    ) throws Exception {
        // Names go into a set, so a name listed twice is queried once and the input order is not
        // kept.
        HashSet<String> names = new HashSet<>();
        // A null table yields an empty name set instead of an error.
        if(propertyNames != null) {
            for(ValueCollection row : propertyNames.getRows()) {
                // Each row is read by its "name" field, which matches the EntityList data shape
                // declared on the parameter.
                names.add(row.getStringValue("name"));
            }
        }
        return this.getNamedPropertyValuesAsInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedProperties", description = "Gets the current values of the specified properties.", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "A non-null InfoTable containing one row, where each field name corresponds to a property name specified in \"propertyNames\", and each field value is the current value of that corresponding property", baseType = "INFOTABLE")
    public InfoTable GetNamedProperties(
            @BrilabexServiceParameter(name = "propertyNames", description = "A JSON object containing an \"items\" key whose value is an array of property names whose current values are to be returned", baseType = "JSON") JSONObject propertyNames
    ) throws Exception {
        // Same contract as GetNamedPropertyValues, but the names come from a JSON array instead of
        // an InfoTable.
        HashSet<String> names = new HashSet<>();
        if(propertyNames != null) {
            // With org.json, a non-null object without an "items" array makes getJSONArray throw
            // JSONException. Only a null object falls back to the empty set.
            JSONArray jsonArray = propertyNames.getJSONArray("items");
            // Example: {"items":["a","b","a"]} gives nNames = 3 but a set of two names.
            int nNames = jsonArray.length();
            for(int i = 0; i < nNames; i++) {
                names.add(jsonArray.getString(i));
            }
        }
        return this.getNamedPropertyValuesAsInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    public InfoTable GetPropertyValuesVTQ() throws Exception {
        // Same as GetPropertyValues, but each property is reported as value, time and quality.
        return this.getPropertyValuesAsVTQInfoTable();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE", aspects = {"isMultiRow: false"})
    public InfoTable GetNamedPropertyValuesVTQ(
            @BrilabexServiceParameter(name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
    ) throws Exception {
        // Builds the name set the same way as GetNamedPropertyValues: a null table yields no names
        // and duplicates collapse.
        HashSet<String> names = new HashSet<>();
        if(propertyNames != null) {
            for(ValueCollection row : propertyNames.getRows()) {
                names.add(row.getStringValue("name"));
            }
        }
        return this.getNamedPropertyValuesAsVTQInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValuesVTQA", description = "Get the current property values (VTQ) and the highest alert for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values VTQA", baseType = "INFOTABLE", aspects = {"isMultiRow: false"})
    public InfoTable GetPropertyValuesVTQA() throws Exception {
        // Adds the highest alert to the value, time and quality data for each property.
        return this.getPropertyValuesVTQAAsInfoTable();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedPropertyValuesVTQA", description = "Get a subset of the current property values (VTQ) and the highest alert for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values VTQA", baseType = "INFOTABLE", aspects = {"isMultiRow: false"})
    public InfoTable GetNamedPropertyValuesVTQA(
            @BrilabexServiceParameter(name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
    ) throws Exception {
        // The name set is built the same way as the other EntityList-based getters.
        HashSet<String> names = new HashSet<>();
        if(propertyNames != null) {
            for(ValueCollection row : propertyNames.getRows()) {
                names.add(row.getStringValue("name"));
            }
        }
        return this.getNamedPropertyValuesVTQAAsInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "QueryAlertSummary", description = "Query the alert summary", category = "Alerts")
    @BrilabexServiceResult(name = "result", description = "Alert Summary", baseType = "INFOTABLE", aspects = {"dataShape:AlertSummary"})
    public InfoTable QueryAlertSummary(
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "onlyAcknowledged", description = "Show only acknowledged alerts", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
            @BrilabexServiceParameter(name = "onlyUnacknowledged", description = "Show only unacknowledged alerts", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems
    ) throws Exception {
        // Results are scoped to this thing by its name. The remaining arguments are passed through
        // unchanged, so any null flags or a null maxItems reach the summary manager as they are.
        return AlertSummaryManager.getInstance().queryThingEntries(maxItems, getName(), onlyAcknowledged, onlyUnacknowledged, query);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "QueryAlertHistory", description = "Query the alert history", category = "Alerts")
    @BrilabexServiceResult(name = "result", description = "Alert History", baseType = "INFOTABLE", aspects = {"dataShape:AlertHistory", "isStreamEntry:true"})
    public InfoTable QueryAlertHistory(
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems
    ) throws Exception {
        // A missing oldestFirst is treated as newest first. The other arguments, including null
        // dates and a null maxItems, are passed through unchanged.
        if(oldestFirst == null) oldestFirst = false;
        // This queries the shared alert history stream, filtered to this thing's name.
        return AlertHistoryManager.getInstance().getAlertHistoryStream().QueryStreamEntriesWithData(maxItems, getName(), null, null, startDate, endDate, oldestFirst, query);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AcknowledgeAllAlerts", description = "Acknowledge all active alerts", category = "Alerts")
    public void AcknowledgeAllAlerts(
            @BrilabexServiceParameter(name = "message", description = "Message (optional)", baseType = "STRING") String message
    ) throws Exception {
        // Acknowledges every active alert on this thing. The message is optional and is passed
        // through as given.
        acknowledgeAllAlerts(message);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AcknowledgeAlert", description = "Acknowledge an active alert", category = "Alerts")
    public void AcknowledgeAlert(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "message", description = "Message (optional)", baseType = "STRING") String message
    ) throws Exception {
        // Acknowledges the active alert on the named property, with the optional message passed
        // through as given.
        acknowledgeAlertByProperty(property, message);
    }
}
