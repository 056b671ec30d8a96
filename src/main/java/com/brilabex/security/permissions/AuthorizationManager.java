/*
 * Keeps an in-memory cache of design-time, run-time and visibility permissions for entities,
 * entity instances and entity collections, loaded from and written back through a permission
 * provider taken from the model persistence provider's package.
 * initializeAuthorizationManagerPersistence must run first: it sets the provider and fills the
 * cache, and the load and persist paths dereference that provider. Getters and setters act only on
 * the cache; the persist methods validate principals, write through the provider, store the
 * provider's result in the cache and append a sync log entry. Removal and cleanup methods strip a
 * gone principal from every cached collection, and the audit methods diff a snapshot against the
 * cache to write one audit entry.
 */
package com.brilabex.security.permissions;

import com.google.common.collect.Iterables;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IPermissionProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.persistence.sync.SyncLogEntry;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.organizations.Organization;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Provides services to initialize and manage a cache of user/group permissions for all entities. A {@link
 * IPermissionProvider} is used to load and persist permissions, which are held in an {@link AuthorizationCache}.
 */
public final class AuthorizationManager {
    /**
     * Selects which of the three cached collection kinds persistPermissions and
     * auditEntityPermissionChange read for a given reference.
     */
    public enum PermissionCategory {
        DesignTime,
        RunTime,
        Visibility
    }

    /**
     * Created eagerly through the private constructor, so the shared instance starts with no
     * provider and reports isInitialized() as false until
     * initializeAuthorizationManagerPersistence succeeds.
     */
    private static volatile AuthorizationManager singleton = new AuthorizationManager();
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(AuthorizationManager.class);
    /**
     * Used only in validatePrincipal, to warn about permissions whose principal no longer exists;
     * everything else logs to the application logger.
     */
    private static final Logger security_logger = LogUtilities.getInstance().getSecurityLogger(AuthorizationManager.class);

    /**
     * A non-null value is the sole test isInitialized() uses; the full load, the batched reload,
     * persisting and organizational unit cleanup all call into it, so it must be set before any of
     * them runs.
     */
    private IPermissionProvider permissionProvider = null;

    /**
     * Upper bound on references sent to the provider in one reloadEntityPermissions call; for
     * example 2500 dirty entities are loaded as batches of 1000, 1000 and 500.
     */
    private static final int MAX_BATCH_SIZE = 1000;

    /**
     * Language keys used for permission audit messages
     */
    protected static final String PERMISSION_ENTITY_AUDIT_KEY = "audit.entity.permission.change";
    /**
     * Chosen instead of the entity key whenever the reference is a collection entity, both for the
     * audit-allowed check and for the audit entry itself.
     */
    protected static final String PERMISSION_ENTITY_COLLECTION_AUDIT_KEY = "audit.entity-collection.permission.change";
    /**
     * These six labels are passed as the permission type argument of audit messages; the instance
     * variants are picked when the reference is an instance permission.
     */
    protected static final String PERMISSION_TYPE_RUNTIME = "Run Time Permission";
    protected static final String PERMISSION_TYPE_DESIGNTIME = "Design Time Permission";
    protected static final String PERMISSION_TYPE_VISIBILITY = "Visibility Permission";
    protected static final String PERMISSION_TYPE_RUNTIME_INSTANCE = "Run Time Instance Permission";
    protected static final String PERMISSION_TYPE_DESIGNTIME_INSTANCE = "Design Time Instance Permission";
    protected static final String PERMISSION_TYPE_VISIBILITY_INSTANCE = "Visibility Instance Permission";

    /**
     * Replaced as a whole by initializePermissionCaches, while reloads, removals, setters and
     * persists change the current instance in place.
     */
    private AuthorizationCache authorizationCache = new AuthorizationCache();

    public static AuthorizationManager getInstance() {
        return singleton;
    }

    private AuthorizationManager() {
    }

    /**
     * Injects a provider directly, skipping the package lookup; the instance counts as initialized
     * at once but its cache stays empty until initializePermissionCaches is called, and it is
     * separate from the shared singleton.
     */
    AuthorizationManager(IPermissionProvider provider) {
        permissionProvider = provider;
    }

    /**
     * Must be called once before any load or persist; the provider is found from the platform's
     * model persistence provider package name and then every permission is loaded.
     */
    public void initializeAuthorizationManagerPersistence() throws Exception {
        // A second call fails here because the provider is already set, so the cache is never
        // reloaded through this path; initializePermissionCaches can be called directly for that.
        if (isInitialized()) {
            throw new Exception("AuthorizationManager already initialized");
        }

        permissionProvider = getPermissionProvider(PlatformSubsystem.getModelPersistenceProvider()
                .getPersistenceProviderPackageName());
        // Runs only after the provider is assigned, since the full load reads through it; if the
        // load throws, the provider stays set and isInitialized() already reports true.
        initializePermissionCaches();
    }

    public boolean isInitialized() {
        return permissionProvider != null;
    }

