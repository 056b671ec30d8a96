package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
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
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.events.EventType;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The four built-in metadata properties are local-only, read-only and not persisted, so their
 * values come from the entity itself, never from stored values.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, 
				aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, 
				aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, 
				aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, 
				aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" })
})

@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", 
				isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", 
				isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data",
				isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle",
        isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = "auditCategoryKey:audit.AuditCategory.Lifecycle"),
		@BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts",
				isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts",
				isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts",
				isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts",
				isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts",
				isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts",
				isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
  		@BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data",
				isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
  		@BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data",
				isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})

@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", 
				isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", 
				isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", 
				isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", 
				isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
})

@BrilabexServiceMappings(mappings = 
		@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")
)

@BrilabexExtensionApiClass(since = { 6, 6 }, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider,
		IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {

	/***********************************************************************
	 * ShapeHelper dependent services
	 ***********************************************************************
	 */
	@BrilabexExtensionApiMethod(since = { 9, 3})
	@BrilabexServiceDefinition(isLocalOnly = true, name = "AddPropertyDefinition", description = "Add a property definition",
			category = "Metadata")
	public void AddPropertyDefinition(
			@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
			@BrilabexServiceParameter(name = "type", description = "Data type", baseType = "BASETYPENAME") String type,
			@BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
			@BrilabexServiceParameter(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME") String dataShape,
			@BrilabexServiceParameter(name = "readOnly", description = "Read only", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean readOnly,
			@BrilabexServiceParameter(name = "persistent", description = "Persist property value", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent,
			@BrilabexServiceParameter(name = "logged", description = "Log property value", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean logged,
			@BrilabexServiceParameter(name = "indexed", description = "Index property value", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean indexed,
			@BrilabexServiceParameter(name = "dataChangeType", description = "Data change type", baseType = "STRING") String dataChangeType,
			@BrilabexServiceParameter(name = "dataChangeThreshold", description = "Data change threshold", baseType = "NUMBER") Double dataChangeThreshold,
			@BrilabexServiceParameter(name = "remote", description = "Is a remote property", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean remote,
			@BrilabexServiceParameter(name = "remotePropertyName", description = "Remote property name", baseType = "STRING") String remotePropertyName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
			@BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
			@BrilabexServiceParameter(name = "pushThreshold", description = "Push threshold", baseType = "NUMBER") Double pushThreshold,
			@BrilabexServiceParameter(name = "defaultValue", description = "Default value for property", baseType = "STRING") String defaultValue,
			@BrilabexServiceParameter(name = "remoteBindingAspects", description = "Aspects for the remote binding", baseType = "JSON") JSONObject remoteBindingAspects
			) throws Exception {
		// The final null means no transform config, unlike AddPropertyTransformDefinition. The
		// helper must add the definition first, or the lookup below finds nothing to add.
		ShapeHelper.AddPropertyDefinition(this, name, description, type, category, dataShape, readOnly, persistent,
				logged, indexed, dataChangeType, dataChangeThreshold, remote, remotePropertyName, timeout, pushType,
				pushThreshold, defaultValue, remoteBindingAspects, null);
		
		// The new definition is registered with this thing's property set only after the helper
		// has stored it.
		PropertyDefinition addedDef = getInstancePropertyDefinition(name);
		addProperty(addedDef);

		// Listeners see the property change through the queued post-commit event, not at the
		// moment the definition is added.
		QueuePostCommitEvent(EventType.PostCommitPropertyChange.toString());
		
		// The history entry records both the property name and the requested base type.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                String.format("AddPropertyDefinition : [name: %s, baseType: %s]", name, type), 
                DateTime.now() );
	}
	
	// This creates a derived read-only numeric property calculated from the key/value pairs in
	// propertyTransformConfig.
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "AddPropertyTransformDefinition", 
			description = "Add a property transform definition", 
			category = "Metadata")
	public void AddPropertyTransformDefinition(
			@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
			@BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
			@BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent,
			@BrilabexServiceParameter(name = "logged", description = "Log property value", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean logged,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
			@BrilabexServiceParameter(name = "propertyTransformConfig", 
			description = "Infotable of key/value pairs that configure the desired property transform "
	                + "calculation. The available keys can be found in the help center documentation.", 
		    baseType = "INFOTABLE",
		    aspects = { "dataShape:FieldValuePair" }) InfoTable propertyTransformConfig
			) throws Exception {
		
		// Throws before any argument is checked when derived properties are disabled, so nothing
		// is created.
		DerivedPropertyRouter.statusCheck.assertDerivedPropertiesEnabled();

		// Make sure we have a InfoTable with configuration information:
        if(propertyTransformConfig == null || propertyTransformConfig.getRowCount() == 0) {
            // A null table or one with zero rows is rejected with NOT_ACCEPTABLE before any
            // definition exists.
            throw new InvalidRequestException("The propertyTransformConfig field cannot be empty.", 
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

		// Create the property itself:
		ShapeHelper.AddPropertyDefinition(this, name, description, BaseTypes.NUMBER.name(), category, null, true, persistent,
				logged, DataChangeType.ALWAYS.name(), null, false, null, timeout, null, null, null, null, propertyTransformConfig);
		
		// The definition created just above is always a read-only NUMBER with data change type
		// ALWAYS and no remote binding, and it carries the transform config. It is fetched back so
		// it can be bound to its source before it is added to the thing's property set.
		PropertyDefinition newProperty = getInstancePropertyDefinition(name);
		
		// Bind the derived property to its source:
		DerivedPropertyRouter.bindDerivedToSource(newProperty, this, ContextType.NONE);

		// Add it to the list:
		addProperty(newProperty);

		// Queued only after binding and adding, so the event never describes a half-built
		// transform property.
		QueuePostCommitEvent(EventType.PostCommitPropertyChange.toString());
		
		// Only the name is recorded, since the base type is always NUMBER.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                String.format("AddPropertyTransformDefinition : [%s]", name), DateTime.now());
	}

	// This adds many property definitions in one call and returns a per-row error report instead
	// of stopping at the first invalid row, unless told to.
	@BrilabexExtensionApiMethod(since = { 7, 3 })
	@BrilabexServiceDefinition(name="AddPropertyDefinitions", description="Add multiple property definitions at once",
			category="Metadata", isLocalOnly = true)
    @BrilabexServiceResult(name="status", description="Table of information about which properties caused errors while attempting to add",
        baseType="INFOTABLE", aspects = { "dataShape:BulkProcessingReport"}) 
    public InfoTable AddPropertyDefinitions(
        @BrilabexServiceParameter(name="values", description="Infotable where each row defines a property, using the PropertyDefinitionWithDetails data shape", 
            baseType="INFOTABLE", aspects = { "dataShape:PropertyDefinitionWithDetails"}) InfoTable values,
        @BrilabexServiceParameter(name="ignoreInvalidDefinitions", description="True will skip over any invalid definitions provided, false indicates to "
            + "fail the whole transaction when at least one invalid definition is found", baseType = "BOOLEAN", aspects = { "defaultValue:false"}) Boolean ignoreInvalidDefinitions
        ) throws Exception {
        
	    // The values table must not be null. When ignoreInvalidDefinitions is true, invalid rows
	    // are skipped. When it is false, one invalid row fails the whole call. Either way the
	    // returned report lists the rows that caused errors.
	    InfoTable status = ShapeHelper.addPropertyDefinitions(this, values.getRows(), ignoreInvalidDefinitions);
	    // This path hands the report on instead of queuing the post-commit property change event
	    // directly, as the single-property services do.
	    handlePostCommitPropertyChangeEvent(status);
	    
	    return status;
    }

	// An existing service definition with the same name is updated rather than rejected.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "AddServiceDefinition", description = "Add or update a service definition",
			category = "Metadata")
	public void AddServiceDefinition(
			@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
			@BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
			@BrilabexServiceParameter(name = "parameters", description = "Service parameters", baseType = "INFOTABLE", aspects = { "dataShape:FieldDefinition" }) InfoTable parameters,
			@BrilabexServiceParameter(name = "resultType", description = "Service result type", baseType = "INFOTABLE", aspects = { "dataShape:FieldDefinition" }) InfoTable resultType,
			@BrilabexServiceParameter(name = "remote", description = "Is a remote service", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean remote,
			@BrilabexServiceParameter(name = "remoteServiceName", description = "Remote service name", baseType = "STRING") String remoteServiceName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout) throws Exception {
		// This adds or updates the service. Unlike property changes, no post-commit event is
		// queued, and only the history entry follows.
		ShapeHelper.AddServiceDefinition(this, name, description, category, parameters, resultType, remote,
				remoteServiceName, timeout);
		
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                String.format("AddServiceDefinition : [%s]", name), DateTime.now() );
	}

	// An existing event definition with the same name is updated rather than rejected.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "AddEventDefinition", description = "Add or update an event definition",
			category = "Metadata")
	public void AddEventDefinition(
			@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
			@BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
			@BrilabexServiceParameter(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME") String dataShape,
			@BrilabexServiceParameter(name = "remote", description = "Is a remote service", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean remote,
			@BrilabexServiceParameter(name = "remoteEventName", description = "Remote event name", baseType = "STRING") String remoteEventName) throws Exception {
		// This adds or updates the event. As with services, no post-commit event is queued.
		ShapeHelper.AddEventDefinition(this, name, description, category, dataShape, remote, remoteEventName);
		
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                String.format("AddEventDefinition : [%s]", name), DateTime.now() );
	}

	// This overload carries no service definition annotation, so it is callable only from code,
	// not as a service.
	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 9, 0 })
	public void DisableSubscription(String thingName, String eventName, String propertyName) throws Exception {
		// The helper resolves and returns the subscription name from thing, event and property,
		// and that name goes into the history entry.
		String subscriptionName = ShapeHelper.disableSubscription(this, thingName, eventName, propertyName);
		
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                String.format("DisableSubscription : [thing: %s, event: %s, property: %s, subscriptionName: %s]", thingName, eventName, propertyName, subscriptionName), 
                DateTime.now() );	                
	}
	
	// This is the service-exposed form that identifies the subscription by name alone.
	@BrilabexExtensionApiMethod(since = { 9, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "DisableSubscription", description = "Disable Subscription",
			category = "Subscriptions")
	public void DisableSubscription(
		@BrilabexServiceParameter( name = "subscriptionName", description = "Subscription name", baseType = "STRING" ) String subscriptionName
	) throws Exception {
		// Unlike the deprecated overload, no model change history entry is written here.
		ShapeHelper.disableSubscription(this, subscriptionName);	                
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 9, 0 })
	public void EnableSubscription(String thingName, String eventName, String propertyName) throws Exception {
		// The resolved subscription name is returned by the helper and recorded with the inputs.
		String subscriptionName = ShapeHelper.enableSubscription(this, thingName, eventName, propertyName);
		
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                String.format("EnableSubscription : [thing: %s, event: %s, property: %s, subscriptionName: %s]", thingName, eventName, propertyName, subscriptionName), 
                DateTime.now() );	                
	}
	
	// This is the service-exposed form that identifies the subscription by name alone.
	@BrilabexExtensionApiMethod(since = { 9, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "EnableSubscription", description = "Enable Subscription",
			category = "Subscriptions")
	public void EnableSubscription(
		@BrilabexServiceParameter( name = "subscriptionName", description = "Subscription name", baseType = "STRING" ) String subscriptionName
	) throws Exception {
		// Enabling needs this thing's template and its thing package, so the thing must have a
		// template. Disabling passes neither.
		ShapeHelper.enableSubscription(this, getThingTemplate().getThingPackage(), subscriptionName);	             
	}

	// Removal also drops bindings, derived properties, cached value, permissions and persisted
	// values for the property.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemovePropertyDefinition", description = "Remove a property definition",
			category = "Metadata")
	public void RemovePropertyDefinition(
			@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name) throws Exception {
		// Check params
		if(StringUtilities.isNullOrEmpty(name)) {
			// Both checks run before anything is changed, so a rejected call leaves bindings,
			// cache and permissions untouched.
			throw new InvalidRequestException("Must Specify A Property Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		else if(this.hasLocalPropertyDefinition(name) == false) {
			// Only a locally held definition can be removed. Any other name gets NOT_FOUND.
			throw new InvalidRequestException("Property [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// The definition must be read before the helper deletes it. It is needed at the end to
		// decide whether stored values must be purged. It is null when the property is not
		// visible, and in that case no persisted values are deleted.
		PropertyDefinition propertyDefinitionToDelete = getInstancePropertyDefinitionIfVisible(name);
		// Remove binding, perform after checking
		this.removePropertyDefinitionBindingUnsafe(name);
		
		// Remove it
		ShapeHelper.RemovePropertyDefinition(this, name);
		
		// Flush any cache
		this.removePropertyValueFromCache(name);

		// Delete permissions
		this.getRunTimePermissions().deleteAllPermissions(PermissionTypes.PropertyRead, name);
		// Read and write permissions for the property are both cleared, then persisted once.
		this.getRunTimePermissions().deleteAllPermissions(PermissionTypes.PropertyWrite, name);
		this.persistRunTimePermissions();
		
		// Raise the event
		QueuePostCommitEvent(EventType.PostCommitPropertyChange.toString());
		
		// Removals are recorded as DELETE, additions and updates as MODIFY.
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemovePropertyDefinition : [%s]", name), DateTime.now());

        // Make sure property values for persistent properties are deleted from the persistence table
        if (propertyDefinitionToDelete != null && propertyDefinitionToDelete.isPersistent()) {
            // Only persistent properties have stored value rows. They are deleted by this thing's
            // ID and the captured definition, after the definition, cache entry and permissions
            // are gone.
            IPersistencePropertyProvider propertyProvider = PlatformSubsystem.getDefaultPropertyProvider();
            propertyProvider.deletePropertiesVTQByIdAndName(this.getID(), propertyDefinitionToDelete);
        }
	}

	/**
	 * Delete any bindings at the entity level.
	 * 
	 * Also, if the property entity is the source
	 * of a transformed property, delete that too.
	 * 
	 * NOTE: No security, footprint or existence 
	 * checks at all here!
	 * 
	 * @param propertyName The property or virtual property
	 * that should have its binding removed.
	 * 
	 * @throws Exception 
	 */
	public void removePropertyDefinitionBindingUnsafe(String propertyName) throws Exception {
		// Get the original property:
        PropertyDefinition originalPropertyDefinition = this.getInstancePropertyDefinitionIfVisible(propertyName);
        // If the property is not visible, nothing is unbound and no derived properties are
        // removed.
        if (originalPropertyDefinition != null) {
            // Remove the derived property binding
            DerivedPropertyRouter.removeBindingDerivedFromSource(originalPropertyDefinition, this, ContextType.NONE);

            // Remove any derived properties:
            for(PropertyDefinition extProp: DerivedPropertyRouter.derivedPropertiesForSource(originalPropertyDefinition, this).collect(Collectors.toList())) {
                // Each derived property is removed through the full public path, which calls back
                // into this method for that property. A chain of transforms is therefore removed
                // depth-first. The list is collected before the loop starts so the removals do not
                // disturb the stream being walked.
                RemovePropertyDefinition(extProp.getName());
            }
        }
	}

	// The history entry is written after the helper returns, so a failed removal records nothing.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveServiceDefinition", description = "Remove a service definition",
			category = "Metadata")
	public void RemoveServiceDefinition(
			@BrilabexServiceParameter(name = "name", description = "Service name", baseType = "STRING") String name) throws Exception {
		// No name or existence check is made here. Validation is left entirely to the helper.
		ShapeHelper.RemoveServiceDefinition(this, name);
				
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE,
                String.format("RemoveServiceDefinition : [%s]", name), DateTime.now() );
	}
}
