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
import com.brilabex.notifications.EventNotificationContext;
import com.brilabex.notifications.EventNotificationManager;
import com.brilabex.things.handlers.IThingInitializeHandler;
import com.brilabex.things.handlers.IThingUpdateHandler;
import com.brilabex.things.handlers.IThingDisposeHandler;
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
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.lambda.ErrorableConsumer;
import com.brilabex.common.lambda.RuntimeWrappedException;
import com.brilabex.entities.thingtree.ThingTreeStreamBuilder;
import com.brilabex.entities.utils.NetworkUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitor;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import java.util.Collection;
import java.util.HashMap;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.subscriptions.Subscription;
import java.util.ArrayList;
import java.util.stream.Collectors;
import com.brilabex.common.util.StreamUtil;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.thingpackages.ThingPackage;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.things.bindings.collections.IncomingLocalPropertyBindingCollection;
import com.brilabex.valuestreams.IValueStream;
import java.util.List;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.persistence.provider.PersistencePropertyEntry;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.function.Predicate;
import org.joda.time.DateTime;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.handlers.RealTimeStreamProcessingMessageHandler;
import com.brilabex.reporting.PropertyWriteReport;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.things.bindings.IBindingTarget;
import com.brilabex.things.events.AnyDataChangeEvent;
import com.brilabex.things.events.DataChangeEvent;
import com.brilabex.things.events.HistoricalDataLoggedEvent;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.properties.Property;
import java.io.PrintWriter;
import java.io.StringWriter;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.VTQList;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertCollection;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.connected.RemoteValueStream;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.valuestreams.ValueStreamThing;
import org.apache.commons.lang3.StringUtils;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.types.events.EventType;
import org.json.JSONObject;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.system.subsystems.alerts.history.AlertHistoryManager;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryManager;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.Vec2;
import com.brilabex.types.primitives.structs.Vec3;
import com.brilabex.types.primitives.structs.Vec4;
import org.json.JSONArray;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitorState;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitorStateManager;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitorStatusEvent;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnyAnomalyMonitorStatusEvent;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.system.subsystems.alerts.anomalyalert.Anomaly;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyAlertTrainingStatistics;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyFactory;
import com.brilabex.system.subsystems.alerts.anomalyalert.ThingWatcherId;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.things.async.AsyncHandler;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.types.TagCollection;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.streams.IStream;
import com.brilabex.types.primitives.ImagePrimitive;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.utils.HandleBindingUtils;
import java.util.concurrent.CompletableFuture;
import org.w3c.dom.Element;
import com.brilabex.common.utils.JSONUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.primitives.ThingCodePrimitive;
import com.brilabex.types.primitives.Vec2Primitive;
import com.brilabex.types.primitives.Vec3Primitive;
import com.brilabex.types.primitives.Vec4Primitive;
import com.brilabex.datashape.DataShape;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.persistence.common.FlattenInfoTableUtility;
import com.brilabex.things.bindings.IncomingLocalPropertyBinding;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.persistence.provider.PersistentPropertyStreamEntryMessage;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.thinggroups.ThingGroupUtilities;
import java.util.TreeSet;


