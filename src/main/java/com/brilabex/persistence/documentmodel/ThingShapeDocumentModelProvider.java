/*
 * Loads and stores ThingShape entities through ThingShapeDocumentModel: fromStorage fills a fresh
 * entity by id, and toStorage writes one and returns its id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IThingShapeModelProvider;
import com.brilabex.thingshape.ThingShape;

class ThingShapeDocumentModelProvider extends RootEntityDocumentModelProvider<ThingShape> implements IThingShapeModelProvider {

	ThingShapeDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
		setDocumentModelConverterFunction((x) -> getDocumentModel(x.getKey(), new ThingShape()));
	}

	@Override
	public ThingShape fromStorage(String id) throws Exception {
		ThingShape thingShape = new ThingShape();
		ThingShapeDocumentModel model = (ThingShapeDocumentModel) getDocumentModel(id, thingShape);
		model.readEntity();
		return model.getEntityObject();
	}

	@Override
	public String toStorage(ThingShape entity) throws Exception {
		ThingShapeDocumentModel model = (ThingShapeDocumentModel) getDocumentModel(entity.getID(), entity);
		// writeEntity must run first, so that the property map holds the entity's values before
		// model.toStorage() persists them.
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}
}
