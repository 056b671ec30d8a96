package com.brilabex.things;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.ConfigurationChangeAction;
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
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import org.joda.time.DateTime;

/**
 * The four metadata properties are local only, not persistent and read-only, so their values are
 * never stored with the thing and cannot be written through it. Events marked isPropertyEvent are
 * raised per property, while the Any variants have it false and cover every property. No event
 * here is invocable. Alert, AlertReset, AlertAck and their Any variants all share the AlertEvent
 * data shape, so a change to that shape affects all six. Handler classes are named as strings, so
 * renaming one of those classes needs a matching edit here, since nothing links them when
 * compiling.
 */
@BrilabexPropertyDefinitions(
    properties = {
        @BrilabexPropertyDefinition(
            name = "name", 
            description = "Thing name", 
            baseType = "STRING", 
            category = "Metadata", 
            isLocalOnly = true, aspects = {"isPersistent:false","isReadOnly:true","isBuiltIn:true"}  
        ),
        @BrilabexPropertyDefinition(
            name = "description", 
            description = "Thing description", 
            baseType = "STRING", 
            category = "Metadata", 
            isLocalOnly = true,            
            aspects = {"isPersistent:false","isReadOnly:true","isBuiltIn:true"}
        ),    	
        @BrilabexPropertyDefinition(
            name = "thingTemplate", 
            description = "Thing Template", 
            baseType = "THINGTEMPLATENAME", 
            category = "Metadata", 
            isLocalOnly = true,            
            aspects = {"isPersistent:false","isReadOnly:true","isBuiltIn:true"}
        ),
    	@BrilabexPropertyDefinition(
            name = "tags", 
            description = "Thing Tags", 
            baseType = "TAGS", 
            category = "Metadata", 
            isLocalOnly = true,
            aspects = {"isPersistent:false","isReadOnly:true","tagType:ModelTags","isBuiltIn:true"}
    	)
    }
)
@BrilabexEventDefinitions(
    events = {
        @BrilabexEventDefinition(
            name = "DataChange", 
            description = "Data change event", 
            dataShape = "DataChangeEvent", 
            category = "Data", 
            isInvocable = false, 
            isPropertyEvent = true, 
            isLocalOnly = true 
        ),
        @BrilabexEventDefinition(
            name = "HistoricalDataLogged", 
            description = "Historical Data Logged event", 
            dataShape = "HistoricalDataLoggedEvent", 
            category = "Data", 
            isInvocable = false, 
            isPropertyEvent = true, 
            isLocalOnly = true 
        ),
        @BrilabexEventDefinition(
            name = "AnyDataChange", 
            description = "Data change event for any property", 
            dataShape = "AnyDataChangeEvent", 
            category = "Data", 
            isInvocable = false, 
            isPropertyEvent = false, 
            isLocalOnly = true 
        ),
        @BrilabexEventDefinition(
            name = "ThingStart", 
            description = "Thing start event", 
            dataShape = "ThingStartEvent", 
            category = "Lifecycle", 
            isInvocable = false, 
            isPropertyEvent = false, 
            isLocalOnly = true,
            aspects = "auditCategoryKey:audit.AuditCategory.Lifecycle"
        ),
        @BrilabexEventDefinition( 
            name = "Alert", 
            description = "Alert event", 
            dataShape = "AlertEvent", 
            category = "Alerts", 
            isInvocable = false, 
            isPropertyEvent = true, 
            isLocalOnly = true 
        ), 
        @BrilabexEventDefinition( 
            name = "AlertReset", 
            description = "Alert reset event", 
            dataShape = "AlertEvent", 
            category = "Alerts", 
            isInvocable = false, 
            isPropertyEvent = true, 
            isLocalOnly = true 
        ), 
        @BrilabexEventDefinition( 
            name = "AlertAck", 
            description = "Alert acknowledge event", 
            dataShape = "AlertEvent", 
            category = "Alerts", 
            isInvocable = false, 
            isPropertyEvent = true, 
            isLocalOnly = true 
        ),
        @BrilabexEventDefinition( 
            name = "AnyAlert", 
            description = "Alert event for any property", 
            dataShape = "AlertEvent", 
            category = "Alerts", 
            isInvocable = false, 
            isPropertyEvent = false, 
            isLocalOnly = true 
        ),
        @BrilabexEventDefinition( 
            name = "AnyAlertReset", 
            description = "Alert reset event for any property", 
            dataShape = "AlertEvent", 
            category = "Alerts", 
            isInvocable = false, 
            isPropertyEvent = false, 
            isLocalOnly = true 
        ),
        @BrilabexEventDefinition( 
            name = "AnyAlertAck", 
            description = "Alert acknowledge event for any property", 
            dataShape = "AlertEvent", 
            category = "Alerts", 
            isInvocable = false, 
            isPropertyEvent = false, 
            isLocalOnly = true 
        ),
        @BrilabexEventDefinition(
            name = "AnyAnomalyMonitorStatus",
            description = "Anomaly Monitor Status event for any property",
            dataShape = "AnyAnomalyMonitorStatusEvent",
            category = "Data",
            isInvocable = false,
            isPropertyEvent = false,
            isLocalOnly = true
        ),
        @BrilabexEventDefinition( 
            name = "AnomalyMonitorStatus", 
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
@BrilabexExtensionApiClass(since = {6,6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {
	
	
	// Set a numeric alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "SetNumberAlertParameter", 
	    description = "Set a numeric alert parameter", 
	    category = "Alerts"
	)
	public void SetNumberAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
		@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "NUMBER") Double value,
		@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		// Each setter runs three steps in a fixed order: store the parameter, refresh the anomaly
		// watcher, then record the change. Nothing is caught, so if storing throws, the watcher
		// and the history are left untouched. The defaultValue:false aspect on persistent applies
		// only to service calls; a direct Java call passes its Boolean through unchanged, null
		// included.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, (IPrimitiveType) new NumberPrimitive(value), persistent);
		// This runs only after the new value has been stored, so it always sees the parameter as
		// just set.
		updateAnomalyWatcher(property, alertName);
		// The history entry names the property, alert and new value but not parameterName, so two
		// parameters of one alert give entries that differ only in value. String.format writes a
		// null argument as "null". The timestamp is taken here, after both earlier steps have
		// finished.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetNumberAlertParameter : [property: %s, alert: %s, newValue: %s]", property, alertName, value), DateTime.now());
	}
	
	// Get a numeric alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "GetNumberAlertParameter", 
	    description = "Get a numeric alert parameter", 
	    category = "Alerts"
	)
	@BrilabexServiceResult( 
	    name = "value", 
	    description = "Alert parameter value", 
	    baseType = "NUMBER"
	)
	public Double GetNumberAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
		// The attribute is read from the effective alert definition in the NUMBER base type. The
		// cast assumes that type yields a Double and throws ClassCastException if it does not. A
		// value stored through SetIntegerAlertParameter would need this cast to succeed on what
		// the NUMBER lookup returns.
		return (Double)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.NUMBER).getValue();
	}
	
	// Set an integer alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "SetIntegerAlertParameter", 
	    description = "Set a numeric alert parameter", 
	    category = "Alerts"
	)
	public void SetIntegerAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
		@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "INTEGER") Integer value,
		@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		// The value is wrapped as an IntegerPrimitive, so the helper receives the INTEGER base
		// type even though the service description says numeric.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, (IPrimitiveType) new IntegerPrimitive(value), persistent);
		// This is only reached if the integer was stored without an exception.
		updateAnomalyWatcher(property, alertName);
		// The logged text uses the Integer's own string form, e.g. newValue: 5.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetIntegerAlertParameter : [property: %s, alert: %s, newValue: %s]", property, alertName, value), DateTime.now());
	}
	
	// Get an integer alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "GetIntegerAlertParameter", 
	    description = "Get a numeric alert parameter", 
	    category = "Alerts"
	)
	@BrilabexServiceResult( 
	    name = "value", 
	    description = "Alert parameter value", 
	    baseType = "INTEGER"
	)
	public Integer GetIntegerAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
		// The cast to Integer depends on the INTEGER base type giving an Integer. Asking for
		// another base type here would change what getValue returns and could make this cast fail.
		return (Integer)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.INTEGER).getValue();
	}
	
	// Get a long alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "GetLongAlertParameter", 
	    description = "Get a long alert parameter", 
	    category = "Alerts"
	)
	@BrilabexServiceResult( 
		name = "value", 
		description = "Alert parameter value", 
		baseType = "LONG"
	)
	public Long GetLongAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
		// This getter uses the LONG base type and casts to Long, so it must stay in step with
		// whatever stored the parameter as LONG. An INTEGER-typed value read here depends on the
		// LONG lookup to give a Long.
		return (Long)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LONG).getValue();
	}
	
	// Set a boolean alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "SetBooleanAlertParameter", 
	    description = "Set a boolean alert parameter", 
	    category = "Alerts"
	)
	public void SetBooleanAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
		@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "BOOLEAN") Boolean value,
		@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		// The value is wrapped as a BooleanPrimitive, so the stored parameter has the BOOLEAN base
		// type.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, (IPrimitiveType) new BooleanPrimitive(value), persistent);
		// This is only reached if the boolean was stored without an exception.
		updateAnomalyWatcher(property, alertName);
		// A Boolean is logged as true or false, or as null when none was passed.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetBooleanAlertParameter : [property: %s, alert: %s, newValue: %s]", property, alertName, value), DateTime.now());
	}
	
	// Get a boolean alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "GetBooleanAlertParameter", 
	    description = "Get a boolean alert parameter", 
	    category = "Alerts"
	)
	@BrilabexServiceResult( 
	    name = "value", 
	    description = "Alert parameter value", 
	    baseType = "BOOLEAN"
	)
	public Boolean GetBooleanAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
		// The cast to Boolean depends on the BOOLEAN lookup giving a Boolean.
		return (Boolean)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.BOOLEAN).getValue();
	}
	
	// Set a date alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "SetDateTimeAlertParameter", 
	    description = "Set a date alert parameter", 
	    category = "Alerts"
	)
	public void SetDateTimeAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
		@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "DATETIME") DateTime value,
		@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		// The Joda DateTime is wrapped as a DatetimePrimitive, so the stored parameter has the
		// DATETIME base type.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, (IPrimitiveType) new DatetimePrimitive(value), persistent);
		// This is only reached if the date was stored without an exception.
		updateAnomalyWatcher(property, alertName);
		// The logged value is the DateTime's toString form, and the entry timestamp is a separate
		// DateTime.now() taken at logging time.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetDateTimeAlertParameter : [property: %s, alert: %s, newValue: %s]", property, alertName, value), DateTime.now());
	}
	
	// Get a date alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "GetDateTimeAlertParameter", 
	    description = "Get a date alert parameter", 
	    category = "Alerts"
	)
	@BrilabexServiceResult( 
	    name = "value", 
	    description = "Alert parameter value", 
	    baseType = "DATETIME"
	)
	public DateTime GetDateTimeAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
		// The cast to Joda DateTime depends on the DATETIME lookup giving that type and not a JDK
		// date type.
		return (DateTime)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.DATETIME).getValue();
	}
	
	// Set a location alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "SetLocationAlertParameter", 
	    description = "Set a location alert parameter", 
	    category = "Alerts"
	)
	public void SetLocationAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
		@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "LOCATION") Location value,
		@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		// The Location struct is wrapped as a LocationPrimitive, so the stored parameter has the
		// LOCATION base type.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, (IPrimitiveType) new LocationPrimitive(value), persistent);
		// This is only reached if the location was stored without an exception.
		updateAnomalyWatcher(property, alertName);
		// The logged value is whatever Location.toString gives.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetLocationAlertParameter : [property: %s, alert: %s, newValue: %s]", property, alertName, value), DateTime.now());
	}
	
	// Get a location alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "GetLocationAlertParameter", 
	    description = "Get a location alert parameter", 
	    category = "Alerts"
	)
	@BrilabexServiceResult( 
	    name = "value", 
	    description = "Alert parameter value", 
	    baseType = "LOCATION"
	)
	public Location GetLocationAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
		// The cast to Location depends on the LOCATION lookup giving a Location struct.
		return (Location)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LOCATION).getValue();
	}
	
	// Set a string alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "SetStringAlertParameter", 
	    description = "Set a string alert parameter", 
	    category = "Alerts")
	public void SetStringAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
		@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "STRING") String value,
		@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		// The value is wrapped as a StringPrimitive, so the stored parameter has the STRING base
		// type.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, (IPrimitiveType) new StringPrimitive(value), persistent);
		// This is only reached if the string was stored without an exception.
		updateAnomalyWatcher(property, alertName);
		// The string is put into the log text unquoted, so an empty string leaves nothing after
		// newValue:.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetStringAlertParameter : [property: %s, alert: %s, newValue: %s]", property, alertName, value), DateTime.now());
	}
	
	// Get a string alert parameter
	@BrilabexExtensionApiMethod(since = {6,6})
	@BrilabexServiceDefinition(
	    isLocalOnly = true, 
	    name = "GetStringAlertParameter", 
	    description = "Get a string alert parameter", 
	    category = "Alerts"
	)
	@BrilabexServiceResult( 
	    name = "value", 
	    description = "Alert parameter value", 
	    baseType = "STRING"
	)
	public String GetStringAlertParameter(
		@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
		@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
		@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
		// The cast to String depends on the STRING lookup giving a String.
		return (String)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.STRING).getValue();
	}

}