    /**
     * Looks up the package by name and throws a RuntimeException naming it when no such package
     * exists; the provider the package returns is passed back unchecked.
     */
    private static IPermissionProvider getPermissionProvider(String persistenceProviderPackageName) throws Exception {
        PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager
                .getInstance().getEntityDirect(persistenceProviderPackageName);
        if (persistenceProviderPackage == null) {
            throw new RuntimeException("Failed to retrieve PermissionProvider for " + "PersistenceProviderPackage with "
                    + "name '" + persistenceProviderPackageName + "'. PersistenceProviderPackage does not exist.");
        }

        return persistenceProviderPackage.getPermissionProvider();
    }

    /**
     * Clears and re-initializes all permission caches from the persistence layer.
     *
     * @throws Exception permissionProvider throws exceptions.
     */
    public void initializePermissionCaches() throws Exception {
        logger.info("Clearing and initializing permissions from the persistence layer");
        long startTime = System.currentTimeMillis();

        // Loading into a fresh cache and assigning it only after the provider finishes means
        // readers keep the previous complete cache throughout the load, and a provider failure
        // leaves that previous cache in place.
        AuthorizationCache tempAuthorizationCache = new AuthorizationCache();
        // Passing null instead of a list of references is what separates this full load from the
        // batched reload; each row the provider hands back is routed into the temporary cache by
        // processPermissionsMaps.
        permissionProvider.getEntityPermissions(null, perm -> processPermissionsMaps(perm, tempAuthorizationCache));
        // Single reference swap; any entries written to the old cache by setters during the load
        // are dropped with it.
        this.authorizationCache = tempAuthorizationCache;

        logger.debug("Initialize caches from persistence took {} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Update the Permissions associated with a set of EntityReferences by fetching the (possibly updated) permissions
     * from the provider and correspondingly refreshing the entity's AuthCache entry.
     *
     * @param dirtyEntities the entities whose permissions were flagged and should be fetched
     */
    public void reloadEntityPermissions(Set<EntityReference> dirtyEntities) throws DataAccessException {
        // A null set is rejected; an empty set yields no batches, so nothing changes and only the
        // log lines are written.
        ArgumentValidator.validateNotNull(dirtyEntities, "entities to reload must not be null");
        logger.info("Reloading entity permissions");
        long startTime = System.currentTimeMillis();
        // Guava splits the set into consecutive lists of at most MAX_BATCH_SIZE, in the set's
        // iteration order, with only the last list possibly shorter.
        Iterable<List<EntityReference>> batches = Iterables.partition(dirtyEntities, MAX_BATCH_SIZE);
        for (Iterator<List<EntityReference>> iterator = batches.iterator(); iterator.hasNext();) {
            List<EntityReference> batch = iterator.next();
            // A fresh cache per batch holds just what the provider returned for that batch, so an
            // entity missing from it has no stored permissions of that kind.
            AuthorizationCache batchAuthorizationCache = new AuthorizationCache();

            // load the batch's permissions into a temporary cache
            permissionProvider.getEntityPermissions(batch,
                    perm -> processPermissionsMaps(perm, batchAuthorizationCache));

            // Clear and reload entities from batchCache to authorizationCache
            batch.forEach(er -> {

                // Entity
                PermissionEntityReference per = new PermissionEntityReference(er, false);
                // Each kind is copied from the batch cache into the live cache; where the batch
                // cache has no collection the call receives null, the same value
                // removeEntityPermissionsFromCache passes to drop an entry, so stale cached
                // permissions do not survive a reload.
                authorizationCache.setOrRemovePermissions(per, batchAuthorizationCache.getDesignTimePermissions(per));
                authorizationCache.setOrRemovePermissions(per, batchAuthorizationCache.getRunTimePermissions(per));
                authorizationCache.setOrRemovePermissions(per, batchAuthorizationCache.getVisibilityPermissions(per));

                // instance permissions
                switch (er.getType()) {
                    // Only ThingTemplate and ThingShape references also carry instance-level
                    // permissions, keyed by the same entity with the instance flag set; every
                    // other type refreshes just its entity-level entries.
                    case ThingTemplate:
                    case ThingShape:
                        PermissionEntityReference instancePER = new PermissionEntityReference(er, true);
                        authorizationCache.setOrRemovePermissions(instancePER,
                                batchAuthorizationCache.getDesignTimePermissions(instancePER));
                        authorizationCache.setOrRemovePermissions(instancePER,
                                batchAuthorizationCache.getRunTimePermissions(instancePER));
                        authorizationCache.setOrRemovePermissions(instancePER,
                                batchAuthorizationCache.getVisibilityPermissions(instancePER));
                        break;
                    default:
                        break;
                }
            });
        }
        logger.debug("Reload batch of {} permissions took {} ms", dirtyEntities.size(),
                System.currentTimeMillis() - startTime);
    }

    // Response consumer for provider's getEntityPermissions method
    private void processPermissionsMaps(FlattenedAssignedPermission perm, AuthorizationCache batchCache) {

        // Dispatches one flattened row by the numeric code of its permission type; design-time and
        // visibility rows are added by type and grant, while run-time rows also carry the resource
        // name they apply to.
        int ptCode = perm.getPermissionType().code();
        if (PermissionTypes.isDesignTimePermission(ptCode)) {
            batchCache.getOrCreateDesignTimePermissions(perm.getPermissionEntityReference())
                    .addPermission(perm.getPermissionType(), perm.getPermission());
        }
        else if (PermissionTypes.isRunTimePermission(ptCode)) {
            // Run-time grants are grouped per resource inside the entity's collection, so the same
            // type can hold different grants for different resources.
            batchCache.getOrCreateRunTimePermissions(perm.getPermissionEntityReference())
                    .addPermission(perm.getPermissionType(), perm.getResource(), perm.getPermission());
        }
        else if (PermissionTypes.isVisibilityPermission(ptCode)) {
            batchCache.getOrCreateVisibilityPermissions(perm.getPermissionEntityReference())
                    .addPermission(perm.getPermissionType(), perm.getPermission());
        }
        else {
            // A code in none of the three ranges is logged and dropped, so one bad row does not
            // abort the whole load or batch.
            logger.error("Invalid permissionType received on initialize: {}", ptCode);
        }
    }

    /**
     * Reads straight from whichever cache instance is current, so the result reflects the latest
     * full load plus later reloads and setter calls.
     */
    public DesignTimePermissionCollection getDesignTimePermissionsForEntity(EntityReference entityReference,
            boolean isInstancePermission) {
        return authorizationCache.getDesignTimePermissionsForEntity(entityReference, isInstancePermission);
    }

    public DesignTimePermissionCollection getDesignTimePermissionsForEntityCollection(
            RelationshipTypes.BrilabexRelationshipTypes collectionType) {
        return authorizationCache.getDesignTimePermissionsForEntityCollection(collectionType);
    }

    /**
     * Changes only the in-memory cache; nothing reaches the provider until
     * persistPermissionsForEntity is called with the matching category.
     */
    public void setPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission,
            DesignTimePermissionCollection permissions) {
        authorizationCache.setPermissionsForEntity(entityReference, isInstancePermission, permissions);
    }

    public void setPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission,
            RunTimePermissionCollection permissions) {
        authorizationCache.setPermissionsForEntity(entityReference, isInstancePermission, permissions);
    }

