package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.contentmanagement.ImportedEntityCollection;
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
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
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
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.provider.PersistencePropertyEntry;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Metadata properties are built-in, read-only and non-persistent. Their values come from
 * buildThingProperty, and initializePropertyValue skips them.
 */
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
                "isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
                "isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),

        @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {
                "isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})})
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
        @BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")})
@BrilabexServiceMappings(mappings = {@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")})
@BrilabexExtensionApiClass(
        since = {6, 6},
        canExtendOrImplement = true
)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider,
        IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor,
        IHierarchicalEntity {
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
    private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(Thing.class);
    // This may be null; addEntitiesAndShapesToValidate checks for that before iterating.
    @ModelProperty(key = "implementedShapes", dbtype = BaseTypes.STRING)
    private EntityReferenceCollection _implementedThingShapes;
    @ModelProperty(key = "enabled", dbtype = BaseTypes.BOOLEAN)
    private boolean _isEnabled = false;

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
}
