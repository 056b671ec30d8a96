package com.brilabex.system.subsystems.relationships.entity.manager;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.system.subsystems.relationships.entity.manager.data.IEntityRelationship;

import java.util.Set;

/**
 * "Uses" runs from an entity to what it depends on, and "used by" is the reverse lookup. Changes
 * take a RootEntity, while queries take only an EntityReference.
 */
public interface IEntityRelationshipManager {

    /**
     * Initialize relationships.
     *
     * @param entity
     */
    public void initializeRelationshipsForEntity(RootEntity entity);

    /**
     * Clear all relationships associated with the entity
     *
     * @param entity
     */
    public void clearRelationshipsForEntity(RootEntity entity);

    /**
     * Get all uses relationships for entity.
     * e.g., get all entities used by Thing1:
     *       getUses(new EntityReference(Thing1));
     *
     * @param entity
     * @return Set of IEntityRelationship objects
     */
    public Set<IEntityRelationship> getUses(EntityReference entity);

    /**
     * Get all 'used by' relationships for entity.
     * e.g., get all entities using Thing2:
     *       getUsedBy(new EntityReference(Thing2));
     *
     * @param entity
     * @return Set of IEntityRelationship objects
     */
    public Set<IEntityRelationship> getUsedBy(EntityReference entity);
}
