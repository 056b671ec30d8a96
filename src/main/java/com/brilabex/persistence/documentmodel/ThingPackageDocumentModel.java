/*
 * Maps a ThingPackage to stored values made of the shared root fields plus its class name.
 * buildModel sets the id, reads the root fields and copies className only when that key is
 * present. A missing key therefore leaves the package's current class name untouched.
 * getEntityObject returns the held entity itself after setting its id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.thingpackages.ThingPackage;

public class ThingPackageDocumentModel extends DocumentModel {
	
	public ThingPackageDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}	
	
	public ThingPackageDocumentModel(String id, RootEntity entity) {
		super(id,entity);
	}	
	
	@Override
	public DocumentModel buildModel(final EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildModel(propertyMap, buildModel);
		this.setBuildModelInitialized(buildModel);
		
		ThingPackage entity = (ThingPackage)this.getEntity();
		entity.setID(this._id);
		this.readRootEntityProperties(propertyMap, entity);
		
		// Checked with containsKey, so a stored document without className still builds.
		if (propertyMap.containsKey("className"))
			entity.setClassName(propertyMap.getStringValue("className"));
		
		return this;
	}

	@Override
	public DocumentModel readEntity() throws Exception {
		return this.buildModel(this.getValueCollection(), false);	
	}

	@Override
	public DocumentModel writeEntity() throws Exception {
		this.writeRootEntity();
		ThingPackage entity = (ThingPackage)this.getEntity();
		this._propMap.add("className", entity.getClassName());
		return this;
	}

	@Override
	public ThingPackage getEntityObject() {
		this._entity.setID(this.getId());
		// No copy or instance is created; the caller gets the same object that this model filled
		// in.
		return (ThingPackage)this._entity;
	}
}
