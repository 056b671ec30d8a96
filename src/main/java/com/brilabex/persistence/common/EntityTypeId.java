/*
 * Identifies an entity type within a tenant and is the base of EntityId and EntryId, each of which
 * appends one more '#'-separated part to the id string and one more field to equality and hashing.
 */
package com.brilabex.persistence.common;

import com.brilabex.relationships.RelationshipTypes;

import java.io.Serializable;
import java.util.Objects;

public class EntityTypeId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tenantId;
	private RelationshipTypes.BrilabexRelationshipTypes entityType;

	public EntityTypeId() {
	}

	public EntityTypeId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType) {
		this.tenantId = tenantId;
		this.entityType = entityType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return entityType;
	}

	public void setEntityType(RelationshipTypes.BrilabexRelationshipTypes entityType) {
		this.entityType = entityType;
	}

	/**
	 * Splits tenant#type, e.g. "t1#T" gives tenant t1 and type T; parts beyond the second are
	 * ignored, so this also reads longer EntityId strings.
	 */
	public static EntityTypeId fromIdString(String id) {
		String[] parts = id.split("#");
		RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(parts[1]);
		return new EntityTypeId(parts[0], entityType);
	}

	public String toIdString() {
		// Null fields print as "null", which fromIdString cannot parse back as a type.
		return tenantId + "#" + entityType;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (this == o) {
			return true;
		}
		if (o.getClass() != this.getClass()) {
			return false;
		}

		EntityTypeId eid = null;
		eid = (EntityTypeId) o;

		return Objects.equals(eid.getTenantId(), getTenantId())
				&& Objects.equals(eid.getEntityType(), getEntityType());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getTenantId(), getEntityType());
	}
}
