/*
 * Records entity-to-entity dependencies found during a scan into an EntityDependencyContext, and
 * maps type descriptors to relationship types. Both add methods resolve the dependent entity by
 * name and type. They first file it in the editable-system-object collection when it is one, then
 * build an EntityDependency for the main or characteristic collection, but only for dependents
 * that isExternalDependentEntity accepts. For main dependencies the container (project, extension
 * package or a placeholder) is resolved before the add. Dependencies with no project, or in the
 * default project, also go to the dangling collection. The context is mutable state shared by
 * every step.
 */
package com.brilabex.entities.scan;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.LogUtilities;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.types.BaseTypes;

import org.json.JSONObject;
import org.slf4j.Logger;

public class ScannerUtilities {
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ScannerUtilities.class);

    /**
     * An editable system object ends up only in the editable collection, because
     * isExternalDependentEntity returns false for it. A non-system entity, or an unresolved name
     * that is not a widget, reaches the main collection. entityName and entityType are not
     * validated here.
     */
    public static void addEntityDependency(String entityName, RelationshipTypes.BrilabexRelationshipTypes entityType, String dependentEntityName, RelationshipTypes.BrilabexRelationshipTypes dependentEntityType, JSONObject whereUsed, EntityDependencyContext entityDependencyContext) throws Exception {
        ArgumentValidator.validateNotNullOrEmpty(dependentEntityName, "Argument [dependentEntityName] cannot be null or empty.");

        ArgumentValidator.validateNotNull(dependentEntityType, "Argument [dependentEntityType] cannot be null.");

        ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

        RootEntity dependentEntity = EntityUtilities.findEntityDirect(dependentEntityName, dependentEntityType);

        // A plain dependency has no characteristic, so an empty name and UNKNOWN are passed.
        addEntityDependencyForEditableSystemObject(dependentEntity, entityName, entityType, dependentEntityName, dependentEntityType, whereUsed, "", WhereUsedCharacteristicType.UNKNOWN, entityDependencyContext);

        // Returns early for system objects, editable system objects and unresolved widgets.
        if (!isExternalDependentEntity(dependentEntity, dependentEntityType)) {
            return;
        }

        try {
            EntityDependency entityDependency = new EntityDependency(entityName, entityType, dependentEntityName, dependentEntityType, whereUsed);

            // An unresolved dependent has no date, so null is stored.
            entityDependency.setDependentEntityLastModifiedDate((dependentEntity == null) ? null : dependentEntity.getLastModifiedDate());

            // Container information must come before the add below. setContainerInformation asks
            // whether an equal dependency is already in the main collection, so that check sees
            // only earlier entries.
            setContainerInformation(dependentEntity, entityDependency, entityDependencyContext);

            entityDependencyContext.addToEntityDependencyCollection(entityDependency);

        } catch (Exception exp) {
            // Failures from the steps above, including a missing extension container, are logged
            // with their message. Callers then receive only this fixed text, without the cause.
            logger.error("Unable to add EntityDependency : " + exp.getMessage());

            throw new Exception("Unable to add EntityDependency.");
        }
    }

    /**
     * Filters exactly as addEntityDependency does. The dependency also records the characteristic
     * name and type and goes to the characteristic collection. It gets neither a last-modified
     * date nor container information.
     */
    public static void addCharacteristicEntityDependency(String entityName, RelationshipTypes.BrilabexRelationshipTypes entityType, String dependentEntityName, RelationshipTypes.BrilabexRelationshipTypes dependentEntityType, JSONObject whereUsed, String characteristicName, WhereUsedCharacteristicType characteristicType, EntityDependencyContext entityDependencyContext) throws Exception {
        ArgumentValidator.validateNotNullOrEmpty(dependentEntityName, "Argument [dependentEntityName] cannot be null or empty.");

        ArgumentValidator.validateNotNull(dependentEntityType, "Argument [dependentEntityType] cannot be null.");

        ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

        RootEntity dependentEntity = EntityUtilities.findEntityDirect(dependentEntityName, dependentEntityType);

        addEntityDependencyForEditableSystemObject(dependentEntity, entityName, entityType, dependentEntityName, dependentEntityType, whereUsed, characteristicName, characteristicType, entityDependencyContext);

        if (!isExternalDependentEntity(dependentEntity, dependentEntityType)) {
            return;
        }

        try {
            EntityDependency entityDependency = new EntityDependency(entityName, entityType, dependentEntityName, dependentEntityType, whereUsed, characteristicName, characteristicType);

            entityDependencyContext.addToCharacteristicEntityDependencyCollection(entityDependency);

        } catch (Exception exp) {
            logger.error("Unable to add CharacteristicEntityDependency : {} ", exp.getMessage(), exp);

            throw new Exception("Unable to add CharacteristicEntityDependency.");
        }

    }

    /**
     * Unresolved Widget or Widgets types return false, so missing widgets are not recorded. Any
     * other unresolved name returns true and is later marked "Not found". A resolved entity counts
     * as external only when it is neither a system object nor an editable system object.
     */
    private static boolean isExternalDependentEntity(RootEntity dependentEntity, RelationshipTypes.BrilabexRelationshipTypes dependentEntityType) {
        if ((dependentEntityType.equals(RelationshipTypes.BrilabexRelationshipTypes.Widget)) || (dependentEntityType.equals(RelationshipTypes.BrilabexRelationshipTypes.Widgets))) {
            if (dependentEntity == null) {
                return false;
            }
        }

        // && binds tighter than ||, so this reads as null OR (not system AND not editable system).
        if (dependentEntity == null || !dependentEntity.isSystemObject() && !dependentEntity.isEditableSystemObject()) {
            return true;
        }

        return false;
    }

    /**
     * Both add methods call this before the external check. An editable system object is therefore
     * recorded here even though the main path then returns early. Unresolved entities are ignored.
     */
    private static void addEntityDependencyForEditableSystemObject(RootEntity dependentEntity, String entityName, RelationshipTypes.BrilabexRelationshipTypes entityType, String dependentEntityName, RelationshipTypes.BrilabexRelationshipTypes dependentEntityType, JSONObject whereUsed, String characteristicName, WhereUsedCharacteristicType characteristicType, EntityDependencyContext entityDependencyContext) throws Exception {
        try {
            if ((dependentEntity != null) && dependentEntity.isEditableSystemObject()) {
                EntityDependency entityDependency = new EntityDependency(entityName, entityType, dependentEntityName, dependentEntityType, whereUsed, characteristicName, characteristicType);

                entityDependencyContext.addToEditableSystemObjectEntityDependencyCollection(entityDependency);
            }

        } catch (Exception exp) {
            logger.error("Unable to add entity dependency to editableSystemObjectEntityDependencyCollection : {} ", exp.getMessage(), exp);

            throw new Exception("Unable to add entity dependency to editableSystemObjectEntityDependencyCollection.");
        }
    }

    /**
     * An unresolved dependent gets "Not found". A project name that does not resolve gets "Invalid
     * Container" and skips the dangling check. An extension object whose project is absent or
     * unfinished takes its extension package as container. Otherwise the container is the project,
     * or "None" when the dependent has an empty project name.
     */
    private static void setContainerInformation(RootEntity dependentEntity, EntityDependency entityDependency, EntityDependencyContext entityDependencyContext) throws Exception {
        if (dependentEntity == null) {
            setContainer(entityDependency, "Not found", RelationshipTypes.BrilabexRelationshipTypes.Unknown, "", "");
        } else {
            Project projectEntity = null;

            String projectName = dependentEntity.getProjectName();

            boolean finishedProject = false;

            if (StringUtilities.isNonEmpty(projectName)) {
                projectEntity = (Project) EntityUtilities.findEntityDirect(dependentEntity.getProjectName(), RelationshipTypes.BrilabexRelationshipTypes.Project);

                if (projectEntity == null) {
                    setContainer(entityDependency, "Invalid Container", RelationshipTypes.BrilabexRelationshipTypes.Unknown, "", "");
                    return;
                }

                // Example: a PACKAGED project with SC enabled is not finished, so its state
                // becomes "In Progress"; with SC disabled it is "Released".
                finishedProject = ((projectEntity.getState() == Project.ProjectState.PUBLISHED) || ((projectEntity.getState() == Project.ProjectState.PACKAGED) && (!entityDependencyContext.isSCEnabled())));
            }

            boolean extension = dependentEntity.isExtensionObject() || dependentEntity.isEditableExtensionObject();

            // Extension objects in a finished project fall through to the project branch.
            if (extension && !finishedProject) {
                handleLegacyExtensionContainer(dependentEntity, entityDependency);
            } else {
                if (projectEntity != null) {
                    setContainer(entityDependency, projectEntity.getName(), RelationshipTypes.BrilabexRelationshipTypes.Project, (projectEntity.getEntityVersion() == null) ? "" : projectEntity.getEntityVersion().getVersion(), finishedProject ? "Released" : "In Progress");
                } else {
                    setContainer(entityDependency, "None", RelationshipTypes.BrilabexRelationshipTypes.Unknown, "", "");
                }

                // Dangling means no project or the default project. The dependency is skipped if
                // an equal one is already in the main collection.
                if (isDangingDependency(projectEntity) && !entityDependencyContext.containsInEntityDependencyCollection(entityDependency)) {
                    entityDependencyContext.addToDanglingDependencyCollection(entityDependency);
                }
            }
        }
    }

    private static boolean isDangingDependency(Project projectEntity) {
        return (projectEntity == null) || Project.isPTCDefaultProject(projectEntity.getName());
    }

    /**
     * Throws when no extension package contains the entity; the state is always "Extension
     * Released".
     */
    private static void handleLegacyExtensionContainer(RootEntity dependentEntity, EntityDependency entityDependency) throws Exception {
        final ExtensionPackage container = ScannerUtilities.findExtensionMembership(dependentEntity);

        if (container == null) {
            throw new Exception("Failed to find containing Extension for extension entity " + dependentEntity.getName());
        }

        final String containerName = container.getName();
        final RelationshipTypes.BrilabexRelationshipTypes containerType = container.getEntityType();
        final String containerVersion = container.getPackageVersion().getVersion();

        setContainer(entityDependency, containerName, containerType, containerVersion, "Extension Released");
    }

    /**
     * Scans every entry of ExtensionPackageManager's collection, casting each to ExtensionPackage.
     * Returns the first package that is the entity or lists it among its extension entities, or
     * null if none does. When several match, the iteration order of that collection decides.
     */
    public static ExtensionPackage findExtensionMembership(RootEntity entity) {
        final ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        return manager.getEntityCollection().values()
                .stream()
                .map(root -> (ExtensionPackage) root)
                .filter(extensionPackage -> extensionIsOrContains(extensionPackage, entity))
                .findFirst().orElse(null);
    }

    public static boolean extensionIsOrContains(ExtensionPackage extensionPackage, RootEntity entity) {
        if (extensionPackage.equals(entity)) {
            return true;
        }
        return extensionContains(extensionPackage, entity);
    }

    public static boolean extensionContains(ExtensionPackage extensionPackage, RootEntity entity) {
        if (extensionPackage == null) {
            return false;
        }
        for (RootEntity extensionEntity : extensionPackage.getExtensionEntities()) {
            if (extensionEntity.equals(entity)) {
                return true;
            }
        }
        return false;
    }

    private static void setContainer(EntityDependency entityDependency, String containerName, RelationshipTypes.BrilabexRelationshipTypes containerType, String containerVersion, String containerState) {
        entityDependency.setContainer(containerName, containerType);

        entityDependency.setContainerVersion(containerVersion);

        entityDependency.setContainerState(containerState);
    }

    /**
     * Every "Dynamic" substring is removed before the lookup, so "DynamicX" and "X" resolve alike.
     * valueOf matches names exactly, case included. An unknown name is logged and rethrown,
     * showing the stripped string.
     */
    public static RelationshipTypes.BrilabexRelationshipTypes getEntityTypeFromEntityCollectionString(String entityCollectionString) throws Exception {
        RelationshipTypes.BrilabexRelationshipTypes entityType;

        ArgumentValidator.validateNotNullOrEmpty(entityCollectionString, "Argument [entityCollectionTypeString] cannot be null or empty.");

        entityCollectionString = entityCollectionString.replace("Dynamic", "");

        try {
            entityType = RelationshipTypes.BrilabexEntityTypes.valueOf(entityCollectionString).getRelationshipType();

        } catch (Exception exp) {
            logger.error("entityCollectionTypeString - Unknown EntityCollection [" + entityCollectionString + "]");

            throw new Exception("Unknown EntityCollection [" + entityCollectionString + "]");
        }

        return entityType;
    }

    /**
     * For example, THINGNAME maps to Thing and IMAGELINK to MediaEntity. Any base type absent from
     * the switch returns Unknown rather than throwing.
     */
    public static RelationshipTypes.BrilabexRelationshipTypes getEntityTypeFromBaseTypes(BaseTypes baseTypes) {
        ArgumentValidator.validateNotNull(baseTypes, "Argument [baseTypes] cannot be null.");

        RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;

        switch (baseTypes) {
            case DATASHAPENAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.DataShape;
                break;

            case THINGSHAPENAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.ThingShape;
                break;

            case THINGTEMPLATENAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;
                break;

            case USERNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.User;
                break;

            case GROUPNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.Group;
                break;

            case MENUNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.Menu;
                break;

            case THINGNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.Thing;
                break;

            case STYLETHEMENAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.StyleTheme;
                break;

            case NOTIFICATIONCONTENTNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.NotificationContent;
                break;

            case NOTIFICATIONDEFINITIONNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinition;
                break;

            case MASHUPNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.Mashup;
                break;

            case DASHBOARDNAME:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.Dashboard;
                break;
            case IMAGELINK:
                dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes.MediaEntity;
                break;
        }

        return dependentEntityType;
    }
}
