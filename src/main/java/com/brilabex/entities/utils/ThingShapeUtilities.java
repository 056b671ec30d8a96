/*
 * Checks the names that thing shapes declare, fills in source information on shape metadata, finds
 * the packages, templates and things that implement a shape, gathers the entities a shape depends
 * on, runs a shape's lifecycle handlers and merges configuration tables. Name validation passes
 * one shared set of names through every shape checked in a call. Shapes that must fail are checked
 * first, then shapes that only warn, so a name already taken in the first group is only logged
 * when it appears again in the second. Dependency gathering and configuration merging look up
 * entities by name through the managers and skip any name that does not resolve.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLChar;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.flow.Workflow;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.handlers.IThingDisposeHandler;
import com.brilabex.things.handlers.IThingInitializeHandler;
import com.brilabex.things.handlers.IThingUpdateHandler;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.utils.ThrowableBiConsumer;
import com.brilabex.ux.mashups.Mashup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * {@link ThingShapeUtilities} used for ThingShapes.  Utility methods
 * include accessor methods as well as handler method to generate proper behavior for
 * Initialize, Update and Dispose events.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ThingShapeUtilities {
    // Used only by the warning handler in validateNamesInShape.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingShapeUtilities.class);

    // Rejected by validateName in addition to the whitespace, leading digit and XML name checks.
    private static final char[] PROHIBITED_CHARACTERS = new char[]{'.', '&', ':', '\\', '/'};

    // No instances are created inside the class; every member is static.
    private ThingShapeUtilities() {
    }

    // Passes a null warning list, so every name conflict in the given shapes throws.
    public static void validateNamesInShape(String entityName, RelationshipTypes.BrilabexRelationshipTypes type, List<ThingShapeImplementation> shapesToValidateForError) throws Exception {
        validateNamesInShape(entityName, type, shapesToValidateForError, null);
    }

    // A null or empty list skips its pass. Both passes share one names set, and the error shapes
    // are checked before the warning shapes. So a duplicate inside the error shapes throws
    // InvalidRequestException with STATUS_NOT_ACCEPTABLE, while a warning shape that reuses a name
    // from any earlier shape is only logged.
    public static void validateNamesInShape(String entityName, RelationshipTypes.BrilabexRelationshipTypes type, List<ThingShapeImplementation> shapesToValidateForError,
                                            List<ThingShapeImplementation> shapesToValidateForWarning) throws Exception {
        // Properties, services, events and subscriptions share this one namespace across every
        // shape checked in this call.
        Set<String> names = new HashSet<>();
        if (shapesToValidateForError != null && shapesToValidateForError.size() > 0) {
            ThrowableBiConsumer<String, String> handleValidationFailedWithException = new ThrowableBiConsumer<String, String>() {
                @Override
                public void accept(String message, String webMessage) throws Exception {
                    // Stops validation at the first conflict.
                    throw new InvalidRequestException(message, webMessage, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }
            };
            validate(entityName, type, shapesToValidateForError, names, handleValidationFailedWithException);
        }
        if (shapesToValidateForWarning != null && shapesToValidateForWarning.size() > 0) {
            ThrowableBiConsumer<String, String> handleValidationFailedWithWarning = new ThrowableBiConsumer<String, String>() {
                @Override
                public void accept(String message, String webMessage) {
                    // Logs only the detailed message; the web message is dropped and validation
                    // continues.
                    _logger.warn(message);
                }
            };

            validate(entityName, type, shapesToValidateForWarning, names, handleValidationFailedWithWarning);
        }
    }

    // Goes through the shapes in list order, and through the properties, services, events and
    // subscriptions of each shape. For example, a property "temp" in one shape and a service
    // "temp" in a later shape of a Thing named MyThing report "A Name Conflict Has Been Detected
    // With Service temp in Thing MyThing". Format errors raised by validateName always throw, even
    // in the warning pass.
    private static void validate(String entityName, RelationshipTypes.BrilabexRelationshipTypes type, List<ThingShapeImplementation> shapesToValidate, Set<String> names, ThrowableBiConsumer<String, String> handleValidationFailed) throws Exception {
        // The first placeholder is the clashing name; the second is the kind of member, shown to
        // the web caller.
        String webErrorFormatStr = "Name \"%s\" already exists ... you must have a unique name for this %s";
        String errorFormatStr = "A Name Conflict Has Been Detected With %s %s in %s %s";

        for (ThingShapeImplementation thingShape : shapesToValidate) {
            for (String name : thingShape.getPropertyDefinitions().keySet()) {
                // Throws directly, not through handleValidationFailed, so a badly formed name
                // fails even when only warnings are wanted.
                validateName(name);

                if (names.contains(name)) {
                    String message = String.format(errorFormatStr, "Property", name, type.name(), entityName);
                    String webStatusMessage = String.format(webErrorFormatStr, name, "property/field");
                    handleValidationFailed.accept(message, webStatusMessage);
                }
                // The name is added even after a conflict is reported, which only matters in the
                // warning pass, where the handler returns.
                names.add(name);
            }

            for (ServiceDefinition serviceDefinition : thingShape.getServiceDefinitions().values()) {
                String name = serviceDefinition.getName();

                validateName(name);

                if (names.contains(name)) {
                    String message = String.format(errorFormatStr, "Service", name, type.name(), entityName);
                    String webStatusMessage = String.format(webErrorFormatStr, name, "service");
                    handleValidationFailed.accept(message, webStatusMessage);
                }
                names.add(name);

                // The workflow category check runs only when the entity being validated is a
                // ThingTemplate, ThingShape or Thing.
                if (RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate.equals(type)
                    || RelationshipTypes.BrilabexRelationshipTypes.ThingShape.equals(type)
                    || RelationshipTypes.BrilabexRelationshipTypes.Thing.equals(type)) {
                    ServiceImplementation serviceImpl = thingShape.getServiceImplementation(name);
                    // Only services whose implementation handler is named "Workflow" have their
                    // category checked.
                    if (serviceImpl != null && "Workflow".equals(serviceImpl.getHandlerName())) {
                        // Looks up the entity being validated by its type name and entity name; if
                        // it is not found, the category check is skipped.
                        RootEntity rootEntity = BrilaBexEntityManager.getInstance().getEntityByEntityType(type.name(),
                                entityName);
                        // For extension objects we need to skip validation as there is no category.
                        if (rootEntity != null && !rootEntity.isExtensionObject()) {
                            Workflow.validateFlowCategory(serviceDefinition.getCategory());
                        }
                    }
                }
            }

            for (String name : thingShape.getEventDefinitions().keySet()) {

                validateName(name);

                if (names.contains(name)) {
                    String message = String.format(errorFormatStr, "Event", name, type.name(), entityName);
                    String webMessage = String.format(webErrorFormatStr, name, "event");
                    handleValidationFailed.accept(message, webMessage);
                }
                names.add(name);
            }
            // Subscription names are checked only for uniqueness against all the names collected
            // before them.
            for (String name : thingShape.getSubscriptions().keySet()) {
                if (names.contains(name)) { //don't call validateName on subs -- invalid chars are allowed
                    String message = String.format(errorFormatStr, "Subscription", name, type.name(), entityName);
                    String webMessage = String.format(webErrorFormatStr, name, "subscription");
                    handleValidationFailed.accept(message, webMessage);
                }
                names.add(name);
            }
        }
    }

    // Copies the source's name and type onto every service, property and event definition and onto
    // every service implementation, and makes the source the owner of each subscription.
    // isLocalSubscription compares a subscription's source with that owner's name.
    public static void assignSource(ThingShapeInstance metadata, EntityReference source) {
        metadata.getServiceDefinitions().values().forEach(definition -> {
            definition.setSourceName(source.getName());
            definition.setSourceType(source.getType());
        });
        metadata.getPropertyDefinitions().values().forEach(definition -> {
            definition.setSourceName(source.getName());
            definition.setSourceType(source.getType());
        });
        metadata.getEventDefinitions().values().forEach(definition -> {
            definition.setSourceName(source.getName());
            definition.setSourceType(source.getType());
        });
        metadata.getSubscriptions().values().forEach(definition -> definition.setOwner(source));
        metadata.getServiceImplementations().values().forEach(implementation -> {
            implementation.setSourceName(source.getName());
            implementation.setSourceType(source.getType());
        });
    }

    // Scans every entity held by the package manager and casts each one to ThingPackage. A package
    // matches when it implements the shape by name; the reference's type is not compared.
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static EntityReferenceCollection getImplementingThingPackages(EntityReference shapeReference) {
        EntityReferenceCollection entities = new EntityReferenceCollection();
        for (RootEntity entity : ThingPackageManager.getInstance().getEntityCollection().values()) {
            ThingPackage thingPackage = (ThingPackage) entity;
            if (thingPackage.implementsShape(shapeReference.getName())) {
                entities.addMember(thingPackage);
            }
        }
        return entities;
    }

    // Scans every entity held by the template manager, cast to ThingTemplate, and matches by shape
    // name only.
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static EntityReferenceCollection getImplementingThingTemplates(EntityReference shapeReference) {
        EntityReferenceCollection entities = new EntityReferenceCollection();
        for (RootEntity entity : ThingTemplateManager.getInstance().getEntityCollection().values()) {
            ThingTemplate thingTemplate = (ThingTemplate) entity;
            if (thingTemplate.implementsShape(shapeReference.getName())) {
                entities.addMember(thingTemplate);
            }
        }
        return entities;
    }

    // Uses the entity manager's implementation lookup for Thing entities instead of scanning a
    // manager.
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static EntityReferenceCollection getImplementingThings(EntityReference shapeReference) {
        return BrilaBexEntityManager.getInstance().getImplementingEntities(shapeReference,
                RelationshipTypes.BrilabexRelationshipTypes.Thing);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static EntityReferenceCollection getImplementingThings(ThingShape thingShape) {
        return getImplementingThings(new EntityReference(thingShape));
    }

    // Maps each implementing Thing reference to its name, so repeated names collapse into one
    // entry. The caller gets an unmodifiable view of the set.
    @BrilabexExtensionApiMethod(since = {7, 1}) // API method to return the implementing thing names of the ThingShape instead of EntityReferenceCollection
    public static Set<String> getImplementingThingNames(EntityReference thingShapeRef) {
        Set<String> thingNames = BrilaBexEntityManager.getInstance()
                                                       .getImplementingEntities(thingShapeRef,
                                                                                RelationshipTypes.BrilabexRelationshipTypes.Thing)
                                                       .stream()
                                                       .map(ref -> ref.getName())
                                                       .collect(Collectors.toSet());

        // return an immutable collection
        return thingNames != null ? Collections.unmodifiableSet(thingNames) : Collections.emptySet();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static Set<String> getImplementingThingNames(ThingShape thingShape) {
        return getImplementingThingNames(new EntityReference(thingShape));
    }

    @BrilabexExtensionApiMethod(since = {7, 1}) // String overload of above
    public static Set<String> getImplementingThingNames(String thingShapeName) {
        // Builds a reference typed as a ThingShape from the bare name.
        return getImplementingThingNames(new EntityReference(thingShapeName,
                                                             RelationshipTypes.BrilabexRelationshipTypes.ThingShape));
    }

    // Collects the data shapes, thing shapes, templates, things and mashups that the shape refers
    // to. These come from its properties, from each service's result and parameters (through
    // addDataShapeDependencies), from the data shapes of its events and from the source things of
    // its non-local subscriptions. Names that do not resolve to an existing entity are left out
    // without error.
    public static EntityReferenceTypeMap getThingShapeDependencies(ThingShapeImplementation thingShape) {
        EntityReferenceTypeMap dependencies = new EntityReferenceTypeMap();
        for (PropertyDefinition propertyDefinition : thingShape.getPropertyDefinitions().values()) {
            addDataShapeDependencies(dependencies, propertyDefinition);
        }

        for (ServiceDefinition serviceDefinition : thingShape.getServiceDefinitions().values()) {
            // Services with no result type contribute only through their parameters.
            if (serviceDefinition.getResultType() != null) {
                addDataShapeDependencies(dependencies, serviceDefinition.getResultType());
            }

            for (FieldDefinition parameterDefinition : serviceDefinition.getParameters().values()) {
                addDataShapeDependencies(dependencies, parameterDefinition);
            }
        }

        for (EventDefinition eventDefinition : thingShape.getEventDefinitions().values()) {
            // Events with a null or empty data shape name add nothing.
            if (StringUtilities.isNonEmpty(eventDefinition.getDataShapeName())) {
                DataShape eventDataShape = DataShapeManager.getInstance()
                        .getEntityDirect(eventDefinition.getDataShapeName());
                if (eventDataShape != null) {
                    dependencies.addMember(eventDataShape);
                }
            }
        }

        for (Subscription subscription : thingShape.getSubscriptions().values()) {
            // A local subscription listens to its own owner, so it adds no dependency.
            if (isLocalSubscription(subscription)) {
                continue;
            }
            String thingName = subscription.getSource();
            // The subscription source is treated as a Thing name.
            Thing thing = ThingUtilities.findThingDirect(thingName);
            if (thing != null) {
                dependencies.addMember(thing);
            }
        }

        return dependencies;
    }

    // A single field can add several entities. Its declared data shape is checked first, then its
    // default value according to its base type. For example, a THINGNAME field with the aspect
    // thingShape "S" and the default value "T1" adds the shape S and the thing T1. In that case
    // the thingTemplate aspect is not read at all.
    private static void addDataShapeDependencies(EntityReferenceTypeMap dependencies,
                                                 FieldDefinition fieldDefinition) {
        // get Datashape name from field definition
        String fieldDataShape = fieldDefinition.getDataShapeName();

        // look if the datashape exists and add it to the dependencies map
        if (fieldDataShape != null) {
            // Looks up the data shape through the generic entity manager by type; a name with no
            // matching entity is skipped.
            RootEntity dataShape = BrilaBexEntityManager.getInstance()
                    .getEntityByEntityTypeDirect(RelationshipTypes.BrilabexRelationshipTypes.DataShape, fieldDataShape);
            if (dataShape != null) {
                dependencies.addMember(dataShape);
            }
        }

        // get Default Datashape on Datashape Base Type field
        if ((fieldDefinition.getBaseType() == BaseTypes.DATASHAPENAME) && (fieldDefinition.getDefaultValue() != null)) {
            // The string form of the default value is used as the data shape name.
            String dataShapeName = fieldDefinition.getDefaultValue().getStringValue();
            DataShape defaultDataShape = DataShapeManager.getInstance().getEntityDirect(
                    dataShapeName);
            if (defaultDataShape != null) {
                dependencies.addMember(defaultDataShape);
            }
        }

        // get Default Thingshape on Thingshape Base Type field
        if ((fieldDefinition.getBaseType() == BaseTypes.THINGSHAPENAME) && (fieldDefinition.getDefaultValue() != null)) {
            String thingShapeName = fieldDefinition.getDefaultValue().getStringValue();
            ThingShape defaultThingShape = ThingShapeManager.getInstance().getEntityDirect(
                    thingShapeName);
            if (defaultThingShape != null) {
                dependencies.addMember(defaultThingShape);
            }
        }

        //pull default thing entity out of thing name type
        if (fieldDefinition.getBaseType() == BaseTypes.THINGNAME) {
            // The thingShape aspect takes priority; the thingTemplate aspect is read only when
            // thingShape is null.
            String thingShapeName = fieldDefinition.getAspects().getStringAspect("thingShape");
            if (thingShapeName != null) {
                ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(
                        thingShapeName);
                if (thingShape != null) {
                    dependencies.addMember(thingShape);
                }
            } else {
                String thingTemplateName = fieldDefinition.getAspects().getStringAspect("thingTemplate");
                if (thingTemplateName != null) {
                    ThingTemplate thingTemplate = ThingTemplateManager.getInstance()
                            .getEntityDirect(thingTemplateName);
                    if (thingTemplate != null) {
                        dependencies.addMember(thingTemplate);
                    }
                }
            }

            // The default thing is added whichever of the two aspects was found, or when neither
            // was.
            if (fieldDefinition.getDefaultValue() != null) {
                String thingName = fieldDefinition.getDefaultValue().getStringValue();
                Thing defaultThing = ThingUtilities.findThingDirect(thingName);
                if (defaultThing != null) {
                    dependencies.addMember(defaultThing);
                }
            }
        }

        // pull default mashup out of mashupname type
        if ((fieldDefinition.getBaseType() == BaseTypes.MASHUPNAME) && fieldDefinition.getDefaultValue() != null) {
            String mashupName = fieldDefinition.getDefaultValue().getStringValue();
            Mashup defaultMashup = MashupManager.getInstance().getEntityDirect(mashupName);
            if (defaultMashup != null) {
                dependencies.addMember(defaultMashup);
            }
        }
    }

    // Checks run in a fixed order, and the first failure throws InvalidRequestException with
    // STATUS_NOT_ACCEPTABLE: null or empty, any whitespace, leading digit, prohibited character,
    // then XML name rules. For example, "1temp" passes the whitespace check and fails on its
    // leading digit, and "my.prop" fails on the dot. The empty check comes first so that charAt(0)
    // below cannot go out of range.
    public static void validateName(String name) throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("A Valid Name Must Be Provided",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        for (char nameChar : name.toCharArray()) {
            if (Character.isWhitespace(nameChar)) {
                throw new InvalidRequestException(
                        "Whitespace is not permitted in property/service/event/configurationTable names",
                        RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        }
        if (Character.isDigit(name.charAt(0))) {
            throw new InvalidRequestException(
                    "Invalid Name: [" + name + "] - Digits are not permitted at the begining of name",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        for (char invalidChar : PROHIBITED_CHARACTERS) {
            if (name.indexOf(invalidChar) >= 0) {
                throw new InvalidRequestException("Invalid Name: [" + name + "] - Prohibited Character in Name",
                        RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        }
        // Last check; it catches characters that XML names forbid and that the checks above do not
        // list.
        if (!XMLChar.isValidName(name)) {
            throw new InvalidRequestException("Invalid Name: [" + name + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    // Does nothing when the shape has no initialize handler; otherwise it passes the thing and
    // context on.
    public static void handleInitializeThing(ThingShape shape, Thing thing, ContextType contextType) throws Exception {
        IThingInitializeHandler handler = shape.getInitializeHandler();
        if (handler != null) {
            handler.handleInitializeThing(thing, contextType);
        }
    }

    // Does nothing when the shape has no dispose handler.
    public static void handleDisposeThing(ThingShape shape, Thing thing) throws Exception {
        IThingDisposeHandler handler = shape.getDisposeHandler();
        if (handler != null) {
            handler.handleDisposeThing(thing);
        }
    }

    // Does nothing when the shape has no update handler; otherwise it passes both versions of the
    // thing.
    public static void handleUpdateThing(ThingShape shape, Thing existingThing, Thing newThing) throws Exception {
        IThingUpdateHandler handler = shape.getUpdateHandler();
        if (handler != null) {
            handler.handleUpdateThing(existingThing, newThing);
        }
    }

    // Builds the configuration for a thing from its template chain and its implemented shapes. The
    // tables are added root template first, then each descendant, then each shape in list order,
    // so later entries replace earlier ones. For example, with Child based on Base and both
    // defining "Settings", Base's table goes in first and Child's replaces it. An implemented
    // shape that also defines "Settings" replaces Child's.
    public static ConfigurationTableCollection getConfigurationTableDataForInheritance(ThingTemplate parentTemplate,
                                                                                       List<EntityReference> implementedThingShapes) {
        List<ThingTemplate> inheritedThingTemplates = new ArrayList<>();
        // Follows the base links until a template with no base; a null parentTemplate leaves the
        // list empty.
        while (parentTemplate != null) {
            inheritedThingTemplates.add(parentTemplate);
            parentTemplate = parentTemplate.getBaseThingTemplate();
        }
        ConfigurationTableCollection data = new ConfigurationTableCollection();
        if (!inheritedThingTemplates.isEmpty()) {
            //Reverse so child template data overrides base data
            Collections.reverse(inheritedThingTemplates);
            for (ThingTemplate inheritedThingTemplate : inheritedThingTemplates) {
                data.putAll(inheritedThingTemplate.getConfigurationData());
            }
        }
        // A null shape list is allowed, and shapes that cannot be found by entity name are
        // skipped.
        if (implementedThingShapes != null) {
            for (EntityReference shape : implementedThingShapes) {
                ThingShape shapeObj = ThingShapeManager.getInstance().getEntityDirect(
                        shape.getEntityName());
                if (shapeObj != null) {
                    data.putAll(shapeObj.getConfigurationData());
                }
            }
        }
        return data;
    }

    // Returns true when the source is null or empty, or when an owner is set and the source names
    // the owner. Because && binds tighter than ||, the owner check applies only to a non-empty
    // source. For example, owner "PumpA" with source "PumpA" is local, while source "PumpB", or
    // any non-empty source with no owner, is not.
    public static boolean isLocalSubscription(Subscription subscription) {
        return StringUtilities.isNullOrEmpty(subscription.getSource()) || subscription.getOwner() != null
                && StringUtilities.areEquivalent(subscription.getSource(), subscription.getOwner().getEntityName());
    }
}
