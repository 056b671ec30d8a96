/*
 * Identifies one entity of a given type within a tenant by adding an entity id to EntityTypeId,
 * and round-trips through a '#'-joined string.
 */
package com.brilabex.persistence.common;

import com.brilabex.relationships.RelationshipTypes;

import java.io.Serializable;
import java.util.Objects;

public class EntityId extends EntityTypeId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;

    public EntityId() {
        super();
    }

    public EntityId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType, String entityId) {
        super(tenantId, entityType);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Expects tenant#type#entity, e.g. "t1#T#e7" gives tenant t1, type T, entity e7; extra parts
     * are ignored, fewer than three throw ArrayIndexOutOfBoundsException, and an unknown type name
     * throws IllegalArgumentException from valueOf.
     */
    public static EntityId fromIdString(String id) {
        String[] parts = id.split("#");
        RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(parts[1]);
        return new EntityId(parts[0], entityType, parts[2]);
    }

    @Override
    public String toIdString() {
        return super.toIdString() + "#" + entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        // Exact class equality means an EntityId never equals an EntryId that shares its first
        // three parts.
        if (o.getClass() != getClass()) return false;

        EntityId eid = null;
        eid = (EntityId) o;

        return super.equals(o) && Objects.equals(eid.getEntityId(), getEntityId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTenantId(), getEntityType(), getEntityId());
    }
}
