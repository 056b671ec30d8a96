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

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity,
		IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity {

	private static final long serialVersionUID = 8822574617810705782L;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingTemplate.class);
	private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(ThingTemplate.class);

	private ThingPackage _thingPackage = null;

	@ModelProperty(key = "valueStream", dbtype = BaseTypes.STRING)
	private String _valueStreamName = "";

	@ModelProperty(key = "thingPackage", dbtype = BaseTypes.STRING)
	private String _thingPackageName = "";

	@ModelProperty(key = "baseThingTemplate", dbtype = BaseTypes.STRING)
	private String _baseThingTemplateName = "";

	@ModelProperty(key = "implementedShapes", dbtype = BaseTypes.STRING)
	private EntityReferenceCollection _implementedThingShapes;

	@ModelProperty(key = "thingShape", dbtype = BaseTypes.JSON)
	private ThingShapeInstance _instanceShape = new ThingShapeInstance();

	private volatile RunTimePermissionCollection _localInstanceRunTimePermissions;
	private volatile DesignTimePermissionCollection _localInstanceDesignTimePermissions;
	private volatile VisibilityPermissionCollection _localInstanceVisibilityPermissions;

	@ModelProperty(key = "sharedConfigurationTables", dbtype = BaseTypes.JSON)
	private ConfigurationTableCollection _sharedConfigurationTables;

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

	private EntityReference _entityReference;

	// Merges each of the three instance permission kinds from the given template into this one's.
	// Which store is written to depends on whether this template has an ID.
	public void mergeInstancePermissions(ThingTemplate entity) {
		getInstanceDesignTimePermissions().mergePermissions(entity.getInstanceDesignTimePermissions());
		getInstanceRunTimePermissions().mergePermissions(entity.getInstanceRunTimePermissions());
		getInstanceVisibilityPermissions().mergePermissions(entity.getInstanceVisibilityPermissions());
	}

	public void initializeThingTemplate(ContextType contextType) throws Exception {
		try {
			ThingPackage thingPackage = getThingPackage();
			Class<?> thingPackageClass = null;

			// Out-of-process packages load no class here, so thingPackageClass stays null for them
			// and when there is no package. The class name is checked to extend Thing before
			// Class.forName, so a class that fails the check is never loaded.
			if (thingPackage != null && !thingPackage.isOoPPackage()) {
				String thingPackageClassName = thingPackage.getClassName();
				boolean classExtendsThing = SecurityReflectionUtilities.checkClassExtendsSuperClass(thingPackageClassName,
						Thing.class.getCanonicalName());
				if (classExtendsThing) {
					thingPackageClass = Class.forName(thingPackageClassName);
				} else {
					_logger.warn("Class name [{}] specified with ThingPackage does not extend Thing class", thingPackageClassName);
					// This exception is caught below, logged with the template name and rethrown,
					// so the caller sees a ClassNotFoundException.
					throw new ClassNotFoundException("ThingPackage className is invalid");
				}
			}

			// Handlers are set up before subscriptions and alerts. This call uses
			// getThingPackage() again rather than the local, and it gets the class resolved above
			// or null.
			getInstanceShape().initializeHandlers(this, getThingPackage(), null, thingPackageClass, new EntityReference(this));
			getInstanceShape().initializeSubscriptions(contextType);
			initializeThingPackageSubscriptions(contextType);
			initializeAlerts(contextType);
		} catch (Throwable eInitialize) {
			_logger.error("Unable to initialize Thing Template [{}]", getName(), eInitialize);
			throw eInitialize;
		}

	}

	@Override
	protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
		super.preProcessConfigurationTable(tableName, configurationTable);
		// Runs after the superclass preprocessing. It checks the run-as user named in the incoming
		// table before that table is taken.
		RunAsUserUtilities.isNewRunAsUserValid(RunAsUserUtilities.getRunAsUserEntityType(this), this, tableName, configurationTable);
	}

	private void initializeThingPackageSubscriptions(ContextType contextType) throws Exception {
		// Only the local package name is checked, not the effective one. getThingPackage() is
		// assumed to be non-null whenever this name is non-empty.
		if (!getThingPackageName().isEmpty()) {
			for (Subscription subscription : getThingPackage().getThingShape().getSubscriptions().values()) {
				// Disabled subscriptions are skipped entirely and never registered.
				if (!subscription.isEnabled()) {
					continue;
				}

				// get the handler from the base
				IServiceHandler handler = getThingPackage().getThingShape().getEventHandler(subscription.getName());

				// A subscription with no matching event handler only produces a warning. It is
				// left unregistered and the loop goes on.
				if (handler == null) {
					_logger.warn("Subscription was defined, but no Event Handler was found on {} on Thing {} for {}", getThingPackage().getName(), getName(), subscription.getName());
				} else {
					// Package subscriptions are never dynamic, so addSubscription receives true
					// for its persistent flag.
					addActiveSubscription(subscription, handler, false, contextType);
				}
			}
		}
	}

	private void initializeAlerts(ContextType contextType) throws Exception {
		// The alert store is set up only for templates that already have an ID.
		if (getID() != null) {
			AlertManager.getInstance().initializeAlertStore(this, contextType);
		}
	}

	// Registers a copy of the subscription with the subscription store. This template is the
	// subscriber, and the publisher is the subscription's source.
	private void addActiveSubscription(Subscription subscription, IServiceHandler handler, boolean isDynamicSubscription, ContextType contextType) throws Exception {
		// Works on a clone so that defaulting the source below does not change the subscription
		// held by the package shape.
		Subscription temp = subscription.clone();

		// default subscriptions use this template as the source and
		// thingtemplates as the source type
		if (StringUtilities.isNullOrEmpty(temp.getSource())) {
			// An empty or null source means the template subscribes to its own events, with
			// ThingTemplate as the source type.
			temp.setSource(this.getName());
			temp.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
		} else {
			temp.setSourceType(subscription.getSourceType());
		}

		// Subscribe to the intended publisher.
		EntityReference publisher = new EntityReference(temp.getSource(), temp.getSourceType());
		SubscriberReference subscriber = new SubscriberReference(getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate, temp.getName(), isDynamicSubscription);

		ISubscriptionStoreCache subscriptionCache = (ISubscriptionStoreCache) IStoreCache.getInstance(ISubscriptionStoreCache.class);
		ISubscriptionStore subscriptionStore = subscriptionCache.getStore();
		// Passes !isDynamicSubscription, so static subscriptions go in with true and dynamic ones
		// with false.
		subscriptionStore.addSubscription(publisher, subscriber, temp.getEventDescriptor(), !isDynamicSubscription, contextType);
	}

	@Override
	public RemoteEventBindingCollection getRemoteEventBindings() {
		// Never returns null. The second check inside the lock stops a thread that waited from
		// replacing a collection another thread has just created.
		if (_remoteEventBindingCollection == null) {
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
		// Lookups by name do not create the collection. They return null when no collection has
		// been set or created.
		return _remoteEventBindingCollection == null ? null : _remoteEventBindingCollection.get(name);
	}

	@Override
	public void setRemoteEventBindings(RemoteEventBindingCollection values) {
		// A null value is accepted here, and the next getRemoteEventBindings() call then creates
		// an empty collection.
		_remoteEventBindingCollection = values;
	}

	@Override
	public RemoteServiceBindingCollection getRemoteServiceBindings() {
		// Same lazy pattern as getRemoteEventBindings(): the collection is created empty on first
		// access.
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
		// Built from this template on first call and cached after that, with no lock.
		if (_entityReference == null) {
			_entityReference = new EntityReference(this);
		}
		return _entityReference;
	}

	@Override
	public RemoteServiceBinding getRemoteServiceBinding(String name) {
		return _remoteServiceBindingCollection == null ? null : _remoteServiceBindingCollection.get(name);
	}

	@Override
	public void setRemoteServiceBindings(RemoteServiceBindingCollection values) {
		_remoteServiceBindingCollection = values;
	}

	@Override
	public LocalPropertyBindingCollection getLocalPropertyBindings() {
		// Same lazy pattern as getRemoteEventBindings(): the collection is created empty on first
		// access.
		if (_localPropertyBindingCollection == null) {
			synchronized (this) {
				if (_localPropertyBindingCollection == null) {
					_localPropertyBindingCollection = new LocalPropertyBindingCollection();
				}
			}
		}

		return _localPropertyBindingCollection;
	}

	@Override
	public LocalPropertyBinding getLocalPropertyBinding(String name) {
		return _localPropertyBindingCollection == null ? null : _localPropertyBindingCollection.get(name);
	}

	@Override
	public void setLocalPropertyBindings(LocalPropertyBindingCollection values) {
		_localPropertyBindingCollection = values;
	}

	@Override
	public RemotePropertyBindingCollection getRemotePropertyBindings() {
		// Same lazy pattern as getRemoteEventBindings(): the collection is created empty on first
		// access.
		if (_remotePropertyBindingCollection == null) {
			synchronized (this) {
				if (_remotePropertyBindingCollection == null) {
					_remotePropertyBindingCollection = new RemotePropertyBindingCollection();
				}
			}
		}

		return _remotePropertyBindingCollection;
	}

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
		// Same lazy pattern as getRemoteEventBindings(): the collection is created empty on first
		// access.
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
	public void setAlertConfigurations(AlertConfigurationCollection alertSettings) {
		this._alertConfigurationCollection = alertSettings;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public AlertConfigurationCollection getEffectiveAlertConfiguration() {
		// A new collection is built on each call, merging in this order: inherited ones from the
		// base chain, then each implemented shape, then this template's own.
		AlertConfigurationCollection effectiveAlertConfigurationCollection = new AlertConfigurationCollection();
		addInheritedAlertConfigurations(effectiveAlertConfigurationCollection);
		for (ThingShape shape : getImplementedThingShapeReferences().values()) {
			effectiveAlertConfigurationCollection.mergeAlertConfigurations(shape.getAlertConfigurations());
		}

		effectiveAlertConfigurationCollection.mergeAlertConfigurations(getAlertConfigurations());

		return effectiveAlertConfigurationCollection;
	}

	protected void addInheritedAlertConfigurations(AlertConfigurationCollection alertSettings) {
		// Recurses up the base chain, so the root template's configurations are merged first.
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if (parentThingTemplate != null) {
			parentThingTemplate.addInheritedAlertConfigurations(alertSettings);
			alertSettings.mergeAlertConfigurations(parentThingTemplate.getEffectiveAlertConfiguration());
		}
	}

	// Looks in this template's instance shape first, then walks up the base chain. Returns null if
	// no template in the chain has the handler.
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

	// An empty or null local name defers to the base template. A template with no base returns
	// null, not "".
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

	// Resolves the same way as getEffectiveThingPackageName(): the first non-empty name up the
	// base chain, or null.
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

	public void setValueStreamName(String _valueStreamName) {

		// A null value is ignored and the previous name is kept, but an empty string replaces it.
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
		// Returns "" instead of null when no base name is set.
		if (StringUtilities.isNonEmpty(getBaseThingTemplateName())) {
			return getBaseThingTemplateName();
		}
		return "";
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String getBaseThingTemplateName() {
		return this._baseThingTemplateName;
	}

	// For an empty base name or one equal to GenericThing in any case, the package's base template
	// is used when it has one. For example, template "Pump" with base "" and package base "Motor"
	// gives "Motor".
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

				// If the package names this very template as its base, the template's own base
				// name is returned, so a template never ends up as its own base.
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
		// Null or empty becomes "GenericThing", except on the template named exactly
		// "GenericThing", which keeps the null or empty value rather than naming itself. This
		// comparison is case-sensitive.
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
		// Once the template has an ID, permissions live in the AuthorizationManager. Before that,
		// they live in the local field, which is created empty once under this instance's lock.
		if (hasID()) {
			return AuthorizationManager.getInstance().getDesignTimePermissionsForEntity(getEntityReference(), true);
		} else {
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
		if (hasID()) {
			AuthorizationManager.getInstance().setPermissionsForEntity(getEntityReference(), true, value);
		} else {
			// Before an ID exists the value is kept only on this object, and null is accepted.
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
		// The permission is validated before it is added. Deletion does no validation.
		SecurityUtilities.validateDesignTimePermission(permission);
		getInstanceDesignTimePermissions().addPermission(type, permission);

		// Written to the store only when the entity already exists in the model provider.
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
		// Same ID-based split as getInstanceDesignTimePermissions().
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
		// Persisted right after the add, with no check that the entity exists in the model
		// provider.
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
		// Same ID-based split as getInstanceDesignTimePermissions().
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
		try {
			// Checks run in order: this template, then each implemented shape, then the base
			// chain. The first grant returns true.
			if (RunTimePermissionCollection.checkInstancePermissions(getEntityReference(), entity, permission, targetName, ctx, allowSystemUser)) {
				return true;
			}

			for (ThingShape shape : this.getImplementedThingShapeReferences().values()) {
				if (shape.checkInstanceRunTimeAuthorization(entity, permission, targetName, ctx, allowSystemUser)) {
					return true;
				}
			}

			if (getBaseThingTemplate() != null) {
				return getBaseThingTemplate().checkInstanceRunTimeAuthorization(entity, permission, targetName, ctx, allowSystemUser);
			}
		} catch (Exception ex) {
			// Only the exception message is logged, at trace level. Control then passes to
			// generateSecurityException, and false is returned if that call returns.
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
		try {
			// Implemented shapes are not consulted for design time checks, only this template and
			// its base chain.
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

}
