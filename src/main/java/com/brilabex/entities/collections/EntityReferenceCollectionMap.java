/*
 * Maps entity names to an EntityReferenceTypeMap and creates that map the first time a name is
 * asked for. Every read and write goes through getEntityReferenceTypeMap, so no method returns
 * null for an unknown name. removeAllMembers instead drops the whole entry.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public final class EntityReferenceCollectionMap extends SimplifiedConcurrentHashMap<String, EntityReferenceTypeMap> {
    public EntityReferenceCollection getEntityReferenceCollection(String name) {
        return getEntityReferenceTypeMap(name).getEntityCollection();
    }

    public EntityReferenceCollection getEntityReferenceCollection(String name, BrilabexRelationshipTypes type) {
        // Passes the type to the name's map, which does the filtering.
        return getEntityReferenceTypeMap(name).getEntityCollection(type);
    }

    public EntityReferenceCollection getEntityReferenceCollection(EntityReference entityReference) {
        return getEntityReferenceCollection(entityReference.getName());
    }

    EntityReferenceTypeMap getEntityReferenceTypeMap(String name) {
        // Stores a new empty map for an unseen name, so later calls for that name share the same
        // instance.
        return computeIfAbsent(name, key -> new EntityReferenceTypeMap());
    }

    public void addMember(String name, EntityReference member) {
        getEntityReferenceTypeMap(name).addMember(member);
    }

    public void removeMember(String name, EntityReference member) {
        getEntityReferenceTypeMap(name).removeMember(member);
    }

    public void addMembers(String name, EntityReferenceCollection members) {
        getEntityReferenceTypeMap(name).addMembers(members);
    }

    public void removeMembers(String name, EntityReferenceCollection members) {
        getEntityReferenceTypeMap(name).removeMembers(members);
    }

    void removeAllMembers(String name) {
        // Removes the entry instead of emptying it; a later lookup of the name creates a new map.
        remove(name);
    }
}
