/*
 * Exposes alert operations as platform services. Each annotated method unpacks its parameters and
 * hands off to a shared singleton: AlertSummaryManager for current alert state, acknowledgement
 * and deletion, the AlertHistoryManager stream for past alerts, and AlertUtilities for the alert
 * types and configuration shapes that fit a base type. The class keeps no state of its own, and
 * every call reaches the managers through getInstance(). GetAlertConfigurationInfo builds its
 * result by calling two other services of this class, so their parsing rules also decide what it
 * returns.
 */
package com.brilabex.resources.alerts;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.alerts.history.AlertHistoryManager;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryManager;
import com.brilabex.system.subsystems.alerts.utils.AlertUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

@BrilabexExtensionApiClass(
    since = { 6, 6 },
    canInstantiate = true
)
public class AlertServices extends Resource  {

    // Passes the four inputs straight to the summary manager, reordered so that maxItems comes
    // first. The defaults of false and 500 are declared in the parameter aspects, and this method
    // applies no defaults of its own.
    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="QueryAlertSummary", 
        description = "Query the alert summary", 
        category = "Queries"
    )
    @BrilabexServiceResult(
        name = "result",
        description = "Alert Summary",
        baseType = "INFOTABLE",
        aspects = {"dataShape:AlertSummary"}
    )
    public InfoTable QueryAlertSummary(
  
        @BrilabexServiceParameter(
              name="query",
              description = "Query definition",
              baseType = "QUERY"
          ) JSONObject query,

        @BrilabexServiceParameter(
             name="onlyAcknowledged",
             description = "Show only acknowledged alerts",
             baseType = "BOOLEAN",
             aspects={"defaultValue:false"}
       ) Boolean onlyAcknowledged,          
          
        @BrilabexServiceParameter(
              name="onlyUnacknowledged",
              description = "Show only unacknowledged alerts",
              baseType = "BOOLEAN",
              aspects={"defaultValue:false"}
        ) Boolean onlyUnacknowledged,
                
        @BrilabexServiceParameter(
           name="maxItems",
           description = "Maximum number of items to return",
           baseType = "NUMBER",
           aspects={"defaultValue:500"}
       ) Double maxItems) throws Exception {
        return AlertSummaryManager.getInstance().queryEntries(maxItems, onlyAcknowledged, onlyUnacknowledged, query);
    }
    
    // Does the same hand-off as QueryAlertSummary, narrowed by thing name and property. The
    // manager call takes maxItems, name, property, the two flags and then query, which is not the
    // declared parameter order, so a change to either list must keep the call lined up.
    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="QueryAlertSummaryForThing", 
        description = "Query the alert summary for a specific thing", 
        category = "Queries"
    )
    @BrilabexServiceResult(
        name = "result",
        description = "Alert Summary",
        baseType = "INFOTABLE",
        aspects = {"dataShape:AlertSummary"}
    )
    public InfoTable QueryAlertSummaryForThing(
      @BrilabexServiceParameter(
              name="name",
              description = "Thing name",
              baseType = "THINGNAME",
              aspects = { }) String name,
  
        @BrilabexServiceParameter(
             name="onlyAcknowledged",
             description = "Show only acknowledged alerts",
             baseType = "BOOLEAN",
             aspects={"defaultValue:false"}
       ) Boolean onlyAcknowledged,          
          
        @BrilabexServiceParameter(
              name="onlyUnacknowledged",
              description = "Show only unacknowledged alerts",
              baseType = "BOOLEAN",
              aspects={"defaultValue:false"}
        ) Boolean onlyUnacknowledged,
                
      @BrilabexServiceParameter(
               name="query",
               description = "Query definition",
               baseType = "QUERY"
       ) JSONObject query,

      @BrilabexServiceParameter(
              name="property",
              description = "Property name",
              baseType = "STRING",
              aspects = { }
      ) String property,

                
        @BrilabexServiceParameter(
           name="maxItems",
           description = "Maximum number of items to return",
           baseType = "NUMBER",
           aspects={"defaultValue:500"}
       ) Double maxItems) throws Exception {
        
        return AlertSummaryManager.getInstance().queryThingPropertyEntries(maxItems, name, property, onlyAcknowledged, onlyUnacknowledged, query);
    }

    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="GetAlertConfigurationForBaseType", 
        description = "Get the appropriate alert configuration DataShape for a given base type", 
        category = "Alerts"
    )
    @BrilabexServiceResult(
        name = "result",
        description = "Alert Summary",
        baseType = "INFOTABLE"
    )
    public InfoTable GetAlertConfigurationForBaseType(
        @BrilabexServiceParameter(
            name="baseType",
            description = "Base type",
            baseType = "BASETYPENAME",
            aspects = { }
        ) String baseType,
        @BrilabexServiceParameter(
              name="alertType",
              description = "Alert type",
              baseType = "STRING",
              aspects = { }
          ) String alertType) throws Exception {

      // These starting values never reach the utility call. Each one is either replaced by a
      // successful parse or the method throws first.
      BaseTypes actualBaseType = BaseTypes.NOTHING;
      AlertTypes.AlertType actualAlertType = AlertTypes.AlertType.Unknown;
      try {
          // Enum valueOf needs the exact constant name. Any parse failure is rethrown as a plain
          // Exception that names the input; for example, baseType "FOO" gives "Invalid Base Type:
          // [FOO]".
          actualBaseType = BaseTypes.valueOf(baseType);
      } catch (Exception eParse) {
          throw new Exception("Invalid Base Type: [" + baseType + "]");
      }
      try {
          // The alert type is parsed only after the base type has passed. If both names are bad,
          // only the base type error is reported.
          actualAlertType = AlertTypes.AlertType.valueOf(alertType);
      } catch (Exception eParse) {
          throw new Exception("Invalid Alert Type: [" + alertType + "]");
      }
      
      return AlertUtilities.getDefaultConfigurationForBaseType(actualBaseType, actualAlertType);
    }
    
    @BrilabexExtensionApiMethod(
          since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="GetAlertTypesForBaseType", 
        description = "Get the appropriate alert types given base type", 
        category = "Alerts"
    )
    @BrilabexServiceResult(
        name = "result",
        description = "Alert Summary",
        baseType = "INFOTABLE",
        aspects = { "dataShape:EntityList" }
    )
    public InfoTable GetAlertTypesForBaseType(
        @BrilabexServiceParameter(
            name="baseType",
            description = "Base type",
            baseType = "BASETYPENAME",
            aspects = { }
        ) String baseType) throws Exception {

      // Unlike GetAlertConfigurationForBaseType, a bad name is not reported here. The parse
      // failure is swallowed, and the lookup runs with BaseTypes.NOTHING, so callers get whatever
      // alert types that value yields instead of an error.
      BaseTypes actualBaseType = BaseTypes.NOTHING;
      try {
          actualBaseType = BaseTypes.valueOf(baseType);
      } catch (Exception ignored) {}
      
      return AlertUtilities.getAlertTypesForBaseType(actualBaseType);
    }
    
 
    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="GetAlertConfigurationInfo", 
        description = "Get the all the appropriate alert information for all the property definition base types", 
        category = "Alerts"
    )
    @BrilabexServiceResult(
        name = "result",
        description = "Alert Configureation Summary",
        baseType = "INFOTABLE"
    )
    public InfoTable GetAlertConfigurationInfo() throws Exception {

      // Builds a two-level table with one row per property base type. Each row holds the base type
      // name and a nested table with one row per alert type and its configuration table.
      List<String> propertyBaseTypes = BaseTypes.GetPropertyDefinitionBaseTypeList();
      // Starts with no fields. The first base type's toInfoTable call below defines the columns,
      // and hasField("baseType") tells the loop whether that has happened yet.
      InfoTable it = new InfoTable();
      for (String baseType : propertyBaseTypes) {
        ValueCollection values = new ValueCollection();
        values.put("baseType", new StringPrimitive(baseType));

        // Goes through this class's own service, so an unparseable base type name is treated as
        // NOTHING here as well. The alert type names are read from the "name" column of its rows.
        InfoTable alertTypes = GetAlertTypesForBaseType(baseType);
        InfoTable configs = new InfoTable();
        for (int x=0; x < alertTypes.getLength(); x++) {
          String alertType = alertTypes.getRow(x).getStringValue("name");
          ValueCollection alertConfigurations = new ValueCollection();
          alertConfigurations.put("alertType", new StringPrimitive(alertType));
          
          // This call parses both names strictly. If it receives an alert type name that
          // AlertType.valueOf does not accept, it throws and the whole build stops.
          InfoTable alertTypeConfiguration = this.GetAlertConfigurationForBaseType(baseType, alertType);
          alertConfigurations.put("alertConfiguration", new InfoTablePrimitive(alertTypeConfiguration));
          // Uses the same first-row pattern as the outer table: the first alert type creates
          // configs with its columns, and later ones are appended. A base type with no alert types
          // keeps the empty, field-less table created above.
          if (!configs.hasField("alertType")) {
            configs = alertConfigurations.toInfoTable();
          } else {
            configs.addRow(alertConfigurations);
          }
        }
        values.put("alertTypes", new InfoTablePrimitive(configs));
        
        // The first base type turns its values into the outer table, and each later base type is
        // appended as a row in that structure.
        if (!it.hasField("baseType")) {
          it = values.toInfoTable("");
        } else {
          it.addRow(values);
        }
      }
      return it;
    }

    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="QueryAlertHistory", 
        description = "Query the alert history", 
        category = "Queries"
    )
    @BrilabexServiceResult(
        name = "result",
        description = "Alert History",
        baseType = "INFOTABLE",
        aspects = { "dataShape:AlertHistory", "isStreamEntry:true" }
    )
    public InfoTable QueryAlertHistory(
  
        @BrilabexServiceParameter(
              name="name",
              description = "Thing name",
              baseType = "THINGNAME",
              aspects = { }
          ) String name,

      @BrilabexServiceParameter(
             name="startDate",
             description = "Start time",
             baseType = "DATETIME"
       ) DateTime startDate,          
          
      @BrilabexServiceParameter(
              name="endDate",
              description = "End time",
              baseType = "DATETIME"
        ) DateTime endDate,
        
      @BrilabexServiceParameter(
              name="oldestFirst",
              description = "Search/sort from oldest to newest",
              baseType = "BOOLEAN"
        ) Boolean oldestFirst,                
                
                
        @BrilabexServiceParameter(
              name="query",
              description = "Query definition",
              baseType = "QUERY"
          ) JSONObject query,
                
        @BrilabexServiceParameter(
           name="maxItems",
           description = "Maximum number of items to return",
           baseType = "NUMBER",
           aspects={"defaultValue:500"}
       ) Double maxItems) throws Exception {
      // Queries the history stream with the thing name, date range, sort direction, query and cap.
      // The final flag is read from the summary manager's isFiltered(), so history filtering
      // follows the summary manager's current setting at call time.
      return AlertHistoryManager.getInstance().getAlertHistoryStream().queryFilteredStreamEntriesWithData(maxItems, name, null, null, startDate, endDate, oldestFirst, query, AlertSummaryManager.getInstance().isFiltered());
    }

    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="PurgeAlertHistory", 
        description = "Purge the alert history", 
        category = "Maintenance"
    )
    public void PurgeAlertHistory(        
        @BrilabexServiceParameter(
              name="startDate",
              description = "Start time",
              baseType = "DATETIME"
      ) DateTime startDate,
      @BrilabexServiceParameter(
              name="endDate",
              description = "End time",
              baseType = "DATETIME"
        ) DateTime endDate) throws Exception {
      // Deletes history entries in the given date range by delegating to the history stream's
      // purge, always with false as the third argument.
      AlertHistoryManager.getInstance().getAlertHistoryStream().PurgeStreamEntries(startDate, endDate, false);
    }

    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="AcknowledgeAlert", 
        description = "Acknowledge an active alert", 
        category = "Alerts"
    )
    public void AcknowledgeAlert(
        @BrilabexServiceParameter(
          name="source",
          description = "Source thing",
          baseType = "STRING"
        ) String source,

        @BrilabexServiceParameter(
          name="sourceProperty",
          description = "Source property",
          baseType = "STRING"
        ) String sourceProperty,

        @BrilabexServiceParameter(
          name="message",
          description = "Alert message (optional)",
          baseType = "STRING"
        ) String message) throws Exception {
      // Identifies the alert by source thing and property only, using the three-argument
      // acknowledgeAlert overload. AcknowledgeAlertFromSummary also passes the alert name.
      AlertSummaryManager.getInstance().acknowledgeAlert(source, sourceProperty, message);
    }
    
    @BrilabexExtensionApiMethod(
            since = { 6, 6}
    )
    @BrilabexServiceDefinition(
        name="AcknowledgeAlertFromSummary", 
        description = "Acknowledge an active alert via a summary record", 
        category = "Alerts"
    )
    public void AcknowledgeAlertFromSummary(
      @BrilabexServiceParameter(
          name="alerts",
          description = "Alerts to acknowledge",
          baseType = "INFOTABLE",
          aspects = { "dataShape:AlertSummary" }
      ) InfoTable alerts,
      @BrilabexServiceParameter(
          name="message",
          description = "Alert message (optional)",
          baseType = "STRING"
       ) String message) throws Exception {
      // Acknowledges alerts row by row, using the source, sourceProperty and name columns of the
      // AlertSummary shape and the same message for every row. An empty table makes no calls. If a
      // call throws, earlier rows stay acknowledged and later rows are not processed.
      for (ValueCollection alert : alerts.getRows()) {
        AlertSummaryManager.getInstance().acknowledgeAlert(alert.getStringValue("source"), alert.getStringValue("sourceProperty"), alert.getStringValue("name"), message); 
      }
    }

    @BrilabexExtensionApiMethod(
            since = { 7, 3}
    )
    @BrilabexServiceDefinition(
        name="DeleteAlertFromSummary", 
        description = "Deletes an alert(s) from the summary record", 
        category = "Alerts"
    )

    public void DeleteAlertFromSummary(
        @BrilabexServiceParameter(
            name="alerts",
            description = "Alerts to delete",
            baseType = "INFOTABLE",
            aspects = { "dataShape:AlertSummary" }
        ) InfoTable alerts) throws Exception {
        // Removes summary entries row by row, keyed by source, sourceProperty and name. An empty
        // table does nothing, and an exception part-way leaves earlier rows already removed.
        for (ValueCollection alert : alerts.getRows()) {
          AlertSummaryManager.getInstance().removeAlertSummaryEntries(alert.getStringValue("source"), alert.getStringValue("sourceProperty"), alert.getStringValue("name"));
      }
    }
}
