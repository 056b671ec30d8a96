/*
 * Keeps two in-memory indexes of entity relationships: for each entity, the relationships it uses,
 * and for each referenced entity, the inverse relationships pointing back at it. Subclasses supply
 * the uses set for an entity; this class replaces the stored set and rebuilds the reverse entries
 * from it. Every write goes through one lock per manager instance, while reads return unmodifiable
 * views of the concurrent maps without locking.
 */
package com.brilabex.system.subsystems.relationships.entity.manager;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.relationships.entity.manager.data.IEntityRelationship;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public abstract class EntityRelationshipManager implements IEntityRelationshipManager {

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityRelationshipManager.class);
    private final Object RELATIONSHIP_LOCK_OBJECT = new Object();
    /**
     * Keyed by the using entity. The value is the same set object that the subclass passed in,
     * stored without copying.
     */
    private ConcurrentHashMap<EntityReference, Set<IEntityRelationship>> usesMap = new ConcurrentHashMap<EntityReference, Set<IEntityRelationship>>();
    /**
     * Keyed by the role-B entity of each uses relationship. Example: when Thing1 uses Thing2, the
     * relationship is stored under Thing1 in usesMap and its inverse under Thing2 here.
     */
    private ConcurrentHashMap<EntityReference, Set<IEntityRelationship>> usedByMap = new ConcurrentHashMap<EntityReference, Set<IEntityRelationship>>();

    EntityRelationshipManager() {
    }

    abstract void initializeRelationships();

    @Override
    public abstract void initializeRelationshipsForEntity(RootEntity entity);

    /**
     * Clearing first and then adding makes the call a full replacement, so calling it twice for
     * the same entity does not keep entries from the earlier scan. Exceptions are logged with
     * their message only, and any state reached before the failure stays in place.
     */
    void initializeRelationshipsForEntity(RootEntity entity, Set<IEntityRelationship> usesRelationships) {
        synchronized (RELATIONSHIP_LOCK_OBJECT) {
            try {
                EntityReference entityReference = entity.getEntityReference();

                // clear out any existing relationships for the entity
                clearRelationshipsForEntity(entityReference);
                // initialize relationships for entity

                logger.debug("Initializing relationships for {}.", entityReference);
                addUsesRelationshipsForEntity(entityReference, usesRelationships);

                addUsedByRelationshipsFromEntity(entityReference);
            } catch (Exception e) {
                logger.error("Error initializing relationship here for the entity {} : {}", entity.getEntityReference().getEntityName(), e.getMessage());
            }

        }
    }

    @Override
    public abstract void clearRelationshipsForEntity(RootEntity entity);

    /**
     * Order matters here: the used-by pruning reads this entity's uses from usesMap, so it must
     * run before that entry is removed.
     */
    void clearRelationshipsForEntity(EntityReference entityReference) {
        synchronized (RELATIONSHIP_LOCK_OBJECT) {
            try {
                clearUsedByRelationshipsFromEntity(entityReference);
                clearUsesRelationshipsForEntity(entityReference);
            } catch (Exception e) {
                logger.error("Error clearing relationship here for the entity {} : {}", entityReference.getEntityName(), e.getMessage());

            }
        }
    }

    /**
     * For each uses relationship of the entity, removes that relationship object from the set
     * stored under its role-B target. Targets that have no set are skipped, and sets that become
     * empty stay in the map.
     */
    private void clearUsedByRelationshipsFromEntity(EntityReference entity) {
        if (usesMap.containsKey(entity)) {
            Set<IEntityRelationship> uses = usesMap.get(entity);
            for (IEntityRelationship use : uses) {
                if (usedByMap.containsKey(use.getReferenceForRoleB())) {
                    usedByMap.get(use.getReferenceForRoleB()).remove(use);
                }
            }
        }
    }

    @Override
    public Set<IEntityRelationship> getUses(EntityReference entity) {
        // An unknown entity yields an empty set rather than null. The result is a read-only view,
        // so later updates to the stored set are visible through it; getUsedBy below returns the
        // same kind of view.
        return Collections.unmodifiableSet(usesMap.getOrDefault(entity, Collections.emptySet()));
    }

    @Override
    public Set<IEntityRelationship> getUsedBy(EntityReference entity) {
        return Collections.unmodifiableSet(usedByMap.getOrDefault(entity, Collections.emptySet()));
    }

    private void clearUsesRelationshipsForEntity(EntityReference entity) {
        usesMap.remove(entity);
    }

    private void addUsesRelationshipsForEntity(EntityReference entity, Set<IEntityRelationship> usesRelationships) {
        usesMap.put(entity, usesRelationships);
    }

    /**
     * On first use, the target's set is created as a concurrent key set. Otherwise the inverse is
     * added to the existing set, where an equal inverse already present is kept only once.
     */
    private void addUsedByRelationshipsFromEntity(EntityReference entity) {
        if (usesMap.containsKey(entity)) {

            Set<IEntityRelationship> uses = usesMap.get(entity);
            for (IEntityRelationship use : uses) {
                if (usedByMap.containsKey(use.getReferenceForRoleB())) {
                    usedByMap.get(use.getReferenceForRoleB()).add(use.getInverseRelationship());
                } else {
                    Set<IEntityRelationship> usedBy = ConcurrentHashMap.<IEntityRelationship> newKeySet();
                    usedBy.add(use.getInverseRelationship());
                    usedByMap.put(use.getReferenceForRoleB(), usedBy);
                }
            }
        }
    }
}
