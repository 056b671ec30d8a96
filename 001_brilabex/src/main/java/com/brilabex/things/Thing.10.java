package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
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
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.connected.RemoteValueStream;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.valuestreams.ValueStreamThing;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Each property-reading method below leaves out properties the caller may not read instead of
 * failing the whole call, but any other request error still aborts it.
 */
@com.brilabex.metadata.annotations.BrilabexPropertyDefinitions(properties = { //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}), //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}), //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}), //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})
})
@com.brilabex.metadata.annotations.BrilabexEventDefinitions(events = { //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = {"auditCategoryKey:audit.AuditCategory.Lifecycle"}), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})
@com.brilabex.metadata.annotations.BrilabexHandlerDefinitions(handlers = { //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"), //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"), //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"), //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler") //
})
@com.brilabex.metadata.annotations.BrilabexServiceMappings(mappings = {@com.brilabex.metadata.annotations.BrilabexServiceMapping(
		name = "PropertyHistory",
		description = "Mapped services for property history",
		listService = "QueryPropertyHistory")
})
@BrilabexExtensionApiClass(since = {6, 6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {

	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

	public InfoTable getPropertyValuesAsVariantInfoTable() throws Exception {
		// One NamedVTQ row per readable property, unlike the VTQ methods below, which build a
		// single row with one INFOTABLE column per property.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NamedVTQ");
		ThingPropertyCollection thingPropertyCollection = getProperties();
		for (String name : thingPropertyCollection.keySet()) {
			ThingProperty property = (ThingProperty) thingPropertyCollection.get(name);
			try {
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(property);

				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(name));
				// The row gets a clone of the property's value object rather than the object
				// itself.
				values.put("value", property.getValue().clone());
				values.put("time", new DatetimePrimitive(property.getTime()));
				values.put("quality", new StringPrimitive(property.getQuality().name()));

				it.addRow(values);
			} catch (InvalidRequestException ex) {
				// Only an unauthorized status from the permission checks is swallowed, which drops
				// that property from the result. Every other status is rethrown.
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
					throw ex;
				}
			}
		}
		return it;
	}

	@Override
	public InfoTable getPropertyValuesAsVTQInfoTable() throws Exception {
		// The field list and the single values collection grow together inside the try block, so a
		// skipped property adds neither a column nor a value.
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		ThingPropertyCollection thingPropertyCollection = getProperties();
		for (String name : thingPropertyCollection.keySet()) {
			ThingProperty property = (ThingProperty) thingPropertyCollection.get(name);
			try {
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(property);

				// The column has to be added before its value. Both happen only after the read
				// checks pass.
				it.addField(new FieldDefinition(name, property.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
				values.put(name, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(property)));
			} catch (InvalidRequestException ex) {
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
					throw ex;
				}
			}
		}
		// addRow is called even when no property was readable, and then gets an empty collection.
		it.addRow(values);
		return it;
	}

	public InfoTable getNamedPropertyValuesAsVTQInfoTable(HashSet<String> names) throws Exception {
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		for (String propertyName : names) {
			try {
				// The lookup is inside the try block, so an unauthorized error raised while
				// resolving the name also just skips that name.
				ThingProperty prop = internalGetProperty(propertyName);
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(prop);

				it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
				values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));
			} catch (InvalidRequestException ex) {
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
					throw ex;
				}
			}
		}
		it.addRow(values);
		return it;
	}

	public InfoTable getNamedPropertyValuesVTQAAsInfoTable(HashSet<String> names) throws Exception {
		InfoTable it = new InfoTable();
		// Cached values for all requested names are fetched in one call before the loop, and each
		// lookup then uses them.
		Map<String, VTQ> prefetchValues = getPropertyValuesInCache(names);
		ValueCollection values = new ValueCollection();
		for (String propertyName : names) {
			try {
				ThingProperty prop = internalGetProperty(propertyName, prefetchValues);
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(prop);

				it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));

				InfoTable vtq = InfoTableInstanceFactory.createInfoTableFromVTQ(prop);
				// The two flag columns are added to the per-property VTQ table before row 0 is
				// read, so that row can take the "alert" and "unack" values.
				vtq.addField(new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN));
				vtq.addField(new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN));

				AlertList aList = getAlertsForProperty(propertyName);
				Boolean hasAlerts = false;
				Boolean hasUnackAlerts = false;
				// Both flags stay false when the property has no effective alert list.
				if (aList != null) {
					hasAlerts = AlertManager.getInstance().isActive(this);
					hasUnackAlerts = !AlertManager.getInstance().isAcknowledged(this);
				}
				// This assumes createInfoTableFromVTQ returned at least one row.
				ValueCollection alertRow = vtq.getRow(0);
				alertRow.put("alert", new BooleanPrimitive(hasAlerts));
				alertRow.put("unack", new BooleanPrimitive(hasUnackAlerts));

				values.put(propertyName, new InfoTablePrimitive(vtq));

			} catch (InvalidRequestException ex) {
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
					throw ex;
				}
			}
		}
		it.addRow(values);
		return it;
	}

	public InfoTable getPropertyValuesVTQAAsInfoTable() throws Exception {
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		ThingPropertyCollection thingPropertyCollection = getProperties();
		for (String name : thingPropertyCollection.keySet()) {
			ThingProperty property = (ThingProperty) thingPropertyCollection.get(name);
			try {
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(property);

				it.addField(new FieldDefinition(name, property.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
				InfoTable vtq = InfoTableInstanceFactory.createInfoTableFromVTQ(property);
				vtq.addField(new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN));
				vtq.addField(new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN));

				AlertList aList = getAlertsForProperty(name);
				Boolean hasAlerts = false;
				Boolean hasUnackAlerts = false;
				// Both flags stay false when the property has no effective alert list.
				if (aList != null) {
					hasAlerts = AlertManager.getInstance().isActive(this);
					hasUnackAlerts = !AlertManager.getInstance().isAcknowledged(this);
				}
				ValueCollection alertRow = vtq.getRow(0);
				alertRow.put("alert", new BooleanPrimitive(hasAlerts));
				alertRow.put("unack", new BooleanPrimitive(hasUnackAlerts));

				values.put(name, new InfoTablePrimitive(vtq));

			} catch (InvalidRequestException ex) {
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
					throw ex;
				}
			}
		}
		it.addRow(values);
		return it;
	}

	@com.brilabex.entities.annotations.ModelProperty(key = "alertConfigurations", dbtype = BaseTypes.JSON)
	private AlertConfigurationCollection _alertConfigurationCollection;

	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public AlertConfigurationCollection getAlertConfigurations() {
		// Lazily creates an empty collection under the instance lock. The second null check stops
		// a thread that waited on the lock from replacing a collection another thread already
		// made.
		if (_alertConfigurationCollection == null) {
			synchronized (this) {
				if (_alertConfigurationCollection == null) {
					_alertConfigurationCollection = new AlertConfigurationCollection();
				}
			}
		}
		return _alertConfigurationCollection;
	}

	@Override
	public void setAlertConfigurations(AlertConfigurationCollection value) {
		// A null here is accepted, and the next getAlertConfigurations call then creates a new
		// empty collection.
		_alertConfigurationCollection = value;
	}

	/**
	 * @return the alert configuration for the property, this will be a merge between the local and inherited alerts.
	 */
	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public AlertConfigurationCollection getEffectiveAlertConfiguration() {
		// We want a copy so we don't modify the existing policies.
		AlertConfigurationCollection alertSettings = getInheritedAlertConfiguration();
		// The local configurations are merged over the inherited ones
		alertSettings.mergeAlertConfigurations(getAlertConfigurations());
		// The result is always a new collection, so callers may change it without touching the
		// stored local or inherited configurations.
		return alertSettings;
	}

	/**
	 * @return the alert configurations inherited from base thing templates / thing shapes
	 */
	public AlertConfigurationCollection getInheritedAlertConfiguration() {
		// The template's effective configuration is merged first, then each implemented shape's
		// configuration in iteration order.
		AlertConfigurationCollection alertSettings = new AlertConfigurationCollection();
		// For base thing templates get the effective alert configuration
		alertSettings.mergeAlertConfigurations(getThingTemplate().getEffectiveAlertConfiguration());
		for (ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			alertSettings.mergeAlertConfigurations(shape.getAlertConfigurations());
		}
		return alertSettings;
	}

	/**
	 * @param propertyName, name of the property to acknowledge
	 * @param alertName, the named alert configuration for the property
	 * @param message, the acknowledgement message
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = {7, 3})
	public void acknowledgeAlertByPropertyAndName(String propertyName, String alertName, String message) throws Exception {
		// A missing property is reported as not found before any alert lookup is made.
		if (!hasProperty(propertyName)) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		Alert alert = AlertManager.getInstance().getEffectiveAlert(this, propertyName, alertName);
		if (alert == null) {
			throw new InvalidRequestException("Alert [" + alertName + "] for Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// The acknowledging user is the name from the current thread's security context.
		String ackBy = ThreadLocalContext.getSecurityContext().getName();
		AlertManager.getInstance().acknowledgeAlert(alert, ackBy, message, this);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void acknowledgeAlertByProperty(String propertyName, String message) throws Exception {
		if (!hasProperty(propertyName)) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		AlertList alerts = getAlertsForProperty(propertyName);
		// A property with no alerts, or an empty list, is logged and reported with an
		// internal-error status. This differs from the not-found status used for an unknown
		// property.
		if (alerts == null || alerts.isEmpty()) {
			RESTAPIConstants.StatusCode statusCode = RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR;
			_logger.error("Alerts for '{}' not found in '{}': {}", propertyName, getName(), statusCode);
			throw new InvalidRequestException("Alerts for [" + propertyName + "] not found in [" + getName() + "]", statusCode);
		}
		String ackBy = ThreadLocalContext.getSecurityContext().getName();
		for (Alert alert : alerts.values()) {
			AlertManager.getInstance().acknowledgeAlert(alert, ackBy, message, this);
		}
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void acknowledgeAllAlerts(String message) {
		// Acknowledges every effective alert of every property. No property is checked, and an
		// empty collection does nothing.
		String ackBy = ThreadLocalContext.getSecurityContext().getName();
		for (AlertList alerts : getAlerts().values()) {
			for (Alert alert : alerts.values()) {
				AlertManager.getInstance().acknowledgeAlert(alert, ackBy, message, this);
			}
		}
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public AlertList getAlertsForProperty(String propertyName) {
		return AlertManager.getInstance().getEffectiveAlertsForProperty(this, propertyName);
	}

	private void initializeAlerts(ContextType contextType) throws Exception {
		// The alert store is only initialized for an entity that already has an ID.
		if (getID() != null) {
			AlertManager.getInstance().initializeAlertStore(this, contextType);
		}
	}

	/**
	 * @return the effective AlertCollection for this instance of Thing.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public AlertCollection getAlerts() {
		return AlertManager.getInstance().getEffectiveAlertCollection(this);
	}

	/**
	 * This will return the alert status for the property in the Thing.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean getPropertyAlertStatus(String property) {
		AlertList alerts = getAlertsForProperty(property);
		// Without an effective alert list the property is reported as not in alert.
		if (alerts != null) {
			return AlertManager.getInstance().isActive(this);
		}
		return false;
	}

	/**
	 * This will return the acknowledgment status for the property in the Thing.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean getPropertyAckStatus(String property) {
		AlertList alerts = getAlertsForProperty(property);
		// Without an effective alert list the property is reported as acknowledged, since there is
		// nothing to acknowledge.
		if (alerts != null) {
			return AlertManager.getInstance().isAcknowledged(this);
		}
		return true;
	}

	@com.brilabex.entities.annotations.ModelProperty(key = "valueStream", dbtype = BaseTypes.STRING)
	private String _valueStreamName = "";

	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetValueStream", description = "Get the identifier for a thing", category = "DataLogging")
	@BrilabexServiceResult(name = "name", description = "Value Stream Name", baseType = "THINGNAME")
	public String GetValueStream() {
		// A null effective name is returned as an empty string.
		return StringUtils.defaultString(getEffectiveValueStreamName());
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetValueStream", description = "Set the value stream for a thing", category = "DataLogging")
	public void SetValueStream(@BrilabexServiceParameter(name = "name", description = "Value stream name", baseType = "THINGNAME", aspects = {"thingShape:ValueStream"}) String name) throws Exception {
		// Null leaves the current value stream unchanged and records no change history.
		if (name == null) {
			return;
		}
		RootEntity entity = ThingManager.getInstance().getEntity(name);
		// Any non-empty name must resolve to a ValueStreamThing or a RemoteValueStream. The empty
		// string skips this check and is stored as is.
		if (!name.equals("") && (entity == null || (!(entity instanceof ValueStreamThing) && !(entity instanceof RemoteValueStream)))) {
			throw new InvalidRequestException("Input should be a valid ValueStream", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		_valueStreamName = name;
		// The field is always updated, but persistence and the dependency and relationship refresh
		// only happen once the thing has an ID.
		if (hasID()) {
			getEntityModelProvider().setValueStreamName(getID(), getValueStreamName());
			BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
			
			RelationshipSubsystem.initializeRelationshipsForEntity(this);
		}
		// The change history entry is written whether or not the thing has an ID.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetValueStream : [%s]", name), DateTime.now());
	}

}
