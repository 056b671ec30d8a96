/*
 * Models a thing template: its own definitions, bindings, alert configurations, shared
 * configuration tables and per-instance permissions, which the things built on it inherit. Most
 * "effective" getters resolve a value by walking up to three sources: the instance shape, the
 * thing package shape and the implemented shapes, followed by the base template chain. The base
 * template is looked up by name on every call. Instance permissions stay in volatile local fields
 * until the entity has an ID; after that they are routed through AuthorizationManager, and
 * persistLocalPermissions moves any pending local changes across. Lifecycle runs
 * preInitializeEntity, then initializeEntity (package, base, configuration tables, bindings), then
 * initializeThingTemplate for secondary operations. fromXML and fromJSON build a fresh instance
 * once the instance shape future completes.
 */
package com.brilabex.thingtemplates;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.reflection.SecurityReflectionUtilities;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.utils.ThreadSafeLazyInitializer;
import org.slf4j.Logger;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import org.json.JSONObject;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingQueryUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.things.bindings.PropertyBindingManager;
import java.util.ArrayList;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.StringPrimitive;
import java.util.Collection;
import javax.naming.InvalidNameException;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.connected.RemoteValueStream;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.valuestreams.ValueStreamThing;
import org.joda.time.DateTime;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.provider.IThingTemplateModelProvider;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.primitives.ImagePrimitive;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import java.util.concurrent.CompletableFuture;
import org.w3c.dom.Element;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.utils.HandleBindingUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.exceptions.ValidationException;


