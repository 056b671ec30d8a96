/*
 * Defines a shape entity that joins two sets of property, service and event definitions: an
 * editable instance shape that is persisted with the entity, and an annotated shape built during
 * initialization from the Java class named in className. A no-argument instance of that class also
 * backs the annotated services and can serve as the initialize, dispose or update handler.
 * Single-name lookups try the instance shape first and fall back to the annotated one, while
 * merged views copy the instance shape first and the annotated shape second, so on a name clash a
 * merged view holds the annotated entry. initializeEntity has to run before initializeThingShape,
 * because the provider object it creates is handed to the annotated shape's handlers. Binding and
 * alert collections are created lazily under the object's own lock, and instance runtime
 * permissions live in AuthorizationManager once the entity has an ID and in a local field until
 * then.
 */
package com.brilabex.thingshape;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.entities.utils.ThingQueryUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.exceptions.ValidationException;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.provider.IThingShapeModelProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.AuthorizationManager.PermissionCategory;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.handlers.IThingDisposeHandler;
import com.brilabex.things.handlers.IThingInitializeHandler;
import com.brilabex.things.handlers.IThingUpdateHandler;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.utils.HandleBindingUtils;
import com.brilabex.utils.ThreadSafeLazyInitializer;
import com.brilabex.ux.mashups.Mashup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Entity exposed to extensions that combines the shape, alert, event and service metadata provider
 * roles with instance runtime security. Most of its services are thin layers over ShapeHelper,
 * AlertManager, AlertDefinitionHelper, ThingQueryUtilities or AuthorizationManager. The class
 * itself owns the instance and annotated shapes, the binding and alert collections, and the
 * permission state kept before the entity has an ID.
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public class ThingShape extends ServiceProviderEntity implements IInstanceRunTimeSecurable, IImplementableEntity, IShapeProvider,
        IAlertProvider, IEventMetadataProvider, IServiceMetadataProvider, IHierarchicalEntity {
    // General application logger, used for the warnings written when validateConfiguration drops
    // bindings to unknown members.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingShape.class);
    // Separate security logger, so that failed instance permission checks are traced apart from
    // ordinary application logging.
    private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(ThingShape.class);

    // Fully qualified Java class name whose annotations define the annotated shape. The empty
    // default means no class is loaded, no provider object exists, and the annotated shape stays
    // empty, so fallback lookups find nothing there.
    @ModelProperty(key = "className", dbtype = BaseTypes.STRING)
    private String _className = "";

    // Local property bindings, persisted as JSON under the key "propertyBindings" and not under
    // the field's own name. The field may stay null until getLocalPropertyBindings creates it; the
    // single-name getter returns null without creating it.
    @ModelProperty(key = "propertyBindings", dbtype = BaseTypes.JSON)
    private LocalPropertyBindingCollection _localPropertyBindingCollection;

    // Remote property bindings, persisted under "remotePropertyBindings". Like the other binding
    // fields, this one is created lazily on the first call to its collection getter.
    @ModelProperty(key = "remotePropertyBindings", dbtype = BaseTypes.JSON)
    private RemotePropertyBindingCollection _remotePropertyBindingCollection;

    // Remote service bindings, keyed by service name. validateConfiguration removes entries whose
    // name matches no service in either shape.
    @ModelProperty(key = "remoteServiceBindings", dbtype = BaseTypes.JSON)
    private RemoteServiceBindingCollection _remoteServiceBindingCollection;

    // Remote event bindings, keyed by event name. Entries naming an event that neither shape
    // defines are removed during validation.
    @ModelProperty(key = "remoteEventBindings", dbtype = BaseTypes.JSON)
    private RemoteEventBindingCollection _remoteEventBindingCollection;

    // Alert configurations, keyed by property name. Each value is an AlertDefinitionCollection,
    // which validateConfiguration walks to check every alert's name and base type.
    @ModelProperty(key = "alertConfigurations", dbtype = BaseTypes.JSON)
    private AlertConfigurationCollection _alertConfigurationCollection;

    // Editable shape that is stored with the entity under the key "thingShape". It starts empty
    // and is replaced through setInstanceShape when the entity is read from XML or JSON. In
    // single-name lookups it takes precedence over the annotated shape.
    @ModelProperty(key = "thingShape", dbtype = BaseTypes.JSON)
    private ThingShapeInstance _thingShape = new ThingShapeInstance();

    // Runtime permissions held on the object only while the entity has no ID. The field is
    // volatile because ThreadSafeLazyInitializer reads and writes it across threads.
    // persistLocalPermissions moves its contents to AuthorizationManager and then sets the field
    // back to null.
    private volatile RunTimePermissionCollection _localInstanceRunTimePermissions;
    // Shape parsed from the annotations of the className class. It carries no ModelProperty, so it
    // is never persisted and is rebuilt by every initializeEntity call. It starts empty rather
    // than null, so the fallback lookups are safe to call before initialization.
    private ThingShapeInstance _annotatedShape = new ThingShapeInstance();
    // Object created from className with its no-argument constructor. It is the service target
    // handed to the annotated shape's handlers, and it is tested against the three thing handler
    // interfaces.
    private Object _annotatedServiceProvider;

    // Reference to this entity, created on first request. Bindings are registered and removed
    // under this same cached reference.
    private EntityReference _entityReference;

    // Builds the reference the first time it is asked for and returns the same object afterwards.
    // Several other methods build a fresh EntityReference(this) instead of using this cached one.
    @Override
    public EntityReference getEntityReference() {
        if (_entityReference == null) {
            _entityReference = new EntityReference(this);
        }
        return _entityReference;
    }

    // Prepares the shape at runtime in a fixed order. It first lets the base class initialize,
    // then loads and parses the Java class, then refreshes the session info when this is the
    // session shape. After that it updates the configuration table structure and registers the
    // bindings. Handlers and subscriptions are started here only for secondary operations.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);
        // Only a non-empty class name triggers loading. Otherwise _annotatedServiceProvider keeps
        // its earlier value and _annotatedShape is not rebuilt.
        if (StringUtilities.isNonEmpty(getClassName())) {
            try {
                // The class is resolved twice: once here to create the provider instance, and once
                // on the next line to parse its annotations. The provider is used later by
                // initializeThingShape and by the handler getters.
                _annotatedServiceProvider = Class.forName(getClassName()).newInstance();
                _annotatedShape = new ThingShapeInstance(AnnotationParser.createInternalShape(Class.forName(getClassName()), false));
            }
            catch (Exception ex) {
                // Any failure while loading, instantiating or parsing the class ends up as this
                // same message, which names the shape and the class. The caught exception is not
                // attached to it.
                throw new Exception("Validation Failure: ThingShape " + getName() + " Had An Invalid Class Name : [" + getClassName() + "] - Possibly Missing Extension Package");
            }
        }

        // Only the shape that UserManagementSubsystem reports as the session shape gets this step.
        // The CurrentSessionInfo resource is asked to rebuild its result types, and nothing
        // happens if that resource cannot be found.
        if (UserManagementSubsystem.getSubsystemInstance().isSessionShape(getName())) {
            Resource sessionInfo = ResourceManager.getInstance().getEntity("CurrentSessionInfo");
            if (sessionInfo != null)
                ((SessionInfo)sessionInfo).initializeResultTypes();
        }

        updateConfigurationTableStructure(contextType);

        // The bindings are registered in the global PropertyBindingManager under the cached entity
        // reference. cleanupEntity removes them using the same reference, so the two calls must
        // keep using getEntityReference.
        PropertyBindingManager.getInstance().addLocalPropertyBindings(getEntityReference(), getLocalPropertyBindings());
        PropertyBindingManager.getInstance().addRemotePropertyBindings(getEntityReference(), getRemotePropertyBindings());

        // On other contexts this method stops here, and handlers, subscriptions and alerts stay
        // uninitialized until initializeThingShape is called separately.
        if (contextType.isSecondaryOperation()) {
            initializeThingShape(contextType);
        }
    }

    // Builds a new ThingShapeImplementation on every call. The six maps are copied from the
    // instance shape first and from the annotated shape second. Because putAll overwrites existing
    // keys, a name defined in both shapes ends up with the annotated entry. For example, if both
    // shapes define property "Temp", the merged view keeps the annotated definition, whereas
    // getEffectivePropertyDefinition("Temp") returns the instance one.
    public ThingShapeImplementation getEffectiveShape() {
        ThingShapeImplementation metadata = new ThingShapeImplementation();
        metadata.getPropertyDefinitions().putAll(
                getInstanceShape().getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(
                getInstanceShape().getServiceDefinitions());
        metadata.getEventDefinitions().putAll(
                getInstanceShape().getEventDefinitions());
        metadata.getServiceImplementations().putAll(
                getInstanceShape().getServiceImplementations());
        metadata.getServiceMappings().putAll(
                getInstanceShape().getServiceMappings());
        metadata.getSubscriptions().putAll(
                getInstanceShape().getSubscriptions());
        // Second pass: annotated entries replace any instance entries that share a name.
        metadata.getPropertyDefinitions().putAll(
                getAnnotatedShape().getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(
                getAnnotatedShape().getServiceDefinitions());
        metadata.getEventDefinitions().putAll(
                getAnnotatedShape().getEventDefinitions());
        metadata.getServiceImplementations().putAll(
                getAnnotatedShape().getServiceImplementations());
        metadata.getServiceMappings().putAll(
                getAnnotatedShape().getServiceMappings());
        metadata.getSubscriptions().putAll(
                getAnnotatedShape().getSubscriptions());
        // The result is a fresh container, but the definitions inside it are the same objects held
        // by the two shapes.
        return metadata;
    }
    
    /**
     * @return the Property Definition Collection for both annotated and non-annotated properties
     */
    public PropertyDefinitionCollection getEffectivePropertyDefinitionCollection() {
        // Property-only version of the merge with the same precedence, where annotated definitions
        // win on a shared name. The implementing-thing queries receive this collection.
        PropertyDefinitionCollection propDefColl = new PropertyDefinitionCollection();
        propDefColl.putAll(getInstanceShape().getPropertyDefinitions());
        propDefColl.putAll(getAnnotatedShape().getPropertyDefinitions());
        return propDefColl;
    }

    // Validates both shapes under this entity's type and name. The imported entities are passed so
    // that references to entities arriving in the same import also count as valid.
    private void validateShape(ImportedEntityCollection importedEntities) throws Exception {
        getInstanceShape().validateShape(getEntityType(), getName(), importedEntities);
        getAnnotatedShape().validateShape(getEntityType(), getName(), importedEntities);
    }

    // Checks the stored configuration in stages that fail hard: the base entity, both shapes, the
    // class name, every alert, and the source thing of every local binding. After that it prunes
    // bindings whose target member is unknown, logging a warning for each instead of failing. The
    // pruning changes this entity's binding collections in place.
    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
        super.validateConfiguration(importedEntities);

        validateShape(importedEntities);

        // Only the class name's resolvability is checked here; no instance is created, unlike
        // initializeEntity.
        if (StringUtilities.isNonEmpty(getClassName())) {
            try {
                Class.forName(getClassName());
            }
            catch (Exception ex) {
                throw new Exception("Validation Failure: ThingShape " + getName() + " Had An Invalid Class Name : [" + getClassName() + "] - Possibly Missing Extension Package");
            }
        }

        // Each alert name is validated, and then the helper receives this shape, the owning
        // property's name and the alert definition.
        for (String propertyName : getAlertConfigurations().keySet()) {
            AlertDefinitionCollection alerts = getAlertConfigurations().get(propertyName);
            for (AlertDefinition alertDefinition : alerts.values()) {
                EntityUtilities.validateAlertName(alertDefinition.getName());
                AlertDefinitionHelper.validateAndPersistBaseType(this, propertyName, alertDefinition);
            }
        }

        // A binding's source thing must exist either among the existing things or among the things
        // imported together with this shape. Otherwise the whole validation fails with a message
        // naming the thing and the bound property.
        for (LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()) {
            String thingName = propertyBinding.getSourceThingName();
            Thing thing = ThingUtilities.findThingDirect(thingName);
            if (thing == null) {
                // See if this thing was imported
                thing = (Thing)importedEntities.get(BrilabexRelationshipTypes.Things).get(thingName);
                // Still not found after checking the imported things, so the binding refers to a
                // thing that exists nowhere.
                if (thing == null)
                    throw new Exception("Validation Failure: Thing " + getName() + " Had An Invalid Local Property Binding To Thing : [" + thingName + "] on property " + propertyBinding.getName());
            }
        }

        // A binding is kept when either the instance shape or the annotated shape defines the
        // bound name, so a binding to a property defined only in the Java class survives.
        ArrayList<ThingShapeDefinition> shapesToValidate = new ArrayList<>();
        shapesToValidate.add(getInstanceShape());
        shapesToValidate.add(getAnnotatedShape());
        // Names are collected first and removed after the loop, so the values view is not changed
        // while it is being iterated.
        ArrayList<String> invalidLocalPropertyBindings = new ArrayList<String>();
        for (LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()) {
            String propertyName = propertyBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidate) {
                if (thingShape.getPropertyDefinitions().containsKey(propertyName)) {
                    found = true;
                    break;
                }
            }
            // An unknown property name gives only a warning, and the binding is dropped instead of
            // failing the validation.
            if (!found) {
                if (_logger.isWarnEnabled()) _logger.warn("Validation Warning: Thing {} Had An Invalid Local Binding To Property : [{}] - Property Name Not Found", getName(), propertyName);
                invalidLocalPropertyBindings.add(propertyName);
            }
        }
        // Removal happens by binding name, which is also the bound property's name.
        for (String name : invalidLocalPropertyBindings) getLocalPropertyBindings().remove(name);

        // Same check for remote property bindings, again against the property definitions of both
        // shapes.
        ArrayList<String> invalidRemotePropertyBindings = new ArrayList<String>();
        for (RemotePropertyBinding propertyBinding : getRemotePropertyBindings().values()) {
            String propertyName = propertyBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidate) {
                if (thingShape.getPropertyDefinitions().containsKey(propertyName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (_logger.isWarnEnabled()) _logger.warn("Validation Warning: Thing {} Had An Invalid Remote Binding To Property : [{}] - Property Name Not Found", getName(), propertyName);
                invalidRemotePropertyBindings.add(propertyName);
            }
        }
        // Remote property bindings naming unknown properties are dropped here.
        for (String name : invalidRemotePropertyBindings) getRemotePropertyBindings().remove(name);

        // Same check for remote service bindings, this time against service definitions.
        ArrayList<String> invalidRemoteServiceBindings = new ArrayList<String>();
        for (RemoteServiceBinding serviceBinding : getRemoteServiceBindings().values()) {
            String serviceName = serviceBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidate) {
                if (thingShape.getServiceDefinitions().containsKey(serviceName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (_logger.isWarnEnabled()) _logger.warn("Validation Warning: Thing {} Had An Invalid Remote Binding To Service : [{}] - Service Name Not Found", getName(), serviceName);
                invalidRemoteServiceBindings.add(serviceName);
            }
        }
        // Remote service bindings naming unknown services are dropped here.
        for (String name : invalidRemoteServiceBindings) getRemoteServiceBindings().remove(name);

        // Same check for remote event bindings, this time against event definitions.
        ArrayList<String> invalidRemoteEventBindings = new ArrayList<String>();
        for (RemoteEventBinding eventBinding : getRemoteEventBindings().values()) {
            String eventName = eventBinding.getName();
            boolean found = false;
            for (ThingShapeDefinition thingShape : shapesToValidate) {
                if (thingShape.getEventDefinitions().containsKey(eventName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (_logger.isWarnEnabled()) _logger.warn("Validation Warning: Thing {} Had An Invalid Remote Binding To Event : [{}] - Event Name Not Found", getName(), eventName);
                invalidRemoteEventBindings.add(eventName);
            }
        }
        // Remote event bindings naming unknown events are dropped here, which finishes the
        // pruning.
        for (String name : invalidRemoteEventBindings) getRemoteEventBindings().remove(name);
    }

    // Checks the subscriptions of the instance shape always, and those of the annotated shape only
    // when a class name is set, since an empty annotated shape has nothing to check.
    public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception {
        _thingShape.validateSubscriptions(importedEntities);
        if (StringUtilities.isNonEmpty(getClassName())) {
            _annotatedShape.validateSubscriptions(importedEntities);
        }
    }

    // Starts the handlers and subscriptions of both shapes, then the alert store. It needs
    // initializeEntity to have created _annotatedServiceProvider first, because that object is
    // what the annotated shape's handlers receive.
    public void initializeThingShape(ContextType contextType) throws Exception {
        // The instance shape gets no provider object and no class, only this entity and a new
        // reference to it.
        _thingShape.initializeHandlers(this, null, null, null, new EntityReference(this));
        _thingShape.initializeSubscriptions(contextType);

        if (StringUtilities.isNonEmpty(getClassName())) {
            // The annotated shape additionally receives the provider instance and its resolved
            // class. Class.forName is run again here, so a class that has become unresolvable
            // makes this call throw.
            _annotatedShape.initializeHandlers(this, null, _annotatedServiceProvider, Class.forName(getClassName()), new EntityReference(this));
            _annotatedShape.initializeSubscriptions(contextType);
        }

        // Alerts come last, after both shapes have their handlers and subscriptions in place.
        initializeAlerts(contextType);
    }

    // The alert store is initialized only for an entity that already has an ID. A shape that has
    // not been saved yet skips this step.
    private void initializeAlerts(ContextType contextType) throws Exception {
        if (getID() != null) {
            AlertManager.getInstance().initializeAlertStore(this, contextType);
        }
    }

    // Returns the instance shape's definition when there is one, otherwise the annotated shape's,
    // otherwise null. This is the opposite precedence from the merged views built by
    // getEffectiveShape.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public PropertyDefinition getEffectivePropertyDefinition(String propertyName) {
        PropertyDefinition propertyDefinition = _thingShape.getPropertyDefinition(propertyName);
        if (propertyDefinition == null)
            propertyDefinition = _annotatedShape.getPropertyDefinition(propertyName);
        return propertyDefinition;
    }

    // Same two-step lookup for events: instance shape first, then annotated, and null when neither
    // defines the name.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public EventDefinition getEffectiveEventDefinition(String eventName) {
        EventDefinition eventDefinition = _thingShape.getEventDefinition(eventName);
        if (eventDefinition == null)
            eventDefinition = _annotatedShape.getEventDefinition(eventName);
        return eventDefinition;
    }

    // Same two-step lookup for services. The parameter holds the service name to look up.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public ServiceDefinition getEffectiveServiceDefinition(String eventName) {
        ServiceDefinition serviceDefinition = _thingShape.getServiceDefinition(eventName);
        if (serviceDefinition == null)
            serviceDefinition = _annotatedShape.getServiceDefinition(eventName);
        return serviceDefinition;
    }

    // Looks up a service mapping by name in the instance shape first and then in the annotated
    // one, returning null when neither has it.
    public ServiceMapping getEffectiveServiceMapping(String eventName) {
        ServiceMapping serviceMapping = _thingShape.getServiceMapping(eventName);
        if (serviceMapping == null)
            serviceMapping = _annotatedShape.getServiceMapping(eventName);
        return serviceMapping;
    }

    public String getClassName() {
        return _className;
    }
    // Only stores the name. The annotated shape and provider are rebuilt from it at the next
    // initializeEntity call.
    public void setClassName(String value) {
        _className = value;
    }

    // Returns the live instance shape, so changes made through it alter this entity directly.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public ThingShapeInstance getInstanceShape() {
        return _thingShape;
    }
    
    // Returns the live annotated shape. It is empty when no class name is set or before
    // initializeEntity has run.
    public ThingShapeInstance getAnnotatedShape() {
        return _annotatedShape;
    }
    
    // Replaces the instance shape without reinitializing handlers or subscriptions. The XML and
    // JSON readers use it when building a new entity.
    @Override
    public void setInstanceShape(ThingShapeInstance value) {
        _thingShape = value;
    }

    // Alias for getInstanceMetadata. toJSON and toXML use it to produce the "effectiveShape"
    // section.
    public ThingShapeDefinition getExtendedShape() throws Exception {
        return getInstanceMetadata();
    }

    // Returns the local alert collection itself, not a merged copy, so changes to the result
    // change this entity.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public AlertConfigurationCollection getEffectiveAlertConfiguration() {
        return getAlertConfigurations();
    }

    // Creates the collection on first use with double-checked locking on this object, so the
    // method never returns null.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public AlertConfigurationCollection getAlertConfigurations() {
        // The first unlocked check avoids taking the lock once the collection exists, and the
        // second check, under the lock, stops two threads from both creating one.
        if (_alertConfigurationCollection == null) {
            synchronized (this) { // intrinsic lock
                if (_alertConfigurationCollection == null) {
                    _alertConfigurationCollection = new AlertConfigurationCollection();
                }
            }
        }
        return _alertConfigurationCollection;
    }

    // Accepts any value, including null. The next call to the getter would then create an empty
    // collection.
    @Override
    public void setAlertConfigurations(AlertConfigurationCollection value) {
        _alertConfigurationCollection = value;
    }

    // The effective bindings are the local collection itself; no other source is merged in.
    @Override
    public LocalPropertyBindingCollection getEffectiveLocalPropertyBindings() {
        return getLocalPropertyBindings();
    }
    
    @Override
    public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings() {
        return getRemotePropertyBindings();
    }
    
    // Same pass-through for remote service bindings. The declared exception is never thrown by
    // this body.
    public RemoteServiceBindingCollection getEffectiveRemoteServiceBindings() throws Exception {
        return getRemoteServiceBindings();
    }

    public RemoteEventBindingCollection getEffectiveRemoteEventBindings() throws Exception {
        return getRemoteEventBindings();
    }

    // Finds the handler for the given service's name, trying the instance shape first and the
    // annotated shape second. It returns null when neither shape has one.
    public IServiceHandler getServiceHandler(ServiceDefinition serviceDefinition) {
        IServiceHandler handler = _thingShape.getServiceHandler(serviceDefinition.getName());
        if (handler == null)
            handler = _annotatedShape.getServiceHandler(serviceDefinition.getName());
        return handler;
    }

    // Finds an event handler by name with the same precedence: instance shape first, then
    // annotated.
    public IServiceHandler getEventHandler(String handlerName) {
        IServiceHandler handler = _thingShape.getEventHandler(handlerName);
        if (handler == null)
            handler = _annotatedShape.getEventHandler(handlerName);
        return handler;
    }

    // Builds the type-level metadata from the public service definitions only, so private services
    // are left out. It then gives the two WithData implementing-thing services an output data
    // shape that also lists every effective property. For example, with properties A and B, both
    // services advertise result columns A and B next to the fields of their declared data shape.
    // Both service names must be present among the public definitions, because the lookups are
    // dereferenced directly.
    @Override
    public ThingShapeDefinition getMetadata() throws Exception {
        ThingShapeDefinition metadata = new ThingShapeDefinition();
        
        /* Exclude private services */
        metadata.getServiceDefinitions().putAll(getInstancePublicServiceDefinitions());
        
        // The definition is cloned so that changing its output shape does not alter the definition
        // held by the shape it came from.
        ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("QueryImplementingThingsWithData").clone();

        // Include the property definitions as fields in the output data shape
        DataShapeDefinition dataShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), effectiveServiceDefinition).clone();
        // Every property from the merged instance-and-annotated view becomes an extra field. Each
        // property is cloned so that the data shape does not share field objects with the shape.
        for (PropertyDefinition propertyDefinition : getEffectiveShape().getPropertyDefinitions().values()) {
            dataShape.addFieldDefinition(propertyDefinition.clone());
        }

        // The clone replaces the original entry under the same name in the result map only.
        effectiveServiceDefinition.setOutputDataShape(dataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        // GetImplementingThingsWithData gets its own clone of the definition, but shares the same
        // data shape object built above.
        effectiveServiceDefinition = metadata.getServiceDefinition("GetImplementingThingsWithData").clone();
        effectiveServiceDefinition.setOutputDataShape(dataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
        
        return metadata;
    }

    // Builds the metadata a thing implementing this shape would see. It first merges the instance
    // shape with the default thing shape, where default entries win on a shared name because they
    // are copied later. It then tailors the output data shapes of the property-value and history
    // services, and adds the annotated shape last. Because the data shapes are computed before
    // that final merge, annotated properties appear in the property definitions but not as columns
    // of those services' output shapes.
    @Override
    public ThingShapeDefinition getInstanceMetadata() throws Exception {
        ThingShapeDefinition metadata = new ThingShapeDefinition();
        // Only public services of the instance shape are taken, while all its properties and
        // events are included.
        metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());

        metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions());
        metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());

        // The default thing shape supplies the built-in services, such as GetPropertyValues, whose
        // definitions are cloned below. These lookups need it to be merged first.
        ThingShapeInstance defaultShape = ThingUtilities.getDefaultThingShape();
        // Copied after the instance shape, so a default-shape member with the same name replaces
        // the instance one.
        metadata.getPropertyDefinitions().putAll(defaultShape.getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(defaultShape.getPublicServiceDefinitions());
        metadata.getEventDefinitions().putAll(defaultShape.getEventDefinitions());

        // Create the output datashape using the PropertyDefinitions
        DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
        // The plain value services return one column per property, for instance Temp and Status
        // when those two are defined.
        ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValues").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        // Create the output datashape using the VTQ for the PropertyDefinitions
        DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
        // The VTQ variants use a data shape derived by toVTQDataShape from the same property set.
        effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValuesVTQ").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        // Create the output datashape using the VTQA for the PropertyDefinitions
        DataShapeDefinition propertyVTQADataShape = metadata.getPropertyDefinitions().toVTQADataShape();
        // The VTQA variants use a data shape derived by toVTQADataShape.
        effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQA").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyVTQADataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValuesVTQA").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyVTQADataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        // History services return only the logged properties plus a DATETIME "timestamp" column.
        // With logged property Temp, the result columns are Temp and timestamp.
        DataShapeDefinition loggedPropertyDataShape = metadata.getLoggedPropertyDefinitions().toDataShape();
        loggedPropertyDataShape.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));

        effectiveServiceDefinition = metadata.getServiceDefinition("QueryPropertyHistory").clone();
        effectiveServiceDefinition.setOutputDataShape(loggedPropertyDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        effectiveServiceDefinition = metadata.getServiceDefinition("QueryNamedPropertyHistory").clone();
        effectiveServiceDefinition.setOutputDataShape(loggedPropertyDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        // The annotated shape goes in last and overrides same-named entries. Its services are
        // taken in full, not only the public ones.
        metadata.getPropertyDefinitions().putAll(_annotatedShape.getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(_annotatedShape.getServiceDefinitions());
        metadata.getEventDefinitions().putAll(_annotatedShape.getEventDefinitions());
        return metadata;
    }

    // Lists the things implementing this shape. A missing maxItems becomes 500, and the value is
    // truncated to an int, so 12.9 becomes 12. The JSON query, when present, is turned into a
    // Query. The two false flags ask for no property data and no permission information, and the
    // two trailing nulls mean no restriction on basic or named properties.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "QueryImplementingThings", description = "Return a list of all the things that implement this shape", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable QueryImplementingThings(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
            @BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception {
        // The default is applied in code as well, because a direct Java caller may pass null
        // regardless of the declared default aspect.
        if (maxItems == null) {
            maxItems = new Double(500);
        }

        Query rawQuery = null;
        if (query != null) {
            rawQuery = new Query(query);
        }

        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), maxItems.intValue(), tags, nameMask, rawQuery, false, false, null, null);
    }

    // Same as QueryImplementingThings, except that the data flag is true, so property values of
    // each thing are included.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "QueryImplementingThingsWithData", description = "Return a list of all the things that implement this shape along with the thing properties and values", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things With Data", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable QueryImplementingThingsWithData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
            @BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception {
        if (maxItems == null) {
            maxItems = new Double(500);
        }

        Query rawQuery = null;
        if (query != null) {
            rawQuery = new Query(query);
        }

        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), maxItems.intValue(),
                tags, nameMask, rawQuery, true, false, null, null);
    }
    
    // Like the WithData query, but restricted to the named basic and shape properties. Each
    // table's "name" column is read row by row into a set.
    @Override
    @BrilabexExtensionApiMethod(since = {8,1})
    @BrilabexServiceDefinition(name = "QueryImplementingThingsWithNamedData", description = "Returns a list containing the specific properties and values of all the Things that Implement this Shape", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things With Named Data", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable QueryImplementingThingsWithNamedData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
            @BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "basicPropertyNames", description = "Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
            @BrilabexServiceParameter(name = "propertyNames", description = "Include Specific properties of this Shape", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames) throws Exception {
        if (maxItems == null) {
            maxItems = new Double(500);
        }

        Query rawQuery = null;
        if (query != null) {
            rawQuery = new Query(query);
        }
        
        // A null table leaves the set null, meaning no restriction. An empty table yields an empty
        // set, which is passed on as such, and duplicate names collapse into one.
        Set<String> propertyNameSet = null;
        if(propertyNames != null) {
            propertyNameSet = new HashSet<String>();
            for(ValueCollection row : propertyNames.getRows()) {
                String name = row.getStringValue("name");
                propertyNameSet.add(name);
            }
        }
        
        Set<String> basicPropertyNameSet = null;
        if(basicPropertyNames != null) {
            basicPropertyNameSet = new HashSet<String>();
            for(ValueCollection row : basicPropertyNames.getRows()) {
                String name = row.getStringValue("name");
                basicPropertyNameSet.add(name);
            }
        }

        // Data is requested and permission information is not, with the two name sets as the last
        // arguments.
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), maxItems.intValue(),
                tags, nameMask, rawQuery, true, false, basicPropertyNameSet, propertyNameSet);
    }

    // Fixed form of the query: at most 500 things, no tags, name mask or query, and no data.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "GetImplementingThings", description = "Return a list of all the things that implement this shape", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable GetImplementingThings() throws Exception {
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), 500, null, null, null, false, false, null, null);
    }

    // Fixed form with data: at most 500 things and no filters.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "GetImplementingThingsWithData", description = "Return a list of all the things that implement this shape along with the thing properties and values", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable GetImplementingThingsWithData() throws Exception {
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), 500, null, null, null, true, false, null, null);
    }

    // Lists property definitions from getInstanceMetadata, so built-in default-shape properties
    // and annotated properties are included. A null or empty type returns all of them. Otherwise
    // base type names are compared case-insensitively, so "number" matches NUMBER. The rows are
    // sorted on name.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "GetInstancePropertyDefinitions", description = "Get the current property definitions for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE", aspects = {"dataShape:PropertyDefinition"})
    public InfoTable GetInstancePropertyDefinitions(@BrilabexServiceParameter(name = "type", description = "Type to filter on", baseType = "STRING") String type) throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);

        ThingShapeDefinition netShape = getInstanceMetadata();
        PropertyDefinitionCollection propertyDefinitions = netShape.getPropertyDefinitions();

        for (PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
            if (StringUtilities.isNullOrEmpty(type)) {
                result.addRow(propertyDefinition.toValueCollection());
            } else if (propertyDefinition.getBaseType().name().equalsIgnoreCase(type)) {
                result.addRow(propertyDefinition.toValueCollection());
            }
        }

        // The merged definitions come from maps, so sorting on name gives the caller a fixed
        // order.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    // Lists every event definition from the merged instance metadata, sorted on name, with no
    // filter.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "GetInstanceEventDefinitions", description = "Get the current event definitions for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Event definitions", baseType = "INFOTABLE", aspects = {"dataShape:EventDefinition"})
    public InfoTable GetInstanceEventDefinitions() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.EventDefinition);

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

    // Lists every service definition from the merged instance metadata, sorted on name. This set
    // includes the default-shape services with their tailored output shapes and all annotated
    // services.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "GetInstanceServiceDefinitions", description = "Get the current service definitions for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Service definitions", baseType = "INFOTABLE", aspects = {"dataShape:ServiceDefinition"})
    public InfoTable GetInstanceServiceDefinitions() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ServiceDefinition);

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

    // Reports the logging status of a property through ShapeHelper, with this shape as the target.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPropertyLogging", description = "Get property logging status for a specific property", category = "DataLogging")
    @BrilabexServiceResult(name = "status", description = "Property logging status", baseType = "BOOLEAN")
    public Boolean GetPropertyLogging(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        return ShapeHelper.GetPropertyLogging(this, propertyName);
    }

    // Changes the logging status of a property through ShapeHelper.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetPropertyLogging", description = "Set property logging status for a specific property", category = "DataLogging")
    public void SetPropertyLogging(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
            @BrilabexServiceParameter(name = "enabled", description = "Enable/disable logging", baseType = "BOOLEAN") Boolean enabled) throws Exception {

        ShapeHelper.SetPropertyLogging(this, propertyName, enabled);
    }

    // Stores informational units on a numeric property definition through ShapeHelper.
    @BrilabexExtensionApiMethod(since = { 8, 5 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetUnitsForNumericPropertyDefinition", description = "Set the additional information for units for a specific Long, Integer, or Number property.", category = "Metadata")
    public void SetUnitsForNumericPropertyDefinition(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                  @BrilabexServiceParameter(name = "units", description = "Units (eg. lbs, F, inches, etc.) associated with input. For information only.", baseType = "STRING") String units) throws Exception {
        ShapeHelper.setUnitsForNumericPropertyDefinition(this, propertyName, units);
    }

    // Adds a NUMBER property whose value comes from a transform configuration, and then spreads it
    // as a derived property to the things implementing this shape. The data change type is always
    // ALWAYS.
    @BrilabexExtensionApiMethod(since = {8,4})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AddPropertyTransformDefinition", description = "Add a property transform definition", category = "Metadata")
    public void AddPropertyTransformDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
                                  @BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
                                  @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
                                  @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent,
                                  @BrilabexServiceParameter(name = "logged", description = "Log property value", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean logged,
                                  @BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
                                  @BrilabexServiceParameter(name = "propertyTransformConfig", description = "Infotable of key/value pairs that configure the desired property transform calculation. The available keys can be found in the help center documentation.", baseType = "INFOTABLE", aspects={"dataShape:FieldValuePair"}) InfoTable propertyTransformConfig) throws Exception {
        // The derived-property status check runs before any change is made.
        DerivedPropertyRouter.statusCheck.assertDerivedPropertiesEnabled();
        // A null table and a table with zero rows are both rejected with status NOT_ACCEPTABLE,
        // before any property is created.
        if (propertyTransformConfig == null || propertyTransformConfig.getRowCount() == 0) {
            throw new InvalidRequestException("The propertyTransformConfig field cannot be empty.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The transform configuration is passed as the last argument. The remote binding aspects
        // slot before it is null.
        ShapeHelper.AddPropertyDefinition(this, name, description, BaseTypes.NUMBER.name(), category, null, true,
                                            persistent, logged, DataChangeType.ALWAYS.name(), null, false,
                                            null, timeout, null, null, null, 
                                            null, propertyTransformConfig);
        // The new derived property is added to every thing that implements this shape at the time
        // of the call.
        DerivedPropertyRouter.addInheritedDerivedProperty(name, ThingShapeUtilities.getImplementingThings(this));
    }

    // Oldest overload, which forwards with null remote binding aspects to the next overload.
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6})
    public void AddPropertyDefinition(String name, String description, String type, String category, String dataShape, Boolean readOnly, Boolean persistent, Boolean logged, String dataChangeType, Double dataChangeThreshold,
            Boolean remote, String remotePropertyName, Integer timeout, String pushType, Double pushThreshold, String defaultValue) throws Exception {
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, dataChangeType, dataChangeThreshold,
                remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, null);
    }

    // Forwards with indexed set to false to the full overload.
    @BrilabexExtensionApiMethod(since = {8,0}, deprecatedSince = {9,3})
    @Deprecated
    public void AddPropertyDefinition(String name, String description, String type, String category, String dataShape, Boolean readOnly, Boolean persistent, Boolean logged, String dataChangeType, Double dataChangeThreshold,
            Boolean remote, String remotePropertyName, Integer timeout, String pushType, Double pushThreshold, String defaultValue, JSONObject remoteBindingAspects) throws Exception {
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, false, dataChangeType, dataChangeThreshold,
                remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, remoteBindingAspects);
    }

    // Full form of property creation; the work is done by ShapeHelper. The trailing null is the
    // property transform slot that AddPropertyTransformDefinition fills.
    @BrilabexExtensionApiMethod(since = {9,3})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AddPropertyDefinition", description = "Add a property definition", category = "Metadata")
    public void AddPropertyDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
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
                                      @BrilabexServiceParameter(name = "remoteBindingAspects", description = "Aspects for the remote binding", baseType = "JSON") JSONObject remoteBindingAspects) throws Exception {
        ShapeHelper.AddPropertyDefinition(this, name, description, type, category, dataShape, readOnly, persistent, logged, indexed, dataChangeType, dataChangeThreshold, remote,
                remotePropertyName, timeout, pushType, pushThreshold, defaultValue, remoteBindingAspects, null);
    }
 
    // Adds or updates a service definition through ShapeHelper. parameters and resultType are
    // FieldDefinition tables.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AddServiceDefinition", description = "Add or update a service definition", category = "Metadata")
    public void AddServiceDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name, @BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(name = "parameters", description = "Service parameters", baseType = "INFOTABLE", aspects = {"dataShape:FieldDefinition"}) InfoTable parameters,
            @BrilabexServiceParameter(name = "resultType", description = "Service result type", baseType = "INFOTABLE", aspects = {"dataShape:FieldDefinition"}) InfoTable resultType,
            @BrilabexServiceParameter(name = "remote", description = "Is a remote service", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean remote,
            @BrilabexServiceParameter(name = "remoteServiceName", description = "Remote service name", baseType = "STRING") String remoteServiceName,
            @BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout) throws Exception {
        ShapeHelper.AddServiceDefinition(this, name, description, category, parameters, resultType, remote, remoteServiceName, timeout);
    }

    // Adds or updates an event definition through ShapeHelper, using the named data shape as the
    // event payload type.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AddEventDefinition", description = "Add or update an event definition", category = "Metadata")
    public void AddEventDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME") String dataShape,
            @BrilabexServiceParameter(name = "remote", description = "Is a remote service", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean remote,
            @BrilabexServiceParameter(name = "remoteEventName", description = "Remote event name", baseType = "STRING") String remoteEventName) throws Exception {
        ShapeHelper.AddEventDefinition(this, name, description, category, dataShape, remote, remoteEventName);
    }

    /**
     * @deprecated in 9.0 in favor of {@link ThingShape#DisableSubscription(String)}
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {9,0})
    public void DisableSubscription(String thingName, String eventName, String propertyName) throws Exception {
        // Older form that names the subscription by thing, event and property; ShapeHelper
        // resolves it.
        ShapeHelper.disableSubscription(this, thingName, eventName, propertyName);
    }

    // Disables a subscription found by its single name.
    @BrilabexExtensionApiMethod(since = {9,0})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "DisableSubscription", description = "Disable Subscription", category = "Subscriptions")
    public void DisableSubscription(@BrilabexServiceParameter(name = "subscriptionName", description = "Subscription name", baseType = "STRING") String subscriptionName) throws Exception {
        ShapeHelper.disableSubscription(this, subscriptionName);
    }

    /**
     * @deprecated in 9.0 in favor of {@link ThingShape#EnableSubscription(String)}
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {9,0})
    public void EnableSubscription(String thingName, String eventName, String propertyName) throws Exception {
        ShapeHelper.enableSubscription(this, thingName, eventName, propertyName);
    }

    // Enables a subscription found by its single name.
    @BrilabexExtensionApiMethod(since = {9,0})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "EnableSubscription", description = "Enable Subscription", category = "Subscriptions")
    public void EnableSubscription(@BrilabexServiceParameter(name = "subscriptionName", description = "Subscription name", baseType = "STRING") String subscriptionName) throws Exception {
        ShapeHelper.enableSubscription(this, subscriptionName);
    }

    // Removes a property together with everything built on it. First the remote bindings that
    // dependent providers override for it go, then its inherited derived property on implementing
    // things. Next come the derived properties of this shape whose source is this property, and
    // finally the property itself.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemovePropertyDefinition", description = "Remove a property definition", category = "Metadata")
    public void RemovePropertyDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name) throws Exception {
        // A null or empty name is rejected with BAD_REQUEST before any lookup.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Must Specify A Property Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        // The existence check consults both shapes, so a name defined only in the annotated shape
        // also passes.
        if (!hasLocalPropertyDefinition(name)) {
            throw new InvalidRequestException("Property [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // Dependent providers lose their override bindings before the property is gone, while its
        // definition can still be found.
        ShapeHelper.removeOverriddenRemotePropertyBindingsFromDependentShapeProviders(this, name);

        // Implementing things drop the inherited derived property first.
        DerivedPropertyRouter.removeInheritedDerivedProperty(name, ThingShapeUtilities.getImplementingThings(this));

        // Only the instance shape is searched for derived properties. The list is built before any
        // removal, so the recursive calls below do not change what is being iterated.
        List<PropertyDefinition> derivedPropertyDefinitions =
                this.getInstanceShape().getPropertyDefinitions().values().stream()
                .filter(propertyDefinition -> DerivedPropertyRouter.hasDerivedPropertyAspects(propertyDefinition.getAspects())
                                    && name.equals(DerivedPropertyRouter.findSourceProperty(propertyDefinition)))
                .collect(Collectors.toList());

        // Remove the derived properties whose source is this property
        for (PropertyDefinition derivedPropertyDefinition : derivedPropertyDefinitions) {
            // The recursion cascades through chains. If B is derived from A and C from B, removing
            // A first removes B, and that call removes C before B itself goes.
            RemovePropertyDefinition(derivedPropertyDefinition.getName());
        }

        // The property itself is removed last, after everything that depended on it.
        ShapeHelper.RemovePropertyDefinition(this, name);
    }

    // Removes a service definition through ShapeHelper.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveServiceDefinition", description = "Remove a service definition", category = "Metadata")
    public void RemoveServiceDefinition(@BrilabexServiceParameter(name = "name", description = "Service name", baseType = "STRING") String name) throws Exception {
        ShapeHelper.RemoveServiceDefinition(this, name);
    }

    // Removes an event definition through ShapeHelper.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveEventDefinition", description = "Remove a event definition", category = "Metadata")
    public void RemoveEventDefinition(@BrilabexServiceParameter(name = "name", description = "Event name", baseType = "STRING") String name) throws Exception {
        ShapeHelper.RemoveEventDefinition(this, name);
    }

    // Lists the logged properties of the merged instance-and-annotated view; unlike
    // GetInstancePropertyDefinitions, default-shape properties are not included. A null or empty
    // type lists all logged ones, and otherwise the base type name is matched case-insensitively.
    // Rows are sorted on name.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLoggedProperties", description = "Get a list of logged properties for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Property names", baseType = "INFOTABLE", aspects = {"dataShape:PropertyDefinition"})
    public InfoTable GetLoggedProperties(@BrilabexServiceParameter(name = "type", description = "Type to filter on", baseType = "BASETYPENAME")
                                                 String type) throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);
        // An extra column may be added to the table, matching the per-row data added by
        // optionallyAddIsExternallyRoutedData.
        optionallyAddIsExternallyRoutedField(result);

        PropertyDefinitionCollection propertyDefinitions = getEffectiveShape().getPropertyDefinitions();

        // Non-logged properties are skipped before any row is built, and the type filter is
        // applied only to logged ones.
        for (PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
            if (propertyDefinition.isLogged()) {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(propertyDefinition.getName()));
                values.put("description", new StringPrimitive(propertyDefinition.getDescription()));
                values.put("baseType", new StringPrimitive(propertyDefinition.getBaseType().name()));
                values.put("isReadOnly", new BooleanPrimitive(propertyDefinition.isReadOnly()));
                values.put("isPersistent", new BooleanPrimitive(propertyDefinition.isPersistent()));
                values.put("isLogged", new BooleanPrimitive(propertyDefinition.isLogged()));
                // Fills the optional column for this row, if the table has one.
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);

                if (StringUtilities.isNullOrEmpty(type)) {
                    result.addRow(values);
                } else if (propertyDefinition.getBaseType().name().equalsIgnoreCase(type)) {
                    result.addRow(values);
                }
            }
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    // Same row layout as GetLoggedProperties, but a row is kept only when the base type counts as
    // numeric under BaseTypes.isNumericBaseType.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNumericLoggedProperties", description = "Get a list of logged properties for this thing that are of a numeric data type", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Property names", baseType = "INFOTABLE", aspects = {"dataShape:PropertyDefinition"})
    public InfoTable GetNumericLoggedProperties() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);
        optionallyAddIsExternallyRoutedField(result);

        // Uses the merged instance-and-annotated view, so default-shape properties are not listed.
        PropertyDefinitionCollection propertyDefinitions = getEffectiveShape().getPropertyDefinitions();

        for (PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
            if (propertyDefinition.isLogged()) {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(propertyDefinition.getName()));
                values.put("description", new StringPrimitive(propertyDefinition.getDescription()));
                values.put("baseType", new StringPrimitive(propertyDefinition.getBaseType().name()));
                values.put("isReadOnly", new BooleanPrimitive(propertyDefinition.isReadOnly()));
                values.put("isPersistent", new BooleanPrimitive(propertyDefinition.isPersistent()));
                values.put("isLogged", new BooleanPrimitive(propertyDefinition.isLogged()));
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);

                if (BaseTypes.isNumericBaseType(propertyDefinition.getBaseType())) {
                    result.addRow(values);
                }
            }
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);
        return result;
    }

    // True when either shape defines the property. The local variants below answer the same way
    // here, since they use the same two-shape lookup.
    @Override
    public boolean hasPropertyDefinition(String name) {
        return getEffectivePropertyDefinition(name) != null;
    }

    @Override
    public boolean hasServiceDefinition(String name) {
        return getEffectiveServiceDefinition(name) != null;
    }

    @Override
    public boolean hasEventDefinition(String name) {
        return getEffectiveEventDefinition(name) != null;
    }

    // Shares the two-shape lookup with hasPropertyDefinition, so a property defined only in the
    // Java class also counts as local.
    @Override
    public boolean hasLocalPropertyDefinition(String name) {
        return getEffectivePropertyDefinition(name) != null;
    }

    @Override
    public boolean hasLocalServiceDefinition(String name) {
        return getEffectiveServiceDefinition(name) != null;
    }

    @Override
    public boolean hasLocalEventDefinition(String name) {
        return getEffectiveEventDefinition(name) != null;
    }

    // Lists the mashups that MashupUtilities associates with this shape's name and type, with one
    // row holding name and description for each.
    @BrilabexServiceDefinition(name = "GetMashups", description = "Get the mashups related to this thing shape", category = "Mashups")
    @BrilabexServiceResult(name = "result", description = "Mashups", baseType = "INFOTABLE", aspects={"dataShape:MashupList"})
    public InfoTable GetMashups() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MashupList");
        EntityReferenceCollection mashups = MashupUtilities.getMashups(this.getName(), this.getEntityType());
        for (EntityReference mashupReference : mashups) {
            Mashup mashup = (Mashup) mashupReference.getReferenceDirect();
            // References that no longer resolve to a mashup are skipped rather than failing the
            // whole list.
            if (mashup == null)
                continue;
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(mashup.getName()));
            values.put("description", new StringPrimitive(mashup.getDescription()));
            result.addRow(values);
        }
        return result;
    }

    // Interface form of the implementing-thing query: the filter is wrapped in a new Query, there
    // is no name mask, and the caller's permission flag is passed through.
    @Override
    public InfoTable queryImplementingThings(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), nMaxItems, tagsToCompare, null, query, false, withPermissions, null, null);
    }

    // Same as queryImplementingThings, but with the data flag set so property values are included.
    @Override
    public InfoTable queryImplementingThingsWithData(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), nMaxItems, tagsToCompare, null, query, true, withPermissions, null, null);
    }
    
    // Data query restricted to the given basic and property name collections, where null means no
    // restriction.
    @Override
    public InfoTable queryImplementingThingsWithNamedData(int numberOfMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions, Collection<String> basicPropertyNames, Collection<String> propertyNames) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this), getEffectivePropertyDefinitionCollection(), numberOfMaxItems, tagsToCompare, null, query, true, withPermissions, basicPropertyNames, propertyNames);
    }
    
    // Adds the merged definitions, implementations and subscriptions to the base values, each
    // converted to an info table. getEffectiveShape is rebuilt for each of the five entries.
    @Override
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
        values.put(BrilabexRelationshipTypes.PropertyDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getEffectiveShape().getPropertyDefinitions())));
        values.put(BrilabexRelationshipTypes.ServiceDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getEffectiveShape().getServiceDefinitions())));
        values.put(BrilabexRelationshipTypes.EventDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getEffectiveShape().getEventDefinitions())));
        values.put(BrilabexRelationshipTypes.ServiceImplementations.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getEffectiveShape().getServiceImplementations())));
        values.put(BrilabexRelationshipTypes.Subscriptions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getEffectiveShape().getSubscriptions())));
        return values;
    }

    // Wraps toValueCollection in a one-row table of the ThingShape type. Callers receive null
    // instead of an exception when building it fails.
    @Override
    public InfoTable toInfoTable() {
        try {
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ThingShape);
            it.addRow(toValueCollection());
            return it;
        } catch (Exception ex) {
            return null;
        }
    }

    // Data shape built by the merged view from the instance and annotated properties.
    public DataShapeDefinition propertiesToDataShape() {
        return getEffectiveShape().propertiesToDataShape();
    }
    
    // Makes one field per property. The definitions are added as they are, not cloned as in
    // getMetadata, so the data shape shares those objects.
    public static DataShapeDefinition propertyCollectionToDataShape(PropertyDefinitionCollection properties){
        DataShapeDefinition dataShape = new DataShapeDefinition();
        for (PropertyDefinition propertyDefinition : properties.values()) {
            dataShape.addFieldDefinition(propertyDefinition);
        }
        return dataShape;
    }

    // Lazily created with the same double-checked locking on this object as the other binding
    // collections, so it never returns null.
    @Override
    public RemoteEventBindingCollection getRemoteEventBindings() {
        if (_remoteEventBindingCollection == null) {
            synchronized (this) { // intrinsic lock
                if (_remoteEventBindingCollection == null) {
                    _remoteEventBindingCollection = new RemoteEventBindingCollection();
                }
            }
        }
        return _remoteEventBindingCollection;
    }

    // Single-name lookup that returns null, instead of creating the collection, when no collection
    // exists yet.
    @Override
    public RemoteEventBinding getRemoteEventBinding(String name) {
        return _remoteEventBindingCollection == null ? null : _remoteEventBindingCollection.get(name);
    }

    @Override
    public void setRemoteEventBindings(RemoteEventBindingCollection value) {
        _remoteEventBindingCollection = value;
    }

    @Override
    public RemoteServiceBindingCollection getRemoteServiceBindings() {
        if (_remoteServiceBindingCollection == null) {
            synchronized (this) { // intrinsic lock
                if (_remoteServiceBindingCollection == null) {
                    _remoteServiceBindingCollection = new RemoteServiceBindingCollection();
                }
            }
        }
        return _remoteServiceBindingCollection;
    }

    @Override
    public RemoteServiceBinding getRemoteServiceBinding(String name) {
        return _remoteServiceBindingCollection != null ? _remoteServiceBindingCollection.get(name) : null;
    }

    @Override
    public void setRemoteServiceBindings(RemoteServiceBindingCollection value) {
        _remoteServiceBindingCollection = value;
    }

    // Lazily created local binding collection; validateConfiguration prunes it and
    // initializeEntity registers it.
    @Override
    public LocalPropertyBindingCollection getLocalPropertyBindings() {
        if (_localPropertyBindingCollection == null) {
            synchronized (this) { // intrinsic lock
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
    public void setLocalPropertyBindings(LocalPropertyBindingCollection value) {
        _localPropertyBindingCollection = value;
    }

    @Override
    public RemotePropertyBindingCollection getRemotePropertyBindings() {
        if (_remotePropertyBindingCollection == null) {
            synchronized (this) { // intrinsic lock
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
    public void setRemotePropertyBindings(RemotePropertyBindingCollection value) {
        _remotePropertyBindingCollection = value;
    }

    // Collects the entities this shape depends on: those referenced by the merged shape, the
    // source thing of every local binding, and configuration table dependencies.
    @Override
    public EntityReferenceTypeMap getDependencies() {
        EntityReferenceTypeMap dependencies = ThingShapeUtilities.getThingShapeDependencies(getEffectiveShape());
        // The shape's own reference is removed, so that members referring back to this shape do
        // not make it depend on itself.
        dependencies.removeMember(new EntityReference(this));

        // Each local binding makes its source thing a dependency. Several bindings to one thing
        // add the same reference again, and the map decides how repeats are handled.
        for (LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()) {
            dependencies.addMember(new EntityReference(propertyBinding.getSourceThingName(), BrilabexRelationshipTypes.Thing));
        }

        // Also add any configuration table dependencies
        addConfigurationTableDependencies(dependencies);
        return dependencies;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.ThingShape;
    }

    // Persistence of this entity goes through the platform's ThingShape model provider.
    @Override
    public IThingShapeModelProvider getEntityModelProvider() throws Exception {
        return PlatformSubsystem.getModelProvider().getThingShapeModelProvider();
    }

    // Reads a shape from XML asynchronously. After the shape implementation is parsed, the root
    // entity fields, className, bindings, alerts and permissions are read from the same element
    // into a new entity. Missing child elements give empty collections, so no setter receives
    // null. Any failure in the second stage is wrapped in UncheckedExecutionException, so the
    // returned future completes exceptionally instead of throwing.
    public static CompletableFuture<ThingShape> fromXML(Element element, SerializationOptions options) {

        // The entity is created before the future runs and is filled only inside the last stage.
        ThingShape entity = new ThingShape();
        return ThingShapeImplementation.fromXML(element, options)
        .thenApply(thingShapeImpl -> new ThingShapeInstance(thingShapeImpl))
        .thenApply(thingShape -> {
            try {
                // Root fields, including the name, are read before the audit tokens are generated,
                // because those tokens use getName().
                entity.readRootEntityFromXML(element, options);

                // An absent className attribute reads as an empty string under DOM rules, which
                // leaves the shape without an annotated class.
                String className = element.getAttribute("className");
                entity.setClassName(className);

                // Localization tokens for audit messages are generated for this shape's event
                // definitions, keyed by this class and the entity name.
                thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(ThingShape.class, entity.getName());
                entity.setInstanceShape(thingShape);

                LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
                Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyBindings.name());
                if (eLocalPropertyBindings != null) {
                    localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings, options);
                }

                // Remote bindings in the older layout live inside the PropertyBindings element and
                // are read from there with the legacy parser.
                RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
                if (eLocalPropertyBindings != null) {
                    oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);
                }

                RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
                Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemotePropertyBindings.name());
                if (eRemotePropertyBindings != null) {
                    remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings, options);
                }
                // Legacy entries are merged in last, so a legacy binding replaces a binding of the
                // same name read from RemotePropertyBindings.
                remotePropertyBindings.putAll(oldRemotePropertyBindings);

                RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
                Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteServiceBindings.name());
                if (eRemoteServiceBindings != null) {
                    remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);
                }

                RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
                Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteEventBindings.name());
                if (eRemoteEventBindings != null) {
                    remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);
                }

                // All four binding collections are set together, after every one of them has been
                // parsed.
                entity.setLocalPropertyBindings(localPropertyBindings);
                entity.setRemotePropertyBindings(remotePropertyBindings);
                entity.setRemoteServiceBindings(remoteServiceBindings);
                entity.setRemoteEventBindings(remoteEventBindings);

                AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
                Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.AlertConfigurations.name());
                if (eAlertConfigurationSettings != null) {
                    alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings, options);
                }
                entity.setAlertConfigurations(alertConfigurationSettings);

                // Permissions are read last through setInstanceRunTimePermissions, which keeps
                // them in the local field when the new entity has no ID.
                readInstanceRunTimePermissionsFromXML(element, entity);

                return entity;
            } catch (Exception e) {
                // The checked exception is wrapped so it can leave the lambda and complete the
                // future exceptionally.
                throw new UncheckedExecutionException(e);
            }
        }); 
        
    }

    // Reads a shape from JSON in the same two stages as fromXML. Unlike fromXML, there is no
    // legacy remote binding layout, and the remote service bindings, remote event bindings and
    // alert configurations are passed through HandleBindingUtils together with the parsed shape's
    // definitions.
    public static CompletableFuture<ThingShape> fromJSON(JSONObject jsonObject, SerializationOptions options) {

        ThingShape entity = new ThingShape();
        return ThingShapeImplementation.fromJSON(jsonObject, options)
        .thenApply(thingShapeImpl -> new ThingShapeInstance(thingShapeImpl))
        .thenApply(thingShape -> {
            try {
                entity.readRootEntityFromJSON(jsonObject, options);

                // A missing className reads as the empty default, meaning no annotated class.
                String className = jsonObject.optString("className", "");
                entity.setClassName(className);
                thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(ThingShape.class, entity.getName());
                entity.setInstanceShape(thingShape);

                LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
                JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
                if (jsonLocalPropertyBindings != null) {
                    localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings, options);
                }

                RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
                JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
                if (jsonRemotePropertyBindings != null) {
                    remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings, options);
                }

                RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
                JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
                if (jsonRemoteServiceBindings != null) {
                    remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);
                }

                // The service bindings are passed with the shape's service definitions, and the
                // collection that comes back replaces the one just parsed.
                remoteServiceBindingCollection = HandleBindingUtils.handleRemoteServiceBindings(remoteServiceBindingCollection, thingShape.getServiceDefinitions());

                RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
                JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
                if (jsonRemoteEventBindings != null) {
                    remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);
                }
                
                // The event bindings are handled the same way, against the shape's event
                // definitions.
                remoteEventBindingCollection = HandleBindingUtils.handleRemoteEventBindings(remoteEventBindingCollection, thingShape.getEventDefinitions());

                AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
                JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
                if (jsonAlertConfigurationSettings != null) {
                    alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings, options);
                }

                // The alert configurations are passed with the shape's property definitions, and
                // the returned collection is the one stored.
                alertConfigurationSettings = HandleBindingUtils.handleAlertConfigurationSettings(alertConfigurationSettings, thingShape.getPropertyDefinitions());
                entity.setLocalPropertyBindings(localPropertyBindingCollection);
                entity.setRemotePropertyBindings(remotePropertyBindingCollection);
                entity.setRemoteServiceBindings(remoteServiceBindingCollection);
                entity.setRemoteEventBindings(remoteEventBindingCollection);
                entity.setAlertConfigurations(alertConfigurationSettings);

                // As in fromXML, an absent "instanceRunTimePermissions" key yields an empty
                // permission collection.
                readInstanceRunTimePermissionsFromJSON(jsonObject, entity);

                return entity;
            } catch (Exception e) {
                throw new UncheckedExecutionException(e);
            }
        });
        
    }

    // Serializes the merged shape and then adds entity fields, bindings, alerts and, unless
    // definition-only is set, permissions. Outside export, the extended shape and the effective
    // sections are added; during export, configuration changes are added instead. Failures before
    // the futures are combined come back as an exceptional future, and failures inside the
    // combining stage are wrapped in UncheckedExecutionException.
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // A null options argument is rejected at once, since every branch below reads it.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {

            CompletableFuture<JSONObject> extendedShapeFuture;
            // The extended shape is only built outside export. During export a future already
            // completed with null takes its place, so the combination below has a second input
            // either way.
            if (!options.isExport()) {
                ThingShapeDefinition extendedShapeDef = getExtendedShape();
    
                // A definition-only request drops service mappings from this freshly built
                // metadata copy before it is serialized.
                if (options.isDefinitionOnly()) {
                    extendedShapeDef.getServiceMappings().clear();
                }
    
                extendedShapeFuture = extendedShapeDef.toJSON(options);
            }
            else {
                extendedShapeFuture = CompletableFuture.completedFuture(null);
            }
    
            // The merged shape's JSON is the object the other sections are written into.
            // thenCombine waits for both futures before writing.
            return getEffectiveShape().toJSON(options)
            .thenCombine(extendedShapeFuture, (jsonObject, extendedShape) -> {
                
                try {
                    writeRootEntityToJSON(jsonObject, options);
    
                    // Permissions are left out of definition-only output, whereas toXML always
                    // writes them.
                    if (!options.isDefinitionOnly()) {
                        writeInstanceRunTimePermissionsToJSON(jsonObject, this);
                    }
    
                    // Local and effective bindings are written from the same collections, since
                    // the effective getters return the local ones.
                    jsonObject.put("className", getClassName());
    
                    JSONObject jsonLocalPropertyBindings = getLocalPropertyBindings().toJSON(options);
                    jsonObject.put("propertyBindings", jsonLocalPropertyBindings);

                    JSONObject jsonRemotePropertyBindings = getRemotePropertyBindings().toJSON(options);
                    jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);

                    JSONObject jsonRemoteServiceBindings = getRemoteServiceBindings().toJSON();
                    jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);

                    JSONObject jsonRemoteEventBindings = getRemoteEventBindings().toJSON();
                    jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);

                    JSONObject jsonAlertConfigurationSettings = getAlertConfigurations().toJSON(options);
                    jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);
    
                    // The effective sections depend on extendedShape, which is null during export,
                    // so they are written only outside export.
                    if (!options.isExport()) {
                        JSONObject jsonEffectiveShape = extendedShape;
                        jsonObject.put("effectiveShape", jsonEffectiveShape);
    
                        JSONObject jsonEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toJSON(options);
                        jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);

                        JSONObject jsonEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toJSON(options);
                        jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);
    
                        JSONObject jsonEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toJSON(options);
                        jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);

                        JSONObject jsonEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toJSON();
                        jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);

                        JSONObject jsonEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toJSON();
                        jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);
    
                    }
    
                    // Configuration changes are written only during export, which is the opposite
                    // condition from the effective sections.
                    if (options.isExport()) {
                        writeConfigurationChangesToJSON(jsonObject);
                    }
    
                    return jsonObject;
				} catch (Exception e) {
					throw new UncheckedExecutionException(e);
				}
            });
        } catch (Exception e) {
            // A checked failure before the chain is built, for example from getExtendedShape, is
            // returned as a failed future instead of thrown.
            return SerializationUtilities.createExceptionalFuture(e);
        }

    }

    // XML counterpart of toJSON. The merged shape element takes the given name, and the same
    // export and non-export split applies. Permissions are written in every mode, and doc, name
    // and options are validated before any work.
    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            CompletableFuture<Element> extendedShapeFuture;
            // The extended shape element is named "effectiveShape" and is appended as a child of
            // the merged shape element in the combining stage.
            if (!options.isExport()) {
                extendedShapeFuture = getExtendedShape().toXML(doc, "effectiveShape", options);
            }
            else {
                extendedShapeFuture = CompletableFuture.completedFuture(null);
            }

            // Both element futures are created with the same document, so the extended element can
            // be appended to the main one.
            CompletableFuture<Element> effectiveShapeFuture = getEffectiveShape().toXML(doc, name, options);

            return effectiveShapeFuture.thenCombine(extendedShapeFuture, (element, eEffectiveShape) ->  {
                try {
                    writeRootEntityToXML(element, options);
    
                    element.setAttribute("className", getClassName());
    
                    Element eLocalPropertyBindings = getLocalPropertyBindings().toXML(doc, BrilabexRelationshipTypes.PropertyBindings.name(), options);
                    element.appendChild(eLocalPropertyBindings);

                    Element eRemotePropertyBindings = getRemotePropertyBindings().toXML(doc, BrilabexRelationshipTypes.RemotePropertyBindings.name(), options);
                    element.appendChild(eRemotePropertyBindings);

                    Element eRemoteServiceBindings = getRemoteServiceBindings().toXML(doc, BrilabexRelationshipTypes.RemoteServiceBindings.name());
                    element.appendChild(eRemoteServiceBindings);

                    Element eRemoteEventBindings = getRemoteEventBindings().toXML(doc, BrilabexRelationshipTypes.RemoteEventBindings.name());
                    element.appendChild(eRemoteEventBindings);

                    Element eAlertConfigurationSettings = getAlertConfigurations().toXML(doc, BrilabexRelationshipTypes.AlertConfigurations.name(), options);
                    element.appendChild(eAlertConfigurationSettings);
    
                    // Permissions are always written here, including in definition-only mode.
                    writeInstanceRunTimePermissionsToXML(element, this);
    
                    // eEffectiveShape is only non-null outside export, which is why it is appended
                    // inside this branch.
                    if (!options.isExport()) {
                        element.appendChild(eEffectiveShape);
    
                        Element eEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration", options);
                        element.appendChild(eEffectiveAlertConfigurations);

                        Element eEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings", options);
                        element.appendChild(eEffectiveLocalPropertyBindings);

                        Element eEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings", options);
                        element.appendChild(eEffectiveRemotePropertyBindings);

                        Element eEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
                        element.appendChild(eEffectiveRemoteServiceBindings);

                        Element eEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
                        element.appendChild(eEffectiveRemoteEventBindings);
                    }
    
                    // Export mode records configuration changes instead of effective sections.
                    if (options.isExport()) {
                        writeConfigurationChangesToXML(element);
                    }
    
                    return element;
                } catch (Exception e) {
                    throw new UncheckedExecutionException(e);
                }
            });
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }

        
    }

    // Finds the effective alert with the given name on the given property through
    // AlertDefinitionHelper.
    public AlertDefinition getEffectiveAlertDefinition(String property, String name) {
        return AlertDefinitionHelper.getEffectiveAlertDefinition(this, property, name);
    }

    // Creates or updates an alert on a property through AlertManager. The persistent flag decides
    // whether the change is stored.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AddOrUpdateAlert", description = "Add or update an alert for a property", category = "Alerts")
    public void AddOrUpdateAlert(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertType", description = "Alert type", baseType = "STRING") String alertType,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "description", description = "Alert description", baseType = "STRING", aspects = { "defaultValue:" }) String description,
            @BrilabexServiceParameter(name = "enabled", description = "Alert enabled", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean enabled,
            @BrilabexServiceParameter(name = "priority", description = "Alert priority", baseType = "INTEGER", aspects = { "defaultValue:1" }) Integer priority,
            @BrilabexServiceParameter(name = "attributes", description = "Alert attributes", baseType = "INFOTABLE") InfoTable attributes,
            @BrilabexServiceParameter(name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
        AlertManager.getInstance().createOrUpdateAlert(this, property, alertType, alertName, description, enabled, priority, attributes, persistent);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveAlert", description = "Remove an alert for a property", category = "Alerts")
    public void RemoveAlert(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
        // The anomaly monitor for the alert is removed before its definition, which is removed
        // second.
        AlertManager.getInstance().removeAnomalyMonitor(this, property, alertName);
        AlertManager.getInstance().removeAlertDefinition(this, property, alertName, persistent);
    }

    // Returns only the alerts defined locally for the property, as an AlertDefinition table.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocalAlertDefinitions", description = "Get local alert definitions for a property", category = "Alerts")
    @BrilabexServiceResult(name = "AlertDefinitions", description = "Alert definition", baseType = "INFOTABLE", aspects = {"dataShape:AlertDefinition"})
    public InfoTable GetLocalAlertDefinitions(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property) throws Exception {
        return AlertDefinitionHelper.getLocalAlertDefinitions(this, property);

    }

    // Returns the effective alerts for the property, as resolved by AlertDefinitionHelper.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetAlertDefinitions", description = "Get effective alert definitions for a property", category = "Alerts")
    @BrilabexServiceResult(name = "AlertDefinitions", description = "Alert definition", baseType = "INFOTABLE", aspects = {"dataShape:AlertDefinition"})
    public InfoTable GetAlertDefinitions(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property) throws Exception {
        return AlertDefinitionHelper.getEffectiveAlertDefinitionsAsInfoTable(this, property);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetAlertDefinition", description = "Get alert definition for a property", category = "Alerts")
    @BrilabexServiceResult(name = "AlertDefinitions", description = "Alert definition", baseType = "INFOTABLE", aspects = {"dataShape:AlertDefinition"})
    public InfoTable GetAlertDefinition(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        return AlertDefinitionHelper.getEffectiveAlertDefinitionAsInfoTable(this, property, alertName);
    }

    // True when an effective alert with this name exists on the property.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "HasAlert", description = "Check to see if an alert is defined for a property", category = "Alerts")
    @BrilabexServiceResult(name = "result", description = "Has alert definition", baseType = "BOOLEAN")
    public Boolean HasAlert(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        return getEffectiveAlertDefinition(property, alertName) != null;
    }

    // Sets an alert parameter wrapped as a NumberPrimitive; the setters for the other types differ
    // only in the primitive used.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetNumberAlertParameter", description = "Set a numeric alert parameter", category = "Alerts")
    public void SetNumberAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "NUMBER") Double value,
            @BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {

        AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new NumberPrimitive(value), persistent);
    }

    // Reads the parameter as a NUMBER typed attribute of the effective alert and casts its value
    // to Double; the other getters follow the same pattern with their own base type and cast.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNumberAlertParameter", description = "Get a numeric alert parameter", category = "Alerts")
    @BrilabexServiceResult(name = "value", description = "Alert parameter value", baseType = "NUMBER")
    public Double GetNumberAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
        // The typed attribute is asked for with the base type that matches the cast, so a NUMBER
        // parameter comes back as a Double value.
        return (Double)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.NUMBER).getValue();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetIntegerAlertParameter", description = "Set a numeric alert parameter", category = "Alerts")
    public void SetIntegerAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "INTEGER") Integer value,
            @BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {

        AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new IntegerPrimitive(value), persistent);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetIntegerAlertParameter", description = "Get a numeric alert parameter", category = "Alerts")
    @BrilabexServiceResult(name = "value", description = "Alert parameter value", baseType = "INTEGER")
    public Integer GetIntegerAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
        return (Integer)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.INTEGER).getValue();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLongAlertParameter", description = "Get a numeric alert parameter", category = "Alerts")
    @BrilabexServiceResult(name = "value", description = "Alert parameter value", baseType = "LONG")
    public Long GetLongAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
        return (Long)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LONG).getValue();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetBooleanAlertParameter", description = "Set a boolean alert parameter", category = "Alerts")
    public void SetBooleanAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "BOOLEAN") Boolean value,
            @BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
        
        AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new BooleanPrimitive(value), persistent);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetBooleanAlertParameter", description = "Get a boolean alert parameter", category = "Alerts")
    @BrilabexServiceResult(name = "value", description = "Alert parameter value", baseType = "BOOLEAN")
    public Boolean GetBooleanAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
        return (Boolean)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.BOOLEAN).getValue();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetDateTimeAlertParameter", description = "Set a date alert parameter", category = "Alerts")
    public void SetDateTimeAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "DATETIME") DateTime value,
            @BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
        
        AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new DatetimePrimitive(value), persistent);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetDateTimeAlertParameter", description = "Get a date alert parameter", category = "Alerts")
    @BrilabexServiceResult(name = "value", description = "Alert parameter value", baseType = "DATETIME")
    public DateTime GetDateTimeAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
        return (DateTime)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.DATETIME).getValue();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetLocationAlertParameter", description = "Set a location alert parameter", category = "Alerts")
    public void SetLocationAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "LOCATION") Location value,
            @BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
        
        AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new LocationPrimitive(value), persistent);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocationAlertParameter", description = "Get a location alert parameter", category = "Alerts")
    @BrilabexServiceResult(name = "value", description = "Alert parameter value", baseType = "LOCATION")
    public Location GetLocationAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName) throws Exception {
        return (Location)getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LOCATION).getValue();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetStringAlertParameter", description = "Set a string alert parameter", category = "Alerts")
    public void SetStringAlertParameter(@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
            @BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "STRING") String value,
            @BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent) throws Exception {
        
        AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new StringPrimitive(value), persistent);
    }

    // Returns the local binding of a property as a LocalPropertyBinding table through ShapeHelper.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocalPropertyBinding", description = "Get the property binding for a property", category = "Bindings")
    @BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {"dataShape:LocalPropertyBinding"})
    public InfoTable GetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        return ShapeHelper.GetLocalPropertyBinding(this, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {7,3})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetEffectiveLocalPropertyBinding", description = "Get the effective local property binding for a property", category = "Bindings")
    @BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = { "dataShape:LocalPropertyBinding" })
    public InfoTable GetEffectiveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        return ShapeHelper.GetEffectiveLocalPropertyBinding(this, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {7,3})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetEffectiveLocalPropertyBindings", description = "Get the effective local property bindings", category = "Bindings")
    @BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = { "dataShape:LocalPropertyBinding" })
    public InfoTable GetEffectiveLocalPropertyBindings() throws Exception {
        return ShapeHelper.GetEffectiveLocalPropertyBindings(this);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveLocalPropertyBinding", description = "Remove the local property binding for a property", category = "Bindings")
    public void RemoveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        ShapeHelper.RemoveLocalPropertyBinding(this, propertyName);
    }

    // Older form without aspects, which forwards null aspects to the current overload.
    @BrilabexExtensionApiMethod(since = {6,6})
    @Deprecated
    public void SetLocalPropertyBinding(String propertyName, String sourceThingName, String sourcePropertyName) throws Exception {
        SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName, null);
    }

    @BrilabexExtensionApiMethod(since = {8,1,0})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetLocalPropertyBinding", description = "Set the property binding for a property", category = "Bindings")
    public void SetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                        @BrilabexServiceParameter(name = "sourceThingName", description = "Thing name to bind to", baseType = "STRING") String sourceThingName,
                                        @BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
                                        @BrilabexServiceParameter(name = "aspects", description = "Aspects for the local binding", baseType = "JSON") JSONObject aspects) throws Exception {
        
        ShapeHelper.SetLocalPropertyBinding(this, propertyName, sourceThingName, sourcePropertyName, aspects);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemotePropertyBinding", description = "Get the remote property binding for a property", category = "Bindings")
    @BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {"dataShape:RemotePropertyBinding"})
    public InfoTable GetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        return ShapeHelper.GetRemotePropertyBinding(this, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemotePropertyBinding", description = "Remove the remote property binding for a property", category = "Bindings")
    public void RemoveRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        ShapeHelper.RemoveRemotePropertyBinding(this, propertyName);
    }

    // Older form that forwards nulls for aspects, cacheTime and foldType.
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6})
    public void SetRemotePropertyBinding(String propertyName, String sourcePropertyName, Integer timeout, String pushType, Double pushThreshold) throws Exception {
        SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold, null, null, null);
    }

    // Sets a remote property binding through ShapeHelper, including cache time and fold type.
    @BrilabexExtensionApiMethod(since = {8,0})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemotePropertyBinding", description = "Set the remote property binding for a property", category = "Bindings")
    public void SetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                        @BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
                                        @BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
                                        @BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
                                        @BrilabexServiceParameter(name = "pushThreshold", description = "Push threshold", baseType = "NUMBER") Double pushThreshold,
                                        @BrilabexServiceParameter(name = "aspects", description = "Aspects for the remote binding", baseType = "JSON") JSONObject aspects,
                                        @BrilabexServiceParameter(name = "cacheTime", description = "Property's cache time value at the server", baseType = "INTEGER") Integer cacheTime,
                                        @BrilabexServiceParameter(name = "foldType", description = "How a remote property's value should be handled by the server when a connection is lost", baseType = "STRING") String foldType) throws Exception {
        
        ShapeHelper.SetRemotePropertyBinding(this, propertyName, sourcePropertyName, timeout, pushType, pushThreshold, aspects, cacheTime, foldType);
    }

    // Returns the remote binding of a service as a table; the service name is marked required.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteServiceBinding", description = "Get the remote service binding for a service", category = "Bindings")
    @BrilabexServiceResult(name = "result", description = "Service binding", baseType = "INFOTABLE", aspects = {"dataShape:RemoteServiceBinding"})
    public InfoTable GetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects = {"isRequired:true"}) String serviceName) throws Exception {
        return ShapeHelper.GetRemoteServiceBinding(this, serviceName);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteServiceBinding", description = "Remove the remote service binding for a service", category = "Bindings")
    public void RemoveRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects = {"isRequired:true"}) String serviceName) throws Exception {
        ShapeHelper.RemoveRemoteServiceBinding(this, serviceName);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemoteServiceBinding", description = "Set the remote service binding for a service", category = "Bindings")
    public void SetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects = {"isRequired:true"}) String serviceName,
            @BrilabexServiceParameter(name = "sourceServiceName", description = "Source service name", baseType = "STRING") String sourceServiceName,
            @BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout) throws Exception {
        ShapeHelper.SetRemoteServiceBinding(this, serviceName, sourceServiceName, timeout);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteEventBinding", description = "Get the remote event binding for a event", category = "Bindings")
    @BrilabexServiceResult(name = "result", description = "Event binding", baseType = "INFOTABLE", aspects = {"dataShape:RemoteEventBinding"})
    public InfoTable GetRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING", aspects = {"isRequired:true"}) String eventName) throws Exception {
        return ShapeHelper.GetRemoteEventBinding(this, eventName);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteEventBinding", description = "Remove the remote event binding for a event", category = "Bindings")
    public void RemoveRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING", aspects = {"isRequired:true"}) String eventName) throws Exception {
        ShapeHelper.RemoveRemoteEventBinding(this, eventName);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemoteEventBinding", description = "Set the remote event binding for a event", category = "Bindings")
    public void SetRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING", aspects = {"isRequired:true"}) String eventName,
                                @BrilabexServiceParameter(name = "sourceEventName", description = "Source event name", baseType = "STRING") String sourceEventName) throws Exception {
        ShapeHelper.SetRemoteEventBinding(this, eventName, sourceEventName);
    }

    // Returns the permissions from AuthorizationManager when the entity has an ID. Otherwise it
    // returns the local collection, which is created on first access.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public RunTimePermissionCollection getInstanceRunTimePermissions() {
        // With an ID, AuthorizationManager holds the permissions, and the local field is not
        // consulted.
        if (hasID()) {
            return AuthorizationManager.getInstance().getRunTimePermissionsForEntity(getEntityReference(), true);
        }
        else {
            // ThreadSafeLazyInitializer receives a getter, a factory and a setter for the volatile
            // field, plus this object, so an entity without an ID still gets a non-null
            // collection.
            return ThreadSafeLazyInitializer.get(()-> _localInstanceRunTimePermissions,
                    ()-> new RunTimePermissionCollection(),
                    lazySetPerms->_localInstanceRunTimePermissions = lazySetPerms,
                    this);
        }
    }

    // Routes the value by the same ID test as the getter: to AuthorizationManager when there is an
    // ID, otherwise into the local field.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public void setInstanceRunTimePermissions(RunTimePermissionCollection value) {
        if (hasID()) {
            AuthorizationManager.getInstance().setPermissionsForEntity(getEntityReference(), true, value);
        }
        else {
            _localInstanceRunTimePermissions = value;
        }
    }

    // Decides instance-level access for a thing's member. It returns false, without consulting any
    // permissions, when the name is defined neither in this shape nor in the default thing shape.
    // For example, ServiceInvoke on an undefined "Foo" gives false at once. Otherwise the decision
    // is made by RunTimePermissionCollection.checkInstancePermissions.
    public boolean checkInstanceRunTimeAuthorization(Thing entity, PermissionTypes permission, String name, SecurityContext context, boolean allowSystemUser) throws Exception {
        boolean isLocal = false;
        // Default thing shape members also count as local, so built-in properties, services and
        // events can be governed by instance permissions.
        ThingShapeInstance internalShape = ThingUtilities.getDefaultThingShape();
        // Permission types not listed in the cases leave isLocal false and so always return false.
        switch (permission) {
            case PropertyRead:
            case PropertyWrite:
                if (hasLocalPropertyDefinition(name) || internalShape.hasPropertyDefinition(name)) {
                    isLocal = true;
                }
                break;
            case EventInvoke:
            case EventSubscribe:
                if (hasLocalEventDefinition(name) || internalShape.hasEventDefinition(name)) {
                    isLocal = true;
                }
                break;
            case ServiceInvoke:
                if (hasLocalServiceDefinition(name) || internalShape.hasServiceDefinition(name)) {
                    isLocal = true;
                }
                break;
        }

        if (!isLocal) {
            return false;
        }

        try {
            return RunTimePermissionCollection.checkInstancePermissions(getEntityReference(), entity, permission, name, context, allowSystemUser);
        }
        catch (Exception ex) {
            // Only the exception's message is traced; the stack trace is not logged.
            _loggerSecurity.trace("Instance run time authorization check failed due to Exception: {}", ex.getMessage());
            generateSecurityException(permission, name);
        }
        // Reached when the check throws and generateSecurityException returns without throwing.
        return false;
    }

    // Adds one instance permission for a user or group. The type is parsed and the resource
    // checked against the instance metadata, where "*" means all. The principal is then resolved,
    // the permission added, and the change audited when the entity has an ID.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "AddInstanceRunTimePermission", description = "Add an instance  run time permission", category = "Permissions")
    public void AddInstanceRunTimePermission(@BrilabexServiceParameter(name = "type", description = "Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)", baseType = "STRING") String type,
            @BrilabexServiceParameter(name = "resource", description = "Resource name (* = all or enter a specific resource to override)", baseType = "STRING") String resource,
            @BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
            @BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType,
            @BrilabexServiceParameter(name = "allow", description = "Permission (true = allow, false = deny)", baseType = "BOOLEAN") Boolean allow) throws Exception {

        // An unparseable type string is reported as an invalid permission type, and the original
        // exception is discarded.
        PermissionTypes permissionType = null;
        try {
            permissionType = PermissionTypes.fromString(type);
        } catch (Exception eType) {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }

        // The resource must exist in the merged instance metadata, so default-shape and annotated
        // members are accepted.
        validateInstanceRunTimePermission(permissionType, resource, getInstanceMetadata());

        EntityReference entityReference = null;
        // principalType has to equal the relationship type name exactly, since equals is
        // case-sensitive, and anything other than User or Group is rejected.
        if (principalType.equals(BrilabexRelationshipTypes.User.name())) {
            User user = UserManager.getInstance().getEntityDirect(principal);
            if (user == null) {
                throw new Exception("Invalid User Name : [" + principal + "]");
            }
            entityReference = new EntityReference(user);
        } else if (principalType.equals(BrilabexRelationshipTypes.Group.name())) {
            Group group = GroupManager.getInstance().getEntityDirect(principal);
            if (group == null) {
                throw new Exception("Invalid Group Name : [" + principal + "]");
            }
            entityReference = new EntityReference(group);
        } else {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        Permission permission = new Permission(entityReference, allow);

        // A copy of the permissions is taken before the change so the audit can compare old and
        // new; without an ID there is nothing to audit.
        RunTimePermissionCollection oldPermissions = null;
        if (this.hasID()) {
            oldPermissions = getInstanceRunTimePermissions().clone();
        }

        // This call also persists the change when the entity already exists in the model provider.
        addInstanceRunTimePermission(permissionType, resource, permission);

        if (this.hasID()) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, PermissionCategory.RunTime, oldPermissions);
        }
    }

    // Removes one instance permission after the same type, resource and principal checks as
    // AddInstanceRunTimePermission. The Permission passed for matching has allow set to false.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "DeleteInstanceRunTimePermission", description = "Delete an instance  run time permission", category = "Permissions")
    public void DeleteInstanceRunTimePermission(@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
            @BrilabexServiceParameter(name = "resource", description = "Resource name", baseType = "STRING") String resource,
            @BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
            @BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType) throws Exception {

        PermissionTypes permissionType = null;
        try {
            permissionType = PermissionTypes.fromString(type);
        } catch (Exception eType) {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }

        // fromString may return null instead of throwing, so null is rejected here with the same
        // message.
        if (permissionType == null) {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }

        validateInstanceRunTimePermission(permissionType, resource, getInstanceMetadata());
        
        EntityReference entityReference = null;
        if (principalType.equals(BrilabexRelationshipTypes.User.name())) {
            User user = UserManager.getInstance().getEntityDirect(principal);
            if (user == null) {
                throw new Exception("Invalid User Name : [" + principal + "]");
            }
            entityReference = new EntityReference(user);
        } else if (principalType.equals(BrilabexRelationshipTypes.Group.name())) {
            Group group = GroupManager.getInstance().getEntityDirect(principal);
            if (group == null) {
                throw new Exception("Invalid Group Name : [" + principal + "]");
            }
            entityReference = new EntityReference(group);
        } else {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        // The allow flag is fixed to false in the Permission passed to
        // deleteInstanceRunTimePermission.
        Permission permission = new Permission(entityReference, false);

        RunTimePermissionCollection oldPermissions = null;
        if (this.hasID()) {
            oldPermissions = getInstanceRunTimePermissions().clone();
        }

        deleteInstanceRunTimePermission(permissionType, resource, permission);

        if (this.hasID()) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, PermissionCategory.RunTime, oldPermissions);
        }
    }

    // Current instance permissions as a Permissions table, taken from AuthorizationManager or the
    // local collection depending on the ID.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(name = "GetInstanceRunTimePermissions", description = "Get a list of assigned instance runtime permissions", category = "Permissions")
    @BrilabexServiceResult(name = "result", description = "Permission list", baseType = "INFOTABLE", aspects = {"dataShape:Permissions"})
    public InfoTable GetInstanceRunTimePermissions() throws Exception {
        return getInstanceRunTimePermissions().toInfoTable();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetInstanceRunTimePermissionsAsJSON", description = "Get a list of assigned runtime permissions", category = "Permissions")
    @BrilabexServiceResult(name = "result", description = "Permission list", baseType = "JSON")
    public JSONObject GetInstanceRunTimePermissionsAsJSON() throws Exception {
        return getInstanceRunTimePermissions().toJSON();
    }

    // Replaces the whole permission set from JSON. It is checked by the general runtime rules and
    // against this shape's members, then stored and persisted. The change is audited when the
    // entity has an ID.
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetInstanceRunTimePermissionsAsJSON", description = "Set a list of assigned runtime permissions", category = "Permissions")
    public void SetInstanceRunTimePermissionsAsJSON(@BrilabexServiceParameter(name = "permissions", description = "Permissions in JSON format", baseType = "JSON") JSONObject permissions) throws Exception {
        RunTimePermissionCollection permissionCollection = RunTimePermissionCollection.fromJSON(permissions);

        // Both validations run before anything is changed, so an invalid entry leaves the current
        // permissions untouched.
        SecurityUtilities.validateRunTimePermissions(permissionCollection);
        validateRunTimePermissionsForThingShape(permissionCollection);
        // The old set is read through getRunTimePermissions for the audit, before
        // setInstanceRunTimePermissions replaces the set.
        RunTimePermissionCollection oldPermissions = getRunTimePermissions();
        setInstanceRunTimePermissions(permissionCollection);
        // Persisting only happens when the entity exists in the model provider.
        persistInstanceRunTimePermissions();

        if (this.hasID()) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, PermissionCategory.RunTime, oldPermissions);
        }
    }

    // Delegates to the optimized query, which returns a map; only the "data" entry is used here.
    @Override
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "QueryImplementingThingsOptimized", description = "Return a list of all the things that implement this shape", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable QueryImplementingThingsOptimized(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
                                                    @BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                                    @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
                                                    @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
                                                    @BrilabexServiceParameter(name = "withPermissions", description = "whether or not to include read / update / delete permission information in the result", aspects = { "defaultValue:false" }, baseType = "BOOLEAN") Boolean withPermissions,
                                                    @BrilabexServiceParameter(name = "basicPropertyNames", description = "Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
                                                    @BrilabexServiceParameter(name = "propertyNames", description = "Include propertyNames", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames,
                                                    @BrilabexServiceParameter(name = "networkName", description = "Name of network", baseType = "STRING") String networkName,
                                                    @BrilabexServiceParameter(name = "networkParentNode", description = "Name of the top network node", baseType = "STRING") String networkParentNode,
                                                    @BrilabexServiceParameter(name = "networkMaxDepth", description = "Max depth to search in the network", baseType = "INTEGER", aspects={"defaultValue:0"}) Integer networkMaxDepth,
                                                    @BrilabexServiceParameter(name = "offset", description = "the number of rows to skip before starting to return rows from the query", baseType = "NUMBER", aspects = { "defaultValue:0" }) Double offset) throws Exception {

        Map<String, Object> result = ThingQueryUtilities.executeQueryImplementedThingsOptimized(new EntityReference(this), maxItems, tags, nameMask, query, withPermissions, basicPropertyNames, propertyNames, networkName, networkParentNode, networkMaxDepth, offset);
        // The "count" entry of the same map is left unused by this service.
        return (InfoTable)result.get("data");
    }

    // Same query as QueryImplementingThingsOptimized, returned together with the total count of matches
    @Override
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "QueryImplementingThingsOptimizedWithTotalCount", description = "Return a list of all the things that implement this shape", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:ImplementedThingsWithTotalCount"})
    public InfoTable QueryImplementingThingsOptimizedWithTotalCount(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
                                                    @BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                                    @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
                                                    @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
                                                    @BrilabexServiceParameter(name = "withPermissions", description = "whether or not to include read / update / delete permission information in the result", aspects = { "defaultValue:false" }, baseType = "BOOLEAN") Boolean withPermissions,
                                                    @BrilabexServiceParameter(name = "basicPropertyNames", description = "Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
                                                    @BrilabexServiceParameter(name = "propertyNames", description = "Include propertyNames", baseType = "INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames,
                                                    @BrilabexServiceParameter(name = "networkName", description = "Name of network", baseType = "STRING") String networkName,
                                                    @BrilabexServiceParameter(name = "networkParentNode", description = "Name of the top network node", baseType = "STRING") String networkParentNode,
                                                    @BrilabexServiceParameter(name = "networkMaxDepth", description = "Max depth to search in the network", baseType = "INTEGER", aspects={"defaultValue:0"}) Integer networkMaxDepth,
                                                    @BrilabexServiceParameter(name = "offset", description = "the number of rows to skip before starting to return rows from the query", baseType = "NUMBER", aspects = { "defaultValue:0" }) Double offset) throws Exception {

        // Runs the same optimized query as QueryImplementingThingsOptimized but keeps both entries
        // of the result map. The returned single-row table holds the entity list under
        // "rootEntityList" and the number of matches under "totalCount".
        Map<String, Object> result = ThingQueryUtilities.executeQueryImplementedThingsOptimized(new EntityReference(this), maxItems, tags, nameMask, query, withPermissions, basicPropertyNames, propertyNames, networkName, networkParentNode, networkMaxDepth, offset);

        InfoTable implementedThings = com.brilabex.data.util.InfoTableInstanceFactory.createInfoTableFromDataShape("ImplementedThingsWithTotalCount");
        com.brilabex.types.collections.ValueCollection vc = new com.brilabex.types.collections.ValueCollection();
        // The data table is nested as an info table value inside the single row.
        vc.SetInfoTableValue("rootEntityList", result.get("data"));
        vc.SetIntegerValue("totalCount", result.get("count"));
        implementedThings.addRow(vc);
        return implementedThings;
    }

    // Writes the permissions only when the model provider confirms that the entity with this ID
    // exists. An entity that has not been saved yet is skipped.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public void persistInstanceRunTimePermissions() throws Exception {
        if (getEntityModelProvider().entityExists(getID())) {
            AuthorizationManager.getInstance().persistPermissionsForEntity(getEntityReference(), true, PermissionCategory.RunTime);
        }
    }

    // Moves permissions from the local field to AuthorizationManager once the entity is saved. By
    // this point hasID() must be true, or setInstanceRunTimePermissions would write back into the
    // local field, which is then cleared.
    @Override
    public void persistLocalPermissions(boolean isNewEntity) throws Exception {
        super.persistLocalPermissions(isNewEntity);

        // A new entity copies the local set only when it holds at least one permission. Its audit
        // compares against an empty collection, since nothing existed before.
        if (isNewEntity) {
            if ((_localInstanceRunTimePermissions != null)
                    && ( _localInstanceRunTimePermissions.countPermissionsInCollection() > 0 ) ) {
                setInstanceRunTimePermissions(_localInstanceRunTimePermissions);
                persistInstanceRunTimePermissions();
                AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, PermissionCategory.RunTime, new RunTimePermissionCollection());
            }
        } else {
            // An existing entity compares the local set with a copy of the stored one and copies
            // only when they differ. A null local set changes nothing.
            RunTimePermissionCollection oldRunTimePermissions = getInstanceRunTimePermissions().clone();
            if ((_localInstanceRunTimePermissions != null)
                && !_localInstanceRunTimePermissions.getDifferences(oldRunTimePermissions).isEmpty()) {
                setInstanceRunTimePermissions(_localInstanceRunTimePermissions);
                persistInstanceRunTimePermissions();
                AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, PermissionCategory.RunTime, oldRunTimePermissions);
            }
        }

        // Cleared in every branch, so later reads go to AuthorizationManager rather than to a
        // stale local copy.
        _localInstanceRunTimePermissions = null;
    }

    // Persists the base class permissions first, and then the instance runtime permissions.
    @Override
    public void persistAllPermissions() throws Exception {
        super.persistAllPermissions();
        persistInstanceRunTimePermissions();
    }

    // Validates the permission, adds it to whichever collection the getter returns, and persists
    // when the entity exists in the model provider.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public void addInstanceRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
                                                                                                            throws Exception {
        SecurityUtilities.validateRunTimePermission(permission);
        getInstanceRunTimePermissions().addPermission(permissionType, resourceName, permission);

        if (getEntityModelProvider().entityExists(getID())) {
            persistInstanceRunTimePermissions();
        }
    }

    // Removes the permission from the current collection and persists when the entity exists;
    // unlike adding, no validation is run first.
    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public void deleteInstanceRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
                                                                                                        throws Exception {
        getInstanceRunTimePermissions().deletePermission(permissionType, resourceName, permission);

        if (getEntityModelProvider().entityExists(getID())) {
            persistInstanceRunTimePermissions();
        }
    }

    // Appends the entity's permissions as a child element named after InstanceRunTimePermissions.
    public static void writeInstanceRunTimePermissionsToXML(final Element element, IInstanceRunTimeSecurable entity) throws Exception {
        Element elementPermissions = entity.getInstanceRunTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        element.appendChild(elementPermissions);
    }

    // Replaces the entity's permissions with those read from the element, or with an empty
    // collection when the child element is absent.
    public static void readInstanceRunTimePermissionsFromXML(final Element element, IInstanceRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        if (elementPermissions != null) {
            permissions = RunTimePermissionCollection.fromXML(elementPermissions);
        }
        entity.setInstanceRunTimePermissions(permissions);
    }

    // Writes the permissions under the "instanceRunTimePermissions" key, the same key the JSON
    // reader looks for.
    public static void writeInstanceRunTimePermissionsToJSON(JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceRunTimePermissions().toJSON();
        jsonObject.put("instanceRunTimePermissions", jsonPermissions);
    }

    // Replaces the entity's permissions with those under "instanceRunTimePermissions", or with an
    // empty collection when that key is absent.
    public static void readInstanceRunTimePermissionsFromJSON(final JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceRunTimePermissions");
        if (jsonPermissions != null) {
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        }
        entity.setInstanceRunTimePermissions(permissions);
    }

    // Adds ThingShape-specific comparisons to the base differences. Each is recorded under the
    // same key used in the JSON form. The shape comparison uses the merged instance-and-annotated
    // view, and other kinds of object get only the base differences.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);

        if (other instanceof ThingShape) {
            ThingShape otherThingShape = (ThingShape) other;
            // Comparing the merged views means a change in either the instance or the annotated
            // shape shows up as a difference.
            difference.checkCollectionDifference(this.getEffectiveShape()
                    , otherThingShape.getEffectiveShape(), "effectiveShape", this);
            difference.checkCollectionDifference(this.getInstanceRunTimePermissions()
                    , otherThingShape.getInstanceRunTimePermissions(), "instanceRunTimePermissions", this);
            difference.checkStringDifference(this.getClassName(), otherThingShape.getClassName(), "className", this);
            difference.checkCollectionDifference(this.getLocalPropertyBindings()
                    , otherThingShape.getLocalPropertyBindings(), "propertyBindings", this);
            difference.checkCollectionDifference(this.getRemotePropertyBindings()
                    , otherThingShape.getRemotePropertyBindings(), "remotePropertyBindings", this);
            difference.checkCollectionDifference(this.getRemoteServiceBindings()
                    , otherThingShape.getRemoteServiceBindings(), "remoteServiceBindings", this);
            difference.checkCollectionDifference(this.getRemoteEventBindings()
                    , otherThingShape.getRemoteEventBindings(), "remoteEventBindings", this);
            difference.checkCollectionDifference(this.getAlertConfigurations()
                    , otherThingShape.getAlertConfigurations(), "alertConfigurations", this);
        }
        return difference;
    }

    // Treats the shape as a single node: it visits itself unless skipEntity is set, in which case
    // it returns Continue without visiting anything.
    @Override
    public VisitResult walkHierarchy(IEntityNodeVisitor visitor, boolean skipEntity, boolean skipLeafEntities) throws Exception {
        if (visitor == null) {
            throw new IllegalArgumentException("visitor cannot be null");
        }
        if (!skipEntity) {
            return visitor.visitEntity(this);
        }
        return com.brilabex.entities.utils.VisitResult.Continue;
    }

	// Removes alerts from the store before the base class disposes of the entity. A shape without
	// an ID never had an alert store, so it skips this step.
	@Override
	public void dispose() throws Exception {
        if (this.getID() != null) {
        	disposeAlertsFromStore();
        }
        super.dispose();
	}

	// deregister this scope's alert collection of all its monitors
	private void disposeAlertsFromStore() throws Exception {
        disposeAnomalyWatcher(_alertConfigurationCollection);
        AlertManager.getInstance().removeAlertCollection(this);
    }

	// Returns the provider object when it implements the initialize handler interface. Otherwise
	// it returns null, which includes the case where no class name is set.
	public IThingInitializeHandler getInitializeHandler(){
        IThingInitializeHandler handler = null;
        if(_annotatedServiceProvider instanceof IThingInitializeHandler) {
            handler = (IThingInitializeHandler)_annotatedServiceProvider;
        }
        return handler;
    }

    // Returns the provider as a dispose handler when it implements that interface, or null.
    public IThingDisposeHandler getDisposeHandler(){
        IThingDisposeHandler handler = null;
        if(_annotatedServiceProvider instanceof IThingDisposeHandler) {
            handler = (IThingDisposeHandler)_annotatedServiceProvider;
        }
        return handler;
    }

    // Returns the provider as an update handler when it implements that interface, or null.
    public IThingUpdateHandler getUpdateHandler(){
        IThingUpdateHandler handler = null;
        if(_annotatedServiceProvider instanceof IThingUpdateHandler) {
            handler = (IThingUpdateHandler)_annotatedServiceProvider;
        }
        return handler;
    }

    // Undoes the runtime setup: the base class first, then the instance shape's cleanup, then the
    // binding registrations made in initializeEntity. The annotated shape gets no cleanup call
    // here.
    @Override
    public void cleanupEntity(ContextType contextType) throws Exception {
        super.cleanupEntity(contextType);
        getInstanceShape().cleanup(contextType);

        // The same cached reference used in initializeEntity identifies the bindings that are
        // removed.
        PropertyBindingManager.getInstance().removeRemotePropertyBindings(getEntityReference());
        PropertyBindingManager.getInstance().removeLocalPropertyBindings(getEntityReference());
    }

    // Checks every resource and permission-type entry of the collection against this shape's
    // merged instance metadata. Entries whose permission list is empty are skipped. Any failure
    // surfaces as a ValidationException carrying the original message.
    public void validateRunTimePermissionsForThingShape(RunTimePermissionCollection runTimePermissionCollection) throws ValidationException {
        ArgumentValidator.validateNotNull(runTimePermissionCollection, "runTimePermissionCollection cannot be null");
        // The metadata is built once, before the loops, and reused for every entry.
        ThingShapeDefinition instanceMetadata;
        try {
            instanceMetadata = getInstanceMetadata();
        } catch (Exception ex) {
            throw new ValidationException(ex.getMessage());
        }

        //validate thing runtime permissions only
        runTimePermissionCollection.getResourcePermissionCollection().entrySet().stream().forEach(resourceEntry ->
                resourceEntry.getValue().getPermissions().entrySet().stream().forEach(permissionEntry -> {
                    // Only types that actually hold permissions are validated, so an empty
                    // placeholder for an unknown resource is ignored.
                    if (permissionEntry.getValue().size() > 0) {
                        try {
                            // The checked exception cannot leave the lambda, so it is rethrown as
                            // a ValidationException, which propagates unchecked out of forEach.
                            validateInstanceRunTimePermission(permissionEntry.getKey(), resourceEntry.getKey(), instanceMetadata);
                        } catch (Exception validationException) {
                            throw new ValidationException(validationException.getMessage());
                        }
                    }
                })
        );
    }

    // Applies the rules in order: non-null arguments, a runtime permission type, and a non-empty
    // resource. "*" passes for every type; any other resource must name a member of the matching
    // kind in the metadata. For example, PropertyRead on an undefined "Temp" fails with "Invalid
    // property [Temp]". Runtime types outside the three member groups accept any non-empty
    // resource.
    public static void validateInstanceRunTimePermission(PermissionTypes permissionType, String resource, ThingShapeDefinition instanceMetadata) throws Exception {
        ArgumentValidator.validateNotNull(permissionType, "permissionType cannot be null");
        ArgumentValidator.validateNotNull(resource, "resource cannot be null");
        ArgumentValidator.validateNotNull(instanceMetadata, "instanceMetadata cannot be null");

        // The type is tested by its code, so design-time permission types are rejected here.
        if (!PermissionTypes.isRunTimePermission(permissionType.code())) {
            throw new Exception("Not a Runtime Permission");
        }
        
        // Need to validate the name too
        if (StringUtilities.isNullOrEmpty(resource)) {
            throw new Exception("Invalid Resource Name");
        }
        // Property permissions are checked against property definitions; "*" skips the name check.
        if (permissionType == PermissionTypes.PropertyRead ||
            permissionType == PermissionTypes.PropertyWrite) {
            if (!resource.equals("*") && (instanceMetadata.getPropertyDefinition(resource) == null)) {
                throw new Exception("Invalid property [" + resource + "]");
            }
        }
        // Service permissions are checked against service definitions.
        if (permissionType == PermissionTypes.ServiceInvoke) {
            if (!resource.equals("*") && (instanceMetadata.getServiceDefinition(resource) == null)) {
                throw new Exception("Invalid service [" + resource + "]");
            }
        }
        // Event invoke and subscribe permissions are checked against event definitions.
        if (permissionType == PermissionTypes.EventInvoke ||
            permissionType == PermissionTypes.EventSubscribe) {
            if (!resource.equals("*") && (instanceMetadata.getEventDefinition(resource) == null)) {
                throw new Exception("Invalid event [" + resource + "]");
            }
        }
    }

}
