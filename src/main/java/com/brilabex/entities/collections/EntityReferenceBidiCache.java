package com.brilabex.entities.collections;

import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A simple bi-directional cache for keeping track of referential information
 * between EntityReference items. This expects the caller to know which
 * direction the reference is desired. To get the non-direct entity references
 * of a things, simply call {@link #getEntityReferenceCollection} with an
 * {@link EntityReference} object designating the thing's information. To get
 * the things linked to a given collection just call
 * {@link #getDirectEntityReferenceCollection(EntityReference)} on the object
 * returned by {@link #inverse()}.
 */
public class EntityReferenceBidiCache {

    BiMultimap<EntityReference> biMultimap;
    EntityReferenceBidiCache inverse;

    public EntityReferenceBidiCache() {
        this.biMultimap = new BiMultimap<>();
        // Wraps the multimap's inverse, so both caches share one store. Members added here can be
        // looked up from the inverse by member.
        this.inverse = new EntityReferenceBidiCache(biMultimap.inverse(), this);
    }

    private EntityReferenceBidiCache(BiMultimap<EntityReference> biMultimap, EntityReferenceBidiCache inverse) {
        super();
        this.biMultimap = biMultimap;
        this.inverse = inverse;
    }

    public EntityReferenceBidiCache inverse() {
        return this.inverse;
    }

    public EntityReferenceCollection getEntityReferenceCollection(EntityReference reference) {
        return this.getEntityReferenceCollection(reference, Optional.empty());
    }

    /**
     * Collects the whole transitive closure, then reverses it so descendants come before the
     * entries that lead to them. The filter is applied only afterwards, so a non-matching entry
     * still contributes its descendants.
     */
    public EntityReferenceCollection getEntityReferenceCollection(EntityReference reference, Optional<BrilabexRelationshipTypes> filter) {
        EntityReferenceCollection result = new EntityReferenceCollection();
        List<EntityReference> references = this.biMultimap.getAllValues(reference);
        Collections.reverse(references);
        for (EntityReference ref : references) {
            if (filter.isPresent()) {
                if (ref.getType() == filter.get()) {
                    result.add(ref);
                }
            } else {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Unlike the method above, the walk continues only through entries of the given type. A
     * non-matching entry stops the search below it.
     */
    public EntityReferenceCollection getReferencedEntitiesOfType(EntityReference reference, BrilabexRelationshipTypes type) {
        EntityReferenceCollection result = new EntityReferenceCollection();
        for (EntityReference ref : this.biMultimap.get(reference)) {
            if (ref.getType() == type) {
                result.add(ref);
                result.addAll(getReferencedEntitiesOfType(ref, type));
            }
        }
        return result;
    }

    /**
     * Looks at direct members only.
     */
    public boolean hasDirectReferencesOfType(EntityReference reference, BrilabexRelationshipTypes type) {
        for (EntityReference ref : this.biMultimap.get(reference)) {
            if (ref.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies before reversing because a set cannot be reordered. Sibling order comes from
     * a hash set, so reversing does not restore insertion order.
     */
    public EntityReferenceCollection getDirectEntityReferenceCollection(EntityReference reference) {
        EntityReferenceCollection result = new EntityReferenceCollection();
        List<EntityReference> references = this.biMultimap.get(reference).stream().collect(Collectors.toList());
        Collections.reverse(references);
        for (EntityReference ref : references) {
            result.add(ref);
        }
        return result;
    }

    public void addMember(EntityReference to, EntityReference member) {
        this.biMultimap.put(to, member);
    }

    public void removeMember(EntityReference to, EntityReference member) {
        this.biMultimap.remove(to, member);
    }

    public void addMembers(EntityReference to, EntityReferenceCollection members) {
        for (EntityReference ref : members) {
            addMember(to, ref);
        }
    }

    public void removeMembers(EntityReference to, EntityReferenceCollection members) {
        for (EntityReference ref : members) {
            this.biMultimap.remove(to, ref);
        }
    }

    /**
     * Drops only the entries where "to" is the container. Entries that list "to" as a member stay.
     */
    public void removeAllMembers(EntityReference to) {
        this.biMultimap.removeAll(to);
    }

    public void clear() {
        this.biMultimap.clear();
    }
}
