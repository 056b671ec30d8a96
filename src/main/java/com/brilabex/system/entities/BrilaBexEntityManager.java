/*
 * Keeps one process-wide registry of the entity managers and the in-memory caches that link their
 * entities. The constructor registers each manager under several keys and in an ordered list, and
 * that list drives bulk initialization and name searches. Lookup methods pick a manager from one
 * of the maps and ask it for the entity, turning a missing manager or a thrown exception into
 * null. Relationship methods keep paired caches for dependencies and project membership and a
 * bidirectional cache for implementations, rebuilding each entity's links by removing old ones
 * before adding current ones.
 */
package com.brilabex.system.entities;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceBidiCache;
import com.brilabex.entities.collections.EntityReferenceCache;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.authentication.AuthenticatorManager;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DashboardManager;
import com.brilabex.system.managers.DataAnalysisDefinitionManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.LogManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.NotificationContentManager;
import com.brilabex.system.managers.NotificationDefinitionManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.ScriptFunctionLibraryManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.StyleThemeManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.managers.WidgetManager;
import com.brilabex.thinggroups.ThingGroupManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class BrilaBexEntityManager {
    /**
     * Name of the data shape for the name/count tables built by getAllEntityCounts and
     * getEntityCount; getEntityTypeCounts passes the same text as a literal.
     */
    private static final String DATASHAPE_ENTITY_COUNT = "EntityCount";
    /**
     * Data shape for getEntityUsageCounts, whose rows carry name, count, systemCount,
     * applicationCount and maxCount columns.
     */
    private static final String DATASHAPE_ENTITY_USAGE_COUNT = "EntityUsageCount";

    /**
     * Managers in the order the bulk initializers and the name searches visit them;
     * getOrderedManagers hands out this same list, so a caller that changes it changes that order.
     */
    private ArrayList<BaseManager> alManagers = new ArrayList<BaseManager>();
    /**
     * Managers keyed by the name of a BrilabexRelationshipTypes constant. The collection-name
     * lookups and the count methods read it, and typeCrossReference values are looked up here.
     */
    private HashMap<String, BaseManager> entityManagers = new HashMap<String, BaseManager>();

    // Managers keyed by entity type and by brilabex entity type
    private HashMap<BrilabexRelationshipTypes, BaseManager> entityManagersByType = new HashMap<BrilabexRelationshipTypes, BaseManager>();
    /**
     * Keyed by the BrilabexEntityTypes constant whose name equals the manager's collection type
     * name, filled in the constructor through valueOf.
     */
    private HashMap<BrilabexEntityTypes, BaseManager> entityManagersByBrilabexEntityType = new HashMap<BrilabexEntityTypes, BaseManager>();

    // Maps an entity type name to its collection type name
    private HashMap<String, String> typeCrossReference = new HashMap<String, String>();

    /**
     * Reverse side of the dependency model: the key is an entity that is depended on, and the
     * members are the entities depending on it.
     */
    private EntityReferenceCache _dependencyRelationships = new EntityReferenceCache();
    /**
     * Forward side of the dependency model: the key is an entity and the members are what it
     * depends on. It is changed together with _dependencyRelationships so that each edge is in
     * both caches.
     */
    private EntityReferenceCache _dependencies = new EntityReferenceCache();
    /**
     * The key is an entity and the members are its direct implementations as read from the entity;
     * getImplementationRelationships exposes inverse() of this same cache.
     */
    private EntityReferenceBidiCache _implementations = new EntityReferenceBidiCache();
    /**
     * The key is a project reference and the members are the entities assigned to that project;
     * getEntityTypeCounts reads a project's members from here.
     */
    private EntityReferenceCache _projectRelationships = new EntityReferenceCache();
    /**
     * The key is an entity and the member is the project reference it belongs to; it is paired
     * with _projectRelationships in the same way as the dependency caches.
     */
    private EntityReferenceCache _projectMembers = new EntityReferenceCache();

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance, so a
     * thread that sees a non-null value also sees the populated maps.
     */
    private static volatile BrilaBexEntityManager singleton = null;

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * threads that both saw null from building two instances.
     */
    public static BrilaBexEntityManager getInstance() {
        if (singleton == null) {
            synchronized (BrilaBexEntityManager.class) {
                if (singleton == null) {
                    singleton = new BrilaBexEntityManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Registers each manager by calling its own getInstance, so all of them must be obtainable
     * when this runs. The maps below are derived only from entityManagers, so a manager left out
     * here is absent from them too.
     */
    private BrilaBexEntityManager() {
        entityManagers.put(BrilabexRelationshipTypes.Subsystems.name(), SubsystemManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.ModelTags.name(), ModelTagManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.DataTags.name(), DataTagManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Groups.name(), GroupManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Users.name(), UserManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Organizations.name(), OrganizationManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.DirectoryServices.name(), DirectoryServiceManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Logs.name(), LogManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.DataShapes.name(), DataShapeManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.ThingPackages.name(), ThingPackageManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.ScriptFunctionLibraries.name(),
                ScriptFunctionLibraryManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.ThingShapes.name(), ThingShapeManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.ThingTemplates.name(), ThingTemplateManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.ApplicationKeys.name(), ApplicationKeyManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Dashboards.name(), DashboardManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.LocalizationTables.name(),
                LocalizationTableManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Widgets.name(), WidgetManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.StyleDefinitions.name(), StyleDefinitionManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.StyleThemes.name(), StyleThemeManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.StateDefinitions.name(), StateDefinitionManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Mashups.name(), MashupManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Menus.name(), MenuManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.MediaEntities.name(), MediaEntityManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Resources.name(), ResourceManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Things.name(), ThingManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Networks.name(), NetworkManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.ExtensionPackages.name(), ExtensionPackageManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.Authenticators.name(), AuthenticatorManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.PersistenceProviders.name(),
                PersistenceProviderManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.PersistenceProviderPackages.name(),
                PersistenceProviderPackageManager.getInstance());

        entityManagers.put(BrilabexRelationshipTypes.Projects.name(), ProjectManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.NotificationDefinitions.name(), NotificationDefinitionManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.NotificationContents.name(), NotificationContentManager.getInstance());
        entityManagers.put(BrilabexRelationshipTypes.DataAnalysisDefinitions.name(), DataAnalysisDefinitionManager.getInstance());

        entityManagers.put(BrilabexRelationshipTypes.ThingGroups.name(), ThingGroupManager.getInstance());

        // Keys come from each manager's getEntityType; if two managers reported the same type, the
        // one visited later in HashMap iteration would be kept.
        for (BaseManager manager : entityManagers.values()) {
            entityManagersByType.put(manager.getEntityType(), manager);
        }

        for (BaseManager manager : entityManagers.values()) {
            // valueOf throws IllegalArgumentException when a collection type name has no
            // BrilabexEntityTypes constant of the same name, which fails construction and so
            // getInstance.
            entityManagersByBrilabexEntityType
                    .put(BrilabexEntityTypes.valueOf(manager.getCollectionType().name()), manager);
        }

        // Maps an entity-type name to a collection-type name. With a manager whose entity type is
        // Thing and whose collection type is Things, "Thing" maps to "Things" and the string
        // lookups then call entityManagers.get("Things"). That second step finds the manager only
        // when its collection type name equals the key it was registered under above.
        for (String managerName : entityManagers.keySet()) {
            BaseManager manager = entityManagers.get(managerName);
            typeCrossReference.put(manager.getEntityType().name(), manager.getCollectionType().name());
        }

        // Managers in startup order
        alManagers.add(ModelTagManager.getInstance());
        // The same managers as in entityManagers, each added once. Position here is what later
        // loops follow, and getEntityByName returns the match from the earliest manager.
        alManagers.add(DataTagManager.getInstance());
        alManagers.add(GroupManager.getInstance());
        alManagers.add(UserManager.getInstance());
        alManagers.add(OrganizationManager.getInstance());
        alManagers.add(LogManager.getInstance());
        alManagers.add(DataShapeManager.getInstance());
        alManagers.add(ThingShapeManager.getInstance());
        alManagers.add(ThingPackageManager.getInstance());
        alManagers.add(ThingTemplateManager.getInstance());
        alManagers.add(ApplicationKeyManager.getInstance());
        alManagers.add(DashboardManager.getInstance());
        alManagers.add(LocalizationTableManager.getInstance());
        alManagers.add(StateDefinitionManager.getInstance());
        alManagers.add(StyleDefinitionManager.getInstance());
        alManagers.add(StyleThemeManager.getInstance());
        alManagers.add(WidgetManager.getInstance());
        alManagers.add(MashupManager.getInstance());
        alManagers.add(MenuManager.getInstance());
        alManagers.add(MediaEntityManager.getInstance());
        alManagers.add(ProjectManager.getInstance());
        alManagers.add(NetworkManager.getInstance());
        alManagers.add(ExtensionPackageManager.getInstance());
        alManagers.add(AuthenticatorManager.getInstance());
        alManagers.add(PersistenceProviderPackageManager.getInstance());
        alManagers.add(PersistenceProviderManager.getInstance());
        alManagers.add(DirectoryServiceManager.getInstance());
        alManagers.add(ResourceManager.getInstance());
        alManagers.add(ScriptFunctionLibraryManager.getInstance());
        alManagers.add(ThingGroupManager.getInstance());

        // Subsystems are initialized before things
        alManagers.add(SubsystemManager.getInstance());
        alManagers.add(ThingManager.getInstance());

        // Notification and data-analysis managers come after ThingManager, so every loop over this
        // list reaches them after things.
        alManagers.add(NotificationContentManager.getInstance());
        alManagers.add(NotificationDefinitionManager.getInstance());
        alManagers.add(DataAnalysisDefinitionManager.getInstance());
    }

    // Initializes all collections in manager order

    public void initializeCollections(boolean migratePrePPBPasswords) {
        // The flag is passed unchanged to each manager; an exception from one manager ends the
        // loop and leaves the managers after it uninitialized.
        for (BaseManager manager : alManagers) {
            manager.initializeCollection(migratePrePPBPasswords);
        }
    }

    /**
     * Walks the same ordered list through getOrderedManagers and sets each manager up with an
     * empty collection instead of loading one.
     */
    public void initializeEmptyCollections() {
        for (BaseManager manager : getOrderedManagers()) {
            manager.initializeEmptyCollection();
        }
    }

    /**
     * Uses the same order as initializeCollections, but reloads a manager only when it reports
     * isCollectionReinitializationRequired, so the others keep their current contents.
     */
    public void reInitializeCollections(boolean migratePrePPBPasswords) {
        for (BaseManager manager : getOrderedManagers()) {
            // Only managers that require it are reinitialized
            if (manager.isCollectionReinitializationRequired()) {
                manager.initializeCollection(migratePrePPBPasswords);
            }
        }
    }

    // Initializes the system entity count of each manager
    public void initializeSystemEntitiesCount() {
        // Visits managers in startup order and lets each compute its own system entity count.
        for (BaseManager manager : alManagers) {
            manager.initializeSystemEntitiesCount();
        }
    }

    /**
     * Removes one entity's links from a forward/reverse pair. For entity A with members[A] = {B,
     * C}, A is removed from relationships[B] and relationships[C], and then members[A] is cleared.
     * The forward set must be read before it is cleared, or the reverse entries could no longer be
     * found and would stay behind.
     */
    private void removeCollectionRelationships(EntityReferenceCache members,
                                               EntityReferenceCache relationships,
                                               EntityReference entityReference) {
        // Get the entities this entity is related to
        EntityReferenceCollection dependencies = members.getEntityReferenceCollection(entityReference);

        // Now we have our relations and need to remove ourselves from them
        for (EntityReference reference : dependencies) {
            // Only references listed for this entity in members are visited, so a reverse entry
            // with no matching forward entry is left untouched.
            relationships.removeMember(reference, entityReference);
        }

        // Drop all members recorded for this entity
        members.removeAllMembers(entityReference);
    }

    // Most of this class manages the relationship cache which holds
    // relationships between entities.
    public EntityReferenceCache getDependencyRelationships() {
        // Returns the live cache rather than a copy, so callers read and may change the reverse
        // dependency side directly.
        return _dependencyRelationships;
    }

    /**
     * Private, so outside code reaches the forward dependency side only through the methods below,
     * which update it together with the reverse side.
     */
    private EntityReferenceCache getDependencies() {
        return _dependencies;
    }

    /**
     * Returns inverse() of the same cache that getImplementations returns; getImplementingEntities
     * queries it by the implemented entity.
     */
    public EntityReferenceBidiCache getImplementationRelationships() {
        return _implementations.inverse();
    }

    /**
     * The forward side, keyed by the implementing entity as filled in
     * initializeImplementationRelationshipsForEntity.
     */
    public EntityReferenceBidiCache getImplementations() {
        return _implementations;
    }

    public EntityReferenceCache getProjectRelationships() {
        return _projectRelationships;
    }

    /**
     * Forward project side, keyed by entity; it is written together with _projectRelationships in
     * initializeProjectRelationshipsForEntity.
     */
    public EntityReferenceCache getProjectMembers() {
        return _projectMembers;
    }

    // The following methods manage the dependency model which describes how
    // entities interact.

    public void removeDependencyRelationshipsForEntity(EntityReference entityReference) {
        // Drops each edge from this entity to what it depends on, in both caches. Edges where
        // other entities depend on this one are stored under those entities in
        // _dependencyRelationships and stay in place.
        removeCollectionRelationships(getDependencies(), getDependencyRelationships(), entityReference);
    }

    /**
     * Rebuilds one entity's dependency edges from its current getDependencies() contents, removing
     * the old edges first so that a dependency it no longer has disappears. If X depended on Y and
     * now depends on Z, the removal takes X out of Y's entry, and the loop then records Z to X in
     * the reverse cache and X to Z in the forward cache.
     */
    public void initializeDependencyRelationshipsForEntity(RootEntity rootEntity) {
        EntityReference entityReference = new EntityReference(rootEntity);

        // This 1 line evicts the dependencies for the entity from the cache
        removeCollectionRelationships(getDependencies(), getDependencyRelationships(), entityReference);

        // Now that we removed them, grab them out of the entity and start again
        EntityReferenceCollection entityCollection = rootEntity.getDependencies().getEntityCollection();

        for (EntityReference dependencyReference : entityCollection) {
            // Both caches receive the edge in the same step, which keeps the pair symmetric as
            // removeCollectionRelationships requires.
            getDependencyRelationships().addMember(dependencyReference, entityReference);
            getDependencies().addMember(entityReference, dependencyReference);
        }
    }

    public void initializeEntitiesRelationships() {
        // Covers every entity of each manager in startup order and rebuilds its dependency,
        // implementation and project links, using ContextType.NONE for the project step.
        alManagers.stream()
                .map(manager -> manager.getEntityCollection().values())
                .flatMap(collection -> collection.stream())
                .forEach(entity -> {
                    initializeDependencyRelationshipsForEntity(entity);
                    initializeImplementationRelationshipsForEntity(entity);
                    initializeProjectRelationshipsForEntity(entity, ContextType.NONE);
                });
    }

    public void initializeDependencyRelationships() {
        // Rebuilds only the dependency model for each entity; the implementation and project
        // caches are left as they are.
        alManagers.stream()
                .map(manager -> manager.getEntityCollection().values())
                .flatMap(collection -> collection.stream())
                .forEach(entity -> initializeDependencyRelationshipsForEntity(entity));
    }


    // Implements relationships are maintained in a bidirectional implements
    // map built from each entity's direct implementations.
    public void removeImplementationRelationshipsForEntity(EntityReference entityReference) {
        // Clears the entity's entry in the bidirectional cache; unlike the dependency and project
        // removals, no forward list is walked here.
        _implementations.removeAllMembers(entityReference);
    }

    public void initializeImplementationRelationshipsForEntity(RootEntity rootEntity) {
        // Remove the matching implementations from the cache
        EntityReference entityReference = new EntityReference(rootEntity);

        // Removing first drops implementations the entity no longer declares; addMembers then
        // stores its current direct implementations.
        _implementations.removeAllMembers(entityReference);

        // Add the direct implementations for this entity
        _implementations.addMembers(entityReference,
                                    rootEntity.getDirectImplementations().getEntityCollection());

    }

    /**
     * Rebuilds only implementation links, visiting the entities of each manager in startup order.
     */
    public void initializeImplementationRelationships() {
        alManagers.stream()
                .map(manager -> manager.getEntityCollection().values())
                .flatMap(collection -> collection.stream())
                .forEach(entity -> initializeImplementationRelationshipsForEntity(entity));
    }

    // These methods manage project relationships and the graph used for
    // tracking project membership

    public void removeProjectRelationshipsForEntity(EntityReference entityReference) {
        // Drops the entity's project link from both project caches. The project keeps its entry in
        // _projectRelationships but no longer lists this entity.
        removeCollectionRelationships(getProjectMembers(), getProjectRelationships(), entityReference);
    }

    public void initializeProjectRelationshipsForEntity(RootEntity rootEntity, ContextType contextType) {
        EntityReference entityReference = new EntityReference(rootEntity);
        // The removal runs on every call, so an entity whose project name was cleared, or whose
        // project fails the check below, ends up with no project link.
        removeProjectRelationshipsForEntity(entityReference);

        // An empty project name means no link is added.
        if (StringUtilities.isNonEmpty(rootEntity.getProjectName())) {
            // The project must be known to ProjectManager unless the context reports a secondary
            // operation, in which case the link is recorded even for a project name ProjectManager
            // does not have.
            if (ProjectManager.getInstance().hasEntity(rootEntity.getProjectName())
                    || contextType.isSecondaryOperation()) {
                // The project is referenced by name with type Project. getEntityTypeCounts later
                // looks up this key through project.getEntityReference(), so the two must compare
                // equal for the counts to find any members.
                EntityReference projectReference = new EntityReference(rootEntity.getProjectName(),
                        BrilabexRelationshipTypes.Project);
                getProjectRelationships().addMember(projectReference, entityReference);
                getProjectMembers().addMember(entityReference, projectReference);
            }
        }
    }

    /**
     * Rebuilds project membership for every entity of each manager in startup order, using
     * ContextType.NONE each time.
     */
    public void initializeProjectRelationships() {
        alManagers.stream()
                .map(manager -> manager.getEntityCollection().values())
                .flatMap(Collection::stream)
                .forEach(rootEntity -> initializeProjectRelationshipsForEntity(rootEntity, ContextType.NONE));
    }

    // Method that basically returns an arraylist of all entity managers in the
    // order that they should be started
    public ArrayList<BaseManager> getOrderedManagers() {
        // Returns the list field itself; its order is the one used by initialization and by
        // getEntityByName and getEntityByNameDirect.
        return alManagers;
    }

    public HashMap<String, BaseManager> getEntityManagers() {
        // Returns the live map rather than a copy; its iteration order follows HashMap, not
        // startup order.
        return entityManagers;
    }

    /**
     * The name is the registration key, a BrilabexRelationshipTypes constant name; an unknown name
     * returns null.
     */
    public BaseManager getEntityManagerByEntityCollectionName(String name) {
        return entityManagers.get(name);
    }

    /**
     * Returns null when no manager's collection type name matched this constant.
     */
    public BaseManager getEntityManagerByBrilabexEntityType(BrilabexEntityTypes type) {
        return entityManagersByBrilabexEntityType.get(type);
    }

    // Get manager by EntityCollectionType
    public BaseManager getEntityManagerByEntityCollectionType(BrilabexRelationshipTypes type) {
        // Performs the same lookup as getEntityManagerByEntityCollectionName, using the constant's
        // name.
        return entityManagers.get(type.name());
    }

    // Get entity manager by the brilabex entity type
    public BaseManager getEntityManagerByEntityType(BrilabexRelationshipTypes type) {
        // Keyed by the manager's entity type, not its collection type, so a collection constant
        // returns null unless some manager reports it as its entity type.
        return entityManagersByType.get(type);
    }

    public BaseManager getEntityManagerByEntityType(String name) {
        // Works in two steps: the entity-type name gives a collection name through
        // typeCrossReference, and that name gives the manager. An unknown type name stops at the
        // first step with null.
        String collectionName = typeCrossReference.get(name);

        if (collectionName == null) {
            return null;
        }

        return entityManagers.get(collectionName);
    }

    /**
     * Searches managers in startup order and returns the first non-null entity, so when two
     * collections hold the same name the earlier manager wins. For example, a ModelTag is returned
     * ahead of a Thing of the same name because ModelTagManager comes first in the list.
     */
    public RootEntity getEntityByName(String name) {
        // Try each manager in order and return the first match
        for (BaseManager manager : getOrderedManagers()) {
            try {
                // A null result or an exception from one manager moves the search on to the next;
                // null comes back only when no manager finds the name.
                RootEntity entity = manager.getEntity(name);

                if (entity == null) {
                    continue;
                }

                return entity;
            } catch (Exception e) {
                // Ignore the exception, this indicates entity not found.
            }

        }

        // Return null if no manager could resolve the entity

        return null;
    }

    /**
     * The reference's type goes to the BrilabexRelationshipTypes overload, so it is matched
     * against the managers' entity types.
     */
    public RootEntity getEntityByReference(EntityReference reference) {
        return getEntityByEntityType(reference.getType(), reference.getName());
    }

    /**
     * Returns null for a type that no manager registered as its entity type, and also when that
     * manager returns null or throws.
     */
    public RootEntity getEntityByEntityType(BrilabexRelationshipTypes type, String name) {
        RootEntity entity = null;

        BaseManager manager = entityManagersByType.get(type);

        if (manager != null) {
            try {
                // Try to resolve the entity
                entity = manager.getEntity(name);
            } catch (Exception e) {
                // Ignore exception, this indicates entity was not found.
            }
        }

        // Return null if not found (otherwise, entity)

        return entity;
    }

    /**
     * Resolves the manager through typeCrossReference and then entityManagers, the same two steps
     * as getEntityManagerByEntityType(String); an exception from the manager counts as not found.
     */
    public RootEntity getEntityByEntityType(String type, String name) {
        RootEntity entity = null;

        String collectionName = typeCrossReference.get(type);

        if (collectionName == null) {
            return null;
        }

        BaseManager manager = entityManagers.get(collectionName);

        if (manager != null) {
            try {
                // Try to resolve the entity via this manager
                entity = manager.getEntity(name);
            } catch (Exception e) {
                // Ignore exception, this indicates entity was not found.
            }
        }

        // Same return null process
        return entity;
    }

    /**
     * Here type is the collection name used as the entityManagers key, not an entity-type name.
     */
    public RootEntity getEntityByEntityCollectionType(String type, String name) {
        RootEntity entity = null;

        BaseManager manager = entityManagers.get(type);

        if (manager != null) {
            try {
                // Try to resolve the entity
                entity = manager.getEntity(name);
            } catch (Exception e) {
                // Ignore exception, this indicates entity was not found.
            }
        }

        // Return null if not found (otherwise, entity)

        return entity;
    }

    /**
     * Resolves through the map built from collection type names with valueOf; a constant with no
     * registered manager yields null.
     */
    public RootEntity getEntityByBrilabexEntityType(BrilabexEntityTypes type,
                                                     String name) {
        RootEntity entity = null;

        BaseManager manager = entityManagersByBrilabexEntityType.get(type);

        if (manager != null) {
            try {
                // Try to resolve the entity
                entity = manager.getEntity(name);
            } catch (Exception e) {
                // Ignore exception, this indicates entity was not found.
            }
        }

        // Return null if not found (otherwise, entity)

        return entity;
    }

    // Resolves through each manager's direct lookup
    public RootEntity getEntityByNameDirect(String name) {
        // Performs the same first-match search in startup order as getEntityByName, but through
        // each manager's getEntityDirect; a null result or an exception moves on to the next
        // manager.
        for (BaseManager manager : getOrderedManagers()) {
            try {
                RootEntity entity = manager.getEntityDirect(name);

                if (entity == null) {
                    continue;
                }

                return entity;
            } catch (Exception e) {
                // Ignore the exception, thrown when the entity is not found.
            }

        }

        return null;
    }

    /**
     * Direct counterpart of getEntityByEntityType, with the same choice of manager and the same
     * null-on-failure rule.
     */
    public RootEntity getEntityByEntityTypeDirect(BrilabexRelationshipTypes type,
                                                  String name) {
        RootEntity entity = null;

        BaseManager manager = entityManagersByType.get(type);

        if (manager != null) {
            try {
                entity = manager.getEntityDirect(name);
            } catch (Exception e) {
                // Ignore exception, this indicates entity was not found.
            }
        }

        return entity;
    }

    /**
     * Direct counterpart of the string overload: entity-type name to collection name to manager,
     * then getEntityDirect.
     */
    public RootEntity getEntityByEntityTypeDirect(String type, String name) {
        RootEntity entity = null;

        String collectionName = typeCrossReference.get(type);

        if (collectionName == null) {
            return null;
        }

        BaseManager manager = entityManagers.get(collectionName);

        if (manager != null) {
            try {
                entity = manager.getEntityDirect(name);
            } catch (Exception e) {
                // Ignore exception, this indicates entity was not found.
            }
        }

        return entity;
    }

    /**
     * Direct counterpart of getEntityByEntityCollectionType; type is the entityManagers key.
     */
    public RootEntity getEntityByEntityCollectionTypeDirect(String type, String name) {
        RootEntity entity = null;

        BaseManager manager = entityManagers.get(type);

        if (manager != null) {
            try {
                entity = manager.getEntityDirect(name);
            } catch (Exception e) {
                // Ignore exception, this indicates entity was not found.
            }
        }

        return entity;
    }

    /**
     * Builds one row per manager with its collection type name and the number of names matching
     * the tags. Admin and super-user contexts get every row. Other users lose a row only when its
     * count is zero and the collection check fails, so a nonzero count is listed either way.
     */
    public InfoTable getAllEntityCounts(TagCollection tags) throws Exception {
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_ENTITY_COUNT);
        // The context is read from the current thread, so the result depends on the caller's
        // security context.
        final SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // check for an administrative account or super user context
        boolean isAdmin = securityContext.isAdministrativeAccount() || securityContext.isSuperUserContext();
        // Iterates the name-keyed map, whose order is not the startup order; the sort at the end
        // sets the final row order.
        for (BaseManager manager : getEntityManagers().values()) {
            RootEntityCollection collection = manager.getEntityCollection();
            // The count is taken before the permission check because the skip rule needs both the
            // count and the visibility.
            int entityCount = collection.countNames(tags);
            if (!isAdmin) {
                boolean isCollectionVisible = VisibilityPermissionCollection
                        .checkCollectionPermissions(collection.getCollectionType()
                                , collection, PermissionTypes.Visibility
                                , securityContext, false);

                // skip empty collections that are not visible to the user
                if (entityCount == 0 && isCollectionVisible == false) {
                    // A non-admin gets no row for a zero-count collection that fails the
                    // visibility check; with a count of 3, the row is kept even if that check
                    // fails.
                    continue;
                }
            }

            // Row values are keyed by column names that must match the EntityCount data shape.
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(manager.getCollectionType().name()));
            values.put("count", new IntegerPrimitive(entityCount));

            infoTable.addRow(values);
        }

        // Sorting on the name column gives a fixed row order whatever the HashMap iteration order.
        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("name", true));
        infoTable.sortRows(sorters);

        return infoTable;
    }

    /**
     * Adds one row per manager with its total, system, application and maximum counts, without a
     * tag filter or security check, and sorts the rows by name.
     */
    public InfoTable getEntityUsageCounts() throws Exception {
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_ENTITY_USAGE_COUNT);

        for (BaseManager manager : getEntityManagers().values()) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(manager.getCollectionType().name()));
            values.put("count", new IntegerPrimitive(manager.getTotalCount()));
            values.put("systemCount", new IntegerPrimitive(manager.getSystemCount()));
            values.put("applicationCount", new IntegerPrimitive(manager.getApplicationCount()));
            values.put("maxCount", new IntegerPrimitive(manager.getMaxCount()));
            infoTable.addRow(values);
        }

        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("name", true));
        infoTable.sortRows(sorters);

        return infoTable;
    }

    /**
     * Unlike getAllEntityCounts, this applies no visibility check and returns a single row for the
     * named collection.
     */
    public InfoTable getEntityCount(String collectionType, TagCollection tags) throws Exception {
        BaseManager manager = getEntityManagerByEntityCollectionName(collectionType);

        // An unknown collection name is an error here rather than a null result, and the message
        // includes the name given.
        if (manager == null) {
            throw new Exception("Invalid Entity Collection Name [" + collectionType + "]");
        }

        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_ENTITY_COUNT);

        RootEntityCollection collection = manager.getEntityCollection();

        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(manager.getCollectionType().name()));
        values.put("count", new IntegerPrimitive(collection.countNames(tags)));

        infoTable.addRow(values);

        return infoTable;
    }

    /**
     * Counts a project's members per reference type from _projectRelationships, keyed by the
     * project's entity reference; a type with no counted member gets no row.
     */
    public InfoTable getEntityTypeCounts(Project project) throws Exception {
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityCount");
        // Only the administrative-account flag is read here; the super-user check made in
        // getAllEntityCounts is not.
        boolean admin = ThreadLocalContext.getSecurityContext().isAdministrativeAccount();

        // Members are the links made by initializeProjectRelationshipsForEntity, so the result
        // reflects the cache, not a fresh scan of the managers.
        EntityReferenceTypeMap map = getProjectRelationships().getEntityReferenceTypeMap(project.getEntityReference());
        EntityReferenceCollection collection = map.getEntityCollection();
        Map<BrilabexRelationshipTypes, Integer> countMap = new HashMap<>();

        // A project holding two visible references of one type and one hidden reference of another
        // gives a non-admin a single row with count 2; an admin also gets a second row with count
        // 1.
        for (EntityReference reference : collection) {
            // non-admins only count visible entities
            if (admin || reference.isVisible()) {
                Integer count = countMap.get(reference.getType());

                if (count == null) {
                    countMap.put(reference.getType(), 1);
                } else {
                    // ++count unboxes, increments and reboxes the Integer before it is stored
                    // back; the first reference of a type stores 1 instead.
                    countMap.put(reference.getType(), ++count);
                }
            }
        }

        // Create entity counts datashape & add each type count to row
        for (Map.Entry<BrilabexRelationshipTypes, Integer> entry : countMap.entrySet()) {
            // The row name is the name of the reference type being counted.
            ValueCollection value = new ValueCollection();
            value.setValue("name", new StringPrimitive(entry.getKey().name()));
            value.setValue("count", new IntegerPrimitive(entry.getValue()));
            infoTable.addRow(value);
        }

        // Sort by Collection Type Name
        SortCollection sorters = new SortCollection();
        // Sorted by name like the other count tables, since the HashMap entry order is not
        // defined.
        sorters.addSort(new GenericSorter("name", true));
        infoTable.sortRows(sorters);

        return infoTable;
    }

    /**
     * Refreshes all three models for one entity. Each step removes the entity's old links before
     * adding current ones, and contextType affects only the project step.
     */
    public void initializeAllRelationships(RootEntity entity, ContextType contextType) {
        // Update dependency model
        this.initializeDependencyRelationshipsForEntity(entity);

        // Update implementations relationships model
        this.initializeImplementationRelationshipsForEntity(entity);

        // Update project membership if required
        this.initializeProjectRelationshipsForEntity(entity, contextType);
    }

    /**
     * Removes the entity from the dependency, implementation and project models in that order,
     * through the same removals the single-model methods use.
     */
    public void removeAllRelationships(EntityReference entityReference, ContextType contextType) {
        // Remove dependency model info
        removeDependencyRelationshipsForEntity(entityReference);

        // Remove implementations relationships
        removeImplementationRelationshipsForEntity(entityReference);

        // Remove project membership
        removeProjectRelationshipsForEntity(entityReference);
    }

    /**
     * Reads the inverse() view for this entity, limited to references of the given relationship
     * type.
     */
    public EntityReferenceCollection getImplementingEntities(EntityReference entityReference, BrilabexRelationshipTypes relationshipType) {
        return getImplementationRelationships().getEntityReferenceCollection(entityReference, Optional.of(relationshipType));
    }

}