/**
 * Two lookup styles recur in this class. The first-match getters (getEffectivePropertyDefinition
 * and its siblings) return the first hit in the order instance shape, thing package shape,
 * implemented shapes, then the base template. The merge builders (getExtendedShape,
 * getInstanceMetadata and others) call putAll repeatedly, so a source merged later replaces an
 * earlier entry of the same name. When changing one of them, keep this distinction in mind:
 * reordering a first-match search changes which definition wins, and reordering putAll calls
 * changes it in the opposite direction.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity,
		IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity {

	private static final long serialVersionUID = 8822574617810705782L;
	// Application logger for lifecycle, validation and lookup warnings. The security logger below
	// is used only by the instance authorization checks, at trace level, before a security
	// exception is generated.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingTemplate.class);
	private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(ThingTemplate.class);

	// Cached thing package entity. It is not a model property, so it is rebuilt from
	// _thingPackageName in preInitializeEntity and initializeEntity, or lazily in getThingPackage.
	// getEffectiveServiceHandler and getLocalImplementedThingShapes read this field directly
	// without a lookup, so they see null until one of those paths has filled it.
	private ThingPackage _thingPackage = null;

	// Name of the value stream bound directly to this template. An empty string means none is set
	// here, and getEffectiveValueStreamName then falls back to the base chain. setValueStreamName
	// ignores null, so the field keeps a non-null value unless it is assigned directly.
	@ModelProperty(key = "valueStream", dbtype = BaseTypes.STRING)
	private String _valueStreamName = "";

	// Package named directly on this template. Empty means the package comes from the base
	// template; getThingPackage and getEffectiveThingPackageName both walk up the chain in that
	// case. fromXML and fromJSON read this value only when no base template is given.
	@ModelProperty(key = "thingPackage", dbtype = BaseTypes.STRING)
	private String _thingPackageName = "";

	// Name of the parent template. setBaseThingTemplateName turns empty input into GenericThing
	// for every template except GenericThing itself, so ordinary templates always have some parent
	// name after going through the setter.
	@ModelProperty(key = "baseThingTemplate", dbtype = BaseTypes.STRING)
	private String _baseThingTemplateName = "";

	// Shapes declared directly on this template, without the package's shapes. The field may stay
	// null until getImplementedThingShapes creates it, which is why several methods test it for
	// null before iterating instead of calling the getter.
	@ModelProperty(key = "implementedShapes", dbtype = BaseTypes.STRING)
	private EntityReferenceCollection _implementedThingShapes;

	// The template's own property, service and event definitions, subscriptions and handlers.
	// Effective lookups consult it first, and it is the only place hasLocal*Definition and
	// RemovePropertyDefinition look.
	@ModelProperty(key = "thingShape", dbtype = BaseTypes.JSON)
	private ThingShapeInstance _instanceShape = new ThingShapeInstance();

	// Pending instance permissions for a template that has no ID yet. ThreadSafeLazyInitializer
	// creates them on first access under a lock on this. persistLocalPermissions pushes them to
	// AuthorizationManager and then nulls all three fields.
	private volatile RunTimePermissionCollection _localInstanceRunTimePermissions;
	private volatile DesignTimePermissionCollection _localInstanceDesignTimePermissions;
	private volatile VisibilityPermissionCollection _localInstanceVisibilityPermissions;

	// Shared configuration tables persisted with the template. The getter creates an empty
	// collection on first use. The typed get*ConfigurationSetting readers return null instead of
	// creating it, so reading never allocates.
	@ModelProperty(key = "sharedConfigurationTables", dbtype = BaseTypes.JSON)
	private ConfigurationTableCollection _sharedConfigurationTables;

	// This and the next three binding collections are created lazily by their getters, with a null
	// check, a lock on this and a second null check. The get-by-name methods read the field
	// directly and return null when the collection was never created, so they do not allocate.
	@ModelProperty(key = "remoteServiceBindings", dbtype = BaseTypes.JSON)
	private RemoteServiceBindingCollection _remoteServiceBindingCollection;

	@ModelProperty(key = "propertyBindings", dbtype = BaseTypes.JSON)
	private LocalPropertyBindingCollection _localPropertyBindingCollection;

	@ModelProperty(key = "remotePropertyBindings", dbtype = BaseTypes.JSON)
	private RemotePropertyBindingCollection _remotePropertyBindingCollection;

	@ModelProperty(key = "remoteEventBindings", dbtype = BaseTypes.JSON)
	private RemoteEventBindingCollection _remoteEventBindingCollection;

	// Alert configurations declared on this template alone. getEffectiveAlertConfiguration merges
	// them with those of the ancestors and implemented shapes, and validateConfiguration checks
	// each alert's name and base type.
	@ModelProperty(key = "alertConfigurations", dbtype = BaseTypes.JSON)
	private AlertConfigurationCollection _alertConfigurationCollection;

	// Reference to this template, built on first use by getEntityReference and reused by the
	// permission methods as the key into AuthorizationManager.
	private EntityReference _entityReference;

	// Adds another template's instance permissions into this one's collections, in the order
	// design time, run time, visibility. Each side's collection comes from AuthorizationManager
	// when that template has an ID, or from its local field otherwise. Nothing is persisted here;
	// callers must call the persist methods if the merge should survive.
	public void mergeInstancePermissions(ThingTemplate entity) {
		getInstanceDesignTimePermissions().mergePermissions(entity.getInstanceDesignTimePermissions());
		getInstanceRunTimePermissions().mergePermissions(entity.getInstanceRunTimePermissions());
		getInstanceVisibilityPermissions().mergePermissions(entity.getInstanceVisibilityPermissions());
	}

	// Wires runtime behaviour in four ordered steps: handlers on the instance shape, then the
	// instance shape's subscriptions, then the package's subscriptions, then the alert store. The
	// Java class handed to the handlers comes from the package. Any Throwable is logged with the
	// template's name and rethrown unchanged, so the caller still sees the original failure.
	public void initializeThingTemplate(ContextType contextType) throws Exception {
		try {
			ThingPackage thingPackage = getThingPackage();
			Class<?> thingPackageClass = null;

			// Only packages backed by a Java class need a class lookup. Out-of-process packages,
			// or a missing package, leave thingPackageClass null for initializeHandlers.
			if (thingPackage != null && !thingPackage.isOoPPackage()) {
				String thingPackageClassName = thingPackage.getClassName();
				// The class name is checked by reflection to extend Thing before Class.forName is
				// called, so a name that fails the check is never loaded.
				boolean classExtendsThing = SecurityReflectionUtilities.checkClassExtendsSuperClass(thingPackageClassName,
						Thing.class.getCanonicalName());
				if (classExtendsThing) {
					thingPackageClass = Class.forName(thingPackageClassName);
				} else {
					_logger.warn("Class name [{}] specified with ThingPackage does not extend Thing class", thingPackageClassName);
					// A package class that does not extend Thing aborts initialization. The catch
					// below logs the template's name and rethrows this exception.
					throw new ClassNotFoundException("ThingPackage className is invalid");
				}
			}

			// A fresh EntityReference is passed here, not the cached one from getEntityReference.
			getInstanceShape().initializeHandlers(this, getThingPackage(), null, thingPackageClass, new EntityReference(this));
			getInstanceShape().initializeSubscriptions(contextType);
			initializeThingPackageSubscriptions(contextType);
			initializeAlerts(contextType);
		} catch (Throwable eInitialize) {
			_logger.error("Unable to initialize Thing Template [{}]", getName(), eInitialize);
			throw eInitialize;
		}

	}

	// Runs the base preprocessing of a configuration table, then asks RunAsUserUtilities to check
	// the run-as user in that table for this template's entity type. A failure in either step
	// propagates and stops the table from being used.
	@Override
	protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
		super.preProcessConfigurationTable(tableName, configurationTable);
		RunAsUserUtilities.isNewRunAsUserValid(RunAsUserUtilities.getRunAsUserEntityType(this), this, tableName, configurationTable);
	}

	// Registers the package's subscriptions, but only when this template names its own package. A
	// template that inherits its package from the base chain skips this step, because
	// getThingPackageName returns the local field only.
	private void initializeThingPackageSubscriptions(ContextType contextType) throws Exception {
		if (!getThingPackageName().isEmpty()) {
			for (Subscription subscription : getThingPackage().getThingShape().getSubscriptions().values()) {
				// Disabled subscriptions are skipped entirely, so no store entry exists for them
				// until they are enabled through a separate path.
				if (!subscription.isEnabled()) {
					continue;
				}

				// get the handler from the base
				IServiceHandler handler = getThingPackage().getThingShape().getEventHandler(subscription.getName());

				// A subscription whose handler name has no match on the package shape is only
				// logged. Initialization continues with the next subscription, so one broken
				// subscription does not block the others.
				if (handler == null) {
					_logger.warn("Subscription was defined, but no Event Handler was found on {} on Thing {} for {}", getThingPackage().getName(), getName(), subscription.getName());
				} else {
					// Package subscriptions are registered as non-dynamic, which
					// addActiveSubscription turns into the persisted flag true for the store.
					addActiveSubscription(subscription, handler, false, contextType);
				}
			}
		}
	}

	// Only templates that already have an ID get an alert store. A freshly deserialized template
	// (ID null) is skipped until it is initialized after persisting.
	private void initializeAlerts(ContextType contextType) throws Exception {
		if (getID() != null) {
			AlertManager.getInstance().initializeAlertStore(this, contextType);
		}
	}

	// Registers one subscription in the subscription store, with this template as subscriber. The
	// subscription is cloned first, so the default source written below changes only the copy and
	// never the definition held in the shape.
	private void addActiveSubscription(Subscription subscription, IServiceHandler handler, boolean isDynamicSubscription, ContextType contextType) throws Exception {
		Subscription temp = subscription.clone();

		// default subscriptions use this template as the source and
		// thingtemplates as the source type
		if (StringUtilities.isNullOrEmpty(temp.getSource())) {
			temp.setSource(this.getName());
			temp.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
		} else {
			// An explicit source keeps the source type declared on the original subscription.
			temp.setSourceType(subscription.getSourceType());
		}

		// Subscribe to the intended publisher.
		EntityReference publisher = new EntityReference(temp.getSource(), temp.getSourceType());
		// The subscriber key combines template name, type and subscription name, so two
		// subscriptions with the same name on one template map to the same subscriber.
		SubscriberReference subscriber = new SubscriberReference(getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate, temp.getName(), isDynamicSubscription);

		ISubscriptionStoreCache subscriptionCache = IStoreCache.getInstance(ISubscriptionStoreCache.class);
		ISubscriptionStore subscriptionStore = subscriptionCache.getStore();
		// The flag passed after the event descriptor is the inverse of isDynamicSubscription.
		// Static subscriptions such as the package ones pass true; dynamic ones pass false.
		subscriptionStore.addSubscription(publisher, subscriber, temp.getEventDescriptor(), !isDynamicSubscription, contextType);
	}

	// Returns the remote event bindings, creating an empty collection on first call. The second
	// null check inside the lock stops two threads that both saw null from each creating a
	// collection and losing one.
	@Override
	public RemoteEventBindingCollection getRemoteEventBindings() {
		if (_remoteEventBindingCollection == null) {
			synchronized (this) {
				if (_remoteEventBindingCollection == null) {
					_remoteEventBindingCollection = new RemoteEventBindingCollection();
				}
			}
		}

		return _remoteEventBindingCollection;
	}

	// Name lookup that never creates the collection: returns null both for an unknown name and
	// when no binding was ever set.
	@Override
	public RemoteEventBinding getRemoteEventBinding(String name) {
		return _remoteEventBindingCollection == null ? null : _remoteEventBindingCollection.get(name);
	}

	// Replaces the whole collection. A null argument is accepted, and the next
	// getRemoteEventBindings call then creates an empty collection.
	@Override
	public void setRemoteEventBindings(RemoteEventBindingCollection values) {
		_remoteEventBindingCollection = values;
	}

	// Same lazy creation pattern as the event bindings, for remote service bindings.
	@Override
	public RemoteServiceBindingCollection getRemoteServiceBindings() {
		if (_remoteServiceBindingCollection == null) {
			synchronized (this) {
				if (_remoteServiceBindingCollection == null) {
					_remoteServiceBindingCollection = new RemoteServiceBindingCollection();
				}
			}
		}

		return _remoteServiceBindingCollection;
	}

	@Override
	public EntityReference getEntityReference() {
		if (_entityReference == null) {
			_entityReference = new EntityReference(this);
		}
		return _entityReference;
	}

	// Returns null without creating the collection when no service bindings were ever set.
	@Override
	public RemoteServiceBinding getRemoteServiceBinding(String name) {
		return _remoteServiceBindingCollection == null ? null : _remoteServiceBindingCollection.get(name);
	}

	@Override
	public void setRemoteServiceBindings(RemoteServiceBindingCollection values) {
		_remoteServiceBindingCollection = values;
	}

	// Lazily creates the local property bindings. initializeEntity registers this same collection
	// with PropertyBindingManager.
	@Override
	public LocalPropertyBindingCollection getLocalPropertyBindings() {
		if (_localPropertyBindingCollection == null) {
			synchronized (this) {
				if (_localPropertyBindingCollection == null) {
					_localPropertyBindingCollection = new LocalPropertyBindingCollection();
				}
			}
		}

		return _localPropertyBindingCollection;
	}

	// Null when the collection was never created or the property has no local binding.
	@Override
	public LocalPropertyBinding getLocalPropertyBinding(String name) {
		return _localPropertyBindingCollection == null ? null : _localPropertyBindingCollection.get(name);
	}

	@Override
	public void setLocalPropertyBindings(LocalPropertyBindingCollection values) {
		_localPropertyBindingCollection = values;
	}

	// Lazily creates the remote property bindings. initializeEntity registers them with
	// PropertyBindingManager, and getEffectiveRemotePropertyBindings later reads the merged result
	// from there.
	@Override
	public RemotePropertyBindingCollection getRemotePropertyBindings() {
		if (_remotePropertyBindingCollection == null) {
			synchronized (this) {
				if (_remotePropertyBindingCollection == null) {
					_remotePropertyBindingCollection = new RemotePropertyBindingCollection();
				}
			}
		}

		return _remotePropertyBindingCollection;
	}

	// Null when the collection was never created or the property has no remote binding.
	@Override
	public RemotePropertyBinding getRemotePropertyBinding(String name) {
		return _remotePropertyBindingCollection == null ? null : _remotePropertyBindingCollection.get(name);
	}

	@Override
	public void setRemotePropertyBindings(RemotePropertyBindingCollection values) {
		_remotePropertyBindingCollection = values;
	}

	/**
	 * Get the alert configurations defined on this thing template, creating
	 * an empty collection on first use
	 *
	 * @return alertSettings
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public AlertConfigurationCollection getAlertConfigurations() {
		// Uses a null check, a lock on this and a second null check so concurrent first calls end
		// up sharing one collection.
		if (_alertConfigurationCollection == null) {
			synchronized (this) {
				if (_alertConfigurationCollection == null) {
					_alertConfigurationCollection = new AlertConfigurationCollection();
				}
			}
		}

		return _alertConfigurationCollection;
	}

	// Replaces the collection outright. dispose passes this field to the anomaly watcher directly,
	// so the value set here is what gets disposed.
	@Override
	public void setAlertConfigurations(AlertConfigurationCollection alertSettings) {
		this._alertConfigurationCollection = alertSettings;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public AlertConfigurationCollection getEffectiveAlertConfiguration() {
		AlertConfigurationCollection effectiveAlertConfigurationCollection = new AlertConfigurationCollection();
		addInheritedAlertConfigurations(effectiveAlertConfigurationCollection);
		for (ThingShape shape : getImplementedThingShapeReferences().values()) {
			effectiveAlertConfigurationCollection.mergeAlertConfigurations(shape.getAlertConfigurations());
		}

		effectiveAlertConfigurationCollection.mergeAlertConfigurations(getAlertConfigurations());

		return effectiveAlertConfigurationCollection;
	}

	// Recursion goes to the root first, then merges the parent's effective configuration, which
	// itself includes the parent's ancestors. For the chain C to B to A, C gets A's effective set,
	// then B's effective set (which contains A again), before C adds its shapes and its own set.
	protected void addInheritedAlertConfigurations(AlertConfigurationCollection alertSettings) {
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if (parentThingTemplate != null) {
			parentThingTemplate.addInheritedAlertConfigurations(alertSettings);
			alertSettings.mergeAlertConfigurations(parentThingTemplate.getEffectiveAlertConfiguration());
		}
	}

	// Looks only in the instance shape and then up the base chain. The package and implemented
	// shapes are not consulted, unlike getEffectiveServiceHandler. Returns null when no template
	// in the chain has a handler with that name.
	public IServiceHandler getServiceHandler(String serviceName) {
		IServiceHandler handler = getInstanceShape().getServiceHandler(serviceName);

		if (handler == null) {
			ThingTemplate parentThingTemplate = getBaseThingTemplate();
			if (parentThingTemplate != null) {
				handler = parentThingTemplate.getServiceHandler(serviceName);
			}
		}

		return handler;
	}

	public String getThingPackageName() {
		return this._thingPackageName;
	}

	public void setThingPackageName(String value) {
		this._thingPackageName = value;
	}

	// Returns the nearest non-empty package name in the chain. Example: C has no package, its base
	// B names "P", so the result is "P". Null when no template in the chain names one.
	public String getEffectiveThingPackageName() {
		if (StringUtilities.isNonEmpty(getThingPackageName())) {
			return getThingPackageName();
		}

		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if (parentThingTemplate != null) {
			return parentThingTemplate.getEffectiveThingPackageName();
		}

		return null;
	}

	// Nearest non-empty value stream name up the base chain, or null. Example: own name "",
	// parent's "VS1", so the result is "VS1".
	public String getEffectiveValueStreamName() {
		if (StringUtilities.isNonEmpty(getValueStreamName())) {
			return getValueStreamName();
		}

		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if (parentThingTemplate != null) {
			return parentThingTemplate.getEffectiveValueStreamName();
		}

		return null;
	}

	public String getValueStreamName() {
		return _valueStreamName;
	}

	// Null is ignored, so the previous value stays. Empty string is accepted and means "inherit
	// from the base chain".
	public void setValueStreamName(String _valueStreamName) {

		if (_valueStreamName != null) {
			this._valueStreamName = _valueStreamName;
		}
	}

	/**
	 * @return String
	 * @since 6.6
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetBaseThingTemplate", description = "Get base thing template name", category = "Template")
	@BrilabexServiceResult(name = "result", description = "Base thing template name", baseType = "THINGTEMPLATENAME")
	public String GetBaseThingTemplate() {
		if (StringUtilities.isNonEmpty(getBaseThingTemplateName())) {
			return getBaseThingTemplateName();
		}
		return "";
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String getBaseThingTemplateName() {
		return this._baseThingTemplateName;
	}

	// Picks the base name to use when the stored one is empty or GenericThing (case-insensitive).
	// In that case the base declared by the package wins. Example: template "Pump" with base
	// GenericThing whose package declares base "Machine" returns "Machine". If the package
	// declares "Pump" itself, the stored name is returned so the template never points at itself.
	public String getBaseThingTemplateNameForPatch() {
		String baseTemplateName = getBaseThingTemplateName();

		// if we don't have a name set here OR if the base thing template name
		// are set to GenericThing, we may need to do something different
		if (StringUtilities.isNullOrEmpty(baseTemplateName) || baseTemplateName.equalsIgnoreCase("GenericThing")) {

			// grab the base thing package (if one exists)
			ThingPackage thingPackage = getThingPackage();
			String thingPackageBaseThingTemplateName = (thingPackage == null) ? null : thingPackage.getBaseThingTemplateName();

			// if we have a base thing package and it has a base thing
			// template set, use the base thing template defined on the base
			// thing package
			if (thingPackage != null && StringUtilities.isNonEmpty(thingPackageBaseThingTemplateName)) {

				if (getName().equals(thingPackageBaseThingTemplateName)) {
					return baseTemplateName;
				}
				return thingPackageBaseThingTemplateName;
			}
		}

		return baseTemplateName;
	}

	/**
	 * @param value
	 * @since 6.6
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setBaseThingTemplateName(String value) {
		if (StringUtilities.isNullOrEmpty(value)) {
			if (!getName().equals("GenericThing"))
				value = "GenericThing";
		}
		this._baseThingTemplateName = value;
	}

	/**
	 * Get the local design time permissions. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be pulled from the authorization manager.
	 * 
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public DesignTimePermissionCollection getInstanceDesignTimePermissions() {
		if (hasID()) {
			return AuthorizationManager.getInstance().getDesignTimePermissionsForEntity(getEntityReference(), true);
		} else {
			// The initializer reads the volatile field, creates an empty collection if it is null,
			// and writes it back while holding a lock on this.
			return ThreadSafeLazyInitializer.get(() -> _localInstanceDesignTimePermissions, DesignTimePermissionCollection::new, lazySetPerms -> _localInstanceDesignTimePermissions = lazySetPerms,
					this);
		}
	}

	/**
	 * Set the local design time permissions. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be stored in the authorization manager.
	 * 
	 * @param value
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setInstanceDesignTimePermissions(DesignTimePermissionCollection value) {
		// With an ID the whole collection is handed to AuthorizationManager; without one it only
		// replaces the local field and nothing is persisted.
		if (hasID()) {
			AuthorizationManager.getInstance().setPermissionsForEntity(getEntityReference(), true, value);
		} else {
			_localInstanceDesignTimePermissions = value;
		}
	}

	/**
	 * Add a local design time permission. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be stored in the authorization manager.
	 *
	 * @throws Exception
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addInstanceDesignTimePermission(PermissionTypes type, Permission permission) throws Exception {
		SecurityUtilities.validateDesignTimePermission(permission);
		getInstanceDesignTimePermissions().addPermission(type, permission);

		if (getEntityModelProvider().entityExists(getID())) {
			this.persistInstanceDesignTimePermissions();
		}
	}

	/**
	 * Delete a local design time permission. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be stored in the authorization manager.
	 * 
	 * @throws Exception
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void deleteInstanceDesignTimePermission(PermissionTypes type, Permission permission) throws Exception {
		getInstanceDesignTimePermissions().deletePermission(type, permission);

		if (getEntityModelProvider().entityExists(getID())) {
			this.persistInstanceDesignTimePermissions();
		}
	}

	/**
	 * Get the local visibility permissions. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be pulled from the authorization manager.
	 * 
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public VisibilityPermissionCollection getInstanceVisibilityPermissions() {
		if (hasID()) {
			return AuthorizationManager.getInstance().getVisibilityPermissionsForEntity(getEntityReference(), true);
		} else {
			return ThreadSafeLazyInitializer.get(() -> _localInstanceVisibilityPermissions, VisibilityPermissionCollection::new, lazySetPerms -> _localInstanceVisibilityPermissions = lazySetPerms,
					this);
		}
	}

	/**
	 * Set the local Visibility permissions. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be stored in the authorization manager.
	 * 
	 * @param value
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setInstanceVisibilityPermissions(VisibilityPermissionCollection value) {
		if (hasID()) {
			AuthorizationManager.getInstance().setPermissionsForEntity(getEntityReference(), true, value);
		} else {
			_localInstanceVisibilityPermissions = value;
		}
	}

	/**
	 * Add a local managed visibility permission. If no model has been provided
	 * yet, the permissions will be stored locally. If a model has been
	 * provided, the permissions will be stored in the authorization manager.
	 *
	 * @throws Exception
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addInstanceVisibilityPermission(PermissionTypes type, Permission permission) throws Exception {
		SecurityUtilities.validateVisibilityPermission(permission);
		getInstanceVisibilityPermissions().addPermission(type, permission);
		persistInstanceVisibilityPermissions();
	}

	/**
	 * Delete a local managed visibility permission. If no model has been
	 * provided yet, the permissions will be stored locally. If a model has been
	 * provided, the permissions will be stored in the authorization manager.
	 * 
	 * @throws Exception
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void deleteInstanceVisibilityPermission(PermissionTypes type, Permission permission) throws Exception {
		// Removes the entry, then persists only when the entity already exists in the model.
		getInstanceVisibilityPermissions().deletePermission(type, permission);

		if (getEntityModelProvider().entityExists(getID())) {
			this.persistInstanceVisibilityPermissions();
		}
	}

	/**
	 * Get the local run time permissions. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be pulled from the authorization manager.
	 * 
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public RunTimePermissionCollection getInstanceRunTimePermissions() {
		// Same routing by hasID as the design-time getter, for run-time permissions.
		if (hasID()) {
			return AuthorizationManager.getInstance().getRunTimePermissionsForEntity(getEntityReference(), true);
		} else {
			return ThreadSafeLazyInitializer.get(() -> _localInstanceRunTimePermissions, RunTimePermissionCollection::new, lazySetPerms -> _localInstanceRunTimePermissions = lazySetPerms,
					this);
		}
	}

	/**
	 * Set the local run time permissions. If no model has been provided yet,
	 * the permissions will be stored locally. If a model has been provided, the
	 * permissions will be stored in the authorization manager.
	 * 
	 * @param value
	 * @since 6.6
	 */
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setInstanceRunTimePermissions(RunTimePermissionCollection value) {
		// With an ID the collection goes to AuthorizationManager; otherwise it only replaces the
		// local field.
		if (hasID()) {
			AuthorizationManager.getInstance().setPermissionsForEntity(getEntityReference(), true, value);
		} else {
			_localInstanceRunTimePermissions = value;
		}
	}

	/**
	 * Checks for run time authorization on a thing. This checks first on the
	 * current Thing Template, followed by all of the shapes and then by any
	 * Thing Template that this Thing Template inherits from.
	 * 
	 * @param entity
	 *            The thing that the instance should be checked against.
	 * @param permission
	 *            What permission to validate.
	 * @param targetName
	 *            The name of the resource to check.
	 * @param ctx
	 *            The security context to check against.
	 * @param allowSystemUser
	 *            Whether the system user is allowed.
	 * @return true if the permission is granted; false if not.
	 */

	public boolean checkInstanceRunTimeAuthorization(Thing entity, PermissionTypes permission, String targetName, SecurityContext ctx, boolean allowSystemUser) throws Exception {
		// Each recursive call runs inside its own try block, so an exception in an ancestor is
		// logged and reported by that ancestor's call. If generateSecurityException returns
		// instead of throwing, the method falls through to false.
		try {
			if (RunTimePermissionCollection.checkInstancePermissions(getEntityReference(), entity, permission, targetName, ctx, allowSystemUser)) {
				return true;
			}

			// Shapes are checked in the iteration order of the HashMap from
			// getImplementedThingShapeReferences. The first shape that grants ends the search.
			for (ThingShape shape : this.getImplementedThingShapeReferences().values()) {
				if (shape.checkInstanceRunTimeAuthorization(entity, permission, targetName, ctx, allowSystemUser)) {
					return true;
				}
			}

			// getBaseThingTemplate is called twice, once to test for null and once to recurse,
			// which means two manager lookups by name.
			if (getBaseThingTemplate() != null) {
				return getBaseThingTemplate().checkInstanceRunTimeAuthorization(entity, permission, targetName, ctx, allowSystemUser);
			}
		} catch (Exception ex) {
			_loggerSecurity.trace("Instance run time authorization check failed due to Exception: {}", ex.getMessage());
			generateSecurityException(permission, targetName);
		}
		return false;
	}

	/**
	 * Checks for design time authorization on a thing. This checks the
	 * current Thing Template and then any Thing Template that this Thing
	 * Template inherits from.
	 * 
	 * @param entity
	 *            The thing that the instance should be checked against.
	 * @param permission
	 *            What permission to validate.
	 * @param ctx
	 *            The security context to check against.
	 * @param allowSystemUser
	 *            Whether the system user is allowed.
	 * @return true if the permission is granted; false if not.
	 */

	public boolean checkInstanceDesignTimeAuthorization(Thing entity, PermissionTypes permission, SecurityContext ctx, boolean allowSystemUser) throws Exception {
		// Design-time checks cover this template and its base chain only. Implemented shapes are
		// not consulted, unlike the run-time check.
		try {
			if (DesignTimePermissionCollection.checkInstancePermissions(getEntityReference(), entity, permission, ctx, allowSystemUser)) {
				return true;
			}

			if (getBaseThingTemplate() != null) {
				return getBaseThingTemplate().checkInstanceDesignTimeAuthorization(entity, permission, ctx, allowSystemUser);
			}
		} catch (Exception ex) {
			_loggerSecurity.trace("Instance design time authorization check failed due to Exception: {}", ex.getMessage());
			generateSecurityException(permission);
		}
		return false;
	}
	 
	// Convenience overload that checks stored visibility permissions without the
	// programmatic-visibility option.
	public boolean checkInstanceVisibilityAuthorization(Thing entity,PermissionTypes permission,SecurityContext ctx) throws Exception {
		return checkInstanceVisibilityAuthorization(entity,permission,ctx,false);
	}
    
    // Grants when this template's visibility permissions allow. Otherwise it recurses to the base
    // template, and the root of the chain yields false. Any exception is traced, handed to
    // generateSecurityException, and turned into false if that call returns.
    public boolean checkInstanceVisibilityAuthorization(Thing entity,PermissionTypes permission,SecurityContext ctx, boolean checkProgrammaticVisibility) throws Exception {
    	try {
			if(VisibilityPermissionCollection.checkInstancePermissions(this.getEntityReference(),entity,permission,ctx,checkProgrammaticVisibility)) {
				return true;
			}
			else{
				if(getBaseThingTemplate() == null)
					return false;
				else
					return getBaseThingTemplate().checkInstanceVisibilityAuthorization(entity, permission, ctx, checkProgrammaticVisibility);
			}
    	}
    	catch(Exception ex) {
	        _loggerSecurity.trace("Instance visibility authorization check failed due to Exception: {}",ex.getMessage());
	        generateSecurityException(permission);
	        return false;
    	}
    }
	
	@Override
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	public void addInstanceRunTimePermission(PermissionTypes permissionType, String resourceName,  Permission permission) throws Exception {
    	// Validates the permission before adding it under the given type and resource. Persists
    	// only when the entity already exists; a new template keeps the change in its local
    	// collection.
    	SecurityUtilities.validateRunTimePermission(permission);
    	this.getInstanceRunTimePermissions().addPermission(permissionType, resourceName, permission);
        if(getEntityModelProvider().entityExists(getID())) {
        	this.persistInstanceRunTimePermissions();
        }
    }
    
	@Override
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    public void deleteInstanceRunTimePermission(PermissionTypes permissionType, String resourceName,  Permission permission) throws Exception {
        // Removes the entry for that type, resource and permission, then persists if the entity
        // exists.
        this.getInstanceRunTimePermissions().deletePermission(permissionType, resourceName, permission);
        if(getEntityModelProvider().entityExists(getID())) {
        	this.persistInstanceRunTimePermissions();
        }
    }

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="AddInstanceRunTimePermission",description="Add an instance  run time permission",category="Permissions")  
    public void AddInstanceRunTimePermission(  
                    @BrilabexServiceParameter(name="type",description="Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)",baseType="STRING") String type,  
                    @BrilabexServiceParameter(name="resource",description="Resource name (* = all or enter a specific resource to override)",baseType="STRING") String resource,  
                    @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
                    @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType,  
                    @BrilabexServiceParameter(name="allow",description="Permission (true = allow, false = deny)",baseType="BOOLEAN") Boolean allow) throws Exception
    {
    	PermissionTypes permissionType = null;
        try
        {
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(!PermissionTypes.isRunTimePermission(permissionType.code()))
        	throw new Exception("Not a Runtime Permission");
        if(StringUtilities.isNullOrEmpty(resource))
        	throw new Exception("Invalid Resource Name");
        // The resource is checked against getInstanceMetadata, which spans this template, its
        // shapes, ancestors and package, so a property inherited from any of those is accepted.
        ThingShape.validateInstanceRunTimePermission(permissionType,resource,getInstanceMetadata());  
        
        EntityReference entityReference = null;
        // Principal type must match the enum constant name exactly (User or Group), compared
        // case-sensitively. The principal must exist in its manager, otherwise the call fails
        // before anything changes.
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        Permission permission = new Permission(entityReference,allow);
        // The snapshot is a clone taken before the add, because the add mutates the same
        // collection. Without the clone the audit would compare the new state against itself.
        // Templates without an ID skip both snapshot and audit.
        RunTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	oldPermissions = this.getInstanceRunTimePermissions().clone();
        }
        this.addInstanceRunTimePermission(permissionType, resource, permission);
        if(this.hasID()) {
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        }
    }
    
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="DeleteInstanceRunTimePermission",description="Delete an instance  run time permission",category="Permissions")     
    public void DeleteInstanceRunTimePermission(  
            @BrilabexServiceParameter(name="type",description="Permission type",baseType="STRING") String type,  
            @BrilabexServiceParameter(name="resource",description="Resource name",baseType="STRING") String resource,  
            @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
            @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType) throws Exception
    {
        // Mirrors the add service, but takes no allow flag and does not require a run-time type.
        // The permission object is built with allow set to false.
        PermissionTypes permissionType = null;
        try
        {
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        // A null result from fromString is rejected with the same message as a parse failure.
        if(permissionType == null) {
        	throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        ThingShape.validateInstanceRunTimePermission(permissionType,resource,getInstanceMetadata());  
        
        EntityReference entityReference = null;
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        // The old permissions are cloned before deleting so the audit can show what was removed.
        Permission permission = new Permission(entityReference, false);
        RunTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	oldPermissions = this.getInstanceRunTimePermissions().clone();
        }
        this.deleteInstanceRunTimePermission(permissionType,resource,permission);  
        if(this.hasID()) {
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        }
    }
    
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="AddInstanceDesignTimePermission",description="Add an instance design time permission",category="Permissions")   
    public void AddInstanceDesignTimePermission(  
                    @BrilabexServiceParameter(name="type",description="Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)",baseType="STRING") String type,   
                    @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
                    @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType,  
                    @BrilabexServiceParameter(name="allow",description="Permission (true = allow, false = deny)",baseType="BOOLEAN") Boolean allow) throws Exception
    {
    	// Design-time variant: it takes no resource. The type must parse and be a design-time
    	// permission, and the principal is resolved the same way as in the run-time services.
    	PermissionTypes permissionType = null;
        try
        {
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(permissionType == null) {
        	throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(!PermissionTypes.isDesignTimePermission(permissionType.code()))
        	throw new Exception("Not a Design Time Permission");
        
        EntityReference entityReference = null;
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        Permission permission = new Permission(entityReference,allow);
        DesignTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	// Cloned before the add so the audit compares distinct before and after states.
        	oldPermissions = getInstanceDesignTimePermissions().clone();
        }
        this.addInstanceDesignTimePermission(permissionType, permission);
        if(this.hasID()) {
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
        }
    }
    
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="DeleteInstanceDesignTimePermission",description="Delete an instance design time permission",category="Permissions")     
    public void DeleteInstanceDesignTimePermission(  
            @BrilabexServiceParameter(name="type",description="Permission type",baseType="STRING") String type,  
            @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
            @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType) throws Exception
    {
        // Design-time delete: the type must be a design-time permission, and the permission is
        // built with allow false as the identifying value.
        PermissionTypes permissionType = null;
        try
        {
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(permissionType == null) {
        	throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(!PermissionTypes.isDesignTimePermission(permissionType.code()))
        	throw new Exception("Not a Design Time Permission");
                
        
        EntityReference entityReference = null;
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        Permission permission = new Permission(entityReference, false);
        // Snapshot and audit happen only for templates with an ID; for new templates the change
        // stays local.
        DesignTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	oldPermissions = getInstanceDesignTimePermissions().clone();
        }
        this.deleteInstanceDesignTimePermission(permissionType,permission);  
        if(this.hasID()) {
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
        }
    }
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="AddInstanceVisibilityPermission",description="Add a visibility permission",category="Permissions")   
	public void AddInstanceVisibilityPermission(  
	        @BrilabexServiceParameter(name="principal",description="Principal name (name of organization or organization unit)",baseType="STRING") String principal,  
	        @BrilabexServiceParameter(name="principalType",description="Principal type (Organization or Organization Unit)",baseType="STRING") String principalType) throws Exception
	{
	    // Visibility principals are not looked up: the type string must equal an enum constant
	    // name exactly, and the principal name is stored as given in an EntityReference. The
	    // permission is always an allow entry.
	    BrilabexRelationshipTypes actualType = null;
	    try
	    {
	         actualType = BrilabexRelationshipTypes.valueOf(principalType);
	    }
	    catch(Exception eType)
	    {
	        throw new Exception("Invalid principal Type : [" + principalType + "]");
	    }
	    EntityReference entityReference = new EntityReference(principal,actualType);
	    Permission permission = new Permission(entityReference,true);
	    VisibilityPermissionCollection oldPermissions = null;
	    if(this.hasID()) {
	    	oldPermissions = getInstanceVisibilityPermissions().clone();
	    }
	    // Visibility is the only permission type used for these services.
	    this.addInstanceVisibilityPermission(PermissionTypes.Visibility,permission);  
	    if(this.hasID()) {
	    	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	    }
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="DeleteInstanceVisibilityPermission",description="Delete a visibility permission",category="Permissions")     
	public void DeleteInstanceVisibilityPermission(  
	        @BrilabexServiceParameter(name="principal",description="Principal name (name of organization or organization unit)",baseType="STRING") String principal,  
	        @BrilabexServiceParameter(name="principalType",description="Principal type (Organization or Organization Unit)",baseType="STRING") String principalType) throws Exception
	{
	    // Mirror of the add service. The principal type must be an exact enum constant name, and
	    // the entry to delete is identified by principal reference with allow false.
	    BrilabexRelationshipTypes actualType = null;
	    try
	    {
	         actualType = BrilabexRelationshipTypes.valueOf(principalType);
	    }
	    catch(Exception eType)
	    {
	        throw new Exception("Invalid principal Type : [" + principalType + "]");
	    }
	    EntityReference entityReference = new EntityReference(principal,actualType);
	    Permission permission = new Permission(entityReference,false);
	    VisibilityPermissionCollection oldPermissions = null;
	    if(this.hasID()) {
	    	oldPermissions = getInstanceVisibilityPermissions().clone();
	    }
	    this.deleteInstanceVisibilityPermission(PermissionTypes.Visibility,permission);
	    if(this.hasID()) {
	    	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	    }
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="GetInstanceVisibilityPermissions",description="Get a list of assigned visibility permissions",category="Permissions")
	@BrilabexServiceResult(name="result",description="Permission list",baseType="INFOTABLE",aspects={"dataShape:Permissions"})  
	public InfoTable GetInstanceVisibilityPermissions() throws Exception
	{
	    // Returns whichever collection getInstanceVisibilityPermissions resolves:
	    // AuthorizationManager's for a persisted template, the local one otherwise.
	    return this.getInstanceVisibilityPermissions().toInfoTable();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="GetInstanceVisibilityPermissionsAsJSON",description="Get a list of instance visibility permissions",category="Permissions")  
	@BrilabexServiceResult(name="result",description="Permission list",baseType="JSON")  
	public JSONObject GetInstanceVisibilityPermissionsAsJSON() throws Exception
	{
	    return this.getInstanceVisibilityPermissions().toJSON();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="SetInstanceVisibilityPermissionsAsJSON",description="Set a list of instance visibility permissions",category="Permissions")  
	public void SetInstanceVisibilityPermissionsAsJSON(  
	        @BrilabexServiceParameter(name="permissions",description="Permissions in JSON format",baseType="JSON") JSONObject permissions) throws Exception
	{
		// The whole collection is replaced, not merged. It is validated before the old one is
		// captured, so invalid input changes nothing. The previous collection is captured before
		// set and persist so the audit can diff against it.
		VisibilityPermissionCollection permissionCollection = VisibilityPermissionCollection.fromJSON(permissions);
		SecurityUtilities.validateVisibilityPermissions(permissionCollection);
		VisibilityPermissionCollection oldPermissions = this.getInstanceVisibilityPermissions();
	    this.setInstanceVisibilityPermissions(permissionCollection);
	    this.persistInstanceVisibilityPermissions();
	    AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="GetInstanceRunTimePermissions",description="Get a list of assigned instance runtime permissions",category="Permissions")
	@BrilabexServiceResult(name="result",description="Permission list",baseType="INFOTABLE",aspects={"dataShape:Permissions"})  
	public InfoTable GetInstanceRunTimePermissions() throws Exception
	{
	    // Serializes the run-time collection chosen by hasID into the Permissions data shape.
	    return this.getInstanceRunTimePermissions().toInfoTable();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="GetInstanceRunTimePermissionsAsJSON",description="Get a list of assigned runtime permissions",category="Permissions")  
	@BrilabexServiceResult(name="result",description="Permission list",baseType="JSON")  
	public JSONObject GetInstanceRunTimePermissionsAsJSON() throws Exception
	{
	    return this.getInstanceRunTimePermissions().toJSON();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="SetInstanceRunTimePermissionsAsJSON",description="Set a list of assigned runtime permissions",category="Permissions")  
	public void SetInstanceRunTimePermissionsAsJSON(  
	        @BrilabexServiceParameter(name="permissions",description="Permissions in JSON format",baseType="JSON") JSONObject permissions) throws Exception
	{
	    // Run-time input passes two checks before anything changes: the generic permission
	    // validation, then validateRunTimePermissionsForThingTemplate, which requires every
	    // resource with entries to exist in the instance metadata.
	    RunTimePermissionCollection permissionCollection = RunTimePermissionCollection.fromJSON(permissions);
	    SecurityUtilities.validateRunTimePermissions(permissionCollection);
	    validateRunTimePermissionsForThingTemplate(permissionCollection);
		RunTimePermissionCollection oldPermissions = this.getInstanceRunTimePermissions();
	    this.setInstanceRunTimePermissions(permissionCollection);
	    this.persistInstanceRunTimePermissions();
	    AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="GetInstanceDesignTimePermissions",description="Get a list of assigned instance design time permissions",category="Permissions")
	@BrilabexServiceResult(name="result",description="Permission list",baseType="INFOTABLE",aspects={"dataShape:Permissions"})  
	public InfoTable GetInstanceDesignTimePermissions() throws Exception
	{
	    // Serializes the design-time collection chosen by hasID.
	    return this.getInstanceDesignTimePermissions().toInfoTable();
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="GetInstanceDesignTimePermissionsAsJSON",description="Get a list of instance design time permissions",category="Permissions")  
	@BrilabexServiceResult(name="result",description="Permission list",baseType="JSON")  
	public JSONObject GetInstanceDesignTimePermissionsAsJSON() throws Exception
	{
	    return this.getInstanceDesignTimePermissions().toJSON();
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="SetInstanceDesignTimePermissionsAsJSON",description="Set a list of instance design time permissions",category="Permissions")   
	public void SetInstanceDesignTimePermissionsAsJSON(  
	        @BrilabexServiceParameter(name="permissions",description="Permissions in JSON format",baseType="JSON") JSONObject permissions) throws Exception
	{
	    // Design-time replacement: parse, validate, capture the old collection, replace, persist,
	    // then audit against the captured collection.
	    DesignTimePermissionCollection permissionCollection = DesignTimePermissionCollection.fromJSON(permissions);
	    SecurityUtilities.validateDesignTimePermissions(permissionCollection);
	    
	    DesignTimePermissionCollection oldPermissions = this.getInstanceDesignTimePermissions();
	    this.setInstanceDesignTimePermissions(permissionCollection);
	    this.persistInstanceDesignTimePermissions();
	    AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
	}

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void persistInstanceRunTimePermissions() throws Exception {
        if (getEntityModelProvider().entityExists(this.getID())) {
            AuthorizationManager.getInstance().persistPermissionsForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime);
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void persistInstanceDesignTimePermissions() throws Exception {
		if (getEntityModelProvider().entityExists(this.getID())) {
            AuthorizationManager.getInstance().persistPermissionsForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime);
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void persistInstanceVisibilityPermissions() throws Exception {
        if (getEntityModelProvider().entityExists(this.getID())) {
            AuthorizationManager.getInstance().persistPermissionsForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility);
        }
    }

    @Override
    public void persistLocalPermissions(boolean isNewEntity) throws Exception {
        super.persistLocalPermissions(isNewEntity);

        if (isNewEntity) {
            // Empty or never-created local collections are skipped, so a new template with no
            // permissions produces no persist or audit call.
            if (_localInstanceRunTimePermissions != null && _localInstanceRunTimePermissions.countPermissionsInCollection() > 0) {
                setInstanceRunTimePermissions(_localInstanceRunTimePermissions);
                persistInstanceRunTimePermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.RunTime, new RunTimePermissionCollection());
            }

            if (_localInstanceDesignTimePermissions != null && _localInstanceDesignTimePermissions.countPermissionsInCollection() > 0) {
                setInstanceDesignTimePermissions(_localInstanceDesignTimePermissions);
                persistInstanceDesignTimePermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.DesignTime,
						new DesignTimePermissionCollection());
            }

            if (_localInstanceVisibilityPermissions != null && _localInstanceVisibilityPermissions.countPermissionsInCollection() > 0) {
                setInstanceVisibilityPermissions(_localInstanceVisibilityPermissions);
                persistInstanceVisibilityPermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.Visibility,
						new VisibilityPermissionCollection());
            }
        } else {
			// The current stored permissions are cloned before setInstanceRunTimePermissions
			// replaces them, so the audit still has the previous state.
			RunTimePermissionCollection oldRunTimePermissions = this.getInstanceRunTimePermissions().clone();
            // A null local collection means nothing was changed locally, and getDifferences
            // decides whether anything actually changed. Example: local equal to stored gives no
            // differences, so no write and no audit.
            if (_localInstanceRunTimePermissions != null
                    && !_localInstanceRunTimePermissions.getDifferences(oldRunTimePermissions).isEmpty()) {
                setInstanceRunTimePermissions(_localInstanceRunTimePermissions);
                persistInstanceRunTimePermissions();

				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.RunTime, oldRunTimePermissions);
			}
			DesignTimePermissionCollection oldDesignTimePermissions = this.getInstanceDesignTimePermissions()
                    .clone();
			if (_localInstanceDesignTimePermissions != null
                    && !_localInstanceDesignTimePermissions.getDifferences(oldDesignTimePermissions).isEmpty()) {
                setInstanceDesignTimePermissions(_localInstanceDesignTimePermissions);
                persistInstanceDesignTimePermissions();
                AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldDesignTimePermissions);
            }
			VisibilityPermissionCollection oldVisibilityPermissions = this.getInstanceVisibilityPermissions()
                    .clone();
			if (_localInstanceVisibilityPermissions != null
                    && !_localInstanceVisibilityPermissions.getDifferences(oldVisibilityPermissions).isEmpty()) {
                setInstanceVisibilityPermissions(_localInstanceVisibilityPermissions);
                persistInstanceVisibilityPermissions();
                AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldVisibilityPermissions);
            }
        }

        // All three local fields are cleared after the copy, so a later call does not push the
        // same pending changes a second time.
        _localInstanceDesignTimePermissions = null;
        _localInstanceRunTimePermissions = null;
        _localInstanceVisibilityPermissions = null;
    }

    @Override
    public void persistAllPermissions() throws Exception {
        super.persistAllPermissions();
        persistInstanceDesignTimePermissions();
        persistInstanceRunTimePermissions();
        persistInstanceVisibilityPermissions();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "IsDerivedFromTemplate",
            description = "Check to see if a thing is derived from a particular thing template",
            category = "Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Is Derived From Template",
            baseType = "BOOLEAN")
    public Boolean IsDerivedFromTemplate(
            @BrilabexServiceParameter(
                    name = "thingTemplateName",
                    description = "Thing template name",
                    baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception {
        // Service wrapper; the result is boxed for the service layer.
        return isDerivedFromTemplate(thingTemplateName);
    }

    // Walks the base chain by name only: shapes and the package's base template are not
    // considered. Example: C has base B, and B has base A; isDerivedFromTemplate("A") checks C,
    // then B, then A and returns true. A name that is not in the chain returns false at the root.
    // The walk relies on the chain having no cycle, which validateConfiguration checks.
    public boolean isDerivedFromTemplate(String templateName) {
        if (getName().equals(templateName)) {
            return true;
        } else if (getBaseThingTemplate() != null) {
            return getBaseThingTemplate().isDerivedFromTemplate(templateName);
        }
        return false;
    }


    // Collects every descendant of baseTemplate into templates, depth first: each direct child is
    // added, then its own children. Each level scans the whole template collection again, and the
    // base name is compared exactly. Every entity in the manager's collection is cast to
    // ThingTemplate.
    public static void loadDerivedThingTemplates(EntityReferenceCollection templates, ThingTemplate baseTemplate) {
        for (RootEntity entity : ThingTemplateManager.getInstance().getEntityCollection().values()) {
            ThingTemplate thingTemplate = (ThingTemplate) entity;
            if (baseTemplate.getName().equals(thingTemplate.getBaseThingTemplateName())) {
                templates.addMember(new EntityReference(thingTemplate));
                ThingTemplate.loadDerivedThingTemplates(templates, thingTemplate);
            }
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetPropertyLogging",
            description = "Get property logging status for a specific property",
            category = "DataLogging")
    @BrilabexServiceResult(
            name = "status",
            description = "Property logging status",
            baseType = "BOOLEAN")
    public Boolean GetPropertyLogging(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        // Delegates to ShapeHelper, which reads the logging flag for the named property through
        // this template.
        return ShapeHelper.GetPropertyLogging(this, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetPropertyLogging",
            description = "Set property logging status for a specific property",
            category = "DataLogging")
    public void SetPropertyLogging(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
            @BrilabexServiceParameter(name = "enabled", description = "Enable/disable logging", baseType = "BOOLEAN") Boolean enabled)
            throws Exception {
        // Delegates the logging change to ShapeHelper.
        ShapeHelper.SetPropertyLogging(this, propertyName, enabled);
    }

    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetUnitsForNumericPropertyDefinition",
            description = "Set the additional information for units for a specific Long, Integer, or Number property.",
            category = "Metadata")
    public void SetUnitsForNumericPropertyDefinition(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
            @BrilabexServiceParameter(name = "units", description = "Units (eg. lbs, F, inches, etc.) associated with input. For information only.", baseType = "STRING") String units
    ) throws Exception {
        // Delegates to ShapeHelper, which stores the units for a numeric property.
        ShapeHelper.setUnitsForNumericPropertyDefinition(this, propertyName, units);
    }

    /**
     * Adds a property transform definition to the Thing/Shape/Template
     *
     * @param name    - name of the property
     * @param description - description of the property
     * @param category    - a category identifier to help organize properties
     * @param persistent  - indicates whether or not to persist the property's value
     * @param logged  - indicates whether or not to log the property's value
     */
    @BrilabexExtensionApiMethod(since = {8, 4})
    @BrilabexServiceDefinition(
            isLocalOnly = true, name = "AddPropertyTransformDefinition",
            description = "Add a property transform definition", category = "Metadata")
    public void AddPropertyTransformDefinition(
            @BrilabexServiceParameter(
                    name = "name", description = "Property name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description", description = "Property description",
                    baseType = "STRING", aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(
                    name = "category", description = "Category",
                    baseType = "STRING") String category,
            @BrilabexServiceParameter(name = "persistent",
                    description = "Persist these changes", baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent,
            @BrilabexServiceParameter(
                    name = "logged", description = "Log property value",
                    baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean logged,
            @BrilabexServiceParameter(
                    name = "timeout", description = "Request timeout",
                    baseType = "INTEGER", aspects = {"defaultValue:0"}) Integer timeout,
            @BrilabexServiceParameter(
                    baseType = "INFOTABLE",
                    description = "Infotable of key/value pairs that configure the desired property transform calculation. The available keys can be found in the help center documentation.",
                    name = "propertyTransformConfig",
                    aspects = {"dataShape:FieldValuePair"}) InfoTable propertyTransformConfig)
            throws Exception {
        // Fails first if derived properties are turned off, so no definition is added when the
        // feature is unavailable.
        DerivedPropertyRouter.statusCheck.assertDerivedPropertiesEnabled();
        // An empty configuration is rejected with a not-acceptable status before any definition is
        // created.
        if(propertyTransformConfig == null || propertyTransformConfig.getRowCount() == 0){
            throw new InvalidRequestException("The propertyTransformConfig field cannot be empty.",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // The transform property is fixed as a read-only NUMBER with data change type ALWAYS. It
        // is not remote, has no data shape and no default value. Only name, description, category,
        // persistent, logged, timeout and the configuration come from the caller.
        ShapeHelper.AddPropertyDefinition(this, name, description, BaseTypes.NUMBER.name(), category, null,
                true, persistent, logged, DataChangeType.ALWAYS.name(),
                null, false, null, timeout, null, null, null, null, propertyTransformConfig);
        // After the definition exists, every thing implementing this template is told about the
        // new derived property so it starts routing it.
        DerivedPropertyRouter.addInheritedDerivedProperty(name, ThingTemplateUtilities.getAllImplementingThings(this));
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @Deprecated
    public void AddPropertyDefinition(
            String name, String description, String type, String category,
            String dataShape, Boolean readOnly, Boolean persistent, Boolean logged,
            String dataChangeType, Double dataChangeThreshold, Boolean remote,
            String remotePropertyName, Integer timeout, String pushType, Double pushThreshold,
            String defaultValue) throws Exception {
        // Chains to the overload with remote binding aspects, passing null for them.
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, dataChangeType,
                dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, null);
    }

    @BrilabexExtensionApiMethod(since = {8, 0}, deprecatedSince = {9, 3})
    @Deprecated
    public void AddPropertyDefinition(
            String name, String description, String type, String category,
            String dataShape, Boolean readOnly, Boolean persistent, Boolean logged,
            String dataChangeType, Double dataChangeThreshold, Boolean remote,
            String remotePropertyName, Integer timeout, String pushType, Double pushThreshold,
            String defaultValue, JSONObject remoteBindingAspects) throws Exception {

        // Chains to the current overload with indexed fixed to false.
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, false, dataChangeType,
            dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, remoteBindingAspects);
    }

    /**
     * Adds a property definition to the Thing/Shape/Template
     *
     * @param name           - name of the property
     * @param description    - description of the property
     * @param type           - the data type of the property (INTEGER, STRING, etc.)
     * @param category       - a category identifier to help organize properties
     * @param dataShape      - the data shape for the property
     * @param readOnly       - indicates whether the property is read-only
     * @param persistent     - indicates whether or not to persist the property's value
     * @param logged         - indicates whether or not to log the property's value
     * @param dataChangeType - the data change type for the property
     * @param remote - indicates whether this property is bound to a remote property
     * @param remotePropertyName - the name of the remote property
     */
    @BrilabexExtensionApiMethod(since = {9, 3})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddPropertyDefinition",
            description = "Add a property definition",
            category = "Metadata")
    public void AddPropertyDefinition(
            @BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "Property description",
                    baseType = "STRING",
                    aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(name = "type", description = "Data type", baseType = "BASETYPENAME") String type,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape",
                    baseType = "DATASHAPENAME") String dataShape,
            @BrilabexServiceParameter(
                    name = "readOnly",
                    description = "Read only",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean readOnly,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist property value",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent,
            @BrilabexServiceParameter(
                    name = "logged",
                    description = "Log property value",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean logged,
            @BrilabexServiceParameter(
                    name = "indexed",
                    description = "Index property value",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean indexed,
            @BrilabexServiceParameter(name = "dataChangeType", description = "Data change type", baseType = "STRING") String dataChangeType,
            @BrilabexServiceParameter(
                    name = "dataChangeThreshold",
                    description = "Data change threshold",
                    baseType = "NUMBER") Double dataChangeThreshold,
            @BrilabexServiceParameter(
                    name = "remote",
                    description = "Is a remote property",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean remote,
            @BrilabexServiceParameter(
                    name = "remotePropertyName",
                    description = "Remote property name",
                    baseType = "STRING") String remotePropertyName,
            @BrilabexServiceParameter(
                    name = "timeout",
                    description = "Request timeout",
                    baseType = "INTEGER",
                    aspects = {"defaultValue:0"}) Integer timeout,
            @BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
            @BrilabexServiceParameter(
                    name = "pushThreshold",
                    description = "Push threshold",
                    baseType = "NUMBER") Double pushThreshold,
            @BrilabexServiceParameter(
                    name = "defaultValue",
                    description = "Default value for property",
                    baseType = "STRING") String defaultValue,
            @BrilabexServiceParameter(name = "remoteBindingAspects", description = "Aspects for the remote binding",
                    baseType = "JSON") JSONObject remoteBindingAspects
             ) throws Exception {
        // Delegates everything to ShapeHelper, with null for the transform configuration, so this
        // adds an ordinary property.
        ShapeHelper.AddPropertyDefinition(this, name, description, type, category, dataShape, readOnly, persistent, logged, indexed, dataChangeType,
                dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, remoteBindingAspects, null);
    }

    @BrilabexExtensionApiMethod(since = {7, 3})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddPropertyDefinitions",
            description = "Add multiple property definitions at once",
            category = "Metadata")
    @BrilabexServiceResult(
            baseType = "INFOTABLE",
            description = "Table of information about which properties caused errors while attempting to add",
            name = "status",
            aspects = {"dataShape:BulkProcessingReport"})
    public InfoTable AddPropertyDefinitions(
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Infotable where each row defines a property, using the PropertyDefinitionWithDetails data shape",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:PropertyDefinitionWithDetails"}) InfoTable values,
            @BrilabexServiceParameter(name = "ignoreInvalidDefinitions", description = "True will skip over any invalid definitions provided," +
                    " false indicates to fail the whole transaction when atleast one invalid definition is found",
                    baseType = "BOOLEAN") Boolean ignoreInvalidDefinitions) throws Exception {
        // Adds the rows through ShapeHelper. The returned status table reports per-row failures;
        // with ignoreInvalidDefinitions false, one invalid row fails the whole call.
        InfoTable status = com.brilabex.entities.helpers.ShapeHelper.addPropertyDefinitions(this, values.getRows(), ignoreInvalidDefinitions);
        // Notify every implementing thing of the changed properties
        EntityReferenceCollection implementingThings = ThingTemplateUtilities.getAllImplementingThings(this);
        // Each implementing thing that still resolves receives the same status table after the
        // commit. Unresolved references and a null collection are skipped.
        if (implementingThings != null) {
            for (EntityReference entityRef : implementingThings) {
                Thing thingRef = (Thing) entityRef.getReference();
                if (thingRef != null) {
                    thingRef.handlePostCommitPropertyChangeEvent(status);
                }
            }
        }
        return status;
    }

    /**
     * Adds a service definition to the Thing/Shape/Template
     *
     * @param name              - name of the service
     * @param description       - description of the service
     * @param category          - a category identifier to help organize services
     * @param parameters        - a data shape used to defined the parameters for the service
     * @param resultType        - the data type for the result data
     * @param remote - indicates whether this service is bound to a remote service
     * @param remoteServiceName - the name of the remote service
     * @param timeout - the request timeout
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddServiceDefinition",
            description = "Add or update a service definition",
            category = "Metadata")
    public void AddServiceDefinition(
            @BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "Property description",
                    baseType = "STRING",
                    aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(
                    name = "parameters",
                    description = "Service parameters",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:FieldDefinition"}) InfoTable parameters,
            @BrilabexServiceParameter(
                    name = "resultType",
                    description = "Service result type",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:FieldDefinition"}) InfoTable resultType,
            @BrilabexServiceParameter(
                    name = "remote",
                    description = "Is a remote service",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean remote,
            @BrilabexServiceParameter(
                    name = "remoteServiceName",
                    description = "Remote service name",
                    baseType = "STRING") String remoteServiceName,
            @BrilabexServiceParameter(
                    name = "timeout",
                    description = "Request timeout",
                    baseType = "INTEGER",
                    aspects = {"defaultValue:0"}) Integer timeout) throws Exception {
        // ShapeHelper creates or updates the service definition on this template.
        ShapeHelper.AddServiceDefinition(this, name, description, category, parameters, resultType, remote, remoteServiceName, timeout);
    }

    /**
     * Adds an event definition to the Thing/Shape/Template
     *
     * @param name             - name of the event
     * @param description      - description of the event
     * @param category         - a category identifier to help organize events
     * @param dataShape        - the data shape name of the event
     * @param remote - indicates whether this event is bound to a remote event
     * @param remoteEventName - the name of the remote event
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddEventDefinition",
            description = "Add or update an event definition",
            category = "Metadata")
    public void AddEventDefinition(
            @BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "Property description",
                    baseType = "STRING",
                    aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape",
                    baseType = "DATASHAPENAME") String dataShape,
            @BrilabexServiceParameter(
                    name = "remote",
                    description = "Is a remote service",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean remote,
            @BrilabexServiceParameter(
                    name = "remoteEventName",
                    description = "Remote event name",
                    baseType = "STRING") String remoteEventName) throws Exception {
        // ShapeHelper creates or updates the event definition on this template.
        ShapeHelper.AddEventDefinition(this, name, description, category, dataShape, remote, remoteEventName);
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9,0} )
    public void DisableSubscription(String thingName, String eventName, String propertyName) throws Exception {
        // Older entry point that identifies a subscription by thing, event and property instead of
        // by name.
        ShapeHelper.disableSubscription(this, thingName, eventName, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {9, 0})
    @BrilabexServiceDefinition(
        isLocalOnly = true,
        name = "DisableSubscription",
        description = "Disable Subscription",
        category = "Subscriptions")
    public void DisableSubscription(
        @BrilabexServiceParameter(name = "subscriptionName", description = "Subscription name", baseType = "STRING") String subscriptionName) throws Exception {
        // Disables by subscription name through ShapeHelper. Unlike EnableSubscription, no thing
        // package is passed.
        ShapeHelper.disableSubscription(this, subscriptionName);
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 0})
    public void EnableSubscription(String thingName, String eventName, String propertyName) throws Exception {
        // Older entry point that identifies the subscription by thing, event and property.
        ShapeHelper.enableSubscription(this, thingName, eventName, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {9, 0})
    @BrilabexServiceDefinition(
        isLocalOnly = true,
        name = "EnableSubscription",
        description = "Enable Subscription",
        category = "Subscriptions")
    public void EnableSubscription(
        @BrilabexServiceParameter(name = "subscriptionName", description = "Subscription name", baseType = "STRING") String subscriptionName) throws Exception {
        // Passes the resolved thing package as well, so ShapeHelper can also reach subscriptions
        // that come from the package.
        ShapeHelper.enableSubscription(this, getThingPackage(), subscriptionName);
    }
	
    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(isLocalOnly=true, name="RemovePropertyDefinition", description="Remove a property definition", category="Metadata")
	public void RemovePropertyDefinition(@BrilabexServiceParameter(name="name", description="Property name", baseType="STRING") String name) throws Exception {
		// A null or empty name is rejected with bad-request before any lookup.
		if(StringUtilities.isNullOrEmpty(name)) {
			throw new InvalidRequestException("Must Specify A Property Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		// Only definitions on this template's own shape can be removed. An inherited property
		// gives not-found even though hasPropertyDefinition would be true.
		if (!hasLocalPropertyDefinition(name)) {
            throw new InvalidRequestException("Property [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
		
		// Bindings that dependent shape providers declared on this property are removed before the
		// definition goes away.
		ShapeHelper.removeOverriddenRemotePropertyBindingsFromDependentShapeProviders(this, name);
		DerivedPropertyRouter.removeInheritedDerivedProperty(name, ThingTemplateUtilities.getAllImplementingThings(this));

        // Collects into a list first, so the recursive removals below do not change the
        // definitions map while it is being streamed. A property qualifies when it has
        // derived-property aspects and its source property equals name.
        List<PropertyDefinition> derivedPropertyDefinitions = getInstanceShape().getPropertyDefinitions().values().stream()
                .filter(propertyDefinition -> DerivedPropertyRouter.hasDerivedPropertyAspects(propertyDefinition.getAspects())
                        && name.equals(DerivedPropertyRouter.findSourceProperty(propertyDefinition)))
                .collect(Collectors.toList());

        // Derived properties are removed before their source. Example: removing "temp" first
        // removes "tempAvg", whose source is "temp", and each of those removals can cascade
        // further.
        for (PropertyDefinition derivedPropertyDefinition : derivedPropertyDefinitions) {
            RemovePropertyDefinition(derivedPropertyDefinition.getName());
        }

		// The source property itself is removed last, after its dependents.
		ShapeHelper.RemovePropertyDefinition(this, name);
	}
	
	
	@BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(isLocalOnly=true, name="RemoveServiceDefinition", description="Remove a service definition", category="Metadata")
	public void RemoveServiceDefinition(@BrilabexServiceParameter(name="name", description="Service name", baseType="STRING") String name) throws Exception {
		// Delegates service removal to ShapeHelper without a local-existence check here.
		ShapeHelper.RemoveServiceDefinition(this, name);
	}
	
	
	@BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(isLocalOnly=true, name="RemoveEventDefinition", description="Remove a event definition", category="Metadata")
	public void RemoveEventDefinition(@BrilabexServiceParameter(name="name", description="Event name", baseType="STRING") String name) throws Exception {
		// Delegates event removal to ShapeHelper.
		ShapeHelper.RemoveEventDefinition(this, name);
	}
	
	@Override
	public boolean hasPropertyDefinition(String name) {
		return (getEffectivePropertyDefinition(name) != null);
	}
	@Override
	public boolean hasServiceDefinition(String name) {
		return (getEffectiveServiceDefinition(name) != null);
	}

	@Override
	public boolean hasEventDefinition(String name) {
		return (getEffectiveEventDefinition(name) != null);
	}

	@Override
	public boolean hasLocalPropertyDefinition(String name){
		return getInstanceShape().getPropertyDefinition(name) != null;
	}

	@Override
	public boolean hasLocalServiceDefinition(String name){
		return getInstanceShape().getServiceDefinition(name) != null;
	}

	@Override
	public boolean hasLocalEventDefinition(String name){
		return getInstanceShape().getEventDefinition(name) != null;
	}

	// Resolves the shapes named by this template and its package to entities. Names that do not
	// resolve are logged and skipped. The map is keyed by shape name and iterates in HashMap
	// order, not declaration order, which decides the order of the first-match and merge loops
	// that use it.
	public HashMap<String, ThingShape> getImplementedThingShapeReferences() {
		HashMap<String, ThingShape> thingShapes = new HashMap<>();
		for (EntityReference shape : getAllImplementedThingShapes()) {
			ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(shape.getName());
			if(thingShape != null){
				thingShapes.put(thingShape.getName(), thingShape);
			} else {
				_logger.warn("Invalid Implemented ThingShape {} for ThingTemplate {}", shape.getName(), getName());				
			}
		}
		return thingShapes;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public ThingTemplate getDerivedBaseThingTemplate() {
		ThingTemplate thingTemplate = null;

		try {
			String baseThingTemplate = getAnnotatedBaseThingTemplate();
			if (baseThingTemplate != null) {
				thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(baseThingTemplate);
			}
		} catch(Exception e) {

		}

		return thingTemplate;
	}

	// Returns the package's declared base template name only if such a template currently exists;
	// null when there is no package, no declared base, or an unknown name.
	public String getAnnotatedBaseThingTemplate() {
		ThingPackage thingPackage = this.getThingPackage();
		String baseThingTemplate = (thingPackage == null) ? null : thingPackage.getBaseThingTemplateName();
		if (thingPackage != null && StringUtilities.isNonEmpty(baseThingTemplate)) {
			ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(baseThingTemplate);
			if (thingTemplate != null) {
				return thingTemplate.getName();
			}
		}
		return null;
	}

	// Collects template names from two chains: this template and its base ancestors, then the
	// package-declared base and its package-declared bases. The set removes duplicates. Example: C
	// has base B, and C's package declares B; the result is {C, B, plus B's ancestors}.
	public HashSet<String> getImplementedThingTemplates() {
		ThingTemplate template;
		HashSet<String> templates = new HashSet<>();

		for(template = this; template != null; template = template.getBaseThingTemplate()){
			templates.add(template.getName());
		}

		for(template = this.getDerivedBaseThingTemplate(); template != null; template = template.getDerivedBaseThingTemplate()){
			templates.add(template.getName());
		}
		return templates;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public EntityReferenceCollection getAllImplementedThingTemplates() {
		ThingTemplate template;
		EntityReferenceCollection templates = new EntityReferenceCollection();

		for(template = this; template != null; template = template.getBaseThingTemplate()){
			templates.addMember(template);
		}

		for(template = this.getDerivedBaseThingTemplate(); template != null; template = template.getDerivedBaseThingTemplate()){
			templates.addMember(template);
		}
		return templates;
	}

	// Starts from this template's resolved shapes, then adds every ancestor's. Entries are keyed
	// by name, so a shape reached twice keeps one entry.
	public HashMap<String, ThingShape> getEffectiveImplementedShapeReferences() {
		HashMap<String, ThingShape> shapes = new HashMap<String, ThingShape>();
		shapes.putAll(getImplementedThingShapeReferences());
		addInheritedImplementedShapeReferences(shapes);
		return shapes;
	}

	// Adds the parent's resolved shapes, then recurses to the grandparent, covering the whole base
	// chain.
	public void addInheritedImplementedShapeReferences(HashMap<String, ThingShape> shapes) {
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if(parentThingTemplate != null) {
			shapes.putAll(parentThingTemplate.getImplementedThingShapeReferences());
			parentThingTemplate.addInheritedImplementedShapeReferences(shapes);
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public EntityReferenceCollection getImplementedThingShapes() {
		if(_implementedThingShapes == null) {
			synchronized(this) {
				if(_implementedThingShapes == null) {
					_implementedThingShapes = new EntityReferenceCollection();
				}
			}
		}
		return _implementedThingShapes;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void setImplementedThingShapes(EntityReferenceCollection value) {
		// Replaces the declared shapes. A null value makes the getter create an empty collection
		// next time.
		_implementedThingShapes = value;
	}
	
	
	@Override
	public void setInstanceShape(ThingShapeInstance value) {
		_instanceShape = value;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public ThingShapeInstance getInstanceShape() {
		// Returns the live instance shape, not a copy, so callers that change it change this
		// template.
		return _instanceShape;
	}
	
	
	@Override
    public InfoTable toInfoTable() {
		try {
	    	InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("Thing");
	    	it.addRow(toValueCollection());    	
	    	return it;
	    }
	    catch(Exception ex) {
	    	return null;
	    }
    }
	
	@Override
	@BrilabexExtensionApiMethod(since={9,1})
	@BrilabexServiceDefinition(
			name="QueryImplementingThingsOptimized", 
			description="Return a list of all the things that implement this shape", 
			category="Queries"
	)
	@BrilabexServiceResult(
			name="result", 
            description="Implementing Things", 
            baseType="INFOTABLE", 
            aspects={"dataShape:RootEntityList"}
	)
    public InfoTable QueryImplementingThingsOptimized(
    		@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name="tags", description="Tags to search on", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="nameMask", description="Name pattern", baseType="STRING") String nameMask,
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
			@BrilabexServiceParameter(name="withPermissions", description="whether or not to include read / update / delete permission information in the result", aspects={"defaultValue:false"}, baseType="BOOLEAN") Boolean withPermissions,
            @BrilabexServiceParameter(name="basicPropertyNames", description="Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
            @BrilabexServiceParameter(name="propertyNames", description="Include propertyNames", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames,
            @BrilabexServiceParameter(name="networkName", description="Name of network", baseType="STRING") String networkName,
            @BrilabexServiceParameter(name="networkParentNode", description="Name of the top network node", baseType="STRING") String networkParentNode,
            @BrilabexServiceParameter(name="networkMaxDepth", description="Max depth to search in the network", baseType="INTEGER", aspects={"defaultValue:0"}) Integer networkMaxDepth,
            @BrilabexServiceParameter(name="offset", description="the number of rows to skip before starting to return rows from the query", baseType="NUMBER", aspects={"defaultValue:0"}) Double offset)
            throws Exception {
        // Runs the query for things implementing this template and keeps only the "data" entry of
        // the result map. The total count computed alongside it is dropped.
        Map<String, Object> result = ThingQueryUtilities.executeQueryImplementedThingsOptimized(new EntityReference(this), maxItems, tags, nameMask, query, withPermissions, basicPropertyNames, propertyNames, networkName, networkParentNode, networkMaxDepth, offset);

        return (InfoTable) result.get("data");
    }

	@Override
    @BrilabexExtensionApiMethod(since={9,1})
    @BrilabexServiceDefinition(
            name="QueryImplementingThingsOptimizedWithTotalCount",
            description="Return a list of all the things that implement this shape",
            category="Queries"
    )
    @BrilabexServiceResult(
            name="result",
            description="Implementing Things",
            baseType="INFOTABLE",
            aspects={"dataShape:ImplementedThingsWithTotalCount"}
    )
    public InfoTable QueryImplementingThingsOptimizedWithTotalCount(
            @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name="tags", description="Tags to search on", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="nameMask", description="Name pattern", baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
            @BrilabexServiceParameter(name="withPermissions", description="whether or not to include read / update / delete permission information in the result", aspects={"defaultValue:false"}, baseType="BOOLEAN") Boolean withPermissions,
            @BrilabexServiceParameter(name="basicPropertyNames", description="Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
            @BrilabexServiceParameter(name="propertyNames", description="Include propertyNames", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames,
            @BrilabexServiceParameter(name="networkName", description="Name of network", baseType="STRING") String networkName,
            @BrilabexServiceParameter(name="networkParentNode", description="Name of the top network node", baseType="STRING") String networkParentNode,
            @BrilabexServiceParameter(name="networkMaxDepth", description="Max depth to search in the network", baseType="INTEGER", aspects={"defaultValue:0"}) Integer networkMaxDepth,
            @BrilabexServiceParameter(name="offset", description="the number of rows to skip before starting to return rows from the query", baseType="NUMBER", aspects={"defaultValue:0"}) Double offset)
            throws Exception {

        // Same query as the optimized variant. Here both "data" and "count" are wrapped into a
        // single row with fields rootEntityList and totalCount.
        Map<String, Object> result = ThingQueryUtilities.executeQueryImplementedThingsOptimized(new EntityReference(this), maxItems, tags, nameMask, query, withPermissions, basicPropertyNames, propertyNames, networkName, networkParentNode, networkMaxDepth, offset);

        InfoTable implementedThings = InfoTableInstanceFactory.createInfoTableFromDataShape("ImplementedThingsWithTotalCount");
        ValueCollection vc = new ValueCollection();

        vc.SetInfoTableValue("rootEntityList", result.get("data"));
        vc.SetIntegerValue("totalCount", result.get("count"));
        implementedThings.addRow(vc);

        return implementedThings;
    }

	// Builds the fully merged implementation shape used for serialization and validation:
	// definitions, implementations, mappings and subscriptions. Merge order is own shape, then
	// each shape's effective shape, then the package shape. After that it recomputes the
	// property-value service outputs, merges the ancestors, and finally resolves overridable
	// service implementations. Each putAll replaces same-named entries, so later sources win
	// within this method.
	public ThingShapeImplementation getExtendedShape() {
		
		ThingShapeImplementation metadata = new ThingShapeImplementation();
		
		//These are the shape of the things
		metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(getInstanceShape().getServiceDefinitions());
		metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
		metadata.getServiceImplementations().putAll(getInstanceShape().getServiceImplementations());
		metadata.getServiceMappings().putAll(getInstanceShape().getServiceMappings());
		metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions());
		
		//Add the ThingShape Entities
		for(ThingShape shape : getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions());
			metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions());
			metadata.getServiceImplementations().putAll(shape.getEffectiveShape().getServiceImplementations());
			metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings());
			metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions());
		}
		
		//These shapes come from the ThingPackage
    	ThingPackage thingPackage = this.getThingPackage();
    	// The package is required: a template whose package cannot be resolved gets a
    	// NullPointerException naming the template, not an empty result.
    	if (null == thingPackage) {
    		throw new NullPointerException("Attempt made to access the ThingPackage of ThingTemplate named [" + this.getName() + "], but its ThingPackage is null.");
    	}
    	ThingShapeInstance thingPackageShape = thingPackage.getThingShape();
    	if (null == thingPackageShape) {
    		throw new NullPointerException("Attempt made to access the ThingShapeInstance of ThingTemplate named [" + this.getName() + "], but its ThingShapeInstance is null.");
    	}
		metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(thingPackageShape.getServiceDefinitions());
		metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());
		metadata.getServiceImplementations().putAll(thingPackageShape.getServiceImplementations());
		metadata.getServiceMappings().putAll(thingPackageShape.getServiceMappings());
		metadata.getSubscriptions().putAll(thingPackageShape.getSubscriptions());
		
		//If we have a GetPropertyValues, then it's dataShape is dependent on all the properties so we have to add it's last
		if(metadata.hasServiceDefinition("GetPropertyValues")) {
			DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
	    	ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();	    	
	    	effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
	    	metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		}
		
		//If we have a GetPropertyValuesVTQ, then it's dataShape is dependent on all the properties so we have to add it's last
		if(metadata.hasServiceDefinition("GetPropertyValuesVTQ")) {
			DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
	    	ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();	    	
	    	effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
	    	metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		}
		
		//Any parent template members
		addInheritedExtendedShape(metadata);
		
		//Any inherited service implementations
		handleInheritanceOfOverriddenServiceImplementations(metadata);
		
		return metadata;
	}

	// Merges the parent's complete extended shape, then recurses to the grandparent. The parent's
	// extended shape already contains its own ancestors, so for C, B, A the shape of A is computed
	// and merged twice. Since putAll replaces by name, ancestor entries replace same-named entries
	// already in metadata.
	private void addInheritedExtendedShape(ThingShapeImplementation metadata) {
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if(parentThingTemplate != null) {
			ThingShapeImplementation templateShape = parentThingTemplate.getExtendedShape();
			
			metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(templateShape.getServiceDefinitions());
			metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions());
			metadata.getServiceImplementations().putAll(templateShape.getServiceImplementations());
			metadata.getServiceMappings().putAll(templateShape.getServiceMappings());
			metadata.getSubscriptions().putAll(templateShape.getSubscriptions());
			
			parentThingTemplate.addInheritedExtendedShape(metadata);
		}
	}

	// Puts back service implementations that the merge overwrote, but only for services that allow
	// override. Sources are applied in the order parent, shapes, own shape, package, and each put
	// replaces the previous one. So for an overridable service the package's implementation wins,
	// then this template's own, then a shape's, then the parent's.
	private void handleInheritanceOfOverriddenServiceImplementations(ThingShapeImplementation fullShapeMetadata) 
	{
		// check parent thing template service implementations
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if (parentThingTemplate != null) 
		{
			// Rebuilds the parent's extended shape, which includes its inherited implementations.
			ThingShapeImplementation templateShape = parentThingTemplate.getExtendedShape();		
			ServiceImplementationCollection svcImplCol = templateShape.getServiceImplementations();
			handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
		}

		// check imported thing shapes service implementations
		for(ThingShape shape : getImplementedThingShapeReferences().values()) 
		{
			ServiceImplementationCollection svcImplCol = shape.getEffectiveShape().getServiceImplementations();
			handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
		}

		// check thing instance shape service implementations
		ServiceImplementationCollection svcImplCol = getInstanceShape().getServiceImplementations();
		handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);

		// check thing package service implementations
    	ThingPackage thingPackage = this.getThingPackage();
    	// Same required-package check as in getExtendedShape.
    	if (null == thingPackage) {
    		throw new NullPointerException("Attempt made to access the ThingPackage of ThingTemplate named [" + this.getName() + "], but its ThingPackage is null.");
    	}
    	ThingShapeInstance thingPackageShape = thingPackage.getThingShape();
    	if (null == thingPackageShape) {
    		throw new NullPointerException("Attempt made to access the ThingShapeInstance of ThingTemplate named [" + this.getName() + "], but its ThingShapeInstance is null.");
    	}
		ServiceImplementationCollection svcImplCol1 = thingPackageShape.getServiceImplementations();
		handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol1);
	}
	
	// For each service name in the given collection, copies that implementation into the merged
	// shape only when the merged definition exists and allows override. Non-overridable services
	// keep whatever the earlier putAll calls left.
	private void handleInheritanceOfOverriddenServiceImplementations (
			ThingShapeImplementation fullShapeMetadata, 
			ServiceImplementationCollection svcImplCol)
	{
		Set<String> svcImplKeys = svcImplCol.keySet(); // key is ServiceName
		for (String svcImplKey: svcImplKeys)
		{
			ServiceDefinition svcDef = fullShapeMetadata.getServiceDefinition(svcImplKey);
			if (svcDef != null && svcDef.isAllowOverride())
			{
				ServiceImplementation svcImpl = svcImplCol.get(svcImplKey);
				fullShapeMetadata.getServiceImplementations().put(svcImplKey, svcImpl);
			}
		}
	}

  /**
   * Get metadata combining thing shape and operation result object.  Inherits the metadata defined in parent things and all their implemented shapes
   */
  @Override
  public ThingShapeDefinition getMetadata() throws Exception {
    // return the public services, with the result shapes of the implementing-things queries
    // extended by the instance properties
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    // Starts from the public service definitions, then replaces selected query services with
    // clones whose output shapes are widened to include instance properties.
    metadata.getServiceDefinitions().putAll(getInstancePublicServiceDefinitions());

    // The clone leaves the shared definition alone. Only the copy placed in this metadata gets the
    // widened output shape.
    ServiceDefinition queryImplementingThingsWithData = metadata.getServiceDefinition("QueryImplementingThingsWithData").clone();
    ThingShapeDefinition netShape = getInstanceMetadata();
    // The service's declared data shape is cloned, then every property from the instance metadata
    // is appended as a field. Example: a declared shape with a "name" field plus properties temp
    // and speed gives name, temp, speed.
    DataShapeDefinition returnShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), queryImplementingThingsWithData).clone();
    for (PropertyDefinition pd : netShape.getPropertyDefinitions().values()) {
      returnShape.addFieldDefinition(pd.clone());
    }
    queryImplementingThingsWithData.setOutputDataShape(returnShape);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    // GetImplementingThingsWithData reuses the same widened shape object as
    // QueryImplementingThingsWithData.
    queryImplementingThingsWithData = metadata.getServiceDefinition("GetImplementingThingsWithData").clone();
    queryImplementingThingsWithData.setOutputDataShape(returnShape);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    // The history result shape holds the logged properties plus a timestamp and a thing name
    // field, so each row can say which thing it came from.
    DataShapeDefinition returnShape2 = netShape.getLoggedPropertyDefinitions().toDataShape();

    returnShape2.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));
    returnShape2.addFieldDefinition(new FieldDefinition("name", BaseTypes.THINGNAME));

    queryImplementingThingsWithData = metadata.getServiceDefinition("QueryImplementingThingsWithPropertyHistory").clone();
    queryImplementingThingsWithData.setOutputDataShape(returnShape2);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    queryImplementingThingsWithData = metadata.getServiceDefinition("QueryImplementingThingsWithNamedPropertyHistory").clone();
    queryImplementingThingsWithData.setOutputDataShape(returnShape2);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    return metadata;
  }

  // Builds metadata whose named-property-history service returns only the requested properties.
  // Without a name table, or with an empty one, the output holds just the name and timestamp
  // fields.
  protected ThingShapeDefinition getMetadataForNamedPropertyHistory(InfoTable propertyNames) throws Exception {

    // Allow the caller to pass in property names or simply use an empty list of property names
    ArrayList<String> propertyNameSet = null;
    if (propertyNames != null) {
      propertyNameSet = new ArrayList<String>();
      // Reads the "name" column of each row; other columns are ignored.
      for (ValueCollection row : propertyNames.getRows()) {
        String name = row.getStringValue("name");
        propertyNameSet.add(name);
      }
    }

    // return aggregated metadata including normal properties, services and events, and
    // the result shape for the named property history query
    ThingShapeDefinition thingShapeDefinition = getInstanceMetadata();
    DataShapeDefinition loggedNamedPropertyDataShape = new DataShapeDefinition();

    final String serviceName = "QueryImplementingThingsWithNamedPropertyHistory";

    // Only non-empty name lists narrow the shape. Example: names [temp] gives the logged
    // definitions returned for temp, then name and timestamp fields.
    if (null != propertyNameSet && propertyNameSet.size() > 0) {
      loggedNamedPropertyDataShape = thingShapeDefinition.getLoggedNamedPropertyDefinitions(propertyNameSet).toDataShape();
    }
    loggedNamedPropertyDataShape.addFieldDefinition(new FieldDefinition("name", BaseTypes.THINGNAME));
    loggedNamedPropertyDataShape.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));

    // This is the information needed to get the non-property info.
    thingShapeDefinition.getServiceDefinitions().putAll(getInstancePublicServiceDefinitions());

    // This is the information to get the property history info.
    ServiceDefinition serviceDefinition = thingShapeDefinition.getServiceDefinition(serviceName);
    // This sets the output on the definition object taken from the metadata map without cloning it
    // first.
    serviceDefinition.setOutputDataShape(loggedNamedPropertyDataShape);

    // Put the shape back into the thing shape
    thingShapeDefinition.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);

    return thingShapeDefinition;
  }

  /**
   * Get metadata for only this  template and its inherited shapes
   */
  @Override
  public ThingShapeDefinition getInstanceMetadata() throws Exception {
    // Merges definitions from the own shape, each shape's effective shape, the ancestors (via
    // addInheritedMetadata) and finally the package, with later putAll calls replacing same-named
    // entries. Only public service definitions are taken. After merging, the property-value and
    // history services get output shapes built from the final property set.
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions()); // current
    metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions()); // current
    metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions()); // current
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions()); // parent chain & shapes
      metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getPublicServiceDefinitions()); // parent chain & shapes
      metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions()); // parent chain & shapes
    }

    addInheritedMetadata(metadata);

    // any logged property automatically gets added to history service
    ThingPackage thingPackage = getThingPackage();
    // Without a resolvable package, only a warning is logged. The package definitions and the
    // output-shape rewrites below are skipped, so those services keep their declared outputs.
    if (thingPackage == null) {
      _logger.warn("Unable to determine thing package for {}", getName());
    } else {
      ThingShapeInstance thingPackageShape = thingPackage.getThingShape();
      metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
      metadata.getServiceDefinitions().putAll(thingPackageShape.getPublicServiceDefinitions());
      metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());

      // Add properties to the property values service
      DataShapeDefinition returnShape = metadata.getPropertyDefinitions().toDataShape();
      ServiceDefinition getPropertyValues = metadata.getServiceDefinition("GetPropertyValues").clone();
      getPropertyValues.setOutputDataShape(returnShape);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add properties to the named property shape service
      getPropertyValues = metadata.getServiceDefinition("GetNamedPropertyValues").clone();
      getPropertyValues.setOutputDataShape(returnShape);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQ version of GetPropertyValues
      DataShapeDefinition returnShape2 = metadata.getPropertyDefinitions().toVTQDataShape();
      getPropertyValues = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
      getPropertyValues.setOutputDataShape(returnShape2);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQ version of GetNamedPropertyValues
      getPropertyValues = metadata.getServiceDefinition("GetNamedPropertyValuesVTQ").clone();
      getPropertyValues.setOutputDataShape(returnShape2);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQA version of GetPropertyValues
      DataShapeDefinition returnShape3 = metadata.getPropertyDefinitions().toVTQADataShape();
      getPropertyValues = metadata.getServiceDefinition("GetPropertyValuesVTQA").clone();
      getPropertyValues.setOutputDataShape(returnShape3);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQA version of GetNamedPropertyValues
      getPropertyValues = metadata.getServiceDefinition("GetNamedPropertyValuesVTQA").clone();
      getPropertyValues.setOutputDataShape(returnShape3);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // History services get the logged properties plus a timestamp field; there is no thing-name
      // field here, unlike getMetadata.
      DataShapeDefinition returnShape4 = metadata.getLoggedPropertyDefinitions().toDataShape();
      returnShape4.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));
      ServiceDefinition getPropertyHistory = metadata.getServiceDefinition("QueryPropertyHistory").clone();
      getPropertyHistory.setOutputDataShape(returnShape4);
      metadata.getServiceDefinitions().put(getPropertyHistory.getName(), getPropertyHistory);

      getPropertyHistory = metadata.getServiceDefinition("QueryNamedPropertyHistory").clone();
      getPropertyHistory.setOutputDataShape(returnShape4);
      metadata.getServiceDefinitions().put(getPropertyHistory.getName(), getPropertyHistory);
    }

    return metadata;
  }

  // Merges the parent's complete instance metadata, which already includes its ancestors, then
  // recurses again. Ancestor definitions are therefore merged more than once, and each merge
  // replaces same-named entries already present.
  private void addInheritedMetadata(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions()); // parent chain & shapes
      metadata.getServiceDefinitions().putAll(templateShape.getPublicServiceDefinitions()); // parent chain & shapes
      metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions()); // parent chain & shapes
      parentThingTemplate.addInheritedMetadata(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Properties of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the property definitions in the chain.
   */
  public ThingShapeDefinition getEffectivePropertyDefinitions() throws Exception {
    // Merge order: own properties, package properties, each shape's effective properties, then
    // ancestors. The package is dereferenced without a null check, so a template with no
    // resolvable package throws here.
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions()); // current
    ThingShapeInstance thingPackageShape = getThingPackage().getThingShape();
    metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getPropertyDefinitions().putAll(shape.getEffectivePropertyDefinitionCollection());
    }
    addInheritedPropertyDefinitions(metadata);
    return metadata;
  }

  public PropertyDefinitionCollection getEffectivePropertyDefinitionCollection() throws Exception {
    // Convenience accessor used by every implementing-things query, which passes the full property
    // collection to ThingQueryUtilities.
    return getEffectivePropertyDefinitions().getPropertyDefinitions();
  }

  // Adds the parent's instance metadata properties and its shapes' properties, then recurses. Each
  // ancestor's definitions go in after the ones already present, so on a name clash the ancestor's
  // definition replaces them.
  private void addInheritedPropertyDefinitions(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions()); // parent chain & shapes

      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedPropertyDefinitions(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Services of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the service definitions in the chain.
   */
  public ThingShapeDefinition getEffectiveServiceDefinitions() throws Exception {
    // Same merge order as the property version, but over all service definitions, public or not,
    // from own shape, package and shapes.
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getServiceDefinitions().putAll(getInstanceShape().getServiceDefinitions()); // current
    ThingShapeDefinition thingPackageShape = getThingPackage().getThingShape();
    metadata.getServiceDefinitions().putAll(thingPackageShape.getServiceDefinitions());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions()); // parent chain & shapes
    }
    addInheritedServiceDefinitions(metadata);
    return metadata;
  }

  // Adds the parent's services and those of its shapes, then continues up the chain.
  private void addInheritedServiceDefinitions(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getServiceDefinitions().putAll(templateShape.getServiceDefinitions()); // parent chain & shapes
      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedServiceDefinitions(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Events of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the Event definitions in the chain.
   */
  public ThingShapeDefinition getEffectiveEventDefinitions() throws Exception {
    // Event definitions merged from own shape, package, shapes, then ancestors; later merges
    // replace same-named entries.
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions()); // current
    ThingShapeDefinition thingPackageShape = getThingPackage().getThingShape();
    metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions()); // parent chain & shapes
    }
    addInheritedEventDefinitions(metadata);
    return metadata;
  }

  // Adds the parent's events and its shapes' events, then recurses.
  private void addInheritedEventDefinitions(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions()); // parent chain & shapes
      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedEventDefinitions(metadata);
    }
  }

  /**
   * Calculate the instances of service mappings of such template, including the current Thing Template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the service mappings in the chain.
   */
  public ThingShapeDefinition getEffectiveServiceMappings() throws Exception {
    // Service mappings merged in the same order as the other effective collections, with the
    // package dereferenced without a null check.
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getServiceMappings().putAll(getInstanceShape().getServiceMappings()); // current
    ThingShapeInstance thingPackageShape = getThingPackage().getThingShape();
    metadata.getServiceMappings().putAll(thingPackageShape.getServiceMappings());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings()); // parent chain & shapes
    }
    addInheritedServiceMappings(metadata);
    return metadata;
  }

  // Parent mappings and those of its shapes go in, then the recursion continues up the chain.
  private void addInheritedServiceMappings(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getServiceMappings().putAll(templateShape.getServiceMappings()); // parent chain & shapes
      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedServiceMappings(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Subscriptions of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the subscription definitions in the chain.
   */
  public ThingShapeImplementation getEffectiveSubscriptions() throws Exception {
    // Subscriptions merged from own shape, package, shapes, then ancestors.
    ThingShapeImplementation metadata = new ThingShapeImplementation();

    metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions()); // current
    ThingShapeInstance thingPackageShape = getThingPackage().getThingShape();
    metadata.getSubscriptions().putAll(thingPackageShape.getSubscriptions());

    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions()); // parent chain & shapes
    }
    addInheritedSubscriptions(metadata);
    return metadata;
  }

  // For ancestors, only the parent's instance shape and implemented shapes are added, not its
  // package, before recursing.
  private void addInheritedSubscriptions(ThingShapeImplementation metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      metadata.getSubscriptions().putAll(parentThingTemplate.getInstanceShape().getSubscriptions()); // parent

      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions()); // parent chain & shapes
      }

      parentThingTemplate.addInheritedSubscriptions(metadata);
    }
  }

  @Override
  public LocalPropertyBindingCollection getEffectiveLocalPropertyBindings() {
    LocalPropertyBindingCollection effectiveLocalPropertyBindingCollection = new LocalPropertyBindingCollection();

    for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
      effectiveLocalPropertyBindingCollection.putAll(thingShape.getLocalPropertyBindings());
    }

    addInheritedLocalPropertyBindings(effectiveLocalPropertyBindingCollection);

    effectiveLocalPropertyBindingCollection.putAll(this.getLocalPropertyBindings());
    return effectiveLocalPropertyBindingCollection;
  }

  // Recursion reaches the root first, then merges the parent's effective bindings, which already
  // include its ancestors. Nearer ancestors are merged after farther ones.
  private void addInheritedLocalPropertyBindings(LocalPropertyBindingCollection bindings) {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      parentThingTemplate.addInheritedLocalPropertyBindings(bindings);
      bindings.putAll(parentThingTemplate.getEffectiveLocalPropertyBindings());
    }
  }

  @Override
  public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings() {
    // Reads the merged result from PropertyBindingManager instead of computing it here;
    // initializeEntity registers this template's remote bindings there.
    return PropertyBindingManager.getInstance().getEffectiveRemotePropertyBindings(this.getEntityReference());
  }

  public RemoteEventBindingCollection getEffectiveRemoteEventBindings() throws Exception {

    RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();
    for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
      bindings.putAll(thingShape.getRemoteEventBindings());
    }

    addInheritedRemoteEventBindings(bindings);

    bindings.putAll(this.getRemoteEventBindings());
    return bindings;
  }

  // Root-first recursion, then the parent's effective bindings, as with the local property
  // bindings.
  private void addInheritedRemoteEventBindings(RemoteEventBindingCollection bindings) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      parentThingTemplate.addInheritedRemoteEventBindings(bindings);
      bindings.putAll(parentThingTemplate.getEffectiveRemoteEventBindings());
    }
  }

  public RemoteServiceBindingCollection getEffectiveRemoteServiceBindings() throws Exception {

    RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();
    for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
      bindings.putAll(thingShape.getRemoteServiceBindings());
    }

    addInheritedRemoteServiceBindings(bindings);

    bindings.putAll(this.getRemoteServiceBindings());
    return bindings;
  }

  // Root-first recursion, then the parent's effective service bindings.
  private void addInheritedRemoteServiceBindings(RemoteServiceBindingCollection bindings) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      parentThingTemplate.addInheritedRemoteServiceBindings(bindings);
      bindings.putAll(parentThingTemplate.getEffectiveRemoteServiceBindings());
    }
  }

  /**
   * Get directly attached and parent thing template subscriptions.  We don't need information coming from thing base object because that will be included
   * by the base class in getEffectiveSubscriptions()
   *
   * @return {@code ThingShapeImplementation} represents effective instance subscription
   */
  public ThingShapeImplementation getEffectiveInstanceSubscriptions() throws Exception {

    // Only this template's own subscriptions plus the instance-shape subscriptions of its
    // ancestors; no shapes and no package.
    ThingShapeImplementation metadata = new ThingShapeImplementation();

    metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions()); // current
    addInheritedInstanceSubscriptions(metadata);

    return metadata;
  }

  // Walks up the chain taking each ancestor's instance-shape subscriptions; deeper ancestors are
  // added later and replace same-named entries.
  private void addInheritedInstanceSubscriptions(ThingShapeImplementation metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeInstance templateShape = parentThingTemplate.getInstanceShape();
      metadata.getSubscriptions().putAll(templateShape.getSubscriptions()); // parent chain & shapes
      parentThingTemplate.addInheritedInstanceSubscriptions(metadata);
    }
  }

  @Override
  public void preInitializeEntity() throws Exception {
    super.preInitializeEntity();
    _thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());
    scanAndSetBaseThingTemplate();
  }

    @Override
    public void initializeEntity(ContextType contextType) throws Exception {

        // Reloads the package on every initialization, so a package that changed since
        // preInitializeEntity is picked up.
        _thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());

        scanAndSetBaseThingTemplate();
        try {
            // Table definitions are read from the package's Java class, or from Thing for
            // out-of-process packages. Then the template's own and shape table definitions are
            // added, and the structure is updated with data inherited from the base template and
            // shapes.
            ThingPackage configTablePackage = getThingPackage();
            // init the configuration tables
            ConfigurationTableDefinitionCollection configTableDefinitions = ConfigurationTableUtilities
                    .loadConfigurationTableDefinitions(configTablePackage.isOoPPackage() ? Thing.class
                            : Class.forName(configTablePackage.getClassName()), this);
            addConfigurationTableDefinitions(this, configTableDefinitions);
            this.updateConfigurationTableStructure(contextType, configTableDefinitions,
                    ThingShapeUtilities.getConfigurationTableDataForInheritance(this.getBaseThingTemplate(),
                            this.getImplementedThingShapes()));

            // Fills in the structure of shared tables. The returned flag says whether anything
            // changed that has to be written back.
            boolean needSharedTablePersistence = ConfigurationTableUtilities.populateSharedConfigurationTableStructure(
                    this.getSharedConfigurationData(),
                    configTablePackage.isOoPPackage() ? Thing.class : Class.forName(configTablePackage.getClassName()));

            // Secondary operations never write shared tables. Otherwise they are written only when
            // the structure changed.
            if (!contextType.isSecondaryOperation() && needSharedTablePersistence) {
                this.persistSharedConfigurationTables();
            }
        } catch (InvalidNameException e) {
            // An invalid name stops initialization, surfaced as a plain Exception with the same
            // message.
            throw new Exception(e.getMessage());
        } catch (Exception eInitialize) {
            // Any other configuration-table failure is only logged, so binding registration and
            // base initialization still run.
            _logger.error("Unable to initialize Thing Template Configuration Tables [" + this.getName() + "]");
        }

        // register all of our bindings with the PropertyBindingManager to be active
        PropertyBindingManager.getInstance().addLocalPropertyBindings(getEntityReference(),
                getLocalPropertyBindings());
        PropertyBindingManager.getInstance().addRemotePropertyBindings(getEntityReference(),
                getRemotePropertyBindings());

        // Base initialization runs after tables and bindings are in place.
        super.initializeEntity(contextType);

        // Only secondary operations wire handlers, subscriptions and alerts in this method. Other
        // contexts are expected to call initializeThingTemplate separately.
        if (contextType.isSecondaryOperation()) {
            initializeThingTemplate(contextType);
        }
    }

    private void persistSharedConfigurationTables() throws Exception {

        // Writes shared tables only for an entity the model provider already knows; otherwise the
        // call does nothing.
        if (this.getEntityModelProvider().entityExists(this.getID())) {
            this.getEntityModelProvider().setSharedConfigurationTables(this.getID(), this.getSharedConfigurationData());
        }
    }

    public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception {
        // Validates subscriptions against the fully merged shape, so a subscription may refer to
        // any property or event from the whole hierarchy, shapes and package included.
        ThingShapeImplementation extendedShape = getExtendedShape();
        extendedShape.validateSubscriptions(new EntityReference(this), extendedShape.getSubscriptions().values(),
                importedEntities, extendedShape::getPropertyDefinition, extendedShape::getEventDefinition);
    }

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
        super.validateConfiguration(importedEntities);

        // ensure a valid package name
        if (StringUtilities.isNonEmpty(getThingPackageName())) {
            // A package is taken from the system first, then from the imported set, so a package
            // imported together with this template is accepted.
            ThingPackage thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());
            if (thingPackage == null) {
                // not yet available in system - check imported entities
                thingPackage = (ThingPackage) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingPackages)
                        .get(getThingPackageName());
                if (thingPackage == null) {
                    throw new Exception("Validation Failure: ThingTemplate " + getName()
                            + " Had An Invalid Thing Package : [" + getThingPackageName() + "]");
                }
            }
            // A class-backed package must have a loadable class; any failure is reported as a
            // possibly missing extension.
            if (!thingPackage.isOoPPackage()) {
                try {
                    Class.forName(thingPackage.getClassName());
                } catch (Exception ex) {
                    throw new Exception("Validation Failure: ThingTemplate " + getName()
                            + " Had An Invalid Thing Package : [" + getThingPackageName()
                            + "] - Possibly Missing Extension Package");
                }
            }
        }

        // ensure a valid parent template
        ThingTemplate activeBaseThingTemplate = null;
        // The base template is looked up in the imported set first, then in the system. A missing
        // imported-entities entry for the type is swallowed by the empty catch.
        if (StringUtilities.isNonEmpty(getBaseThingTemplateName())) {
            try {
                // check imported entities first
                activeBaseThingTemplate = (ThingTemplate) importedEntities
                        .get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).get(getBaseThingTemplateName());
            } catch (Exception e) {
            }
            if (activeBaseThingTemplate == null) {
                activeBaseThingTemplate = ThingTemplateManager.getInstance()
                        .getEntityDirect(getBaseThingTemplateName());
                if (activeBaseThingTemplate == null) {
                    throw new Exception("Validation Failure: ThingTemplate " + getName()
                            + " Had An Invalid Parent Thing Template : [" + getBaseThingTemplateName() + "]");
                }
            }

            // at this point we should have a activeBaseThingTemplate since the name is
            // legit
            // Detect a circular reference in the template hierarchy
            Set<String> templateHierarchy = new HashSet<>();
            // Cycle check. Example: A has base B and B has base A; the walk adds A, then B, then
            // meets A again and throws. The walk uses getBaseThingTemplate, which only sees
            // templates in the manager, so it stops at the first ancestor that exists only in the
            // imported set.
            ThingTemplate template = this;
            while (template != null) {
                if (templateHierarchy.contains(template.getName())) {
                    throw new Exception("There is a circular dependency between template " + getName() + " and "
                            + template.getName());
                }
                templateHierarchy.add(template.getName());
                template = template.getBaseThingTemplate();
            }
        }

        // validate the shape
        getInstanceShape().validateShape(this.getEntityType(), this.getName(), importedEntities);

        // ensure the implemented shapes are legal
        for (EntityReference implementedThingShape : this.getImplementedThingShapes()) {
            String thingShapeName = implementedThingShape.getName();
            ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
            if (thingShape == null) {
                // not yet available in system - check imported entities
                thingShape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes)
                        .get(thingShapeName);
                if (thingShape == null) {
                    throw new Exception("Validation Failure: ThingTemplate " + getName()
                            + " Had An Invalid Implemented Thing Shape : [" + thingShapeName + "]");
                }
            }
        }

        // ensure all the property local bindings are resolvable
        for (LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()) {
            // Each local binding's source thing must exist in the system or in the imported set.
            String thingName = propertyBinding.getSourceThingName();
            Thing thing = ThingUtilities.findThingDirect(thingName);
            if (thing == null) {
                thing = (Thing) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.Things).get(thingName);
                if (thing == null) {
                    throw new Exception(
                            "Validation Failure: Thing " + getName() + " Had An Invalid Local Property Binding To Thing : ["
                                    + thingName + "] on property " + propertyBinding.getName());
                }
            }
        }

        // The error list holds shapes reachable directly from this template; the warning list
        // holds shapes reached through ancestors. Name clashes inside the first list fail
        // validation, clashes involving the second only warn.
        ArrayList<ThingShapeImplementation> shapesToValidateForError = new ArrayList<>();
        ArrayList<ThingShapeImplementation> shapesToValidateForWarning = new ArrayList<>();
        List<IConfigurableObject> configurableEntitiesToValidate = new ArrayList<>();
        // add all directly reachable thingshapes
        shapesToValidateForError.add(getInstanceShape());
        // The package shape is always in the error list, which needs the package to resolve.
        shapesToValidateForError.add(getThingPackage().getThingShape());
        configurableEntitiesToValidate.add(this);
        if (_implementedThingShapes != null) {
            for (EntityReference implementedShape : _implementedThingShapes) {
                ThingShape thingShape = null;
                try {
                    // Any exception from this imported lookup is ignored and the system is tried
                    // next.
                    thingShape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)
                            .get(implementedShape.getEntityName());
                } catch (Exception e) {
                }
                if (thingShape == null) {
                    // not in imported entities - check the system
                    // we ignore the errors here to not break the existing flow
                    // instead just produce warnings
                    thingShape = ThingShapeManager.getInstance().getEntityDirect(implementedShape.getName());
                    // A declared shape found nowhere only warns here; the earlier loop has already
                    // thrown for that case.
                    if (thingShape == null) {
                        _logger.warn("Invalid Implemented ThingShape in ThingTemplate " + this.getName() + " : "
                                + implementedShape.getName());
                        continue;
                    }
                    // Both the editable instance shape and the annotation-derived shape are
                    // checked for clashes.
                    shapesToValidateForError.add(thingShape.getInstanceShape());
                    shapesToValidateForError.add(thingShape.getAnnotatedShape());
                    configurableEntitiesToValidate.add(thingShape);
                } else {
                    shapesToValidateForError.add(thingShape.getInstanceShape());
                    shapesToValidateForError.add(thingShape.getAnnotatedShape());
                    configurableEntitiesToValidate.add(thingShape);
                }
            }
        }
        // collect the whole inheritance chain
        ThingTemplate currentThingTemplate = activeBaseThingTemplate;
        // Walks the ancestors, taking each from the imported set first and then the system, until
        // a base name resolves nowhere.
        while (currentThingTemplate != null) {
            shapesToValidateForWarning.add(currentThingTemplate.getInstanceShape());
            configurableEntitiesToValidate.add(currentThingTemplate);
            for (EntityReference thingShapeReference : currentThingTemplate.getImplementedThingShapes()) {
                ThingShape thingShape = null;
                try {
                    thingShape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes)
                            .get(thingShapeReference.getName());
                } catch (Exception eNotFound) {
                    _logger.debug("Exception while looking for thingshape [{}] in imported entities. Will move on",
                            thingShapeReference.getName(), eNotFound);
                }
                if (thingShape == null) {
                    // not in imported entities - check the system
                    // we ignore the errors here to not break the existing flow
                    // instead just produce warnings
                    thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeReference.getName());
                    if (thingShape == null) {
                        _logger.warn("Invalid Implemented ThingShape in Thing " + this.getName() + " : "
                                + thingShapeReference.getName());
                        continue;
                    }
                    // For inherited shapes the effective shape is used, so those shapes' own
                    // hierarchies are covered too.
                    shapesToValidateForWarning.add(thingShape.getEffectiveShape());
                    configurableEntitiesToValidate.add(thingShape);
                } else {
                    shapesToValidateForWarning.add(thingShape.getEffectiveShape());
                    configurableEntitiesToValidate.add(thingShape);
                }
            }

            ThingTemplate baseThingTemplate = (ThingTemplate) importedEntities
                    .get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates)
                    .get(currentThingTemplate.getBaseThingTemplateName());
            if (baseThingTemplate == null) {
                try {
                    baseThingTemplate = ThingTemplateManager.getInstance()
                            .getEntityDirect(currentThingTemplate.getBaseThingTemplateName());
                } catch (Exception eNotFound) {
                    _logger.debug("Exception while looking for thingTemplate [{}] in imported entities. Will move on",
                            currentThingTemplate.getBaseThingTemplateName(), eNotFound);
                }
            }
            currentThingTemplate = baseThingTemplate;
        }

        // check that all bound properties exist in the reachable shapes
        for (LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()) {
            String propertyName = propertyBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidateForError) {
                if (thingShape.getPropertyDefinitions().containsKey(propertyName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (_logger.isWarnEnabled()) {
                    _logger.warn(
                            "Validation Warning: Thing Template {} Had An Invalid Local Binding To Property : [{}] - Property Name Not Found",
                            getName(), propertyName);
                }
            }
        }

        // Same warning-only check for remote property bindings.
        for (RemotePropertyBinding propertyBinding : getRemotePropertyBindings().values()) {
            String propertyName = propertyBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidateForError) {
                if (thingShape.getPropertyDefinitions().containsKey(propertyName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (_logger.isWarnEnabled()) {
                    _logger.warn(
                            "Validation Warning: Thing Template {} Had An Invalid Remote Binding To Property : [{}] - Property Name Not Found",
                            getName(), propertyName);
                }
            }
        }

        // Remote service bindings without a matching service definition are warned about and kept.
        for (RemoteServiceBinding serviceBinding : getRemoteServiceBindings().values()) {
            String serviceName = serviceBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidateForError) {
                if (thingShape.getServiceDefinitions().containsKey(serviceName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (_logger.isWarnEnabled()) {
                    _logger.warn(
                            "Validation Warning: Thing Template {} Had An Invalid Remote Binding To Service : [{}] - Service Name Not Found",
                            getName(), serviceName);
                }
            }
        }

        // Unlike the other binding checks, unmatched remote event bindings are removed. Names are
        // collected first and removed after the loop, so the collection is not changed while it is
        // iterated.
        List<String> invalidRemoteEventBindings = new ArrayList<>();
        for (RemoteEventBinding eventBinding : getRemoteEventBindings().values()) {
            String eventName = eventBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidateForError) {
                if (thingShape.getEventDefinitions().containsKey(eventName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (_logger.isWarnEnabled()) {
                    _logger.warn(
                            "Validation Warning: Thing {} Had An Invalid Remote Binding To Event : [{}] - Event Name Not Found",
                            getName(), eventName);
                }
                invalidRemoteEventBindings.add(eventName);
            }
        }

        for (String name : invalidRemoteEventBindings) {
            this.getRemoteEventBindings().remove(name);
        }

        // Ensure that alerts are valid
        for (String propertyName : this.getAlertConfigurations().keySet()) {
            AlertDefinitionCollection alerts = this.getAlertConfigurations().get(propertyName);
            for (AlertDefinition alertDefinition : alerts.values()) {
                EntityUtilities.validateAlertName(alertDefinition.getName());
                AlertDefinitionHelper.validateAndPersistBaseType(this, propertyName, alertDefinition);
            }
        }

        // name clashes in directly reachable shapes are checked as errors,
        // those in the inherited shapes as warnings
        ThingShapeUtilities.validateNamesInShape(this.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate,
                shapesToValidateForError, shapesToValidateForWarning);

        // Configuration table names must not clash across this template, its shapes and its
        // ancestors with their shapes.
        ConfigurationTableUtilities.validateNameConflictsInConfigurationTables(this.getName(),
                RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate, configurableEntitiesToValidate);
    }

    /**
     * Returns the thing shapes implemented directly by this template together
     * with the ones implemented by its thing package.
     *
     * @return - An EntityReferenceCollection with all the ThingShapes implemented
     */
    public EntityReferenceCollection getAllImplementedThingShapes() {
        // Own shapes are added with addMember and package shapes with addUniqueMember, so a shape
        // declared both places appears once. Example: own [S1], package [S1, S2] gives [S1, S2].
        EntityReferenceCollection allImplementedThingShapes = new EntityReferenceCollection();
        if (_implementedThingShapes != null) {
            for (EntityReference implementedShape : _implementedThingShapes) {
                allImplementedThingShapes.addMember(implementedShape);
            }
        }

        ThingPackage thingPackage = getThingPackage();

        if (thingPackage == null) {
            _logger.warn("Unable to determine thing package for {}", this.getName());
        } else {
            for (EntityReference implementedShape : thingPackage.getImplementedThingShapes()) {
                allImplementedThingShapes.addUniqueMember(implementedShape);
            }
        }
        return allImplementedThingShapes;
    }

    /**
     * Gathers the thing shapes implemented directly by this template and by the
     * cached thing package, without looking the package up
     *
     * @return EntityReferenceCollection of the local implemented thing shapes
     */
    private EntityReferenceCollection getLocalImplementedThingShapes() {
        // Same combination as getAllImplementedThingShapes, but uses the cached package field
        // without a lookup. Before the package is loaded, only the template's own shapes are
        // returned.
        EntityReferenceCollection localImplementedThingShapes = new EntityReferenceCollection();
        if (_implementedThingShapes != null) {
            for (EntityReference implementedShape : _implementedThingShapes) {
                localImplementedThingShapes.addMember(implementedShape);
            }
        }

        ThingPackage thingPackage = _thingPackage;

        if (thingPackage != null) {
            for (EntityReference implementedShape : thingPackage.getImplementedThingShapes()) {
                localImplementedThingShapes.addUniqueMember(implementedShape);
            }
        }
        return localImplementedThingShapes;
    }

    /**
     * Returns true if this template or its thing package implements the provided
     * shape
     *
     * @param thingShape
     * @return true if the shape is implemented
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public boolean implementsShape(String thingShape) {
        // Checks only this template and its package. Example: a shape implemented only by the base
        // template gives false here; getEffectiveImplementedShapes would include it.
        return getAllImplementedThingShapes()
                .containsMember(thingShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
    }

    /**
     * returns the thing package in effect for this template. If no thing package is
     * specifically defined, use the package from the base template
     *
     * @return ThingPackage effective thing package
     */
    public ThingPackage getThingPackage() {

        // A package name that resolves is cached in the field. With no name, the parent's package
        // is returned each time without caching, so every call walks the chain. A name that does
        // not resolve leaves the field null, and the next call tries the lookup again.
        if (_thingPackage == null) {
            if (StringUtilities.isNonEmpty(getThingPackageName())) {
                _thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());
            } else {
                ThingTemplate parentThingTemplate = getBaseThingTemplate();
                if (parentThingTemplate != null) {
                    return parentThingTemplate.getThingPackage();
                }
            }
        }

        return _thingPackage;
    }

    public void setThingPackage(ThingPackage value) {
        _thingPackage = value;
    }

    /**
     * retrieve the base thing template
     *
     * @return ThingTemplate
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ThingTemplate getBaseThingTemplate() {
        // Not cached: every call asks the manager again. Recursive helpers therefore look up the
        // same ancestor many times. Null when the name is empty or unknown.
        ThingTemplate baseThingTemplate = null;

        if (StringUtilities.isNonEmpty(getBaseThingTemplateName())) {
            baseThingTemplate = ThingTemplateManager.getInstance().getEntityDirect(getBaseThingTemplateName());
        }
        return baseThingTemplate;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public EntityReferenceTypeMap getDependencies() {

        // Starts from the instance shape's dependencies and adds: bound source things, declared
        // shapes, the package, the base template, and configuration table dependencies. Package
        // and base are looked up directly and simply left out when they do not resolve.
        EntityReferenceTypeMap dependencies = this.getInstanceShape().getDependencies();

        // add local bindings
        for (LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()) {
            dependencies.addMember(new EntityReference(propertyBinding.getSourceThingName(),
                    RelationshipTypes.BrilabexRelationshipTypes.Thing));
        }

        // add implemented shapes
        dependencies.addMembers(getImplementedThingShapes());

        // add the thing package
        ThingPackage thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());
        if (thingPackage != null) {
            dependencies.addMember(thingPackage);
        }

        // add base thing template
        ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(getBaseThingTemplateName());
        if (thingTemplate != null) {
            dependencies.addMember(thingTemplate);
        }

        // add configuration table dependencies
        this.addConfigurationTableDependencies(dependencies);

        return dependencies;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public EntityReferenceTypeMap getImplementations() {

        // Collects everything this template implements, transitively: declared shapes, the base
        // template and, recursively, all of its implementations, plus the package's shapes.
        // addUniqueMembers avoids duplicates when ancestors share shapes.
        EntityReferenceTypeMap implementations = new EntityReferenceTypeMap();
        implementations.addUniqueMembers(getImplementedThingShapes());

        // Add the extended template
        ThingTemplate parentThingTemplate = getBaseThingTemplate();
        if (parentThingTemplate != null) {
            implementations.addMember(parentThingTemplate);
            // Propagate up the total set of reachable implemented shapes
            implementations.addUniqueMembers(parentThingTemplate.getImplementations());
        }

        // Add the package
        for (EntityReference implementedShape : getThingPackage().getImplementedThingShapes()) {
            // Package shapes are added without a null check on the package.
            implementations.addUniqueMember(implementedShape);
        }

        return implementations;
    }

    @Override
    public EntityReferenceTypeMap getDirectImplementations() {
        // Direct relations only, by name and without lookups: declared shapes and the base
        // template name; the package's shapes are not included.
        EntityReferenceTypeMap implementations = new EntityReferenceTypeMap();
        implementations.addUniqueMembers(getImplementedThingShapes());

        String baseThingTemplateName = getBaseThingTemplateName();
        if (StringUtilities.isNonEmpty(baseThingTemplateName)) {
            implementations.addMember(new EntityReference(baseThingTemplateName,
                    RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate));
        }

        return implementations;
    }

    @Override
    public ValueCollection toValueCollection() {

        ValueCollection values = super.toValueCollection();
        // Adds the resolved package name, which may come from an ancestor when this template
        // declares none.
        values.put("thingPackage", new StringPrimitive(getThingPackage().getName()));

        return values;
    }

    @Override
    public InfoTable queryImplementingThings(int numberOfMaxItems, TagCollection tagsToCompare, IFilter filters,
                                             boolean withPermissions) throws Exception {
        // The three query overloads differ only in the data flag and in which property names are
        // requested. None of them applies a name mask.
        Query query = new Query();
        query.setFilters(filters);
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this),
                this.getEffectivePropertyDefinitionCollection(), numberOfMaxItems, tagsToCompare,
                null, query, false, withPermissions, null, null);
    }

    @Override
    public InfoTable queryImplementingThingsWithNamedData(int numberOfMaxItems, TagCollection tagsToCompare,
                                                          IFilter filters, boolean withPermissions, Collection<String> basicPropertyNames, Collection<String> propertyNames) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this),
                this.getEffectivePropertyDefinitionCollection(), numberOfMaxItems, tagsToCompare,
                null, query, true, withPermissions, basicPropertyNames, propertyNames);
    }

    @Override
    public InfoTable queryImplementingThingsWithData(int numberOfMaxItems, TagCollection tagsToCompare,
                                                     IFilter filters, boolean withPermissions) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this),
                this.getEffectivePropertyDefinitionCollection(), numberOfMaxItems, tagsToCompare,
                null, query, true, withPermissions, null, null);
    }

    //
    // Entity Services
    //

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "GetValueStream", description = "Get the identifier for a thing", category = "DataLogging" )
    @BrilabexServiceResult ( name = "name", description = "Value Stream Name", baseType = "THINGNAME" )
    public String GetValueStream( )
    {
        // Returns only this template's own value stream name; inherited ones are available through
        // getEffectiveValueStreamName.
        return _valueStreamName;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "SetValueStream", description = "Set the value stream for a thing", category = "DataLogging" )
    public void SetValueStream(
        @BrilabexServiceParameter ( name = "name", description = "Value stream name", baseType = "THINGNAME", aspects = "thingShape:ValueStream" ) String name
    ) throws Exception
    {
        // Null means "no change". An empty string clears the binding without validation; a
        // non-empty name must resolve to a value stream thing, local or remote, otherwise the call
        // is rejected.
        if ( name == null )
        {
            return;
        }

        RootEntity entity = ThingManager.getInstance().getEntity(name);

        if( name.equals("") == false && (entity == null || (!(entity instanceof ValueStreamThing) && !(entity instanceof RemoteValueStream))) )
        {
            throw new InvalidRequestException("Input should be a valid ValueStream", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The field is set before persistence, so for a template without an ID the change stays in
        // memory only.
        _valueStreamName = name;

        if( hasID())
        {
            // For persisted templates the new name is written and relationships are rebuilt so
            // they follow the new value stream.
            getEntityModelProvider().setValueStream(getID(), getValueStreamName());
            RelationshipSubsystem.initializeRelationshipsForEntity(this);
        }
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThings", description = "Return a list of all the things that implement this template", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable QueryImplementingThings(
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Query definition", baseType = "QUERY" ) JSONObject query
    ) throws Exception
    {
        // Missing maxItems defaults to 500. The Double is later truncated by intValue, so 12.9
        // becomes 12.
        if ( maxItems == null )
        {
            maxItems = new Double(500.0);
        }

        Query rawQuery = null;
        // A query object is built only when JSON was supplied; otherwise null is passed and no
        // extra filtering is applied.
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, false, false, null, null );
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThingsWithData", description = "Return a list of all the things that implement this template along with the thing properties and values", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things With Data", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable QueryImplementingThingsWithData(
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Query definition", baseType = "QUERY" ) JSONObject query
    ) throws Exception
    {
        // Same defaults as QueryImplementingThings; the only difference is the data flag passed as
        // true.
        if ( maxItems == null )
        {
            maxItems = new Double(500.0);
        }

        Query rawQuery = null;
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, true, false, null, null );
    }

    @Override
    @BrilabexExtensionApiMethod(since={8,1})
    @BrilabexServiceDefinition(name="QueryImplementingThingsWithNamedData", 
                                description="Returns a list containing the specific properties and values of all the Things that Implement this Template" , 
                                category="Queries")
    @BrilabexServiceResult(name="result", 
                            description="Implementing Things With Named Data", 
                            baseType="INFOTABLE", 
                            aspects={ "dataShape:RootEntityList" })
    public InfoTable QueryImplementingThingsWithNamedData(
            @BrilabexServiceParameter(name="maxItems",
                                       description="Maximum number of items to return", 
                                       baseType="NUMBER",
                                       aspects={"defaultValue:500"}) Double maxItems, 
            @BrilabexServiceParameter(name="tags",
                                       description="Tags to search on",
                                       baseType="TAGS", 
                                       aspects={"tagType:ModelTags"}) TagCollection tags, 
            @BrilabexServiceParameter(name="nameMask", 
                                       description="Name pattern", 
                                       baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="query", 
                                       description="Query definition", 
                                       baseType="QUERY") JSONObject query, 
            @BrilabexServiceParameter(name="basicPropertyNames", 
                                       description="Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}",
                                       baseType="INFOTABLE", 
                                       aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
            @BrilabexServiceParameter(name="propertyNames", 
                                       description="Include Specific properties of this Template", 
                                       baseType="INFOTABLE", 
                                       aspects={"dataShape:EntityList"}) InfoTable propertyNames) throws Exception
    {
        // Defaults maxItems to 500 and builds name sets from the "name" column of each table. A
        // missing table stays null, which is passed through as-is.
        if(maxItems == null)
            maxItems = new Double(500.0);
        
        Query rawQuery = null;
        if(query != null)
        {
            rawQuery = new Query( query );
        }
        
        // Get a string set of property names.  May be null.
        Set<String> propertyNameSet = null;
        if (propertyNames != null)
        {
            propertyNameSet = new HashSet<String>();
            
            for (ValueCollection row : propertyNames.getRows())
            {
                String name = row.getStringValue("name");
                propertyNameSet.add(name);
            }
        }
        
        // Get a string set of basic property names.  May be null.
        Set<String> basicPropertyNameSet = null;
        if (basicPropertyNames != null)
        {
            basicPropertyNameSet = new HashSet<String>();
            
            for (ValueCollection row : basicPropertyNames.getRows())
            {
                String name = row.getStringValue("name");
                basicPropertyNameSet.add(name);
            }
        }
        
        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), 
                                                                                        maxItems.intValue(), tags, nameMask, rawQuery, true, false, basicPropertyNameSet, propertyNameSet );
    }
    
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "GetLoggedProperties", description = "Get a list of logged properties for this thing", category = "Metadata" )
    @BrilabexServiceResult ( name = "result", description = "Property names", baseType = "INFOTABLE", aspects = { "dataShape:PropertyDefinition" } )
    public InfoTable GetLoggedProperties(
        @BrilabexServiceParameter ( name = "type", description = "Type to filter on", baseType = "BASETYPENAME" ) String type
    ) throws Exception
    {
        // The result uses the PropertyDefinition structure, optionally with an extra field for
        // externally routed properties.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType( RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition );
        optionallyAddIsExternallyRoutedField(result);
        PropertyDefinitionCollection propertyDefinitions = getEffectivePropertyDefinitions().getPropertyDefinitions();

        // Only logged properties are listed; with a type filter the base type name is compared
        // case-insensitively. Example: "number" matches NUMBER.
        for ( PropertyDefinition propertyDefinition : propertyDefinitions.values() )
        {
            if ( propertyDefinition.isLogged() )
            {
                ValueCollection values = new ValueCollection();
                values.put( "name", new StringPrimitive( propertyDefinition.getName() ) );
                values.put( "description", new StringPrimitive( propertyDefinition.getDescription() ) );
                values.put( "baseType", new StringPrimitive( propertyDefinition.getBaseType().name() ) );
                values.put( "isReadOnly", new BooleanPrimitive( propertyDefinition.isReadOnly() ) );
                values.put( "isPersistent", new BooleanPrimitive( propertyDefinition.isPersistent() ) );
                values.put( "isLogged", new BooleanPrimitive( propertyDefinition.isLogged() ) );
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                if ( StringUtilities.isNullOrEmpty( type ) )
                {
                    result.addRow( values );
                }
                else if ( propertyDefinition.getBaseType().name().equalsIgnoreCase( type ) )
                {
                    result.addRow( values );
                }
            }
        }

        // Rows are sorted by name, ascending.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);
        
        return result;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( isLocalOnly = true, name = "GetNumericLoggedProperties", description = "Get a list of logged properties for this thing that are of a numeric data type", category = "Metadata" )
    @BrilabexServiceResult ( name = "result", description = "Property names", baseType = "INFOTABLE", aspects = { "dataShape:PropertyDefinition" } )
    public InfoTable GetNumericLoggedProperties( ) throws Exception
    {
        // Same as GetLoggedProperties, but keeps only logged properties whose base type is
        // numeric.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType( RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition );
        optionallyAddIsExternallyRoutedField(result);
        PropertyDefinitionCollection propertyDefinitions = getEffectivePropertyDefinitions().getPropertyDefinitions();

        for ( PropertyDefinition propertyDefinition : propertyDefinitions.values() )
        {
            if ( propertyDefinition.isLogged() )
            {
                ValueCollection values = new ValueCollection();
                values.put( "name", new StringPrimitive( propertyDefinition.getName() ) );
                values.put( "description", new StringPrimitive( propertyDefinition.getDescription() ) );
                values.put( "baseType", new StringPrimitive( propertyDefinition.getBaseType().name() ) );
                values.put( "isReadOnly", new BooleanPrimitive( propertyDefinition.isReadOnly() ) );
                values.put( "isPersistent", new BooleanPrimitive( propertyDefinition.isPersistent() ) );
                values.put( "isLogged", new BooleanPrimitive( propertyDefinition.isLogged() ) );
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                if ( BaseTypes.isNumericBaseType( propertyDefinition.getBaseType() ) )
                {
                    result.addRow( values );
                }
            }
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThingsWithPropertyHistory", description = "Return a list of all the things that implement this template along with the thing property history", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things With Property History", baseType = "INFOTABLE" )
    public InfoTable QueryImplementingThingsWithPropertyHistory(
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of things", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Thing query definition", baseType = "QUERY" ) JSONObject query,
        @BrilabexServiceParameter ( name = "maxDataItems", description = "Maximum number of data rows per thing", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxDataItems,
        @BrilabexServiceParameter ( name = "startDate", description = "Start time", baseType = "DATETIME" ) DateTime startDate,
        @BrilabexServiceParameter ( name = "endDate", description = "End time", baseType = "DATETIME" ) DateTime endDate,
        @BrilabexServiceParameter ( name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN" ) Boolean oldestFirst,
        @BrilabexServiceParameter ( name = "dataQuery", description = "Data query definition", baseType = "QUERY" ) JSONObject dataQuery
    ) throws Exception
    {
        // Finds the implementing things, then concatenates each one's property history into one
        // table. Every history row gets a "name" column with the thing that produced it.
        if ( maxItems == null )
        {
            maxItems = new Double( 500.0 );
        }

        Query rawQuery = null;
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        InfoTable things = ThingQueryUtilities.queryImplementingThings( new EntityReference(
            this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, true, false, null, null);
        InfoTable result = new InfoTable();
        // The result's structure comes from getMetadata, where this service's output is the logged
        // properties plus timestamp and name.
        ServiceDefinition serviceDefinition = getMetadata().getServiceDefinition( "QueryImplementingThingsWithPropertyHistory" )
            .clone();
        result.setDataShape( serviceDefinition.getResultType().getLocalDataShape() );

        for ( ValueCollection values : things.getRows() )
        {
            String thingName = values.getStringValue( "name" );
            Thing thing = ThingManager.getInstance().getEntityDirect( thingName );
            // Names returned by the query that no longer resolve to a thing are skipped.
            if ( thing != null )
            {
                InfoTable data = thing.QueryPropertyHistory( maxDataItems, startDate, endDate, oldestFirst, dataQuery );
                for ( ValueCollection dataValues : data.getRows() )
                {
                    dataValues.put( "name", new StringPrimitive( thingName ) );
                    result.addRow( dataValues );
                }
            }
        }

        return result;
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "QueryImplementingThingsWithNamedPropertyHistory", description = "Return a list of all the things that implement this template along with the thing property history", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things With Named Property History", baseType = "INFOTABLE" )
    public InfoTable QueryImplementingThingsWithNamedPropertyHistory(
        @BrilabexServiceParameter ( name = "propertyNames", description = "Property names", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" } ) InfoTable propertyNames,
        @BrilabexServiceParameter ( name = "maxItems", description = "Maximum number of things", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxItems,
        @BrilabexServiceParameter ( name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" } ) TagCollection tags,
        @BrilabexServiceParameter ( name = "nameMask", description = "Name pattern", baseType = "STRING" ) String nameMask,
        @BrilabexServiceParameter ( name = "query", description = "Thing query definition", baseType = "QUERY" ) JSONObject query,
        @BrilabexServiceParameter ( name = "maxDataItems", description = "Maximum number of data rows per thing", baseType = "NUMBER", aspects = { "defaultValue:500" } ) Double maxDataItems,
        @BrilabexServiceParameter ( name = "startDate", description = "Start time", baseType = "DATETIME" ) DateTime startDate,
        @BrilabexServiceParameter ( name = "endDate", description = "End time", baseType = "DATETIME" ) DateTime endDate,
        @BrilabexServiceParameter ( name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN" ) Boolean oldestFirst,
        @BrilabexServiceParameter ( name = "dataQuery", description = "Data query definition", baseType = "QUERY" ) JSONObject dataQuery
    ) throws Exception
    {
        if ( maxItems == null )
        {
            maxItems = new Double( 500.0 );
        }

        Query rawQuery = null;
        if ( query != null )
        {
            rawQuery = new Query( query );
        }

        InfoTable things = ThingQueryUtilities.queryImplementingThings( new EntityReference(
            this ), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, true, false, null, null);
        InfoTable result = new InfoTable();
        ServiceDefinition serviceDefinition = null;
        // An empty name table falls back to the full history shape; otherwise the shape is
        // narrowed to the requested properties.
        if ( propertyNames.getLength().intValue() == 0 )
        {
            serviceDefinition = getMetadata().getServiceDefinition( "QueryImplementingThingsWithPropertyHistory" )
                .clone();
        }
        else
        {
            serviceDefinition = getMetadataForNamedPropertyHistory( propertyNames )
                .getServiceDefinition( "QueryImplementingThingsWithNamedPropertyHistory" ).clone();
        }

        result.setDataShape( serviceDefinition.getResultType().getLocalDataShape() );

        for ( ValueCollection values : things.getRows() )
        {
            String thingName = values.getStringValue( "name" );
            Thing thing = ThingManager.getInstance().getEntityDirect( thingName );
            if ( thing != null )
            {
                // Each thing returns history for the requested properties only, then the rows are
                // labelled with the thing name.
                InfoTable data = thing.QueryNamedPropertyHistory( propertyNames, maxDataItems, startDate, endDate,
                    oldestFirst, dataQuery );
                for ( ValueCollection dataValues : data.getRows() )
                {
                    dataValues.put( "name", new StringPrimitive( thingName ) );
                    result.addRow( dataValues );
                }
            }
        }

        return result;
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "GetImplementingThings", description = "Return a list of all the things that implement this template", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable GetImplementingThings( ) throws Exception
    {
        // Fixed limit of 500 things, no tags, name mask or query, and no property data.
        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), 500, null, null, null, false, false, null, null);
    }

    @Override
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "GetImplementingThingsWithData", description = "Return a list of all the things that implement this template along with the thing properties and values", category = "Queries" )
    @BrilabexServiceResult ( name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = { "dataShape:RootEntityList" } )
    public InfoTable GetImplementingThingsWithData( ) throws Exception
    {        
        // Same fixed limit of 500, but with property data.
        return ThingQueryUtilities.queryImplementingThings( new EntityReference( this ), getEffectivePropertyDefinitionCollection(), 500, null, null, null, true, false, null, null);
    }

    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    @BrilabexServiceDefinition ( name = "GetMashups", description = "Get the mashups related to this thing template", category = "Mashups" )
    @BrilabexServiceResult ( name = "result", description = "Mashups", baseType = "INFOTABLE", aspects = { "dataShape:MashupList" } )
    public InfoTable GetMashups( ) throws Exception
    {
        // Combines mashups from this template and its ancestors with those of this template's own
        // and package shapes, without duplicates. Ancestors' shapes are not searched.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape( "MashupList" );
        EntityReferenceCollection mashups = getMashups();
        // Add any mashups belonging to the shapes this template implements
        for ( EntityReference shape : getAllImplementedThingShapes() )
        {
            ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect( shape.getName() );
            if ( thingShape != null )
            {
                EntityReferenceCollection shapeMashups = MashupUtilities.getMashups( thingShape.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingShape );
                mashups.addUniqueMembers( shapeMashups );
            }
        }

        for ( EntityReference mashupReference : mashups )
        {
            // References that no longer resolve to a mashup are skipped.
            Mashup mashup = (Mashup)mashupReference.getReferenceDirect();
            if ( mashup == null )
            {
                continue;
            }
            ValueCollection values = new ValueCollection();
            values.put( "name", new StringPrimitive( mashup.getName() ) );
            values.put( "description", new StringPrimitive( mashup.getDescription() ) );
            result.addRow( values );
        }
        return result;
    }

    /**
     * Gets the mashups associated directly to the template as well as those
     * associated to any of its base thing templates.
     */
    @BrilabexExtensionApiMethod ( since = { 6,6 } )
    public EntityReferenceCollection getMashups( ) throws Exception
    {
        // Mashups linked to this template, followed by those of each ancestor.
        EntityReferenceCollection mashups = MashupUtilities.getMashups( getName(), this.getEntityType() );
        addInheritedMashups(mashups);
        return mashups;
    }
    
    private void addInheritedMashups(EntityReferenceCollection mashups)
    {        
        // Each ancestor's mashups are added uniquely. A failure for one ancestor is swallowed, and
        // the recursion continues to the next one.
        ThingTemplate parentThingTemplate = getBaseThingTemplate();
        if( parentThingTemplate != null)
        {
            try 
            {
                // Add parent mashups
                mashups.addUniqueMembers( MashupUtilities.getMashups( parentThingTemplate.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) );
            } catch (Exception e) {}
                        
            parentThingTemplate.addInheritedMashups(mashups);
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetHomeMashup",
            description = "Get home mashup",
            category = "Mashups"
    )
    @BrilabexServiceResult(
            name = "HomeMashup",
            description = "Home mashup",
            baseType = "MASHUPNAME"
    )
    public String GetHomeMashup()
    {
        // Returns the nearest home mashup in the base chain, or "" when no template in the chain
        // sets one.
        String homeMashup = getHomeMashup();
        if (StringUtilities.isNullOrEmpty(homeMashup)) {
            // Look at the base thing template
            ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
            if (parentThingTemplate != null) {
                return parentThingTemplate.GetHomeMashup();
            } else {
                return "";
            }
        }
        return homeMashup;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetEffectiveThingPackageName",
            description = "Get effective thing package",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "name",
            description = "Effective thing package name",
            baseType = "STRING"
    )
    public String GetEffectiveThingPackageName() {
        // Service form of getEffectiveThingPackageName; returns null when no template in the chain
        // names a package.
        return this.getEffectiveThingPackageName();
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetAvatar",
            description = "Get avatar image",
            category = "Avatar"
    )
    @BrilabexServiceResult(
            name = "Avatar",
            description = "Entity avatar",
            baseType = "IMAGE"
    )
    public ImagePrimitive GetAvatar() throws Exception {
        // An empty avatar means "inherit": the nearest ancestor with content wins, and past the
        // root the manager's default avatar is used.
        byte[] content = getAvatarContent();
        if (content.length == 0) {
            // Look at the base thing template
            ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
            if (parentThingTemplate != null) {
                return parentThingTemplate.GetAvatar();
            } else {
                return new ImagePrimitive(ThingTemplateManager.getInstance().getAvatarContent());
            }
        }
        return new ImagePrimitive(content);
    }

    @Override
    public DateTime GetAvatarDate() throws Exception {
        // Follows the same chain as GetAvatar: the date is the last-modified date of the template
        // whose avatar is used, and epoch zero when only the default applies.
        byte[] content = getAvatarContent();
        if (content.length == 0) {
            // Look at the base thing template
            ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
            if (parentThingTemplate != null) {
                return parentThingTemplate.GetAvatarDate();
            } else {
                return new DateTime(0L);
            }
        }
        return getLastModifiedDate();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetInstancePropertyDefinitions",
            description = "Get the current property definitions for this thing",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Property values",
            baseType = "INFOTABLE",
            aspects = { "dataShape:PropertyDefinition" }
    )
    public InfoTable GetInstancePropertyDefinitions(
            @BrilabexServiceParameter(
                    name = "type",
                    description = "Type to filter on",
                    baseType = "STRING"
            ) String type
    ) throws Exception {
        // Lists properties from getInstanceMetadata, so inherited, shape and package properties
        // are included. The type filter is case-insensitive.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(
                RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);

        ThingShapeDefinition netShape = getInstanceMetadata();
        PropertyDefinitionCollection propertyDefinitions = netShape.getPropertyDefinitions();

        for (PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
            if (StringUtilities.isNullOrEmpty(type)) {
                result.addRow(propertyDefinition.toValueCollection());
            } else if (propertyDefinition.getBaseType().name().equalsIgnoreCase(type)) {
                result.addRow(propertyDefinition.toValueCollection());
            }
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetInstanceEventDefinitions",
            description = "Get the current event definitions for this thing",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Event definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:EventDefinition" }
    )
    public InfoTable GetInstanceEventDefinitions() throws Exception {
        // Lists every event from the merged instance metadata, sorted by name.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(
                RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);

        ThingShapeDefinition netShape = getInstanceMetadata();
        EventDefinitionCollection eventDefinitions = netShape.getEventDefinitions();

        for (EventDefinition eventDefinition : eventDefinitions.values()) {
            result.addRow(eventDefinition.toValueCollection());
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetInstanceServiceDefinitions",
            description = "Get the current service definitions for this thing",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Service definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:ServiceDefinition" }
    )
    public InfoTable GetInstanceServiceDefinitions() throws Exception {
        // Lists the public services from the merged instance metadata, sorted by name.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(
                RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);

        ThingShapeDefinition netShape = getInstanceMetadata();
        ServiceDefinitionCollection serviceDefinitions = netShape.getServiceDefinitions();

        for (ServiceDefinition serviceDefinition : serviceDefinitions.values()) {
            result.addRow(serviceDefinition.toValueCollection());
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    // Lazily creates the shared tables collection, with the second check under a lock on this.
    public ConfigurationTableCollection getSharedConfigurationData() {
        if (_sharedConfigurationTables == null) {
            synchronized (this) {
                if (_sharedConfigurationTables == null) {
                    _sharedConfigurationTables = new ConfigurationTableCollection();
                }
            }
        }
        return _sharedConfigurationTables;
    }

    public void setSharedConfigurationData(ConfigurationTableCollection configuration) {
        _sharedConfigurationTables = configuration;
    }

    // Throws not-found when the named table does not exist, so callers never get null.
    public ConfigurationTable getSharedConfigurationTable(String table) throws Exception {
        ConfigurationTable it = getSharedConfigurationData().getConfigurationTable(table);
        if (it == null) {
            throw new InvalidRequestException(this.getName() +
                    " does not have a shared configuration table named [" + table + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }
        return it;
    }

    // Returns null when no shared tables were ever created. Otherwise the value comes from the
    // collection as stored.
    public Object getSharedConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                _sharedConfigurationTables.getValue(table, property);
    }

    public String getSharedStringConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                (String)_sharedConfigurationTables.getValue(table, property);
    }

    // The stored value is a Double and is truncated: 7.9 becomes 7.
    public Integer getSharedIntegerConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                ((Double)_sharedConfigurationTables.getValue(table, property)).intValue();
    }

    public Double getSharedNumberConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                (Double)_sharedConfigurationTables.getValue(table, property);
    }

    public Boolean getSharedBooleanConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                (Boolean)_sharedConfigurationTables.getValue(table, property);
    }

    // Setters go through getSharedConfigurationData, so they create the collection if needed. They
    // do not persist.
    public void setSharedConfigurationSetting(
            String table, String property, Object value
    ) throws Exception {
        getSharedConfigurationData().setValue(table, property, value);
    }

    public void setSharedStringConfigurationSetting(
            String table, String property, String value
    ) throws Exception {
        getSharedConfigurationData().setValue(table, property, value);
    }

    public void setSharedNumberConfigurationSetting(
            String table, String property, Double value
    ) throws Exception {
        getSharedConfigurationData().setValue(table, property, value);
    }

    public void setSharedBooleanConfigurationSetting(
            String table, String property, Boolean value
    ) throws Exception {
        getSharedConfigurationData().setValue(table, property, value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetSharedConfigurationTable",
            description = "Get a specific shared configuration table as an InfoTable",
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "table",
            description = "table",
            baseType = "INFOTABLE"
    )
    public InfoTable GetSharedConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName
    ) throws Exception {
        // A ConfigurationTable is returned as an InfoTable; missing tables raise not-found.
        return getSharedConfigurationTable(tableName);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetSharedConfigurationTableRow",
            description = "Get a specific shared configuration table row as an InfoTable",
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "table",
            description = "table",
            baseType = "INFOTABLE"
    )
    public InfoTable GetSharedConfigurationTableRow(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "key",
                    description = "Row key value",
                    baseType = "STRING"
            ) String key
    ) throws Exception {
        // The key is matched in the table's key field; a negative index means no match and raises
        // not-found.
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
        if (row < 0) {
            throw new InvalidRequestException(this.getName() + " does not have a key of [" +
                    key + " in table [" + tableName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }
        return table.CopyValues(row);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "IsSharedMultiRowTable",
            description = "Check if a shared configuration table is a multi-row table",
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Flag if table is multi-row or not",
            baseType = "BOOLEAN"
    )
    public Boolean IsSharedMultiRowTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName
    ) throws Exception {
        return getSharedConfigurationTable(tableName).isMultiRow();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetSharedConfigurationTable",
            description = "Set an entire shared configuration table",
            category = "Configuration"
    )
    public void SetSharedConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "configurationTable",
                    description = "Configuration table content",
                    baseType = "INFOTABLE"
            ) InfoTable configurationTable,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Replaces a single-row table. More than one row is rejected; an empty input table is
        // allowed and leaves the table empty.
        if (tableName == null) {
            throw new Exception("Invalid Table Name");
        }

        if (configurationTable == null) {
            throw new Exception("Invalid Configuration Table Content");
        }

        if (configurationTable.getRows().size() > 1) {
            throw new Exception("Multiple rows not permitted in this configuration table");
        }

        ConfigurationTable existingTable =
                getSharedConfigurationData().getConfigurationTable(tableName);
        if (existingTable == null) {
            throw new InvalidRequestException(this.getName() +
                " does not have a shared configuration table named [" + tableName + "]",
                RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }

        // The data shapes must match before rows are copied, so a table's structure cannot be
        // changed through this service.
        if (!existingTable.getDataShape().matches(configurationTable.getDataShape())) {
            throw new InvalidRequestException("The shared configuration table structure does " +
                    "not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingTable.setRows(configurationTable.getRows());
        // Changes live in memory unless persistent is true.
        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetSharedMultiRowConfigurationTable",
            description = "Set an entire shared multi-row configuration table",
            category = "Configuration"
    )
    public void SetSharedMultiRowConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "configurationTable",
                    description = "Configuration table content",
                    baseType = "INFOTABLE"
            ) InfoTable configurationTable,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Same as SetSharedConfigurationTable, but without the single-row limit.
        if (tableName == null) {
            throw new Exception("Invalid Table Name");
        }

        if (configurationTable == null) {
            throw new Exception("Invalid Configuration Table Content");
        }

        ConfigurationTable existingTable =
                getSharedConfigurationData().getConfigurationTable(tableName);
        if (existingTable == null) {
            throw new InvalidRequestException(this.getName() +
                " does not have a shared configuration table named [" + tableName + "]",
                RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }

        if (!existingTable.getDataShape().matches(configurationTable.getDataShape())) {
            throw new InvalidRequestException("The shared configuration table structure does " +
                    "not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingTable.setRows(configurationTable.getRows());
        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetSharedConfigurationTableRows",
            description = "Update/add one or more rows in a shared multi-row configuration table",
            category = "Configuration"
    )
    public void SetSharedConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Configuration table rows to modify",
                    baseType = "INFOTABLE"
            ) InfoTable values,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Only multi-row tables accept row updates. Each input row is matched by its key field: a
        // new key is appended, a known key replaces that row. Example: keys [a, b] in the table
        // and input [b, c] replace b and append c.
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        if (!table.isMultiRow()) {
            throw new InvalidRequestException("Configuration Table [" + tableName +
                    "] is not a multi-row table",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
            );
        }

        if (values == null) {
            throw new Exception("Invalid Configuration Table Content");
        }
        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);
        for (ValueCollection rowValues : values.getRows()) {
            String key = rowValues.getStringValue(primaryKeyField);
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);

            if (row < 0) {
                table.addRow(rowValues);
            } else {
                table.setRow(row, rowValues);
            }
        }

        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "DeleteSharedConfigurationTable",
            description = "Delete an entire shared configuration table",
            category = "Configuration"
    )
    public void DeleteSharedConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Throw an exception if doesn't exist
        getSharedConfigurationTable(tableName);

        getSharedConfigurationData().remove(tableName);
        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "DeleteSharedConfigurationTableRows",
            description = "Delete one or more rows from a shared multi-row configuration table",
            category = "Configuration"
    )
    public void DeleteSharedConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Configuration table rows to modify",
                    baseType = "INFOTABLE"
            ) InfoTable values,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Each key must exist. Rows removed before a missing key is hit stay removed, because
        // nothing is rolled back when the exception is thrown.
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        if (!table.isMultiRow()) {
            throw new InvalidRequestException("Configuration Table [" + tableName +
                    "] is not a multi-row table",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
            );
        }

        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);
        for (ValueCollection rowValues : values.getRows()) {
            String key = rowValues.getStringValue(primaryKeyField);
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);

            if (row < 0) {
                throw new InvalidRequestException(this.getName() + " does not have a key of [" +
                        key + " in table [" + tableName + "]",
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
                );
            } else {
                table.RemoveRow(row);
            }
        }

        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "DeleteAllSharedConfigurationTableRows",
            description = "Delete all rows from a shared multi-row configuration table",
            category = "Configuration"
    )
    public void DeleteAllSharedConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Clears every row of a multi-row table but keeps its structure.
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        if (!table.isMultiRow()) {
            throw new InvalidRequestException("Configuration Table [" + tableName +
                    "] is not a multi-row table",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
            );
        }

        table.removeAllRows();

        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
        // Fixed entity type used for references, permissions and dependency maps.
        return RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;
    }

    @Override
    public IThingTemplateModelProvider getEntityModelProvider() throws Exception {
        // Model provider used for every existence check and write in this class.
        return PlatformSubsystem.getModelProvider().getThingTemplateModelProvider();
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ServiceDefinition getEffectiveServiceDefinition(String serviceName) {
        // First match wins: own shape, package shape, each shape's effective definition, then the
        // base chain. The package is dereferenced without a null check.
        ServiceDefinition serviceDefinition = this.getInstanceShape().getServiceDefinition(serviceName);
        if (serviceDefinition != null) return serviceDefinition;
        serviceDefinition = this.getThingPackage().getThingShape().getServiceDefinition(serviceName);
        if (serviceDefinition != null) return serviceDefinition;
        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            serviceDefinition = thingShape.getEffectiveServiceDefinition(serviceName);
            if (serviceDefinition != null) return serviceDefinition;
        }

        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectiveServiceDefinition(serviceName);
        }

        return null;
    }

    //
    // ----------------------------- Instance Service Metadata Methods -----------------------------
    //
    public IServiceHandler getEffectiveServiceHandler(ServiceDefinition serviceDefinition) {
        // Overridable services search for a handler, first match wins: own shape, cached package,
        // then this template's own and package shapes by name, then the base template. The package
        // step uses the cached field, so it is skipped while _thingPackage is still null.
        if (serviceDefinition.isAllowOverride()) {
            // Check the custom implementation first
            IServiceHandler serviceHandler = this.getInstanceShape().getServiceHandler(serviceDefinition.getName());
            if (serviceHandler != null) {
                return serviceHandler;
            }

            // Custom implementation doesn't support this service
            // Check in order Local --> Thing Package --> Imported Shapes --> Base Template

            // Thing Package
            if (this._thingPackage != null) {
                serviceHandler = this._thingPackage.getThingShape().getServiceHandler(serviceDefinition.getName());

                if (serviceHandler != null) {
                    return serviceHandler;
                }
            }

            // Check Shapes
            for (EntityReference localShape : getLocalImplementedThingShapes()) {
                ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(localShape.getName());

                if (thingShape != null) {
                    serviceHandler = thingShape.getServiceHandler(serviceDefinition);

                    if (serviceHandler != null) {
                        return serviceHandler;
                    }
                }
            }

            // Base Template
            if (this.getBaseThingTemplate() != null) {
                return this.getBaseThingTemplate().getEffectiveServiceHandler(serviceDefinition);
            } else {
                return null;
            }
        } else {

            // instance
            if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
                IServiceHandler serviceHandler = this.getInstanceShape().getServiceHandler(serviceDefinition.getName());
                if (serviceHandler != null) {
                    return serviceHandler;
                }
            }

            // Thing Package
            if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingPackage) {
                IServiceHandler serviceHandler = this.getThingPackage().getThingShape().getServiceHandler(serviceDefinition.getName());

                if (serviceHandler != null) {
                    return serviceHandler;
                }
            }

            // Local Shapes
            if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
                for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
                    IServiceHandler serviceHandler = thingShape.getServiceHandler(serviceDefinition);

                    if (serviceHandler != null) {
                        return serviceHandler;
                    }
                }
            }

            // Base template
            if (this.getBaseThingTemplate() != null) {
                return this.getBaseThingTemplate().getEffectiveServiceHandler(serviceDefinition);
            } else {
                return null;
            }
        }
    }

    public ServiceMapping getEffectiveServiceMapping(String serviceName) {
        // First match wins: own shape, package, shapes' effective mappings, then the base chain.
        ServiceMapping serviceMapping = this.getInstanceShape().getServiceMapping(serviceName);

        if (serviceMapping != null){
            return serviceMapping;
        }

        serviceMapping = this.getThingPackage().getThingShape().getServiceMapping(serviceName);
        if (serviceMapping != null) {
            return serviceMapping;
        }

        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            serviceMapping = thingShape.getEffectiveServiceMapping(serviceName);

            if (serviceMapping != null) {
                return serviceMapping;
            }
        }

        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectiveServiceMapping(serviceName);
        }
        return null;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public EventDefinition getEffectiveEventDefinition(String eventName) {
        // Same first-match order as the service and property lookups.
        EventDefinition eventDefinition = this.getInstanceShape().getEventDefinition(eventName);
        if (eventDefinition != null) {
            return eventDefinition;
        }

        eventDefinition = this.getThingPackage().getThingShape().getEventDefinition(eventName);
        if (eventDefinition != null) {
            return eventDefinition;
        }

        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            eventDefinition = thingShape.getEffectiveEventDefinition(eventName);
            if (eventDefinition != null) {
                return eventDefinition;
            }
        }

        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectiveEventDefinition(eventName);
        }
        return null;
    }

    public EventDefinition getInstanceEventDefinition(String eventName) {
        // Alias kept for callers that use the instance naming.
        return getEffectiveEventDefinition(eventName);
    }

    public PropertyDefinition getInstancePropertyDefinition(String propertyName) {
        // Alias for getEffectivePropertyDefinition.
        return getEffectivePropertyDefinition(propertyName);
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public PropertyDefinition getEffectivePropertyDefinition(String propertyName) {
        // First match wins. A property defined on this template hides one with the same name on
        // the package, on shapes or on ancestors.
        PropertyDefinition propertyDefinition = this.getInstanceShape().getPropertyDefinition(propertyName);
        if (propertyDefinition != null) {
            return propertyDefinition;
        }

        propertyDefinition = this.getThingPackage().getThingShape().getPropertyDefinition(propertyName);
        if (propertyDefinition != null) {
            return propertyDefinition;
        }

        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            propertyDefinition = thingShape.getEffectivePropertyDefinition(propertyName);
            if (propertyDefinition != null) {
                return propertyDefinition;
            }
        }

        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectivePropertyDefinition(propertyName);
        }
        return null;
    }

    public EntityReferenceCollection getEffectiveImplementedShapes() {
        // Own and package shapes first, then each ancestor's, added uniquely so shapes shared
        // along the chain appear once.
        EntityReferenceCollection shapes = new EntityReferenceCollection();
        shapes.addMembers(this.getAllImplementedThingShapes());

        addInheritedImplementedShapes(shapes);

        return shapes;
    }

    private void addInheritedImplementedShapes(EntityReferenceCollection shapes) {
        ThingTemplate parentThingTemplate = this.getBaseThingTemplate();

        if (parentThingTemplate != null) {
            shapes.addUniqueMembers(parentThingTemplate.getAllImplementedThingShapes());
            parentThingTemplate.addInheritedImplementedShapes(shapes);
        }
    }


    //
    // ----------------------------- Permission Serializers -----------------------------
    //


    public static void readInstancePermissionsFromJSON(JSONObject jsonObject, IInstanceSecurable entity) throws Exception {
        // Reads all three instance permission kinds in the fixed order design, run, visibility.
        // The write, XML read and XML write helpers below use the same order.
        readInstanceDesignTimePermissionsFromJSON(jsonObject, entity);
        readInstanceRunTimePermissionsFromJSON(jsonObject, entity);
        readInstanceVisibilityPermissionsFromJSON(jsonObject, entity);
    }

    public static void writeInstancePermissionsToJSON(JSONObject jsonObject, IInstanceSecurable entity) throws Exception {
        writeInstanceDesignTimePermissionsToJSON(jsonObject, entity);
        writeInstanceRunTimePermissionsToJSON(jsonObject, entity);
        writeInstanceVisibilityPermissionsToJSON(jsonObject, entity);
    }

    public static void readInstancePermissionsFromXML(Element element, IInstanceSecurable entity) throws Exception {
        readInstanceDesignTimePermissionsFromXML(element, entity);
        readInstanceRunTimePermissionsFromXML(element, entity);
        readInstanceVisibilityPermissionsFromXML(element, entity);
    }

    public static void writeInstancePermissionsToXML(Element element, IInstanceSecurable entity) throws Exception {
        writeInstanceDesignTimePermissionsToXML(element, entity);
        writeInstanceRunTimePermissionsToXML(element, entity);
        writeInstanceVisibilityPermissionsToXML(element, entity);
    }

    // A missing key gives an empty collection, so reading always replaces the entity's run-time
    // permissions and never keeps earlier ones.
    public static void readInstanceRunTimePermissionsFromJSON(JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceRunTimePermissions");
        if (jsonPermissions != null) {
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        }
        entity.setInstanceRunTimePermissions(permissions);
    }


    public static void writeInstanceRunTimePermissionsToJSON(JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        // Writes the collection under the same key the reader expects.
        JSONObject jsonPermissions = entity.getInstanceRunTimePermissions().toJSON();
        jsonObject.put("instanceRunTimePermissions", jsonPermissions);
    }

    // A missing child element gives an empty collection, replacing existing permissions as the
    // JSON reader does.
    public static void readInstanceRunTimePermissionsFromXML(Element element, IInstanceRunTimeSecurable entity) throws Exception {
        // Read permissions
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        if (elementPermissions != null) {
            permissions = RunTimePermissionCollection.fromXML(elementPermissions);
        }

        // Set permissions
        entity.setInstanceRunTimePermissions(permissions);
    }

    // The element is created in the parent's document and appended as a child named after the
    // permission type.
    public static void writeInstanceRunTimePermissionsToXML(Element element, IInstanceRunTimeSecurable entity) throws Exception {
        // Write permissions
        Element elementPermissions = entity.getInstanceRunTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        // Append to parent
        element.appendChild(elementPermissions);
    }

    // Design-time permissions read from JSON; a missing key sets an empty collection.
    public static void readInstanceDesignTimePermissionsFromJSON(JSONObject jsonObject, IInstanceDesignTimeSecurable entity) throws Exception {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceDesignTimePermissions");
        if (jsonPermissions != null) {
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        }
        entity.setInstanceDesignTimePermissions(permissions);
    }

    public static void writeInstanceDesignTimePermissionsToJSON(JSONObject jsonObject, IInstanceDesignTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceDesignTimePermissions().toJSON();
        jsonObject.put("instanceDesignTimePermissions", jsonPermissions);
    }

    // XML reader for design-time permissions with the same missing-element rule.
    public static void readInstanceDesignTimePermissionsFromXML(Element element, IInstanceDesignTimeSecurable entity) throws Exception {
        // Read permissions
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceDesignTimePermissions.name());
        if (elementPermissions != null) {
            permissions = DesignTimePermissionCollection.fromXML(elementPermissions);
        }
        // Set permissions
        entity.setInstanceDesignTimePermissions(permissions);
    }

    public static void writeInstanceDesignTimePermissionsToXML(Element element, IInstanceDesignTimeSecurable entity) throws Exception {
        // Write permissions
        Element elementPermissions = entity.getInstanceDesignTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceDesignTimePermissions.name());
        // Append to parent
        element.appendChild(elementPermissions);
    }

    // Visibility permissions read from JSON; a missing key sets an empty collection.
    public static void readInstanceVisibilityPermissionsFromJSON(JSONObject jsonObject, IInstanceVisibilitySecurable entity) throws Exception {
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceVisibilityPermissions");
        if (jsonPermissions != null) {
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        }
        entity.setInstanceVisibilityPermissions(permissions);
    }

    public static void writeInstanceVisibilityPermissionsToJSON(JSONObject jsonObject, IInstanceVisibilitySecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceVisibilityPermissions().toJSON();
        jsonObject.put("instanceVisibilityPermissions", jsonPermissions);
    }

    // XML reader for visibility permissions with the same missing-element rule.
    public static void readInstanceVisibilityPermissionsFromXML(Element element, IInstanceVisibilitySecurable entity) throws Exception {
        // Read permissions
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceVisibilityPermissions.name());
        if (elementPermissions != null) {
            permissions = VisibilityPermissionCollection.fromXML(elementPermissions);
        }
        // Set permissions
        entity.setInstanceVisibilityPermissions(permissions);
    }

    public static void writeInstanceVisibilityPermissionsToXML(Element element, IInstanceVisibilitySecurable entity) throws Exception {
        // Write permissions
        Element elementPermissions = entity.getInstanceVisibilityPermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceVisibilityPermissions.name());
        // Append to parent
        element.appendChild(elementPermissions);
    }

    // Builds a new template from XML. The instance shape is parsed first, possibly asynchronously,
    // and everything else is read once it completes. Exceptions are wrapped in
    // UncheckedExecutionException so they surface through the returned future.
    public static CompletableFuture<ThingTemplate> fromXML(Element element, SerializationOptions options) {
        ThingTemplate entity = new ThingTemplate();

        Element elementInstanceShape = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());
        CompletableFuture<ThingShapeImplementation> implFuture;
        if (elementInstanceShape!=null) {
          implFuture = ThingShapeImplementation.fromXML(elementInstanceShape, options);
        } else {
           implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
        }

        return implFuture.thenApply(thingShape -> {
            try {
                // Read base attributes
                String thingTemplateName = element.getAttribute("baseThingTemplate");
                String thingPackageName = "";
                if (StringUtilities.isNullOrEmpty(thingTemplateName)) {
                    thingTemplateName = "";
                    thingPackageName = element.getAttribute("thingPackage");
                    if (StringUtilities.isNullOrEmpty(thingPackageName)) {
                        thingPackageName = "";
                    }
                }

                // Populate Root entity
                entity.readRootEntityFromXML(element, options);

                // Read Imported shapes
                EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
                Element eImplementedShapes = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ImplementedShapes.name());
                if (eImplementedShapes != null) {
                    ArrayList<Element> nlImplementedShapes = XMLUtilities.getChildElementsByTagName(eImplementedShapes, BrilabexRelationshipTypes.ImplementedShape.name());
                    for (int i = 0; i < nlImplementedShapes.size(); ++i) {
                        Element eShape = nlImplementedShapes.get(i);
                        EntityReference implementedShape = EntityReference.fromXMLWithDefault(eShape, BrilabexRelationshipTypes.ThingShape);
                        implementedShapes.addMember(implementedShape);
                    }
                }

                // Generate audit message localization tokens for the template's event definitions
                thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(ThingTemplate.class, entity.getName());

                // Read property bindings
                LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
                Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyBindings.name());
                if (eLocalPropertyBindings != null) {
                    localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings, options);
                }

                // Older documents kept remote bindings inside the property-bindings element; those
                // legacy entries are read separately.
                RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
                if (eLocalPropertyBindings != null) {
                    oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);
                }

                RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
                Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemotePropertyBindings.name());
                if (eRemotePropertyBindings != null) {
                    remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings, options);
                }

                // Legacy entries are merged last, so on a name clash they replace the ones from
                // the newer element.
                remotePropertyBindings.putAll(oldRemotePropertyBindings);


                // Read remote service bindings
                RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
                Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteServiceBindings.name());
                if (eRemoteServiceBindings != null) {
                    remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);
                }

                // read remote event bindings
                RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
                Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteEventBindings.name());
                if (eRemoteEventBindings != null) {
                    remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);
                }

                AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
                Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.AlertConfigurations.name());
                if (eAlertConfigurationSettings != null) {
                    alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings, options);
                }

                String valueStreamName = element.getAttribute("valueStream");

                entity.setThingPackageName(thingPackageName);
                // An empty base name becomes GenericThing through the setter.
                entity.setBaseThingTemplateName(thingTemplateName);
                entity.setValueStreamName(valueStreamName);
                entity.setInstanceShape(new ThingShapeInstance(thingShape));
                entity.setImplementedThingShapes(implementedShapes);
                // The ID is cleared, so the template is treated as new: permissions read below
                // stay in the local fields until persistLocalPermissions.
                entity.setID(null);
                entity.setLocalPropertyBindings(localPropertyBindings);
                entity.setRemotePropertyBindings(remotePropertyBindings);
                entity.setRemoteServiceBindings(remoteServiceBindings);
                entity.setRemoteEventBindings(remoteEventBindings);
                entity.setAlertConfigurations(alertConfigurationSettings);

                // Shared configuration data
                ConfigurationTableCollection sharedConfigurationData = new ConfigurationTableCollection();
                Element elementSharedConfigurationData = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.SharedConfigurationTables.name());
                if (elementSharedConfigurationData != null) {
                    sharedConfigurationData = ConfigurationTableCollection.fromXML(elementSharedConfigurationData, options);
                }
                entity.setSharedConfigurationData(sharedConfigurationData);

                // Read permissions
                readInstancePermissionsFromXML(element, entity);

                return entity;
            } catch (Exception e) {
                throw new UncheckedExecutionException(e);
            }
        });
    }		
	/**
	 * Deserialization
	 */
	public static CompletableFuture<ThingTemplate> fromJSON(JSONObject jsonObject, SerializationOptions options) 
	{
		// JSON counterpart of fromXML with the same async structure. It additionally reconciles
		// service and event bindings with the shape's definitions and fills in missing source
		// details on service definitions.
		ThingTemplate entity = new ThingTemplate();
		JSONObject jsonObjectInstanceShape = jsonObject.optJSONObject("thingShape");
		
		CompletableFuture<ThingShapeImplementation> implFuture;
		if(jsonObjectInstanceShape != null)
			implFuture = ThingShapeImplementation.fromJSON(jsonObjectInstanceShape, options);
		else
			implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
		
		return implFuture.thenApply(thingShape->{
			
			try
			{
				// As in fromXML, the package name is read only when no base template is given.
				String thingTemplateName = jsonObject.optString("baseThingTemplate");				
				String thingPackageName = ""; 
				if( StringUtilities.isNullOrEmpty(thingTemplateName) )
				{
					thingTemplateName = "";
					thingPackageName = jsonObject.optString("thingPackage");				
					if( StringUtilities.isNullOrEmpty(thingPackageName) )
					{
						thingPackageName = "";
					}			
				}
				
				entity.setThingPackageName(thingPackageName);
				// Package and base are set before the root entity fields are read here, unlike
				// fromXML, which reads the root entity first.
				entity.setBaseThingTemplateName(thingTemplateName);
				entity.readRootEntityFromJSON(jsonObject, options);
				
				RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
				JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
				if(jsonRemotePropertyBindings != null)
					remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings, options);				
				
				thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(ThingTemplate.class, entity.getName());
				
				EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
				JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
				if(jsonImplementedShapes != null) 
				{
					// getNames returns null for an empty object, hence the check before looping.
					String[] keyNames = JSONObject.getNames(jsonImplementedShapes);
					if (keyNames != null)
					{
						for (String name : keyNames) 
						{
							JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
							EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
							implementedShapes.addMember(implementedShape);
						}
					}
				}
				
				LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
				JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
				if(jsonLocalPropertyBindings != null)
					localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings, options);				
				
				RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
				JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
				if(jsonRemoteServiceBindings != null)
					remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);				
				
				// Service bindings are adjusted against the shape's service definitions before
				// being stored.
				remoteServiceBindingCollection = HandleBindingUtils.handleRemoteServiceBindings(remoteServiceBindingCollection, thingShape.getServiceDefinitions());
				
				RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
				JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
				if(jsonRemoteEventBindings != null)
					remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);				
				remoteEventBindingCollection = HandleBindingUtils.handleRemoteEventBindings(remoteEventBindingCollection, thingShape.getEventDefinitions());	
				
				AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
				JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
				if(jsonAlertConfigurationSettings != null)		
					alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings, options);	
				
				// A missing value stream becomes "", meaning none set.
				String valueStreamName = jsonObject.optString("valueStream", "");
				entity.setValueStreamName(valueStreamName);
					
				entity.setInstanceShape(new ThingShapeInstance(thingShape));
				entity.setImplementedThingShapes(implementedShapes);				
				entity.setID(null);
				entity.setLocalPropertyBindings(localPropertyBindingCollection);			
				entity.setRemotePropertyBindings(remotePropertyBindingCollection);
				entity.setRemoteServiceBindings(remoteServiceBindingCollection);
				entity.setRemoteEventBindings(remoteEventBindingCollection);
				entity.setAlertConfigurations(alertConfigurationSettings);

                //  Shared configuration tables
                JSONObject jsonSharedTables = jsonObject.optJSONObject("sharedConfigurationTables");
				// Missing shared tables become an empty collection, so the template never holds
				// null here.
				if(jsonSharedTables != null)
				{
                    ConfigurationTableCollection tables = new ConfigurationTableCollection();
                    tables = ConfigurationTableCollection.fromJSON(jsonSharedTables, options);

                    entity.setSharedConfigurationData(tables);
				}
				else
				{
					entity.setSharedConfigurationData(new ConfigurationTableCollection());
				}					
				
				readInstancePermissionsFromJSON(jsonObject, entity);
				
				// Service definitions without a source name get this template's name, and those
				// with Unknown source type get ThingTemplate. getEffectiveServiceHandler later
				// relies on the source type.
				for (ServiceDefinition serviceDefinition : thingShape.getServiceDefinitions().values()) 
				{
					if (StringUtilities.isNullOrEmpty(serviceDefinition.getSourceName())) 
					{
						serviceDefinition.setSourceName(entity.getName());
					}
					if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.Unknown) 
					{
						serviceDefinition.setSourceType(entity.getEntityType());
					}
				}
				
				return entity;
			}
			catch(Exception e)
			{
				throw new UncheckedExecutionException(e);
			}
			
		});
	}

	/**
	 * Serialization
	 */
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// The extended shape is built only outside exports. With definition-only options, service
		// implementations and mappings are cleared from that freshly built copy, not from the
		// template.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		/*
		 * Extended Shape
		 */
		CompletableFuture<JSONObject> extendedShapeFuture;
		if(!options.isExport())
		{
			ThingShapeImplementation extendedShapeImpl = getExtendedShape();
			if(options.isDefinitionOnly()) 
			{
				extendedShapeImpl.getServiceImplementations().clear();
				extendedShapeImpl.getServiceMappings().clear();
			}
			extendedShapeFuture = extendedShapeImpl.toJSON(options);
		}
		else // No extended shape in an export
		{
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}
		
		CompletableFuture<JSONObject> instanceShapeFuture = this.getInstanceShape().toJSON(options);
		
		// Both shape futures are combined, so the JSON is written only after both finished. For
		// exports the extended future completes with null.
		return instanceShapeFuture.thenCombine(extendedShapeFuture,(jsonInstanceShape,extendedShape)->{					
		
			try			
			{					
				writeRootEntityToJSON(jsonObject, options);
				
				//  Thing package and base template
				jsonObject.put("thingPackage", getThingPackageName());
				// Writes the local package and base names as well as the effective package, which
				// may come from an ancestor.
				jsonObject.put("baseThingTemplate", getBaseThingTemplateName());			
				jsonObject.put("effectiveThingPackage", getEffectiveThingPackageName());	
				
				// Value Stream bindings
				String valueStreamName = getValueStreamName();
				jsonObject.put("valueStream", valueStreamName);
				
				// Inherited Value Stream bindings
				ThingTemplate parentThingTemplate = getBaseThingTemplate();
				// The parent's effective value stream, or "" when there is no parent or none in
				// the chain.
				jsonObject.put("inheritedValueStream", StringUtils.defaultString(parentThingTemplate != null ? parentThingTemplate.getEffectiveValueStreamName() : ""));
				
				//  Shape Information
				jsonObject.put("thingShape", jsonInstanceShape);				
				
				//  Local Property Bindings
				JSONObject jsonLocalPropertyBindings	= getLocalPropertyBindings().toJSON(options);
				jsonObject.put("propertyBindings", jsonLocalPropertyBindings);
				
				//  Remote Property Bindings
				JSONObject jsonRemotePropertyBindings = getRemotePropertyBindings().toJSON(options);
				jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);				
				
				//  Remote Service Bindings
				JSONObject jsonRemoteServiceBindings = getRemoteServiceBindings().toJSON();
				jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);
				
				//  Remote Event Bindings
				JSONObject jsonRemoteEventBindings = getRemoteEventBindings().toJSON();
				jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);
				
				//  Alert Configurations
				JSONObject jsonAlertConfigurationSettings = getAlertConfigurations().toJSON(options);
				jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);
								
				JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
				// Lists only directly declared shapes; the effective set (including package
				// shapes) is added further down for non-export output.
				for(EntityReference implementedShape : getImplementedThingShapes()) 
				{
					JSONObject jsonImplementedShape = implementedShape.toJSON();
					jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);				
				}
				jsonObject.put("implementedShapes", jsonImplementedShapes);								
				
				//  Shared configuration tables
				JSONObject jsonTables = getSharedConfigurationData().toJSON(options);
				jsonObject.put("sharedConfigurationTables", jsonTables);			
				
				writeInstancePermissionsToJSON(jsonObject, this);
				
				/*
				 * Shapes Information
				 */
				if(!options.isExport())
				{				
					/*
					 * Extended Shape
					 */				
					jsonObject.put("effectiveShape", extendedShape);								
					
					/*
					 * Merged Local Alert Configs	
					 */	
					JSONObject jsonEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toJSON(options);
					jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);
					
					/*
					 * Merged Local Property Bindings	
					 */	
					JSONObject jsonEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toJSON(options);
					jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);
					
					/*
					 * Merged Remote Property Bindings	
					 */	
					JSONObject jsonEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toJSON(options);
					jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);
					
					/*
					 * Merged Remote Service Bindings	
					 */	
					JSONObject jsonEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toJSON();
					jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);		
					
					/*
					 * Merged Remote Event Bindings	
					 */	
					JSONObject jsonEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toJSON();
					jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);		
					
					/*
					 * Fully resolved shape names from this and parent Thing Templates
					 */
					JSONObject jsonEffectiveImplementedShapes = JSONUtilities.createJSON();
					for(EntityReference implementedShape : getAllImplementedThingShapes()) 
					{
						JSONObject jsonImplementedShape = implementedShape.toJSON();
						jsonEffectiveImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);				
					}
					jsonObject.put("effectiveImplementedShapes", jsonEffectiveImplementedShapes);			
				}
				// Only exports write configuration changes.
				if(options.isExport())
				{
					writeConfigurationChangesToJSON(jsonObject);
				}
				
				return jsonObject;
			}
			catch(Exception e)
			{
				throw new UncheckedExecutionException(e);
			}			
		});
	}

	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) 
	{
		// Validates arguments up front so a null document, empty element name or null options fail
		// before any future is created.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		CompletableFuture<Element> extendedShapeFuture;
		// As in toJSON, the extended shape is serialized only outside exports.
		if(!options.isExport())
		{
			ThingShapeImplementation extendedShape = getExtendedShape();
			extendedShapeFuture = extendedShape.toXML(doc, "effectiveShape", options);
		}
		else // No extended shape in an export
		{
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}
		
		CompletableFuture<Element> instanceShapeFuture = this.getInstanceShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name(), options);
		
		// Elements are created after both shape futures complete; the effective shape element is
		// null for exports and is only appended outside them.
		return instanceShapeFuture.thenCombine(extendedShapeFuture,(eThingShape, eEffectiveShape)->{
		
			try
			{		
			
				Element element = doc.createElement(name);

				writeRootEntityToXML(element, options);
				
				//  Thing package and base template
				element.setAttribute("thingPackage", getThingPackageName());
				// Same attributes as the JSON form: local names plus the effective package.
				element.setAttribute("baseThingTemplate", getBaseThingTemplateName());
				element.setAttribute("effectiveThingPackage", getEffectiveThingPackageName());	
				
				// Value Stream bindings
				element.setAttribute("valueStream", getValueStreamName());
				
				// Inherited Value Stream bindings
				ThingTemplate parentThingTemplate = getBaseThingTemplate();
				element.setAttribute("inheritedValueStream", StringUtils.defaultString(parentThingTemplate != null ? parentThingTemplate.getEffectiveValueStreamName() : ""));
				
				//  Local Property Bindings
				Element eLocalPropertyBindings = getLocalPropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyBindings.name(), options);
				element.appendChild(eLocalPropertyBindings);
	
				//  Remote Property Bindings
				Element eRemotePropertyBindings = getRemotePropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBindings.name(), options);
				element.appendChild(eRemotePropertyBindings);
				

				//  Remote Service Bindings
				Element eRemoteServiceBindings = getRemoteServiceBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBindings.name());
				element.appendChild(eRemoteServiceBindings);
				
				//  Remote Event Bindings
				Element eRemoteEventBindings = getRemoteEventBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBindings.name());
				element.appendChild(eRemoteEventBindings);
				
				//  Alert configurations
				Element eAlertConfigurationSettings = getAlertConfigurations().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertConfigurations.name(), options);
				element.appendChild(eAlertConfigurationSettings);
								
				// Shape Information
				element.appendChild(eThingShape);
				
				//  Implemented Shapes
				Element eImplementedShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
				element.appendChild(eImplementedShapes);
				// Directly declared shapes only, each as an implemented-shape element.
				for(EntityReference implementedShape : getImplementedThingShapes())
				{
					Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
					eImplementedShapes.appendChild(eImplementedShape);
				}				
		
				Element eSharedConfigurationData = getSharedConfigurationData().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.SharedConfigurationTables.name(), options);
				element.appendChild(eSharedConfigurationData);	
				
				writeInstancePermissionsToXML(element, this);
				
				/*
				 * Shapes Information
				 */
				if(!options.isExport())
				{
					/*
					 * Extended Shape
					 */
					element.appendChild(eEffectiveShape);
					
					/*
					 * Merged Local Alert Configurations	
					 */	
					Element eEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration", options);
					element.appendChild(eEffectiveAlertConfigurations);
					
					/*
					 * Merged Local Property Bindings	
					 */	
					Element eEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings", options);
					element.appendChild(eEffectiveLocalPropertyBindings);
					
					/*
					 * Merged Remote Property Bindings	
					 */	
					Element eEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings", options);
					element.appendChild(eEffectiveRemotePropertyBindings);
				
					/*
					 * Merged Remote Service Bindings	
					 */	
					Element eEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
					element.appendChild(eEffectiveRemoteServiceBindings);		
					
					/*
					 * Merged Remote Event Bindings	
					 */	
					Element eEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
					element.appendChild(eEffectiveRemoteEventBindings);		
					
					/*
					 * Fully resolved shape names from this and parent Thing Templates
					 */
					Element eEffectiveImplementedShapes = doc.createElement("Effective" + RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
					element.appendChild(eEffectiveImplementedShapes);
					for(EntityReference implementedShape : getAllImplementedThingShapes())
					{
						Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
						eEffectiveImplementedShapes.appendChild(eImplementedShape);
					}			
				}
				if(options.isExport())
				{
					writeConfigurationChangesToXML(element);
				}
												
				return element;
			}
			catch(Exception e)
			{
				throw new UncheckedExecutionException(e);
			}
			
		});
	}

	/**
	 * Alert Provider Methods
	 */
	public AlertDefinition getEffectiveAlertDefinition(String property, String name)
	{
		// Resolves the alert through AlertDefinitionHelper, which considers inherited definitions
		// for the property.
		return AlertDefinitionHelper.getEffectiveAlertDefinition(this, property, name);
	}	

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "AddOrUpdateAlert", 
			description = "Add or update an alert for a property", 
			category = "Alerts")
	public void AddOrUpdateAlert(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property,
			@BrilabexServiceParameter(
			name = "alertType",
			description = "Alert type",
			baseType = "STRING") String alertType,
			@BrilabexServiceParameter(
			name = "alertName",
			description = "Alert name",
			baseType = "STRING") String alertName,
			@BrilabexServiceParameter(
			name = "description",
			description = "Alert description",
			baseType = "STRING",
			aspects = {"defaultValue:"}) String description,
			@BrilabexServiceParameter(
			name = "enabled",
			description = "Alert enabled",
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) Boolean enabled,
			@BrilabexServiceParameter(
			name = "priority",
			description = "Alert priority",
			baseType = "INTEGER",
			aspects = {"defaultValue:1"}) Integer priority,
			@BrilabexServiceParameter(
			name = "attributes",
			description = "Alert attributes",
			baseType = "INFOTABLE") InfoTable attributes,
			@BrilabexServiceParameter(
			name = "persistent",
			description = "Persist this change",
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) Boolean persistent) throws Exception
	{		
		// AlertManager creates or updates the alert; persistent decides whether the change is
		// stored.
		AlertManager.getInstance().createOrUpdateAlert(this, property, alertType, alertName, description, enabled, priority, attributes, persistent);		
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "RemoveAlert", 
			description = "Remove an alert for a property", 
			category = "Alerts")
	public void RemoveAlert(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property,
			@BrilabexServiceParameter(
			name = "alertName",
			description = "Alert name",
			baseType = "STRING") String alertName,
			@BrilabexServiceParameter(
			name = "persistent",
			description = "Persist this change",
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) Boolean persistent) throws Exception
	{
		// The anomaly monitor is removed before the alert definition.
		AlertManager.getInstance().removeAnomalyMonitor(this, property, alertName);
		AlertManager.getInstance().removeAlertDefinition(this,property,alertName,persistent);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetLocalAlertDefinitions", 
			description = "Get local alert definitions for a property", 
			category = "Alerts")	
	@BrilabexServiceResult(
			name = "AlertDefinitions",
			description = "Alert definition",
			baseType = "INFOTABLE",
			aspects = {"dataShape:AlertDefinition"})
	public InfoTable GetLocalAlertDefinitions(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property) throws Exception
	{		
		// Only alerts declared on this template for the property.
		return AlertDefinitionHelper.getLocalAlertDefinitions(this, property);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetAlertDefinitions", 
			description = "Get effective alert definitions for a property", 
			category = "Alerts")	
	@BrilabexServiceResult(
			name = "AlertDefinitions",
			description = "Alert definition",
			baseType = "INFOTABLE",
			aspects = {"dataShape:AlertDefinition"})
	public InfoTable GetAlertDefinitions(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property) throws Exception
	{		
		// Effective alerts for the property, including inherited ones, as a table.
		return AlertDefinitionHelper.getEffectiveAlertDefinitionsAsInfoTable(this, property);
	}

	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetAlertDefinition", description="Get alert definition for a property", category="Alerts")
	@BrilabexServiceResult(
            name="AlertDefinitions", 
            description="Alert definition", 
            baseType="INFOTABLE", 
            aspects={"dataShape:AlertDefinition"}
        )
	public InfoTable GetAlertDefinition(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName) throws Exception {
		// One effective alert for the property as a table.
		return AlertDefinitionHelper.getEffectiveAlertDefinitionAsInfoTable(this, property, alertName);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="HasAlert", description="Check to see if an alert is defined for a property", category="Alerts")
	@BrilabexServiceResult(
            name="result", 
            description="Has alert definition", 
            baseType="BOOLEAN"
        )
	public Boolean HasAlert(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName) throws Exception {
		// True when the effective lookup finds the alert anywhere in the hierarchy.
		return getEffectiveAlertDefinition(property, alertName) != null;
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetNumberAlertParameter", description="Set a numeric alert parameter", category="Alerts")
	public void SetNumberAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "NUMBER" 
            ) 
            Double value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// Wraps the value in a NumberPrimitive and lets the helper update the local alert,
		// persisting it if asked.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new NumberPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetNumberAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="NUMBER"
        )
	public Double GetNumberAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// Reads from the effective alert, so a parameter defined on an ancestor's alert is found.
		// The attribute is converted to NUMBER before the cast.
		return (Double) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.NUMBER).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetIntegerAlertParameter", description="Set a numeric alert parameter", category="Alerts")
	public void SetIntegerAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "INTEGER" 
            ) 
            Integer value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// Wraps the value as an IntegerPrimitive before setting it.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new IntegerPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetIntegerAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="INTEGER"
        )
	public Integer GetIntegerAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// Reads the effective alert's attribute converted to INTEGER.
		return (Integer) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.INTEGER).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetLongAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="LONG"
        )
	public Long GetLongAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// Reads the effective alert's attribute converted to LONG. There is no matching setter for
		// this type.
		return (Long) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LONG).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetBooleanAlertParameter", description="Set a boolean alert parameter", category="Alerts")
	public void SetBooleanAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "BOOLEAN" 
            ) 
            Boolean value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// Wraps the value as a BooleanPrimitive before setting it.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new BooleanPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetBooleanAlertParameter", description="Get a boolean alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="BOOLEAN"
        )
	public Boolean GetBooleanAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// Reads the effective alert's attribute converted to BOOLEAN.
		return (Boolean) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.BOOLEAN).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetDateTimeAlertParameter", description="Set a date alert parameter", category="Alerts")
	public void SetDateTimeAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "DATETIME" 
            ) 
            DateTime value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// Wraps the value as a DatetimePrimitive before setting it.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new DatetimePrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetDateTimeAlertParameter", description="Get a date alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="DATETIME"
        )
	public DateTime GetDateTimeAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// Reads the effective alert's attribute converted to DATETIME.
		return (DateTime) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.DATETIME).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetLocationAlertParameter", description="Set a location alert parameter", category="Alerts")
	public void SetLocationAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "LOCATION" 
            ) 
            Location value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// Wraps the value as a LocationPrimitive before setting it.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new LocationPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetLocationAlertParameter", description="Get a location alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="LOCATION"
        )
	public Location GetLocationAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// Reads the effective alert's attribute converted to LOCATION.
		return (Location) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LOCATION).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetStringAlertParameter", description="Set a string alert parameter", category="Alerts")
	public void SetStringAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "STRING" 
            ) 
            String value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// Wraps the value as a StringPrimitive; there is no typed string getter here.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new StringPrimitive(value), persistent);
	}
    
    /******************************************************************************************************************/
	/*************************************************** Shape APIs ******************************************************/
	/******************************************************************************************************************/
	
    /**
	 * Gets the property binding for the specified property
	 * @param propertyName The name of the property to check
	 * @return A property binding InfoTable
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetLocalPropertyBinding", description="Get the property binding for a property", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:LocalPropertyBinding"}
        )
	public InfoTable GetLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// Local binding of the property as a table, via ShapeHelper.
		return ShapeHelper.GetLocalPropertyBinding(this, propertyName);
	}

	/**
	 * Gets the effective property bindings
	 * @return An Infotable with the effective property bindings
	 */
    @BrilabexExtensionApiMethod (since={7,3})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetEffectiveLocalPropertyBindings", description="Get the effective local property bindings", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:LocalPropertyBinding"}
        )
	public InfoTable GetEffectiveLocalPropertyBindings() throws Exception {
		// Merged local bindings as a table, via ShapeHelper.
		return ShapeHelper.GetEffectiveLocalPropertyBindings(this);
	}
	
	/**
	 * Gets the effective property binding for the property specified
	 * @param propertyName The name of the property which we will be 
	 * 					   resolving the binding for
	 * @return An Infotable with the effective property binding
	 */
    @BrilabexExtensionApiMethod (since={7,3})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetEffectiveLocalPropertyBinding", description="Get the effective local property binding for a property", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:LocalPropertyBinding"}
        )
	public InfoTable GetEffectiveLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// Effective local binding for one property via ShapeHelper.
		return ShapeHelper.GetEffectiveLocalPropertyBinding(this, propertyName);
	}

	/**
	 * Removes the property binding for the specified property
	 * @param propertyName The name of the property to clear the binding for
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="RemoveLocalPropertyBinding", description="Remove the local property binding for a property", category="Bindings")
	public void RemoveLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// Removes this template's own local binding through ShapeHelper.
		ShapeHelper.RemoveLocalPropertyBinding(this, propertyName);
	}

	// This overload keeps existing Java callers working. It carries no BrilabexServiceDefinition,
	// so it is not published as a service. The service named SetLocalPropertyBinding is the
	// four-argument overload below.
	@BrilabexExtensionApiMethod(since={6,6})
	@Deprecated
	public void SetLocalPropertyBinding(String propertyName, String sourceThingName, String sourcePropertyName) throws Exception {
		// Delegates with null aspects.
		SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName, null);
	}

	/**
	 * Set the property binding for this property
	 * @param propertyName The name of the property to bind
	 * @param sourceThingName The name of the source Thing
	 * @param sourcePropertyName The name of the source property
	 * @param aspects Aspects for the local binding
	 */
    @BrilabexExtensionApiMethod (since={8,1,0})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="SetLocalPropertyBinding", description="Set the property binding for a property", category="Bindings")
	public void SetLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName,
            @BrilabexServiceParameter( 
                    name = "sourceThingName", 
                    description = "Thing name to bind to", 
                    baseType = "STRING" 
            ) 
            String sourceThingName,
            @BrilabexServiceParameter( 
                    name = "sourcePropertyName", 
                    description = "Source property name", 
                    baseType = "STRING" 
            ) 
            String sourcePropertyName,
            @BrilabexServiceParameter( 
                    name = "aspects", 
                    description = "Aspects for the local binding", 
                    baseType = "JSON" 
            ) 
            JSONObject aspects) throws Exception {
		// ShapeHelper records the binding on this template; initializeEntity registers the binding
		// collection with PropertyBindingManager.
		ShapeHelper.SetLocalPropertyBinding(this, propertyName, sourceThingName, sourcePropertyName, aspects);
	}
	
	/**
	 * Gets the remote property binding information for the specified property
	 * @param propertyName The name of the property to check
	 * @return A remote property binding InfoTable
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetRemotePropertyBinding", description="Get the remote property binding for a property", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:RemotePropertyBinding"}
        )
	public InfoTable GetRemotePropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// Remote binding of one property as a table via ShapeHelper.
		return ShapeHelper.GetRemotePropertyBinding(this, propertyName);
	}
	
	/**
	 * Removes the remote property binding for the specified property
	 * @param propertyName The name of the Property to clear the binding for
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="RemoveRemotePropertyBinding", description="Remove the remote property binding for a property", category="Bindings")
	public void RemoveRemotePropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// Removes the remote binding through ShapeHelper.
		ShapeHelper.RemoveRemotePropertyBinding(this, propertyName);
	}
	
	@Deprecated
	@BrilabexExtensionApiMethod (since={6,6}, deprecatedSince={8,0})
	public void SetRemotePropertyBinding(String propertyName, String sourcePropertyName, Integer timeout, String pushType, Double pushThreshold) throws Exception {
		// Delegates with null aspects, cache time and fold type.
		SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold, null, null, null);
	}
	
	/**
	 * Sets the remote property binding for the specified property
	 * @param propertyName The name of the property to bind
	 * @param sourcePropertyName The name of the remote property to bind to
	 * @param timeout The request timeout
	 * @param pushType The type of push
	 * @param pushThreshold The push threshold value.
	 * @param aspects overriding aspects for the remote binding
	 * @param cacheTime Property's cache time value at the server
	 * @param foldType How a remote property's value should be handled by the server when a connection is lost. 
	 */
    @BrilabexExtensionApiMethod (since={8,0})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="SetRemotePropertyBinding", description="Set the remote property binding for a property", category="Bindings")
	public void SetRemotePropertyBinding(   
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName,
            @BrilabexServiceParameter( 
                    name = "sourcePropertyName", 
                    description = "Source property name", 
                    baseType = "STRING" 
            ) 
            String sourcePropertyName,
            @BrilabexServiceParameter( 
                    name = "timeout", 
                    description = "Request timeout", 
                    baseType = "INTEGER",
                    aspects = {"defaultValue:0"}
            ) 
            Integer timeout,
            @BrilabexServiceParameter( 
                    name = "pushType", 
                    description = "Push type", 
                    baseType = "STRING" 
            ) 
            String pushType,
            @BrilabexServiceParameter( 
                    name = "pushThreshold", 
                    description = "Push threshold", 
                    baseType = "NUMBER" 
            ) 
            Double pushThreshold,
            @BrilabexServiceParameter( 
                    name = "aspects", 
                    description = "Aspects for the remote binding", 
                    baseType = "JSON" 
            ) 
            JSONObject aspects,
            @BrilabexServiceParameter( 
                    name = "cacheTime", 
                    description = "Property's cache time value at the server", 
                    baseType = "INTEGER" 
            ) 
            Integer cacheTime,
            @BrilabexServiceParameter( 
                    name = "foldType", 
                    description = "How a remote property's value should be handled by the server when a connection is lost", 
                    baseType = "STRING" 
            ) 
            String foldType) throws Exception {

		// All binding options are passed to ShapeHelper unchanged.
		ShapeHelper.SetRemotePropertyBinding(this, propertyName, sourcePropertyName, timeout, pushType, pushThreshold, aspects, cacheTime, foldType);
	}
	
	/**
	 * Gets the remote service binding information for the specified service
	 * @param serviceName The name of the service to check
	 * @return A remote service binding InfoTable
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetRemoteServiceBinding", description="Get the remote service binding for a service", category="Bindings")
	@BrilabexServiceResult(
        name="result", 
        description="Service binding", 
        baseType="INFOTABLE", 
        aspects={"dataShape:RemoteServiceBinding"}
    )
	public InfoTable GetRemoteServiceBinding(
            @BrilabexServiceParameter( 
                    name = "serviceName", 
                    description = "Service name", 
                    baseType = "STRING",
                    aspects = {"isRequired:true"}
            ) 
            String serviceName) throws Exception {
		// Remote service binding as a table via ShapeHelper.
		return ShapeHelper.GetRemoteServiceBinding(this, serviceName);
	}
	
	/**
	 * Removes the remote service binding for the specified service
	 * @param serviceName The name of the service to clear the binding for
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="RemoveRemoteServiceBinding", description="Remove the remote service binding for a service", category="Bindings")
	public void RemoveRemoteServiceBinding(
            @BrilabexServiceParameter( 
                    name = "serviceName", 
                    description = "Service name", 
                    baseType = "STRING",
                    aspects = {"isRequired:true"}
            ) 
            String serviceName) throws Exception {
		// Removes the remote service binding through ShapeHelper.
		ShapeHelper.RemoveRemoteServiceBinding(this, serviceName);
	}
  
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="SetRemoteServiceBinding", description = "Set the remote service binding for a service", category="Bindings", isLocalOnly = true)
	public void SetRemoteServiceBinding(
	   @BrilabexServiceParameter( name="serviceName", description="Service name", baseType="STRING", aspects={"isRequired:true"}) String serviceName,
	   @BrilabexServiceParameter( name="sourceServiceName", description="Source service name", baseType="STRING") String sourceServiceName,
	   @BrilabexServiceParameter( name="timeout", description="Request timeout", baseType="INTEGER", aspects={"defaultValue:0"}) Integer timeout
	) throws Exception
	{
		// Records a remote service binding through ShapeHelper.
		ShapeHelper.SetRemoteServiceBinding(this, serviceName, sourceServiceName, timeout);
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="GetRemoteEventBinding", description = "Get the remote event binding for a event", category="Bindings", isLocalOnly = true)
	@BrilabexServiceResult(name="result", description="Event binding", baseType="INFOTABLE", aspects={"dataShape:RemoteEventBinding"})
	public InfoTable GetRemoteEventBinding(
       @BrilabexServiceParameter( name="eventName", description="Event name", baseType="STRING", aspects={"isRequired:true"}) String eventName
    ) throws Exception
    {
		// Remote event binding as a table via ShapeHelper.
		return ShapeHelper.GetRemoteEventBinding(this, eventName);
    }
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="RemoveRemoteEventBinding", description = "Remove the remote event binding for a event", category="Bindings", isLocalOnly = true)
	public void RemoveRemoteEventBinding(
       @BrilabexServiceParameter( name="eventName", description="Event name", baseType="STRING", aspects={"isRequired:true"}) String eventName
    ) throws Exception
    {
		// Removes the remote event binding through ShapeHelper.
		ShapeHelper.RemoveRemoteEventBinding(this, eventName);
    }
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="SetRemoteEventBinding", description = "Set the remote event binding for a event", category="Bindings", isLocalOnly = true)
	public void SetRemoteEventBinding(
	   @BrilabexServiceParameter( name="eventName", description="Event name", baseType="STRING", aspects={"isRequired:true"}) String eventName,
	   @BrilabexServiceParameter( name="sourceEventName", description="Source event name", baseType="STRING") String sourceEventName
	) throws Exception
	{
		// Records a remote event binding through ShapeHelper.
		ShapeHelper.SetRemoteEventBinding(this, eventName, sourceEventName);
	}
	
	/**
	 * Calculates the difference between one entity and another of the same type
	 * 
	 * @param other second entity type to calculate difference
	 * 
	 * @return object containing all differences
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
	    // Starts from the base entity differences and adds template-specific ones only when the
	    // other object is also a ThingTemplate. For any other type, only the base differences are
	    // returned.
	    DifferenceCollection difference = super.getDifferences(other);

	    if (other instanceof ThingTemplate)
	    {
	        ThingTemplate otherTemplate = (ThingTemplate)other;
	        
	        
	        difference.checkStringDifference(this.getBaseThingTemplateName(), otherTemplate.getBaseThingTemplateName(), "baseThingTemplate", this);
	        difference.checkStringDifference(this.getValueStreamName(), otherTemplate.getValueStreamName(), "valueStream", this);
	        
	        // Each collection is compared under the key used in serialization, such as
	        // "thingShape" or "propertyBindings".
	        difference.checkCollectionDifference(this.getInstanceShape(), otherTemplate.getInstanceShape(), "thingShape", this);
            difference.checkCollectionDifference(this.getLocalPropertyBindings(), otherTemplate.getLocalPropertyBindings(), "propertyBindings", this);
            difference.checkCollectionDifference(this.getRemotePropertyBindings(), otherTemplate.getRemotePropertyBindings(), "remotePropertyBindings", this);
            difference.checkCollectionDifference(this.getRemoteServiceBindings(), otherTemplate.getRemoteServiceBindings(), "remoteServiceBindings", this);
            difference.checkCollectionDifference(this.getRemoteEventBindings(), otherTemplate.getRemoteEventBindings(), "remoteEventBindings", this);
            difference.checkCollectionDifference(this.getAlertConfigurations(), otherTemplate.getAlertConfigurations(), "alertConfigurations", this);
            difference.checkCollectionDifference(this.getImplementedThingShapes(), otherTemplate.getImplementedThingShapes(), "implementedShapes", this);
            
            difference.checkCollectionDifference(this.getSharedConfigurationData(), otherTemplate.getSharedConfigurationData(), "sharedConfigurationTables", this);
            
            // Permissions are compared through their getters, so each side compares its stored or
            // local collection depending on whether it has an ID.
            difference.checkCollectionDifference(this.getInstanceVisibilityPermissions(), otherTemplate.getInstanceVisibilityPermissions(), "instanceVisibilityPermissions", this);
            difference.checkCollectionDifference(this.getInstanceDesignTimePermissions(), otherTemplate.getInstanceDesignTimePermissions(), "instanceDesignTimePermissions", this);
            difference.checkCollectionDifference(this.getInstanceRunTimePermissions(), otherTemplate.getInstanceRunTimePermissions(), "instanceRunTimePermissions", this);
	    }
	    return difference;
	}
	
	@Override
    public VisitResult walkHierarchy(IEntityNodeVisitor visitor, boolean skipEntity, boolean skipLeafEntities) throws Exception
	{
		// Visits this template, then its declared shapes, then its base template. The visitor's
		// answers control the walk: SkipLeafEntities skips the shapes, Terminate stops at once and
		// is returned up the call stack, and a pre-visit answer of SkipEntity or SkipLeafEntities
		// is passed into the child's walk.
		if(visitor == null) {
			throw new IllegalArgumentException("visitor cannot be null");
		}
		
		boolean skipLeafs = skipLeafEntities;
		
		if(!skipEntity) {
			//visit this entity; the result decides whether the leafs are walked
			VisitResult result = visitor.visitEntity(this);			
			
			if(result == VisitResult.SkipLeafEntities)  {
				skipLeafs = true;
			} else if(result == VisitResult.Terminate)  {
				return result;
			}
		}
		
		
		//If SkipLeafEntities we should skip the leafs, otherwise we will visit them				
		if(!skipLeafs) {			
			// Only directly declared shapes are walked; package shapes are not visited.
			for(EntityReference shapeRef : this.getImplementedThingShapes()) {												

				VisitResult result = visitor.preVisitEntity(shapeRef);
				
				if(result == VisitResult.Terminate)  {
					return result;
				}
				
				IHierarchicalEntity shape = (IHierarchicalEntity)shapeRef.getReferenceDirect();
				
				// A shape reference that no longer resolves is skipped; its pre-visit answer has
				// already been checked for Terminate.
				if(shape != null) {
					result = shape.walkHierarchy(
							visitor, 
							result == VisitResult.SkipEntity, 
							result == VisitResult.SkipLeafEntities
					);
				}
				
				if(result == VisitResult.Terminate)  {
					return result;
				}
			}
		}
		
		// A blank base name ends the walk at this template.
		String templateName = this.getBaseThingTemplateName();
		
		if(StringUtils.isNotBlank(templateName)) {				
			EntityReference templateRef = new EntityReference(templateName, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
			
			VisitResult result = visitor.preVisitEntity(templateRef);			
			
			if(result == VisitResult.Terminate)  {
				return result;
			}
			
			IHierarchicalEntity template = (IHierarchicalEntity)templateRef.getReferenceDirect();
			result = template.walkHierarchy(visitor, result == VisitResult.SkipEntity, result == VisitResult.SkipLeafEntities);			
			
			if(result == VisitResult.Terminate)  {
				return result;
			}
		}
		
		return VisitResult.Continue;
	}
	
    /**
     * Recursively collect configuration table definitions from a template's base thing templates and implemented shapes.
     */
    @Override
    public ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions() {
        // Ancestors are added first (root first), then this template's own definitions and shapes.
        // putAll replaces by name, so a table defined here overrides an inherited one. Example: A
        // defines T1, C redefines T1, and the result holds C's T1.
        ConfigurationTableDefinitionCollection definitionCollection = new ConfigurationTableDefinitionCollection();
        addInheritedConfigurationTableDefinitions(definitionCollection);
        addConfigurationTableDefinitions(this, definitionCollection);
        return definitionCollection;
    }

    // Recursing before adding makes the root's definitions go in first and nearer templates
    // replace them.
    private void addInheritedConfigurationTableDefinitions(ConfigurationTableDefinitionCollection definitionCollection) {
        ThingTemplate parentThingTemplate = getBaseThingTemplate();
        if (parentThingTemplate != null) {
            parentThingTemplate.addInheritedConfigurationTableDefinitions(definitionCollection);
            addConfigurationTableDefinitions(parentThingTemplate, definitionCollection);
        }
    }

    // Adds the template's own table definitions, then each resolvable shape's effective ones;
    // unresolved shapes are skipped.
    private void addConfigurationTableDefinitions(ThingTemplate template, ConfigurationTableDefinitionCollection definitionCollection) {
        definitionCollection.putAll(template.getConfigurationTableDefinitions());
        if(template.getImplementedThingShapes() != null) {
            for (EntityReference shape : template.getImplementedThingShapes()) {
                ThingShape shapeObj = ThingShapeManager.getInstance().getEntityDirect(shape.getEntityName());
                if(shapeObj != null) {
                    definitionCollection.putAll(shapeObj.getEffectiveConfigurationTableDefinitions());
                }
            }
        }
    }

    @Override
    public void cleanupEntity(ContextType contextType) throws Exception
	{
		// After base cleanup, the instance shape is cleaned up and the bindings registered in
		// initializeEntity are removed from PropertyBindingManager.
		super.cleanupEntity(contextType);
		this.getInstanceShape().cleanup(contextType);
		PropertyBindingManager.getInstance().removeRemotePropertyBindings(this.getEntityReference());
		PropertyBindingManager.getInstance().removeLocalPropertyBindings(this.getEntityReference());
	}	
    
    @Override
    public void dispose() throws Exception {
        // Only persisted templates have an alert store to remove.
        if (getID() != null) {
            disposeAlertsFromStore();
        }

        super.dispose();
    };

    private void disposeAlertsFromStore() {
        // The anomaly watcher gets the raw field, which may be null when no alert was ever
        // configured.
        disposeAnomalyWatcher(this._alertConfigurationCollection);
        AlertManager.getInstance().removeAlertCollection(this);
    }
    
	// Applies the package's declared base when this template's base is empty or GenericThing
	// (case-insensitive). Example: base GenericThing with package base "Machine" sets the base to
	// "Machine". A package that names this template as its own base is rejected, so a template
	// never becomes its own parent.
	private void scanAndSetBaseThingTemplate() throws Exception {
		String baseTemplateName = this.getBaseThingTemplateName();
		
		if(StringUtilities.isNullOrEmpty(baseTemplateName) || baseTemplateName.equalsIgnoreCase("GenericThing")) {
			String annotatedBaseTemplate = this.getAnnotatedBaseThingTemplate();
			
			if(StringUtilities.isNonEmpty(annotatedBaseTemplate)) {
				// a template cannot be its own base template
				if(getName().equals(annotatedBaseTemplate)) {
					throw new Exception("Cannot set annotated base template name [" + annotatedBaseTemplate + "] to equal thing template name [" + getName() + "]");
				}
				
				this.setBaseThingTemplateName(annotatedBaseTemplate);
			}
		}
	}

    public IServiceHandler getEventHandler(String handlerName) {
        // Looks in the instance shape, then in the package shape only; shapes and ancestors are
        // not searched. Reads _instanceShape directly.
        IServiceHandler handler = _instanceShape.getEventHandler(handlerName);
        if(handler == null) {
            handler = getThingPackage().getThingShape().getEventHandler(handlerName);
        }
        return handler;
    }
	
	@Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        // Base entity scanning runs first, then the helper adds template-specific dependencies.
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanThingTemplate(this, entityDependencyContext);
    }
	
	/**
     * Validate run time permissions for the entity's instances (see <code>IInstanceSecurable.getInstanceRunTimePermissions()</code>)
     * @param runTimePermissionCollection the run time permission collection to validate. The collection contains entries keyed by resource providers mapped to permission map entries. 
     * @throws ValidationException if any permission in <code>runTimePermissionCollection</code> is not defined in this Thing Template or its implemented Shapes.
     */
	public void validateRunTimePermissionsForThingTemplate(RunTimePermissionCollection runTimePermissionCollection) throws ValidationException {
	    // Fetches the metadata once; any failure is rethrown as ValidationException. Only resource
	    // entries with at least one permission are checked. ValidationException is thrown from
	    // inside the lambdas, which compiles only because it is unchecked, and the first invalid
	    // entry ends the iteration.
	    ArgumentValidator.validateNotNull(runTimePermissionCollection, "runTimePermissionCollection cannot be null");
	    ThingShapeDefinition instanceMetadata;
	    try {
	        instanceMetadata = getInstanceMetadata();
        } catch (Exception ex) {
            throw new ValidationException(ex.getMessage());
        }
	    runTimePermissionCollection.getResourcePermissionCollection().entrySet()
        .forEach(resourceEntry -> 
            resourceEntry.getValue().getPermissions().entrySet()
            .forEach(permissionEntry -> {
                if (permissionEntry.getValue().size() > 0){
                    try {
                        ThingShape.validateInstanceRunTimePermission(permissionEntry.getKey(), resourceEntry.getKey(), instanceMetadata);
                    }catch (Exception validationException) {
                        throw new ValidationException(validationException.getMessage());
                    }
                }
            })
        );
    }
}
