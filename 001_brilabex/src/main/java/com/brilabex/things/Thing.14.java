package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.ConfigurationChangeAction;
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
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * These built-in metadata properties are declared non-persistent and read-only. They are local
 * only and are not stored as property values.
 */
@BrilabexPropertyDefinitions(properties = 
{
    @BrilabexPropertyDefinition(name="name",         description="Thing name",         baseType = "STRING",       category="Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
    @BrilabexPropertyDefinition(name="description",  description="Thing description",  baseType = "STRING",       category="Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
    @BrilabexPropertyDefinition(name="thingTemplate",description="Thing Template",     baseType = "THINGTEMPLATENAME", category="Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
    @BrilabexPropertyDefinition(name="tags",         description="Thing Tags",         baseType = "TAGS",         category="Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" })
})
@BrilabexEventDefinitions(events = {
    @BrilabexEventDefinition(name="DataChange", description="Data change event", dataShape="DataChangeEvent", category="Data", isInvocable=false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name="HistoricalDataLogged", description="Historical Data Logged event", dataShape="HistoricalDataLoggedEvent", category="Data", isInvocable=false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name="AnyDataChange", description="Data change event for any property", dataShape="AnyDataChangeEvent", category="Data", isInvocable=false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name="ThingStart", description="Thing start event", dataShape="ThingStartEvent", category="Lifecycle", isInvocable=false, isPropertyEvent = false, isLocalOnly = true, aspects = { "auditCategoryKey:audit.AuditCategory.Lifecycle" } ),
    @BrilabexEventDefinition(name="Alert", description="Alert event", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name="AlertReset", description="Alert reset event", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name="AlertAck", description="Alert acknowledge event", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent = true, isLocalOnly = true),        
    @BrilabexEventDefinition(name="AnyAlert", description="Alert event for any property", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent = false, isLocalOnly = true),        
    @BrilabexEventDefinition(name="AnyAlertReset", description="Alert reset event for any property", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name="AnyAlertAck", description="Alert acknowledge event for any property", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name="AnyAnomalyMonitorStatus", description="Anomaly Monitor Status event for any property", dataShape="AnyAnomalyMonitorStatusEvent", category="Data", isInvocable=false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name="AnomalyMonitorStatus", description="Anomaly Monitor Status", dataShape="AnomalyMonitorStatusEvent", category="Data", isInvocable=false, isPropertyEvent = true, isLocalOnly = true),
})
@BrilabexHandlerDefinitions(handlers = 
{
    @BrilabexHandlerDefinition(name="Script",       description="Script handler",       className="com.brilabex.dsl.DSLServiceHandler", isUserDefinable=true),
    @BrilabexHandlerDefinition(name="Reflection",   description="Reflection handler",   className="com.brilabex.handlers.ReflectionServiceHandler", isUserDefinable=false),
    @BrilabexHandlerDefinition(name="Extension",    description="Extension handler",    className="com.brilabex.handlers.ExtensionServiceHandler", isUserDefinable=false),
    @BrilabexHandlerDefinition(name="Workflow",     description="Workflow handler",     className="com.brilabex.handlers.WorkflowServiceHandler", isUserDefinable=true)    
})
@BrilabexServiceMappings(
    mappings = { 
        @BrilabexServiceMapping(name = "PropertyHistory", description="Mapped services for property history", listService = "QueryPropertyHistory")
    }
)
@BrilabexExtensionApiClass(since = { 6, 6 }, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity
{    
	@BrilabexExtensionApiMethod(since = { 6, 6 })	
	@BrilabexServiceDefinition(isLocalOnly = true, name="GetAlertSummary", description="Get alert summary status", category="Alerts")
	@BrilabexServiceResult(name="Status", description="Alert status", baseType="INFOTABLE", aspects = { "dataShape:AlertSummary" })
    public InfoTable GetAlertSummary( @BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean onlyAcknowledged,
                                      @BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean onlyUnacknowledged,
                                      @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = { "defaultValue:500" }) Double maxItems) throws Exception
    {
        // Entries are filtered by this thing's name. The acknowledged flags are passed as given,
        // so setting both to true is left to the summary manager to resolve.
        return AlertSummaryManager.getInstance().queryThingEntries(maxItems, getName(), onlyAcknowledged, onlyUnacknowledged, null);
    }  
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })	
	@BrilabexServiceDefinition(isLocalOnly = true, name="GetAlertSummaryForProperty", description="Get alert summary for a property", category="Alerts")
	@BrilabexServiceResult(name="AlertSummary", description="Alert summary", baseType="INFOTABLE", aspects = { "dataShape:PropertyAlertSummary" })    	                  
    public InfoTable GetAlertSummaryForProperty( @BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
                                                 @BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean onlyAcknowledged,
                                                 @BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean onlyUnacknowledged,
                                                 @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = { "defaultValue:500" }) Double maxItems) throws Exception
    {
    	// Uses the instance property definition, so a property that exists only on the effective
    	// shape is reported as not found here.
    	PropertyDefinition propertyDefinition = getInstancePropertyDefinition(property);
        if (propertyDefinition == null)
            throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        ValueCollection vc = new ValueCollection();
        vc.put("name", new StringPrimitive(property));
        vc.put("description", new StringPrimitive(propertyDefinition.getDescription()));
        // maxItems goes to the summary manager unchanged. The service aspect defaults it to 500,
        // but a direct Java caller may pass null. The trailing null is passed for the last
        // parameter.
        InfoTable myAlerts = AlertSummaryManager.getInstance().queryThingPropertyEntries(maxItems, getName(), property, onlyAcknowledged, onlyUnacknowledged, null); 
        // source and sourceProperty are dropped from the nested table because the outer row
        // already names the property and the thing is the caller. They must be removed before the
        // table is wrapped in the row below.
        myAlerts.RemoveField("source");
        myAlerts.RemoveField("sourceProperty");
        vc.put("summary", new InfoTablePrimitive(myAlerts));
        // The result always has exactly one row holding name, description and the nested summary
        // table, even when no alerts match.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("PropertyAlertSummary");
        result.addRow(vc);
        return result;
    }
	
	// Non-persistent changes affect the running thing only. The persistent flag is passed through
	// to AlertDefinitionHelper for every alert.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="DisableAllAlerts", description="Disable all alerts for a thing", category="Alerts")    
    public void DisableAllAlerts(@BrilabexServiceParameter(name="persistent", description="Persist this change", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception
    {
        boolean updated = false;
        for (String propertyName : getAlerts().keySet())
        {
            // The call must stay the left operand of &&. If the test were written as !updated &&
            // ..., then after the first property returned true, the call would be skipped and the
            // remaining properties would keep their old state.
            if (enableOrDisableAlertsForProperty(propertyName, null, persistent, false) && !updated)
                updated = true;
        }
        
        // Properties are taken from getAlerts(), so each one is expected to exist. A property
        // missing from the thing would throw NOT_FOUND and stop the loop, leaving earlier
        // properties already changed.
        if (updated)
        {
            // The change history gets one entry per service call, and only if at least one
            // property had an alert list. A thing with no alerts records nothing.
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "DisableAllAlerts", DateTime.now());
        }
    }
    
	// Mirrors DisableAllAlerts, with the value flipped to true.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="EnableAllAlerts", description="Enable all alerts for a thing", category="Alerts")
    public void EnableAllAlerts(@BrilabexServiceParameter(name="persistent", description="Persist this change", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception
    {
    	boolean updated = false;
        for (String propertyName : getAlerts().keySet())
        {
            // Same ordering rule as in DisableAllAlerts: the call comes first so that every
            // property is enabled, not just the ones up to the first that reports a change.
            if (enableOrDisableAlertsForProperty(propertyName, null, persistent, true) && !updated)
                updated = true;
        }
        
        if (updated)
        {
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "EnableAllAlerts", DateTime.now());
        }
    }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="DisableAlertsForProperty", description="Disable alert(s) for a property. Specify alertName for a specific property alert; otherwise, all alerts are disabled.", category="Alerts")
    public void DisableAlertsForProperty( @BrilabexServiceParameter(name="property",  description="Property name", baseType="STRING") String property,
                                          @BrilabexServiceParameter(name="alertName", description="Alert name", baseType="STRING") String alertName,
                                          @BrilabexServiceParameter(name="persistent", description="Persist this change", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent ) throws Exception
    {
        // History is written only when the property has an alert list. With a null alertName,
        // String.format prints "null" in the message.
        if (enableOrDisableAlertsForProperty(property, alertName, persistent, false))
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("DisableAlertsForProperty : [property: %s, alertName: %s]", property, alertName), DateTime.now());
    }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="EnableAlertsForProperty", description="Enable alert(s) for a property. Specify alertName for a specific property alert; otherwise, all alerts are enabled.", category="Alerts")
    public void EnableAlertsForProperty( @BrilabexServiceParameter(name="property",  description="Property name", baseType="STRING") String property,
                                          @BrilabexServiceParameter(name="alertName", description="Alert name", baseType="STRING") String alertName,
                                          @BrilabexServiceParameter(name="persistent", description="Persist this change", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent ) throws Exception
    {
        if (enableOrDisableAlertsForProperty(property, alertName, persistent, true))
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("EnableAlertsForProperty : [property: %s, alertName: %s]", property, alertName), DateTime.now());
    }
    
    // Returns true whenever the property has an alert list, even if that list is empty and nothing
    // was touched. Returns false only when there is no list. A missing property throws NOT_FOUND
    // before alerts are looked at. A null or empty alertName means every alert of the property.
    private boolean enableOrDisableAlertsForProperty(String property, String alertName, Boolean persistent, Boolean value) throws Exception
    {
        // Verify property exists
        if (!hasProperty(property))
            throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        // Validate alert name (if specified)
        AlertList alerts = getAlertsForProperty(property);
        if (alerts != null)
        {
            // An empty string is treated the same as null, so "" applies the change to every alert
            // of the property.
            if (StringUtilities.isNullOrEmpty(alertName))
            {
                // Enable or disable all alerts of the property
                for (Alert alert : alerts.values())
                    enableOrDisableAlertImpl(property, alert.getAlertName(), persistent, value);
            }
            else
            {
                // This lookup only validates the name. The Alert object is not used further, and
                // the implementation receives the name again.
                Alert alert = alerts.get(alertName);
                if (alert == null)
                    throw new InvalidRequestException("Alert [" + alertName + "] not found for property [" + property + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                
                enableOrDisableAlertImpl(property, alertName, persistent, value);
            }
        
            return true;
        }
        else
        {
            // The property has no alerts, so there is nothing to modify
            return false;
        }
    }
    
    // The order matters. The enabled flag is set first, and the definition handed to AlertManager
    // is fetched afterwards, so the manager sees whatever setAlertEnabled changed. The anomaly
    // watcher is refreshed last, from that same configuration.
    private void enableOrDisableAlertImpl(String property, String alertName, Boolean persistent, Boolean value) throws Exception
    {
        AlertDefinitionHelper.setAlertEnabled(this, property, alertName, value, persistent);
        AlertManager.getInstance().updateAlert(this, property, getAlertConfigurations().getAlertDefinition(property, alertName));
        updateAnomalyWatcher(property, alertName);
    }
    
    private void updateAnomalyWatcher(String property, String alertName)
    {
        // Callers reach this only after the property and alert name were checked against the
        // property's alert list, so a definition is expected here. Its alert type is dereferenced
        // without a null check.
        AlertDefinition alertDefinition = getAlertConfigurations().getAlertDefinition(property, alertName);
        // Only Anomaly-type alerts have a watcher. Enabling or disabling any other type leaves the
        // anomaly monitor untouched.
        if (alertDefinition.getAlertType().equals(AlertTypes.AlertType.Anomaly))
        {
            // Create/Update anomaly watcher
            AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor().createOrUpdateAnomalyWatcher(this, property, alertDefinition, ContextType.NONE);
        }
    }
    
    public boolean hasEffectiveAlertDefinition(String property, String alertName)
    {
        // Convenience check. Lookup and inheritance resolution are done by
        // AlertDefinitionHelper.getEffectiveAlertDefinition.
        return getEffectiveAlertDefinition(property, alertName) != null;
    }
    
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public AlertDefinition getEffectiveAlertDefinition(String property, String alertName)
    {
        // Resolves against the thing's effective configuration, not just the alerts defined on
        // this instance.
        return AlertDefinitionHelper.getEffectiveAlertDefinition(this, property, alertName);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="GetPropertyLogging", description="Get property logging status for a specific property", category="DataLogging")    
    @BrilabexServiceResult(name="status", description="Property logging status", baseType="BOOLEAN")    
    public Boolean GetPropertyLogging(@BrilabexServiceParameter(name="propertyName", description="Property name", baseType="STRING") String propertyName) throws Exception
    {
        // Lookup and error handling for an unknown property are left to ShapeHelper.
        return ShapeHelper.GetPropertyLogging(this, propertyName);
    }
    
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="SetPropertyLogging", description="Set property logging status for a specific property", category="DataLogging")    
    public void SetPropertyLogging(@BrilabexServiceParameter(name="propertyName", description="Property name", baseType="STRING") String propertyName, @BrilabexServiceParameter(name="enabled", description="Enable/disable logging", baseType="BOOLEAN") Boolean enabled) throws Exception
    {
        ShapeHelper.SetPropertyLogging(this, propertyName, enabled);
        // The change history is recorded on every call, even when the logging flag already had the
        // requested value.
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetPropertyLogging : [%s]", propertyName), DateTime.now());
    }
    
    @BrilabexExtensionApiMethod(since = { 8, 5 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="SetUnitsForNumericPropertyDefinition", description="Set the additional information for units for a specific Long, Integer, or Number property.", category="Metadata")    
    public void SetUnitsForNumericPropertyDefinition(@BrilabexServiceParameter(name="propertyName",  description="Property name", baseType="STRING") String propertyName,
                                                     @BrilabexServiceParameter(name="units", description="Units (eg. lbs, F, inches, etc.) associated with input. For information only.", baseType="STRING") String units) throws Exception
    {
        // Unlike SetPropertyLogging, no change-history entry is written for a units change.
        ShapeHelper.setUnitsForNumericPropertyDefinition(this, propertyName, units);
    }
    
    @BrilabexExtensionApiMethod(since = { 7, 2, 2 })
    @BrilabexServiceDefinition(category="DataLogging",description="Get the logging status of a specific property from the effective Thing shape",isLocalOnly=true,name="GetEffectivePropertyLogging")
    @BrilabexServiceResult(baseType="BOOLEAN",description="Effective property logging status",name="status")
    public Boolean GetEffectivePropertyLogging(@BrilabexServiceParameter(name="propertyName",description="Property name to look up on the effective shape for its logging status",baseType="STRING") String propertyName) throws InvalidRequestException
    {
    	// Reads the effective shape, so properties inherited from templates and shapes count. A
    	// missing property is a NOT_FOUND error rather than false.
    	PropertyDefinition propDef = getEffectivePropertyDefinition(propertyName);
    	if (propDef != null)
    		return propDef.isLogged();
    	else
    		throw new InvalidRequestException("Property [" + propertyName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }
    
    //--- Deprecated Metadata Services ----------
    
    @BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = { 8, 0 })
    @Deprecated
    public void AddPropertyDefinition (String name, String description, String type, String category, String dataShape, 
        Boolean readOnly, Boolean persistent, Boolean logged, String dataChangeType, Double dataChangeThreshold, 
        Boolean remote, String remotePropertyName, Integer timeout, String pushType, Double pushThreshold, String defaultValue) throws Exception
    {
        // The oldest overload delegates with a null remoteBindingAspects, so both deprecated forms
        // go through the same path.
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, dataChangeType, 
            dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, null);
    }
    
    @BrilabexExtensionApiMethod(since = {8,0}, deprecatedSince = { 9, 3 })
    @Deprecated
    public void AddPropertyDefinition (String name, String description, String type, String category, String dataShape, Boolean readOnly, Boolean persistent, Boolean logged, String dataChangeType, 
        Double dataChangeThreshold, Boolean remote, String remotePropertyName, Integer timeout, String pushType, Double pushThreshold, String defaultValue, JSONObject remoteBindingAspects) throws Exception
    {
        // Passes false for the extra Boolean parameter that the next overload takes after logged.
        // All other arguments are forwarded in their original order.
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, false, dataChangeType, dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, remoteBindingAspects);
    }
}
