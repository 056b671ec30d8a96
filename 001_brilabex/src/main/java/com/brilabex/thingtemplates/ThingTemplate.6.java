package com.brilabex.thingtemplates;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingQueryUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import org.slf4j.Logger;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable,
        IImplementableEntity, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider,
        IHierarchicalEntity {

    /**
     * Application logger for this class.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingTemplate.class);

    /**
     * Cached thing package in effect for this template
     */
    private ThingPackage _thingPackage = null;

    /**
     * References to the thing shapes directly implemented by this template
     */
    @ModelProperty(key = "implementedShapes", dbtype = BaseTypes.STRING)
    private EntityReferenceCollection _implementedThingShapes;

    @Override
    public void initializeEntity(ContextType contextType) throws Exception {

        // Caches only this template's own package. If this lookup yields null, getThingPackage at
        // 91 falls back to the base template's package.
        _thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());

        // This runs before the configuration tables are built, because the inheritance data passed
        // at 97 is read from the base template.
        scanAndSetBaseThingTemplate();
        try {
            ThingPackage configTablePackage = getThingPackage();
            // init the configuration tables
            ConfigurationTableDefinitionCollection configTableDefinitions = ConfigurationTableUtilities
                    .loadConfigurationTableDefinitions(configTablePackage.isOoPPackage() ? Thing.class
                            : Class.forName(configTablePackage.getClassName()), this);
            addConfigurationTableDefinitions(this, configTableDefinitions);
            this.updateConfigurationTableStructure(contextType, configTableDefinitions,
                    ThingShapeUtilities.getConfigurationTableDataForInheritance(this.getBaseThingTemplate(),
                            this.getImplementedThingShapes()));

            // The returned flag is true when shared table structure was populated and needs
            // storing. Persistence happens only when it is true.
            boolean needSharedTablePersistence = ConfigurationTableUtilities.populateSharedConfigurationTableStructure(
                    this.getSharedConfigurationData(),
                    configTablePackage.isOoPPackage() ? Thing.class : Class.forName(configTablePackage.getClassName()));

            // Secondary operations never persist shared tables here, even when the structure
            // changed.
            if (!contextType.isSecondaryOperation() && needSharedTablePersistence) {
                this.persistSharedConfigurationTables();
            }
        } catch (InvalidNameException e) {
            // Only an InvalidNameException aborts initialization, and only its message is kept.
            // Any other failure above is logged, and binding registration and super initialization
            // still run.
            throw new Exception(e.getMessage());
        } catch (Exception eInitialize) {
            _logger.error("Unable to initialize Thing Template Configuration Tables [" + this.getName() + "]");
        }

        // register all of our bindings with the PropertyBindingManager to be active
        PropertyBindingManager.getInstance().addLocalPropertyBindings(getEntityReference(),
                getLocalPropertyBindings());
        PropertyBindingManager.getInstance().addRemotePropertyBindings(getEntityReference(),
                getRemotePropertyBindings());

        // Bindings are registered with the PropertyBindingManager before the base class
        // initializes.
        super.initializeEntity(contextType);

        // The template-specific initialization step runs only on secondary operations.
        if (contextType.isSecondaryOperation()) {
            initializeThingTemplate(contextType);
        }
    }

    private void persistSharedConfigurationTables() throws Exception {

        // Writes only when the entity already exists in the model provider. A template not yet
        // stored skips this silently.
        if (this.getEntityModelProvider().entityExists(this.getID())) {
            this.getEntityModelProvider().setSharedConfigurationTables(this.getID(), this.getSharedConfigurationData());
        }
    }

    public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception {
        ThingShapeImplementation extendedShape = getExtendedShape();
        // Subscriptions are checked against the extended shape. Property and event definitions are
        // resolved through that same shape.
        extendedShape.validateSubscriptions(new EntityReference(this), extendedShape.getSubscriptions().values(),
                importedEntities, extendedShape::getPropertyDefinition, extendedShape::getEventDefinition);
    }

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
        super.validateConfiguration(importedEntities);

        // ensure a valid package name
        if (StringUtilities.isNonEmpty(getThingPackageName())) {
            ThingPackage thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());
            // The package is looked up in the system first and only then among the imported
            // entities. It must be found in one of them.
            if (thingPackage == null) {
                // not yet available in system - check imported entities
                thingPackage = (ThingPackage) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingPackages)
                        .get(getThingPackageName());
                if (thingPackage == null) {
                    throw new Exception("Validation Failure: ThingTemplate " + getName()
                            + " Had An Invalid Thing Package : [" + getThingPackageName() + "]");
                }
            }
            // Out-of-process packages are not backed by a class, so only in-process packages are
            // checked for a loadable class.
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
        if (StringUtilities.isNonEmpty(getBaseThingTemplateName())) {
            // The base template is looked up among the imported entities first, so an imported
            // version takes precedence over the one in the system. Lookup errors there are ignored
            // and the system is tried next.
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
            // The walk follows getBaseThingTemplate, which resolves names through the template
            // manager. It ends when a name is empty or not found. Example: A extends B and B
            // extends A gives the set {A, B}, then A repeats and the walk throws.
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

        // Shapes this template owns directly (instance shape, package shape, implemented shapes)
        // go in the error list. Shapes reached through base templates go in the warning list.
        ArrayList<ThingShapeImplementation> shapesToValidateForError = new ArrayList<>();
        ArrayList<ThingShapeImplementation> shapesToValidateForWarning = new ArrayList<>();
        // Collects this template, its implemented shapes and every inherited template and shape,
        // so configuration table names can be checked across all of them at 407.
        List<IConfigurableObject> configurableEntitiesToValidate = new ArrayList<>();
        // add all directly reachable thingshapes
        shapesToValidateForError.add(getInstanceShape());
        shapesToValidateForError.add(getThingPackage().getThingShape());
        configurableEntitiesToValidate.add(this);
        if (_implementedThingShapes != null) {
            for (EntityReference implementedShape : _implementedThingShapes) {
                ThingShape thingShape = null;
                try {
                    thingShape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)
                            .get(implementedShape.getEntityName());
                } catch (Exception e) {
                }
                if (thingShape == null) {
                    // not in imported entities - check the system
                    // we ignore the errors here to not break the existing flow
                    // instead just produce warnings
                    thingShape = ThingShapeManager.getInstance().getEntityDirect(implementedShape.getName());
                    // An implemented shape found nowhere only produces a warning. It is left out
                    // of every validation list.
                    if (thingShape == null) {
                        _logger.warn("Invalid Implemented ThingShape in ThingTemplate " + this.getName() + " : "
                                + implementedShape.getName());
                        continue;
                    }
                    // Directly implemented shapes contribute both their instance shape and their
                    // annotated shape.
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
        // Walks the whole base template chain. It stops when a base template can be found neither
        // among the imported entities nor in the system.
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
                    // Inherited shapes contribute their effective shape rather than instance plus
                    // annotated shapes.
                    shapesToValidateForWarning.add(thingShape.getEffectiveShape());
                    configurableEntitiesToValidate.add(thingShape);
                } else {
                    shapesToValidateForWarning.add(thingShape.getEffectiveShape());
                    configurableEntitiesToValidate.add(thingShape);
                }
            }

            // Each step looks in the imported entities first and falls back to the system. A
            // lookup exception leaves the base null and ends the walk.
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
            // Only the directly owned shapes in the error list are searched here. A property
            // defined only on a base template therefore produces this warning.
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

        // Of all the binding kinds, only unresolved remote event bindings are removed. The others
        // only produce warnings.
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

        // Names are collected first and removed after the loop, so the bindings collection is not
        // modified while its values are being iterated.
        for (String name : invalidRemoteEventBindings) {
            this.getRemoteEventBindings().remove(name);
        }

        // Ensure that alerts are valid
        for (String propertyName : this.getAlertConfigurations().keySet()) {
            AlertDefinitionCollection alerts = this.getAlertConfigurations().get(propertyName);
            // Each alert name is validated. The base type check may also persist data on this
            // template, so validation is not side-effect free.
            for (AlertDefinition alertDefinition : alerts.values()) {
                EntityUtilities.validateAlertName(alertDefinition.getName());
                AlertDefinitionHelper.validateAndPersistBaseType(this, propertyName, alertDefinition);
            }
        }

        // name clashes in directly reachable shapes are checked as errors,
        // those in the inherited shapes as warnings
        ThingShapeUtilities.validateNamesInShape(this.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate,
                shapesToValidateForError, shapesToValidateForWarning);

        // Configuration table names must not clash across this template, its directly implemented
        // shapes and the whole inherited chain.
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
        // Own shapes are added as they are. Package shapes are added only when not already
        // present, so a shape listed in both appears once.
        EntityReferenceCollection allImplementedThingShapes = new EntityReferenceCollection();
        if (_implementedThingShapes != null) {
            for (EntityReference implementedShape : _implementedThingShapes) {
                allImplementedThingShapes.addMember(implementedShape);
            }
        }

        // This may be a package inherited from a base template. If no package resolves, only the
        // template's own shapes are returned.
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
        // Unlike getAllImplementedThingShapes, this reads only the cached package field. It never
        // looks up the package or walks to the base template, so a null cache yields just the
        // template's own shapes.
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
        // Matches by name with the ThingShape relationship type. It also covers shapes supplied by
        // the effective thing package.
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

        // A resolved package is cached only when this template names its own package. An inherited
        // package is fetched from the parent on every call and never cached here. A named package
        // that is not found stays null and is looked up again next time.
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

    // Replaces the cached package. Later getThingPackage calls return it without any lookup.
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
        ThingTemplate baseThingTemplate = null;

        // Returns null when no base name is set. Otherwise it returns whatever the template
        // manager returns for that name.
        if (StringUtilities.isNonEmpty(getBaseThingTemplateName())) {
            baseThingTemplate = ThingTemplateManager.getInstance().getEntityDirect(getBaseThingTemplateName());
        }
        return baseThingTemplate;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public EntityReferenceTypeMap getDependencies() {

        EntityReferenceTypeMap dependencies = this.getInstanceShape().getDependencies();

        // add local bindings
        for (LocalPropertyBinding propertyBinding : getLocalPropertyBindings().values()) {
            // Each local binding makes its source thing a dependency, by name only.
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
        // Only the immediate base template is added, not its ancestors.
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

        EntityReferenceTypeMap implementations = new EntityReferenceTypeMap();
        // Unlike getDirectImplementations, this is transitive. It includes the parent template
        // and, recursively, everything the parent implements.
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
            implementations.addUniqueMember(implementedShape);
        }

        return implementations;
    }

    @Override
    public EntityReferenceTypeMap getDirectImplementations() {
        // Built only from names and references, without loading the base template, so it works
        // even when the base is not available.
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
        // Reports the effective package name, which may be inherited from a base template.
        values.put("thingPackage", new StringPrimitive(getThingPackage().getName()));

        return values;
    }

    @Override
    public InfoTable queryImplementingThings(int numberOfMaxItems, TagCollection tagsToCompare, IFilter filters,
                                             boolean withPermissions) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        // The three query variants differ only in the data flag and the property name lists. This
        // one returns things without property data.
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this),
                this.getEffectivePropertyDefinitionCollection(), numberOfMaxItems, tagsToCompare,
                null, query, false, withPermissions, null, null);
    }

    @Override
    public InfoTable queryImplementingThingsWithNamedData(int numberOfMaxItems, TagCollection tagsToCompare,
                                                          IFilter filters, boolean withPermissions, Collection<String> basicPropertyNames, Collection<String> propertyNames) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        // Returns property data restricted to the given basic and regular property names.
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this),
                this.getEffectivePropertyDefinitionCollection(), numberOfMaxItems, tagsToCompare,
                null, query, true, withPermissions, basicPropertyNames, propertyNames);
    }

    @Override
    public InfoTable queryImplementingThingsWithData(int numberOfMaxItems, TagCollection tagsToCompare,
                                                     IFilter filters, boolean withPermissions) throws Exception {
        Query query = new Query();
        query.setFilters(filters);
        // Returns property data with no name restriction.
        return ThingQueryUtilities.queryImplementingThings(new EntityReference(this),
                this.getEffectivePropertyDefinitionCollection(), numberOfMaxItems, tagsToCompare,
                null, query, true, withPermissions, null, null);
    }
}
