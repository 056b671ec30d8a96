/*
 * Loads and saves ThingPackages through ThingPackageDocumentModel, using the same read and write
 * steps as the other providers. The constructor registers a converter that turns a stored entry
 * into a model bound to a new, empty ThingPackage. fromStorage also starts from a new
 * ThingPackage, so every load fills a fresh object.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IThingPackageModelProvider;
import com.brilabex.thingpackages.ThingPackage;

import java.util.Map;
import java.util.function.Function;

public class ThingPackageDocumentModelProvider extends RootEntityDocumentModelProvider<ThingPackage> implements IThingPackageModelProvider {

	public ThingPackageDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
		setDocumentModelConverterFunction(new Function<Map.Entry<String,EntityValueCollection>, DocumentModel>() {
			@Override
			public DocumentModel apply(Map.Entry<String, EntityValueCollection> entry) {
				// Only the entry's key is used, and its value collection is not handed to the
				// model here.
				return ThingPackageDocumentModelProvider.this.getDocumentModel(entry.getKey(), new ThingPackage());
			}
		});
	}

	@Override
	public ThingPackage fromStorage(String id) throws Exception {
		// A new package is passed in rather than a class, so the model fills this object directly
		// and getEntityObject returns it.
		ThingPackage thingPackage = new ThingPackage();
		ThingPackageDocumentModel model = (ThingPackageDocumentModel) this.getDocumentModel(id, thingPackage);
		model.readEntity();
		return model.getEntityObject();
	}

	@Override
	public String toStorage(ThingPackage entity) throws Exception {
		// The model is bound to the caller's own entity, and its id is returned after the write.
		ThingPackageDocumentModel model = (ThingPackageDocumentModel) this.getDocumentModel(entity.getID(), entity);
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}
}
