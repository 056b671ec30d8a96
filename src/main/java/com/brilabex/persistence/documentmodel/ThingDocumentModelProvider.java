/*
 * Loads and saves Things through ThingDocumentModel: fromStorage builds a model for the id, reads
 * it and returns the instance from getEntityObject, and toStorage writes the entity into a model
 * and persists it. The setters change one stored field through the driver without loading the
 * Thing. Their key names must match the keys ThingDocumentModel reads and writes.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IThingModelProvider;
import com.brilabex.things.Thing;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

class ThingDocumentModelProvider extends RootEntityDocumentModelProvider<Thing> implements IThingModelProvider {

	ThingDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	@Override
	public Thing fromStorage(String id) throws Exception{
		// The model is asked for by id and Thing class, and the result must be a
		// ThingDocumentModel for the cast to hold.
		ThingDocumentModel model = (ThingDocumentModel) this.getDocumentModel(id, Thing.class);
		model.readEntity();
		// Can return null, because getEntityObject returns null when it cannot create the Thing
		// instance.
		return model.getEntityObject();
	}

	@Override
	public String toStorage(Thing entity) throws Exception {
		ThingDocumentModel model = (ThingDocumentModel) this.getDocumentModel(entity.getID(), entity);
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}
	@Override
	public boolean entityExists(final String id) throws Exception {
		return this.getDriver().entityExists(id);
	}

	@Override
	public void setValueStreamName(String id, String valueStreamName) throws Exception {
		// Each value is wrapped in a primitive before it goes to the driver, and no other field of
		// the Thing is touched.
		this.getDriver().setProperty(id, "valueStream", (IPrimitiveType) new StringPrimitive(valueStreamName));
	}

	@Override
	public void setEnabled(String id, boolean isEnabled) throws Exception {
		this.getDriver().setProperty(id, "enabled", (IPrimitiveType) new BooleanPrimitive(isEnabled));
	}
	@Override
	public void setIdentifier(String id, String identifier) throws Exception {
		this.getDriver().setProperty(id, "identifier", (IPrimitiveType) new StringPrimitive(identifier));
	}

	@Override
	public void setPublished(String id, boolean value) throws Exception {
		this.getDriver().setProperty(id, "published", (IPrimitiveType) new BooleanPrimitive(value));
	}

	@Override
	public void insertAllBuiltInPropertiesVTQIntoCache(PropertyValueCache propertyValueCache) throws Exception {
		this.getDriver().insertAllBuiltInPropertiesVTQIntoCache(propertyValueCache);
	}
}
