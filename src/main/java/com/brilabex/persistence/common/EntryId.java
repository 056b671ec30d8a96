/*
 * Identifies a single entry inside an entity by adding an entry id to EntityId, giving
 * tenant#type#entity#entry as its string form.
 */
package com.brilabex.persistence.common;

import com.brilabex.relationships.RelationshipTypes;

import java.util.Objects;

public class EntryId extends EntityId {

    private static final long serialVersionUID = 1L;

    private String entryId;

    public EntryId() {
        super();
    }

    public EntryId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType, String entityId, String entryId) {
        super(tenantId, entityType, entityId);
        this.entryId = entryId;
    }
    
    /**
     * Copies tenant, type and entity id out of an existing EntityId, so the argument must not be
     * null.
     */
    public EntryId(EntityId entityId, String entryId) {
        this(entityId.getTenantId(), entityId.getEntityType(), entityId.getEntityId(), entryId);
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Needs at least four '#'-separated parts, e.g. "t1#T#e7#r3" gives entry r3; fewer throw
     * ArrayIndexOutOfBoundsException.
     */
    public static EntryId fromIdString(String id) {
        String[] parts = id.split("#");
        RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(parts[1]);
        return new EntryId(parts[0], entityType, parts[2], parts[3]);
    }

    @Override
    public String toIdString() {
        return super.toIdString() + "#" + entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (o.getClass() != getClass()) return false;

        EntryId eid = null;
        eid = (EntryId) o;

        return super.equals(o) && Objects.equals(eid.getEntryId(), getEntryId());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values equals compares, so equal ids always share a hash.
        return Objects.hash(getTenantId(), getEntityType(), getEntityId(), getEntryId());
    }
}
