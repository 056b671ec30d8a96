/*
 * Caches entity references in two levels, first by relationship type and then by entity name, down
 * to an EntityReferenceTypeMap that holds the members. Each public method takes an EntityReference
 * and splits it into its type and name. It passes that pair to a private overload or straight to
 * the inner map. Lookups go through computeIfAbsent, so asking for an unknown type or name stores
 * a new empty entry rather than returning null.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public final class EntityReferenceCache extends SimplifiedConcurrentHashMap<BrilabexRelationshipTypes, EntityReferenceCollectionMap> {
    /**
     * Every other method starts here, so even a read creates the map for a type that has none yet.
     */
    private EntityReferenceCollectionMap getEntityReferenceCollectionMap(BrilabexRelationshipTypes type) {
        return computeIfAbsent(type, key -> new EntityReferenceCollectionMap());
    }

    public EntityReferenceCollection getEntityReferenceCollection(BrilabexRelationshipTypes type, String name) {
        return getEntityReferenceCollectionMap(type).getEntityReferenceCollection(name);
    }

    public EntityReferenceCollection getEntityReferenceCollection(EntityReference reference) {
        // Same result as the type-and-name overload, with both values taken from the reference.
        return getEntityReferenceCollectionMap(reference.getType()).getEntityReferenceCollection(reference.getName());
    }

    public EntityReferenceTypeMap getEntityReferenceTypeMap(BrilabexRelationshipTypes type, String name) {
        return getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name);
    }

    public EntityReferenceTypeMap getEntityReferenceTypeMap(EntityReference reference) {
        return getEntityReferenceCollectionMap(reference.getType()).getEntityReferenceTypeMap(reference.getName());
    }

    private void addMember(BrilabexRelationshipTypes type, String name, EntityReference member) {
        // The name-level map is also created on demand, so adding to a new target needs no setup
        // call.
        getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).addMember(member);
    }

    public void addMember(EntityReference to, EntityReference member) {
        addMember(to.getType(), to.getName(), member);
    }

    private void removeMember(BrilabexRelationshipTypes type, String name, EntityReference member) {
        getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).removeMember(member);
    }

    public void removeMember(EntityReference to, EntityReference member) {
        removeMember(to.getType(), to.getName(), member);
    }

    private void addMembers(BrilabexRelationshipTypes type, String name, EntityReferenceCollection members) {
        getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).addMembers(members);
    }

    public void addMembers(EntityReference to, EntityReferenceCollection members) {
        addMembers(to.getType(), to.getName(), members);
    }

    private void removeMembers(BrilabexRelationshipTypes type, String name, EntityReferenceCollection members) {
        getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).removeMembers(members);
    }

    public void removeMembers(EntityReference to, EntityReferenceCollection members) {
        removeMembers(to.getType(), to.getName(), members);
    }

    public void removeAllMembers(EntityReference to) {
        // Removes the whole name entry from the type's map; the next lookup for that name starts
        // with a new empty map.
        getEntityReferenceCollectionMap(to.getType()).removeAllMembers(to.getName());
    }
}
