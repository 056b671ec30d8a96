package com.brilabex.things;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.thingtree.ThingTreeFunction;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.IncomingLocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.valuestreams.IValueStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;

/**
 * A thing represents a connected device or asset. It is the fundamental
 * building block of a BrilaBex system. It can represent any information
 * source, including physical devices and software entities.
 * Things communicate with the platform using Remote or Extension services.
 */

@BrilabexPropertyDefinitions(properties = { //

		/* Metadata properties for the Thing */
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", //
				baseType = "STRING", category = "Metadata", //
				isLocalOnly = true, //
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), //

		@BrilabexPropertyDefinition(name = "description", description = "Thing description", //
				baseType = "STRING", category = "Metadata", //
				isLocalOnly = true, //
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), //

		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", //
				baseType = "THINGTEMPLATENAME", category = "Metadata", //
				isLocalOnly = true, //
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), //

		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", //
				baseType = "TAGS", category = "Metadata", //
				isLocalOnly = true, //
				aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" }) //

})

@BrilabexEventDefinitions(events = { //

		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", //
				dataShape = "DataChangeEvent", //
				category = "Data", //
				isInvocable = false, //
				isPropertyEvent = true, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", //
				dataShape = "HistoricalDataLoggedEvent", //
				category = "Data", //
				isInvocable = false, //
				isPropertyEvent = true, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", //
				dataShape = "AnyDataChangeEvent", //
				category = "Data", //
				isInvocable = false, //
				isPropertyEvent = false, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", //
				dataShape = "ThingStartEvent", //
				category = "Lifecycle", //
				isInvocable = false, //
				isPropertyEvent = false, //
				isLocalOnly = true, //
				aspects = { "auditCategoryKey:audit.AuditCategory.Lifecycle" }), //

		@BrilabexEventDefinition(name = "Alert", description = "Alert event", //
				dataShape = "AlertEvent", //
				category = "Alerts", //
				isInvocable = false, //
				isPropertyEvent = true, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", //
				dataShape = "AlertEvent", //
				category = "Alerts", //
				isInvocable = false, //
				isPropertyEvent = true, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", //
				dataShape = "AlertEvent", //
				category = "Alerts", //
				isInvocable = false, //
				isPropertyEvent = true, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", //
				dataShape = "AlertEvent", //
				category = "Alerts", //
				isInvocable = false, //
				isPropertyEvent = false, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", //
				dataShape = "AlertEvent", //
				category = "Alerts", //
				isInvocable = false, //
				isPropertyEvent = false, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", //
				dataShape = "AlertEvent", //
				category = "Alerts", //
				isInvocable = false, //
				isPropertyEvent = false, //
				isLocalOnly = true), //

		@BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", //
				dataShape = "AnyAnomalyMonitorStatusEvent", //
				category = "Data", //
				isInvocable = false, //
				isPropertyEvent = false, //
				isLocalOnly = true), //

	    @BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", //
			    dataShape = "AnomalyMonitorStatusEvent", //
			    category = "Data", //
			    isInvocable = false, //
			    isPropertyEvent = true, //
			    isLocalOnly = true) //


})

@BrilabexHandlerDefinitions(handlers = { //

		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", //
				isUserDefinable = true, //
				className = "com.brilabex.dsl.DSLServiceHandler"), //

		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", //
				isUserDefinable = false, //
				className = "com.brilabex.handlers.ReflectionServiceHandler"), //

		@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", //
				isUserDefinable = false, //
				className = "com.brilabex.handlers.ExtensionServiceHandler"), //

		@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", //
				isUserDefinable = true, //
				className = "com.brilabex.handlers.WorkflowServiceHandler") //
})

//Service mappings are required to inform the user which property source this StreamService handler is mapped to
@BrilabexServiceMappings(
		mappings = {@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history",
				listService ="QueryPropertyHistory"
				)}
)

