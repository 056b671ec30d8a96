package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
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
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;

/**
 * The built-in metadata properties are local only, read-only and not persisted. The events here
 * are not invocable; events marked isPropertyEvent are tied to a property, and the "Any" variants
 * fire for any property.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" }) })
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
		@BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true) })
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler") })
@BrilabexServiceMappings(mappings = { @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory") })
@BrilabexExtensionApiClass(since = {6, 6}, canExtendOrImplement = true)

/**
 * A configurable entity that can be referenced as unique in the system and represents the entity of the thing
 * <p>
 * The term Thing refers to a physical or conceptual entity that is exposed to Mashups or other services as an object reference.
 * Thing objects provide a configurable way to expose functionality such as Properties, Services and Events and to define new functionality as well as configure existing functionality
 * <p>
 * The Thing object can be exposed as a context during a Mashup binding operation and can delegate the service invocation to its base type <i>ThingTemplate</i>
 */
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity
{
	/**
	 * The logger for this object
	 */
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

	// Defaults to empty rather than null; the setter keeps it that way.
	@ModelProperty(key = "valueStream", dbtype = BaseTypes.STRING)
	private String _valueStreamName = "";

	/**
	 * References to the ThingShapes implemented directly by this Thing
	 */
	@ModelProperty(key = "implementedShapes", dbtype = BaseTypes.STRING)
	private EntityReferenceCollection _implementedThingShapes;
	
	// Never null: it defaults to empty and the setter ignores null. An empty value makes the
	// effective identifier fall back to the thing name.
	@ModelProperty(key="identifier", dbtype=BaseTypes.STRING)
	private String _identifier = "";


	/**
	 * Holds the processed value of the identifier.  This will be one of two values:<br />
	 * 1. An '*' followed by the value of the identifier<br />
	 * 2. The name of the thing
	 */
	private String _effectiveIdentifier = null;
	
	/**
	 * A Collection of BuiltIn properties
	 */
	public final static PropertyDefinitionCollection BUILT_IN_PROPERTY_DEFINITIONS = new PropertyDefinitionCollection();
	

	/**
	 * iterate over the enabled subscriptions and get the names of the subscription sources; if checkEmptySubscriptionSource is true and source of the subscription is empty, it will not be added to the collection
	 * 
	 * @param subscriptions
	 * @param checkEmptySubscriptionSource
	 * @return the set of subscription source names
	 */
	private Set<String> getSubscriptionSourceNames(Collection<Subscription> subscriptions, boolean checkEmptySubscriptionSource)
	{
		// Disabled subscriptions are always dropped. Sources with null or empty values are dropped
		// only when checkEmptySubscriptionSource is true; otherwise an enabled subscription
		// contributes its source as is.
		return subscriptions.stream().filter(subscription -> {
			if(checkEmptySubscriptionSource)
			{
				return subscription.isEnabled() && StringUtilities.isNonEmpty(subscription.getSource());
			}
			return subscription.isEnabled();
				}).map(subscription -> subscription.getSource()).collect(Collectors.toSet());
	}

	/**
	 * It retrieves the names of all subscription sources of the Thing, its implemented ThingShapes, its ThingTemplate
	 * and the shapes implemented by the ThingTemplate.
	 * 
	 * @return EntityReferenceCollection
	 */
	public EntityReferenceCollection getSubscribedThingList()
	{
		// The set merges duplicate source names found across the instance, its shapes, the
		// template and the template's shapes, so each name is referenced once.
		HashSet<String> thingNames = new HashSet<>();

		// For Thing's own instance shape
		thingNames.addAll(getSubscriptionSourceNames(getInstanceShape().getSubscriptions().values(), true));

		// for implemented thing shape
		getImplementedThingShapeReferences().values().stream()
				.map(thingShape -> thingShape.getInstanceShape().getSubscriptions().values())
				.forEach(subscriptions -> thingNames.addAll(getSubscriptionSourceNames(subscriptions, false)));

		// for thing package's instance shape
		thingNames.addAll(getSubscriptionSourceNames(getThingTemplate().getThingPackage().getThingShape().getSubscriptions().values(), false));

		// for base templates
		try
		{
			// Only this step is guarded. A failure while resolving the template's effective
			// subscriptions is logged and the remaining sources are still collected, while
			// failures in the other steps propagate to the caller.
			thingNames.addAll(getSubscriptionSourceNames(getThingTemplate().getEffectiveInstanceSubscriptions().getSubscriptions().values(), true));
		}
		catch(Exception e)
		{
			_logger.error("Error while retrieving all subscribed things for Thing " + getName(), e);
		}

		// for implemented shapes of base templates
		getThingTemplate().getEffectiveImplementedShapeReferences(). 
				values().stream()
				.map(thingShape -> thingShape.getInstanceShape().getSubscriptions().values())
				.forEach(subscriptions -> thingNames.addAll(getSubscriptionSourceNames(subscriptions, false)));

		EntityReferenceCollection subscribedThingCollection = new EntityReferenceCollection();

		// Every source name is wrapped as a Thing reference, whatever type the subscription's
		// source actually had.
		thingNames.stream()
				.forEach(sourceName -> subscribedThingCollection
						.addUniqueMember(new EntityReference(sourceName, RelationshipTypes.BrilabexRelationshipTypes.Thing)));

		return subscribedThingCollection;
	}
	
	
	/**
	 * Returns the full collection of ThingShape types that are implemented by this instance
	 * <p>
	 * The collection includes the set of ThingShape types implemented by this Thing instance as well as the set
	 * of Thing Shape types implemented by the base ThingTemplate
	 * <p>
	 * The collection of types will be returned as a set of EntityReference objects
	 * @since 6.6
	 * @return The fully materialized collection of ThingShape types implemented by this Thing instance
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public EntityReferenceCollection getAllImplementedThingShapes()
	{
		EntityReferenceCollection allImplementedThingShapes = new EntityReferenceCollection();

		ThingTemplate thingTemplate = getThingTemplate();
		if(thingTemplate != null)
		{
			// Template shapes go in first and are added without a uniqueness check. Shapes
			// declared directly on this Thing are then added only if not already present. A
			// missing template is tolerated here.
			allImplementedThingShapes.addMembers(thingTemplate.getEffectiveImplementedShapes());
		}
		// Now add any implemented types directly on the thing
		if(_implementedThingShapes != null)
		{
			for(EntityReference implementedShape : _implementedThingShapes)
			{
				allImplementedThingShapes.addUniqueMember(implementedShape);
			}
		}
		
		return allImplementedThingShapes;
	}
	
	/**
	 * Returns boolean value regarding whether the Thing instance implements the specified thing shape type
	 * @param thingShape The name of a ThingShape type that may or may not be implemented by this Thing instance
	 * @return Boolean value indicating whether this Thing instance implements the specified thing shape type
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public boolean implementsShape(String thingShape)
	{
		// A match requires both the name and the ThingShape relationship type. The whole
		// collection is rebuilt on each call.
		return this.getAllImplementedThingShapes().containsMember(thingShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
	}
	
	/**
	 * Returns the full collection of Thing Template types that this Thing has inherited
	 * @since 6.6
	 * @return The EntityReferenceCollection of all Thing Template types that this Thing has inherited
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public EntityReferenceCollection getAllImplementedThingTemplates()
	{
		// With no template, or a template that reports null, callers get an empty collection
		// instead of null.
		if((getThingTemplate() != null) && (getThingTemplate().getAllImplementedThingTemplates() != null)) 
		{
			return getThingTemplate().getAllImplementedThingTemplates();
		}
		else 
		{
			return new EntityReferenceCollection();
		}
	}
	
	/**
	 * Determines (by name) whether the specified Thing Template type is inherited by this Thing
	 * @since 6.6
	 * @param thingTemplate The name of the Thing Template type
	 * @return The boolean value indicating whether the specified Thing Template is inherited by this Thing
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public boolean implementsTemplate(String thingTemplate)
	{
		// Matches by name and the ThingTemplate relationship type only.
		return this.getAllImplementedThingTemplates().containsMember(thingTemplate, 
																	 RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
	}
	
	/**
	 * Tries to load ThingShapes from the implemented shapes entity reference collection, which is only storing the names
	 * Will check all Thing Shapes for validity and then add them to the map
	 * 
	 * @return
	 * A map containing the list of implemented Shapes 
	 */
	public Map<String, ThingShape> getImplementedThingShapeReferences()
	{
		Map<String, ThingShape> thingShapes = new HashMap<String, ThingShape>();

		if (_implementedThingShapes != null)
		{
			for (EntityReference implementedShape : _implementedThingShapes)
			{
				// The reference holds only a name. A shape that cannot be resolved is logged and
				// skipped, so the map may hold fewer entries than the reference collection.
				ThingShape shape = (ThingShape) implementedShape.getReferenceDirect();

				if (shape == null) {
					_logger.warn("Invalid Implemented ThingShape in Thing " + getName() + " : " + implementedShape.getName());
				}
				else {
					// The map is keyed by shape name, so two references that resolve to the same
					// shape produce a single entry.
					thingShapes.put(shape.getName(), shape);
				}
			}
		}
		return thingShapes;
	}
	
	/**
	 * Gets the collection of ThingShape objects that are implemented by this Thing instance excluding those ThingShape types that may be inherited (indirectly) 
	 * through the base ThingTemplate
	 * @return
	 * A collection of all of the ThingShape objects that are directly implemented by this Thing instance
	 */
	public EntityReferenceCollection getImplementedThingShapes()
	{
		// LAZY LOAD. Some entities may be constructed manually so we have to initialize
		// them once then check every time
		if (_implementedThingShapes == null)
		{
			// Checked again under the lock so that two threads racing here cannot each install a
			// separate collection. Callers then share the one instance and mutate it directly.
			synchronized (this)
			{
				if (_implementedThingShapes == null)
					_implementedThingShapes = new EntityReferenceCollection();
			}
		}

		return _implementedThingShapes;
	}

	/**
	 * Sets the ThingShapes that are implemented directly by this Thing (this does not do anything for inherited shapes)
	 * 
	 * @param value
	 * A collection of references to the ThingShapes that are implemented by this Thing instance
	 */
	public void setImplementedThingShapes(EntityReferenceCollection value)
	{
		// A null value is accepted. Readers in this class treat null as "no shapes", and
		// getImplementedThingShapes recreates an empty collection on demand.
		_implementedThingShapes = value;
	}
	
	/**
	 * Provides a collection that lists the type of Thing Template from which this Thing Instance is defined as-well
	 * as all of those types from which the defining template inherits.<br/>
	 * <i>This is NOT equivalent to the type of ThingShape definitions that this Thing Instance implements</i>
	 * @since 6.6
	 * @return The collection of Thing Template definitions which define this Thing 
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public HashSet<String> getImplementedThingTemplates() {
		HashSet<String>templates = new HashSet<String>();
		ThingTemplate template = this.getThingTemplate();
		
		// Walks the base template chain from this Thing's own template upward and stops at the
		// first null base. The set holds this Thing's template as well as every ancestor.
		while(template != null)
		{
			templates.add(template.getName());
			template = template.getBaseThingTemplate();
		}
		
		return templates;
	}
	

	/**
	 * Add the subscription to thing for given publisher entity and handler name.
	 * 
	 * @param subscription
	 * Fully specified subscription for processing
	 * 
	 * @param serviceName
	 * Name of the service that will be called when event occur
	 * 
	 * @throws Exception
	 */
	private void addDynamicSubscriptionToStore(Subscription subscription, String serviceName) throws Exception
	{
		// Work on a clone so that defaulting the source does not alter the caller's subscription.
		// An empty source means the Thing subscribes to its own events.
		Subscription temp = subscription.clone();
		if (StringUtilities.isNullOrEmpty(temp.getSource()))
			temp.setSource(getName());

		EntityReference publisher = new EntityReference(temp.getSource(), temp.getSourceType());
		SubscriberReference subscriber = new SubscriberReference(this, serviceName, true);
		// The store is looked up on each call rather than held in a field.
		ISubscriptionStore store = (ISubscriptionStore) ((ISubscriptionStoreCache) IStoreCache.getInstance(ISubscriptionStoreCache.class)).getStore();
		// can't have more than one subscription for a given publisher-subscriber-event combination so throw an exception
		if (store.isEventSubscribedTo(publisher, subscriber, temp.getEventDescriptor()))
		{
			throw new InvalidRequestException("There is already a subscription to " + temp.getSource() 
					+ " for " + this.getName() + " with handler: " + serviceName, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// Only reached when no subscription exists for this publisher, subscriber and event, so
		// the store never holds a duplicate added through this method.
		store.addSubscription(publisher, subscriber, temp.getEventDescriptor(), true, ContextType.NONE);
	}
	
	/**
	 * Does this class subscribe to the named event?
	 * 
	 * @param eventName
	 * Name of the event
	 * 
	 * @return 
	 * True if there is a subscription for the specified event
	 * 
	 * @since 6.6
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public boolean isSubscribed(String eventName) 
	{
		ISubscriptionStore store = (ISubscriptionStore) ((ISubscriptionStoreCache) IStoreCache.getInstance(ISubscriptionStoreCache.class)).getStore();

		// The publisher is this Thing, looked up by name. The result says whether anything
		// subscribes to this Thing's event, not whether this Thing subscribes to others.
		return store.isEventSubscribedTo(new EntityReference(getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing), eventName);
	}
	
	/**
	 * Deprecated as of 7.4: Replaced by {@link #isSubscribed(String)}
	 * 
	 * @param fullEventName
	 * Name of the event
	 * 
	 * @return true if there is a subscription for this event
	 * 
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6,6},
							             deprecatedSince = {7,4})
	public boolean isLocallySubscribed(String fullEventName)
	{
		// There is no local or external distinction; both deprecated methods give the same answer
		// as isSubscribed.
		return isSubscribed(fullEventName);
	}
	
	/**
	 * Deprecated as of 7.4: Replaced by {@link #isSubscribed(String)}
	 * 
	 * @param fullEventName
	 * Name of the event
	 * 
	 * @return true if there is a subscription for this event
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6,6},
							             deprecatedSince = {7,4})
	public boolean isExternallySubscribed(String fullEventName)
	{
		return isSubscribed(fullEventName);
	}
	
	/**
	 * Gets the effective identifier used for this Thing.  If the identifier property isn't set the name of the thing is returned.  Otherwise, '*' followed by the <br />
	 * value of the identifier property will be returned.
	 * 
	 * @return Identifier for this Thing
	 * @since 6.6
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public String getEffectiveIdentifier() {
		// Computed once and cached for the life of this object, so a later setIdentifier call does
		// not change the returned value. For example, identifier "A12" gives "*A12", while an
		// empty identifier gives the thing name.
		if(_effectiveIdentifier == null) {
			if(StringUtilities.isNonEmpty(_identifier)) {
				_effectiveIdentifier = '*' + _identifier;
				_logger.debug("Found identifier. Effective identifier is: {}", _effectiveIdentifier);
			} else {
				_effectiveIdentifier = getName();
				_logger.debug("No identifier found. Effective identifier is thing name: {}", _effectiveIdentifier);
			}
		}
		return _effectiveIdentifier;
	}

	/**
	 * Gets the value of the identifier property.
	 * 
	 * @return The value of the identifier property
	 * @since 6.6
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public String getIdentifier() {
		return _identifier;
	}
	
	/**
	 * Sets the value of the identifier property.
	 * 
	 * @param value New value for the property
	 */
	public void setIdentifier(String value) {
		// A null value is ignored and the previous identifier is kept, so the field is never null.
		if(value!=null) {
			_identifier = value;
		}
	}

	/**
	 * @since 6.6
	 * @return Name of the value stream this thing belongs to
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public String getValueStreamName()
	{
		return _valueStreamName;
	}

	/**
	 * Sets the value stream name of the object
	 * @param value
	 * The name of the value stream that this object belongs to
	 */
	public void setValueStreamName(String value)
	{
		// A null value is ignored, keeping the previous name, so the field is never null and
		// defaults to empty.
		if (value != null)
			_valueStreamName = value;
	}

	
	/**
	 * Check if property is a built-in property
	 * 
	 * @since 6.6
	 * @param name
	 * Name of the property
	 * @return 
	 * True if it is a built-in property
	 */	
	@BrilabexExtensionApiMethod(since={6,6})
	public static boolean isBuiltInProperty(String name)
	{
		// Lookup is by exact key in the built-in property definitions collection.
		return BUILT_IN_PROPERTY_DEFINITIONS.keySet().contains(name);
	}

	/**
	 * Check if event is a built-in event
	 * @since 6.6
	 * @param name
	 * Name of the event
	 * @return
	 * True if it is a built-in event
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public static boolean isBuiltInEvent(String name)
	{
		return BUILT_IN_EVENTS.contains(name);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isPropertyEvent(String eventName) 
	{
		// An event that is not defined on the instance is reported as not being a property event,
		// rather than raising an error.
		EventDefinition definition = getInstanceEventDefinition(eventName);
		if(definition == null) {
			return false;
		}

		return definition.isPropertyEvent();
	}

	/**
	 * Sets the output data shapes of the property value and property history services from the property definitions
	 * of the metadata, and assigns the dynamic data shape where this Thing is an IDynamicServiceShape
	 * @param metadata
	 */
	protected void enrichMetadata( ThingShapeDefinition metadata )
	{
		// Each service named below must exist in the metadata, because its definition is cloned
		// without a null check. The clone keeps the shared definition unchanged; the put replaces
		// it by name with the copy whose output shape matches these properties.
		DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
		
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyDataShape);

		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(),
				effectiveServiceDefinition);
		
		effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValues").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition );
		
		DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
		
		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition );
		
		effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValuesVTQ").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		DataShapeDefinition propertyVTQADataShape = metadata.getPropertyDefinitions().toVTQADataShape();
		
		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQA").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQADataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition );
		
		effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValuesVTQA").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQADataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// History results carry only the logged properties, plus a DATETIME "timestamp" field
		// added to the shape.
		DataShapeDefinition loggedPropertyDataShape = metadata.getLoggedPropertyDefinitions().toDataShape();
		loggedPropertyDataShape.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));
		
		effectiveServiceDefinition = metadata.getServiceDefinition("QueryPropertyHistory").clone();
		effectiveServiceDefinition.setOutputDataShape(loggedPropertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition );
		
		effectiveServiceDefinition = metadata.getServiceDefinition("QueryNamedPropertyHistory").clone();
		effectiveServiceDefinition.setOutputDataShape(loggedPropertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition );
		
		// Modify service definitions for services that can return any type
		if (this instanceof IDynamicServiceShape) 
		{
			// Every definition is put back under its own name, including ones that were not
			// cloned. Only results and parameters typed as entity data shapes get this Thing's
			// dynamic data shape.
			for (ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values())
			{
				// Each definition is cloned at most once, whether because of its result or its
				// first data shape parameter. This leaves the definition originally held by the
				// metadata unmodified.
				boolean wasCloned = false;
				if( serviceDefinition.getResultType().isEntityDataShape() )
				{
					serviceDefinition = serviceDefinition.clone();
					wasCloned = true;
					// Set the local datashape of the result to the dynamic data shape
					serviceDefinition.getResultType().setLocalDataShape(((IDynamicServiceShape) this).getDataShape());
				}
				
				FieldDefinitionCollection params = serviceDefinition.getParameters();
				// Replacements are collected here and written after the loop, so the parameter
				// collection is never written to while it is being iterated.
				ArrayList<FieldDefinition> enhancedFields = new ArrayList<FieldDefinition>();
				// scan through the list of parameters for any that are datashapes and assign the local datashape
				for( FieldDefinition paramDefinition : params.values() )
				{
					if( paramDefinition.isEntityDataShape() )
					{
						if( !wasCloned ) 
						{
							serviceDefinition = serviceDefinition.clone();
							wasCloned = true;
						}
						// Dynamic DataShape
						FieldDefinition enhancedParamDefinition = paramDefinition.clone();
						enhancedParamDefinition.setLocalDataShape(((IDynamicServiceShape) this).getDataShape());
						enhancedFields.add(enhancedParamDefinition);
					}
				}
				for( FieldDefinition enhancedParamDefinition : enhancedFields ) 
				{
					// The put replaces the parameter of the same name in the cloned definition.
					// Parameters that are not data shapes stay as they were.
					serviceDefinition.getParameters().put(enhancedParamDefinition.getName(), enhancedParamDefinition);
				}
				// Finally place the service definition in the list
				metadata.getServiceDefinitions().put(serviceDefinition.getName(),serviceDefinition);
			}
		}		
	}
}
