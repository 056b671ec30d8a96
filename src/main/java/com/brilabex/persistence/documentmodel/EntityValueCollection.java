/*
 * A ValueCollection that also carries the id token of the entity its values belong to. The token
 * stays null when the collection is built with no arguments.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.types.collections.ValueCollection;

public final class EntityValueCollection extends ValueCollection {

	private static final long serialVersionUID = 1L;
	private BaseIdToken<?> token;
	
	public EntityValueCollection() {
		this.token = null;
	}
	
	public EntityValueCollection(BaseIdToken<?> entityId) {
		this.token = entityId;
	}
	
	public BaseIdToken<?> getEntityId() {
		return token;
	}

	public void setEntityId(BaseIdToken<?> entityId) {
		this.token = entityId;
	}	
	
}
