package com.brilabex.security.permissions;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * AuthorizationCache caches design time, run time and visibility permissions for BrilaBex entities
 * and entity collections.
 *
 */
public class AuthorizationCache {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(AuthorizationCache.class);
    
    /* These three maps store different types of permissions, so that callers can look up
     * only the type of permission they are interested in.
     */
    
    private final ConcurrentHashMap<PermissionEntityReference, DesignTimePermissionCollection> localDesignTimePermissionCache = new ConcurrentHashMap<>();
    /**
     * The design time, run time and visibility maps share one key type but are independent. A
     * reference can be present in any subset of them, and nothing in this class keeps them in
     * step.
     */
    private final ConcurrentHashMap<PermissionEntityReference, RunTimePermissionCollection> localRunTimePermissionCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<PermissionEntityReference, VisibilityPermissionCollection> localVisibilityPermissionCache = new ConcurrentHashMap<>();

    /**
     * Gets the DesignTimePermissionCollection for the entity from the cache, creating an empty one if none exists.
     * 
     * @param entityReference the entity
     * @param isInstancePermission whether instance permissions are requested
     * @return the cached design time permissions
     */
    public DesignTimePermissionCollection getDesignTimePermissionsForEntity(EntityReference entityReference, boolean isInstancePermission) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        // The instance flag goes into the reference used as the cache key, so the same entity is
        // looked up with and without it separately.
        PermissionEntityReference permissionReference = new PermissionEntityReference(entityReference, isInstancePermission);
        return getOrCreateDesignTimePermissions(permissionReference);
    }
    
    /**
     * Internal lookup for getting information from the Design Time cache for an entity collection
     * 
     * @param collectionType the entity collection type
     * @return the cached design time permissions
     */
    public DesignTimePermissionCollection getDesignTimePermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType) {
        ArgumentValidator.validateNotNull(collectionType, "collectionType cannot be null");
        // Collection-level references are built from the collection type alone, without an entity
        // or instance flag.
        PermissionEntityReference permissionReference = new PermissionEntityReference(collectionType);
        return getOrCreateDesignTimePermissions(permissionReference); 
    }
    
    /**
     * Will make sure that the cache has stored some permissions into it for the specified reference
     */
    public DesignTimePermissionCollection getOrCreateDesignTimePermissions(PermissionEntityReference reference) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first lookups for one
        // reference get the same instance. The empty collection stays cached, and callers mutating
        // it change the cached entry. This method never returns null.
        return localDesignTimePermissionCache.computeIfAbsent(reference, coll -> { 
            return new DesignTimePermissionCollection();
        });
    }
    
    /**
     * Gets the DesignTimePermissionCollection for the reference from the cache.
     * 
     * @param reference the permission reference
     * @return the cached design time permissions, or null if none are cached
     */
    public DesignTimePermissionCollection getDesignTimePermissions(PermissionEntityReference reference) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");

        // Unlike the getOrCreate variant, this returns null when nothing is cached and inserts
        // nothing. Use it to tell "never loaded" from "loaded but empty".
        return localDesignTimePermissionCache.get(reference);
    }
    
    public Stream<DesignTimePermissionCollection> getAllDesignTimePermissionCollections() {
        // Streams the live values view. It is weakly consistent: concurrent puts and removals may
        // or may not show up, but iteration does not throw ConcurrentModificationException.
        return localDesignTimePermissionCache.values().stream();
    }


    /**
     * Gets the RunTimePermissionCollection for the entity from the cache, creating an empty one if none exists.
     * 
     * @param entityReference the entity
     * @param isInstancePermission whether instance permissions are requested
     * @return the cached run time permissions
     */
    public RunTimePermissionCollection getRunTimePermissionsForEntity(EntityReference entityReference,  boolean isInstancePermission) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(entityReference, isInstancePermission);
        return getOrCreateRunTimePermissions(permissionReference);
    }
    
    /**
     * Internal lookup for getting information from the Run Time cache for an entity collection
     * 
     * @param collectionType the entity collection type
     * @return the cached run time permissions
     */
    public RunTimePermissionCollection getRunTimePermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType) {
        ArgumentValidator.validateNotNull(collectionType, "collectionType cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(collectionType);
        return getOrCreateRunTimePermissions(permissionReference);
    }
    
    /**
     * Will make sure that the cache has stored some permissions into it for the specified reference
     */
    public RunTimePermissionCollection getOrCreateRunTimePermissions(PermissionEntityReference reference) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        // Atomic create-if-missing, as for design time; the cached empty collection is shared by
        // all callers.
        return localRunTimePermissionCache.computeIfAbsent(reference, coll -> { 
            return new RunTimePermissionCollection();
        });
    }
    
    /**
     * Gets the RunTimePermissionCollection for the reference from the cache.
     * 
     * @param reference the permission reference
     * @return the cached run time permissions, or null if none are cached
     */
    public RunTimePermissionCollection getRunTimePermissions(PermissionEntityReference reference) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");

        return localRunTimePermissionCache.get(reference);
    }
    
    public Stream<RunTimePermissionCollection> getAllRunTimePermissionCollections() {
        return localRunTimePermissionCache.values().stream();
    }

    /**
     * Gets the VisibilityPermissionCollection for the entity from the cache, creating an empty one if none exists.
     * 
     * @param entityReference the entity
     * @param isInstancePermission whether instance permissions are requested
     * @return the cached visibility permissions
     */
    public VisibilityPermissionCollection getVisibilityPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(entityReference, isInstancePermission);
        return getOrCreateVisibilityPermissions(permissionReference);
    }
    
    /**
     * Internal lookup for getting information from the Visibility cache for an entity collection
     * 
     * @param collectionType the entity collection type
     * @return the cached visibility permissions
     */
    public VisibilityPermissionCollection getVisibilityPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType) {
        ArgumentValidator.validateNotNull(collectionType, "collectionType cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(collectionType);
        return getOrCreateVisibilityPermissions(permissionReference);
    }
    
    /**
     * Will make sure that the cache has stored some permissions into it for the specified reference
     */
    public VisibilityPermissionCollection getOrCreateVisibilityPermissions(PermissionEntityReference reference) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        // Atomic create-if-missing, as for design time; the cached empty collection is shared by
        // all callers.
        return localVisibilityPermissionCache.computeIfAbsent(reference, coll -> { 
            return new VisibilityPermissionCollection();
        });
    }
    
    /**
     * Gets the VisibilityPermissionCollection for the reference from the cache.
     * 
     * @param reference the permission reference
     * @return the cached visibility permissions, or null if none are cached
     */
    public VisibilityPermissionCollection getVisibilityPermissions(PermissionEntityReference reference) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");

        return localVisibilityPermissionCache.get(reference);
    }
    
    public Stream<VisibilityPermissionCollection> getAllVisibilityPermissionCollections() {
        return localVisibilityPermissionCache.values().stream();
    }
    
    /**
     * The overload, and so which of the three caches is written, is chosen by the static type of
     * the permissions argument.
     */
    public void setPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission, DesignTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(entityReference, isInstancePermission);
        setPermissions(permissionReference, permissions);
    }
    
    public void setPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission, RunTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(entityReference, isInstancePermission);
        setPermissions(permissionReference, permissions);
    }
    
    public void setPermissionsForEntity(EntityReference entityReference, boolean isInstancePermission, VisibilityPermissionCollection permissions) {
        ArgumentValidator.validateNotNull(entityReference, "entityReference cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(entityReference, isInstancePermission);
        setPermissions(permissionReference, permissions);
    }
    
    /**
     * Writes the collection-level entry for the type, which is a different key from any single
     * entity's entry.
     */
    public void setPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType, DesignTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(collectionType, "collectionType cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(collectionType);
        setPermissions(permissionReference, permissions);
    }
    
    public void setPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType, RunTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(collectionType, "collectionType cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(collectionType);
        setPermissions(permissionReference, permissions);
    }
    
    public void setPermissionsForEntityCollection(RelationshipTypes.BrilabexRelationshipTypes collectionType, VisibilityPermissionCollection permissions) {
        ArgumentValidator.validateNotNull(collectionType, "collectionType cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        PermissionEntityReference permissionReference = new PermissionEntityReference(collectionType);
        setPermissions(permissionReference, permissions);
    }
    
    /**
     * WARNING! Adding requested Design Time permissions into the AuthorizationCache. This is susceptible to 
     * Cache Corruption if an incorrect PermissionEntityReference is provided with a Design Time Permission Collection. 
     * 
     * Be especially careful when using this method with a PermissionEntityReference of type ENTITY. 
     */
    public void setPermissions(PermissionEntityReference reference, DesignTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        // Replaces any cached collection wholesale. Holders of the previous instance keep using it
        // and do not see this one.
        localDesignTimePermissionCache.put(reference, permissions);
        
        // The guard skips JSON serialization of the whole collection when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Setting designTime permissions for {}: {}", reference.toString(), getPermissionsAsString(permissions));
        }
    }
    
    /**
     * WARNING! Adding requested Run Time permissions into the AuthorizationCache. This is susceptible to 
     * Cache Corruption if an incorrect PermissionEntityReference is provided with a Run Time Permission Collection. 
     * 
     * Be especially careful when using this method with a PermissionEntityReference of type ENTITY. 
     */
    public void setPermissions(PermissionEntityReference reference, RunTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        // Wholesale replacement, as for design time permissions.
        localRunTimePermissionCache.put(reference, permissions);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Setting runtime permissions for {}: {}", reference.toString(), getPermissionsAsString(permissions));
        }
    }
    
    /**
     * WARNING! Adding requested visibility permissions into the AuthorizationCache. This is susceptible to 
     * Cache Corruption if an incorrect PermissionEntityReference is provided with a Visibility Permission Collection. 
     * 
     * Be especially careful when using this method with a PermissionEntityReference of type ENTITY. 
     */
    public void setPermissions(PermissionEntityReference reference, VisibilityPermissionCollection permissions) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        ArgumentValidator.validateNotNull(permissions, "permissions cannot be null");
        // Wholesale replacement, as for design time permissions.
        localVisibilityPermissionCache.put(reference, permissions);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Setting visibility permissions for {}: {}", reference.toString(), getPermissionsAsString(permissions));
        }
    }

    /**
     * Sets the provided design time permissions in the cache if they are not null or removes the permissions
     * from the cache if they are null.
     * 
     * WARNING! Adding requested Design Time permissions into the AuthorizationCache. This is susceptible to 
     * Cache Corruption if an incorrect PermissionEntityReference is provided with a Design Time Permission Collection. 
     * 
     * Be especially careful when using this method with a PermissionEntityReference of type ENTITY. 
     */
    public void setOrRemovePermissions(PermissionEntityReference reference, DesignTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        // With ConcurrentHashMap.compute, a null result removes the mapping, so unlike
        // setPermissions a null collection is accepted here and evicts the entry. The update is
        // atomic per key.
        localDesignTimePermissionCache.compute(reference, (k,v) -> permissions);
    }

    /**
     * Sets the provided run time permissions in the cache if they are not null or removes the permissions
     * from the cache if they are null.
     * 
     * WARNING! Adding requested Run Time permissions into the AuthorizationCache. This is susceptible to 
     * Cache Corruption if an incorrect PermissionEntityReference is provided with a Run Time Permission Collection. 
     * 
     * Be especially careful when using this method with a PermissionEntityReference of type ENTITY. 
     */
    public void setOrRemovePermissions(PermissionEntityReference reference, RunTimePermissionCollection permissions) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        // A null collection removes the run time entry; otherwise it replaces it atomically.
        localRunTimePermissionCache.compute(reference, (k,v) -> permissions);
    }
    
    /**
     * Sets the provided visibility permissions in the cache if they are not null or removes the permissions
     * from the cache if they are null.
     * 
     * WARNING! Adding requested visibility permissions into the AuthorizationCache. This is susceptible to 
     * Cache Corruption if an incorrect PermissionEntityReference is provided with a Visibility Permission Collection. 
     * 
     * Be especially careful when using this method with a PermissionEntityReference of type ENTITY. 
     */
    public void setOrRemovePermissions(PermissionEntityReference reference, VisibilityPermissionCollection permissions) {
        ArgumentValidator.validateNotNull(reference, "reference cannot be null");
        // A null collection removes the visibility entry; otherwise it replaces it atomically.
        localVisibilityPermissionCache.compute(reference, (k,v) -> permissions);
    }
    
    private String getPermissionsAsString(DesignTimePermissionCollection permissions) {
        try {
            // Only used for debug output. A serialization failure is logged without the exception
            // and an empty string is returned, so a setter never fails because of logging.
            return permissions.toJSON().toString();
        } catch (Exception ex) {
            logger.error("Could not convert design time permissions to string format");
            return "";
        }
    }

    private String getPermissionsAsString(RunTimePermissionCollection permissions) {
        try {
            return permissions.toJSON().toString();
        } catch (Exception ex) {
            logger.error("Could not convert run time permissions to string format");
            return "";
        }
    }

    private String getPermissionsAsString(VisibilityPermissionCollection permissions) {
        try {
            return permissions.toJSON().toString();
        } catch (Exception ex) {
            logger.error("Could not convert visibility permissions to string format");
            return "";
        }
    }

}
