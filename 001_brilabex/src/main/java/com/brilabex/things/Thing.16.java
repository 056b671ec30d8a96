package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.EntityReference;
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
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitorState;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitorStateManager;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitorStatusEvent;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnyAnomalyMonitorStatusEvent;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * These built-in metadata properties are read-only and not persisted, and they are derived from
 * the entity itself. The events declared below carry the alert, data-change, lifecycle and
 * anomaly-monitor notifications dispatched by this class.
 */
@com.brilabex.metadata.annotations.BrilabexPropertyDefinitions(properties = { //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), //
		@com.brilabex.metadata.annotations.BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" }) })
@com.brilabex.metadata.annotations.BrilabexEventDefinitions(events = { //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = { "auditCategoryKey:audit.AuditCategory.Lifecycle" }), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true), //
		@com.brilabex.metadata.annotations.BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true) })
@com.brilabex.metadata.annotations.BrilabexHandlerDefinitions(handlers = { //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"), //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"), //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"), //
		@com.brilabex.metadata.annotations.BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler") })
@com.brilabex.metadata.annotations.BrilabexServiceMappings(mappings = { //
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory") })
@com.brilabex.metadata.annotations.BrilabexExtensionApiClass(since={6,6},canExtendOrImplement=true)
public class Thing extends RootEntity
		implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider,
		IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor,IHierarchicalEntity {

	// Shared by every Thing instance and used by the hierarchy visitor in PromoteAlert.
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveEventDefinition", description = "Remove a event definition", category = "Metadata")
	public void RemoveEventDefinition(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "name", description = "Event name", baseType = "STRING") String name) throws Exception {
		// The change history is updated only if the removal does not throw.
		ShapeHelper.RemoveEventDefinition(this, name);
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveEventDefinition : [%s]", name), DateTime.now());
	}


	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "AddOrUpdateAlert", description = "Add or update an alert for a property", category = "Alerts")
	public void AddOrUpdateAlert(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property, //
						@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "alertType", description = "Alert type", baseType = "STRING") String alertType, //
						@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName, //
						@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "description", description = "Alert description", baseType = "STRING", aspects = { "defaultValue:" }) String description, //
						@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "enabled", description = "Alert enabled", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean enabled, //
						@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "priority", description = "Alert priority", baseType = "INTEGER", aspects = { "defaultValue:1" }) Integer priority, //
						@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "attributes", description = "Alert attributes", baseType = "INFOTABLE") InfoTable attributes, //
						@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		
		// The history entry is written only after the manager call returns. It is logged as MODIFY
		// whether the alert was added or updated.
		AlertManager.getInstance().createOrUpdateAlert(this, property, alertType, alertName, description, enabled, priority, attributes, persistent);
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("AddOrUpdateAlert : [property: %s, alertType: %s, alertName: %s]", property, alertType, alertName), DateTime.now());

	}
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "PromoteAlert", description = "Promote an overridden alert to the nearest parent in its heirarchy that defines it.  Currently only Anomaly type Alerts are supported.", category = "Alerts")
	public void PromoteAlert(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, //
								@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {

		// Promotion needs a definition on this Thing itself; an inherited one is not enough. Each
		// failed check below throws a bad-request error, and nothing is changed.
		if (this.hasLocalAlertDefinition(propertyName, alertName)) {
			AlertDefinition alertDefinition = AlertDefinitionHelper.getLocalAlertDefinition(this, propertyName, alertName);

			if (AlertTypes.AlertType.Anomaly.equals(alertDefinition.getAlertType())) {
				// A one-element array holds the result because the anonymous visitor can only
				// capture effectively final locals; a null entry after the walk means no ancestor
				// defines this alert.
				final IHierarchicalEntity[] parentEntity = new IHierarchicalEntity[1];
				
				try {
					// The walk starts from this Thing and stops at the first ancestor that already
					// defines the same property and alert name. Any exception from the walk,
					// including one rethrown by visitEntityFailed, surfaces as an internal-error
					// InvalidRequestException.
					EntityUtilities.walkHierarchy(new EntityReference(this), new IEntityNodeVisitor() {

						@Override
						public VisitResult preVisitEntity(EntityReference entity) {
							// do not continue if we encounter another Thing
							if (entity.getType() == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
								return VisitResult.SkipEntity;
							}
							return VisitResult.Continue;
						}

						@Override
						public VisitResult visitEntity(IHierarchicalEntity entity) throws Exception {
							if (AlertDefinitionHelper.hasAlertDefinition((IAlertProvider) entity, propertyName, alertName)) {
								// The local definition's type, description, enabled flag, priority
								// and attributes are copied onto the ancestor, and always
								// persisted. This happens before the local copy is removed, so a
								// failure here leaves the override in place.
								AlertDefinitionHelper.addOrUpdateAlert((IAlertProvider) entity, propertyName, alertDefinition.getPropertyBaseType(), alertDefinition.getAlertType().name(), alertName, alertDefinition.getDescription(), alertDefinition.isEnabled(), alertDefinition.getPriority(), alertDefinition.getAttributes(), true);
								
								parentEntity[0] = entity;
								// Terminate stops at the nearest match, so only one ancestor
								// receives the promoted definition.
								return VisitResult.Terminate;
							}
							return VisitResult.Continue;
						}

						@Override
						public VisitResult visitEntityFailed(EntityReference entity, Exception error) throws Exception {
							_logger.error("Exception visiting " + entity.toString(), error);
							// Rethrowing after logging aborts the walk instead of silently moving
							// past an entity that could not be loaded.
							throw error;
						}

					});
				} catch (Exception e) {
					throw new InvalidRequestException("Unexpected Error retrieving parent entity ", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, e);
				}
				if (parentEntity[0] != null) {
					// The local override is removed only after an ancestor has taken the
					// definition. The removal is persisted regardless of how the override was
					// created.
					AlertManager.getInstance().removeAlertDefinition(this, propertyName, alertName, true);
					// Only a template or shape parent gets its alert store reinitialised. Any
					// other parent type keeps its current store.
					if (parentEntity[0].getEntityType() == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate || parentEntity[0].getEntityType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
						AlertManager.getInstance().initializeAlertStore((IAlertProvider) parentEntity[0], ContextType.NONE);
					}
					updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("PromoteAlert : [property: %s, alertName: %s]", propertyName, alertName), DateTime.now());
				} else {
					throw new InvalidRequestException("Alert [" + alertName + "] on Property [" + propertyName + "] not found on a parent entity - Alert may not be an override. Can not complete promotion.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
				}
			} else {
				throw new InvalidRequestException("Alert [" + alertName + "] on Property [" + propertyName + "] is not an Anomaly Alert. Only promotion of Anomaly Alerts is supported.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

			}

		} else {
			throw new InvalidRequestException("Alert [" + alertName + "] on Property [" + propertyName + "] is not defined on this Thing", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "RetrainAlert", description = "Retrain an Anomaly Alert", category = "Alerts")
	public void RetrainAlert(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, //
		@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
		
		// Unlike PromoteAlert, this uses the effective definition, so an anomaly alert inherited
		// from a template or shape can also be retrained.
		AlertDefinition alertDefinition = this.getEffectiveAlertDefinition(propertyName, alertName);

		if (alertDefinition != null) {
			if (AlertTypes.AlertType.Anomaly.equals(alertDefinition.getAlertType())) {
				try {
					AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor().retrainAnomalyWatcher(this.getName(), propertyName, alertName);
				} catch (Exception e) {
					// Only the message of the underlying failure is kept. Its cause and stack
					// trace are not attached to the bad-request error.
					throw new InvalidRequestException(e.getMessage(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
				}
			} else {
				throw new InvalidRequestException("Alert [" + alertName + "] on Property [" + propertyName + "] is not an Anomaly Alert. Only promotion of Anomaly Alerts is supported.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

			}

		} else {
			throw new InvalidRequestException("Alert [" + alertName + "] on Property [" + propertyName + "] is not defined on this Thing", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}


	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveAlert", description = "Remove an alert for a property", category = "Alerts")
	public void RemoveAlert(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property, //
							@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName, //
							@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
		// The anomaly monitor is removed before its definition, so no monitor is left running for
		// an alert that no longer exists. The alert store is then rebuilt so the removed alert
		// stops being evaluated.
		AlertManager.getInstance().removeAnomalyMonitor(this, property, alertName);
		AlertManager.getInstance().removeAlertDefinition(this, property, alertName, persistent);
		AlertManager.getInstance().initializeAlertStore(this, ContextType.NONE);
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveAlert : [property: %s, alertName: %s]", property, alertName), DateTime.now());
	}
	
	// A single monitor state produces two events. The "any" event goes out through dispatchEvent,
	// and the per-property event goes out through publishPropertyEvent.
	public void DispatchAnomalyStatusEvent(AnomalyMonitorState monitorState) throws Exception{
		BrilabexEvent monitorEvent = AnyAnomalyMonitorStatusEvent.createAnomalyMonitorStatusEvent(monitorState);
		dispatchEvent(monitorEvent);
		BrilabexEvent monitorPropertyEvent = AnomalyMonitorStatusEvent.createAnomalyMonitorStatusEvent(monitorState);
		publishPropertyEvent(monitorPropertyEvent);
	}
	
	// Requires an effective definition, so inherited alerts qualify. If the property has no alert
	// list, the call does nothing and does not throw.
	public void SetAnomaly(String property,String alertName, DateTime date, Boolean anomaly, String errorMessage) throws Exception{
		if (hasEffectiveAlertDefinition(property, alertName)) {
			AlertList alerts = getAlertsForProperty(property);
			if (alerts != null) {
				alerts.setAnomaly(alertName,anomaly, errorMessage, date, this);
				
			}
		} else {
			// A missing alert is reported as not found here, whereas the public alert services use
			// bad request.
			throw new InvalidRequestException("Alert [" + alertName + "] on property [" + property +  "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
	}
		
	// If no effective definition exists, the call returns quietly without recording or dispatching
	// anything. A definition of another type is rejected with a not-found status.
	public void SetAnomalyAlertStatus(AnomalyMonitorState watcherState) throws Exception {
		AlertDefinition alertDefinition = AlertDefinitionHelper.getEffectiveAlertDefinition(this, watcherState.getPropertyName(), watcherState.getAlertName());

		if (alertDefinition != null) {
			if (alertDefinition.getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
				// The state is recorded before the status events go out, so listeners reacting to
				// the events see the new state.
				AnomalyMonitorStateManager.getInstance().recordAnomalyMonitorState(watcherState);
				DispatchAnomalyStatusEvent(watcherState);
			} else {
				throw new InvalidRequestException("Alert [" + watcherState.getAlertName() + "] for Property [" + watcherState.getPropertyName() + "] on [" + this.getName() + "] is not an Anomaly Type", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
		}
	}
	
	// Requires a definition local to this Thing, unlike SetAnomaly which accepts an inherited one.
	// If the property has no alert list, the model ID is dropped without error.
	public void SetAnomalyAlertModel(String property,String alertName,String modelID)throws Exception{
		if (hasLocalAlertDefinition(property, alertName)) {
			AlertList alerts = getAlertsForProperty(property);
			if (alerts != null) {
				alerts.setAnomalyAlertModel(alertName,modelID);
				
			}
		} else {
			throw new InvalidRequestException("Alert [" + alertName + "] on property [" + property +  "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocalAlertDefinitions", description = "Get local alert definitions for a property", category = "Alerts")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(name = "AlertDefinitions", description = "Alert definition", baseType = "INFOTABLE", aspects = { "dataShape:AlertDefinition" })
	public InfoTable GetLocalAlertDefinitions(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property) throws Exception {
		// Returns only definitions stored on this Thing. GetAlertDefinitions also includes those
		// inherited from templates and shapes.
		return AlertDefinitionHelper.getLocalAlertDefinitions(this, property);
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "GetAlertDefinitions", description = "Get effective alert definitions for a property", category = "Alerts")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(name = "AlertDefinitions", description = "Alert definition", baseType = "INFOTABLE", aspects = { "dataShape:AlertDefinition" })
	public InfoTable GetAlertDefinitions(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property) throws Exception {
		return AlertDefinitionHelper.getEffectiveAlertDefinitionsAsInfoTable(this, property);
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "GetAlertDefinition", description = "Get alert definition for a property", category = "Alerts")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(name = "AlertDefinitions", description = "Alert definition", baseType = "INFOTABLE", aspects = { "dataShape:AlertDefinition" })
	public InfoTable GetAlertDefinition(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property, //
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
		return AlertDefinitionHelper.getEffectiveAlertDefinitionAsInfoTable(this, property, alertName);
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "HasAlert", description = "Check to see if an alert is defined for a property", category = "Alerts")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(name = "result", description = "Has alert definition", baseType = "BOOLEAN")
	public Boolean HasAlert(@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property, //
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
		// Checks effective definitions, so an alert inherited from a template or shape also counts
		// as present.
		return hasEffectiveAlertDefinition(property, alertName);
	}

}
