/*
 * Groups entity references by relationship type, keeping one name map per type in a concurrent map
 * that is filled lazily. Each add or remove first makes sure the type's name map exists through
 * computeIfAbsent, then changes it inside compute so the update runs under that key's atomic
 * remapping. Bulk and cross-map operations flatten the source into an EntityReferenceCollection
 * and replay it one reference at a time. Lookups rebuild references from each stored name paired
 * with its type key, and counts sum the sizes of the name maps.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Lightweight structure to keep track of entity references by type
@BrilabexExtensionApiClass(since={6, 6}, canInstantiate = true)
public final class EntityReferenceTypeMap extends SimplifiedConcurrentHashMap<BrilabexRelationshipTypes, EntityReferenceNameMap> {
	private static final Logger _logger = LoggerFactory.getLogger(EntityReferenceTypeMap.class);

    /**
     * Retrieve a mappings of entities by name
     * @param type The type of entities to retrieve
     * @return  A map used to map entity names to entity references
     */
    private EntityReferenceNameMap getEntityReferenceNameMap(BrilabexRelationshipTypes type){
        // Creates and stores an empty name map on the first request for a type, so callers get a
        // non-null map and the type then shows in keySet even if nothing is added to it.
        return this.computeIfAbsent(type, k -> new EntityReferenceNameMap());
    }

    // May register an empty name map for the reference's type as a side effect.
    public EntityReferenceNameMap getEntityReferenceMap(EntityReference member) {
        return getEntityReferenceNameMap(member.getType());
    }

    /**
     * Retrieve entity references contained in this map
     * @return Reference to the entities
     */
    public EntityReferenceCollection getEntityCollection() {
        // A new collection is built on each call, so later changes to this map don't show in it.
        EntityReferenceCollection collection = new EntityReferenceCollection();
        for(BrilabexRelationshipTypes type : this.keySet()) {
            EntityReferenceNameMap entities = this.get(type);
            // Name maps iterate as names only, and the type comes from the outer key, so a name
            // stored under two types yields two references.
            for(String name : entities) {
                collection.addMember(new EntityReference(name, type));
            }
        }
        return collection;
    }

    /**
     * Retrieve entity references contained in this map
     * @param type The relationship type of entity
     * @return Reference to the entities
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public EntityReferenceCollection getEntityCollection(BrilabexRelationshipTypes type) {
        EntityReferenceCollection collection = new EntityReferenceCollection();
        // Uses plain get rather than the creating lookup, so an unseen type leaves the map
        // unchanged and yields an empty collection.
        EntityReferenceNameMap entities = this.get(type);
        if(entities != null) {
            for (String name : entities) {
                collection.addMember(new EntityReference(name, type));
            }
        }
        return collection;
    }

    public boolean containsMember(BrilabexRelationshipTypes type, String name) {
        // The lookup registers an empty name map for an unseen type before the name check, which
        // then answers false.
        EntityReferenceNameMap nameMap = getEntityReferenceNameMap(type);
        if(nameMap == null) return false;
        return nameMap.hasMember(name);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public boolean containsMember(EntityReference member) {
        return containsMember(member.getType(), member.getName());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void removeMember(EntityReference member) {
        BrilabexRelationshipTypes key = member.getType();
        // Makes sure the entry exists so the remapping function below receives a non-null name
        // map.
        getEntityReferenceNameMap(key);
        // Returning v keeps the key even when its name map becomes empty, which is why hasMembers
        // checks sizes rather than keys.
        this.compute(key, (k, v) -> {
            v.removeMember(member);
            return v;
        });
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void removeMember(RootEntity member) {
        this.removeMember(new EntityReference(member));
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addMember(EntityReference member) {
        BrilabexRelationshipTypes key = member.getType();
        // Same two steps as removeMember: create the name map if absent, then change it inside
        // compute.
        getEntityReferenceNameMap(key);
        this.compute(key, (k, v) -> {
            v.addMember(member);
            return v;
        });
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addMember(RootEntity member) {
        // Rejects a null entity before it is wrapped in an EntityReference.
        ArgumentValidator.validateNotNull(member, "member was null");
        this.addMember(new EntityReference(member));
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addMembers(EntityReferenceCollection members) {
        for(EntityReference member : members) addMember(member);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addMembers(EntityReferenceTypeMap members) {
        ArgumentValidator.validateNotNull(members, "members was null");
        // Copies through a snapshot collection, so adding a map to itself walks a fixed list
        // rather than the live map.
        this.addMembers(members.getEntityCollection());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addUniqueMember(EntityReference member) {
        BrilabexRelationshipTypes key = member.getType();
        getEntityReferenceNameMap(key);
        this.compute(key, (k, v) -> {
            // Whether the reference counts as a duplicate is decided by the name map's
            // addUniqueMember, within this type's bucket only.
            v.addUniqueMember(member);
            return v;
        });
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addUniqueMember(RootEntity member) {
        addUniqueMember(new EntityReference(member));
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addUniqueMembers(EntityReferenceCollection members) {
        for(EntityReference member : members) this.addUniqueMember(member);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addUniqueMembers(EntityReferenceTypeMap members) {
        addUniqueMembers(members.getEntityCollection());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    void removeMembers(EntityReferenceCollection members) {
        // Removes each reference in turn, and a type not yet present gets an empty name map
        // created first.
        for(EntityReference member : members) this.removeMember(member);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void removeMembers(EntityReferenceTypeMap members) {
        removeMembers(members.getEntityCollection());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public boolean hasMembers(){
        for(BrilabexRelationshipTypes type : this.keySet()) {
            EntityReferenceNameMap entities = this.get(type);
            // Empty name maps can remain after removals or lookups, so a present key alone doesn't
            // mean there are members.
            if(entities.size() > 0) return true;
        }
        return false;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int getDependencyCount(){
        int count = 0;
        for(BrilabexRelationshipTypes type : this.keySet()) {
            EntityReferenceNameMap entities = this.get(type);
            // For example, two names under one type and one under another give 3, while empty name
            // maps add 0.
            count += entities.size();
        }
        return count;
    }
}