@SuppressWarnings("serial")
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

    // final, so subclasses change activation through the hooks and activateConnections, not by
    // overriding this.
    public final void activate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Activating Thing : " + getName());
        }

        // Runs only for an enabled thing that is not ON, so a second call on a running thing does
        // nothing. A thing in ERROR also passes this check. It still gets activateConnections and
        // the start notification, even though initialize and start skip it.
        if (isEnabled() && !isRunning()) {

            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Was Enabled: Continuing Activation " + getName());
            }

            // Order matters: initialize, then start, then connections, and the start event last,
            // once bindings are active.
            initialize(ContextType.NONE);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Initialize Completed: " + getName());
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Post-Initialize Completed: " + getName());
            }

            start(ContextType.NONE);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Thing Start Completed: " + getName());
            }

            activateConnections();

            postStartNotification(false);
        }
    }

    // Errors from firing the start event are logged and swallowed, so activate and reprocess never
    // fail here. queue is passed through unchanged.
    public void postStartNotification(boolean queue) {
        try {
            initializeStartEvent(queue);
        }
        catch (Exception e) {
            _logger.error("Error Processing Post Start Notification In {} : {}",
		        getName(), e.getMessage());
        }
    }

    /**
     * Can be overridden in a subclass if something else needs to happen when first starting
     */
    public void activateConnections() {
        // Outbound property bindings are activated before inbound binders.
        activatePropertyBindings();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Thing Outbound Bindings Activated : " + getName());
        }

        activatePropertyBinders();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Thing Inbound Bindings Activated : " + getName());
        }
    }

    public void restart() throws Exception {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Restarting Thing (deactivate): " + getName());
        }
        // Restart order: deactivate, clean up, reinitialize, then activate. Exceptions from the
        // first three steps reach the caller. activate logs its own failures instead.
        deactivate(ContextType.NONE);

        // Clean up before reinitializing the entity
        cleanupEntity(ContextType.NONE);

        // Reinitialize the entity
        initializeEntity(ContextType.NONE);

        // Activate
        if (_logger.isDebugEnabled()) {
            _logger.debug("Restarting Thing (activate): " + getName());
        }
        activate();

        // Init any dependency and implementation relationships
        BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
        BrilaBexEntityManager.getInstance().initializeImplementationRelationshipsForEntity(this);

        // The thing is republished only when it is enabled and published and the federation
        // subsystem is enabled.
        if (isEnabled() && isPublished()) {
            FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
            if (federationSubsystem.isEnabled()) {
                federationSubsystem.initializePublishedThing(this);
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Restarting Thing Complete: " + getName());
        }
    }

    /**
     * Initialize the thing including the instance shape, its handlers, subscriptions and alerts.
     * Moves the thing to the error state on failure.
     *
     * @param contextType context type of the operation
     */
    public void initialize(ContextType contextType) {
        // ERROR is sticky. Once set, initialize, start and stop all do nothing, and in this class
        // only changeState can move the thing out of it.
        if (getState() != ThingState.ERROR) {

            try {
                if (_logger.isDebugEnabled()) {
                    // Prints an empty string for a secondary operation and "not " otherwise.
                    _logger.debug("Initializing Thing {}: {} in patch mode", getName(), contextType.isSecondaryOperation() ? "" : "not ");
                }

                // Shapes are told about initialization before the thing's own initializeThing hook
                // runs.
                initializeThingNotifyShapes(contextType);
                initializeThing(contextType);
                EntityReference entityReference = getEntityReference();

                // Set the bindings for property builtin service
                PropertyBindingManager.getInstance().setLocalPropertyBindings(entityReference, this.getLocalPropertyBindings());
                PropertyBindingManager.getInstance().setRemotePropertyBindings(entityReference, this.getRemotePropertyBindings());

                // Bindings are registered before handlers and subscriptions are set up. Alerts are
                // initialized last.
                getInstanceShape().initializeHandlers(this, getThingTemplate().getThingPackage(), null, null, entityReference);

                getInstanceShape().initializeSubscriptions(contextType);

                initializeAlerts(contextType);
            }
            catch (Exception e) {
                // The exception is logged, not rethrown. activate still calls start next, but
                // start does nothing because the state is now ERROR.
                _logger.error("Unable to initialize thing {}, {}", getName(), e.getMessage(), e);
                changeState(ThingState.ERROR);
            }
        }
    }

    // final. Subclasses extend start through startThing and processStartNotification.
    public final void start(ContextType contextType) {
        if (getState() != ThingState.ERROR) {
            try {
                // Definitions are read once and used for both the value stream check and the
                // derived property binding below.
                Collection<PropertyDefinition> propertyDefinitionValues = getInstancePropertyDefinitions().values();
                // A secondary (patch) operation only starts the thing
                if (!contextType.isSecondaryOperation()) {
                    // A full start resets alert states before the subclass hook runs. A secondary
                    // operation skips this, the value stream check and the cache sync.
                    initializeAlertStates();

                    startThing(contextType);

                    // Check the value stream once if any property is logged
                    for (PropertyDefinition propertyDefinition : propertyDefinitionValues) {
                        if (propertyDefinition.isLogged()) {
                            try {
                                checkValueStream();
                            }
                            catch (Exception eValueStream) {
                                // A value stream failure only logs a warning and does not stop the
                                // start.
                                _logger.warn(eValueStream.getMessage());
                            }

                            break;
                        }
                    }

                    // Built-in values are pushed to the cache only once the server is running.
                    // During server startup this step is skipped.
                    if (BrilaBexServer.getInstance().isRunning()) {
                        // If the server has already started up we can sync these values to the cache
                        Map<String, VTQ> modelProperties = getBuiltInProperties();
                        setPropertyValuesInCache(modelProperties);
                    }
                }
                else {
                    startThing(contextType);
                }

                // Derived properties are bound on both the full and the secondary path.
                for (PropertyDefinition propertyDefinition : propertyDefinitionValues) {
                    // Bind the source for all derived properties
                    DerivedPropertyRouter.bindDerivedToSource(propertyDefinition, this, contextType);
                }

                // ON is set only after startThing and the derived bindings succeed. So isRunning
                // is already true inside processStartNotification.
                changeState(ThingState.ON);

                // let subclasses do any post start processing
                processStartNotification(contextType);
            }
            catch (Exception eStart) {
                // Any failure, including one from processStartNotification after ON was set,
                // leaves the thing in ERROR.
                LogUtilities.logInstanceError(getName(), _logger, "ERROR starting: {}", eStart.getMessage());
                changeState(ThingState.ERROR);
            }
        }
    }

    /**
     * Collect the built-in properties ( name, description, tags, thingTemplate ) and
     * return them in a map keyed by property name.
     */
    private Map<String, VTQ> getBuiltInProperties() {
        // Empty when no property is built-in. If two built-in properties share a name, the later
        // one replaces the earlier.
        Map<String, VTQ> builtInPropertiesMap = new HashMap<>();
        this.getProperties().values().stream()
            .filter(prop -> prop.getPropertyDefinition().isBuiltIn())
            .forEach(prop -> builtInPropertiesMap.put(prop.getPropertyDefinition().getName(), prop));
        return builtInPropertiesMap;
    }

    // Re-evaluates alert states and fires the start notification again without re-running start.
    // The thing state is not changed.
    public final void reprocess() {
        initializeAlertStates();

        postStartNotification(false);
    }

    // A thing in ERROR is not stopped and its stopThing hook is not called.
    public final void stop(ContextType contextType) {
        if (getState() != ThingState.ERROR) {
            try {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Stopping thing " + getName());
                }
                // The state becomes OFF before stopThing runs, so the hook sees isRunning false.
                // If the hook throws, the state ends as ERROR.
                changeState(ThingState.OFF);

                // let subclasses do any stop processing
                stopThing(contextType);

                if (_logger.isDebugEnabled()) {
                    _logger.debug("Stopped thing " + getName());
                }
            }
            catch (Exception e) {
                changeState(ThingState.ERROR);
                LogUtilities.logInstanceError(getName(), _logger, "ERROR stopping: {}", e.getMessage());
            }
        }
    }

    /**
     * method to change the state of this thing
     *
     * @param state - new thing state
     */
    public void changeState(ThingState state) {
        // No transition is checked. Any state can replace any other, including ERROR.
        _logger.debug("Change thing {} state to {}", getID(), state);
        this._thingState = state;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isRunning() {
        return getState() == ThingState.ON;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ThingState getState() {
        return this._thingState;
    }

    // Runs the consumer on every ThingShape in the thing tree of the given thing. The first
    // exception ends the walk, so later shapes are not called.
    private void callThingShapeLifecycle(ErrorableConsumer<ThingShape> consumer, Thing thing) throws Exception {
        try {
            ThingTreeStreamBuilder.fromClassFilter(ThingShape.class, thing)
                    .forEach(ErrorableConsumer.unchecked(consumer));
        }
        catch (RuntimeWrappedException e) {
            // ErrorableConsumer.unchecked wraps a shape's checked exception so it can pass through
            // forEach. The cause is rethrown here so callers get the shape's own exception, not
            // the wrapper.
            throw (Exception)e.getCause();
        }
    }

    // A shape whose class handles disposal is told that this thing is being disposed.
    private void notifyShapeOfDispose(ThingShape shape) throws Exception {
        IThingDisposeHandler handler = shape.getDisposeHandler();
        if (handler != null) {
            handler.handleDisposeThing(this);
        }
    }

    // A shape whose class handles updates gets the previous thing first and this thing second.
    private void notifyShapeOfUpdate(Thing thing, ThingShape shape) throws Exception {
        IThingUpdateHandler handler = shape.getUpdateHandler();
        if (handler != null) {
            handler.handleUpdateThing(thing, this);
        }
    }

    // A shape whose class handles initialization is told of this thing and the operation.
    private void notifyShapeOfInitialize(ContextType contextType, ThingShape shape) throws Exception {
        IThingInitializeHandler handler = shape.getInitializeHandler();
        if (handler != null) {
            handler.handleInitializeThing(this, contextType);
        }
    }

    /**
     * Removes this thing from its networks, disposes its alerts and shapes
     *
     * @throws Exception
     */
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 },
            canOverride = true,
            requiresSuper = true)
    public void dispose() throws Exception {
        // remove this thing from any networks it is part of
        NetworkManager nmgr = NetworkManager.getInstance();
        // Removes this thing by name from every network that lists it.
        for (EntityReference netref : NetworkUtilities.getNetworks(this.getName())) {
            nmgr.getEntityDirect(netref.getName()).RemoveFromNetwork(this.getName());
        }

        // Alerts are removed from the store only when the thing has an ID.
        if (getID() != null) {
            disposeAlertsFromStore();
        }

        // Shapes are disposed before super.dispose. A shape exception stops the dispose before
        // super.dispose runs.
        callThingShapeLifecycle(shape -> notifyShapeOfDispose(shape), this);

        super.dispose();
    }

    private void disposeAlertsFromStore() {
        // The anomaly watcher is disposed using the effective alert configuration, before the
        // alert collection is removed.
        disposeAnomalyWatcher(getEffectiveAlertConfiguration());
        AlertManager.getInstance().removeAlertCollection(this);
    }

    public void mergeConfiguration(Thing thing) throws Exception {
        // The anomaly monitor gets the other thing first and this thing second.
        AnomalyMonitor.getInstance().handleAlertChanges(thing, this);
        // The shapes walked here are those of the passed thing, not of this one.
        callThingShapeLifecycle(shape -> notifyShapeOfUpdate(thing, shape), thing);
    }

    /**
     * Hook for subclasses, called when the thing starts
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void startThing(ContextType contextType) throws Exception {
    }

    /**
     * Hook for subclasses, called when the thing stops
     *
     * @param contextType
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void stopThing(ContextType contextType) throws Exception {
    }

    /**
     * Hook for subclasses, called while the thing is initialized
     *
     * @param contextType
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void initializeThing(ContextType contextType) throws Exception {
        _logger.trace("initializeThing called on Thing {} with patch operation {}", getName(), contextType);
    }

    /**
     * Notifies the shapes of this thing that it is being initialized
     * @param contextType context type of operation
     * @throws Exception throws exception from the shape notification
     */
    private void initializeThingNotifyShapes(ContextType contextType) throws Exception {
        callThingShapeLifecycle(shape -> notifyShapeOfInitialize(contextType, shape), this);
    }

    /**
     * Hook for subclasses to clean up any running functionality. Counterpart to initializeThing
     *
     * @param contextType
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void cleanupThing(ContextType contextType) throws Exception {
    }

    /**
     * Called before setting a property value.
     *
     * @param property
     * @param newValue
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 },
            canOverride = true)
    protected void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception {
    }

    /**
     * Hook for subclasses to do post start processing
     *
     * @param contextType
     */
    @BrilabexExtensionApiMethod(since = { 9, 0 },
            canOverride = true)
    protected void processStartNotification(ContextType contextType) {
        _logger.trace("processStartNotification called on Thing {} with patch operation {}", getName(), contextType);
    }

    // By default every remote service call is refused with a not-implemented status. Subclasses
    // that support remote services override this.
    protected InfoTable processRemoteService(IServiceProvider serviceProvider, ServiceDefinition service, ValueCollection params)
            throws Exception {
        throw new InvalidRequestException(getName() + " does not support remote services",
                RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
    }

    @Override
    public void setInstanceShape(ThingShapeInstance ts) {
        _instanceShape = ts;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ThingShapeInstance getInstanceShape() {
        return _instanceShape;
    }

    public void setInitialValues(Object values) {
        _initialValues = values;
    }

    public Object getInitialValues() {
        return _initialValues;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getThingTemplateName() {
        return _thingTemplateName;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setThingTemplateName(String value) {
        _thingTemplateName = value;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isPublished() {
        return _isPublished;
    }

    public void setPublished(boolean p) {
        this._isPublished = p;
    }

    @Override
    public RemoteEventBindingCollection getRemoteEventBindings() {
        // Created on first use under the instance lock and never null afterwards, unless the
        // setter stores null.
        if (_remoteEventBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (_remoteEventBindingCollection == null) {
                    _remoteEventBindingCollection = new RemoteEventBindingCollection();
                }
            }
        }
        return _remoteEventBindingCollection;
    }

    @Override
    public RemoteEventBinding getRemoteEventBinding(String name) {
        // Unlike the collection getter, this creates nothing. It returns null when no collection
        // exists yet.
        return (_remoteEventBindingCollection == null) ? null : _remoteEventBindingCollection.get(name);
    }

    @Override
    public void setRemoteEventBindings(RemoteEventBindingCollection bindings) {
        // Replaces the whole collection. null is allowed, and the next collection getter then
        // creates a new empty one.
        _remoteEventBindingCollection = bindings;
    }

    @Override
    public RemoteServiceBindingCollection getRemoteServiceBindings() {
        if (_remoteServiceBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (_remoteServiceBindingCollection == null) {
                    _remoteServiceBindingCollection = new RemoteServiceBindingCollection();
                }
            }
        }
        return _remoteServiceBindingCollection;
    }

    @Override
    public RemoteServiceBinding getRemoteServiceBinding(String name) {
        // Returns null when the collection was never created. It does not create one.
        return (_remoteServiceBindingCollection == null) ? null : _remoteServiceBindingCollection.get(name);
    }

    @Override
    public void setRemoteServiceBindings(RemoteServiceBindingCollection bindings) {
        _remoteServiceBindingCollection = bindings;
    }

    @Override
    public LocalPropertyBindingCollection getLocalPropertyBindings() {
        if (this._localPropertyBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (this._localPropertyBindingCollection == null) {
                    this._localPropertyBindingCollection = new LocalPropertyBindingCollection();
                }
            }
        }
        return this._localPropertyBindingCollection;
    }

    @Override
    public LocalPropertyBinding getLocalPropertyBinding(String name) {
        // Returns null when the collection was never created. It does not create one.
        return (this._localPropertyBindingCollection == null) ? null : this._localPropertyBindingCollection.get(name);
    }

    @Override
    public void setLocalPropertyBindings(LocalPropertyBindingCollection bindings) {
        this._localPropertyBindingCollection = bindings;
    }

    @Override
    public RemotePropertyBindingCollection getRemotePropertyBindings() {
        if (this._remotePropertyBindingCollection == null) {
            // lazy load it
            synchronized (this) {
                if (this._remotePropertyBindingCollection == null) {
                    this._remotePropertyBindingCollection = new RemotePropertyBindingCollection();
                }
            }
        }
        return this._remotePropertyBindingCollection;
    }

    @Override
    public RemotePropertyBinding getRemotePropertyBinding(String name) {
        // Returns null when the collection was never created. It does not create one.
        return (this._remotePropertyBindingCollection == null) ? null : this._remotePropertyBindingCollection.get(name);
    }

    @Override
    public void setRemotePropertyBindings(RemotePropertyBindingCollection bindings) {
        this._remotePropertyBindingCollection = bindings;
    }
	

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
		ISubscriptionStore store = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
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
		ISubscriptionStore store = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();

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
	
    // Builds a fresh merged shape from the instance shape, each implemented shape's effective
    // shape, and the template's extended shape. Each putAll overwrites same-named keys, so after
    // the three blocks the template's entries beat the shapes', and the shapes' beat the
    // instance's. Overridable service implementations are then re-layered in the opposite order.
    public ThingShapeImplementation getExtendedShape() {
    	ThingShapeImplementation metadata = new ThingShapeImplementation();
    	
    	metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(getInstanceShape().getServiceDefinitions());
        metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
        metadata.getServiceImplementations().putAll(getInstanceShape().getServiceImplementations());
        metadata.getServiceMappings().putAll(getInstanceShape().getServiceMappings());
        metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions());
    	for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
            metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions());
            metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions());
            metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions());
            metadata.getServiceImplementations().putAll(shape.getEffectiveShape().getServiceImplementations());
            metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings());
            metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions());
    	}
    	
    	// Requires a thing template; the result is dereferenced without a null check.
    	ThingShapeImplementation thingTemplateShape = this.getThingTemplate().getExtendedShape();
        metadata.getPropertyDefinitions().putAll(thingTemplateShape.getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(thingTemplateShape.getServiceDefinitions());
        metadata.getEventDefinitions().putAll(thingTemplateShape.getEventDefinitions());
        metadata.getServiceImplementations().putAll(thingTemplateShape.getServiceImplementations());
        metadata.getServiceMappings().putAll(thingTemplateShape.getServiceMappings());
        metadata.getSubscriptions().putAll(thingTemplateShape.getSubscriptions());
        
        // Enrichment runs after all layers are merged, so it sees every inherited entry. The
        // override pass runs after it and can still replace service implementations.
        this.enrichMetadata(metadata);
        
        this.handleInheritanceOfOverriddenServiceImplementations(metadata);

        return metadata;
    }

    // Re-applies service implementations from each layer, template first, then implemented shapes,
    // then the instance shape. Later puts overwrite earlier ones, so for an overridable service
    // the instance's own implementation wins, then the last shape iterated, then the template.
    private void handleInheritanceOfOverriddenServiceImplementations(ThingShapeImplementation fullShapeMetadata) {
      ThingTemplate parentThingTemplate = this.getThingTemplate();
      if (parentThingTemplate != null) {
        ThingShapeImplementation templateShape = parentThingTemplate.getExtendedShape();
        ServiceImplementationCollection svcImplCol = templateShape.getServiceImplementations();

        this.handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
      }
      for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
        ServiceImplementationCollection svcImplCol = shape.getEffectiveShape().getServiceImplementations();
        this.handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
      }
      ServiceImplementationCollection svcImplCol = getInstanceShape().getServiceImplementations();
      this.handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
    }

    // Only keys whose definition in the merged shape allows override are copied. Keys with no
    // definition there are ignored, and a non-overridable service keeps whatever the earlier
    // putAll left.
    private void handleInheritanceOfOverriddenServiceImplementations(ThingShapeImplementation fullShapeMetadata, ServiceImplementationCollection svcImplCol) {
      Set<String> svcImplKeys = svcImplCol.keySet();
      for (String svcImplKey : svcImplKeys) {
        ServiceDefinition svcDef = fullShapeMetadata.getServiceDefinition(svcImplKey);
        if (svcDef != null && svcDef.isAllowOverride()) {
          ServiceImplementation svcImpl = svcImplCol.get(svcImplKey);
          fullShapeMetadata.getServiceImplementations().put(svcImplKey, svcImpl);
        }
      }
    }
    
    // Instance metadata and metadata are the same merged view for a thing.
    @Override
    public ThingShapeDefinition getInstanceMetadata() throws Exception {
    	return this.getMetadata();
    }

    // Same layering as the extended shape but limited to property, public service and event
    // definitions. The template's definitions overwrite same-named ones from the shapes and the
    // instance.
    @Override
    public ThingShapeDefinition getMetadata() throws Exception {
        ThingShapeDefinition metadata = new ThingShapeDefinition();
        metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions());
        metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
        
        for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
            metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions());
            metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getPublicServiceDefinitions());
            metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions());
        }
        
        // Requires a thing template; it is dereferenced without a null check.
        ThingShapeDefinition thingTemplateShape = this.getThingTemplate().getInstanceMetadata();
        metadata.getPropertyDefinitions().putAll(thingTemplateShape.getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(thingTemplateShape.getPublicServiceDefinitions());
        metadata.getEventDefinitions().putAll(thingTemplateShape.getEventDefinitions());
        
        enrichMetadata(metadata);

        // Without the twx_realtime_data_sub license, the real-time aspect is removed after
        // enrichment, so enrichment cannot add it back.
        if(!LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
        	removeRealTimeAspect(metadata);
        }
        
        return metadata;
    }
    
    
	// Searches the whole thing tree, not just the instance shape; the hasLocal variants check only
	// the instance shape.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean hasPropertyDefinition(String name) {
		return this.getInstancePropertyDefinition(name) != null;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean hasServiceDefinition(String name) {
		return this.getInstanceServiceDefinition(name) != null;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean hasEventDefinition(String name) {
		return this.getInstanceEventDefinition(name) != null;
	}
	
    // Looks only at definitions made on this thing's own instance shape.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasLocalPropertyDefinition(String name) {
    	return this.getInstanceShape().getPropertyDefinition(name) != null;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasLocalServiceDefinition(String name) {
    	return this.getInstanceShape().getServiceDefinition(name) != null;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasLocalEventDefinition(String name) {
    	return this.getInstanceShape().getEventDefinition(name) != null;
    }
    
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public PropertyDefinition getEffectivePropertyDefinition(String name) {
		return this.getInstancePropertyDefinition(name);
	}
	
	// Lookup order is the thing's own map, then its template chain, then its implemented shapes.
	// The first non-null entry wins. If the thing's own map is null, the search stops and returns
	// null without consulting the template or shapes.
	private static final <A, B extends Map<String, A>> A findByName(Thing thing, ThingTreeFunction<B> func, String name) {
	  B thingsMap = func.applyThing(thing);
    if(thingsMap == null) {
      return null;
    }
	  A entity = thingsMap.get(name);
	  if (entity != null) {
      return entity;
   }
    
    // The template search checks the template's own map, its package, its implemented shapes, and
    // then recurses into the base template. The recursion ends when a template is null.
    entity = findByName(thing.getThingTemplate(), func, name);
    if (entity != null) {
        return entity;
    }
    
    for(ThingShape shape : thing.getImplementedThingShapeReferences().values()) {
      entity = findByName(shape, func, name);
      if(entity != null) {
        return entity;
      }
    }

    return null;
	}
	private static final <A, B extends Map<String, A>> A findByName(ThingTemplate template, ThingTreeFunction<B> func, String name) {
	  if (template == null) {
      return null;
   }
	  
	  B templatesMap = func.applyTemplate(template);
    if(templatesMap == null) {
      return null;
    }
		A entity = templatesMap.get(name);
    if (entity != null) {
        return entity;
    }
    // The package is checked before the template's implemented shapes, so a package entry hides a
    // shape entry of the same name.
    entity = findByName(template.getThingPackage(), func, name);
    if (entity != null) {
        return entity;
    }
    for (ThingShape shape : template.getImplementedThingShapeReferences().values()) {
        entity = findByName(shape, func, name);
        if (entity != null) {
            return entity;
        }
    }
    // Base templates are searched last, so a name defined on a derived template hides the same
    // name further up the chain.
    return findByName(template.getBaseThingTemplate(), func, name);
	}

	private static final <A, B extends Map<String, A>> A findByName(ThingShape shape, ThingTreeFunction<B> func, String name) {
		if (shape == null) {
		    return null;
		}
        B shapesMap = func.applyShape(shape);
		if (shapesMap == null) {
		    return null;
		}
        return shapesMap.get(name);
	}

	private static final <A, B extends Map<String, A>> A findByName(ThingPackage thingPackage, ThingTreeFunction<B> func, String name) {
        if (thingPackage == null){
            return null;
        }
        B thingPackagesMap = func.applyPackage(thingPackage);
        if (thingPackagesMap == null) {
            return null;
        }
        return thingPackagesMap.get(name);
	}

	// Any exception is logged and turned into null. Callers cannot tell a failed lookup from an
	// absent name.
	private <A, B extends Map<String, A>> A findByName(ThingTreeFunction<B> func, String name) {
		try {
		    return findByName(this, func, name);
		} catch (Exception e) {
		    _logger.error("error thrown trying to find thing by name", e);
		    return null;
		}
	}

	// Maps from the tree stream are reversed before merging, so the map that comes first in the
	// builder's stream is applied last. Its entries win on duplicate keys. Null maps are dropped,
	// and the combiner is only used if the stream runs in parallel.
	private <A, B extends Map<String, A> > B collect(ThingTreeFunction<B> func, Supplier<B> newB) {
        return StreamUtil.reverse(ThingTreeStreamBuilder.fromTransform(func, this)
            .filter(Objects::nonNull))
            .collect(
                newB,
                (map, bmap) -> map.putAll(bmap),
                (map, omap) -> map.putAll(omap)
             );
	}
	
	// Things and templates are read through their instance shape, packages through their thing
	// shape, and shapes go straight to f2.
	private static <A> ThingTreeFunction<A> standardHFBuilder(Function<ThingShapeInstance, A> f1, Function<ThingShape, A> f2) {
		return new ThingTreeFunction<>(
			t -> f1.apply(t.getInstanceShape()),
			tt -> f1.apply(tt.getInstanceShape()),
			f2,
			tp -> f1.apply(tp.getThingShape())
		);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 9, 0 })
	public PropertyDefinition getInstancePropertyDefinitionIfVisible(String name) throws Exception {
		// The permission check runs before the lookup, so it applies even when no property of that
		// name exists.
		checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), true);
		return findByName(propertyDefinitionFunction, name);
	}
	
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public PropertyDefinition getInstancePropertyDefinition(String name) {
    	return findByName(propertyDefinitionFunction, name);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public PropertyDefinitionCollection getInstancePropertyDefinitions() {
    	return collect(propertyDefinitionFunction, () -> new PropertyDefinitionCollection());
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinition getInstanceServiceDefinition(String name) {
    	return findByName(serviceDefinitionFunction, name);
    }

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ServiceDefinition getEffectiveServiceDefinition(String serviceName) {
		return this.getInstanceServiceDefinition(serviceName);
	}

	// The service definition must be non-null. For an overridable service the handler is taken
	// from the instance shape, then the template, then the implemented shapes. The first non-null
	// wins, and null is returned if none has one.
	public IServiceHandler getInstanceServiceHandler(ServiceDefinition serviceDefinition) {
		if (serviceDefinition.isAllowOverride()) {
			IServiceHandler serviceHandler = getInstanceShape().getServiceHandler(serviceDefinition.getName());
			if (serviceHandler != null) {
				return serviceHandler;
			}
			
			serviceHandler = getThingTemplate().getEffectiveServiceHandler(serviceDefinition);
			if(serviceHandler != null) {
				return serviceHandler;
			}
			
			for(ThingShape thingShape : getImplementedThingShapeReferences().values()) {
				serviceHandler = thingShape.getServiceHandler(serviceDefinition);
				if(serviceHandler != null) {
					return serviceHandler;
				}
			}
			
			return null;
		}
		
		// For a non-overridable service the definition's source type decides where to look. A
		// Thing-sourced service uses only the instance shape and may return null with no fallback.
		// A ThingShape-sourced service tries each implemented shape and then falls through to the
		// template, as does any other source type.
		if(serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
			return getInstanceShape().getServiceHandler(serviceDefinition.getName());
		} else if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
			for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
				IServiceHandler serviceHandler = thingShape.getServiceHandler(serviceDefinition);
				if(serviceHandler != null) {
					return serviceHandler;
				}
			}
		}
		
		// Requires a thing template; it is dereferenced without a null check.
		return getThingTemplate().getEffectiveServiceHandler(serviceDefinition);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public EventDefinition getEffectiveEventDefinition(String name) {
		return this.getInstanceEventDefinition(name);
	}

	@Override
	public ServiceMapping getInstanceServiceMapping(String name) {
		return findByName(serviceMappingFunction, name);
	}
	
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EventDefinition getInstanceEventDefinition(String name) {
    	return findByName(eventDefinitionFunction, name);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinitionCollection getInstanceServiceDefinitions() {
    	return collect(serviceDefinitionFunction, ServiceDefinitionCollection::new);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
    	// All definitions from every level are flattened and private ones are filtered out before
    	// merging. A private definition therefore never hides a public one of the same name found
    	// elsewhere in the tree.
    	Stream<ServiceDefinition> publicServicesStream = ThingTreeStreamBuilder.fromTransform(serviceDefinitionFunction, this)
			.flatMap(x -> x.values().stream())
			.filter(x -> !x.isPrivate());
		
		// After the reversal, the definition earliest in the builder's stream is put last and
		// wins. Entries are keyed by the definition's own name, not the source map key.
		return StreamUtil.reverse(publicServicesStream)
			.collect(ServiceDefinitionCollection::new, (col, def) -> col.put(def.getName(), def), HashMap::putAll);
	}
    
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EventDefinitionCollection getInstanceEventDefinitions() {
    	return collect(eventDefinitionFunction, () -> new EventDefinitionCollection());
    }

    @Override
    public ServiceMappingCollection getInstanceServiceMappings() {
    	return collect(serviceMappingFunction, () -> new ServiceMappingCollection());
    }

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

    private void addEntitiesAndShapesToValidate(ImportedEntityCollection importedEntities,
                                                List<ThingShapeImplementation> shapesToValidate, List<IConfigurableObject> entitiesToValidate) throws Exception {
        ThingTemplate activeThingTemplate = null;
        try {
            // The imported collection takes precedence over the stored template. Any exception
            // from this lookup, including a missing relationship group, is swallowed so that the
            // manager lookup below acts as the fallback.
            activeThingTemplate = (ThingTemplate) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates)
                    .get(getThingTemplateName());
        } catch (Exception e) {
        }
        // Only a template missing from both the import and the manager aborts validation. A
        // missing shape further down is only logged and skipped.
        if (activeThingTemplate == null) {
            activeThingTemplate = ThingTemplateManager.getInstance().getEntityDirect(getThingTemplateName());
            if (activeThingTemplate == null) {
                throw new Exception("Validation Failure: Thing " + getName() + " Had An Invalid Thing Template : ["
                        + getThingTemplateName() + "]");
            }
        }
        // The two lists always grow in pairs: a shape, then the entity that owns it. Index i of
        // shapesToValidate therefore belongs to index i of entitiesToValidate, provided the lists
        // were aligned on entry.
        shapesToValidate.add(getInstanceShape());
        entitiesToValidate.add(this);
        if (this._implementedThingShapes != null) {
            Iterator<EntityReference> implementedShapes = this._implementedThingShapes.iterator();
            while (implementedShapes.hasNext()) {
                EntityReference implementedShape = implementedShapes.next();
                ThingShape thingShape = null;
                try {
                    thingShape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)
                            .get(implementedShape.getEntityName());
                } catch (Exception e) {
                }
                if (thingShape == null) {
                    thingShape = ThingShapeManager.getInstance().getEntityDirect(implementedShape.getName());
                    if (thingShape == null) {
                        _logger.warn("Invalid Implemented ThingShape in Thing " + getName() + " : "
                                + implementedShape.getName());
                    } else {
                        shapesToValidate.add(thingShape.getEffectiveShape());
                        entitiesToValidate.add(thingShape);
                    }
                } else {
                    shapesToValidate.add(thingShape.getEffectiveShape());
                    entitiesToValidate.add(thingShape);
                }
            }
        }
        // Walk up the template hierarchy, collecting each template and the shapes it implements
        ThingTemplate currentThingTemplate = activeThingTemplate;
        // The loop ends once a template's base cannot be resolved. The walk therefore covers the
        // active template and every ancestor reachable through the import or the manager.
        while (currentThingTemplate != null) {
            shapesToValidate.add(currentThingTemplate.getInstanceShape());
            entitiesToValidate.add(currentThingTemplate);
            Iterator<EntityReference> templateShapes = currentThingTemplate.getImplementedThingShapes().iterator();
            while (templateShapes.hasNext()) {
                EntityReference thingShapeReference = templateShapes.next();
                ThingShape thingShape = null;
                try {
                    thingShape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes)
                            .get(thingShapeReference.getName());
                } catch (Exception e) {
                }
                if (thingShape == null) {
                    thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeReference.getName());
                    if (thingShape == null) {
                        _logger.warn("Invalid Implemented ThingShape in Thing " + getName() + " : "
                                + thingShapeReference.getName());
                    } else {
                        shapesToValidate.add(thingShape.getEffectiveShape());
                        entitiesToValidate.add(thingShape);
                    }
                } else {
                    shapesToValidate.add(thingShape.getEffectiveShape());
                    entitiesToValidate.add(thingShape);
                }
            }
            // Unlike the shape lookups, this lookup is outside a try block, so an exception raised
            // here propagates to the caller.
            ThingTemplate baseThingTemplate = (ThingTemplate) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates)
                    .get(currentThingTemplate.getBaseThingTemplateName());
            if (baseThingTemplate == null) {
                try {
                    // A failed manager lookup leaves baseThingTemplate null, which ends the walk
                    // at line 155 in the same way as reaching a template with no base.
                    baseThingTemplate = ThingTemplateManager.getInstance()
                            .getEntityDirect(currentThingTemplate.getBaseThingTemplateName());
                } catch (Exception e) {
                }
            }
            currentThingTemplate = baseThingTemplate;
        }
    }

    public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception {
        ThingShapeInstance instanceShape = getInstanceShape();
        SubscriptionCollection subscriptions = getInstanceSubscriptions();
        // The method references let subscription validation resolve property and event definitions
        // at instance level, including everything this thing inherits or implements.
        instanceShape.validateSubscriptions(new EntityReference(this), subscriptions.values(), importedEntities,
                this::getInstancePropertyDefinition, this::getInstanceEventDefinition);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ThingTemplate getThingTemplate() {
        return ThingTemplateManager.getInstance().getEntityDirect(getThingTemplateName());
    }

    // Only the name is stored. getThingTemplate resolves it again through the manager on every
    // call.
    public void setThingTemplate(ThingTemplate template) {
        setThingTemplateName(template.getName());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public boolean isEnabled() {
        return this._isEnabled;
    }

    public void setEnabled(boolean value) {
        // Deactivation runs before the flag changes. If it fails, the error is logged and the
        // thing is still marked disabled. Enabling activates nothing here.
        if (false == value) {
            try {
                deactivate(ContextType.NONE);
            } catch (Exception eDisable) {
                _logger.error("Error Disabling Thing: " + eDisable.getMessage());
            }
        }
        this._isEnabled = value;
    }

    @Override
    public void checkRunTimeAuthorization(PermissionTypes permission, String name, SecurityContext context,
                                          boolean allowSystemUser) throws Exception {
        // Any exception in the chain, such as a null template from getThingTemplate, is logged and
        // turned into an authorization failure, so an error never grants access. The exception
        // thrown by generateSecurityException inside the try is also caught and regenerated.
        try {
            // First, check the explicit set of instance permissions for the entity level
            if (!RunTimePermissionCollection.checkEntityPermissions(this.getEntityReference(), this, permission,
                    name, context, allowSystemUser)) {

                // Next, check the explicit set of instance permissions for the thing template level
                if (!this.getThingTemplate().checkInstanceRunTimeAuthorization(this, permission, name, context, allowSystemUser)) {

                    // Next, check the instance explicit set of instance permissions for each shape
                    for (ThingShape shape : this.getImplementedThingShapeReferences().values()) {
                        // A grant from any implemented shape returns at once, so the
                        // collection-level check is skipped. Shapes are consulted only after the
                        // entity and template levels have refused.
                        if(shape.checkInstanceRunTimeAuthorization(this, permission, name, context, allowSystemUser)) {
                            return;
                        }
                    }

                    // Last, check the explicit set of instance permissions for the collection level
                    if (!RunTimePermissionCollection
                            .checkCollectionPermissions(ThingManager.getInstance().getCollectionType(), this, permission,
                                    name, context, allowSystemUser)) {

                        // Throw Exception if we failed everything
                        this.generateSecurityException(permission, name);
                    }
                }
            }
        } catch (Exception ex) {
            _loggerSecurity.trace("Run time authorization check failed due to Exception: {}", ex.getMessage());
            this.generateSecurityException(permission, name);
        }
    }

    @Override
    public void checkVisibilityAuthorization(PermissionTypes permission, SecurityContext context) throws Exception {
        this.checkVisibilityAuthorization(permission, context, false);
    }

    @Override
    public void checkVisibilityAuthorization(PermissionTypes permission, SecurityContext context,
                                             boolean isProgrammatic) throws Exception {
        // Unlike the run-time check, visibility consults no shape-level permissions. The order is
        // entity, then template, then collection.
        try {
            // First, check the explicit set of instance permissions for the entity level
            if (!VisibilityPermissionCollection.checkEntityPermissions(getEntityReference(), this, permission, context,
                    isProgrammatic)) {

                // Next, check the explicit set of instance permissions for the thing template level
                if (!this.getThingTemplate().checkInstanceVisibilityAuthorization(this, permission, context, isProgrammatic)) {

                    // Last, check the explicit set of instance permissions for the collection level
                    if (!VisibilityPermissionCollection
                            .checkCollectionPermissions(ThingManager.getInstance().getCollectionType(), this, permission,
                                    context, isProgrammatic)) {

                        // Throw Exception if we failed everything
                        this.generateSecurityException(permission);
                    }
                }
            }
        } catch (Exception ex) {
            _loggerSecurity.trace("Visibility authorization check failed due to Exception: {}", ex.getMessage());
            this.generateSecurityException(permission);
        }
    }

    @Override
    public boolean checkDesignTimePermissions(PermissionTypes permission, SecurityContext securityContext,
                                              boolean isProgrammatic) throws Exception {
        if (super.checkDesignTimePermissions(permission, securityContext, isProgrammatic)) {
            return true;
        }
        // An exception here, including one from a null template, is not caught and propagates to
        // the caller instead of being reported as false.
        if (getThingTemplate().checkInstanceDesignTimeAuthorization(this, permission, securityContext,
                isProgrammatic)) {
            return true;
        }
        return false;
    }

    @Override
    public void generateSecurityException(PermissionTypes permission, String name) throws Exception {
        // The message names the permission, the target and this thing, and the request fails with
        // an unauthorized status.
        throw new InvalidRequestException("Not authorized for " + permission.name() + " on " + name + " in "
                + getName(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
    }

    // No cache reads or writes happen here. Only built-in values and non-persistent defaults are
    // set.
    public ThingPropertyCollection getPropertiesWithoutInitializedValues() {
        return buildThingProperties(getInstancePropertyDefinitions());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ThingPropertyCollection getProperties() {
        PropertyDefinitionCollection propertyDefinitions = getInstancePropertyDefinitions();
        ThingPropertyCollection propertyCollection = buildThingProperties(propertyDefinitions);

        // Retrieve everything that the cache has within the current context
        Set<String> names = getPropertyNames(propertyCollection);
        // The values are fetched in one batch and handed to each property's initialization, so
        // that initialization does not query the cache per property.
        Map<String,VTQ> prefetchValues = getPropertyValuesInCache(names);

        initializePropertyValues(propertyDefinitions, propertyCollection, prefetchValues);
        return propertyCollection;
    }

    // Because the result is a Set, duplicate names collapse into one entry.
    public Set<String> getPropertyNames(ThingPropertyCollection properties) {
        return properties.values().stream()
                .map(prop -> prop.getPropertyDefinition().getName())
                .collect(Collectors.toSet());
    }

    public ScriptFriendlyArrayList<String> getPropertyNames() {
        // A new list is built on each call, so changes to it do not affect the definitions.
        ScriptFriendlyArrayList<String> result = new ScriptFriendlyArrayList();
        result.addAll(getInstancePropertyDefinitions().getNames());
        return result;
    }

    /**
     * Set non-persistent property values
     *
     * @param thingPropertyCollection properties holding the values to store in the cache
     */
    public void setNonPersistentPropertyValues(ThingPropertyCollection thingPropertyCollection) {
        // Only non-persistent definitions with a matching entry in the given collection are
        // stored. Definitions without a match are skipped, so nothing is written for them.
        Map<String, VTQ> properties = new TreeMap<>();

        //non-persistent values are placed in the cache
        PropertyDefinitionCollection propertyDefintions = getInstancePropertyDefinitions();
        for (PropertyDefinition propertyDefinition : propertyDefintions.values()) {
            if (!propertyDefinition.isPersistent()) {

                //search for the thingproperty that contains the value to store in the cache
                ThingProperty thingProperty = thingPropertyCollection.get(propertyDefinition.getName());
                if (thingProperty != null) {
                    // A ThingProperty is stored directly as the VTQ, which this map's value type
                    // allows.
                    properties.put(thingProperty.getPropertyDefinition()
                            .getName(), thingProperty);
                }
            }
        }
        //store the property values in the cache
        setPropertyValuesInCache(propertyDefintions, properties);
    }

    /**
     * Get all the non persistent values from the cache
     *
     * @return Map of non persistent property values
     */
    public Map<String, VTQ> getNonPersistentValues() {
        return getPropertyValuesInCache(Predicate.not(PropertyDefinition::isPersistent));
    }

    public Map<String, VTQ> getPersistentValues() {
        Map<String, VTQ> cachedValues = getPropertyValuesInCache(PropertyDefinition::isPersistent);
        // Indexed properties missing from the cache get their default value with an unknown quality
        getInstancePropertyDefinitions().values().stream().filter(PropertyDefinition::isIndexed).forEach(def -> {
            if (!cachedValues.containsKey(def.getName())) {
                // Epoch time 0 with UNKNOWN quality marks the default as not being a real reading.
                // Persistent properties that are not indexed and are missing from the cache stay
                // absent from the result.
                cachedValues.put(def.getName(), new VTQ(def.getDefaultValue(), new DateTime(0L), QualityStatus.UNKNOWN));
            }
        });
        return cachedValues;
    }

    private void initializePropertyValues(PropertyDefinitionCollection propertyDefinitions, ThingPropertyCollection propertyCollection, Map<String, VTQ> prefetchValues) {
        // This collects the values to write for saved persistent properties missing from the
        // cache. They are written in one call at line 391, and only then is the collection marked
        // initialized.
        Map<String, VTQ> batchSet = new HashMap<>();
        for (ThingProperty thingProperty : propertyCollection.values()) {
            initializePropertyValue(thingProperty, prefetchValues, batchSet);
        }

        setPropertyValuesInCache(propertyDefinitions, batchSet);
        propertyCollection.setPropertyValuesInitialized(true);
    }

    private void initializePropertyValue(ThingProperty thingProperty, Map<String, VTQ> prefetchValues, Map<String,VTQ> batchSet) {
        initializePropertyValue(thingProperty, prefetchValues, batchSet, true);
    }

    // setInCache false marks a read-only use in which nothing is written to the cache. A null
    // batchSet makes a write go straight to the cache with if-absent semantics instead of being
    // deferred.
    private void initializePropertyValue(ThingProperty thingProperty, Map<String, VTQ> prefetchValues, Map<String,VTQ> batchSet, boolean setInCache) {
        PropertyDefinition propertyDefinition = thingProperty.getPropertyDefinition();

        // Built-in values come from buildThingProperty, not from the cache, so they must not be
        // overwritten here.
        if (propertyDefinition.isBuiltIn()) {
            return;
        }

        if (propertyDefinition.isPersistent()) { // For persistent properties, retrieve the property value from the persistent cache
            // Only a saved thing writes defaults back to the cache. An unsaved thing reads the
            // cache or falls back to defaults, but never writes.
            if (hasID()) { // Check if the thing has been saved
                VTQ cachedVTQ = getPropertyValueInCache(propertyDefinition, prefetchValues);
                if (cachedVTQ != null) {
                    // The cached value is converted to a persistence entry, with its timestamp in
                    // epoch milliseconds.
                    PersistencePropertyEntry persistencePropertyEntry = new PersistencePropertyEntry(cachedVTQ.getValue(), cachedVTQ.getTime().getMillis(), cachedVTQ.getQuality());
                    initializePersistentProperty(thingProperty, propertyDefinition, persistencePropertyEntry, false);
                } else {
                    initializePropertyWithDefaults(thingProperty);
                    // A property that is still at its default is not cached. Only a non-default
                    // initial value is written, so absent entries keep meaning "default".
                    if (setInCache && !thingProperty.isDefaultValue()) {
                        // If the property has a value, and this is not a read only use, cache the property value if absent
                        if (batchSet != null) {
                            batchSet.put(propertyDefinition.getName(), thingProperty);
                        } else {
                            setPropertyValueInCacheIfAbsent(propertyDefinition, thingProperty);
                        }
                    }
                }
            } else { // Use the cached value if present, otherwise the default values
                VTQ cachedVTQ = getPropertyValueInCache(propertyDefinition, prefetchValues);
                if (cachedVTQ != null) {
                    thingProperty.setVTQ(cachedVTQ);
                } else {
                    initializePropertyWithDefaults(thingProperty);
                }
            }
        } else { // For non-persistent properties, retrieve the property value from the cache
            // When the cache has no value, the property keeps whatever value it was built with.
            VTQ cachedVTQ = getPropertyValueInCache(propertyDefinition, prefetchValues);
            if (cachedVTQ != null) {
                thingProperty.setVTQ(cachedVTQ);
            }
        }
    }

    public ThingProperty buildThingProperty(PropertyDefinition propertyDefinition) {
        ThingProperty prop = new ThingProperty(propertyDefinition);

        // Persistent properties are left without a value here; initializePropertyValue fills them
        // from the cache or from defaults.
        if (!propertyDefinition.isPersistent()) {      // For non-persistent properties, initiate the values with the default value
            initializePropertyWithDefaults(prop);
        }

        // Put the built-in property values into the state
        String propName = propertyDefinition.getName();
        // These names match the built-in metadata properties declared on the class. Any other
        // property keeps the value set above, or none.
        if (propName.equals("name")) {
            prop.setVTQ(new VTQ((IPrimitiveType) new StringPrimitive(this.getName())));
        } else if (propName.equals("description")) {
            prop.setVTQ(new VTQ((IPrimitiveType) new StringPrimitive(this.getDescription())));
        } else if (propName.equals("tags")) {
            prop.setVTQ(new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
        } else if (propName.equals("thingTemplate")) {
            // The name is read from the template entity resolved through the manager, not from the
            // stored template name.
            prop.setVTQ(new VTQ((IPrimitiveType) new StringPrimitive(this.getThingTemplate().getName())));
        }

        return prop;
    }
			
	private ThingPropertyCollection buildThingProperties(PropertyDefinitionCollection propertyDefinitions)
    {
        ThingPropertyCollection propertyCollection = new ThingPropertyCollection(propertyDefinitions.size());
        for (PropertyDefinition propertyDefinition : propertyDefinitions.values())
        {
            ThingProperty prop = buildThingProperty(propertyDefinition);
            propertyCollection.put(propertyDefinition.getName(), prop);
        }
        return propertyCollection;
    }
	
	@Override
	public InfoTable getPropertyValueAsInfoTable(String propertyName) throws Exception
	{
		// Builds a one-row table whose single field is the property's own definition, so the
		// column keeps its base type and aspects.
		InfoTable it = new InfoTable();
		ThingProperty prop = this.getProperty(propertyName);
		if (prop == null)
		{
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		it.addField(prop.getPropertyDefinition());
		ValueCollection values = new ValueCollection();
		// Runs after the not-found check, so an unknown name is reported as not found before any
		// subclass read check is applied.
		this.checkDemandRead(prop);
		// Hands out a clone so a caller editing the returned table cannot change the value held by
		// the property.
		values.put(propertyName, prop.getValue().clone());
		it.addRow(values);
		return it;
	}

	@Override
	public InfoTable getPropertyValueAsVTQInfoTable(String propertyName) throws Exception
	{
		InfoTable it = new InfoTable();
		ThingProperty prop = this.getProperty(propertyName);
		if (prop == null)
		{
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// The outer field is always INFOTABLE whatever the property's base type, because the cell
		// holds a nested table built from the value, time and quality.
		it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
		ValueCollection values = new ValueCollection();
		this.checkDemandRead(prop);
		values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));
		it.addRow(values);
		return it;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public ThingProperty addProperty(PropertyDefinition propertyDefinition) throws Exception
	{
		ThingProperty prop = new ThingProperty(propertyDefinition);
		// Non-persistent properties start from their defaults; persistent ones are loaded from the
		// property provider and only fall back to defaults when loading fails.
		if(!propertyDefinition.isPersistent())
		{
			this.initializePropertyWithDefaults(prop);
		}
		else
		{
			getAndinitializePersistentProperty(prop);
		}
		return prop;
	}
	
	private void getAndinitializePersistentProperty(ThingProperty prop) {
		PropertyDefinition propertyDefinition = prop.getPropertyDefinition();
		// Without an ID there is no stored row to look up, so the property is left as built and
		// neither loaded nor defaulted.
		if (this.hasID()) 
		{
			try
			{
				PersistencePropertyEntry propVal = PlatformSubsystem.getDefaultPropertyProvider().getPropertyVTQ(this.getID(), propertyDefinition);
				this.initializePersistentProperty(prop, propertyDefinition, propVal, true);
			}
			catch(Exception exp)
			{
				Thing._logger.debug("Exception while initializing property ({}) : {}. Initializing property with defaults", propertyDefinition.getName(), exp.getMessage());
				this.initializePropertyWithDefaults(prop);
			}
		}
	}
	
	// Any failure in conversion or state setup falls through to the outer catch and the property
	// gets its defaults instead of a partial value.
	private void initializePersistentProperty(ThingProperty prop, PropertyDefinition propertyDefinition, PersistencePropertyEntry propVal, boolean enforceDataShape ) {
		if(this.hasID()) 
		{
			try
			{
				Object value = propVal.getValue();
				long time = propVal.getTime();
				QualityStatus quality = propVal.getQuality();
				
				if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) 
				{
					String infoTableDataShape = propertyDefinition.getDataShapeName();
					// The stored table is reshaped to the data shape only when a shape is named
					// and enforcement is requested; otherwise it is converted as stored.
					if(infoTableDataShape != null && enforceDataShape == true) 
					{
						try
						{
							InfoTablePrimitive infoTable = (InfoTablePrimitive)BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType());
							ConfigurationTableUtilities.reconfigureInfoTable(infoTable.getValue(), MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), propertyDefinition));
							prop.initializeState(infoTable, new DateTime(time), quality);
						}
						catch(Exception e)
						{
							Thing._logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
						}
					}
					else 
					{
						prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
					}
				}
				else 
				{
					prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
				}
			}
			catch(Exception eInitialize)
			{
				Thing._logger.debug("Exception while initializing property ({}) : {}. Initializing property with defaults", propertyDefinition.getName(), eInitialize.getMessage());
				this.initializePropertyWithDefaults(prop);
			}	
		}
	}

	public ThingProperty initializePropertyWithDefaults(PropertyDefinition propertyDefinition) {
		ThingProperty thingProperty = buildThingProperty(propertyDefinition);
		initializePropertyWithDefaults(thingProperty);
		return thingProperty;
	}

	// Default values are stamped with time 0 and UNKNOWN quality, which marks them as never having
	// been set by a real write.
	private void initializePropertyWithDefaults(ThingProperty prop) {
		PropertyDefinition propertyDefinition = prop.getPropertyDefinition();
		IPrimitiveType<?,?> defaultValue = propertyDefinition.getDefaultValue();
		if (defaultValue != null)
		{
			if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE)
			{
				String infoTableDataShape = propertyDefinition.getDataShapeName();
				if(infoTableDataShape != null)
				{
					try
					{
						// Reshapes the default table before it is cloned below, so the copy given
						// to the property carries the data shape's fields; a failure only logs and
						// the default is used as it is.
						ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue(), MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), propertyDefinition));
					}
					catch(Exception e)
					{
						Thing._logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
					}
				}

			}
			prop.initializeState(defaultValue.clone(), new DateTime(0L), QualityStatus.UNKNOWN);
		}
		else
		{
			// With no default, an INFOTABLE property gets an empty table built from its data
			// shape, or a plain empty table when no shape is named or the shape cannot be built.
			if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE)
			{
				String infoTableDataShape = propertyDefinition.getDataShapeName();
				if(infoTableDataShape != null)
				{
					try 
					{
						prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0L), QualityStatus.UNKNOWN);
					}
					catch(Exception e)
					{
						Thing._logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
						prop.initializeState(new InfoTablePrimitive(), new DateTime(0L), QualityStatus.UNKNOWN);
					}
				}
				else 
				{
					prop.initializeState(new InfoTablePrimitive(), new DateTime(0L), QualityStatus.UNKNOWN);
				}
			}
			else 
			{
				prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0L), QualityStatus.UNKNOWN);
			}
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isLocalProperty(String property)
	{
		// Only properties defined on this thing's own instance shape count; inherited ones return
		// false.
		return getInstanceShape().getPropertyDefinition(property) != null;
	}
	
	private void initializeAlertStates()
	{
		// Alert states are only set up for things with an ID, and only for persistent properties
		// whose values are not yet initialized.
		if (this.getID() != null)
		{
			for (ThingProperty property : this.getPropertiesWithoutInitializedValues().values())
			{
				if (!property.getPropertyDefinition().isPersistent())
				{
					continue;
				}
	
				String name = property.getPropertyDefinition().getName();
				AlertManager.getInstance().initializeAlertStates(this, name);
			}
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public ThingProperty getProperty(String propertyName) throws Exception
	{
		// Read permission is checked before the lookup, so an unauthorized caller gets the
		// authorization failure even for a name that does not exist.
		this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		// Returns null when the thing has no such property.
		return internalGetProperty(propertyName);
	}

	public ThingProperty getProperty(String propertyName, Map<String, VTQ> prefetchValues) throws Exception
	{
		this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		return internalGetProperty(propertyName, prefetchValues);
	}

	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public IPrimitiveType getPropertyValue(String propertyName) throws Exception
	{
		ThingProperty prop = this.getProperty(propertyName);
		if (prop == null)
		{
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// Subclass hook runs only after the property is known to exist.
		this.checkDemandRead(prop);
		return prop.getValue();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public IPrimitiveType getPropertyValue(ThingProperty property) throws Exception
	{
		this.checkDemandRead(property);
		return property.getValue();
	}
	
	public Object getPropertyValue(String propertyName, BaseTypes type) throws Exception
	{
		IPrimitiveType<?,?> propertyValue = this.getPropertyValue(propertyName);
		// Password values are converted from their encrypted form, so the requested type receives
		// the encrypted text rather than the clear text.
		if(propertyValue != null && BaseTypes.PASSWORD.equals(propertyValue.getBaseType()))
		{
			propertyValue = new StringPrimitive(((PasswordPrimitive)propertyValue).getEncryptedValue());
		}
		return BaseTypes.ConvertToPrimitive(propertyValue, type).getValue();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public DateTime getPropertyTime(String propertyName)
	{
		// Any failure, including a missing property, a refused read or an error while loading the
		// value, yields time 0, the same time a defaulted value carries.
		try
		{
			return this.getProperty(propertyName).getTime();
		}
		catch (Exception eGet)
		{
			return new DateTime(0L);
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public QualityStatus getPropertyQuality(String propertyName)
	{
		// Any failure, including a missing property, a refused read or an error while loading the
		// value, yields UNKNOWN, the same quality a defaulted value carries.
		try
		{
			return this.getProperty(propertyName).getQuality();
		}
		catch (Exception eGet)
		{
			return QualityStatus.UNKNOWN;
		}
	}

	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean hasProperty(String propertyName)
	{
		// Checks only the definition and applies no permission check; use hasPropertyAndIsVisible
		// where read access matters.
		return (getInstancePropertyDefinition(propertyName) != null);
	}

	@Override
	@BrilabexExtensionApiMethod(since={9,0})
	public boolean hasPropertyAndIsVisible(String propertyName) throws Exception
	{
		// Throws when the caller lacks read permission instead of returning false.
		this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		return (getInstancePropertyDefinition(propertyName) != null);
	}
	
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public BaseTypes getPropertyType(String propertyName)
	{
		PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
		if (propertyDefinition != null)
		{
			return propertyDefinition.getBaseType();
		}
		else
		{
			// Unknown names map to NOTHING rather than null, so callers can compare the result
			// without a null check.
			return BaseTypes.NOTHING;
		}
	}
	
    public ThingProperty internalGetProperty(String propertyName)
    {
        return this.internalGetProperty(propertyName, null);
    }

    public ThingProperty internalGetProperty(String propertyName,  Map<String, VTQ> prefetchValues)
    {
    	return internalGetProperty(propertyName, prefetchValues, true);
    }
    
    // Builds a new property object on every call; callers get no shared instance to hold on to.
    public ThingProperty internalGetProperty(String propertyName,  Map<String, VTQ> prefetchValues, boolean setInCache)
    {
        ThingProperty thingProperty;
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null)
        {
            return null;
        }

        thingProperty = buildThingProperty(propertyDefinition);
        // Built-in metadata properties are returned without loading a value.
        if(!isBuiltInProperty(propertyName))
        {
            // A null prefetch map means the value is initialized without prefetched values.
            this.initializePropertyValue(thingProperty, prefetchValues, null);
        }
        return thingProperty;
    }
    
    // Skips both the permission check and value initialization; the returned property has only its
    // definition.
    public ThingProperty internalGetPropertyDirect(String propertyName)
    {
        ThingProperty thingProperty;
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null)
        {
            return null;
        }

        thingProperty = buildThingProperty(propertyDefinition);
        return thingProperty;
    }

	// Empty by default; subclasses may override it to refuse or prepare a read, and it is called
	// on every value read path in this class.
	@BrilabexExtensionApiMethod(since={6,6},canOverride=true)
	public void checkDemandRead(ThingProperty property) throws Exception
	{
	}

	public QueuedEvent rawSetPropertyVTQ(ThingProperty property, VTQ value, boolean deferNotifications) throws Exception
	{
		// By default an incoming value does not force overwriting the current one.
		boolean forceOverwriteCurrentValue = false;
		return this.rawSetPropertyVTQ(property, value, deferNotifications, forceOverwriteCurrentValue);
	}

	/**
	 * Sets the property value without any-data-change event queuing.
	 * @return the first queued event, or null if none was queued
	 */
	public QueuedEvent rawSetPropertyVTQ(ThingProperty property, VTQ value, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		// The false argument turns off any-data-change event queuing, as the method comment
		// states; only the first of the queued events is returned.
		List<QueuedEvent> queuedEvents = this.rawSetPropertyVTQ(property, value, deferNotifications, false, forceOverwriteCurrentValue);
		return queuedEvents.isEmpty() ? null : queuedEvents.get(0);
	}

	// Sets a property from a VTQ, handling validation, base type conversion, the timestamp
	// ordering rule, caching, persistence, change detection, events, bindings and alerts. It
	// returns the events that were deferred, which is an empty list when nothing was deferred.
	// Built-in properties, null values and a THINGNAME pointing at this Thing are rejected before
	// anything is counted or stored.
	public List<QueuedEvent> rawSetPropertyVTQ(ThingProperty property, VTQ vtq, boolean deferNotifications, boolean enableAnyDataChangeEventQueuing, boolean forceOverwriteCurrentValue) throws Exception
	{
		List<QueuedEvent> queuedEvents = new ArrayList<>();
		PropertyDefinition propertyDefinition = property.getPropertyDefinition();
		String propDefName = propertyDefinition.getName();
		if (isBuiltInProperty(propDefName))
		{
			throw new InvalidRequestException("Built-In Properties Are Not Writeable", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		String thingName = getName();
		// The copy keeps base type conversion from altering the caller's VTQ.
		VTQ newVtq = vtq.clone();
		IPrimitiveType newVtqValue = newVtq.getValue();
		if (newVtqValue == null)
		{
			throw new InvalidRequestException(String.format("The new value being set to property [%s] on Thing [%s] cannot be null.", propDefName, thingName), RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		BaseTypes propDefBaseType = propertyDefinition.getBaseType();
		// The self-reference check compares the value's string form before any conversion.
		if (propDefBaseType == BaseTypes.THINGNAME && newVtqValue.getStringValue().equals(thingName))
		{
			throw new InvalidRequestException("You Cannot Assign a Thing As a THINGNAME Property To Itself", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		// This counts every write that passes validation, including ones later rejected as older.
		PropertyWriteReport.PropertyWriteTracker.incrementPropertyWriteCount(getName());
		// Convert the incoming value to the property's base type
		if (newVtqValue.getBaseType() != propDefBaseType)
		{
			newVtq.setValue(BaseTypes.ConvertToPrimitive(newVtqValue.getValue(), propDefBaseType));
			newVtqValue = newVtq.getValue();
		}
		boolean isUpdateCurrentValue = false;
		VTQ oldVtq;
		// The current value is only replaced by a value that is not older, unless overwriting is forced
		synchronized (property)
		{
			// The old value is copied under the same lock that installs the new one, so the
			// old/new pair given to events, thresholds and alerts always matches what the property
			// held.
			oldVtq = property.clone();
			// Equal timestamps count as not older. With a current time of 10, an incoming time of
			// 10 replaces the value, while 9 goes to the history-only branch below.
			if (forceOverwriteCurrentValue || newVtq.getTime().compareTo(oldVtq.getTime()) >= 0)
			{
				isUpdateCurrentValue = true;
				property.setVTQ(newVtq);
				// A default value is removed from the cache instead of being stored there.
				if (!newVtq.isDefaultValue())
				{
					setPropertyValueInCache(propertyDefinition, newVtq);
				}
				else
				{
					removePropertyValueFromCache(propDefName);
				}
			}
		}
		VTQ persistLastChanged = null;
		if (isUpdateCurrentValue)
		{
			// Writes are queued for the database only for an entity with an ID, and only if the
			// property is persistent with a non-default value or is indexed.
			if (hasID() && (propertyDefinition.isPersistent() && !newVtq.isDefaultValue() || propertyDefinition.isIndexed()))
			{
				queuePropertyWriteForDatabase(propertyDefinition, newVtq, forceOverwriteCurrentValue);
			}
			// A Thing that is not running still stores, caches and persists the value, but raises
			// no events, history, bindings or alerts.
			if (isRunning())
			{
				boolean hasChanged = false;
				IPrimitiveType oldVtqValue = oldVtq.getValue();
				switch (propertyDefinition.getDataChangeType())
				{
					case ALWAYS:
						hasChanged = true;
						break;
					case NEVER:
						hasChanged = false;
						break;
					case ON:
						hasChanged = BaseTypes.isTrue(newVtqValue);
						break;
					case OFF:
						hasChanged = !BaseTypes.isTrue(newVtqValue);
						break;
					case VALUE:
						// Numeric types compare against the threshold, measured from the last reported value when one is stored
						if (propDefBaseType == BaseTypes.NUMBER)
						{
							Double lastValue = ((NumberPrimitive) oldVtqValue).getValue();
							Double currentValue = ((NumberPrimitive) newVtqValue).getValue();
							// Double.equals treats two NaNs as equal, so NaN followed by NaN is no
							// change. NaN on only one side skips the threshold and always counts
							// as a change.
							if (!lastValue.equals(currentValue))
							{
								if (!lastValue.isNaN() && !currentValue.isNaN())
								{
									Double limit = propertyDefinition.getDataChangeThreshold();
									// A threshold of zero or less makes any different value a
									// change.
									if (limit > 0.0)
									{
										// The threshold is measured from the stored last reported
										// value when there is one. Otherwise it is measured from
										// the previous current value, which is then kept as the
										// baseline. With threshold 5 and baseline 10, a new 14
										// (difference 4) raises no change, while 16 (difference 6)
										// does and becomes the new baseline.
										VTQ lastCacheValue = getLastPropertyValue(propertyDefinition);
										Double difference;
										if (lastCacheValue != null)
										{
											difference = Math.abs(currentValue.doubleValue() - ((Double) lastCacheValue.getValue().getValue()).doubleValue());
										}
										else
										{
											difference = Math.abs(currentValue.doubleValue() - lastValue.doubleValue());
											persistLastChanged = oldVtq;
										}
										hasChanged = difference > limit;
										if (hasChanged)
										{
											persistLastChanged = newVtq;
										}
										break;
									}
									hasChanged = true;
									break;
								}
								hasChanged = true;
							}
							break;
						}
						if (propDefBaseType == BaseTypes.INTEGER)
						{
							Integer lastValue = ((IntegerPrimitive) oldVtqValue).getValue();
							Integer currentValue = ((IntegerPrimitive) newVtqValue).getValue();
							if (!lastValue.equals(currentValue))
							{
								// The threshold is truncated to whole units, so 2.7 acts as 2 and
								// a difference of 3 is a change.
								Integer limit = propertyDefinition.getDataChangeThreshold().intValue();
								if (limit.intValue() > 0)
								{
									VTQ lastCacheValue = getLastPropertyValue(propertyDefinition);
									Integer difference;
									if (lastCacheValue != null)
									{
										difference = Math.abs(currentValue.intValue() - ((Integer) lastCacheValue.getValue().getValue()).intValue());
									}
									else
									{
										difference = Math.abs(currentValue.intValue() - lastValue.intValue());
										persistLastChanged = oldVtq;
									}
									hasChanged = difference.intValue() > limit.intValue();
									if (hasChanged)
									{
										persistLastChanged = newVtq;
									}
									break;
								}
								hasChanged = true;
							}
							break;
						}
						if (propDefBaseType == BaseTypes.LONG)
						{
							Long lastValue = ((LongPrimitive) oldVtqValue).getValue();
							Long currentValue = ((LongPrimitive) newVtqValue).getValue();
							if (!lastValue.equals(currentValue))
							{
								Long limit = propertyDefinition.getDataChangeThreshold().longValue();
								if (limit > 0L)
								{
									VTQ lastCacheValue = getLastPropertyValue(propertyDefinition);
									Long difference;
									if (lastCacheValue != null)
									{
										difference = Math.abs(currentValue.longValue() - ((Long) lastCacheValue.getValue().getValue()).longValue());
									}
									else
									{
										difference = Math.abs(currentValue.longValue() - lastValue.longValue());
										persistLastChanged = oldVtq;
									}
									hasChanged = difference > limit;
									if (hasChanged)
									{
										persistLastChanged = newVtq;
									}
									break;
								}
								hasChanged = true;
							}
							break;
						}
						// Other base types report a change when there is no old value or the
						// values compare unequal.
						hasChanged = oldVtqValue == null || newVtqValue.compareTo(oldVtqValue.getValue()) != 0;
						break;
					// Any other data change type raises no change event.
					default:
						break;
				}
				if (persistLastChanged != null)
				{
					setLastPropertyValue(propertyDefinition, persistLastChanged);
				}
				if (hasChanged)
				{
					handleLoggingOfProperty(propertyDefinition, newVtq);
					BrilabexEvent dataChangeEvent = DataChangeEvent.createDataChangeEvent(getName(), propertyDefinition, oldVtq, newVtq);
					// Deferred events are returned to the caller instead of being published here.
					if (!deferNotifications)
					{
						publishPropertyEvent(dataChangeEvent);
					}
					else
					{
						queuedEvents.add(new QueuedEvent(property, dataChangeEvent, newVtq));
					}
					BrilabexEvent anyDataChangeEvent = AnyDataChangeEvent.createDataChangeEvent(getName(), propertyDefinition, oldVtq, newVtq);
					// AnyDataChange is queued only when both deferral flags are set. Otherwise it
					// is dispatched immediately, even while DataChange is being deferred.
					if (enableAnyDataChangeEventQueuing && deferNotifications)
					{
						queuedEvents.add(new QueuedEvent(property, anyDataChangeEvent, newVtq));
					}
					else
					{
						dispatchEvent(anyDataChangeEvent);
					}
					// Federation is told only about detected changes.
					if (isPublished())
					{
						FederationSubsystem.getSubsystemInstance().notifyPropertyChanged(getName(), propDefName, newVtq);
					}
				}
				// Externally routed properties are sent on every accepted write while running,
				// whether or not a change was detected.
				if (propertyDefinition.isExternallyRouted())
				{
					RealTimeStreamProcessingMessageHandler realTimeStreamProcessingMessageHandler = EventProcessingSubsystem.getSubsystemInstance().getRealTimeStreamProcessingMessageHandler();
					if (realTimeStreamProcessingMessageHandler != null)
					{
						realTimeStreamProcessingMessageHandler.sendEvent(thingName, propertyDefinition.getName(), newVtq);
					}
					else
					{
						_logger.warn("Unable to send value update for property [{}] to realtime processing.", propDefName);
					}
				}
				// Push the new value to every bound target; the first failure is logged and rethrown
				PropertyBindingManager pbm = PropertyBindingManager.getInstance();
				// The stream is lazy and runs one target at a time, so the first failing write
				// throws from forEach. Targets after it in set order are not written, and alerts
				// below are not processed.
				Set<IBindingTarget> bindings = (Set) pbm.getEffectiveIncomingPropertyBindings(getEntityReference()).get(propDefName);
				if (bindings != null)
				{
					bindings.stream().map(entity -> {
						try
						{
							entity.write(newVtq);
							return Boolean.TRUE;
						}
						catch (Exception e)
						{
							return e;
						}
					}).filter(e -> e instanceof Exception).forEach(e -> {
						StringWriter sw = new StringWriter();
						((Exception) e).printStackTrace(new PrintWriter(sw));
						_logger.error(sw.toString());
						throw new RuntimeException((Exception) e);
					});
				}
				// Alerts see every accepted write while running, even when no data change event
				// was raised.
				AlertManager.getInstance().processAlerts(this, propDefName, newVtq, oldVtq);
			}
		}
		else
		{
			// An older value does not replace the current one but is still logged to history
			handleLoggingOfProperty(propertyDefinition, newVtq);
			// An older value goes to history only. It raises no data change, binding write or
			// alert, and it is logged whether or not the Thing is running.
			BrilabexEvent historicalDataLoggedEvent = HistoricalDataLoggedEvent.createHistoricalDataLoggedEvent(getName(), propertyDefinition, newVtq);
			if (!deferNotifications)
			{
				publishPropertyEvent(historicalDataLoggedEvent);
			}
			else
			{
				queuedEvents.add(new QueuedEvent(property, historicalDataLoggedEvent, newVtq));
			}
		}
		return queuedEvents;
	}

	// Adds the value to the value stream only when the property is logged. Any exception here is
	// discarded, so logging never stops the write.
	private void handleLoggingOfProperty(PropertyDefinition propertyDefinition, VTQ newValue)
	{
		try
		{
			if (propertyDefinition.isLogged())
			{
				IValueStream valueStreamThing = getValueStream();
				// Passwords are logged in their encrypted form only
				if (validateBaseTypeIsPasswordPrimitive(newValue))
				{
					StringPrimitive newValuePrimitive = new StringPrimitive(((PasswordPrimitive) newValue.getValue()).getEncryptedValue());
					VTQ encPwdValue = newValue.clone();
					encPwdValue.setValue(newValuePrimitive);
					valueStreamThing.addStreamEntry(getName(), propertyDefinition.getName(), encPwdValue);
				}
				else
				{
					valueStreamThing.addStreamEntry(getName(), propertyDefinition.getName(), newValue);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

    @BrilabexExtensionApiMethod(since = {6,6})
    public void initializeProperty(String propertyName, IPrimitiveType primitiveValue) throws Exception
    {
        internalSetPropertyVTQ(propertyName, new VTQ(primitiveValue), false);
    }

	/**
	 * Internal property set method that looks the property up by name.
	 * This does not check for read-only, and only overwrites the current value of the property if the new value is not older.
	 *
	 * @param propertyName - name of property to set
	 * @param newValue - Primitive to set property to.
	 * @throws Exception - will throw an exception if the property name is invalid
	 */
	public QueuedEvent internalSetPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception
	{
		ThingProperty property = internalGetProperty(propertyName);
		if (property == null) throw new Exception("Invalid Property Name: ["+propertyName+"]");
		return internalSetPropertyVTQ(property, newValue, withUpdate, false);
	}

	public QueuedEvent internalSetPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate, boolean deferNotifications) throws Exception
	{
		ThingProperty property = internalGetProperty(propertyName);
		if (property == null) throw new Exception("Invalid Property Name: ["+propertyName+"]");
		return internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications);
	}

	/**
	 * Internal property set method.
	 * Note: deferred events will not be queued for processing but returned from this method for the publisher to determine how to process them.
	 *
	 * @param property - Property object to set
	 * @param newValue - Primitive to set property to.
	 */
	public QueuedEvent internalSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate, boolean deferNotifications) throws Exception
	{
       	boolean forceOverwriteCurrentValue = false;
		return internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications, forceOverwriteCurrentValue);
	}

	// The withUpdate flag selects the handler, and the remaining flags are passed on unchanged.
	public QueuedEvent internalSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		if (withUpdate) return handleSetPropertyWithUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
		else return handleSetPropertyWithoutUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	/**
	 * Internal property set method with update.
	 * This does not check for read-only, and only overwrites the current value of the property if the new value is not older.
	 *
	 * @param property - Property object to set
	 * @param newValue - Primitive to set property to.
	 */
	public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception
	{
		boolean forceOverwriteCurrentValue = false;
		return handleSetPropertyWithUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		return rawSetPropertyVTQ(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	/**
	 * Internal property set method without update.
	 * This does not check for read-only, and only overwrites the current value of the property if the new value is not older.
	 *
	 * @param property - Property object to set
	 * @param newValue - Primitive to set property to.
	 */
	public QueuedEvent handleSetPropertyWithoutUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception
	{
		boolean forceOverwriteCurrentValue = false;
		return handleSetPropertyWithoutUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	public QueuedEvent handleSetPropertyWithoutUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		return rawSetPropertyVTQ(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	// A null list is rejected before any property is written. Batch writes never force an
	// overwrite of newer current values.
	public void internalHandleBatchWrite(List<Property> values, Map<String, PropertyDefinition> propMap, boolean withUpdate, boolean bypassReadOnly) throws Exception {
		ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
		boolean forceOverwriteCurrentValue = false;
		setPropertyVTQs(values, propMap, withUpdate, false, bypassReadOnly, false, forceOverwriteCurrentValue);
	}
 
  
  /**
   * Sets a Set of properties for this Thing
   *
   * @param pendingWrites - Properties to set
   */
  @Override
  public void forcePropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
    // Every named property is checked for PropertyWrite before any value is written, so one denied
    // property fails the whole call with nothing changed.
    if (pendingWrites.size() > 0) {
      for (String propName : pendingWrites.keySet()) {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
      }
    }
    boolean forceOverwriteCurrentValue = false;

    // Values are written one at a time in list order. An exception part way through leaves the
    // earlier values already written.
    for (String propertyName : pendingWrites.keySet()) {
      for (VTQ value : pendingWrites.get(propertyName)) {
        // A forced write skips the read-only check (bypassReadOnly true) and passes withUpdate
        // false. Preprocessing and bindings still run because rawSet is false.
        this.setPropertyVTQ(propertyName, value, false, false, true, false, forceOverwriteCurrentValue);
      }
    }
  }

  /**
   * Set property VTQ's
   */
  private QueuedEvent setPropertyVTQs(List<Property> propertyValues, Map<String, PropertyDefinition> propMap, boolean withUpdate, boolean deferNotifications, boolean bypassReadOnly, boolean rawSet, boolean forceOverwriteCurrentValue) throws Exception {
    // Only the event from the last value written locally is returned. Events from earlier values
    // are overwritten, and bound writes never set this.
    QueuedEvent dataChangeEvent = null;

    if (isRunning()) {
      Map<String, LocalPropertyBinding> cachedPropertyBindings = new HashMap<String, LocalPropertyBinding>();
      // Before we start setting values, make sure we can set them, so we don't 
      // make any changes in case we get an authorization error or
      // cannot write one of the property values..
      for (PropertyDefinition propertyDefinition : propMap.values()) {
        String propertyName = propertyDefinition.getName();
        // This rejects the built-in properties declared on this class: name, description,
        // thingTemplate and tags.
        if (isBuiltInProperty(propertyName)) {
          throw new InvalidRequestException("Built-In Properties Are Not Writeable", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }

        this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(), false);
        this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);

        // check if readonly and that readonly should be bypassed
        if (propertyDefinition.isReadOnly() && !bypassReadOnly) {
            throw new InvalidRequestException("Property [" + propertyName + "] in ["+this.getName()+"] is read only", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        // The binding found during validation is cached and reused by the write loop, so both
        // passes act on the same binding.
        LocalPropertyBinding propertyBinding = PropertyBindingManager.getInstance().getPropertyBinding(this.getEntityReference(), propertyName);
        cachedPropertyBindings.put(propertyName, propertyBinding);
      }

      //if we need to order the batch of properties by time, lets do it here
      if(PlatformSettings.getInstance().isOrderBatches())
      {
        // This sorts the caller's list in place, oldest time first. List.sort is stable, so values
        // with equal times keep their given order.
        propertyValues.sort((Property a, Property b) -> a.getTime().compareTo(b.getTime()));
      }
      
      // Set the properties that we validated.
      for (Property propertyValue : propertyValues) {
        // Ensure requested Thing is running
        if (!isRunning()) {
          String message = "Attempt To Write Properties Failed - Thing Not Running";
          LogUtilities.logInstanceError(this.getName(), _logger, message);
          throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }

        String propertyName = propertyValue.getPropertyDefinition().getName();
        // The write target is a fresh ThingProperty built from the definition, not the Thing's
        // stored property instance.
        ThingProperty property = new ThingProperty();
        // Initialize the property with its definition metadata
        property.setPropertyDefinition(propertyValue.getPropertyDefinition());
        initializePropertyValue(property, null, null, true);
        if (property.getValue() == null) {
          // If the default initialization was marked transient and was dropped, the value will be null here
          // so we'll still need to use the default again.
          if (!propertyValue.getPropertyDefinition().isPersistent()) {
            this.initializePropertyWithDefaults(property);
          }
        }

        // Preprocessing runs on every value before the binding branch, so it also sees values that
        // are forwarded to a bound thing.
        if (!rawSet) {
          preprocessSetPropertyVTQ(property, propertyValue, withUpdate);
        }

        LocalPropertyBinding propertyBinding = cachedPropertyBindings.get(propertyName);
        if (!rawSet && propertyBinding != null) {
          Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
          if (boundThing != null) {
            // The bound thing gets a copy, so changing it for the password case never touches the
            // caller's value.
            VTQ newValue = propertyValue.clone();

            if (this.validateBaseTypeIsPasswordPrimitive(newValue)) {
              // Pass password values on to the bound thing as their encrypted string form
              StringPrimitive newValuePrimitive = new StringPrimitive(((PasswordPrimitive) newValue.getValue()).getEncryptedValue());
              newValue = newValue.clone();
              newValue.setValue(newValuePrimitive);
            }
            // The bound write always uses withUpdate true and deferNotifications false, whatever
            // the caller asked for. This Thing's own value is not set here.
            boundThing.setPropertyVTQ(propertyBinding.getSourceName(), newValue, true, false, bypassReadOnly, rawSet, forceOverwriteCurrentValue);
          } else {
            String message = "Thing [" + propertyBinding.getSourceThingName() + "] for bound property [" + propertyName + "] in " + this.getName() + " does not exist";
            _logger.error(message);
            throw new Exception(message);
          }
        } else {
          dataChangeEvent = internalSetPropertyVTQ(property, propertyValue, withUpdate, deferNotifications, forceOverwriteCurrentValue);
        }
      }
      return dataChangeEvent;
    } else {
      String message = "Attempt To Write Properties Failed - Thing Not Running";
      LogUtilities.logInstanceError(this.getName(), _logger, message);
      throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }
  }
  
  
  /*
   * Writes every value of each VTQList in pendingWrites, one at a time.
   */
  @Override
  public void setPropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
    // Every named property is checked for PropertyWrite before any value is written, so one denied
    // property fails the whole call with nothing changed.
    if (pendingWrites.size() > 0) {
      for (String propName : pendingWrites.keySet()) {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
      }
    }
    boolean forceOverwriteCurrentValue = false;

    for (String propertyName : pendingWrites.keySet()) {
      for (VTQ value : pendingWrites.get(propertyName)) {
        // This is a normal write: withUpdate is on and read-only properties are rejected. Values
        // are written in list order, so a failure leaves earlier ones applied.
        this.setPropertyVTQ(propertyName, value, true, false, false, false, forceOverwriteCurrentValue);
      }
    }
  }

  @Override
  @BrilabexExtensionApiMethod(since={6,6})
  public void setPropertyValue(String propertyName, IPrimitiveType newValue) throws Exception {

    boolean forceOverwriteCurrentValue = false;
    // This honours read-only, runs preprocessing and bindings, and returns no event.
    this.setPropertyVTQ(propertyName, new VTQ(newValue), true, false, false, false, forceOverwriteCurrentValue);
  }

  @BrilabexExtensionApiMethod(since={6,6})
  public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception {
    boolean forceOverwriteCurrentValue = false;
    // Read-only is always enforced here, and notifications are not deferred.
    return this.setPropertyVTQ(propertyName, newValue, withUpdate, false, false, false, forceOverwriteCurrentValue);
  }
  
  // Writes with update enabled.
  @BrilabexExtensionApiMethod(since={6,6})
  public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean deferNotifications, boolean bypassReadOnly, boolean bypassHooksAndBindings) throws Exception {
    boolean forceOverwriteCurrentValue = false;
    return this.setPropertyVTQ(propertyName, newValue, true, deferNotifications, bypassReadOnly, bypassHooksAndBindings, forceOverwriteCurrentValue);
  }

  public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean deferNotifications, boolean bypassReadOnly, boolean bypassHooksAndBindings, boolean forceOverwriteCurrentValue) throws Exception {
    // This differs from the private overload only in having no withUpdate argument, which is fixed
    // to true. Adding a boolean parameter to either one would make calls resolve to the other.
    return this.setPropertyVTQ(propertyName, newValue, true, deferNotifications, bypassReadOnly, bypassHooksAndBindings, forceOverwriteCurrentValue);
  }

  private QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate, boolean deferNotifications, boolean bypassReadOnly, boolean rawSet, boolean forceOverwriteCurrentValue) throws Exception {
    QueuedEvent dataChangeEvent = null;

    if (isRunning()) {
      // Checks run in this order: property exists (404), write permission, preprocessing, then
      // read-only (406). Preprocessing therefore runs even for a write that is then rejected as
      // read-only.
      ThingProperty property = getProperty(propertyName);
      if (property == null) {
        throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }

      this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(), true);

      if (!rawSet) {
        preprocessSetPropertyVTQ(property, newValue, withUpdate);
      }

      // check if readonly
      if (property.getPropertyDefinition().isReadOnly() && !bypassReadOnly) {
          throw new InvalidRequestException("Property [" + propertyName + "] in ["+this.getName()+"] is read only", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
      }
      
      // A bound property forwards the write to its source property and returns null. If the source
      // is also bound, the forward repeats down the chain.
      LocalPropertyBinding propertyBinding = PropertyBindingManager.getInstance().getPropertyBinding(this.getEntityReference(), propertyName);
      if (!rawSet && propertyBinding != null) {
        Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
        // A binding to a thing that cannot be found is an error, not a local write.
        if (boundThing == null) {
          String message = "Thing [" + propertyBinding.getSourceThingName() + "] for bound property [" + propertyName + "] in " + this.getName() + " does not exist";
          _logger.error(message);
          throw new Exception(message);
        }

        // Pass password values on to the bound thing as their encrypted string form
        if (this.validateBaseTypeIsPasswordPrimitive(newValue)) {
            // The bound thing receives the encrypted string form, not the PasswordPrimitive.
            // setValue is applied to the clone, so the caller's VTQ keeps its password value.
            StringPrimitive newValuePrimitive = new StringPrimitive(((PasswordPrimitive) newValue.getValue()).getEncryptedValue());
            newValue = newValue.clone();
            newValue.setValue(newValuePrimitive);
        }
        boundThing.setPropertyVTQ(propertyBinding.getSourceName(), newValue, true, false, bypassReadOnly, rawSet, forceOverwriteCurrentValue);
      } else {
        dataChangeEvent = internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications, forceOverwriteCurrentValue);
      }
      return dataChangeEvent;
    } else {
      String message = "Attempt To Write Property [" + propertyName + "] Failed - Thing Not Running";
      LogUtilities.logInstanceError(this.getName(), _logger, message);
      throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }
  }

  /**
   * Convenience Method for validating if the VTQ primitive Has a base type of BaseTypes.PASSWORD
   */
  private final boolean validateBaseTypeIsPasswordPrimitive(VTQ vtq) {
    // This returns false for a null VTQ, a null value or a null base type, so callers need no null
    // checks of their own.
    if (vtq != null && vtq.getValue() != null && vtq.getValue().getBaseType() != null && BaseTypes.PASSWORD.equals(vtq.getValue().getBaseType())) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns a ValueCollection with all local property values
   *
   * @return A ValueCollection with all local property values
   */
  @BrilabexExtensionApiMethod(since={6,6})
  public ValueCollection getPropertyValues() throws Exception {
    ValueCollection values = new ValueCollection();
    ThingPropertyCollection thingPropertyCollection = this.getProperties();

    ThingProperty property = null;
    // Properties the caller may not read are left out silently. Any other InvalidRequestException,
    // such as a demand-read failure, aborts the whole read.
    Iterator<String> it = thingPropertyCollection.keySet().iterator();
    while (it.hasNext()) {
      String name = it.next();
      try {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), true);
        property = thingPropertyCollection.get(name);
        checkDemandRead(property);
        // This returns a clone, so callers can change the result without changing the stored
        // value.
        values.put(name, property.getValue().clone());
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    return values;
  }

  /**
   * Returns a ValueCollection with select local property values
   *
   * @param propertyNames collection containing the names of all properties to be included
   * @return A ValueCollection with selected local property values
   */
  public ValueCollection getPropertyValues(Collection<String> propertyNames) throws Exception {
    // A null collection means all properties. An empty collection gives an empty result.
    if(propertyNames == null) {
      return getPropertyValues();
    }
    // Names are de-duplicated only for the cache prefetch. The loop below walks the original
    // collection, so a repeated name is read twice into the same key.
    Set<String> props = new HashSet<String>(propertyNames);
    Map<String,VTQ> propCacheValues = getPropertyValuesInCache(props);
    return getPropertyValuesWithPrefetch(propertyNames, propCacheValues);
  }

  /**
   * Returns a ValueCollection with select local property values
   *
   * @param propertyNames collection containing the names of all properties to be included
   * @param prefetchValues A map of property values that have been prefetched.
   * @return A ValueCollection with selected local property values
   */
  public ValueCollection getPropertyValuesWithPrefetch(Collection<String> propertyNames, Map<String,VTQ> prefetchValues) throws Exception {
    if(propertyNames == null) {
      return getPropertyValues();
    }
    ValueCollection values = new ValueCollection();
    for (String propName : propertyNames){
      try {
        // Unknown names are skipped without error here. The InfoTable variant throws 404 for them
        // instead.
        ThingProperty prop = getProperty(propName, prefetchValues);
        if(prop != null) {
          this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propName, ThreadLocalContext.getSecurityContext(), true);
          checkDemandRead(prop);
          values.put(propName, prop.getValue().clone());
        }
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    return values;
  }

  public InfoTable getNamedPropertyValuesAsInfoTable(HashSet<String> names) throws Exception {
    Map<String, VTQ> prefetchValues = getPropertyValuesInCache(names);
    return getNamedPropertyValuesAsInfoTableWithPrefetch(names, prefetchValues);
  }

  public InfoTable getNamedPropertyValuesAsInfoTableWithPrefetch(Set<String> names, Map<String, VTQ> prefetchValues) throws Exception {
    InfoTable it = new InfoTable();
    ValueCollection values = new ValueCollection();
    // A field is added only after all checks pass, so the field list and the row stay paired.
    // Unauthorized properties are missing from both.
    for (String propertyName : names){
      try {
        ThingProperty prop = getProperty(propertyName, prefetchValues);
        if(prop != null) {
          this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
          checkDemandRead(prop);
          it.addField(prop.getPropertyDefinition());
          values.put(propertyName, prop.getValue().clone());
        } else {
          // This NOT_FOUND is rethrown by the catch below because only UNAUTHORIZED is swallowed.
          // One unknown name fails the whole call.
          throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    // There is always exactly one row, even when no property could be read. In that case it is a
    // row with no fields.
    it.addRow(values);
    return it;
  }

  /**
   * Returns the local property values as an InfoTable
   *
   * @return the local property values as an InfoTable
   */
  @Override
  @BrilabexExtensionApiMethod(since={6,6})
  public InfoTable getPropertyValuesAsInfoTable() throws Exception {
    InfoTable it = new InfoTable();
    ValueCollection values = new ValueCollection();
    ThingPropertyCollection thingPropertyCollection = this.getProperties();

    // Every property is included except those the caller may not read. Fields are added only after
    // the checks pass, so each field has a value in the single row.
    Iterator<String> it2 = thingPropertyCollection.keySet().iterator();
    while (it2.hasNext()) {
      String name = it2.next();
      ThingProperty property = thingPropertyCollection.get(name);
      try {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), false);
        checkDemandRead(property);
        it.addField(property.getPropertyDefinition());
        values.put(name, property.getValue().clone());
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    it.addRow(values);
    return it;
  }

	public InfoTable getPropertyValuesAsVariantInfoTable() throws Exception {
		// One NamedVTQ row per readable property, unlike the VTQ methods below, which build a
		// single row with one INFOTABLE column per property.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NamedVTQ");
		ThingPropertyCollection thingPropertyCollection = getProperties();
		for (String name : thingPropertyCollection.keySet()) {
			ThingProperty property = thingPropertyCollection.get(name);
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
			ThingProperty property = thingPropertyCollection.get(name);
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
			ThingProperty property = thingPropertyCollection.get(name);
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

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "DisableThing", description = "Disable this thing", category = "Lifecycle")
	public void DisableThing() throws Exception {

		// Audit and history are written only on an actual state change. The flag is still applied
		// and persisted on every call, so calling this on an already disabled thing repeats the
		// write without a new audit record.
		if (isEnabled()) {
			ThingManager.auditThingEnabledChange(getName(), false);
			this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "DisableThing", DateTime.now());
		}
		changeEnabled(false);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "EnableThing", description = "Enable this thing", category = "Lifecycle")
	public void EnableThing() throws Exception {

		// Same rule as disabling: audit and history only when the state flips, persistence on
		// every call.
		if (!isEnabled()) {
			ThingManager.auditThingEnabledChange(getName(), true);
			this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "EnableThing", DateTime.now());
		}
		changeEnabled(true);
	}

	// The in-memory flag is set first, and the stored model is updated only for a thing that has
	// an ID. The value stored is read back through isEnabled() rather than taken from the
	// argument.
	private void changeEnabled(boolean enabled) throws Exception {
		setEnabled(enabled);
		if (hasID()) {
			// Persistence here stores only the enabled flag for this ID, not the whole entity.
			getEntityModelProvider().setEnabled(getID(), isEnabled());
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "IsEnabled", description = "Get Enabled Status", category = "Lifecycle")
	@BrilabexServiceResult(name = "enabled", description = "Enabled status", baseType = "BOOLEAN")
	public boolean IsEnabled() throws Exception {
		// Reads the field directly instead of going through isEnabled().
		return this._isEnabled;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RestartThing", description = "Restart this thing", category = "Lifecycle")
	public void RestartThing() throws Exception {
		// Restart goes through the same restart path used internally and adds no audit or history
		// entry.
		restart();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetIdentifier", description = "Get the identifier for a thing", category = "Identifier")
	@BrilabexServiceResult(name = "identifier", description = "Identifier", baseType = "STRING")
	public String GetIdentifier() {
		return getIdentifier();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetIdentifier", description = "Set the identifier for a thing", category = "Identifier")
	public void SetIdentifier(
			@BrilabexServiceParameter(name = "identifier", description = "Thing identifier for remote things", baseType = "STRING") String identifier)
					throws Exception {
		// A null identifier is ignored silently, with no error, no persistence and no history
		// entry. An empty string is not caught here and goes through the full update.
		if (identifier == null) {
			return;
		}

		// Kept both for re-indexing in the manager and for restoring state if any later step
		// throws.
		String oldIdentifier = this.getIdentifier();

		this.setIdentifier(identifier);
		/* Clear the cached effective identifier */
		this._effectiveIdentifier = null;
		// The manager is told the old identifier alongside this thing, whose identifier is already
		// the new one. The stored model is written only when the thing has an ID, meaning it
		// exists in storage. The history entry is written last, so it is recorded only if both
		// earlier steps succeed.
		try {
			ThingManager.getInstance().updateIdentifier(this, oldIdentifier);
			if (this.hasID()) {
				// The stored identifier is read back from this thing, so it is the value just set
				// above.
				this.getEntityModelProvider().setIdentifier(this.getID(), this.getIdentifier());
			}
			// The message embeds the new identifier as passed, not the effective identifier.
			this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetIdentifier : [%s]", identifier), DateTime.now());
			
		} catch (Exception eSet) {
			// Rollback restores the previous identifier in memory and re-seeds the cached
			// effective identifier with it. Any exception from the three steps above, including
			// the history entry, lands here and is rethrown to the caller.
			this.setIdentifier(oldIdentifier);
			this._effectiveIdentifier = oldIdentifier;

			throw eSet;
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocalPropertyBinding", description = "Get the property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:LocalPropertyBinding" })
	public InfoTable GetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		return ShapeHelper.GetLocalPropertyBinding(this, propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 7, 3 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetEffectiveLocalPropertyBinding", description = "Get the effective local property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:LocalPropertyBinding" })
	public InfoTable GetEffectiveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		return ShapeHelper.GetEffectiveLocalPropertyBinding(this, propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 7, 3 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetEffectiveLocalPropertyBindings", description = "Get the effective local property bindings", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:LocalPropertyBinding" })
	public InfoTable GetEffectiveLocalPropertyBindings() throws Exception {
		return ShapeHelper.GetEffectiveLocalPropertyBindings(this);
	}

	@BrilabexExtensionApiMethod(since = { 8, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetIncomingLocalPropertyBindings", description = "Get all things and their properties that have local bindings on this thing", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:IncomingLocalPropertyBinding" })
	public InfoTable GetIncomingLocalPropertyBindings() throws Exception {
		// Incoming bindings are those held by other things whose source is this thing.
		return this.getIncomingLocalPropertyBindings().toInfoTable();
	}

	@BrilabexExtensionApiMethod(since = { 8, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetIncomingLocalPropertyBinding", description = "Get incoming local bindings to this thing for the given property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:IncomingLocalPropertyBinding" })
	public InfoTable GetIncomingLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		// The same incoming bindings, filtered to those whose source is the given property.
		return this.getIncomingLocalPropertyBindings().toInfoTable(propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveLocalPropertyBinding", description = "Remove the local property binding for a property", category = "Bindings")
	public void RemoveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		
		//
		// If the binding is not held in memory, load it from the stored
		// thing so that it can be removed.
		//
		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		// A binding missing from memory is looked up in the stored thing, but only when this thing
		// has an ID. It is put back into the in-memory collection so the removal below has
		// something to remove. When neither place has it, the call fails before any change or
		// history entry.
		if (binding == null) {

			if (hasID()) {
				Thing dbThing = ThingManager.getInstance().handleReadEntity(this.getName());
				binding = dbThing.getLocalPropertyBinding(propertyName);
			}

			if (binding == null) {
				throw new Exception("Property [" + propertyName + "] was not bound on [" + this.getName() + "]");
			}

			_localPropertyBindingCollection.put(propertyName, binding);
		}

		ShapeHelper.RemoveLocalPropertyBinding(this, propertyName);
		// The history entry is written after the helper returns, so a failed removal leaves no
		// DELETE record.
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveLocalPropertyBinding : [%s]", propertyName), DateTime.now());
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 1, 0 })
	public void SetLocalPropertyBinding(String propertyName, String sourceThingName, String sourcePropertyName)
			throws Exception {
		// The pre-aspects overload forwards with null aspects.
		this.SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName, null);
	}
	
	@BrilabexExtensionApiMethod(since = { 8, 1, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetLocalPropertyBinding", description = "Set the property binding for a property", category = "Bindings")
	public void SetLocalPropertyBinding(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourceThingName", description = "Thing name to bind to", baseType = "STRING") String sourceThingName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
			@BrilabexServiceParameter(name = "aspects", description = "Aspects for the local binding", baseType = "JSON") JSONObject aspects)
					throws Exception {
		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		// The running state is passed so the helper can treat a live thing differently from a
		// stopped one.
		ShapeHelper.SetLocalPropertyBinding(this, propertyName, sourceThingName, sourcePropertyName, aspects, isRunning());

		//
		// Re-read the binding after it has been set, so the binding that is
		// now stored is the one activated.
		//
		binding = this.getLocalPropertyBinding(propertyName);
		activatePropertyBinding(binding);
		
		//Add to history
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetLocalPropertyBinding : [property: %s, sourceThing: %s, sourceProperty: %s]", propertyName, sourceThingName, sourcePropertyName), DateTime.now());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemotePropertyBinding", description = "Get the remote property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:RemotePropertyBinding" })
	public InfoTable GetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		// Returns the effective remote binding, whereas GetLocalPropertyBinding returns the local
		// binding through a separate helper than the effective one.
		return ShapeHelper.GetEffectiveRemotePropertyBinding(this, propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemotePropertyBinding", description = "Remove the remote property binding for a property", category = "Bindings")
	public void RemoveRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		RemotePropertyBinding binding = this.getRemotePropertyBinding(propertyName);
		// Unlike the local variant, a remote binding found in neither memory nor storage is not an
		// error. Removal, the post-commit event and the history entry all still happen.
		if (binding == null) {

			if (hasID()) {
				Thing dbThing = ThingManager.getInstance().handleReadEntity(this.getName());
				binding = dbThing.getRemotePropertyBinding(propertyName);
			}

			if (binding != null) {
				_remotePropertyBindingCollection.put(propertyName, binding);
			}
		}
		ShapeHelper.RemoveRemotePropertyBinding(this, propertyName);

		// Queue a property change event to be handled after commit
		QueuePostCommitEvent(EventType.PostCommitPropertyChange.toString());
		
		//Add to history
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveRemotePropertyBinding : [%s]", propertyName), DateTime.now());
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 0, 0 })
	public void SetRemotePropertyBinding(String propertyName, String sourcePropertyName, Integer timeout,
			String pushType, Double pushThreshold) throws Exception {
		// The older overload forwards with null aspects, cacheTime and foldType.
		this.SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold, null, null, null);
	}

	@BrilabexExtensionApiMethod(since = { 8, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemotePropertyBinding", description = "Set the remote property binding for a property", category = "Bindings")
	public void SetRemotePropertyBinding(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
			@BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
			@BrilabexServiceParameter(name = "pushThreshold", description = "Push threshold", baseType = "NUMBER") Double pushThreshold,
			@BrilabexServiceParameter(name = "aspects", description = "Aspects for the remote binding", baseType = "JSON") JSONObject aspects,
			@BrilabexServiceParameter(name = "cacheTime", description = "Property's cache time value at the server in milliseconds", baseType = "INTEGER") Integer cacheTime,
			@BrilabexServiceParameter(name = "foldType", description = "How a remote property's value should be handled by the server when a connection is lost", baseType = "STRING") String foldType)
			throws Exception {

		ShapeHelper.SetRemotePropertyBinding(this, propertyName, sourcePropertyName, timeout, pushType, pushThreshold, aspects,
				cacheTime, foldType, isRunning());
		
		// Queue a property change event to be handled after commit
		QueuePostCommitEvent(EventType.PostCommitPropertyChange.toString());

		//Add to history
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetRemotePropertyBinding: [property: %s, sourceProperty: %s]", propertyName, sourcePropertyName), DateTime.now());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteServiceBinding", description = "Get the remote service binding for a service", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Service binding", baseType = "INFOTABLE", aspects = {
			"dataShape:RemoteServiceBinding" })
	public InfoTable GetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects = {
			"isRequired:true" }) String serviceName) throws Exception {
		return ShapeHelper.GetRemoteServiceBinding(this, serviceName);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteServiceBinding", description = "Remove the remote service binding for a service", category = "Bindings")
	public void RemoveRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects = {
			"isRequired:true" }) String serviceName) throws Exception {
		ShapeHelper.RemoveRemoteServiceBinding(this, serviceName);
		
		//Add to history
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveRemoteServiceBinding : [%s]", serviceName), DateTime.now());
	}
	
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
			return new VTQ(BaseTypes.ConvertToPrimitive(rawValue, propertyDefinition.getBaseType()), timestamp, quality);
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

    // The typed getters share one pattern: fetch the value as the named base type, then cast it to
    // the matching Java type. If the stored object is not that Java type, the cast throws
    // ClassCastException rather than converting.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetDateTimePropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "DATETIME")
    public DateTime GetDateTimePropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        // The base type passed here and the cast target must stay paired; changing one without the
        // other breaks the cast.
        return (DateTime) getPropertyValue(propertyName, BaseTypes.DATETIME);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetStringPropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "STRING")
    public String GetStringPropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (String) getPropertyValue(propertyName, BaseTypes.STRING);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetVec2PropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "VEC2")
    public Vec2 GetVec2PropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (Vec2) getPropertyValue(propertyName, BaseTypes.VEC2);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetVec3PropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "VEC3")
    public Vec3 GetVec3PropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (Vec3) getPropertyValue(propertyName, BaseTypes.VEC3);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetVec4PropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "VEC4")
    public Vec4 GetVec4PropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (Vec4) getPropertyValue(propertyName, BaseTypes.VEC4);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetThingCodePropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "THINGCODE")
    public ThingCode GetThingCodePropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (ThingCode) getPropertyValue(propertyName, BaseTypes.THINGCODE);
    }

    // IMAGE values come back as a raw byte array, so callers receive the bytes themselves and not
    // an encoded string.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetImagePropertyValue", description = "Get the current property value", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property value", baseType = "IMAGE")
    public byte[] GetImagePropertyValue(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
    ) throws Exception {
        return (byte[]) getPropertyValue(propertyName, BaseTypes.IMAGE);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValues", description = "Get the current property values for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    public InfoTable GetPropertyValues() throws Exception {
        // Returns all current values as one row, with one field per property.
        return this.getPropertyValuesAsInfoTable();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValuesAsMultiRowTable", description = "Get the current property values for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    public InfoTable GetPropertyValuesAsMultiRowTable() throws Exception {
        // Multi-row variant of GetPropertyValues, built by a separate helper.
        return this.getPropertyValuesAsVariantInfoTable();
    }

    // Writes property values from the first row of the table. Any later rows are ignored.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetPropertyValues", description = "Get a subset of the current property values for this thing", category = "Properties")
    public void SetPropertyValues(
            @BrilabexServiceParameter(name = "values", description = "Property values", baseType = "INFOTABLE") InfoTable values
    ) throws Exception {
        // A null or empty table is a no-op and never throws.
        if(values != null && values.getRowCount() > 0) {
            ValueCollection actualValues = values.getFirstRow();
            // The existence check runs per name inside the loop. Properties visited before an
            // unknown name have already been written when the exception is thrown, and the order
            // follows the row's key set.
            for (String name : actualValues.keySet()) {
                if (!this.hasProperty(name)) {
                    // Unknown names are rejected with a not-found status rather than skipped.
                    throw new InvalidRequestException("Property [" + name + "] does not exist on Thing [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }
                IPrimitiveType value = actualValues.getPrimitive(name);
                // A null field leaves that property unchanged, so a null value cannot be written
                // through this service.
                if (value != null) {
                    setPropertyValue(name, value);
                }
            }
        }
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedPropertyValues", description = "Gets the current values of the specified properties.", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "A non-null InfoTable containing one row, where each field name corresponds to a property name specified in \"propertyNames\", and each field value is the current value of that corresponding property", baseType = "INFOTABLE")
    public InfoTable GetNamedPropertyValues(
            @BrilabexServiceParameter(name = "propertyNames", description = "An InfoTable, described by the \"EntityList\" DataShape, identifying the properties whose current values are to be returned", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
    ) throws Exception {
        // Names go into a set, so a name listed twice is queried once and the input order is not
        // kept.
        HashSet<String> names = new HashSet<>();
        // A null table yields an empty name set instead of an error.
        if(propertyNames != null) {
            for(ValueCollection row : propertyNames.getRows()) {
                // Each row is read by its "name" field, which matches the EntityList data shape
                // declared on the parameter.
                names.add(row.getStringValue("name"));
            }
        }
        return this.getNamedPropertyValuesAsInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedProperties", description = "Gets the current values of the specified properties.", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "A non-null InfoTable containing one row, where each field name corresponds to a property name specified in \"propertyNames\", and each field value is the current value of that corresponding property", baseType = "INFOTABLE")
    public InfoTable GetNamedProperties(
            @BrilabexServiceParameter(name = "propertyNames", description = "A JSON object containing an \"items\" key whose value is an array of property names whose current values are to be returned", baseType = "JSON") JSONObject propertyNames
    ) throws Exception {
        // Same contract as GetNamedPropertyValues, but the names come from a JSON array instead of
        // an InfoTable.
        HashSet<String> names = new HashSet<>();
        if(propertyNames != null) {
            // With org.json, a non-null object without an "items" array makes getJSONArray throw
            // JSONException. Only a null object falls back to the empty set.
            JSONArray jsonArray = propertyNames.getJSONArray("items");
            // Example: {"items":["a","b","a"]} gives nNames = 3 but a set of two names.
            int nNames = jsonArray.length();
            for(int i = 0; i < nNames; i++) {
                names.add(jsonArray.getString(i));
            }
        }
        return this.getNamedPropertyValuesAsInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    public InfoTable GetPropertyValuesVTQ() throws Exception {
        // Same as GetPropertyValues, but each property is reported as value, time and quality.
        return this.getPropertyValuesAsVTQInfoTable();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE", aspects = {"isMultiRow: false"})
    public InfoTable GetNamedPropertyValuesVTQ(
            @BrilabexServiceParameter(name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
    ) throws Exception {
        // Builds the name set the same way as GetNamedPropertyValues: a null table yields no names
        // and duplicates collapse.
        HashSet<String> names = new HashSet<>();
        if(propertyNames != null) {
            for(ValueCollection row : propertyNames.getRows()) {
                names.add(row.getStringValue("name"));
            }
        }
        return this.getNamedPropertyValuesAsVTQInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyValuesVTQA", description = "Get the current property values (VTQ) and the highest alert for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values VTQA", baseType = "INFOTABLE", aspects = {"isMultiRow: false"})
    public InfoTable GetPropertyValuesVTQA() throws Exception {
        // Adds the highest alert to the value, time and quality data for each property.
        return this.getPropertyValuesVTQAAsInfoTable();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNamedPropertyValuesVTQA", description = "Get a subset of the current property values (VTQ) and the highest alert for this thing", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values VTQA", baseType = "INFOTABLE", aspects = {"isMultiRow: false"})
    public InfoTable GetNamedPropertyValuesVTQA(
            @BrilabexServiceParameter(name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
    ) throws Exception {
        // The name set is built the same way as the other EntityList-based getters.
        HashSet<String> names = new HashSet<>();
        if(propertyNames != null) {
            for(ValueCollection row : propertyNames.getRows()) {
                names.add(row.getStringValue("name"));
            }
        }
        return this.getNamedPropertyValuesVTQAAsInfoTable(names);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "QueryAlertSummary", description = "Query the alert summary", category = "Alerts")
    @BrilabexServiceResult(name = "result", description = "Alert Summary", baseType = "INFOTABLE", aspects = {"dataShape:AlertSummary"})
    public InfoTable QueryAlertSummary(
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "onlyAcknowledged", description = "Show only acknowledged alerts", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
            @BrilabexServiceParameter(name = "onlyUnacknowledged", description = "Show only unacknowledged alerts", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems
    ) throws Exception {
        // Results are scoped to this thing by its name. The remaining arguments are passed through
        // unchanged, so any null flags or a null maxItems reach the summary manager as they are.
        return AlertSummaryManager.getInstance().queryThingEntries(maxItems, getName(), onlyAcknowledged, onlyUnacknowledged, query);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "QueryAlertHistory", description = "Query the alert history", category = "Alerts")
    @BrilabexServiceResult(name = "result", description = "Alert History", baseType = "INFOTABLE", aspects = {"dataShape:AlertHistory", "isStreamEntry:true"})
    public InfoTable QueryAlertHistory(
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems
    ) throws Exception {
        // A missing oldestFirst is treated as newest first. The other arguments, including null
        // dates and a null maxItems, are passed through unchanged.
        if(oldestFirst == null) oldestFirst = false;
        // This queries the shared alert history stream, filtered to this thing's name.
        return AlertHistoryManager.getInstance().getAlertHistoryStream().QueryStreamEntriesWithData(maxItems, getName(), null, null, startDate, endDate, oldestFirst, query);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AcknowledgeAllAlerts", description = "Acknowledge all active alerts", category = "Alerts")
    public void AcknowledgeAllAlerts(
            @BrilabexServiceParameter(name = "message", description = "Message (optional)", baseType = "STRING") String message
    ) throws Exception {
        // Acknowledges every active alert on this thing. The message is optional and is passed
        // through as given.
        acknowledgeAllAlerts(message);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AcknowledgeAlert", description = "Acknowledge an active alert", category = "Alerts")
    public void AcknowledgeAlert(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "message", description = "Message (optional)", baseType = "STRING") String message
    ) throws Exception {
        // Acknowledges the active alert on the named property, with the optional message passed
        // through as given.
        acknowledgeAlertByProperty(property, message);
    }    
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
	




	// Returns the watcher state of one alert. The result is an empty string when the alert is not
	// an Anomaly alert or when no Anomaly is registered for it.
	@BrilabexExtensionApiMethod(since={7,4})
	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAlertStatus", description="Get the Status of the given Alert",
	category="Alerts")
	@BrilabexServiceResult( name="result", description="Status of Alert", baseType="STRING")
	public String GetAlertStatus(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter( name="alertName", description="Alert name", baseType="STRING") String alertName) throws Exception {
				// An alert missing from the effective configuration is reported as
				// STATUS_FORBIDDEN, not as not-found. GetAnomalyAlertTrainingStatisticsForAlert
				// behaves the same way.
				if (hasEffectiveAlertDefinition(property, alertName)) {
					AlertDefinition alertDef = getEffectiveAlertConfiguration().getAlertDefinition(property, alertName);
				String state = "";
			if (AlertTypes.AlertType.Anomaly.equals(alertDef.getAlertType())) {
	    	// Anomalies are keyed by thing name, property and alert name. Renaming any of the
	    	// three will not find an existing watcher.
	    	Anomaly anomaly = AnomalyFactory.get(new ThingWatcherId(this.getName(), property, alertName));
	    	if (anomaly != null) {
	    	    state = anomaly.getThingWatcherState();
	    	}
			}
			return state;
				} else {
				throw new InvalidRequestException("Alert [" + alertName + "] on property [" + property + "] does not exist", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN );
			}
		}



	@BrilabexExtensionApiMethod(since={7,4})
	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAlertStatuses", description="Get the Statuses of the given Alerts",
    category="Alerts")
	@BrilabexServiceResult( name="result", description="Status of all Alerts on this Thing", baseType="INFOTABLE", aspects={"dataShape:AlertStatus"})
		public InfoTable GetAlertStatuses() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AlertStatus" );
		// The monitor is looked up once here and shared by every property, so the helper does not
		// repeat the lookup on each call.
		AnomalyMonitor monitor = (AnomalyMonitor)AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor();
			// Covers every instance property. A property with no alerts adds no rows, so the table
			// may be empty.
			for (PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
			getAlertStatusesForProperty(it, monitor, propertyDefinition.getName());
			}
		return it;
		}



	@BrilabexExtensionApiMethod(since={7,4})
	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAlertStatusesForProperty", description="Get the Statuses of the given Alerts",
      category="Alerts", aspects={"dataShape:AlertStatus"})
	@BrilabexServiceResult( name="result", description="Status of all Alerts on the Property", baseType="INFOTABLE")
		public InfoTable GetAlertStatusesForProperty(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property) throws Exception {
		// A blank property name is rejected with STATUS_NOT_FOUND before any table is built.
		if (StringUtilities.isBlank(property)) {
		throw new com.brilabex.common.exceptions.InvalidRequestException("No Property Name Provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AlertStatus" );
		// Passing null makes the helper look up the monitor itself.
		getAlertStatusesForProperty(it, null, property);
		return it;
	}



	// Appends one row per alert defined on the property, with columns property, alert and status.
	// The status is empty unless the alert is an Anomaly alert with a registered watcher. A
	// property with no alert collection adds nothing.
	private void getAlertStatusesForProperty(InfoTable it, AnomalyMonitor monitor, String property) {
		if (monitor == null) {
		monitor = (AnomalyMonitor)AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor();
		}
 		AlertDefinitionCollection alerts = getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(property);
		if (alerts != null) {
		for (Map.Entry<String, AlertDefinition> alertConfig : alerts.entrySet()) {
		String alertName = alertConfig.getValue().getName();
		String state = "";
			// Only Anomaly alerts have a watcher state. All other alert types still get a row,
			// with an empty status.
			if (AlertTypes.AlertType.Anomaly.equals(alertConfig.getValue().getAlertType())) {
		 	Anomaly anom = AnomalyFactory.get(new ThingWatcherId(getName(), property, alertName));
			if (anom != null) {
		state = anom.getThingWatcherState();
	}
	}
	ValueCollection vc = new ValueCollection();
	vc.put("property", new StringPrimitive(property) );
	vc.put("alert", new StringPrimitive(alertName) );
	vc.put("status", new StringPrimitive(state) );
	it.addRow(vc);
	}
	}
	}




  	@BrilabexExtensionApiMethod(since={8,0})
  	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAnomalyAlertTrainingStatisticsForAlert", description="Get Training Statistics for given Alert",
    category="Alerts")
  	@BrilabexServiceResult( name="result", description="Anomaly Alert Training Statistics for given Alert", baseType="INFOTABLE", aspects={"dataShape:AnomalyAlertTrainingStatistics"})
	public InfoTable GetAnomalyAlertTrainingStatisticsForAlert(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property,
		  @BrilabexServiceParameter( name="alertName", description="Alert name", baseType="STRING") String alertName) throws Exception {
  		// A non-Anomaly alert that exists returns an empty table rather than an error.
  		if (hasEffectiveAlertDefinition(property, alertName)) {
  			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AnomalyAlertTrainingStatistics" );
  			AlertDefinition alertDef = getEffectiveAlertConfiguration().getAlertDefinition(property, alertName);
  			if (AlertTypes.AlertType.Anomaly.equals(alertDef.getAlertType())) {
  				it.addRow(getAnomalyAlertTrainingStatisticsForAlert(alertName, property));
  			}
  			return it;
  		} else {
  			throw new InvalidRequestException("Alert [" + alertName + "] on property [" + property + "] does not exist", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN );
  		}
  	}



  	@BrilabexExtensionApiMethod(since={8,0})
  	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAllAnomalyAlertTrainingStatistics", description="Get All AnomalyAlert Training Statistics on this Thing",
    category="Alerts")
  	@BrilabexServiceResult( name="result", description="AnomalyAlert Training Statistics on this Thing", baseType="INFOTABLE", aspects={"dataShape:AnomalyAlertTrainingStatistics"})
  	public InfoTable GetAllAnomalyAlertTrainingStatistics() throws Exception {
  		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AnomalyAlertTrainingStatistics" );
  		// Gathers statistics for every instance property. Properties without Anomaly alerts add no
  		// rows.
  		for (PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
  			getAnomalyAlertTrainingStatisticsForProperty(it, propertyDefinition.getName());
  		}
  		return it;
  	}





  	@BrilabexExtensionApiMethod(since={8,0})
  	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAnomalyAlertTrainingStatisticsForProperty", description="Get AnomalyAlert Training Statistics for given Property",
    category="Alerts")
  	@BrilabexServiceResult( name="result", description="Training Statistics of all AnomalyAlerts on the Property", baseType="INFOTABLE", aspects={"dataShape:AnomalyAlertTrainingStatistics"})

  	public InfoTable GetAnomalyAlertTrainingStatisticsForProperty(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property) throws Exception {
  		// A blank property name is rejected with STATUS_NOT_FOUND, as in
  		// GetAlertStatusesForProperty.
  		if (StringUtilities.isBlank(property)) {
  			throw new com.brilabex.common.exceptions.InvalidRequestException("No Property Name Provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
  		}
  		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AnomalyAlertTrainingStatistics" );
  		getAnomalyAlertTrainingStatisticsForProperty(it, property);
  		return it;
  	}



  	// Adds a row only for Anomaly alerts. Other alert types on the property are skipped silently.
  	private void getAnomalyAlertTrainingStatisticsForProperty(InfoTable it, String propertyName) throws Exception {
  		AlertDefinitionCollection alerts = getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(propertyName);
  		if (alerts != null) {
  			for (Map.Entry<String, AlertDefinition> alertConfig : alerts.entrySet()) {
  				AlertDefinition alertDefinition = alertConfig.getValue();
  				if (AlertTypes.AlertType.Anomaly.equals(alertDefinition.getAlertType())) {
  					it.addRow(getAnomalyAlertTrainingStatisticsForAlert(alertDefinition.getName(), propertyName));
  				}
  			}
  		}
  	}



  	// Builds one statistics row for an alert. The result is null when the alert subsystem has no
  	// anomaly monitor. Each statistic is added only when it is non-null, so columns may be unset
  	// in the row.
  	private ValueCollection getAnomalyAlertTrainingStatisticsForAlert(String alertName, String propertyName) throws Exception {
  		ValueCollection vc = null;
  		AnomalyMonitor monitor = (AnomalyMonitor)AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor();
  		if (monitor != null) {
  			vc = new ValueCollection();
  			// Statistics are looked up by thing name, property and alert name, the same key used
  			// for Anomaly watchers.
  			AnomalyAlertTrainingStatistics trainingStatistics = monitor.getTrainingStatistics(this.getName(), propertyName, alertName);
  			vc.put("property", new StringPrimitive(propertyName) );
  			vc.put("alert", new StringPrimitive(alertName) );
  			DateTime startTime = trainingStatistics.getTrainingDataCollectionStartTime();
  			// A missing start or stop time leaves that column unset rather than storing a null
  			// datetime.
  			if(startTime != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_TRAINING_STARTTIME, new DatetimePrimitive(startTime));
  			}
  			DateTime stopTime = trainingStatistics.getTrainingDataCollectionStopTime();
  			if (stopTime != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_TRAINING_STOPTTIME, new DatetimePrimitive(stopTime));
  			}
  			// Cycle counts and correlation are boxed Doubles, where null means not available. They
  			// are added only when present.
  			Double trainingCycles = trainingStatistics.getNumberOfTrainingCycles();
  			if (trainingCycles != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_TRAINING_CYCLES, new NumberPrimitive(trainingCycles));
  			}  
  			Double validationCycles = trainingStatistics.getNumberOfValidationCycles();
  			if (validationCycles != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_VALIDATION_CYCLES, new NumberPrimitive(validationCycles));
  			}  
  			Double pearsons = trainingStatistics.getPearsonsCorrelation();
  			if (pearsons != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_PEARSONS_CORRELATION, new NumberPrimitive(pearsons));
  			}  
  			String watcherStatus = trainingStatistics.getWatcherStatus();		
  			if (watcherStatus != null) {
  				vc.put(AlertConstants.WATCHER_STATUS, new StringPrimitive(watcherStatus));
  			}	
  		}
  		return vc;
  	}







  	// Subscribes a service of this thing to an event on this thing or on another one. Every check
  	// runs before anything is stored, so a failed check leaves no subscription behind.
  	@BrilabexExtensionApiMethod(since={6,6})
  	@BrilabexServiceDefinition( isLocalOnly = true,
  	name="AddDynamicSubscription",
    description="Add a dynamic subscription",
    category="Subscriptions")
  	public void AddDynamicSubscription(
  			@BrilabexServiceParameter(
  			name="thingName", description="Thing name", baseType="THINGNAME") String thingName,
  			@BrilabexServiceParameter(
  			name="eventName", description="Event name", baseType="STRING") String eventName,
  			@BrilabexServiceParameter(
  			name="propertyName", description="Property name", baseType="STRING") String propertyName,
  			@BrilabexServiceParameter(
  			name="serviceName", description="Local service name", baseType="STRING") String serviceName) throws Exception {
  		Subscription subscription = new Subscription();
  		// The subscription is enabled at once and owned by this thing, even when its source is
  		// another thing.
  		subscription.setEnabled(true);
  		subscription.setOwner(new EntityReference(this));
  		Thing thing = this;
  		// An empty thingName, or this thing's own name, means subscribing to this thing's own
  		// events. Only a different name triggers the lookup and the visibility check.
  		if (StringUtilities.isNonEmpty(thingName) && !thingName.equals(this.getName())) {
  			thing = ThingUtilities.findThingDirect(thingName);
  			// An unknown source thing is a BAD_REQUEST, not a not-found.
  			if (thing == null) {
  				throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Thing [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
  			}  			
  			// The caller must have Visibility permission on the other thing. This check runs in
  			// the caller's security context, not as this thing.
  			thing.checkVisibilityAuthorization(PermissionTypes.Visibility, ThreadLocalContext.getSecurityContext(), true);
  		} else {
  			// Replaced so that the subscription source is never empty.
  			thingName = this.getName();
  		}
  		subscription.setSource(thingName);
  		// The property is checked against the source thing, not this thing. It is validated and
  		// recorded only for property events. For other events, or when propertyName is empty, the
  		// subscription covers the whole event.
  		if (PROPERTY_EVENTS.contains(eventName) && StringUtilities.isNonEmpty(propertyName)) {
  			if (!thing.hasPropertyDefinition(propertyName)) {
    				throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Property [" + propertyName + "] on [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
    			}		
    			subscription.setSourceProperty(propertyName);
    		}
    		// The event must exist on the source thing. A property event named with an empty
    		// propertyName passes here and subscribes without a property.
    		if (!thing.hasEventDefinition(eventName)) {
    			throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Event [" + eventName + "] on [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
    		}	
    		subscription.setEventName(eventName);
    		// The handling service must exist on this thing, the owner, because that is where it
    		// is invoked.
    		if (!hasServiceDefinition(serviceName)) {
    			throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Service [" + serviceName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
    		}	
    		addDynamicSubscriptionToStore(subscription, serviceName);
    	}
    
    
    
    	// Checks for an existing dynamic subscription with the same four arguments. Nothing is
    	// validated here, so an unknown thing or event simply gives no match.
    	@BrilabexExtensionApiMethod(since={8,5})
    	@BrilabexServiceDefinition( isLocalOnly = true,
    	  	name="IsDynamicSubscriptionCreated",
    	    description="Returns true if given dynamic subscription is present",
    	    category="Subscriptions")
    	@BrilabexServiceResult (
	              name = "result",
	              description = "True/false based on if given dynamic subscription exist or not",
	              baseType = "BOOLEAN"
	           )  	          
    	public boolean IsDynamicSubscriptionCreated(@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
    			@BrilabexServiceParameter( name = "eventName", description = "Event name", baseType = "STRING") String eventName,
    			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
    			@BrilabexServiceParameter( name = "serviceName", description = "Local service name", baseType = "STRING") String serviceName) throws Exception {
    		return isDynamicSubscriptionCreated(thingName, eventName, propertyName, serviceName);
    	}

    /**
     * Checks whether a dynamic subscription exists.
     *
     * @param thingName    ThingName
     * @param eventName    Event Name
     * @param propertyName Property Name (optional)
     * @param serviceName  Local service to execute on event.
     * @return true/false depending on if a subscription to the event exists
     */
    public boolean isDynamicSubscriptionCreated(String thingName, String eventName, String propertyName,
                                                String serviceName) {
        // This subscription is never stored. It is built only to derive the event descriptor in
        // the same way a real subscription would.
        Subscription subscription = new Subscription();
        subscription.setEnabled(true);
        subscription.setOwner(new EntityReference(this));
        // Only null falls back to this Thing's name. An empty string is used as given, whereas
        // RemoveDynamicSubscription treats empty and null alike.
        subscription.setSource(thingName != null ? thingName : getName());
        subscription.setEventName(eventName);
        if (PROPERTY_EVENTS.contains(eventName)) {
            // For non-property events the source property stays unset, so the descriptor matches
            // however propertyName was passed.
            subscription.setSourceProperty(propertyName);
        }
        String eventDescriptor = subscription.getEventDescriptor();
        EntityReference publisher = new EntityReference(subscription.getSource(), subscription.getSourceType());
        // The subscriber is this Thing, with serviceName as its handler and the dynamic flag set.
        // handleEvent relies on that flag to resolve the handler as a service on this Thing.
        SubscriberReference subscriber = new SubscriberReference(this.getName(),
                RelationshipTypes.BrilabexRelationshipTypes.Thing, serviceName, true);
        return ((IStoreCache.getInstance(ISubscriptionStoreCache.class))
                .getStore()).isEventSubscribedTo(publisher, subscriber, eventDescriptor);
    }

    /**
     * Removes a dynamic subscription, a programmatic subscription to an event on a Thing.
     *
     * @param thingName    ThingName
     * @param eventName    Event Name
     * @param propertyName Property Name (optional)
     * @param serviceName  Local service to execute on event.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveDynamicSubscription",
            description = "Remove a dynamic subscription", category = "Subscriptions")
    public void RemoveDynamicSubscription(@BrilabexServiceParameter(name = "thingName", description = "Thing name",
            baseType = "THINGNAME") String thingName,
                                          @BrilabexServiceParameter(name = "eventName", description = "Event name",
                                                  baseType = "STRING") String eventName,
                                          @BrilabexServiceParameter(name = "propertyName",
                                                  description = "Property name", baseType = "STRING")
                                                  String propertyName,
                                          @BrilabexServiceParameter(name = "serviceName",
                                                  description = "Local service name", baseType = "STRING")
                                                  String serviceName)
            throws Exception {
        Subscription subscription = new Subscription();
        Thing thing = this;
        subscription.setEnabled(true);
        subscription.setOwner(new EntityReference(this));
        // A null or empty thingName targets this Thing. Otherwise the named Thing must exist, or
        // the request is rejected as bad.
        if (StringUtilities.isNonEmpty(thingName)) {
            thing = ThingUtilities.findThingDirect(thingName);
            if (thing == null) {
                throw new InvalidRequestException("Validation Failure: Attempting To Remove A "
                        + "Dynamic Subscription To An Invalid Thing [" + thingName + "]",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        } else {
            thingName = getName();
        }
        subscription.setSource(thingName);
        // The property is validated only when a name is given, and it is checked on the target
        // Thing.
        if (StringUtilities.isNonEmpty(propertyName) && !thing.hasPropertyDefinition(propertyName)) {
            throw new InvalidRequestException("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid "
                    + "Property [" + propertyName + "] on [" + thingName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        // The event must be defined on the target Thing; a null eventName is passed through to
        // this check.
        if (!thing.hasEventDefinition(eventName)) {
            throw new InvalidRequestException("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Event ["
                    + eventName + "] on [" + thingName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        // The service is looked up on this Thing, not on the target, because the subscriber that
        // runs the handler is always this Thing.
        if (!this.hasServiceDefinition(serviceName)) {
            throw new InvalidRequestException("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Service ["
                    + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        subscription.setEventName(eventName);
        if (PROPERTY_EVENTS.contains(eventName)) {
            // Same descriptor rule as isDynamicSubscriptionCreated. The property is part of the
            // key only for property events, so removal matches what was created.
            subscription.setSourceProperty(propertyName);
        }
        ((IStoreCache.getInstance(ISubscriptionStoreCache.class))
                .getStore()).removeSubscription(new EntityReference(subscription.getSource(),
                RelationshipTypes.BrilabexRelationshipTypes.Thing),
                new SubscriberReference(this.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing,
                        serviceName, true),
                subscription.getEventDescriptor(), ContextType.NONE);
    }

    /**
     * Dispatches an event to the global SubscriptionStore.
     * The event is immediately dispatched to subscribers to the event.
     *
     * @param event the event to dispatch
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void dispatchEvent(BrilabexEvent event) {
        // Subscribers are notified only while the Thing is enabled and running. The audit entry
        // below is written either way.
        if (isEnabled() && isRunning()) {
            // Federation is notified before local subscribers fire. An exception from fireEvent
            // therefore does not prevent the federated notification.
            handleFederatedEvent(event);
            EntityReference ed = new EntityReference(this.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing);
            ((IStoreCache.getInstance(ISubscriptionStoreCache.class))
                    .getStore()).fireEvent(ed, setSecurityContext(event));
            notifyEventListeners(event);
        }
        dispatchAuditForEvent(event);
    }

    /**
     * Dispatches an event in the background.
     * Property events are published, post-commit events are handled after commit,
     * and other events are fired to the global SubscriptionStore.
     *
     * @param event the event to dispatch
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void dispatchBackgroundEvent(BrilabexEvent event) {
        // Property events, post-commit events and all others take separate paths. Only the last is
        // fired directly, and its errors are logged, not rethrown.
        if (isEnabled() && isRunning()) {
            if (event.isPropertyEvent()) {
                publishPropertyEvent(event);
            } else if (event.isPostCommitEvent()) {
                handlePostCommitEvent(event);
            } else {
                try {
                    EntityReference ed = new EntityReference(this.getName(),
                            RelationshipTypes.BrilabexRelationshipTypes.Thing);
                    ((IStoreCache
                            .getInstance(ISubscriptionStoreCache.class)).getStore())
                            .fireEvent(ed, setSecurityContext(event));
                    notifyEventListeners(event);
                } catch (Exception eExecute) {
                    _logger.error("Error executing local background event in " + getName() + " : " + eExecute.getMessage());
                }
            }
            // Here federation is notified after local handling, the reverse of dispatchEvent.
            handleFederatedEvent(event);
        }
        // As in dispatchEvent, auditing happens even when the Thing is disabled or stopped.
        dispatchAuditForEvent(event);
    }

    private void handleFederatedEvent(BrilabexEvent event) {
        // Only published Things forward events, and built-in events are never forwarded.
        if (isPublished() && !isBuiltInEvent(event.getEventName())) {
            FederationSubsystem.getSubsystemInstance().notifyEvent(event);
        }
    }

    private BrilabexEvent setSecurityContext(BrilabexEvent event) {
        // Fails fast on a null event rather than passing it to the subscription store.
        if (event == null) {
            throw new IllegalArgumentException("event is null.");
        }
        // A context already on the event is kept. Otherwise the current thread's context is used,
        // and if there is none the event runs with a super user context.
        if (event.getSecurityContext() == null) {
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (securityContext == null) {
                securityContext = SecurityContext.createSuperUserContext();
            }
            event.setSecurityContext(securityContext);
        }
        // The trace flag is always overwritten from the dispatching thread, even when the event
        // already carried a security context.
        event.setTraceActive(ThreadLocalContext.isTraceActive());
        return event;
    }

    /**
     * This method is internal.
     * Writes an audit entry for the event when its definition is auditable.
     *
     * @param event
     */
    private void dispatchAuditForEvent(BrilabexEvent event) {

        // A null event writes nothing. The definition is taken from the instance, so an event name
        // this Thing does not define is not audited.
        if (event != null) {
            EventDefinition def = getInstanceEventDefinition(event.getEventName());

            // The subsystem's allow check runs before the definition's own auditable flag. Both
            // must pass.
            if (def != null && AuditSubsystem
                    .isAuditEntryAllowed(def.getAuditCategoryLocalizationToken(), def.getAuditMessageLocalizationToken())) {
                try {

                    if (def.isAuditable()) {
                        //Now that we know we will be auditing let's go ahead and do it
                        AuditEntry entry = new AuditEntry(def.getAuditCategoryLocalizationToken(),
                                def.getAuditMessageLocalizationToken(), event.getEventData().getFirstRow());
                        entry.setEntityReference(new EntityReference(this));
                        AuditSubsystem.getSubsystemInstance().insertAudit(entry);
                    }

                } catch (Exception e) {
                    _logger.error("Error auditing event '{}' for Thing '{}'", event.getEventName(), getName(), e);
                }
            }

        }

    }

    @Override
    public void processEvent(BrilabexEvent event, SubscriberReference handler) throws Exception {

        // Unlike dispatching, which silently skips, processing a delivered event on a disabled or
        // stopped Thing fails with service unavailable. The enabled check runs first, so a Thing
        // that is both disabled and stopped reports "not enabled".
        if (!isEnabled()) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not enabled",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }
        if (!isRunning()) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not running",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }

        handleEvent(event, handler);
    }

    private void handleEvent(BrilabexEvent event, SubscriberReference subscriptionDefinitionOwner) throws Exception {

        _logger.debug("firing event: {} with subscriptionDefinitionOwner :[{}] ", event, subscriptionDefinitionOwner);
        // Subscribe permission on the event is checked against the current thread's security
        // context before any handler is resolved. A denial stops the subscription from running.
        checkRunTimeAuthorization(PermissionTypes.EventSubscribe, event.getEventName(),
                ThreadLocalContext.getSecurityContext(), true);

        IServiceHandler eventHandler;
        // Dynamic subscriptions name a service on this Thing, so invoke authorization is checked
        // in addition to the subscribe check above. Static subscriptions take the handler from the
        // template, the shape, or otherwise this Thing's instance shape.
        if (subscriptionDefinitionOwner.getIsDynamic()) {
            ServiceDefinition serviceDefinition = this
                    .getInstanceServiceDefinition(subscriptionDefinitionOwner.getHandler());
            SecurityUtilities.checkServiceInvokeAuthorization(this, serviceDefinition,
                    ThreadLocalContext.getSecurityContext(), true);
            eventHandler = this.getInstanceServiceHandler(serviceDefinition);
        } else {
            switch (subscriptionDefinitionOwner.getType()) {
                case ThingTemplate:
                    eventHandler = ((ThingTemplate)subscriptionDefinitionOwner.getReferenceDirect())
                            .getEventHandler(subscriptionDefinitionOwner.getHandler());
                    break;
                case ThingShape:
                    eventHandler = ((ThingShape)subscriptionDefinitionOwner.getReferenceDirect())
                            .getEventHandler(subscriptionDefinitionOwner.getHandler());
                    break;
                default:
                    eventHandler = this.getInstanceShape().getEventHandler(subscriptionDefinitionOwner.getHandler());
                    break;

            }

        }
        // A missing handler only logs a warning. The event is dropped for this subscriber and no
        // exception reaches the caller.
        if (!Objects.isNull(eventHandler)) {
            // Async handlers are handed off with the current security context and session, and
            // this call does not wait for them.
            if (eventHandler.getServiceDefinition().isAsync()) {
                AsyncHandler.executeNow(this, eventHandler, ThreadLocalContext.getSecurityContext(),
                        event.toValueCollection(), _logger, ThreadLocalContext.getSession(), getResourceProviderId());
            } else {
                eventHandler.processServiceWithMetrics(this, event.toValueCollection());
            }
        } else {
            _logger.warn("Event handler '{}' not found. Cannot execute Subscription.",
                    subscriptionDefinitionOwner.getHandler());
        }
    }


    /*************** Service Methods ***************/

    /**
     * Process a service request on this Thing instance
     * This runs the security check
     *
     * @param serviceName
     * @param params
     * @return
     * @throws Exception
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6}, canOverride = true, requiresSuper = true)
    public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {

        // lookup the service definition
        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        // An unknown service name yields not found before any authorization check is made.
        if (serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + getName()
                    + "] does not implement service [" + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // check execute authorization
        SecurityUtilities.checkServiceInvokeAuthorization(this, serviceDefinition,
                ThreadLocalContext.getSecurityContext(), true);

        return processServiceRequestDirect(serviceDefinition, params);
    }

    /**
     * Process an API service request on this Thing instance
     * This runs the security check
     *
     * @param serviceName
     * @param params
     * @return
     * @throws Exception
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6}, canOverride = true, requiresSuper = true)
    public InfoTable processAPIServiceRequest(String serviceName, ValueCollection params) throws Exception {

        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        if (serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + getName()
                    + "] does not implement service [" + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // check execute authorization
        SecurityUtilities.checkServiceInvokeAuthorization(this, serviceDefinition,
                ThreadLocalContext.getSecurityContext(), false);

        return processServiceRequestDirect(serviceDefinition, params);
    }

    /**
     * Processes a service request on this IServiceProvider instance
     * DO NOT RUN THE SECURITY CHECK
     *
     * @param serviceName
     * @param params
     * @return
     * @throws Exception
     */
    @Override
    public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception {

        // No authorization check is made here. Callers that need one go through
        // processServiceRequest or processAPIServiceRequest.
        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        if (serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + getName()
                    + "] does not implement service [" + serviceName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return processServiceRequestDirect(serviceDefinition, params);
    }

    /**
     * Processes a service request on this Thing instance DO NOT RUN THE SECURITY CHECK
     *
     * @param serviceDefinition definition of the service being processed
     * @param params            parameters to pass to the service
     * @return the resulting service InfoTable
     * @throws Exception
     */
    @Override
    public InfoTable processServiceRequestDirect(ServiceDefinition serviceDefinition, ValueCollection params)
            throws Exception {

        // Always-available and entity-editing services bypass both state checks, so they run on a
        // disabled or stopped Thing.
        if (!isEnabled() && !isAlwaysAvailableService(serviceDefinition.getName())
                && !isEntityEditingService(serviceDefinition.getName())) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not enabled",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }
        // Reached only when the Thing is enabled or the service is exempt, so "not running" is
        // reported only after the enabled check passes.
        if (!isRunning() && !isAlwaysAvailableService(serviceDefinition.getName())
                && !isEntityEditingService(serviceDefinition.getName())) {
            throw new InvalidRequestException("Thing [" + getName() + "] is not running",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }

        // A null params is replaced by an empty collection. A non-null one is filled with defaults
        // in place, so the caller's collection gains those entries.
        if (params == null) {
            params = new ValueCollection();
        }

        // add default parameters if not passed
        for (FieldDefinition parameter : serviceDefinition.getParameters().values()) {
            // Only absent keys get defaults. A key the caller supplied is never overwritten, and a
            // parameter with no default value stays absent.
            if (!params.containsKey(parameter.getName())) {
                IPrimitiveType defaultValue = parameter.getDefaultValue();
                if (defaultValue != null) {
                    params.put(parameter.getName(), defaultValue);
                }
            }
        }

        // Remote services are routed before any local handler lookup, and they receive the
        // defaults added above.
        if (isServiceRemote(serviceDefinition)) {
            return processRemoteService(this, serviceDefinition, params);
        }

        IServiceHandler handler = getInstanceServiceHandler(serviceDefinition);
        if (handler != null) {
            if (handler.getServiceDefinition().isAsync()) {
                AsyncHandler.executeNow(this, handler,
                        ThreadLocalContext.getSecurityContext(), params, _logger, ThreadLocalContext.getSession(),
                        getResourceProviderId());
                // Async services return an empty InfoTable at once. Their real result is never
                // returned to the caller.
                return new InfoTable();
            } else {
                return handler.processServiceWithMetrics(this, params);
            }
        }

        // A definition without a handler fails with a plain Exception rather than
        // InvalidRequestException.
        throw new Exception("No service handler defined for service "
                + serviceDefinition.getName() + " on thing [" + getName() + "]");
    }


    @BrilabexExtensionApiMethod(since = {6, 6}, canOverride = true, requiresSuper = true)
    public static boolean isAlwaysAvailableService(String name) {
        // Membership here lets a service run while the Thing is disabled or stopped; see
        // processServiceRequestDirect.
        return (ALWAYS_AVAILABLE_SERVICES.contains(name));
    }

    /**
     * Publishes the given property event to the subscription store.
     *
     * @param event the event to publish
     */
    public void publishPropertyEvent(BrilabexEvent event) {
        // The subscription reference is always typed as a Thing and keyed by name, whatever the
        // runtime entity type is.
        EntityReference ed = new EntityReference(getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing);
        IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore().fireEvent(ed, setSecurityContext(event));
        notifyEventListeners(event);
    }

    // The thing's events also go to the registered notification listeners (the /EventSubscriptions
    // websocket clients, file transfer).
    private void notifyEventListeners(BrilabexEvent event) {
        if (EventNotificationManager.hasSubscribers()) {
            EventNotificationManager.notifyListeners(event, new EventNotificationContext(this));
        }
    }

    // Entry point for externally requested events. Authorization runs before the invocable check,
    // so an unauthorized caller is refused before the event kind is considered.
    @Override
    public void fireAPIEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception {
        // authorize the event
        SecurityUtilities.checkEventInvokeAuthorization(this, eventDefinition.getName(), ThreadLocalContext.getSecurityContext(), false);
        if(!eventDefinition.isInvocable()) {
            throw new InvalidRequestException("Firing System Event [" + eventDefinition.getName() + "] in Thing: " + getName() + " is not permitted",
                    RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }
        // The event is always stamped with the current server time. Both checks above must pass
        // first, so even an authorized caller gets method-not-allowed for an event that is not
        // invocable.
        internalFireEvent(eventDefinition, new DateTime(), eventData);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void fireEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception {
        // Unlike fireAPIEvent, this path runs no authorization check and no invocable check. It
        // also passes the caller's timestamp through unchanged.
        internalFireEvent(eventDefinition, timestamp, eventData);
    }

    /**
     * Fires an event for this thing with the given eventData
     *
     * @param eventName name of the event to fire
     * @param timestamp timestamp for the event
     * @param eventData data to send for the event
     * @throws Exception
     */
    public void internalFireEvent(String eventName, DateTime timestamp, ValueCollection eventData) throws Exception {
        // Looks the name up among this instance's event definitions. An unknown name fails with a
        // plain Exception rather than an InvalidRequestException.
        EventDefinition eventDefinition = getInstanceEventDefinition(eventName);
        if(eventDefinition == null) {
            throw new Exception("Event [" + eventName + "] does not exist for thing " + getName());
        }
        this.internalFireEvent(eventDefinition, timestamp, eventData);
    }

    /**
     * Fires an event for this thing with the given eventData
     *
     * @param eventDefinition Event Definition of the event to fire
     * @param timestamp timestamp for the event
     * @param eventData data to send for the event
     * @throws Exception
     */
    private void internalFireEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception {

        // A disabled or stopped thing drops the event silently, with no exception. Callers cannot
        // tell whether anything was dispatched.
        if(!isEnabled() || !isRunning()) {
            return;
        }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(this.getName());
        event.setSourceType(this.getEntityType());
        event.setEventName(eventDefinition.getName());

        // A null timestamp leaves the event's own time as the event object set it.
        if(timestamp != null) {
            event.setEventTime(timestamp);
        }

        // An event whose definition has no data shape is dispatched with no event data at all.
        DataShapeDefinition dsd = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition);
        if(dsd != null) {
            InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(dsd);
            ValueCollection values = new ValueCollection();
            // When the event has a data shape, eventData must be non-null, because it is read for
            // every field.
            for(FieldDefinition field : dsd.getFields().values()) {
                // get the data out of the event
                if(eventData.containsKey(field.getName())) {
                    // Only fields declared in the data shape are copied, each converted to that
                    // field's base type. Keys in eventData that the shape does not declare are
                    // dropped. Declared fields missing from eventData are left out of the row.
                    values.put(field.getName(), BaseTypes.ConvertToPrimitive(eventData.get(field.getName()), field.getBaseType()));
                }
            }
            // The event data always carries exactly one row, even when no field matched.
            data.addRow(values);
            event.setEventData(data);
        }

        this.dispatchEvent(event);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetImplementedShapes", description = "Get the implemented thing shapes for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Implemented Shapes", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetImplementedShapes() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        for(EntityReference shape : this.getAllImplementedThingShapes()) {
            // A shape reference that no longer resolves aborts the whole call with an exception.
            // GetMashups instead skips references that do not resolve.
            ThingShape thingShape = (ThingShape) shape.getReferenceDirect();

            if(null == thingShape) {
                // The implemented thing shape is invalid - throw an exception
                throw new BrilabexRuntimeException(String.format("Invalid Implemented ThingShape %s for ThingTemplate %s", shape.getName(), getName()));
            }

            // convert the thing shape into a value collection
            ValueCollection values = thingShape.toEntityValueCollection();
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocallyImplementedShapes", description = "Get the locally implemented thing shapes for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Implemented Shapes", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetLocallyImplementedShapes() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // Rows come straight from the references without resolving them. A shape reference that no
        // longer resolves is still listed here and does not cause a failure.
        for(EntityReference shape : this.getImplementedThingShapes()) {
            // convert the shape reference into a value collection
            ValueCollection values = shape.toValueCollection();
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetMashups", description = "Get the mashups related to this thing", category = "Mashups")
    @BrilabexServiceResult(name = "result", description = "Mashups", baseType = "INFOTABLE", aspects = { "dataShape:MashupList" })
    public InfoTable GetMashups() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("MashupList");

        // add mashups based on direct references to this thing
        EntityReferenceCollection mashups = MashupUtilities.getMashups(this.getName(), this.getEntityType());

        // add all of the mashups from the template, if any
        if(getThingTemplate() != null) {
            // Mashups are gathered in order: direct references, then the template's, then each
            // implemented shape's.
            EntityReferenceCollection templateMashups = getThingTemplate().getMashups();
            // addUniqueMembers keeps a mashup reachable from several sources to a single row.
            mashups.addUniqueMembers(templateMashups);
        }

        // add all the mashups from the shapes

        for(ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            // Shape mashups are looked up by shape name with the ThingShape relationship type, not
            // through the shape object.
            EntityReferenceCollection shapeMashups = MashupUtilities.getMashups(thingShape.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
            mashups.addUniqueMembers(shapeMashups);
        }

        for(EntityReference mashupReference : mashups) {
            Mashup mashup = (Mashup) mashupReference.getReferenceDirect();

            // if mashup is null, then we found a reference to a deleted mashup - skip it
            if(mashup == null) {
                continue;
            }

            // convert the mashup into a value collection
            ValueCollection values = new ValueCollection();
            // Name and description come from the resolved mashup, so only mashups that still exist
            // reach the table.
            values.put("name", new StringPrimitive(mashup.getName()));
            values.put("description", new StringPrimitive(mashup.getDescription()));
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetThingTemplate", description = "Get the thing template for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Thing Template", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetThingTemplate() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // A thing with no template yields an empty table rather than an error.
        if(getThingTemplate() != null) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(getThingTemplate().getName()));
            values.put("description", new StringPrimitive(getThingTemplate().getDescription()));
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "ImplementsShape", description = "Check to see if a thing implements a particular thing shape", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Implements Shape", baseType = "BOOLEAN")
    public Boolean ImplementsShape(
            @BrilabexServiceParameter(name = "thingShapeName", description = "Thing shape name", baseType = "THINGSHAPENAME") String thingShapeName)
                    throws Exception {
        return implementsShape(thingShapeName);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "IsDerivedFromTemplate", description = "Check to see if a thing is derived from a particular thing template", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Is Derived From Template", baseType = "BOOLEAN")
    public Boolean IsDerivedFromTemplate(@BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName)
            throws Exception {
        // Delegates to the template, so the check covers the template's own inheritance chain and
        // not just its name.
        return getThingTemplate().isDerivedFromTemplate(thingTemplateName);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetPublished", description = "Set this as a published thing for federation", category = "Federation")
    public void SetPublished(@BrilabexServiceParameter(name = "publish", description = "Publish status (true/false)", baseType = "BOOLEAN") Boolean publish)
            throws Exception {
        // The in-memory flag is set first. It is written to the model provider only when the
        // entity has an ID. The change-history entry is recorded in both cases.
        this.setPublished(publish);

        if(hasID()) {
            // Entities without an ID keep the new publish state in memory only.
            this.getEntityModelProvider().setPublished(getID(), publish);
        }

        // The change history records the requested value, even when nothing was written to the
        // model provider.
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetPublished : [%s]", publish), DateTime.now());

    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPublished", description = "Get published thing for federation", category = "Federation")
    @BrilabexServiceResult(name = "result", description = "Publishing status for this thing", baseType = "BOOLEAN")
    public Boolean GetPublished() throws Exception {
        return this.isPublished();
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetDescription", description = "Overwrite/set the description for an entity", category = "Metadata")
    public void SetDescription(
            @BrilabexServiceParameter(name = "description", description = "Description for an entity", baseType = "STRING") String description)
                    throws Exception {
        super.SetDescription(description);

        // Description is a built-in, non-persistent property. Its cached value must be refreshed
        // here, or reads of the property would keep returning the old description.
        ThingProperty prop = internalGetProperty("description");
        // The value is read back from getDescription() rather than taken from the argument, so the
        // property mirrors whatever the superclass stored.
        prop.setVTQ(new VTQ((IPrimitiveType) new StringPrimitive(getDescription())));
        this.setPropertyValueInCache(prop.getPropertyDefinition(), prop);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetTags", description = "Overwrite/set the tags for an entity", category = "Metadata")
    public void SetTags(@BrilabexServiceParameter(name = "tags", description = "Tags for an entity", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags)
            throws Exception {
        super.SetTags(tags);

        ThingProperty prop = internalGetProperty("tags");
        // The property is rebuilt from getTags() after the superclass call, so it reflects the
        // stored tag set.
        prop.setVTQ(new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
        this.setPropertyValueInCache(prop.getPropertyDefinition(), prop);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AddTags", description = "Append additional tags to an entity", category = "Metadata")
    public void AddTags(@BrilabexServiceParameter(name = "tags", description = "Tags for an entity", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags)
            throws Exception {
        super.AddTags(tags);

        ThingProperty prop = internalGetProperty("tags");
        // After AddTags, getTags() returns the merged set, so the property shows all tags, not
        // just the ones added.
        prop.setVTQ(new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
        this.setPropertyValueInCache(prop.getPropertyDefinition(), prop);
    }

    /**
     * Method for fetching thing relationships for display by the connection clusters widget
     *
     * @return The thing connections for this thing with the following fields:<br>
     *         from STRING,<br>
     *         to STRING,<br>
     *         name STRING,<br>
     *         thingTemplate STRING,<br>
     *         avatar STRING
     */

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetThingRelationships", description = "Return a list of all the things referenced by this thing", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "Thing connections", baseType = "INFOTABLE", aspects = { "dataShape:ThingRelationship" })
    public InfoTable GetThingRelationships(@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "INTEGER") Integer maxDepth)
            throws Exception {

        // Null or 0 falls back to a depth of 10. A negative value stops the search at once, so
        // only the root row is returned.
        if(maxDepth == null || maxDepth == 0) {
            maxDepth = 10;
        }

        // root has no parent thing
        ValueCollection values = new ValueCollection();
        // The root row has empty "from" and "name" values because no parent property points to it.
        values.put("from", new StringPrimitive(""));
        values.put("to", new StringPrimitive(this.getName()));
        values.put("name", new StringPrimitive(""));
        values.put("thingTemplate", new StringPrimitive(getThingTemplateName()));
        values.put("avatar", new StringPrimitive(this.GetAvatarURL()));

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ThingRelationship");
        it.addRow(values);
        ThingManager thingManager = ThingManager.getInstance();

        // The search starts at depth 0 with the root already added, so maxDepth 1 adds only the
        // things this thing references directly.
        loadThingRelationships(thingManager, this, 0, maxDepth, it);
        return it;
    }

    // Walks THINGNAME properties depth-first and adds one row per resolved reference. The depth
    // check is the only thing that ends recursion. With maxDepth 2 the table holds the root, its
    // children and its grandchildren, and recursion stops at depth 2.
    private void loadThingRelationships(ThingManager thingManager, Thing thing, int depth, int maxDepth, InfoTable it) {
        /*
         * create a row of data for this connection row should consist of: from - name of parent THING to - name of child
         * THING name - name of element in parent thing property that points to child thing base - name of thing template
         * driving this thing avatar - name of the avatar OR to be used for the thing
         */

        // stop once the maximum search depth is reached
        if(depth >= maxDepth) {
            return;
        }

        // Only properties whose base type is THINGNAME are followed. All other properties are
        // ignored.
        for(ThingProperty property : thing.getProperties().values()) {
            // find the properties referencing other things

            if(property.getPropertyDefinition().getBaseType() == BaseTypes.THINGNAME) {
                // add row
                String thingName = property.getValue().getStringValue();
                // A name that does not resolve to a thing adds no row, and that branch is not
                // searched further.
                Thing childThing = thingManager.getEntity(thingName);
                if(childThing != null) {
                    ValueCollection values = new ValueCollection();
                    values.put("from", new StringPrimitive(thing.getName()));
                    values.put("to", new StringPrimitive(childThing.getName()));
                    // "name" is the parent's property that holds the reference. It lets one parent
                    // show several links to the same child under different property names.
                    values.put("name", new StringPrimitive(property.getPropertyDefinition().getName()));
                    values.put("thingTemplate", new StringPrimitive(childThing.getThingTemplateName()));
                    values.put("avatar", new StringPrimitive(childThing.GetAvatarURL()));
                    it.addRow(values);
                    // Nothing records which things were already visited. A reference cycle such as
                    // A -> B -> A keeps adding rows until the depth limit. A thing reachable by
                    // several paths appears once per path.
                    loadThingRelationships(thingManager, childThing, depth + 1, maxDepth, it);
                }
            }
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNetworks", description = "Get the networks associated with a thing", category = "Networks")
    @BrilabexServiceResult(name = "networks", description = "Networks", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetNetworks() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // get all the networks associated with this thing
        EntityReferenceCollection networks = NetworkUtilities.getNetworks(this.getName());

        // Rows use the name and description held on each reference. The network entities
        // themselves are not loaded.
        for(EntityReference networkReference : networks) {

            // convert the network into a value collection
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(networkReference.getName()));
            values.put("description", new StringPrimitive(networkReference.getDescription()));
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }
	// Checks whether this thing is in the named network. It is local only, so it is not exposed as
	// a remote service.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(isLocalOnly = true, name = "IsInNetwork", description = "Check to see if a thing is in a specific network", category = "Networks")
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "BOOLEAN")
	public Boolean IsInNetwork(@BrilabexServiceParameter(name = "network", description = "Network name", baseType = "STRING") String network) throws Exception
	{
		// The check uses only this thing's name, so the answer depends on the name and not on any
		// state held by this instance.
		return NetworkUtilities.isInNetwork(this.getName(), network);
	}
	
	// The result reflects the current time stored on each property, not the logged history.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(isLocalOnly = true, name = "HavePropertiesChangedSince", description = "Has any property changed since a given time", category = "Properties")
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "BOOLEAN")
	public Boolean HavePropertiesChangedSince(@BrilabexServiceParameter(name = "timestamp", description = "Timestamp to compare", baseType = "DATETIME") DateTime timestamp) throws Exception
	{
		// Checks whether any property of this thing changed strictly after the given time.
		for(ThingProperty property: this.getProperties().values())
		{
			// The comparison is strict, so a property whose time equals the timestamp does not
			// count as changed. Joda treats a null timestamp as the current time, so null is true
			// only when some property time lies in the future.
			if(property.getTime().isAfter(timestamp))
			{
				// The loop stops at the first property that changed after the timestamp. The order
				// in which properties are visited does not affect the result.
				return true;
			}
		}
		// A thing with no properties, or with none newer than the timestamp, gives false.
		return false;
	}
	
	// Purges value stream entries for one named property of this thing.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "PurgePropertyHistory", description = "Purge stream entries for a specified date range", category = "Maintenance")
	public void PurgePropertyHistory(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
									 @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
									 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
									 @BrilabexServiceParameter(name = "immediate", description = "Delete immediately", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean immediate ) 
     throws Exception 
	{
		// Purges the history of one property between the two dates. The immediate flag is passed
		// on as given, and its declared default is false.
		getValueStream().purgeBetween(this.getName(), propertyName, startDate, endDate, immediate);
	}
	
	// Purges value stream entries for every logged property of this thing.
	@BrilabexExtensionApiMethod(since={7,2})
	@BrilabexServiceDefinition(name = "PurgeAllPropertyHistory", description = "Purge all value stream entries for a specified date range", category = "Maintenance")
	public void PurgeAllPropertyHistory(@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
									 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception 
	{
		// The logged property table supplies the names to purge.
		InfoTable loggedPropertyTable = this.GetLoggedProperties(null);
		// The name and the value stream are fetched once and reused for every row.
		String thingName = this.getName();
		IValueStream valueStreamThing = this.getValueStream();
		// Only properties listed by GetLoggedProperties are purged, each read from its "name"
		// column. Every purge passes true for immediate, unlike PurgePropertyHistory, which passes
		// the caller's flag on.
		for(ValueCollection valueCollection : loggedPropertyTable.getRows())
			valueStreamThing.purgeBetween(thingName, valueCollection.get("name").getStringValue(), startDate, endDate, true);
					
	}
	
	// Purges value stream entries only for the properties listed in the given table.
	@BrilabexExtensionApiMethod(since={7,2})
	@BrilabexServiceDefinition(name = "PurgeSelectedPropertyHistory", description = "Purge all value stream entries for a specified date range for a given list of properties", category = "Maintenance")
	public void PurgeSelectedPropertyHistory(@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
											 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
											 @BrilabexServiceParameter(name = "propertiesToPurge", description = "Properties to purge", baseType = "INFOTABLE", aspects={"dataShape:PropertyList"}) InfoTable propertiesToPurge) throws Exception 
    {
		// A null table returns before the value stream is fetched, so nothing is purged and no
		// error is raised.
		if (propertiesToPurge == null ) return;
		IValueStream valueStreamThing = this.getValueStream();
		// Rows here are read from the "propertyName" column of the PropertyList shape, not from
		// "name" as in PurgeAllPropertyHistory. Each row is purged with immediate set to true, and
		// an empty table purges nothing.
		for(ValueCollection valueCollection : propertiesToPurge.getRows())
			valueStreamThing.purgeBetween(this.getName(), valueCollection.get("propertyName").getStringValue(), startDate, endDate, true);
	} 

	// Queries all query properties of this thing and records timing and row count under
	// "QueryPropertyHistory".
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryPropertyHistory", description = "Queries the value stream entries for logged property value along with filter and sort criteria and normalizes the data set to display result for a given time range", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE")
	public InfoTable QueryPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
										  @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
										  @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
										  @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
										  @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// The timer starts before the property collection is built, so that lookup is counted in
		// the metric.
		long timer = System.currentTimeMillis();
		PropertyDefinitionCollection propertyDefinitions = this.getQueryPropertyDefinitionCollection();
		// The untyped history queries pass a null base type and true. The typed variants below
		// pass their own BaseTypes value and false. Keep each pair matched to the service's
		// declared result shape.
		InfoTable result = doQueryPropertyHistory(maxItems, propertyDefinitions, startDate, endDate, oldestFirst, query, null, true);
		// The metric is recorded only after the query returns, so a query that throws adds
		// nothing. The elapsed time covers the property collection lookup as well as the query.
		// For example, a 40 ms query that returns 120 rows adds 40 ms and 120 rows under
		// "QueryPropertyHistory".
		ThingManager.getInstance().incrementMetricValues("QueryPropertyHistory", System.currentTimeMillis() - timer, result.getRowCount().longValue());
		return result;
	}
	
	// Queries only the properties named in the given table. Timing and row count are recorded
	// under "QueryNamedPropertyHistory".
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryNamedPropertyHistory", description = "Queries the value stream entries for specified logged property value along with filter and sort criteria and normalizes the data set to display result for a given time range", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE")
	public InfoTable QueryNamedPropertyHistory(@BrilabexServiceParameter(name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames, 
											   @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
											   @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
											   @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
											   @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
											   @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		long timer = System.currentTimeMillis();
		// The property list comes from the EntityList table rather than from all query properties.
		// Apart from that, timing and metrics match QueryPropertyHistory under the
		// "QueryNamedPropertyHistory" key.
		InfoTable result = doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyNames), startDate, endDate, oldestFirst, query, null, true);
		ThingManager.getInstance().incrementMetricValues("QueryNamedPropertyHistory", System.currentTimeMillis() - timer, result.getRowCount().longValue());
		return result;
    }
	
	// Queries the history of one named property and returns an IntegerValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryIntegerPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:IntegerValueStream"})
	public InfoTable QueryIntegerPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												 @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												 @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												 @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												 @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// The typed single-property queries record no metric. INTEGER here matches the
		// IntegerValueStream result shape declared above.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.INTEGER, false);
    }
	
	// Queries the history of one named property and returns a LongValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryLongPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:LongValueStream"})
	public InfoTable QueryLongPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
											  @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
											  @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
											  @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
											  @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
											  @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    { 
		// LONG matches the LongValueStream result shape. Like the other typed queries, this
		// records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.LONG, false);
    }
	
	// Queries the history of one named property and returns a NumberValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryNumberPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:NumberValueStream"})
	public InfoTable QueryNumberPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// NUMBER matches the NumberValueStream result shape. Like the other typed queries, this
		// records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.NUMBER, false);
    }
	
	// Queries the history of one named property and returns a BooleanValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})

	@BrilabexServiceDefinition(name = "QueryBooleanPropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:BooleanValueStream"})
	public InfoTable QueryBooleanPropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												 @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												 @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												 @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												 @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												 @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// BOOLEAN matches the BooleanValueStream result shape. Like the other typed queries, this
		// records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.BOOLEAN, false);
    }
	
	// Queries the history of one named property and returns a DateTimeValueStream table.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "QueryDateTimePropertyHistory", description = "Query stream entries, along with filter and sort criteria", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects={"dataShape:DateTimeValueStream"})
	public InfoTable QueryDateTimePropertyHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems, 
												  @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName, 
												  @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate, 
												  @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate, 
												  @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst, 
												  @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
		// DATETIME matches the DateTimeValueStream result shape. Like the other typed queries,
		// this records no metric.
		return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(propertyName), startDate, endDate, oldestFirst, query, BaseTypes.DATETIME, false);
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryInfoTablePropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:InfoTableValueStream"
    )
    public InfoTable QueryInfoTablePropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            )Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            )String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME"
            )DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME"
            )DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            )Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY"
            )JSONObject query,
            @BrilabexServiceParameter(
            		name = "flatten",
            		description = "Flatten the result",
            		baseType = "BOOLEAN",
            		aspects = "defaultValue:false"
            )Boolean flatten
            )throws Exception {
    	if( flatten ) {
    		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(name);
			if (propertyDefinition == null) {
				throw new InvalidRequestException("Property [" + name + "] not found in [" + this.getName() + "]",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			propertyDefinition = propertyDefinition.clone();
			setPropertyDataShapeDefinition(propertyDefinition);
			PropertyDefinitionCollection propertyDefinitionCollection = new PropertyDefinitionCollection();
			propertyDefinitionCollection.put(propertyDefinition.getName(), propertyDefinition);
			return doQueryPropertyHistory(maxItems, propertyDefinitionCollection, startDate, endDate, oldestFirst, query, null, true);
		} else {
			return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.INFOTABLE, false);
		}
		
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryLocationPropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:LocationValueStream"
    )
    public InfoTable QueryLocationPropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            )Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            )String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME"
            )DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME"
            )DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            )Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY"
            )JSONObject query
            )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.LOCATION, false);
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryStringPropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:StringValueStream"
    )
    public InfoTable QueryStringPropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            ) Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            ) String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME"
            ) DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME"
            ) DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            ) Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY"
            ) JSONObject query
    ) throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.STRING, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryVec2PropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:Vec2DataShape")
    public InfoTable QueryVec2PropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.VEC2, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryVec3PropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:Vec3DataShape")
    public InfoTable QueryVec3PropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.VEC3, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryVec4PropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:Vec4DataShape")
    public InfoTable QueryVec4PropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.VEC4, false);
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @BrilabexServiceDefinition(
            name = "QueryThingCodePropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:ThingCodeDataShape")
    public InfoTable QueryThingCodePropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500")
            Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING")
            String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME")
            DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME")
            DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN")
            Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY")
            JSONObject query
    )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.THINGCODE, false);
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            name = "QueryImagePropertyHistory",
            description = "Query stream entries, along with filter and sort criteria",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Table entries",
            baseType = "INFOTABLE",
            aspects = "dataShape:ImageValueStream"
    )
    public InfoTable QueryImagePropertyHistory(
            @BrilabexServiceParameter(
                    name = "maxItems",
                    description = "Maximum number of items to return",
                    baseType = "NUMBER",
                    aspects = "defaultValue:500"
            )Double maxItems,
            @BrilabexServiceParameter(
                    name = "propertyName",
                    description = "Property name",
                    baseType = "STRING"
            )String name,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Start time",
                    baseType = "DATETIME"
            )DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "End time",
                    baseType = "DATETIME"
            )DateTime endDate,
            @BrilabexServiceParameter(
                    name = "oldestFirst",
                    description = "Search/sort from oldest to newest",
                    baseType = "BOOLEAN"
            )Boolean oldestFirst,
            @BrilabexServiceParameter(
                    name = "query",
                    description = "Query definition",
                    baseType = "QUERY"
            )JSONObject query
            )throws Exception {
        return doQueryPropertyHistory(maxItems, getQueryPropertyDefinitionCollection(name), startDate, endDate, oldestFirst, query, BaseTypes.IMAGE, false);
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "WritePropertiesToStream",
            description = "Store properties of this thing to a stream",
            category = "Data"
    )
    public void WritePropertiesToStream(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "Stream name",
                    baseType = "THINGNAME",
                    aspects = "thingTemplate:Stream"
            )String name,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:DataTags"
            )TagCollection tags
            )throws Exception {

        try{
            Thing thing = ThingUtilities.findThing(name);

            if(thing == null)
                throw new Exception("Stream [" + name + "] does not exist");

            if(!(thing instanceof IStream))
                throw new Exception("Thing [" + name + "] is not a stream");

            IStream stream = (IStream)thing;
            DataShapeDefinition dataShape = stream.getDataShape();

            ValueCollection values = new ValueCollection();
            for(FieldDefinition field : dataShape.getFields().values()) {
                ThingProperty prop = this.internalGetProperty(field.getName());
                if(prop != null) {
                    values.put(field.getName(), prop.getValue());
                }
            }

            stream.addStreamEntry(DateTime.now(), new Location(), getName(), null, tags, values);
        }
        catch(Exception ex) {
            _logger.error("WritePropertiesToStream: " + ex.getMessage());
            throw ex;
        }
    }

    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetThingSummaryInformation",
            description = "Get thing summary information",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "Summary",
            description = "Thing summary information",
            baseType = "INFOTABLE",
            aspects = "dataShape:Thing"
    )
    public InfoTable GetThingSummaryInformation()throws Exception {
        return toInfoTable();
    }

    @Override
    public DateTime GetAvatarDate() throws Exception {
        // first, try to get the avatar from this resource
        byte[] content = getAvatarContent();

        // if not available, use the thing template avatar
        if (content.length == 0) {
            return getThingTemplate().GetAvatarDate();
        }

        return getLastModifiedDate();
    }

    @Override
    @BrilabexExtensionApiMethod(since={6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetAvatar",
            description = "Get avatar image",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "Avatar",
            description = "Entity avatar",
            baseType = "IMAGE"
    )
    public ImagePrimitive GetAvatar() throws Exception {
        // first, try to get the avatar from this resource
        byte[] content = getAvatarContent();

        // if not available, use the thing template avatar
        if (content.length == 0) {
            return getThingTemplate().GetAvatar();
        }

        return new ImagePrimitive(content);
    }
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetHomeMashup", description = "Get home mashup", category = "Mashups")
    @BrilabexServiceResult(name = "HomeMashup", description = "Home mashup", baseType = "MASHUPNAME")
    public String GetHomeMashup()
    {
        // The thing's own home mashup wins over the template's.
        String homeMashup = this.getHomeMashup();

        // Fall back to the thing template's home mashup
        if (StringUtilities.isNullOrEmpty(homeMashup))
        {
            homeMashup = this.getThingTemplate().getHomeMashup();
            if (StringUtilities.isNullOrEmpty(homeMashup))
            {
                // Guarantees the result is never null. An empty string means neither the thing nor
                // its template names a home mashup.
                homeMashup = "";
            }
        }

        return homeMashup;
    }

	@Override
	public ValueCollection toValueCollection()
	{
		// Extends the root entity fields. The keys added here match the columns expected by the
		// "Thing" data shape used in toInfoTable.
		ValueCollection values = super.toValueCollection();
		values.put("thingTemplate", new StringPrimitive(this.getThingTemplate().getName()));
        values.put("valueStream", new StringPrimitive(this.getValueStreamName()));
        values.put("enabled", new BooleanPrimitive(this.isEnabled()));

        try
        {
            // If reading the implemented shapes throws, this key is left out, and the other values
            // are still returned.
            values.put("implementedShapes", new InfoTablePrimitive(GetImplementedShapes()));
        }
        catch (Exception e) {}
		
		return values;
	}

	@Override
	public InfoTable toInfoTable()
	{
		
		try
		{
			// Any failure here, including a missing "Thing" data shape, makes this method return
			// null, so callers must check for it.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("Thing");
			it.addRow(toValueCollection());
			return it;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public static CompletableFuture<Thing> fromXML(Element element, SerializationOptions options)
	{
		final Thing entity = new Thing();

		// Only the first ThingShape child is read as the shape implementation.
		Element elementShapeImpl = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());

		CompletableFuture<ThingShapeImplementation> implFuture;
		if (elementShapeImpl != null) {
			implFuture = ThingShapeImplementation.fromXML(elementShapeImpl, options);
		} else {
			implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
		}

		// Both branches end in a future, so this continuation always runs. A missing ThingShape
		// element gives an empty implementation rather than skipping the rest of the read.
		return implFuture.thenApply((thingShape) -> {
			try {
				// Must run first, because the audit tokens below take the thing's name from
				// entity.getName(), and that name is only set once the root entity fields are
				// read.
				entity.readRootEntityFromXML(element, options);

				// DOM getAttribute returns an empty string, not null, when the attribute is
				// absent, so a missing template name arrives here as "".
				String thingTemplateName = element.getAttribute("thingTemplate");
				String thingPackageName = "";

				// Published state is read before the template check and does not depend on it.
				entity.setPublished(StringUtilities.parseBoolean( element.getAttribute("published") ));

				if (StringUtilities.isNullOrEmpty(thingTemplateName))
				{
					thingTemplateName = "";
					thingPackageName = element.getAttribute("thingPackage");

					if (StringUtilities.isNullOrEmpty(thingPackageName))
					{
						thingPackageName = "";
					}
				}

				EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
				Element eImplementedShapes = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.ImplementedShapes.name());
				if (eImplementedShapes != null)
				{
					ArrayList<Element> nlImplementedShapes = XMLUtilities.getChildElementsByTagName(eImplementedShapes,
							BrilabexRelationshipTypes.ImplementedShape.name());

					// Shapes are added in document order. Each reference defaults its type to
					// ThingShape when the element does not give one.
					for (int i=0; i<nlImplementedShapes.size(); i++)
					{
						Element eShape = nlImplementedShapes.get(i);

						// Each reference's type defaults to ThingShape when the element itself
						// does not set one.
						EntityReference implementedShape = EntityReference.fromXMLWithDefault(eShape,
								BrilabexRelationshipTypes.ThingShape);
						implementedShapes.addMember(implementedShape);
					}
				}

				// Add specific audit description key/values for Thing Events in case audit is triggered
				thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(Thing.class, entity.getName());

				LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
				Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.PropertyBindings.name());
				if (eLocalPropertyBindings != null)
				{
					localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings, options);
				}

				// Legacy remote bindings can sit inside the PropertyBindings element. They are
				// read from the same element as the local bindings.
				RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
				if (eLocalPropertyBindings != null)
				{
					oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);
				}

				RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
				Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.RemotePropertyBindings.name());
				if (eRemotePropertyBindings != null)
				{
					remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings, options);
				}

				// Runs after the RemotePropertyBindings element is read, so the legacy entries are
				// merged into that set, not replaced by it.
				remotePropertyBindings.putAll(oldRemotePropertyBindings);

				RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
				Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.RemoteServiceBindings.name());
				if (eRemoteServiceBindings != null)
				{
					remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);
				}

				RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
				Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.RemoteEventBindings.name());
				if (eRemoteEventBindings != null)
				{
					remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);
				}

				AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
				Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.AlertConfigurations.name());
				if (eAlertConfigurationSettings != null)
				{
					alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings, options);
				}

				entity.setLocalPropertyBindings(localPropertyBindings);
				entity.setRemotePropertyBindings(remotePropertyBindings);
				entity.setRemoteServiceBindings(remoteServiceBindings);
				entity.setRemoteEventBindings(remoteEventBindings);
				entity.setAlertConfigurations(alertConfigurationSettings);

				entity.setThingTemplateName(thingTemplateName);

				String valueStreamName = element.getAttribute("valueStream");
				String identifier = element.getAttribute("identifier");
				entity.setValueStreamName(valueStreamName);
				entity.setIdentifier(identifier);
				// The instance shape wraps the implementation resolved by the future above.
				entity.setInstanceShape(new ThingShapeInstance(thingShape));
				entity.setImplementedThingShapes(implementedShapes);
				// The ID is always cleared on import, whatever the source carried.
				entity.setID(null);
				// Unlike the JSON path, which defaults to true when the key is absent, this takes
				// whatever parseBoolean makes of the attribute text.
				entity.setEnabled(StringUtilities.parseBoolean( element.getAttribute("enabled") ));

				Element elementProperties = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.ThingProperties.name());
				if (elementProperties != null)
				{
					// Initial property values are applied only when a ThingProperties element
					// exists. Otherwise the shape's own defaults stand.
					entity.setInitialValues(elementProperties);
				}


			} catch (Exception e) {
				// The lambda cannot throw checked exceptions. Wrapping makes the returned future
				// complete exceptionally, so callers see the failure when they join or get.
				throw new UncheckedExecutionException(e);
			}

			return entity;
		});
	}

	public static CompletableFuture<Thing> fromJSON(JSONObject jsonObject, SerializationOptions options)
	{
		final Thing entity = new Thing();

		JSONObject jsonThingShape = jsonObject.optJSONObject("thingShape");

		CompletableFuture<ThingShapeImplementation> implFuture;

		if (jsonThingShape != null) {
			implFuture = ThingShapeImplementation.fromJSON(jsonThingShape, options);
		} else {
			implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
		}

		// Runs after the shape implementation resolves. The entity is created outside the lambda
		// and filled in here.
		return implFuture.thenApply((thingShape) -> {
			try {
				// Must precede the audit tokens and the service source fix-up below, since both
				// read entity.getName().
				entity.readRootEntityFromJSON(jsonObject, options);

				// A missing template key yields an empty string through the default given here.
				String thingTemplateName = jsonObject.optString("thingTemplate", "");
				String thingPackageName = "";

				entity.setPublished(jsonObject.optBoolean("published", false));

				if (StringUtilities.isNullOrEmpty(thingTemplateName))
				{
					thingTemplateName = "";
					thingPackageName = jsonObject.optString("thingPackage");

					if (StringUtilities.isNullOrEmpty(thingPackageName))
					{
						thingPackageName = "";
					}
				}

				EntityReferenceCollection implementedShapes = new EntityReferenceCollection();

				JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
				if (jsonImplementedShapes != null)
				{
					// org.json returns null for an object with no keys, hence the null check. Key
					// order is not guaranteed, and the keys themselves are not used; only the
					// values are read.
					String[] keyNames = JSONObject.getNames(jsonImplementedShapes);

	                if (keyNames != null) {
	                    for (String name : keyNames) {
	                        // Every value must itself be a JSON object. Anything else throws, and
	                        // the throw is wrapped below.
	                        JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
	                        EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, BrilabexRelationshipTypes.ThingShape);
	                        implementedShapes.addMember(implementedShape);
	                    }
	                }
				}

				// Add specific audit description key/values for Thing Events in case audit is triggered
				thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(Thing.class, entity.getName());

				LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
				JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
				if (jsonLocalPropertyBindings != null)
				{
					localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings, options);
				}

				RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
				JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
				if (jsonRemotePropertyBindings != null)
				{
					remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings, options);
				}

				RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
				JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
				if (jsonRemoteServiceBindings != null)
				{
					remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);
				}

				// Only the JSON path passes service bindings through HandleBindingUtils, checked
				// against the shape's service definitions. The XML path stores them as read.
				remoteServiceBindingCollection = HandleBindingUtils.handleRemoteServiceBindings(remoteServiceBindingCollection, thingShape.getServiceDefinitions());

				RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
				JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
				if (jsonRemoteEventBindings != null)
				{
					remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);
				}

                // Likewise for event bindings, against the shape's event definitions.
                remoteEventBindingCollection = HandleBindingUtils.handleRemoteEventBindings(remoteEventBindingCollection, thingShape.getEventDefinitions());

				AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
				JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
				if (jsonAlertConfigurationSettings != null)
				{
					alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings, options);
				}

				entity.setLocalPropertyBindings(localPropertyBindingCollection);
				entity.setRemotePropertyBindings(remotePropertyBindingCollection);
				entity.setRemoteServiceBindings(remoteServiceBindingCollection);
				entity.setRemoteEventBindings(remoteEventBindingCollection);
				entity.setAlertConfigurations(alertConfigurationSettings);

				String valueStreamName = jsonObject.optString("valueStream", "");
				String identifier = jsonObject.optString("identifier", "");

				entity.setThingTemplateName(thingTemplateName);
				entity.setValueStreamName(valueStreamName);
				entity.setIdentifier(identifier);
				// Uses the implementation parsed from "thingShape", or an empty one when that key
				// is absent.
				entity.setInstanceShape(new ThingShapeInstance(thingShape));
				entity.setImplementedThingShapes(implementedShapes);
				entity.setID(null);
				// An absent "enabled" key yields an enabled thing. An absent "published" key above
				// yields unpublished.
				entity.setEnabled(jsonObject.optBoolean("enabled", true));

				JSONObject jsonThingProperties = jsonObject.optJSONObject("thingProperties");
				if (jsonThingProperties != null)
				{
					entity.setInitialValues(jsonThingProperties);
				}

				// Service definitions with no source name take this thing's name. Those with an
				// Unknown source type take this entity's type. Values already present are kept.
				for(ServiceDefinition serviceDefinition : thingShape.getServiceDefinitions().values())
				{
					if(StringUtilities.isNullOrEmpty(serviceDefinition.getSourceName()))
					{
						serviceDefinition.setSourceName(entity.getName());
					}
					if(serviceDefinition.getSourceType() == BrilabexRelationshipTypes.Unknown)
					{
						serviceDefinition.setSourceType(entity.getEntityType());
					}
				}

			}catch(Exception e){
				throw new UncheckedExecutionException(e);
			}

			return entity;
		});
	}
	/**
	 * Generates and returns a JSONObject representation of this Thing
	 *
	 * @param options
	 *            - An options object that controls what to write
	 * @return A future that completes with the JSON representation of this Thing
	 */
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// Checked before any future is created, so a null argument fails at once rather than
		// inside the returned future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// Created outside the lambda and filled once both shapes are ready. This same object is
		// what the future yields.
		JSONObject jsonObject = JSONUtilities.createJSON();

		CompletableFuture<JSONObject> extendedShapeFuture;

		if (!options.isExport()) {
			// Don't serialize services if options say so
			final ThingShapeImplementation extendedShapeImpl = this.getExtendedShape();
			// Clearing service implementations and mappings acts on the object that
			// getExtendedShape returns. It has to happen before toJSON is called on it, so the
			// effective shape JSON leaves them out.
			if (options.isDefinitionOnly()) {
				extendedShapeImpl.getServiceImplementations().clear();
				extendedShapeImpl.getServiceMappings().clear();
			}

			// Get the extended shape json.

			extendedShapeFuture = extendedShapeImpl.toJSON(options);
		} else {
			// Export still supplies a completed future so thenCombine always has two stages. Its
			// null value is never written, because effectiveShape is only added when not
			// exporting.
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}
		/*
		 * Gets the instance shape for this particular thing.
		 */

		CompletableFuture<JSONObject> instanceShapeFuture = this.getInstanceShape().toJSON(options);

		// The lambda runs only after both shape futures succeed. If either fails, the combined
		// future fails and nothing is written.
		return instanceShapeFuture.thenCombine(extendedShapeFuture, (jsonInstanceShape, jsonExtendedShape) -> {
			try {

				this.writeRootEntityToJSON(jsonObject, options);

				jsonObject.put("thingTemplate", getThingTemplateName());
				jsonObject.put("identifier", getIdentifier());
				jsonObject.put("effectiveThingPackage", getThingTemplate().getEffectiveThingPackageName());
				jsonObject.put("published", this.isPublished());
				jsonObject.put("valueStream", this.getValueStreamName());
				// defaultString turns a null effective value stream name into "". This keeps the
				// key present, since org.json drops a key put with a null value.
				jsonObject.put("inheritedValueStream", StringUtils.defaultString(getThingTemplate().getEffectiveValueStreamName()));

				jsonObject.put("thingShape", jsonInstanceShape);

				// write implemented shapes to the JSON
				JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
				for (EntityReference implementedShape : getImplementedThingShapes()) {
					JSONObject jsonImplementedShape = implementedShape.toJSON();
					// Keyed by shape name, so a second reference with the same name replaces the
					// first.
					jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
				}
				jsonObject.put("implementedShapes", jsonImplementedShapes);

				// write local property bindings
				JSONObject jsonLocalPropertyBindings = getLocalPropertyBindings().toJSON(options);
				jsonObject.put("propertyBindings", jsonLocalPropertyBindings);

				// write remote property bindings
				JSONObject jsonRemotePropertyBindings = getRemotePropertyBindings().toJSON(options);
				jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);

				// write remote service bindings
				JSONObject jsonRemoteServiceBindings = getRemoteServiceBindings().toJSON();
				jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);

				// write remote event bindings
				JSONObject jsonRemoteEventBindings = getRemoteEventBindings().toJSON();
				jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);

				JSONObject jsonAlertConfigurationSettings = getAlertConfigurations().toJSON(options);
				jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);

				// Written as the string "true" or "false", whereas published above is a JSON
				// boolean. Consumers must read the two differently.
				jsonObject.put("enabled", Boolean.toString(isEnabled()));

				// The effective (inherited and merged) views are written only outside export.
				// Export carries only what is defined on this thing itself.
				if (!options.isExport()) {
					// MAPPED SHAPE -------------------------------------------
					// Add the implementation of the thing template

					jsonObject.put("effectiveShape", jsonExtendedShape);

					// write the effective alert configuration settings
					JSONObject jsonEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toJSON(options);
					jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);

					// write effective local property bindings
					JSONObject jsonEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toJSON(options);
					jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);

					// write effective remote property bindings
					JSONObject jsonEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toJSON(options);
					jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);

					// write effective remote service bindings
					JSONObject jsonEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toJSON();
					jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);

					// write effective remote event bindings
					JSONObject jsonEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toJSON();
					jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);

					// write all effective implemented shapes
					JSONObject jsonEffectiveImplementedShapes = JSONUtilities.createJSON();
					for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
						JSONObject jsonImplementedShape = implementedShape.toJSON();
						jsonEffectiveImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
					}
					jsonObject.put("effectiveImplementedShapes", jsonEffectiveImplementedShapes);
				}

				if (!options.isDefinitionOnly()) {
					// write thing properties
					JSONObject jsonThingProperties = JSONUtilities.createJSON();
					for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
						// Only persistent properties are serialized; all others are skipped
						// silently.
						if (propertyDefinition.isPersistent()) {
							try {
								JSONObject propertyJson = new JSONObject();
								ThingProperty prop = this.getProperty(propertyDefinition.getName());
								IPrimitiveType<?, ?> propValue = prop.getValue();
								if (propValue != null) {

									Object value = propValue.toJSON(options);
									// A property whose value or JSON form is null gets no entry at
									// all, not an entry with an empty value.
									if (value != null) {
										propertyJson.put("value", value);

										propertyJson.put("timestamp",
												prop.getTime() != null ? new DatetimePrimitive(prop.getTime()).toJSON(options) : new DatetimePrimitive(new DateTime(0L)).toJSON(options));
										propertyJson.put("quality",
												prop.getQuality() != null ? prop.getQuality().toString() : QualityStatus.UNKNOWN.toString());
										jsonThingProperties.put(propertyDefinition.getName(), propertyJson);
									}
								}
							} catch (InvalidRequestException propertyException) {
								// properties the caller may not read are skipped
								if (!propertyException.getStatusCode().equals(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)) {
									// Only unauthorized reads are skipped. Any other request
									// failure aborts the whole serialization through the wrapper
									// below.
									throw propertyException;
								}
							}
						}
					}

					jsonObject.put("thingProperties", jsonThingProperties);
				}

				// Only exports carry the persisted configuration changes.
				if (options.isExport()) {
					// write all the persisted configuration changes.
					writeConfigurationChangesToJSON(jsonObject);
				}


			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so anything thrown is wrapped. This
				// makes the returned future complete exceptionally instead of yielding a partial
				// object.
				throw new UncheckedExecutionException(e);
			}
			return jsonObject;
		});
	}

	/**
	 * Generates and returns an XML representation of this Thing
	 *
	 * @param doc
	 *            - The XML document that will contain this entity's XML
	 *            representation
	 * @param name
	 *            - The name of the XML element to generate
	 * @param options
	 *            - The options to use when serializing
	 * @return A future that completes with the XML element of this Thing
	 */
	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		// The name becomes the element tag, so it must be non-empty.
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		CompletableFuture<Element> extendedShapeFuture;
		if (!options.isExport()) {
			// The extended shape XML is named effectiveShape here. It is only attached below when
			// not exporting.
			extendedShapeFuture = this.getExtendedShape().toXML(doc, "effectiveShape", options);
		} else {
			// If we are doing an export, then we don't serialize the extended shape information.
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}

		// The instance shape element is named after the ThingShape relationship type.
		CompletableFuture<Element> instanceShapeFuture = getInstanceShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name(), options);



		return instanceShapeFuture.thenCombine(extendedShapeFuture, (eThingShape, eEffectiveShape) -> {
			try {
				// Create the node
				Element element = doc.createElement(name);

				this.writeRootEntityToXML(element, options);

				element.setAttribute("thingTemplate", getThingTemplateName());
				element.setAttribute("identifier", getIdentifier());
				element.setAttribute("effectiveThingPackage", getThingTemplate().getEffectiveThingPackageName());
				element.setAttribute("published", Boolean.toString(this.isPublished()));
				element.setAttribute("valueStream", this.getValueStreamName());
				element.setAttribute("inheritedValueStream", StringUtils.defaultString(getThingTemplate().getEffectiveValueStreamName()));

				element.appendChild(eThingShape);

				// write property bindings
				Element eLocalPropertyBindings = getLocalPropertyBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyBindings.name(), options);
				element.appendChild(eLocalPropertyBindings);

				// write remote property bindings
				Element eRemotePropertyBindings = getRemotePropertyBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBindings.name(), options);
				element.appendChild(eRemotePropertyBindings);

				// write remote service bindings
				Element eRemoteServiceBindings = getRemoteServiceBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBindings.name());
				element.appendChild(eRemoteServiceBindings);

				// write remote event bindings
				Element eRemoteEventBindings = getRemoteEventBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBindings.name());
				element.appendChild(eRemoteEventBindings);

				Element eAlertConfigurationSettings = getAlertConfigurations()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertConfigurations.name(), options);
				element.appendChild(eAlertConfigurationSettings);

				// Appended even when the thing implements no shapes, so the element is always
				// present.
				Element eImplementedShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
				element.appendChild(eImplementedShapes);
				for (EntityReference implementedShape : getImplementedThingShapes()) {
					Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
					eImplementedShapes.appendChild(eImplementedShape);
				}

				element.setAttribute("enabled", Boolean.toString(isEnabled()));
				if (!options.isExport()) {
					// MAPPED SHAPE -------------------------------------------
					element.appendChild(eEffectiveShape);

					// write the effective alert configuration settings
					Element eEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration", options);
					element.appendChild(eEffectiveAlertConfigurations);

					// write effective local property bindings
					Element eEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings", options);
					element.appendChild(eEffectiveLocalPropertyBindings);

					// write effective remote property bindings
					Element eEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings", options);
					element.appendChild(eEffectiveRemotePropertyBindings);

					// write effective remote service bindings
					Element eEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
					element.appendChild(eEffectiveRemoteServiceBindings);

					// write effective remote event bindings
					Element eEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
					element.appendChild(eEffectiveRemoteEventBindings);

					// write effective implemented shapes
					Element eEffectiveImplementedShapes = doc.createElement("Effective" + RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
					element.appendChild(eEffectiveImplementedShapes);
					for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
						Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
						eEffectiveImplementedShapes.appendChild(eImplementedShape);
					}

				}                        // write thing properties
				// Unlike toJSON, properties are written whether or not the options are
				// definition-only. The ThingProperties element is present even when no property
				// qualifies.
				Element eThingProperties = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingProperties.name());
				element.appendChild(eThingProperties);
				for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
					if (propertyDefinition.isPersistent()) {
						try {
							ThingProperty prop = this.getProperty(propertyDefinition.getName());
							// The property element is appended even when the value or its XML
							// content is null, which leaves an empty element. The JSON form omits
							// such properties entirely.
							Element eThingProperty = doc.createElement(propertyDefinition.getName());

							IPrimitiveType<?, ?> propValue = prop.getValue();

							if (propValue != null) {
								// The property element is passed as context. The returned node is
								// then wrapped in Value, not appended directly.
								Node eContent = propValue.toXML(eThingProperty, options);
								if (eContent != null) {
									Element valueEl = doc.createElement("Value");
									valueEl.appendChild(eContent);

									DateTime dateTime;
									if (prop.getTime() != null) {
										dateTime = prop.getTime();

									} else {
										// As in JSON, a missing time falls back to epoch
										// millisecond 0.
										dateTime = new DateTime(0L);
									}
									Element timestampEl = doc.createElement("Timestamp");
									timestampEl.appendChild(new DatetimePrimitive(dateTime).toXML(timestampEl, options));

									QualityStatus propertyQualityStatus = prop.getQuality();
									final QualityStatus textContentQualityStatus = (null != propertyQualityStatus) ? propertyQualityStatus : QualityStatus.UNKNOWN;
									Element qualityEl = doc.createElement("Quality");
									qualityEl.setTextContent(textContentQualityStatus.toString());

									// Children are always in the order Value, Timestamp, Quality.
									eThingProperty.appendChild(valueEl);
									eThingProperty.appendChild(timestampEl);
									eThingProperty.appendChild(qualityEl);

								}
							}

							eThingProperties.appendChild(eThingProperty);
						} catch (InvalidRequestException propertyException) {
							// properties the caller may not read are skipped
							if (!propertyException.getStatusCode().equals(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)) {
								throw propertyException;
							}
						}
					}
				}

				// Configuration changes are written last and only for export.
				if (options.isExport()) {
					// write all the persisted configuration changes.
					writeConfigurationChangesToXML(element);
				}

				return element;
			} catch (Exception e) {
				throw new UncheckedExecutionException(e);
			}
		});
	}

	@BrilabexServiceDefinition(name = "DeleteValueStreamEntry", description = "Delete a specific stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	public void DeleteValueStreamEntry(@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") final String id) throws Exception {
		// The checks run before the stream is touched, so a failing check removes nothing.
		this.checkValueStream();
		this.getValueStream().deleteStreamEntry(id);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddIntegerValueStreamEntry", description = "Add a new stream entry", category = "StreamEntries")
	public void AddIntegerValueStreamEntry(@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
										   @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
										   @BrilabexServiceParameter(name = "value", description = "Data value", baseType = "INTEGER") Integer value) throws Exception {
		// A null timestamp means "now", taken when the service is called.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		// Both checks run before the entry is added, so a failed check leaves the stream
		// unchanged.
		this.checkValueStream();
		this.checkPropertyName(propertyName);
		// The entry is recorded against this thing's name and the given property name.
		this.getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new IntegerPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddLongValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new long value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddLongValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddLongValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "LONG") Long value
	)
			throws Exception {
		// A null timestamp becomes the current time in the default zone. It is taken before the
		// checks run, so it marks when the call started, not when the entry was written.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		// Both checks throw before anything is written, so a disabled stream or an unknown
		// property leaves the stream unchanged.
		checkValueStream();

		checkPropertyName(propertyName);

		// The entry is keyed by this thing's name plus the property name, and the value is wrapped
		// in the primitive for the LONG base type.
		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new LongPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddNumberValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new number value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddNumberValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddNumberValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "NUMBER") Double value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new NumberPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddBooleanValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new Boolean value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddBooleanValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddBooleanValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "BOOLEAN") Boolean value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new BooleanPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddLocationValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new location value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddLocationValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddLocationValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "LOCATION") Location value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new LocationPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddVec2ValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new 2D vector value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddVec2ValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddVec2ValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC2") Vec2 value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new Vec2Primitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddVec3ValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new 3D vector value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddVec3ValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddVec3ValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC3") Vec3 value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new Vec3Primitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddVec4ValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new 4D vector value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddVec4ValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddVec4ValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC4") Vec4 value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new Vec4Primitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddThingCodeValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new ThingCode value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddThingCodeValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddThingCodeValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "THINGCODE") ThingCode value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new ThingCodePrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddStringValueStreamEntry 
	 * Service_Definition: 
	 * Service_ReturnType: None 
	 * Service_Params: timestamp, propertyName, value 
	 * Service_Description: Add a new string value to the stream.  If timestamp is null, the current time will be used. 
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddStringValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddStringValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "STRING") String value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new StringPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddInfoTableValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new infotable value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddInfoTableValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddInfoTableValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "INFOTABLE") InfoTable value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new InfoTablePrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddImageValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new image value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddImageValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddImageValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "IMAGE") byte[] value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new ImagePrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddDateTimeValueStreamEntry 
	 * Service_Definition: 
	 * Service_ReturnType: None 
	 * Service_Params: timestamp, propertyName, value 
	 * Service_Description: Add a new datetime value to the stream.  If timestamp is null, the current time will be used. 
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddDateTimeValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddDateTimeValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "DATETIME") DateTime value
	)
			throws Exception {
		// Only timestamp is given a default here; the separate value parameter is never replaced
		// with the current time.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		// A null value is handed to the primitive as it stands, whatever timestamp was resolved
		// to.
		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new DatetimePrimitive(value));
	}

	// Shared by every Add*ValueStreamEntry service, and it must run before any entry is written.
	// Subclasses may override it.
	@BrilabexExtensionApiMethod(since = {6, 6})
	protected void checkValueStream()
			throws Exception {
		// Callers rely on a value stream being assigned to this thing, since isEnabled is called
		// directly on the result.
		IValueStream valueStreamThing = getValueStream();
		// A RemoteValueStream passes even when it reports not enabled; any other stream must be
		// enabled, or the write is refused.
		if (!valueStreamThing.isEnabled() && !(valueStreamThing instanceof RemoteValueStream)) {
			throw new Exception("Thing [" + this.getName() + "] has a value stream assigned that is not enabled");
		}
	}

	// Shared by every Add*ValueStreamEntry service to reject names that are not defined on this
	// thing.
	@BrilabexExtensionApiMethod(since = {6, 6})
	protected void checkPropertyName(String propertyName)
			throws Exception {
		// Only the existence of a property definition is tested. Its base type is not compared
		// with the type of the value being logged.
		if (!hasPropertyDefinition(propertyName)) {
			throw new Exception("Thing [" + this.getName() + "] does not have a property named [" + propertyName + "]");
		}
	}

	// The annotation requires overrides to call super; an override that skips it means the event
	// is never validated or queued.
	@BrilabexExtensionApiMethod(
		since = { 9, 0 },
		canOverride = true,
		requiresSuper = true
			)
	@BrilabexServiceDefinition(
			name = "QueuePostCommitEvent",
			description = "Queue events to be executed in a post commit action",
			category = "Queueing")
	public void QueuePostCommitEvent(
			@BrilabexServiceParameter(
					name = "eventName",
					description = "Event Name",
					baseType = "STRING") String eventName)
					throws Exception {
		// The event carries an empty InfoTable as its data, so only the event name affects what
		// happens after commit.
		BrilabexEvent event = new BrilabexEvent();
		event.setSource(this.getName());
		event.setEventName(eventName);
		event.setEventData(new InfoTable());

		// The check runs on the fully built event because isPostCommitEvent reads from it. Names
		// that are not post-commit events are rejected with a bad request status instead of being
		// queued.
		if (!event.isPostCommitEvent()) {
			throw new InvalidRequestException("Event [" + eventName + "] cannot be handled in post commit step.",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The event is queued on the calling thread's context, not raised immediately, so nothing
		// fires during this call.
		ThreadLocalContext.queuePostCommitEvent(event);
	}

	// Names are compared ignoring case. Any post-commit event other than PostCommitPropertyChange
	// is accepted and does nothing.
	public void handlePostCommitEvent(BrilabexEvent event) {
		if (EventType.PostCommitPropertyChange.toString().equalsIgnoreCase(event.getEventName())) {
			// Only this event type triggers notifyPropertyUpdate from the post-commit step.
			this.notifyPropertyUpdate();
		}
	}

	// Adds thing-specific fields to the differences collected by the base entity comparison.
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// When other is not a Thing, only the base class differences are returned.
		if (other instanceof Thing) {
			Thing otherThing = (Thing) other;
			// The string argument is the label recorded with each difference, so renaming one
			// changes what consumers of the collection see.
			difference.checkStringDifference(this.getThingTemplateName(), otherThing.getThingTemplateName(),
					"thingTemplate", this);
			difference.checkDifference(this.getIdentifier(), otherThing.getIdentifier(), "identifier", this);
			difference.checkStringDifference(this.getValueStreamName(), otherThing.getValueStreamName(), "valueStream",
					this);
			difference.checkDifference(this.isPublished(), otherThing.isPublished(), "published", this);

			// The instance shape is reported under the label thingShape; implemented shapes are
			// compared separately under implementedShapes.
			difference.checkCollectionDifference(this.getInstanceShape(), otherThing.getInstanceShape(), "thingShape", this);
			difference.checkCollectionDifference(this.getImplementedThingShapes(), otherThing.getImplementedThingShapes(),
					"implementedShapes", this);

			// Local and remote property bindings are compared as separate collections with
			// separate labels.
			difference.checkCollectionDifference(this.getLocalPropertyBindings(), otherThing.getLocalPropertyBindings(),
					"propertyBindings", this);

			difference.checkCollectionDifference(this.getRemotePropertyBindings(),
					otherThing.getRemotePropertyBindings(), "remotePropertyBindings", this);

			difference.checkCollectionDifference(this.getRemoteServiceBindings(),
					otherThing.getRemoteServiceBindings(), "remoteServiceBindings", this);

			difference.checkCollectionDifference(this.getRemoteEventBindings(), otherThing.getRemoteEventBindings(),
					"remoteEventBindings", this);

			difference.checkCollectionDifference(this.getAlertConfigurations(), otherThing.getAlertConfigurations(),
					"alertConfigurations", this);
			difference.checkDifference(this.isEnabled(), otherThing.isEnabled(), "enabled", this);
		}
		return difference;
	}

	/**
	 * Depth-first traversal of this thing, its implemented ThingShapes and its ThingTemplate. Shapes and the template are reached
	 * through EntityReferences.
	 */
	@Override
	public com.brilabex.entities.utils.VisitResult walkHierarchy(IEntityNodeVisitor visitor, boolean skipEntity, boolean skipLeafEntities) throws Exception {
		if (visitor == null) {
			throw new IllegalArgumentException("visitor cannot be null");
		}

		// Copied so that a SkipLeafEntities answer from the visitor can widen the skip without
		// changing the caller's flag.
		boolean skipLeafs = skipLeafEntities;

		if (!skipEntity) {
			VisitResult result = visitor.visitEntity(this);

			// SkipLeafEntities suppresses only the walk over the implemented shapes. The template
			// below is still visited.
			if (result == VisitResult.SkipLeafEntities) {
				skipLeafs = true;
			} else if (result == VisitResult.Terminate) {
				return result;
			}
		}

		if (!skipLeafs) {
			for (EntityReference shapeRef : this.getImplementedThingShapes()) {
				// The pre-visit answer for each shape becomes that shape's skipEntity /
				// skipLeafEntities flags for its own walk.
				VisitResult result = visitor.preVisitEntity(shapeRef);

				if (result == VisitResult.Terminate) {
					return result;
				}

				IHierarchicalEntity shape = (IHierarchicalEntity) shapeRef.getReferenceDirect();

				// A reference that no longer resolves is passed over, and the loop goes on with
				// the next shape.
				if (shape != null) {
					// result now holds the sub-walk's outcome. Only Terminate ends this walk; any
					// other value lets it continue.
					result = shape.walkHierarchy(visitor, result == VisitResult.SkipEntity, result == VisitResult.SkipLeafEntities);
				}

				if (result == VisitResult.Terminate) {
					return result;
				}
			}
		}

		// The template is walked after all shapes, and it is walked even when the shapes were
		// skipped.
		String templateName = this.getThingTemplateName();

		if (templateName != null) {
			EntityReference templateRef = new EntityReference(templateName, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
			VisitResult result = visitor.preVisitEntity(templateRef);

			if (result == VisitResult.Terminate) {
				return result;
			}

			IHierarchicalEntity template = (IHierarchicalEntity) templateRef.getReferenceDirect();

			if (template != null) {
				result = template.walkHierarchy(visitor, result == VisitResult.SkipEntity, result == VisitResult.SkipLeafEntities);
			}

			if (result == VisitResult.Terminate) {
				return result;
			}
		}

		// Returned whenever nothing answered Terminate, including when parts were skipped.
		return VisitResult.Continue;
	}

	/**
	 * Given query parameters, queries the stream entries for a set of properties or a single property.
	 * 
	 * @param maxItems
	 *            maximum # of items allowed to query
	 * @param propertyDefinitions
	 *            collection of the property definitions to query stream entries for
	 * @param startDate
	 *            start date for query
	 * @param endDate
	 *            end date for the query
	 * @param oldestFirst
	 *            orders ascending by date, defaults to false when null
	 * @param query
	 *            a query that contains filters to the property history request
	 * @param forceType
	 *            forces incoming values into given BaseType, may be null
	 * @param multiProperty
	 *            whether to query all given properties or only the first one
	 * @return InfoTable with query results
	 * @throws Exception
	 */
	private InfoTable doQueryPropertyHistory(Double maxItems, PropertyDefinitionCollection propertyDefinitions, DateTime startDate,
			DateTime endDate, Boolean oldestFirst, JSONObject query, BaseTypes forceType, boolean multiProperty) throws Exception {

		IValueStream valueStreamThing = getValueStream();

		// A disabled value stream is rejected with 400 before any query runs.
		if (!valueStreamThing.isEnabled()) {
			throw new InvalidRequestException("The Value Stream [" + getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// With no ordering given, results come newest first.
		if (oldestFirst == null) {
			oldestFirst = false;
		}

		String thingName = this.getName();

		return this.doQueryPropertyHistoryLocal(oldestFirst, maxItems, thingName, propertyDefinitions, startDate, endDate, query, forceType, multiProperty);
	}

	private InfoTable doQueryPropertyHistoryLocal(boolean oldestFirst, Double maxItems, String thingName,
			PropertyDefinitionCollection propertyDefinitions, DateTime startDate, DateTime endDate, JSONObject query, BaseTypes forceType,
			boolean multiProperty) throws Exception {

		InfoTable result;
		if (!multiProperty) {
			// In single-property mode only the first name is queried. Any further definitions are
			// ignored.
			String propertyName = propertyDefinitions.getNames().get(0);
			// Without an explicit type, values are read as the property's own base type.
			if (forceType == null) {
				forceType = propertyDefinitions.get(propertyName).getBaseType();
			}
			result = this.getValueStream().queryStreamEntries(maxItems, thingName, propertyName, startDate, endDate, oldestFirst, query, forceType);
		} else {

			// With no properties, an empty multi-property table comes back without querying the
			// stream.
			if (propertyDefinitions.isEmpty()) {
				return FlattenInfoTableUtility.buildEmptyMultipropertyResultInfoTable(propertyDefinitions);
			}
			// The multi-property path takes no forceType; each property keeps its definition's
			// type.
			result = this.getValueStream().queryMultiPropertyStreamEntries(maxItems, thingName, propertyDefinitions, startDate, endDate,
					oldestFirst, query);
		}
		return result;
	}

	/**
	 * Switches the current thread to the SuperUser security context if the calling user is not an administrative account. This method
	 * should be paired with resetUserSecurityContext()
	 *
	 * @return the security context that was current before the call
	 */

	SecurityContext changeUserSecurityContextToSuperUser() {
		// The returned context must be handed to resetUserSecurityContext, so that both calls see
		// the same isAdministrativeAccount answer.
		SecurityContext userSecurityContext = ThreadLocalContext.getSecurityContext();
		// Administrative callers keep their own context, and nothing is swapped.
		if (!userSecurityContext.isAdministrativeAccount()) {
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		}
		return userSecurityContext;

	}

	void resetUserSecurityContext(SecurityContext userSecurityContext) {
		// This only clears the context when the swap actually happened. After it runs, the thread
		// has no context set, rather than the saved one.
		if (!userSecurityContext.isAdministrativeAccount()) {
			ThreadLocalContext.clearSecurityContext();
		}
	}

	/**
	 * Creates a collection of property definitions for query based on a single property name.
	 *
	 * @param propertyName
	 *            name of the property
	 * @return the created property collection for the query service
	 * @throws Exception
	 */
	PropertyDefinitionCollection getQueryPropertyDefinitionCollection(String propertyName) throws Exception {
		// The single name is wrapped as a one-row table with a "name" field. That way it goes
		// through the same lookup and read check as the table overload.
		InfoTable propertyNames = new InfoTable();
		try {
			ValueCollection propertyNameRow = new ValueCollection();
			propertyNameRow.SetStringValue("name", propertyName);
			propertyNames.addRow(propertyNameRow);
		} catch (Exception e) {
			// A failure to build the row is reported as 500, not as a bad request.
			throw new InvalidRequestException("Could not add [" + propertyName + "] to info table of property names",
					RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, e);
		}
		return getQueryPropertyDefinitionCollection(propertyNames);
	}

	/**
	 * Creates a collection of property definitions for query based on a list of property names as an InfoTable.
	 *
	 * @param propertyNames
	 *            InfoTable with a "name" field of property names
	 * @return the created property collection for the query service
	 * @throws Exception
	 */
	PropertyDefinitionCollection getQueryPropertyDefinitionCollection(InfoTable propertyNames) throws Exception {
		PropertyDefinitionCollection propertyDefinitions = new PropertyDefinitionCollection();

		// A null table gives an empty collection, not an error.
		if (propertyNames != null) {
			for (ValueCollection row : propertyNames.getRows()) {
				String name = row.getStringValue("name");
				PropertyDefinition propertyDefinition = getInstancePropertyDefinition(name);

				// One unknown name fails the whole request with 404. No partial collection is
				// returned.
				if (propertyDefinition == null) {
					throw new InvalidRequestException("Property [" + name + "] not found in [" + getName() + "]",
							RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}

				// Read authorization is checked for each property before it is added. A repeated
				// name is checked again and then overwrites its earlier entry.
				SecurityUtilities.checkPropertyReadAuthorization(this, propertyDefinition, ThreadLocalContext.getSecurityContext(), false);
				propertyDefinitions.put(name, propertyDefinition);
			}
		}
		return propertyDefinitions;
	}

	/**
	 * Creates a collection of property definitions for query based on all logged properties of the thing
	 *
	 * @return the created property collection for the query service
	 * @throws Exception
	 */
	PropertyDefinitionCollection getQueryPropertyDefinitionCollection() throws Exception {
		PropertyDefinitionCollection propertyDefinitions = this.getInstancePropertyDefinitions();
		PropertyDefinitionCollection queryPropertyDefinitionCollection = new PropertyDefinitionCollection();

		for (Map.Entry<String, PropertyDefinition> entry : propertyDefinitions.entrySet()) {
			PropertyDefinition propertyDefinition = entry.getValue();
			// Only logged properties take part. Each one passes the read check before it is
			// included.
			if (propertyDefinition.isLogged()) {
				SecurityUtilities.checkPropertyReadAuthorization(this, propertyDefinition, ThreadLocalContext.getSecurityContext(), false);
				queryPropertyDefinitionCollection.put(entry.getKey(), propertyDefinition);
			}
		}
		return queryPropertyDefinitionCollection;
	}

	/**
	 * Sets the local data shape of a property from the data shape it names
	 * 
	 * @param propertyDefinition
	 *            the property to update
	 * @throws InvalidRequestException
	 */
	void setPropertyDataShapeDefinition(PropertyDefinition propertyDefinition) throws InvalidRequestException {

		String propertyDataShapeName = propertyDefinition.getDataShapeName();

		// A property without a data shape name is reported as 404, the same as a name that does
		// not resolve.
		if (propertyDataShapeName == null) {
			throw new InvalidRequestException("Invalid Data Shape for property: " + propertyDefinition.getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		DataShape ds = DataShapeManager.getInstance().getEntity(propertyDataShapeName);

		if (ds == null) {
			throw new InvalidRequestException("Invalid Data Shape [" + propertyDataShapeName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// The property receives the shape's definition as its local data shape.
		propertyDefinition.setLocalDataShape(ds.getDataShape());
	}


	@Override
	public ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions() {
		// Initialize the configuration table definitions collection
		ConfigurationTableDefinitionCollection collection = new ConfigurationTableDefinitionCollection();

		// First add in the shape table definitions
		for (EntityReference shape : this.getImplementedThingShapes()) {
			// Shapes are looked up by name. One that cannot be found adds nothing. For the same
			// key, a later shape overrides an earlier one.
			ThingShape shapeObj = ThingShapeManager.getInstance().getEntityDirect(shape.getEntityName());
			if(shapeObj != null) {
				collection.putAll(shapeObj.getEffectiveConfigurationTableDefinitions());
			}
		}

		// Next add in the thing template table definitions, that may override the thing shape definitions
		collection.putAll(this.getThingTemplate().getEffectiveConfigurationTableDefinitions());

		// Finally add in the thing's table definitions, that may override the shape and thing template definitions
		collection.putAll(this.getConfigurationTableDefinitions());


		// Return the complete set of definitions
		return collection;
	}

	// Removes every local binding registered under this thing's entity reference.
	public void deactivatePropertyBindings() {
		PropertyBindingManager.getInstance().removeLocalPropertyBindings(this.getEntityReference());
	}

	public void activatePropertyBindings() {

		// Get the property bindings manager and add the local bindings
		PropertyBindingManager.getInstance().getLocalPropertyBindings(this.getEntityReference()).putAll(this.getLocalPropertyBindings());

		if (this.isEnabled() && this.isRunning()) {
			// Add any calculated property bindings
			for (LocalPropertyBinding propertyBinding : PropertyBindingManager.getInstance().getCalculatedPropertyBindings(this.getEntityReference()).values()) {
				this.activatePropertyBinding(propertyBinding);
			}
		}
	}

	private void activatePropertyBinding(LocalPropertyBinding propertyBinding) {
		String destinationThingName = this.getName();
		String destinationPropertyName = propertyBinding.getDestinationPropertyName();

		String sourceThingName = propertyBinding.getSourceThingName();
		String sourcePropertyName = propertyBinding.getSourceName();

		if (_logger.isDebugEnabled()) {
			_logger.debug("Activating propertyBinding for " + propertyBinding.getName());
		}
		// A thing bound to itself is only logged. No value is copied.
		if (sourceThingName.equals(destinationThingName)) {
			_logger.warn("PropertyBinding for source property {} in source thing {} with destination property {} : is bound to itself."
					+ "This may cause circular binding issues.", sourcePropertyName, sourceThingName, destinationPropertyName);
			return;
		}

		Thing sourceThing = ThingUtilities.findThingDirect(sourceThingName);

		if (sourceThing != null) {
			// A value is copied only when both ends are enabled and running. Otherwise the failing
			// side is logged and nothing changes.
			if (sourceThing.isEnabled() && this.isEnabled() && sourceThing.isRunning() && this.isRunning()) {
				try {
					ThingProperty sourceProperty = sourceThing.getProperties().get(sourcePropertyName);
					if (sourceProperty != null) {
						// The destination property must exist on this thing and be visible. The
						// source property only has to exist.
						if (this.hasPropertyAndIsVisible(destinationPropertyName)) {

							// This copies the source's current value once at activation. A null
							// value leaves the destination as it was.
							VTQ tempVTQ = sourceThing.internalGetProperty(sourcePropertyName);
							if (tempVTQ != null) {
								// Set the value into the value cache
								boolean forceOverwriteCurrentValue = true;
								// The overwrite flag makes the source value replace whatever the
								// destination holds now.
								this.setPropertyVTQ(destinationPropertyName, tempVTQ, false, true, true, forceOverwriteCurrentValue);
							}
						} else {
							_logger.error("Invalid Target Property For Binding: " + destinationThingName + ":" + destinationPropertyName);
						}
					} else {
						_logger.error("Invalid Source Property For Binding: " + sourceThingName + ":" + sourcePropertyName);
					}

				} catch (Exception ex) {
					// Failures are logged and never thrown, so one bad binding does not stop the
					// remaining ones from activating.
					_logger.error("Error notifying things of propertyBinding changes on activate: " + destinationThingName + " property "
							+ sourcePropertyName);
				}
			} else {
				if (sourceThing.isEnabled() && sourceThing.isRunning()) {
					if (!this.isEnabled()) {
						_logger.warn("Destination Thing in PropertyBinding Was Not Enabled: " + destinationThingName);
					} else {
						_logger.warn("Destination Thing in PropertyBinding Was Not Running: " + destinationThingName);
					}
				} else {
					if (!sourceThing.isEnabled()) {
						_logger.warn("Thing in PropertyBinding Was Not Enabled: " + sourceThingName);
					} else {
						_logger.warn("Thing in PropertyBinding Was Not Running: " + sourceThingName);
					}
				}
			}
		} else {
			// An unknown source thing is logged as an error, and nothing is thrown.
			_logger.error("Invalid Thing in PropertyBinding: " + sourceThingName);
		}
	}

	// This pushes this thing's current values to every thing bound to it. Each incoming entry is
	// turned into a transient binding, with this thing as the source and the map key as the source
	// property.
	private void activatePropertyBinders() {

		for (Map.Entry<String, Set<IBindingTarget>> entry : getIncomingLocalPropertyBindings().entrySet()) {
			for (IBindingTarget incomingBinding : entry.getValue()) {

				// Only incoming local property bindings are handled here. Other binding targets
				// are passed over.
				if (incomingBinding instanceof IncomingLocalPropertyBinding) {
					IncomingLocalPropertyBinding incomingLocalPropertyBinding = (IncomingLocalPropertyBinding) incomingBinding;

					Thing thing = (Thing) BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(RelationshipTypes.BrilabexRelationshipTypes.Thing,
							incomingLocalPropertyBinding.getIncomingThingName());

					// A destination thing that cannot be found is skipped without logging.
					if (thing != null) {
						LocalPropertyBinding binding = new LocalPropertyBinding();
						binding.setDestinationPropertyName(incomingLocalPropertyBinding.getIncomingPropertyName());
						binding.setSourceThingName(this.getName());
						binding.setSourcePropertyName(entry.getKey());

						thing.activatePropertyBinding(binding);
					}
				}
			}
		}
	}

	private boolean shouldGoToLocalCache(PropertyDefinition propertyDefinition) {
		// && binds tighter than ||, so this is true for a local property, and also whenever
		// cacheReady is false, whatever the definition. Until the shared cache is ready, every
		// value goes to the per-instance map.
		return (propertyDefinition != null) && propertyDefinition.isLocalProperty() || !cacheReady;
	}

	/**
	 * Sets the value of a property in the cache without changing the state of the thing or firing any events. Do not use this method unless
	 * you know exactly what repercussions there are when altering the cache without performing traditional property requests.
	 *
	 * @param propertyName
	 *            name of property
	 * @param value
	 *            value for property to be set to in the cache
	 * @throws Exception
	 */
	@Override
	public void setPropertyValueInCache(String propertyName, IPrimitiveType value) throws Exception {
		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(propertyName);
		this.setPropertyValueInCache(propertyDefinition, new VTQ(value).clone());
	}

	// The destination store is chosen by shouldGoToLocalCache. An existing value for the same
	// property is replaced.
	private void setPropertyValueInCache(PropertyDefinition propertyDefinition, VTQ vtq) {
		if (this.shouldGoToLocalCache(propertyDefinition)) {
			this._localPropertyValues.put(propertyDefinition.getName(), vtq);
		} else {
			_propertyValueCache.put(this.getName(), propertyDefinition.getName(), vtq);
		}
	}

	private void setPropertyValueInCacheIfAbsent(PropertyDefinition propertyDefinition, VTQ vtq) {
		if (this.shouldGoToLocalCache(propertyDefinition)) {
			// The lock makes the containsKey/put pair one step for any other code that also locks
			// on this Thing. The plain put in setPropertyValueInCache does not take this lock.
			synchronized (this) {
				if (!this._localPropertyValues.containsKey(propertyDefinition.getName())) {
					this._localPropertyValues.put(propertyDefinition.getName(), vtq);
				}
			}
		} else {
			// The shared cache does its own if-absent check, keyed by thing name and property
			// name.
			_propertyValueCache.setPropertyValueIfAbsent(this.getName(), propertyDefinition.getName(), vtq);
		}
	}
    /**
     * Stores a property value either in the local cache or in the shared property value cache.
     * A local value is only replaced when an older value already exists.
     * @param propertyDefinition defn of a property
     * @param newValue the value to store
     * @param forceOverwriteCurrentValue passed on to the shared cache
     * @return the old VTQ for the property, null if none exists
     */
    private VTQ setPropertyValueInCacheAndReturnOldValue(PropertyDefinition propertyDefinition, VTQ newValue, boolean forceOverwriteCurrentValue) {

        if(this.shouldGoToLocalCache(propertyDefinition)) {
            VTQ oldValue = _localPropertyValues.get(propertyDefinition.getName());

            // The entry is replaced only when the stored time is strictly earlier, so a value with
            // an equal timestamp keeps the existing entry. The old value is returned whether or
            // not it was replaced.
            if (oldValue != null && oldValue.getTime().compareTo(newValue.getTime()) < 0) {
                _localPropertyValues.put(propertyDefinition.getName(), newValue);
            }
            return oldValue;
        }

        // Properties that are not local go through the shared cache, keyed by this thing's name
        // plus the property name.
        return _propertyValueCache.setAndGetPropertyValue(this.getName(), propertyDefinition.getName(), newValue, forceOverwriteCurrentValue);

    }

    // Local and shared properties are told apart using this thing's instance property definitions.
    public void setPropertyValuesInCache(Map<String, VTQ> vtqs){
        PropertyDefinitionCollection propertyDefinitions = getInstancePropertyDefinitions();
        setPropertyValuesInCache(propertyDefinitions, vtqs);
    }

    /**
     * Sets property values in a single bulk call to the cache.  Splits out local properties first
     */
    private void setPropertyValuesInCache(PropertyDefinitionCollection propertyDefinitions, Map<String, VTQ> vtqs) {
        // A TreeMap passes the shared-cache batch in property-name order.
        TreeMap<String, VTQ> map = new TreeMap<>();
        for(Map.Entry<String, VTQ> entry : vtqs.entrySet()) {
            PropertyDefinition propertyDefinition = propertyDefinitions.get(entry.getKey());
            // Names with no instance definition are treated as shared and sent to the shared
            // cache.
            if(propertyDefinition != null && propertyDefinition.isLocalProperty()) {
                // Local values are overwritten here without the timestamp comparison used by the
                // single-value path.
                _localPropertyValues.put(entry.getKey(), entry.getValue());
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // The shared cache gets one bulk call for all non-local values.
        _propertyValueCache.putAll(this.getName(), map);
    }

    private void queuePropertyWriteForDatabase(PropertyDefinition def, VTQ vtq, boolean forceOverwrite) {
        PersistentPropertyEntry p = new PersistentPropertyEntry(this.getName(), this.getID(), def, vtq, forceOverwrite);
        ThingManager.getInstance().getPersistentPropertyDataProcessor().queueEntry(new PersistentPropertyStreamEntryMessage(p, PersistentPropertyStreamEntryMessage.OperationType.UPDATE));
    }

    public Map<String, VTQ> getPropertyValuesInCache(Set<String> propertyNames) {
       Map<String, VTQ> result = new TreeMap<>();
       TreeSet<String> propertyNameSet = new TreeSet<>();
        for(String propertyName: propertyNames) {
            // A name present in the local map counts as local even when it maps to null, so it is
            // never looked up in the shared cache.
            if(!_localPropertyValues.containsKey(propertyName)) {
                propertyNameSet.add(propertyName);
            } else {
                result.put(propertyName, _localPropertyValues.get(propertyName));
            }
        }
        // The shared lookup only covers names missing from the local map, so the two sources never
        // supply the same key.
        result.putAll(_propertyValueCache.getAll(this.getName(), propertyNameSet));
        return result;
    }

    /**
     * Fetches the cached values of all instance properties that satisfy the filter
     */
    public Map<String, VTQ> getPropertyValuesInCache(Predicate<PropertyDefinition> definitionFilter) {
        // Each instance property definition is tested against the filter, and only names that pass
        // are looked up.
        Set<String> propertyNames = getInstancePropertyDefinitions().values().stream().filter(definitionFilter).map(PropertyDefinition::getName).collect(Collectors.toSet());
        return getPropertyValuesInCache(propertyNames);
    }

    protected VTQ getPropertyValueInCache(PropertyDefinition propertyDefinition, Map<String, VTQ> prefetchValues) {

        // The local check comes before the prefetch map, so local properties ignore any prefetched
        // values.
        if(shouldGoToLocalCache(propertyDefinition)) {
            return _localPropertyValues.get(propertyDefinition.getName());
        }

        // A non-null prefetch map is final: a name missing from it returns null and the shared
        // cache is not consulted.
        if(prefetchValues!=null)
        {
            return prefetchValues.get(propertyDefinition.getName());
        }

        return _propertyValueCache.get(this.getName(), propertyDefinition.getName());
    }

    // The name is removed from both stores, because the caller need not know which one holds it.
    public void removePropertyValueFromCache(String name) {
        _localPropertyValues.remove(name);
        _propertyValueCache.remove(this.getName(), name);
    }

    public void removePropertyValuesFromCache(TreeSet<String> propertyNames) {
        // Null or empty input returns early, so the shared cache is not called with an empty
        // batch.
        if(propertyNames == null || propertyNames.isEmpty())
            return;

        for(String propertyName: propertyNames) {
            _localPropertyValues.remove(propertyName);
        }
        _propertyValueCache.removeAll(this.getName(), propertyNames);
    }
    // Non-persistent values and basic properties are removed in one batch after the loop, so the
    // shared cache sees a single call.
    private void clearNonPersistentPropertiesFromCache() {
        TreeSet<String> propertyNames = new TreeSet<>();
        AlertManager alertManager = AlertManager.getInstance();
        // Basic property values are always cleared, whatever their persistence setting.
        propertyNames.addAll(BASIC_PROPERTY_DEFINITIONS.keySet());
        for(PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
            if(!propertyDefinition.isPersistent()) {
                propertyNames.add(propertyDefinition.getName());
                // Alert lists are removed only once this thing has an ID.
                if(getID()!=null)
                alertManager.removeAlertList(this, propertyDefinition.getName());
            }

        }
        removePropertyValuesFromCache(propertyNames);
    }
    
    private void clearBuiltinPropertiesFromCache()
    {
    	// The key set is copied into a TreeSet, because removePropertyValuesFromCache takes a
    	// TreeSet.
    	TreeSet<String> builtinProperties = new TreeSet<>(BUILT_IN_PROPERTY_DEFINITIONS.keySet());
    	removePropertyValuesFromCache(builtinProperties);
    }

    public void clearPersistentPropertiesFromCache() {
        TreeSet<String> propertyNames = new TreeSet<String>();
        for(PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
            // Only persistent properties are cleared; non-persistent values stay in the cache.
            if(propertyDefinition.isPersistent()) {
                propertyNames.add(propertyDefinition.getName());
            }
        }
        removePropertyValuesFromCache(propertyNames);
    }

    private void setLastPropertyValue(PropertyDefinition propertyDefinition, VTQ vtq){
        // Local properties keep their last value per instance, while shared ones go to the static
        // cache under a key prefixed with the thing name.
        if(shouldGoToLocalCache(propertyDefinition))
            _localLastPropertyValues.put(propertyDefinition.getName(), vtq);
        else
            _propertyLastValueCache.put(getLastPropertyValueCacheId(propertyDefinition.getName()), vtq);
    }

    private VTQ getLastPropertyValue(PropertyDefinition propertyDefinition){
        if(shouldGoToLocalCache(propertyDefinition)) {
            return _localLastPropertyValues.get(propertyDefinition.getName());
        }
        return _propertyLastValueCache.get(getLastPropertyValueCacheId(propertyDefinition.getName()));
    }

    // All last values for this thing's instance properties are cleared, in both the local map and
    // the shared cache.
    protected void clearLastPropertyValueCache(){
        TreeSet<String> keys = new TreeSet<String>();
        for(PropertyDefinition propertyDefinition: this.getInstancePropertyDefinitions().values()) {
            // The local entry is removed for every instance property, whether or not it is local;
            // removing a missing key does nothing.
            _localLastPropertyValues.remove(propertyDefinition.getName());
            keys.add(getLastPropertyValueCacheId(propertyDefinition.getName()));
        }
        // With no property definitions the shared cache is not called.
        if(!keys.isEmpty()){
            _propertyLastValueCache.removeAll(keys);
        }
    }

    // The last-value cache is static and shared by all things, so keys carry the thing name. For
    // example, thing "Pump1" and property "temp" give "Pump1_lpv_temp".
    private String getLastPropertyValueCacheId(String name){
        return this.getName() + "_lpv_"+name;
    }

    public void onLoad() {

    }

    // Throws when the effective value stream name is empty or the named entity is not an
    // IValueStream. A warning is logged first.
    private IValueStream getValueStream() throws Exception {
        String effectiveValueStreamName = getEffectiveValueStreamName();
        if(StringUtilities.isNonEmpty(effectiveValueStreamName)) {
            // The thing is fetched directly by name. A missing entity or one of another type falls
            // through to the exception.
            Thing thing = ThingManager.getInstance().getEntityDirect(effectiveValueStreamName);
            if(thing instanceof IValueStream){
                return (IValueStream)thing;
            }
        }
        String errorMsg = "No value stream found for effective value stream name for Thing [" + this.getName() +"].";
        _logger.warn(errorMsg);
        throw new Exception(errorMsg);
    }


    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanThing(this, entityDependencyContext);
    }


    @BrilabexServiceDefinition(name = "QueryAuditHistory", description = "Query the historical audit entries for this Thing only", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Historical Audits for this thing only", baseType = "INFOTABLE", aspects = { "dataShape:AuditHistory" })
    public InfoTable QueryAuditHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
                                       @BrilabexServiceParameter(name = "startDate", description = "The earliest audit date to query", baseType = "DATETIME") DateTime startDate,
                                       @BrilabexServiceParameter(name = "endDate", description = "The latest audit date to query", baseType = "DATETIME") DateTime endDate,
                                       @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
                                       @BrilabexServiceParameter(name = "locale", description = "The localizationTable locale that is used to localize the results", baseType = "STRING") String locale) throws Exception {
        // The query is limited to entries for this thing's name and entity type.
        AuditSubsystem auditSubsystem =
                (AuditSubsystem) SubsystemManager.getInstance().getEntityDirect("AuditSubsystem");
        return auditSubsystem.queryAuditHistoryContextConstrained(maxItems, startDate, endDate, query, locale,
                                                                  this.getName(), this.getEntityTypeAsString(), false);
    }

    @BrilabexExtensionApiMethod(since = {9,2})
    @BrilabexServiceDefinition(name = "GetThingGroupDelegatedVisibilityPermissions", description = "Get the Visibility permissions from all the ThingGroups where this Thing is directly or indirectly a member")
    @BrilabexServiceResult(name = "result", description = "Delegated Permissions", baseType = "INFOTABLE", aspects = {"dataShape:DelegatedVisibilityPermission"})
    public InfoTable GetThingGroupDelegatedVisibilityPermissions() throws Exception
    {
    	return ThingGroupUtilities.getThingGroupDelegatedPermissions(this);
    }

    private void removeRealTimeAspect(ThingShapeDefinition metadata) {
        metadata.getPropertyDefinitions().forEach((name, propertyDefinition) -> propertyDefinition.getAspects().remove("isExternallyRouted"));
    }

    // The ID is the entity type, a dot, then the thing name.
    public String getResourceProviderId() {
        return this.getEntityType() + "." + this.getName();
    }

    public void handlePostCommitPropertyChangeEvent(InfoTable props) throws Exception {
        boolean update = false;
        for (ValueCollection processedProperty : props.getRows()) {
            // Rows whose "success" flag is false are skipped, so only committed properties are
            // added.
            if (((BooleanPrimitive) processedProperty.getPrimitive("success")).getValue()) {
                PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(processedProperty.getStringValue("name"));
                this.addProperty(propertyDefinition);
                update = true;
            }
        }
        String event = EventType.PostCommitPropertyChange.toString();
        // The post-commit event is queued even when no row succeeded.
        QueuePostCommitEvent(event);
        // Model change history is written only if at least one property was added.
        if (update) {
            this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                    "AddPropertyDefinitions", DateTime.now());
        }
    }

    private void initializeThingNotifyShape(ContextType contextType, ThingShape ts) throws Exception {
        ThingShapeUtilities.handleInitializeThing(ts, this, contextType);
    }

    private void mergeConfigurationNotifyShape(Thing thing, ThingShape ts) throws Exception {
        ThingShapeUtilities.handleUpdateThing(ts,thing, this);
    }

    private void disposeNotifyShape(ThingShape ts) throws Exception {
        ThingShapeUtilities.handleDisposeThing(ts, this);
    }
}