@BrilabexExtensionApiClass(since = {6,6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {

	// DECLARATIONS
	
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
	// Kept apart from the application logger so that permission cleanup messages go to the
	// security log.
	private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(Thing.class);

	/**
	 * A property representing the name of the value stream that's being
	 * used by values in this thing.
	 */
	@ModelProperty(key = "valueStream", dbtype = BaseTypes.STRING)
	private String _valueStreamName = "";
	
	// These are static, so one function of each kind serves every Thing instance.
	private static ThingTreeFunction<SubscriptionCollection> subscriptionFunction;

	private static ThingTreeFunction<RemoteServiceBindingCollection> remoteServiceBindingFunction;
	private static ThingTreeFunction<RemoteEventBindingCollection> remoteEventBindingFunction;

	// ACCESSORS

	/**
	 * Return any subscriptions defined on the instance.
	 * @return SubscriptionCollection A collection of subscriptions defined on the instance.
	*/	

	@BrilabexExtensionApiMethod(since = {6,6})
	public SubscriptionCollection getInstanceSubscriptions() {
		// A new SubscriptionCollection is supplied to collect, which fills it using
		// subscriptionFunction.
		return collect(subscriptionFunction, SubscriptionCollection::new);
	}

	// This is an empty hook. Subclasses may override it to react to property updates.
	protected void notifyPropertyUpdate() {
		//noop
	}

	/**
	 * Check to see if a property is marked as backed by a remote device
	 * @param propertyDefinition property to check
	 * @return boolean true if the property is flagged as or bound to remote
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public boolean isPropertyRemote(PropertyDefinition propertyDefinition) {
		if(propertyDefinition.isRemote()) {
			return true;
		}
		// A property counts as remote when the binding manager returns any non-null binding name
		// for it, even if the definition itself is not flagged.
		String name = PropertyBindingManager.getInstance().getRemotePropertyBindingName(this.getEntityReference(), propertyDefinition.getName());
		return !Objects.isNull(name);
	}

	/**
	 * Check to see if a service is marked as backed by a remote device
	 * @param serviceDefinition service to check
	 * @return boolean true if the service is flagged as or bound to remote
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public boolean isServiceRemote(ServiceDefinition serviceDefinition) {
		if(serviceDefinition.isRemote()) {
			return true;
		}		
		// A null binding from the lookup means the service is not bound remotely.
		return this.getEffectiveRemoteServiceBinding(serviceDefinition.getName()) != null;
	}

	/**
	 * Check to see if a event is marked as backed by a remote device
	 * @param eventDefinition event to check
	 * @return boolean true if the event is flagged as or bound to remote
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public boolean isEventRemote(EventDefinition eventDefinition) {
		if(eventDefinition.isRemote()) {
			return true;
		}
		// The event is treated as bound when its name is a key in the effective remote event
		// bindings.
		return this.getEffectiveRemoteEventBindings().containsKey(eventDefinition.getName());
	}

	/**
	 * Get a list of all local property bindings for this instance.
	 * This will come from both the template and the instance.
	 * If a property is bound both on the template and local, the instance will override the template.
	 * @return LocalPropertyBindingCollection collection of property bindings
	 */
    @Override
	@BrilabexExtensionApiMethod(since = {6,6})
	public LocalPropertyBindingCollection getEffectiveLocalPropertyBindings() {
		// Order matters here. The template bindings go in first, then those from implemented
		// shapes, then the instance's own. Later puts replace earlier ones with the same key, so
		// the instance overrides shapes and shapes override the template.
		LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();
		try {
			bindings.putAll(this.getThingTemplate().getEffectiveLocalPropertyBindings());
		} catch (Exception eMetadata) {
			// If the template lookup fails, the template's bindings are skipped and the method
			// still returns the shape and instance bindings.
			_logger.error("Error obtaining metadata for thing template in Thing " + getName());
		}

		for(ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			bindings.putAll(thingShape.getLocalPropertyBindings());
		}
		bindings.putAll(this.getLocalPropertyBindings());
		return bindings;
	}

	// Incoming bindings are those other things hold onto this thing, resolved by the binding
	// manager from this thing's reference.
	private IncomingLocalPropertyBindingCollection getIncomingLocalPropertyBindings() {
		return PropertyBindingManager.getInstance().getEffectiveIncomingPropertyBindings(this.getEntityReference());
	}

	/**
	 * Get a list of all remote property bindings for this instance.
	 * This will come from both the template and the instance
	 */
    @Override
	@BrilabexExtensionApiMethod(since = {6,6})
    public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings() {
    	// The public form always passes true. In this class the flag has no effect on the result,
    	// which comes straight from the binding manager.
    	return getEffectiveRemotePropertyBindings(true);
    }

    protected RemotePropertyBindingCollection getEffectiveRemotePropertyBindings(boolean reinitializeBindings){
		return PropertyBindingManager.getInstance().getEffectiveRemotePropertyBindings(this.getEntityReference());
    }

	@BrilabexExtensionApiMethod(since = {6,6})
	public RemoteEventBindingCollection getEffectiveRemoteEventBindings() {
		// Built the same way as the subscriptions, with a fresh collection filled through
		// remoteEventBindingFunction.
		return collect(remoteEventBindingFunction, RemoteEventBindingCollection::new);
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public RemoteServiceBindingCollection getEffectiveRemoteServiceBindings() {
		// Built the same way, with remoteServiceBindingFunction.
		return collect(remoteServiceBindingFunction, RemoteServiceBindingCollection::new);
	}

	// This returns the single remote service binding for the name, or null when none is found.
	// isServiceRemote relies on that null.
	public RemoteServiceBinding getEffectiveRemoteServiceBinding(String name) {
		return findByName(remoteServiceBindingFunction, name);
	}


	/**
	 * Get value stream name for this instance.
	 * @return effective value stream name
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public String getEffectiveValueStreamName() {
		// An empty instance value stream name, which is the field's default, defers to the
		// template's effective value stream name.
		if (StringUtilities.isNonEmpty(this.getValueStreamName())) {
			return this.getValueStreamName();
		}
		return getThingTemplate().getEffectiveValueStreamName();
	}

    /**
     * Validate if the configuration is sane and functional.
     * @param importedEntities entities in the current bulk transaction
     */
    @Override
	@BrilabexExtensionApiMethod(since = {6,6}, canOverride = true, requiresSuper = true)
    public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
    	// Validate base
    	super.validateConfiguration(importedEntities);
		
        // Validate the thing template if defined
		if (StringUtilities.isNonEmpty(getThingTemplateName())) {
			// A persisted template is checked first. Only if none exists is the import batch
			// searched. If neither has it, validation fails.
			ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(getThingTemplateName());
			if(thingTemplate == null) {
				// The template is cast straight from the imported ThingTemplates collection. A
				// non-null entry under that name is taken to be a ThingTemplate.
				thingTemplate = (ThingTemplate) importedEntities.get(BrilabexRelationshipTypes.ThingTemplates).get(getThingTemplateName());
					
				if(thingTemplate == null) {
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Thing Template : [" + getThingTemplateName() + "]");
				}
			}
		}
		
        // Validate the value Stream Thing if defined
		if (StringUtilities.isNonEmpty(_valueStreamName)) {
			// The value stream thing may come from persisted things or from the current import. In
			// either case it must implement IValueStream, or validation throws.
			Thing valueStreamThing = ThingManager.getInstance().getEntityDirect(_valueStreamName);
			
			if(valueStreamThing == null) {
				//if there is no valueStreamThing persisted
				RootEntityCollection thingRootEntityCollection = importedEntities.get(BrilabexRelationshipTypes.Thing);
				// The imported collection for things may be absent. In that case only the
				// persisted lookup counts.
				if(thingRootEntityCollection != null) {
					//grab thing from the imported entity collections
					valueStreamThing = (Thing) thingRootEntityCollection.get(_valueStreamName);
                }
				if(valueStreamThing == null)
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Value Stream Thing : [" + _valueStreamName + "]");
				if(!(valueStreamThing instanceof IValueStream))
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Value Stream Thing : [" + _valueStreamName + "] (Not a value stream)");
			} else if(!(valueStreamThing instanceof IValueStream)) {
				//persisted entity invalid
				throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Value Stream Thing : [" + _valueStreamName + "] (Not a value stream)");
			}
		}

		/* Validate Instance Shape */
		getInstanceShape().validateShape(this.getEntityType(), this.getName(), importedEntities);
		
		
		/* Implemented Thing Shape */
		for(EntityReference implementedThingShape :  getImplementedThingShapes()) {
			String thingShapeName = implementedThingShape.getName();
			// Each implemented shape must exist, either persisted or in the import batch.
			// Otherwise validation fails with the shape's name.
			ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
			if(thingShape == null) {
				thingShape = (ThingShape) importedEntities.get(BrilabexRelationshipTypes.ThingShapes).get(thingShapeName);
				//ThingShape Must exist
				if (thingShape == null) {
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Implemented Thing Shape : [" + thingShapeName + "]");
				}
			}
		}

		/* Local Property Bindings */
		for(LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()){
			String thingName = propertyBinding.getSourceThingName();
			// The source thing of every local binding must resolve, either persisted or in the
			// import batch, before the property names are checked.
			Thing thing = ThingUtilities.findThingDirect(thingName);
			if (thing == null) {
				// A thing found only in the import batch counts as a valid binding source here.
				thing = (Thing) importedEntities.get(BrilabexRelationshipTypes.Things).get(thingName);
				if (thing == null) {
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Local Property Binding To Thing : [" + thingName
							+ "] on property " + propertyBinding.getName());
				}
			}
		}

		// Both lists start empty and are filled by addEntitiesAndShapesToValidate. The binding
		// checks and the name-conflict checks below depend on what it adds.
		ArrayList<ThingShapeImplementation> shapesToValidate = new ArrayList<ThingShapeImplementation>();
		List<IConfigurableObject> entitiesToValidate = new ArrayList<IConfigurableObject>();

		// collect the thing shapes and entities to validate
		addEntitiesAndShapesToValidate(importedEntities, shapesToValidate, entitiesToValidate);

		/* Bound properties */
		ArrayList<String> invalidLocalPropertyBindings = new ArrayList<String>();
		for(LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()){
			String propertyName = propertyBinding.getName();
			
			// A binding is kept if any shape collected in shapesToValidate defines the name. The
			// first match ends the search.
			boolean found = false;
			for(ThingShapeDefinition thingShape : shapesToValidate)
				if(thingShape.getPropertyDefinitions().containsKey(propertyName)) {
					found = true; break;
				}
			
			/**
			 * NO LONGER THROW AN ERROR HERE BECAUSE THIS HINDERS IMPORTS.  IF YOU IMPORT A THING THAT IMPLEMENTS A BAD THING 
			 * SHAPE, THE EFFECTIVE PROPERTY BINDINGS WILL BE SCREWED UP, BUT THIS SHOULDN'T BREAK VALIDATION
			 */
			if(!found) {
				// This logs a warning and marks the binding for removal instead of throwing, so an
				// import with a bad shape still passes validation. The binding is silently dropped
				// from the local set.
				_logger.warn("Validation Warning: Thing " + this.getName() + " Had An Invalid Local Binding To Property : [" + propertyName + "] - Property Name Not Found");
				invalidLocalPropertyBindings.add(propertyName);
			}
		}
		// The invalid names are collected during the loop and removed only afterwards, so the
		// binding map is not changed while its values are being walked. The same two-pass pattern
		// is repeated for remote property, service and event bindings below.
		for(String name : invalidLocalPropertyBindings)
			getLocalPropertyBindings().remove(name);
		
		/* Remote Properties */
		ArrayList<String> invalidRemotePropertyBindings = new ArrayList<String>();
		for(RemotePropertyBinding propertyBinding : getRemotePropertyBindings().values()){
			String propertyName = propertyBinding.getName();
			
			boolean found = false;
			for(ThingShapeDefinition thingShape : shapesToValidate)
				if(thingShape.getPropertyDefinitions().containsKey(propertyName)) {
					found = true; break;
				}
			
			/**
			 * NO LONGER THROW AN ERROR HERE BECAUSE THIS HINDERS IMPORTS.  IF YOU IMPORT A THING THAT IMPLEMENTS A BAD THING SHAPE,
			 * THE EFFECTIVE PROPERTY REMOTE BINDINGS WILL BE SCREWED UP, BUT THIS SHOULDN'T BREAK VALIDATION
			 */
			if(!found) {
				// The guard avoids calling getName() for the log arguments when warn logging is
				// off.
				if(_logger.isWarnEnabled())
					_logger.warn("Validation Warning: Thing {} Had An Invalid Remote Binding To Property : [{}] - Property Name Not Found", this.getName(), propertyName);
				invalidRemotePropertyBindings.add(propertyName);
			}
		}
		for(String name : invalidRemotePropertyBindings)
			getRemotePropertyBindings().remove(name);
		
		/* Remote Services */
		ArrayList<String> invalidRemoteServiceBindings = new ArrayList<String>();
		for(RemoteServiceBinding serviceBinding : getRemoteServiceBindings().values()){
			String serviceName = serviceBinding.getName();
			
			boolean found = false;
			for(ThingShapeDefinition thingShape : shapesToValidate)
				if(thingShape.getServiceDefinitions().containsKey(serviceName)) {
					found = true; break;
				}
			
			/**
			 * NO LONGER THROW AN ERROR HERE BECAUSE THIS HINDERS IMPORTS.  IF YOU IMPORT A THING THAT IMPLEMENTS A BAD THING SHAPE,
			 * THE EFFECTIVE SERVICE BINDINGS WILL BE SCREWED UP, BUT THIS SHOULDN'T BREAK VALIDATION
			 */
			if(!found) {
				if(_logger.isWarnEnabled())
					_logger.warn("Validation Warning: Thing {} Had An Invalid Remote Binding To Service : [{}] - Service Name Not Found", this.getName(), serviceName);
				invalidRemoteServiceBindings.add(serviceName);
			}
		}
		for(String name : invalidRemoteServiceBindings)
			getRemoteServiceBindings().remove(name);
		
		/* Remote Events */
		ArrayList<String> invalidRemoteEventBindings = new ArrayList<String>();
		for(RemoteEventBinding eventBinding : getRemoteEventBindings().values()){
			String eventName = eventBinding.getName();
			
			boolean found = false;
			for(ThingShapeDefinition thingShape : shapesToValidate)
				if(thingShape.getEventDefinitions().containsKey(eventName)) {
					found = true; break;
				}
			
			/**
			 * NO LONGER THROW AN ERROR HERE BECAUSE THIS HINDERS IMPORTS.  IF YOU IMPORT A THING THAT IMPLEMENTS A BAD THING SHAPE,
			 * THE EFFECTIVE EVENT BINDINGS WILL BE SCREWED UP, BUT THIS SHOULDN'T BREAK VALIDATION
			 */
			if(!found) {
				if(_logger.isWarnEnabled())
					_logger.warn("Validation Warning: Thing {} Had An Invalid Remote Binding To Event : [{}] - Event Name Not Found", this.getName(), eventName);
				invalidRemoteEventBindings.add(eventName);
			}
		}
		for(String name : invalidRemoteEventBindings)
			getRemoteEventBindings().remove(name);
		
		/* Alert Definitions */
		for(String propertyName : this.getAlertConfigurations().keySet()) {
			AlertDefinitionCollection alerts = this.getAlertConfigurations().get(propertyName);
			for(AlertDefinition alertDefinition : alerts.values()) {
				EntityUtilities.validateAlertName(alertDefinition.getName());
				// This step can change state: it persists the alert's base type during validation,
				// after the alert name has passed its check.
				AlertDefinitionHelper.validateAndPersistBaseType(this, propertyName, alertDefinition);
			}
		}
		
		/**
		 * IDs cannot conflict with each other within this Thing and the implemented shapes
		 */
		ThingShapeUtilities.validateNamesInShape(getName(), BrilabexRelationshipTypes.Thing, shapesToValidate);
		// This checks names across the configuration tables of the entities gathered earlier. A
		// conflict is reported through whatever that utility throws.
		ConfigurationTableUtilities.validateNameConflictsInConfigurationTables(getName(), BrilabexRelationshipTypes.Thing, entitiesToValidate);
	}

	/**
	 * Persists all permission data specific to this entity
	 * Override: Removes stale data accessability entries
	 * @param isNewEntity
	 * @throws Exception
	 */
	@Override
	public void persistLocalPermissions(boolean isNewEntity) throws Exception {
		//This will Persist the current run-time permissions, which we can then modify the data further
		super.persistLocalPermissions(isNewEntity);

		//Lets clean up the runtime permissions a little here, cleaning out any invalidated attributes
		Set<String> resourcesToRemove = new HashSet<>();
		// Ensure all attributes that have been mapped to permissions data exist
		// If any are not found in the entity add to set for remove
		this.getRunTimePermissions().getResourcePermissionCollection().keySet().forEach(resourceName -> {
			// The "*" entry is always kept. Any other resource name is dropped only when it
			// matches no service, event or property definition on this thing.
			if (!("*".equals(resourceName)) && !this.hasServiceDefinition(resourceName) && !this.hasEventDefinition(resourceName) && !this.hasPropertyDefinition(resourceName)) {
				_loggerSecurity.info("Deleting stale runtime permissions for service/event/property: " + resourceName);
				resourcesToRemove.add(resourceName);
			}
		});
		// Removal happens outside the forEach over the key set for the same reason: the permission
		// map must not change while it is being iterated.
		if (!resourcesToRemove.isEmpty()) {
			resourcesToRemove.forEach(resourceName -> {
				this.getRunTimePermissions().getResourcePermissionCollection().remove(resourceName);
			});
			// The runtime permissions are written a second time only when something was removed.
			// The earlier super call has already persisted them once.
			this.persistRunTimePermissions();
		}
	}

}
