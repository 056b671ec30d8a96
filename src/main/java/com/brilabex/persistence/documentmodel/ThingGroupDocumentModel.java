/*
 * Gives ThingGroupDocumentModelBase's two constructor forms, by entity class or by entity, a
 * public type here, adding no behavior of its own.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.thinggroups.ThingGroupDocumentModelBase;

public class ThingGroupDocumentModel extends ThingGroupDocumentModelBase {
	public ThingGroupDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}

	public ThingGroupDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}
}
