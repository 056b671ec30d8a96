package com.brilabex.things;
import com.brilabex.cache.CacheProvider;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.thingtree.ThingTreeFunction;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.handlers.LocalServiceBindingHandler;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ThingShapeDefinitionBase;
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
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.persistence.provider.IThingModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.things.cache.PropertyValueCacheFactory;
import com.brilabex.things.events.ThingStartEvent;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;
import org.slf4j.Logger;

@BrilabexPropertyDefinitions(properties = {
	@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
	@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
	@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
	@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})
})
@BrilabexEventDefinitions(events = {
	@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
	@BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
	@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
	@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = "auditCategoryKey:audit.AuditCategory.Lifecycle"),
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
@BrilabexExtensionApiClass(since = {6, 6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, 
													IPropertyProvider, 
													IEventProvider,
													IEventMetadataProvider,
													IServiceMetadataProvider, 
													IShapeProvider,
													IAlertProvider, 
													IEventProcessor,
													IHierarchicalEntity
{

	
	public static final String DATASHAPE_INCOMING_LOCAL_PROPERTY_BINDING = "IncomingLocalPropertyBinding";
	public static final String ENTITYLIST_SHAPE = "EntityList";
	public static final String GENERIC_THING_TEMPLATE = "GenericThing";
	public static final String TYPE_THING = "Thing";
	public static final String DEFAULT_SETTINGS_TABLE = "Settings";
	
	/*
	* Built-in property definitions, filled from the class annotations in the static block.
	*/
	public static final PropertyDefinitionCollection BUILT_IN_PROPERTY_DEFINITIONS = new PropertyDefinitionCollection();
	
	// These are the names of the events defined on every thing by the class annotation.
	private static final Set<String> BUILT_IN_EVENTS = new HashSet<String>(Arrays.asList("DataChange", "AnomalyMonitorStatus", "AnyDataChange", "ThingStart", AlertConstants.ANY_ALERT_EVENT, AlertConstants.ANY_ALERTACK_EVENT, AlertConstants.ANY_ALERTRESET_EVENT, AlertConstants.ALERT_EVENT, AlertConstants.ALERTACK_EVENT, AlertConstants.ALERTRESET_EVENT, "AnyAnomalyMonitorStatus", "HistoricalDataLogged"));
	
	// These are the events raised per property. Every name here is also in BUILT_IN_EVENTS.
	protected static final HashSet<String> PROPERTY_EVENTS = new HashSet<String>(Arrays.asList("DataChange", AlertConstants.ALERT_EVENT, AlertConstants.ALERTACK_EVENT, AlertConstants.ALERTRESET_EVENT, "AnomalyMonitorStatus", "HistoricalDataLogged"));
	
	private static final Set<String> ALWAYS_AVAILABLE_SERVICES = new HashSet<String>(Arrays.asList("EnableThing", "IsEnabled", "RestartThing", "SetDataShape", "GetConfigurationChangeHistory", "GetSummaryInformation", "GetThingSummaryInformation", "GetConfigurationTable", "GetConfigurationTableRow", "SetConfigurationTable", "SetConfigurationTableRows", "EvaluateReporting"));
	
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
	private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(Thing.class);
	
	private static PropertyValueCache _propertyValueCache;
	
	private static Cache<String, VTQ> _propertyLastValueCache;
	

	// Insertion-ordered maps of property values, one per instance.
	private Map<String, VTQ> _localPropertyValues = new LinkedHashMap<String, VTQ>(1);
	private Map<String, VTQ> _localLastPropertyValues = new LinkedHashMap<String, VTQ>(1);
	
	
	@ModelProperty(key = "thingTemplate", dbtype = BaseTypes.STRING)
	private String _thingTemplateName = "";
	@ModelProperty(key = "valueStream", dbtype = BaseTypes.STRING)
	private String _valueStreamName = "";
	@ModelProperty(key = "published", dbtype = BaseTypes.BOOLEAN)
	private boolean _isPublished = false;
	
	// Persisted as a STRING column even though the field holds a collection of references.
	@ModelProperty(key = "implementedShapes", dbtype = BaseTypes.STRING)
	private EntityReferenceCollection _implementedThingShapes;
	@ModelProperty(key = "remoteServiceBindings", dbtype = BaseTypes.JSON)
	private RemoteServiceBindingCollection _remoteServiceBindingCollection;
	@ModelProperty(key = "propertyBindings", dbtype = BaseTypes.JSON)
	private LocalPropertyBindingCollection _localPropertyBindingCollection;
	@ModelProperty(key = "remotePropertyBindings", dbtype = BaseTypes.JSON)
	private RemotePropertyBindingCollection _remotePropertyBindingCollection;
	@ModelProperty(key = "remoteEventBindings", dbtype = BaseTypes.JSON)
	private RemoteEventBindingCollection _remoteEventBindingCollection;
	@ModelProperty(key = "alertConfigurations", dbtype = BaseTypes.JSON)
	private AlertConfigurationCollection _alertConfigurationCollection;
	@ModelProperty(key = "identifier", dbtype = BaseTypes.STRING)
	private String _identifier = "";
	
	// Not marked as a ModelProperty, so it is never persisted. It stays null until it is set.
	private String _effectiveIdentifier = null;
	
	//Thing instance shape
	@ModelProperty(key = "thingShape", dbtype = BaseTypes.JSON)
	private ThingShapeInstance _instanceShape = new ThingShapeInstance();
	// Persisted. A new thing starts out disabled.
	@ModelProperty(key = "enabled", dbtype = BaseTypes.BOOLEAN)
	private boolean _isEnabled = false;
	
	private Object _initialValues = null;
	
	// Runtime state only. It starts OFF and is not persisted.
	private ThingState _thingState = ThingState.OFF;
	 
	/**
	 * Reference used to describe the Entity.
	 */
	private EntityReference _entityReference;

	private static ThingTreeFunction<PropertyDefinitionCollection> propertyDefinitionFunction; 
	private static ThingTreeFunction<ServiceDefinitionCollection> serviceDefinitionFunction; 
	private static ThingTreeFunction<EventDefinitionCollection> eventDefinitionFunction; 
	private static ThingTreeFunction<ServiceMappingCollection> serviceMappingFunction;
	private static ThingTreeFunction<SubscriptionCollection> subscriptionFunction;
	private static ThingTreeFunction<RemoteServiceBindingCollection> remoteServiceBindingFunction;
	private static ThingTreeFunction<RemoteEventBindingCollection> remoteEventBindingFunction;
	
	static
	{
		// This reads the annotations on Thing itself, not on a subclass, so subclass property
		// annotations never reach BUILT_IN_PROPERTY_DEFINITIONS.
		BrilabexPropertyDefinitions defs = Thing.class.getAnnotation(BrilabexPropertyDefinitions.class);
		if (defs != null )
		{
			for (BrilabexPropertyDefinition internalPropertyDefinition : defs.properties())
			{
				PropertyDefinition propertyDefinition = new PropertyDefinition(internalPropertyDefinition.name(), internalPropertyDefinition.description(), BaseTypes.valueOf(internalPropertyDefinition.baseType()));
				// A bad aspect string is logged and the loop goes on. One faulty annotation
				// therefore does not stop class initialization, but that definition is left
				// without the aspects it declares.
				try {
					propertyDefinition.setAspects(AspectCollection.fromArray(internalPropertyDefinition.aspects(), propertyDefinition.getBaseType()));
				}
				catch(Exception ex)
				{
					_logger.error("Unable to parse aspect collection from internal property definition");
				}
				propertyDefinition.setCategory(internalPropertyDefinition.category());
				propertyDefinition.setLocalOnly(internalPropertyDefinition.isLocalOnly());
				
				// Only definitions that report isBuiltIn are kept. Each of the four annotated
				// properties carries isBuiltIn:true.
				if (propertyDefinition.isBuiltIn()) {
					BUILT_IN_PROPERTY_DEFINITIONS.put(propertyDefinition.getName(), propertyDefinition);
				}
			}
		}
		
		// Both caches are static and fetched once when the class loads, so every thing shares
		// them.
		_propertyValueCache = PropertyValueCacheFactory.getPropertyValueCache();
		_propertyLastValueCache = CacheProvider.getInstance().getCache("thing_propertyLastValueCache");
		
		// Each function pairs a getter on the shape definition with the matching effective
		// collection from a thing shape.
		propertyDefinitionFunction = standardHFBuilder(ThingShapeDefinitionBase::getPropertyDefinitions, ThingShape::getEffectivePropertyDefinitionCollection);
		serviceDefinitionFunction = standardHFBuilder(ThingShapeDefinitionBase::getServiceDefinitions, ts -> ts.getEffectiveShape().getServiceDefinitions());
		eventDefinitionFunction = standardHFBuilder(ThingShapeDefinitionBase::getEventDefinitions, ts -> ts.getEffectiveShape().getEventDefinitions());
		serviceMappingFunction = standardHFBuilder(ThingShapeDefinitionBase::getServiceMappings, ts -> ts.getEffectiveShape().getServiceMappings());
		subscriptionFunction = standardHFBuilder(ThingShapeImplementation::getSubscriptions, ts -> ts.getEffectiveShape().getSubscriptions());
		// Remote service and event bindings use the explicit form: one getter each for thing,
		// template and shape, plus a factory for an empty collection.
		remoteServiceBindingFunction = new ThingTreeFunction<>(Thing::getRemoteServiceBindings, ThingTemplate::getRemoteServiceBindings, ThingShape::getRemoteServiceBindings, x -> new RemoteServiceBindingCollection());
		remoteEventBindingFunction = new ThingTreeFunction<>(Thing::getRemoteEventBindings, ThingTemplate::getRemoteEventBindings, ThingShape::getRemoteEventBindings, x -> new RemoteEventBindingCollection());
	}
	
	/**
	 * Creates a thing.
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Thing()
	{
	}

	/* (non-Javadoc)
	 * @see com.brilabex.entities.RootEntity#getEntityReference()
	 */
	@Override
	public EntityReference getEntityReference()
	{
		// Created on the first call and returned unchanged afterwards.
		if(_entityReference == null)
		{
			_entityReference = new EntityReference(this);
		}
		
		return _entityReference;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.entities.RootEntity#getEntityType()
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
	{
		return RelationshipTypes.BrilabexRelationshipTypes.Thing;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.entities.RootEntity#getEntityModelProvider()
	 */
	@Override
	public IThingModelProvider getEntityModelProvider() throws Exception
	{
		return PlatformSubsystem.getModelProvider().getThingModelProvider();
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = {9, 0}, canOverride = true, requiresSuper = true)
	public void initializeEntity(ContextType contextType) throws Exception
	{
		_logger.trace("initializeEntity called on Thing {} with patch operation {} ", getName(), contextType);
		// A primary operation rebuilds the configuration tables from the data the template and the
		// implemented shapes pass down. A secondary operation only refreshes the structure it
		// already has.
		if(!contextType.isSecondaryOperation())
		{
			updateConfigurationTableStructure(contextType, null, ThingShapeUtilities.getConfigurationTableDataForInheritance(getThingTemplate(), getImplementedThingShapes()));
		}
		else
		{
			updateConfigurationTableStructure(contextType);
		}
		// The base class is initialized last, so the configuration table structure exists before
		// it runs.
		super.initializeEntity(contextType);
	}
	
	@Override
	public void cleanupEntity(ContextType contextType) throws Exception {
		// The base class is cleaned up before the instance shape. The three caches are cleared
		// only on a primary operation, so a secondary operation keeps the cached values.
		super.cleanupEntity(contextType);
		getInstanceShape().cleanup(contextType);
		if (!contextType.isSecondaryOperation()) {
			clearNonPersistentPropertiesFromCache();
			clearLastPropertyValueCache();
			clearBuiltinPropertiesFromCache();
		}
		// cleanupThing runs only for an enabled thing; a disabled one is cleaned up without it.
		if (this.isEnabled()) {
			cleanupThing(contextType);
		}
		
	}
	
	/*
	* Return the dependencies of this entity.
	*/
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride = true, requiresSuper = true)
	public EntityReferenceTypeMap getDependencies()
	{
		EntityReferenceTypeMap dependencies = super.getDependencies();
		dependencies.addMembers(getInstanceShape().getDependencies());
		
		for( LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values())
		{
			// The source thing of each local property binding is a dependency of this thing.
			dependencies.addMember(new EntityReference(propertyBinding.getSourceThingName(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
		}
		
		//Subscriptions handled by a local service binding depend on the entity they are bound to
		this.getInstanceSubscriptions().values().stream().filter(
				sub -> "LocalServiceBinding".equals(sub.getServiceImplementation().getHandlerName())
		).forEach( sub -> {
			try {
				ServiceImplementation impl = sub.getServiceImplementation();
				EntityReference source = LocalServiceBindingHandler.getEntityFromImplementation(impl);
				if(source!=null) {
					dependencies.addMember(source);
				}
			} catch (InvalidRequestException e) {
				
			}
		});
		
	
		dependencies.addMembers(getImplementedThingShapes());
		// The template is always listed as a dependency, even when it is not loaded.
		dependencies.addMember(new EntityReference(getThingTemplateName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate));
		// A value stream is added only when its name is non-empty, and it is typed as a Thing
		// reference.
		if(StringUtilities.isNonEmpty(_valueStreamName))
		{
			dependencies.addMember(new EntityReference(_valueStreamName, RelationshipTypes.BrilabexRelationshipTypes.Thing));
		}
		
		addConfigurationTableDependencies(dependencies);
		
		return dependencies;
	}


	@Override
	public EntityReferenceTypeMap getImplementations()
	{
		EntityReferenceTypeMap implementations = new EntityReferenceTypeMap();
		implementations.addMembers(getImplementedThingShapes());
		// This is transitive: the template plus everything the template implements.
		// getThingTemplate() must resolve here.
		implementations.addMember(getThingTemplate());
		implementations.addMembers(getThingTemplate().getImplementations());
		
		return implementations;
	}
	
	@Override
	public EntityReferenceTypeMap getDirectImplementations() 
	{
		EntityReferenceTypeMap implementations = new EntityReferenceTypeMap();
		implementations.addMembers(getImplementedThingShapes());
		// Only direct links are listed. The template is referenced by name, so it does not need to
		// be loaded.
		implementations.addMember(new EntityReference(getThingTemplateName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate));
		return implementations;
	}
	
	private void initializeStartEvent(boolean queue) throws Exception
	{
		BrilabexEvent event = ThingStartEvent.createThingStartEvent(this);
		// When queue is true, the start event is handed to the thread-local context instead of
		// being dispatched on this call.
		if(queue) {
			ThreadLocalContext.queueEvent(event);
		}else {
			dispatchEvent(event);
		}
	}

	public void deactivate(ContextType contextType) throws Exception
	{
		// Does nothing unless the thing is both enabled and running. The steps run in a fixed
		// order: remove subscriptions, drop outbound and remote property bindings, stop, then
		// clean up. Subscriptions go first so no handler runs against a thing that is being
		// stopped.
		if(this.isEnabled() && this.isRunning())
		{
			this.removeSubscriptionsOnDeactivate(contextType);
			if (_logger.isDebugEnabled())
			{
				// The isDebugEnabled guard skips building the message string when debug logging is
				// off.
				_logger.debug("Deactivating outbound bindings for : "+this.getName());
			}
			this.deactivatePropertyBindings();
			PropertyBindingManager.getInstance().removeRemotePropertyBindings(getEntityReference());
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Deactivating completed for : "+this.getName());
			}
			this.stop(contextType);
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Stop completed for : "+this.getName());
			}
			// Cleanup runs after stop(). cleanupEntity calls cleanupThing again only while
			// isEnabled() is still true.
			this.cleanupEntity(contextType);
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Cleanup completed for : "+this.getName());
			}
		}
	}
	
	protected void removeSubscriptionsOnDeactivate(ContextType contextType)
	{
		ISubscriptionStore subStore = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
		// Dynamic subscriptions are removed before all the other subscriptions of this thing.
		subStore.removeAllDynamicSubscriptions(new EntityReference(this), contextType);
		subStore.removeAllSubscriptions(new EntityReference(this), contextType);
	}

}
