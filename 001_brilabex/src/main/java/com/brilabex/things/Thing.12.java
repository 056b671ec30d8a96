package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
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
import com.brilabex.logging.LogUtilities;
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
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Thing
 * 
 * A Thing is a meta data container that stores definitions for dynamic properties, 
 * services and events. 
 * 
 */
@BrilabexPropertyDefinitions(properties={
		@BrilabexPropertyDefinition(name="name", description="Thing name", baseType="STRING", category="Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name="description", description="Thing description", baseType="STRING", category="Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name="thingTemplate", description="Thing Template", baseType="THINGTEMPLATENAME", category="Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name="tags", description="Thing Tags", baseType="TAGS", category="Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","tagType:ModelTags","isBuiltIn:true"}),
})

@BrilabexEventDefinitions(events = { 
		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", category = "Data", dataShape = "DataChangeEvent", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", category = "Data", dataShape = "HistoricalDataLoggedEvent", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", category = "Data", dataShape = "AnyDataChangeEvent", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", category = "Lifecycle", dataShape = "ThingStartEvent", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = {"auditCategoryKey:audit.AuditCategory.Lifecycle"}),
		@BrilabexEventDefinition(name = "Alert", description = "Alert event", category = "Alerts", dataShape = "AlertEvent", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", category = "Alerts", dataShape = "AlertEvent", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", category = "Alerts", dataShape = "AlertEvent", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", category = "Alerts", dataShape = "AlertEvent", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", category = "Alerts", dataShape = "AlertEvent", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", category = "Alerts", dataShape = "AlertEvent", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name="AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", category = "Data", dataShape = "AnyAnomalyMonitorStatusEvent", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name="AnomalyMonitorStatus", description = "Anomaly Monitor Status", category = "Data", dataShape = "AnomalyMonitorStatusEvent", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})

@BrilabexHandlerDefinitions(handlers={
		@BrilabexHandlerDefinition(name="Script",className="com.brilabex.dsl.DSLServiceHandler",description="Script handler", isUserDefinable=true),
		@BrilabexHandlerDefinition(name="Reflection",className="com.brilabex.handlers.ReflectionServiceHandler",description="Reflection handler", isUserDefinable=false),
		@BrilabexHandlerDefinition(name="Extension",className="com.brilabex.handlers.ExtensionServiceHandler",description="Extension handler", isUserDefinable=false),
		@BrilabexHandlerDefinition(name="Workflow",className="com.brilabex.handlers.WorkflowServiceHandler",description="Workflow handler", isUserDefinable=true)
})

@BrilabexServiceMappings(mappings={
	@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")
})

@BrilabexExtensionApiClass(since={6,6},canExtendOrImplement=true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, 
												IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider,
												IEventProcessor, IHierarchicalEntity {
	// There is one static logger shared by every Thing instance. Messages identify the thing by
	// name, as in the batch write errors.
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "SetRemoteServiceBinding", description = "Set the remote service binding for a service", category = "Bindings", isLocalOnly = true)
	public void SetRemoteServiceBinding(
			@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects={"isRequired:true"}) String serviceName,
			@BrilabexServiceParameter(name = "sourceServiceName", description = "Source service name", baseType = "STRING") String sourceServiceName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects={"defaultValue:0"}) Integer timeout
		) throws Exception {
		// The change history entry is written only after the binding call returns. If the binding
		// throws, no history entry is recorded. The service annotation defaults timeout to 0.
		ShapeHelper.SetRemoteServiceBinding(this, serviceName, sourceServiceName, timeout);
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
				String.format("SetRemoteServiceBinding : [service: %s, sourceService: %s]", serviceName, sourceServiceName), DateTime.now());
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetRemoteEventBinding", description = "Get the remote event binding for a event", category = "Bindings", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Event binding", baseType = "INFOTABLE", aspects={"dataShape:RemoteEventBinding"})
	public InfoTable GetRemoteEventBinding(
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING", aspects={"isRequired:true"}) String eventName
		) throws Exception {
		// This is read-only, so no change history entry is written.
		return ShapeHelper.GetRemoteEventBinding(this, eventName);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "RemoveRemoteEventBinding", description = "Remove the remote event binding for a event", category = "Bindings", isLocalOnly = true)
	public void RemoveRemoteEventBinding(
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING", aspects={"isRequired:true"}) String eventName
		) throws Exception {
		// The DELETE history entry follows the removal, so a failed removal leaves no trace in the
		// change history.
		ShapeHelper.RemoveRemoteEventBinding(this, eventName);
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE,
				String.format("RemoveRemoteEventBinding : [%s]", eventName), DateTime.now());
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "SetRemoteEventBinding", description = "Set the remote event binding for a event", category = "Bindings", isLocalOnly = true)
	public void SetRemoteEventBinding(
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING", aspects={"isRequired:true"}) String eventName,
			@BrilabexServiceParameter(name = "sourceEventName", description = "Source event name", baseType = "STRING") String sourceEventName
		) throws Exception {
		// The history records the event and source names only when the binding call succeeds.
		ShapeHelper.SetRemoteEventBinding(this, eventName, sourceEventName);
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
				String.format("SetRemoteEventBinding : [event: %s, sourceEvent: %s]", eventName, sourceEventName), DateTime.now());
	}
	
	// Builds a VTQ from one NamedVTQ row, or returns null when the row's "value" is null so
	// callers can skip it. A missing "time" becomes the current time. A missing or unrecognised
	// "quality" becomes GOOD. The value is converted to the property's own base type, not the type
	// it arrived as.
	private VTQ namedVTQValueCollectionToVTQ(PropertyDefinition propertyDefinition, ValueCollection row) throws Exception {
		ArgumentValidator.validateNotNull(propertyDefinition, "Argument [propertyDefinition] can not be null.");
		ArgumentValidator.validateNotNull(row, "Argument [row] can not be null.");
		Object rawValue = row.getValue("value");
		if(rawValue != null) {
			// These casts sit outside the try. A "time" or "quality" cell of another type throws
			// ClassCastException and aborts the whole batch.
			DateTime timestamp = (DateTime)row.getValue("time");
			String rawQuality = (String)row.getValue("quality");
			QualityStatus quality = QualityStatus.GOOD;
			try {
				// valueOf throws on a null quality and on a name that is not a constant. Both are
				// swallowed here, so a bad quality never rejects the row.
				quality = QualityStatus.valueOf(rawQuality);
			} catch (Exception e) {
				// Continue
			}
			if(timestamp == null) {
				timestamp = DateTime.now();
			}
			VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(rawValue, propertyDefinition.getBaseType()), timestamp, quality);
			return vtq;
		}
		return null;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "UpdatePropertyValues", description = "Write property values for a thing", category = "Properties")
	public void UpdatePropertyValues(
			@BrilabexServiceParameter(name = "values", description = "Collection of properties to be updated", baseType = "INFOTABLE", aspects={"dataShape:NamedVTQ"}) InfoTable values
		) throws Exception {
		// A null table is treated as nothing to write, not as an error.
		if (values == null) {
			return;
		}
		// This caches definition lookups by property name, so a batch with many rows for the same
		// property resolves it once. computeIfAbsent stores nothing when the lookup returns null,
		// so an unknown name is looked up again on every row that uses it.
		Map<String,PropertyDefinition> propMap = new HashMap<>();
		// The ordered branch keeps one flat list in input row order, so writes to different
		// properties stay interleaved as they arrived. The other branch groups values by property
		// name in a HashMap, which keeps order within one property but not across properties.
		if (PlatformSettings.getInstance().isOrderBatches()) {
			List<Property> valueList = new ArrayList<>();
			for(ValueCollection row : values.getRows()) {
				String propName = row.getStringValue("name");
				// Rows naming a property this thing does not define are logged and dropped. The
				// rest of the batch still goes through.
				PropertyDefinition def = propMap.computeIfAbsent(propName, name -> this.getInstancePropertyDefinition(name));
				if (def != null) {
					VTQ vtq = this.namedVTQValueCollectionToVTQ(def, row);
					// Rows with a null value are dropped without a log entry, unlike unknown
					// names.
					if (vtq != null) {
						Property prop = new Property(def);
						prop.setVTQ(vtq);
						valueList.add(prop);
					}
				} else {
					_logger.error("An Invalid Property Value Was Sent To [" + this.getName() + " Property: [" + propName + "]");
				}
			}
			// Only rows with a known definition and a non-null value reach the batch write.
			// propMap holds only names that resolved to a definition.
			this.internalHandleBatchWrite(valueList, propMap, false, true);
		} else {
			HashMap<String,VTQList> pendingWrites = new HashMap<>();
			for(ValueCollection row : values.getRows()) {
				String propName = row.getStringValue("name");
				PropertyDefinition def = propMap.computeIfAbsent(propName, name -> this.getInstancePropertyDefinition(name));
				if (def != null) {
					VTQ vtq = this.namedVTQValueCollectionToVTQ(def, row);
					if (vtq != null) { 
						// Each property gets its own list, and values are appended in the order
						// their rows appear. For example, rows A1, B1, A2 give A:[A1, A2] and
						// B:[B1].
						VTQList writeQueue = pendingWrites.computeIfAbsent(propName, name -> new VTQList());
						writeQueue.add(vtq);
					}
				} else {
					_logger.error("An Invalid Property Value Was Sent To [" + this.getName() + " Property: [" + propName + "]");
				}
			}
			this.forcePropertiesVTQ(pendingWrites);
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetPropertyQuality", description = "Get the quality for a specific property", category = "Properties", isLocalOnly = true)
	@BrilabexServiceResult(name = "Quality", description = "Quality value", baseType = "STRING")
	public String GetPropertyQuality(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		// A missing property raises a not-found request error rather than returning null.
		ThingProperty property = getProperty(propertyName);
		if (property == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// The quality is returned as the enum constant name, for example "GOOD".
		return property.getQuality().name();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetPropertyTime", description = "Get the timestamp for a specific property", category = "Properties", isLocalOnly = true)
	@BrilabexServiceResult(name = "Time", description = "Time value", baseType = "DATETIME")
	public DateTime GetPropertyTime(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		// This uses the same not-found rule as GetPropertyQuality.
		ThingProperty property = getProperty(propertyName);
		if (property == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// This returns the time stored with the current value, not the time of this call.
		return property.getTime();
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetLoggedProperties", description = "Get a list of logged properties for this thing", category = "Metadata", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Property names", baseType = "INFOTABLE", aspects={"dataShape:PropertyDefinition"})
	public InfoTable GetLoggedProperties(@BrilabexServiceParameter(name = "type", description = "Type to filter on", baseType = "BASETYPENAME" ) String type) throws Exception {
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);
		// The optional column is added before any rows are built. Every row built below also
		// passes through optionallyAddIsExternallyRoutedData, so rows and columns match.
		optionallyAddIsExternallyRoutedField(result);
		PropertyDefinitionCollection propertyDefinitions = getInstancePropertyDefinitions();
		
		for(PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
			if (propertyDefinition.isLogged()) {
				ValueCollection values = new com.brilabex.types.collections.ValueCollection();
				
				values.put("name", new com.brilabex.types.primitives.StringPrimitive(propertyDefinition.getName()));
				values.put("description", new com.brilabex.types.primitives.StringPrimitive(propertyDefinition.getDescription()));
				values.put("baseType", new com.brilabex.types.primitives.StringPrimitive(propertyDefinition.getBaseType().name()));
				values.put("isReadOnly", new com.brilabex.types.primitives.BooleanPrimitive(propertyDefinition.isReadOnly()));
				values.put("isPersistent", new com.brilabex.types.primitives.BooleanPrimitive(propertyDefinition.isPersistent()));
				values.put("isLogged", new com.brilabex.types.primitives.BooleanPrimitive(propertyDefinition.isLogged()));
				optionallyAddIsExternallyRoutedData(values, propertyDefinition);
				// A null or empty type means no filter, so every logged property is listed.
				// Otherwise the base type name is compared ignoring case, so "number" matches
				// NUMBER.
				if(StringUtilities.isNullOrEmpty(type)) {
					result.addRow(values);
				} else {
					if(propertyDefinition.getBaseType().name().equalsIgnoreCase(type)) {
						result.addRow(values);
					}
				}				
				
			} 
		}
		// Rows are sorted by name ascending at the end, so the output does not depend on the
		// iteration order of the definition collection.
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows(sorts);
		
		return result;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetNumericLoggedProperties", description = "Get a list of logged properties for this thing that are of a numeric data type", category = "Metadata", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Property names", baseType = "INFOTABLE", aspects={"dataShape:PropertyDefinition"})
	public InfoTable GetNumericLoggedProperties() throws Exception {
		
		com.brilabex.types.InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);
		optionallyAddIsExternallyRoutedField(result);
		PropertyDefinitionCollection propertyDefinitions = getInstancePropertyDefinitions();
		
		for(PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
			if (propertyDefinition.isLogged()) {
				com.brilabex.types.collections.ValueCollection values = new com.brilabex.types.collections.ValueCollection();
				
				values.put("name", new com.brilabex.types.primitives.StringPrimitive(propertyDefinition.getName()));
				values.put("description", new com.brilabex.types.primitives.StringPrimitive(propertyDefinition.getDescription()));
				values.put("baseType", new com.brilabex.types.primitives.StringPrimitive(propertyDefinition.getBaseType().name()));
				values.put("isReadOnly", new com.brilabex.types.primitives.BooleanPrimitive(propertyDefinition.isReadOnly()));
				values.put("isPersistent", new com.brilabex.types.primitives.BooleanPrimitive(propertyDefinition.isPersistent()));
				values.put("isLogged", new com.brilabex.types.primitives.BooleanPrimitive(propertyDefinition.isLogged()));
				optionallyAddIsExternallyRoutedData(values, propertyDefinition);
				// Only logged properties whose base type counts as numeric are kept. Non-logged
				// properties never appear, whatever their type.
				if(BaseTypes.isNumericBaseType(propertyDefinition.getBaseType())) {
					result.addRow(values);
				}				
				
			} 
		}
		// The same ascending name sort as GetLoggedProperties keeps both lists in matching order.
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows(sorts);
		
		return result;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetNumberPropertyValue", description = "Get the current property value", category = "Properties", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Property value", baseType = "NUMBER")
	public Double GetNumberPropertyValue(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
		) throws Exception {
		// The cast assumes getPropertyValue returns a Double for NUMBER. Any other runtime type
		// throws ClassCastException.
		return (Double) this.getPropertyValue(propertyName, BaseTypes.NUMBER);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetIntegerPropertyValue", description = "Get the current property value", category = "Properties", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Property value", baseType = "INTEGER")
	public Integer GetIntegerPropertyValue(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
		) throws Exception {
		// The cast assumes an Integer comes back for INTEGER.
		return (Integer) this.getPropertyValue(propertyName, BaseTypes.INTEGER);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetLongPropertyValue", description = "Get the current property value", category = "Properties", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Property value", baseType = "LONG")
	public Long GetLongPropertyValue(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
		) throws Exception {
		// The cast assumes a Long comes back for LONG.
		return (Long) this.getPropertyValue(propertyName, BaseTypes.LONG);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetBooleanPropertyValue", description = "Get the current property value", category = "Properties", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Property value", baseType = "BOOLEAN")
	public Boolean GetBooleanPropertyValue(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
		) throws Exception {
		// The cast assumes a Boolean comes back for BOOLEAN.
		return (Boolean) this.getPropertyValue(propertyName, BaseTypes.BOOLEAN);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetLocationPropertyValue", description = "Get the current property value", category = "Properties", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Property value", baseType = "LOCATION")
	public Location GetLocationPropertyValue(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
		) throws Exception {
		// The cast assumes a Location comes back for LOCATION.
		return (Location) this.getPropertyValue(propertyName, BaseTypes.LOCATION);
	}
}
