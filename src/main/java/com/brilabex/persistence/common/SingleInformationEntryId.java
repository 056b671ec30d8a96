/*
 * Adds an entry id to the tenant and entity type held by EntityTypeId. fromIdString reads tenant,
 * entity type name and entry id as the first three '#'-separated parts, and toIdString appends '#'
 * and the entry id to the parent's id string.
 */
package com.brilabex.persistence.common;

import com.brilabex.relationships.RelationshipTypes;

import java.util.Objects;

public class SingleInformationEntryId extends EntityTypeId {
	
	private static final long serialVersionUID = 1L;
	
	private String _entryId = null;

	public SingleInformationEntryId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType,String entryId) {
		
		super(tenantId,entityType);
		_entryId = entryId;
		
	}
	public SingleInformationEntryId(EntityTypeId entityTypeId,String entryId) {
		
		this(entityTypeId.getTenantId(),entityTypeId.getEntityType(),entryId);

	}
	
	public String getEntryId() {
		return _entryId;
	}
	
	public void setEntryId(String entryId) {
		_entryId = entryId;
	}
	
	public static SingleInformationEntryId fromIdString(String id) {
		
		// E.g. "tenant#TYPE#entry" gives three parts; fewer parts throw
		// ArrayIndexOutOfBoundsException, a name that is not an enum constant makes valueOf throw,
		// and parts past the third are ignored.
		String[] parts = id.split("#");

		RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(parts[1]);
		
		return new SingleInformationEntryId(parts[0],entityType, parts[2]);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.common.EntityTypeId#toIdString()
	 */
	@Override
	public String toIdString() {
		return super.toIdString() + "#" + _entryId;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}
		
		// Exact class match rather than instanceof, so a subclass instance never equals this one.
		if (o.getClass() != this.getClass()) {
			return false;
		}
		
		SingleInformationEntryId id = null;
		id = (SingleInformationEntryId) o;
		
		return super.equals(o) && Objects.equals(id.getEntryId(), this.getEntryId());
	}

	
	public int hashCode() {
		// Hashes the tenant, entity type and entry id; a null entry id is allowed by Objects.hash.
		return Objects.hash(this.getTenantId(),this.getEntityType(),this.getEntryId());
	}

	
}