    public void setPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission,
            VisibilityPermissionCollection permissions) {
        authorizationCache.setPermissionsForEntity(entityReference, isInstancePermission, permissions);
    }

    /**
     * Collection-level counterpart of the setters above; like them it writes only to the cache and
     * needs persistPermissionsForEntityCollection to be stored.
     */
    public void setPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType,
            DesignTimePermissionCollection permissions) {
        authorizationCache.setPermissionsForEntityCollection(collectionType, permissions);
    }

    public void setPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType,
            RunTimePermissionCollection permissions) {
        authorizationCache.setPermissionsForEntityCollection(collectionType, permissions);
    }

    public void setPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType,
            VisibilityPermissionCollection permissions) {
        authorizationCache.setPermissionsForEntityCollection(collectionType, permissions);
    }

    public RunTimePermissionCollection getRunTimePermissionsForEntity(EntityReference entityReference,
            boolean isInstancePermission) {
        return authorizationCache.getRunTimePermissionsForEntity(entityReference, isInstancePermission);
    }

    public RunTimePermissionCollection getRunTimePermissionsForEntityCollection(
            RelationshipTypes.BrilabexRelationshipTypes collectionType) {
        return authorizationCache.getRunTimePermissionsForEntityCollection(collectionType);
    }

    public VisibilityPermissionCollection getVisibilityPermissionsForEntity(EntityReference entityReference,
            boolean isInstancePermission) {
        return authorizationCache.getVisibilityPermissionsForEntity(entityReference, isInstancePermission);
    }

    public VisibilityPermissionCollection getVisibilityPermissionsForEntityCollection(
            RelationshipTypes.BrilabexRelationshipTypes collectionType) {
        return authorizationCache.getVisibilityPermissionsForEntityCollection(collectionType);
    }

    /**
     * Persists whatever is currently cached for the entity or its instance permissions in the
     * given category, so the matching setter is expected to have run first.
     */
    public void persistPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission,
            PermissionCategory category) throws Exception {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        persistPermissions(new PermissionEntityReference(entityReference, isInstancePermission), category);
    }

    /**
     * Same as the entity variant but keyed by the collection type alone, with no entity name or
     * instance flag.
     */
    public void persistPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType,
            PermissionCategory category) throws Exception {
        ArgumentValidator.validateNotNull(collectionType, "type cannot be null");
        persistPermissions(new PermissionEntityReference(collectionType), category);
    }

    /**
     * Order per category: read the cached collection, remove principals that no longer exist,
     * write through the provider, then replace the cached collection with the provider's result.
     */
    private void persistPermissions(PermissionEntityReference reference, PermissionCategory category) throws Exception {
        ArgumentValidator.validateNotNull(category, "category cannot be null");

        logger.debug("Persisting {} permissions for {}", category.name(), reference.toString());
        switch (category) {
            case DesignTime:
                DesignTimePermissionCollection designPerms = authorizationCache.getDesignTimePermissions(reference);
                // With no cached collection for this reference and category, nothing is written to
                // the provider, but the sync log entry below is still appended.
                if (designPerms != null) {
                    // Removes missing principals from the cached collection itself before it is
                    // sent, so they are neither stored by the provider nor kept in the cache.
                    validatePermissionPrincipals(reference, designPerms);
                    // The cache keeps the collection the provider returns rather than the one that
                    // was sent.
                    authorizationCache.setPermissions(reference,
                            permissionProvider.persistDesignTimePermissions(reference, designPerms));
                }
                break;

            case RunTime:
                RunTimePermissionCollection runPerms = authorizationCache.getRunTimePermissions(reference);
                if (runPerms != null) {
                    validatePermissionPrincipals(reference, runPerms);
                    authorizationCache.setPermissions(reference,
                            permissionProvider.persistRunTimePermissions(reference, runPerms));
                }
                break;

            case Visibility:
                VisibilityPermissionCollection visibilityPerms =
                        authorizationCache.getVisibilityPermissions(reference);
                if (visibilityPerms != null) {
                    validatePermissionPrincipals(reference, visibilityPerms);
                    authorizationCache.setPermissions(reference,
                            permissionProvider.persistVisibilityPermissions(reference, visibilityPerms));
                }
                break;

            default:
                logger.error("Unknown PermissionCategory received: {}", category);
        }

        // Reached for every category, whether or not anything was persisted; a failure to obtain
        // the model transaction surfaces as a RuntimeException after the provider write has
        // already happened.
        appendSyncLog(SyncLogEntry.permissions(reference));
    }

    /**
     * Remove any permissions associated with this entity from the cache. Depending on the type of the entity, this could
     * also delete instance permissions and any references to it on other cached entities.
     *
     * @param entityReference the entity reference to remove.
     * @throws Exception
     */
    public void removeEntityPermissionsFromCache(EntityReference entityReference) throws Exception {
        // Only the cache is changed here; the provider is not called, and no sync log entry is
        // appended.
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");

        PermissionEntityReference per = new PermissionEntityReference(entityReference, false);
        logger.info("Removing entity permissions from cache for {}", entityReference.toString());
        // Each cast selects the matching setOrRemovePermissions overload, and passing null drops
        // that kind of entry for the entity.
        authorizationCache.setOrRemovePermissions(per, (DesignTimePermissionCollection) null);
        authorizationCache.setOrRemovePermissions(per, (RunTimePermissionCollection) null);
        authorizationCache.setOrRemovePermissions(per, (VisibilityPermissionCollection) null);

        // Templates and shapes also drop their instance-level entries; users, groups,
        // organizations and organizational units are also principals, so their grants on every
        // other cached entity are removed as well.
        switch (entityReference.getType()) {
            case ThingTemplate:
            case ThingShape:
                PermissionEntityReference instancePER = new PermissionEntityReference(entityReference, true);
                authorizationCache.setOrRemovePermissions(instancePER, (DesignTimePermissionCollection) null);
                authorizationCache.setOrRemovePermissions(instancePER, (RunTimePermissionCollection) null);
                authorizationCache.setOrRemovePermissions(instancePER, (VisibilityPermissionCollection) null);
                break;
            // All four principal types share the removal by exact principal reference done in
            // clearTargetEntityPermissions.
            case User:
            case Group:
            case Organization:
            case OrganizationalUnit:
                // remove the user/group/org from all permission maps
                clearTargetEntityPermissions(entityReference);
                break;
            default:
                break;
        }
    }

    // Finds all organizational unit principals (named "OrgName:OUName") in the cached visibility permissions that
    // belong to the provided Organization, and clears the permissions of those units that no longer exist.
    public void cleanupOrganizationalUnitPermissions(Organization organization, boolean isDeleted) throws Exception {
        // Only visibility collections are scanned to discover units of this organization, so a
        // unit granted only design-time or run-time permissions is not found here.
        ArgumentValidator.validateNotNull(organization, "organization cannot be null");

        // The colon is part of the prefix, so for an organization named Plant the prefix is
        // "Plant:" of length 6, "Plant:Line1" matches and yields unit name "Line1", while
        // "Plant2:Line1" does not match.
        String orgPrefix = organization.getName() + ":";
        int ouPrefixLen = orgPrefix.length();
        // Find all OUs using name with this organization's name
        Set<String> matchingOrgUnits = new HashSet<>();
        authorizationCache.getAllVisibilityPermissionCollections()
                .forEach(coll -> matchingOrgUnits.addAll(permissionReferencesOrganization(coll, orgPrefix)));

        // if the organization is deleted, all OUs are deleted. Otherwise check each OU to see if it's still linked to the org
        Set<String> deletedOrgUnits = isDeleted ? matchingOrgUnits : matchingOrgUnits.stream()
                .filter(ouName -> organization.getOrganizationalUnit(ouName.substring(ouPrefixLen)) == null)
                .collect(Collectors.toSet());

        // With nothing gone, neither the provider nor the cache is touched.
        if (!deletedOrgUnits.isEmpty()) {
            logger.info("Removing organization sub-entity permissions referencing {} and sub-entities: {}",
                    organization.getName(), String.join(",", deletedOrgUnits));
            // The provider is told which short unit names to clean only while the organization
            // still exists; in both cases each gone unit is then cleared from the cache and logged
            // for sync.
            if (!isDeleted) {
                // remove the permissions of the stale units from persistence
                permissionProvider.cleanupSubEntityPrincipalPermissions(organization.getEntityReference(),
                        deletedOrgUnits.parallelStream().map(s -> s.substring(ouPrefixLen)).collect(Collectors.toSet()));
            }
            // The reference is built from the full "OrgName:OUName" name because cached
            // permissions name unit principals that way, and clearTargetEntityPermissions matches
            // principals by equality.
            deletedOrgUnits.stream().forEach(ou -> {
                // ou holds the full "OrgName:OUName" name
                EntityReference orgUnitEntityRef = new EntityReference(ou,
                        RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit);
                clearTargetEntityPermissions(orgUnitEntityRef);
                appendSyncLog(SyncLogEntry.permissions(orgUnitEntityRef));
            });
        }
    }

    /**
     * Walks every permission type's assigned collection in the map and returns the names of
     * organizational unit principals starting with the given prefix; duplicates across types
     * collapse into one set entry, and an empty map yields an empty set.
     */
    protected final Set<String> permissionReferencesOrganization(AssignedPermissionMap permissionMap,
            String orgNamePrefix) {
        ArgumentValidator.validateNotNull(permissionMap, "permissionMap cannot be null");
        ArgumentValidator.validateNotNull(orgNamePrefix, "orgNamePrefix cannot be null");
        Set<String> matchingOrgUnits = new HashSet<>();

        permissionMap.getPermissions().values().stream()
                .forEach(apc -> matchingOrgUnits.addAll(apc.entrySet().stream()
                        .filter(entry -> entry.getValue().getPrincipal().getType()
                                .equals(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit))
                        .map(entry -> entry.getValue().getPrincipal().getName())
                        .filter(k -> k.startsWith(orgNamePrefix))
                        .collect(Collectors.toSet())));
        return matchingOrgUnits;
    }

    /**
     * Clear dirty permission cache entries that refer to a deleted principal. + Design Time: Find EntityRefs that
     * reference the target + Run Time: Find EntityRefs that reference the target in any of their resource permission
     * entries. + Visibility: Find EntityRefs that reference the target
     */
    public void clearTargetEntityPermissions(EntityReference targetPrincipal) {
        // Each kind is filtered by containsPrincipal first, so only collections that mention the
        // principal are edited; run-time collections are cleared resource by resource, and none of
        // this reaches the provider.
        ArgumentValidator.validateNotNull(targetPrincipal, "targetPrincipal cannot be null");
        logger.info("Clearing dirty cache entries referencing deleted principal {}", targetPrincipal.toString());
        // Start time for the debug timing below, which covers all three scans.
        long startTime = System.currentTimeMillis();

        // clear design cases
        authorizationCache.getAllDesignTimePermissionCollections()
                .filter(coll -> coll.containsPrincipal(targetPrincipal))
                .forEach(coll -> clearPermissions(coll, targetPrincipal));

        // clear runtime cases
        authorizationCache.getAllRunTimePermissionCollections().filter(coll -> coll.containsPrincipal(targetPrincipal))
                .forEach(coll -> clearRuntimePermissions(coll, targetPrincipal));

        // clear visibility cases
        authorizationCache.getAllVisibilityPermissionCollections()
                .filter(coll -> coll.containsPrincipal(targetPrincipal))
                .forEach(coll -> clearPermissions(coll, targetPrincipal));

        logger.debug("Clearing cache for affected entities took {} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Audit permission changes for the Target Entity
     *
     * @param entityReference    Target Entity Reference
     * @param isInstancePermission is instance permission flag
     * @param category           the permission Category
     * @param existingPermissions original permissions before change
     */
    public void auditPermissionChangesForEntity(
            EntityReference entityReference,
            boolean isInstancePermission,
            PermissionCategory category,
            IDiffableObject existingPermissions
    ) {
        // Meant to run after the cache already holds the new permissions, with existingPermissions
        // as the snapshot taken before the change; a null snapshot is treated as an empty
        // collection of the category's kind.
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        ArgumentValidator.validateNotNull(category, "category cannot be null");
        PermissionEntityReference per = new PermissionEntityReference(entityReference, isInstancePermission);
        auditPermissionChanges(per, category, existingPermissions);
    }

    /**
     * Audit permission changes for the Target Entity Collection
     *
     * @param collectionType     Target Collection Type
     * @param category           the permission Category
     * @param existingPermissions original permissions before change
     */
    public void auditPermissionChangesForEntityCollection(
            RelationshipTypes.BrilabexRelationshipTypes collectionType,
            PermissionCategory category,
            IDiffableObject existingPermissions
    ) {
        ArgumentValidator.validateNotNull(collectionType, "collectionType cannot be null");
        ArgumentValidator.validateNotNull(category, "category cannot be null");
        // Collection variant of the audit call; the reference carries only the collection type, so
        // the audit entry gets no entity attached.
        PermissionEntityReference per = new PermissionEntityReference(collectionType);
        auditPermissionChanges(per, category, existingPermissions);
    }

    /**
     * Generate an audit message for permission changes.
     *
     * @param entityReference  the entity reference to generate an audit message for.
     * @param category         the permission category for this entity reference.
     * @param existingPermissions an object containing original Permissions
     */
    protected void auditPermissionChanges(
            PermissionEntityReference entityReference,
            PermissionCategory category,
            IDiffableObject existingPermissions
    ) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        ArgumentValidator.validateNotNull(category, "category cannot be null");

        // The audit-allowed check runs before any diffing, so when this category and key are not
        // allowed no differences are computed and no entry is written.
        String auditKey = entityReference.isCollectionEntity()
                ? PERMISSION_ENTITY_COLLECTION_AUDIT_KEY
                : PERMISSION_ENTITY_AUDIT_KEY;

        // Check before processing differences
        if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.SecurityConfiguration", auditKey)) {
            auditEntityPermissionChange(entityReference, category, existingPermissions);
        }
    }

    /**
     * Internal implementation of permission audit message generation
     */
    protected void auditEntityPermissionChange(
            PermissionEntityReference entityReference,
            PermissionCategory category,
            IDiffableObject existingPermissions
    ) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        ArgumentValidator.validateNotNull(category, "category cannot be null");

        // Stays empty unless the forward diff below finds nothing, in which case it holds the
        // reverse comparison.
        DifferenceCollection reverseDiff = new DifferenceCollection();
        Set<String> usersDeleted = new HashSet<>();
        String permissionType = "";

        IDiffableObject updatedDiffPermissions;
        IDiffableObject existingDiffPermissions;

        switch (category) {
            case DesignTime:
                updatedDiffPermissions = authorizationCache.getDesignTimePermissions(entityReference);
                // Missing cache entries and null snapshots become empty collections of the same
                // kind, so the diff is always between two objects; for example, a null snapshot
                // against a cache holding one user's grant compares an empty collection with one
                // entry.
                if (updatedDiffPermissions == null) {
                    updatedDiffPermissions = new DesignTimePermissionCollection();
                }
                if (existingPermissions == null) {
                    existingPermissions = new DesignTimePermissionCollection();
                }
                // The possibly replaced snapshot is copied here so both sides of the diff are set
                // in every category before the switch ends.
                existingDiffPermissions = existingPermissions;
                permissionType = entityReference.isInstancePermission()
                        ? PERMISSION_TYPE_DESIGNTIME_INSTANCE
                        : PERMISSION_TYPE_DESIGNTIME;
                break;
            case RunTime:
                updatedDiffPermissions = authorizationCache.getRunTimePermissions(entityReference);
                if (updatedDiffPermissions == null) {
                    updatedDiffPermissions = new RunTimePermissionCollection();
                }
                if (existingPermissions == null) {
                    existingPermissions = new RunTimePermissionCollection();
                }
                existingDiffPermissions = existingPermissions;
                permissionType = entityReference.isInstancePermission()
                        ? PERMISSION_TYPE_RUNTIME_INSTANCE
                        : PERMISSION_TYPE_RUNTIME;
                break;
            case Visibility:
                updatedDiffPermissions = authorizationCache.getVisibilityPermissions(entityReference);
                if (updatedDiffPermissions == null) {
                    updatedDiffPermissions = new VisibilityPermissionCollection();
                }
                if (existingPermissions == null) {
                    existingPermissions = new VisibilityPermissionCollection();
                }
                existingDiffPermissions = existingPermissions;
                permissionType = entityReference.isInstancePermission()
                        ? PERMISSION_TYPE_VISIBILITY_INSTANCE
                        : PERMISSION_TYPE_VISIBILITY;
                break;
            default:
                // Only reachable with a category outside the three values, since null was rejected
                // above.
                throw new RuntimeException("Unknown permission category");
        }

        // Forward diff from the snapshot to the current cache; its items are sorted into added,
        // deleted and updated by auditEntityPermission.
        DifferenceCollection diff = existingDiffPermissions.getDifferences(updatedDiffPermissions);

        // Only when the forward comparison is empty is the reverse one computed, and every item it
        // yields is recorded as a deleted principal by its description, whatever its diff type.
        if (diff.isEmpty()) {
            reverseDiff = updatedDiffPermissions.getDifferences(existingDiffPermissions);
            // collect deleted users from the reverse diff
            for (Difference item : reverseDiff) {
                usersDeleted.add(item.getDiffObject().getDescription());
            }
        }

        // usersDeleted is passed in so auditEntityPermission adds the forward REMOVE items to the
        // names already gathered from the reverse diff.
        auditEntityPermission(diff, reverseDiff, usersDeleted, entityReference, permissionType);
    }

    /**
     * Groups changed principals by the name of each difference type and writes one audit entry
     * listing them; nothing is written when both diffs are empty.
     */
    private void auditEntityPermission(
            DifferenceCollection diff,
            DifferenceCollection reverseDiff,
            Set<String> usersDeleted,
            PermissionEntityReference entityReference,
            String permissionType
    ) {
        Set<String> usersAdded = new HashSet<>();
        Set<String> usersUpdated = new HashSet<>();
        ValueCollection messageArgs = new ValueCollection();

        // sort changed principals by diff type
        for (Difference item : diff) {
            // Diff types are compared by name, so every type other than ADD or REMOVE lands in the
            // updated set.
            String action = item.getDiffType().name();
            switch (action) {
                case "ADD":
                    usersAdded.add(item.getDiffObject().getDescription());
                    break;
                case "REMOVE":
                    usersDeleted.add(item.getDiffObject().getDescription());
                    break;
                default:
                    usersUpdated.add(item.getDiffObject().getDescription());
            }
        }

        // A change with no differences in either direction writes no audit entry at all.
        if (!diff.isEmpty() || !reverseDiff.isEmpty()) {
            String auditKey;
            messageArgs.put("permissonType", new StringPrimitive(permissionType));

            // Pass code argument values based on if we're collection or standard Entity
            if (entityReference.isCollectionEntity()) {
                // Collection messages carry only the collection type name, while entity messages
                // carry type and name.
                messageArgs.put("collectionType", new StringPrimitive(entityReference.getType().name()));
                auditKey = PERMISSION_ENTITY_COLLECTION_AUDIT_KEY;
            }
            else {
                messageArgs.put("entityType", new StringPrimitive(entityReference.getType().name()));
                messageArgs.put("entityName", new StringPrimitive(entityReference.getName()));
                auditKey = PERMISSION_ENTITY_AUDIT_KEY;
            }
            // put changed permissions list as an argument values
            messageArgs.put(
                    "added",
                    new StringPrimitive(new TreeSet<String>(usersAdded).stream().collect(Collectors.joining(",")))
            );
            // Each list is sorted through a TreeSet and joined with commas, so {"bob","alice"}
            // becomes "alice,bob" and an empty set becomes an empty string, as for the added list
            // above.
            messageArgs.put(
                    "deleted",
                    new StringPrimitive(new TreeSet<String>(usersDeleted).stream().collect(Collectors.joining(",")))
            );
            messageArgs.put(
                    "updated",
                    new StringPrimitive(new TreeSet<String>(usersUpdated).stream().collect(Collectors.joining(",")))
            );
            AuditEntry auditEntry =
                    new AuditEntry("audit.AuditCategory.SecurityConfiguration", auditKey, messageArgs);
            // Collection references have no single entity, so only entity-level audits link the
            // entry to the entity.
            if (!entityReference.isCollectionEntity()) {
                auditEntry.setEntityReference(entityReference);
            }
            AuditSubsystem.getSubsystemInstance().insertAudit(auditEntry);
        }
    }

    /**
     * Collects every matching permission-type and permission pair first and deletes afterwards, so
     * the maps are not modified while they are being iterated; matching uses equality of the
     * principal reference.
     */
    private void clearPermissions(
            AssignedPermissionMap perms,
            EntityReference targetPrincipal
    ) {
        ArrayList<Map.Entry<PermissionTypes, Permission>> entriesToDelete = new ArrayList<Map.Entry<PermissionTypes, Permission>>();

        perms.getPermissions().entrySet().forEach(entry -> entry.getValue().values().stream()
                .filter(p -> p.getPrincipal().equals(targetPrincipal))
                .forEach(p -> entriesToDelete.add(new AbstractMap.SimpleEntry<PermissionTypes, Permission>(entry.getKey(), p))));

        entriesToDelete.forEach(entry -> perms.deletePermission(entry.getKey(), entry.getValue()));
    }

    private void clearRuntimePermissions(
            RunTimePermissionCollection perms,
            EntityReference targetPrincipal
    ) {
        // Run-time grants are held per resource, so the target principal is removed from each
        // resource's permission map in turn.
        perms.getResourcePermissionCollection().values().stream()
                .forEach(apm -> clearPermissions(apm, targetPrincipal));
    }

    // helper method to append a ModelSyncLog entry on behalf of the AuthManager.
    private void appendSyncLog(SyncLogEntry mod) throws RuntimeException {
        // Any failure, whether getting the model provider transaction or appending to it, is
        // wrapped in an unchecked RuntimeException with the original as cause.
        try {
            ITransactionState state = TransactionFactory.getModelProviderTransaction();
            state.appendSyncLog(mod);
        }
        catch (Exception ex) {
            throw new RuntimeException("Could not acquire model provider transaction to update the sync log.", ex);
        }
    }

    /**
     * Checks each design-time permission type in turn; a null collection is skipped, and
     * validatePrincipal removes grants whose principal no longer exists.
     */
    private void validatePermissionPrincipals(
            EntityReference targetEntity,
            DesignTimePermissionCollection designTimePerms
    ) {
        if (designTimePerms != null) {
            for (PermissionTypes pt : PermissionTypes.DESIGNTIME_PERMISSIONS) {
                AssignedPermissionCollection assignedPerms =
                        designTimePerms.getAssignedPermissionCollection(pt);
                validatePrincipal(targetEntity, assignedPerms);
            }
        }
    }

    private void validatePermissionPrincipals(
            EntityReference targetEntity,
            RunTimePermissionCollection runTimePerms
    ) {
        if (runTimePerms != null) {
            // Every resource entry is checked against each run-time permission type, so a
            // principal missing from the system is removed from all resources it appears in.
            for (String resourceName : runTimePerms.getResourcePermissionCollection().keySet()) {
                AssignedPermissionMap resourcePermissions =
                        runTimePerms.getResourcePermissionCollection().get(resourceName);

                for (PermissionTypes pt : PermissionTypes.RUNTIME_PERMISSIONS) {
                    AssignedPermissionCollection assignedPerms =
                            resourcePermissions.getAssignedPermissionCollection(pt);
                    validatePrincipal(targetEntity, assignedPerms);
                }
            }
        }
    }

    /**
     * Same check for the fixed list of visibility permission types; a null collection does
     * nothing.
     */
    private void validatePermissionPrincipals(
            EntityReference targetEntity,
            VisibilityPermissionCollection visibilityPerms
    ) {
        if (visibilityPerms != null) {
            for (PermissionTypes pt : PermissionTypes.VISIBILITY_PERMISSIONS) {
                AssignedPermissionCollection assignedPerms =
                        visibilityPerms.getAssignedPermissionCollection(pt);
                validatePrincipal(targetEntity, assignedPerms);
            }
        }
    }

    /**
     * Removes from the collection, in place, every grant whose principal cannot be found; a null
     * collection is ignored.
     */
    private void validatePrincipal(
            EntityReference targetEntity,
            AssignedPermissionCollection assignedPerms
    ) {
        if (assignedPerms == null) {
            return;
        }

        ArrayList<String> principalsToRemove = new ArrayList<String>();
        for (Permission permission : assignedPerms.values()) {
            EntityReference permissionPrincipal = permission.getPrincipal();
            boolean isValid;
            // Organizational unit style sub-entities are checked through their parent
            // organization, while every other principal must be found directly by its type and
            // name.
            if (permissionPrincipal.getType().getNodeType().equals(RelationshipTypes.BrilabexNodeTypes.SubEntity)) {
                isValid = isSubUnitValid(permissionPrincipal);
            }
            else {
                isValid = BrilaBexEntityManager.getInstance()
                        .getEntityByEntityTypeDirect(permissionPrincipal.getType(),
                                permissionPrincipal.getName()) != null;
            }

            if (!isValid) {
                security_logger.warn(
                        "Permission principal '{}' does not exist. Ignoring this permission for {}",
                        permissionPrincipal.toString(),
                        targetEntity.toString()
                );
                // Removal is keyed by the principal's string form and deferred until after the
                // loop, so the collection is not changed while its values are iterated.
                principalsToRemove.add(permissionPrincipal.toString());
            }
        }

        principalsToRemove.forEach(assignedPerms::remove);
    }

    // SubEntity might have been removed from parent Entity
    // check if organizational unit exists in parent organization
    private boolean isSubUnitValid(EntityReference subEntityReference) {
        // A limit of 2 splits only at the first colon, so "Plant:Line:A" gives organization
        // "Plant" and unit "Line:A", while a name without a colon gives one part and is treated as
        // invalid.
        String[] names = subEntityReference.getName().split(":", 2);
        if (names.length != 2) {
            logger.warn("Unable to determine Organization name from OrgUnit reference {}", subEntityReference);
            return false;
        }
        // A missing parent organization makes every unit under it invalid.
        Organization orgn = OrganizationManager.getInstance().getEntityDirect(names[0]);
        if (orgn == null) { // organization not found
            logger.warn("Organization not found: {}", names[0]);
            return false;
        }
        // The unit is valid only when its short name is a key in the organization's unit
        // connection map.
        return orgn.getToOUConnectionMap().containsKey(names[1]);
    }
}
