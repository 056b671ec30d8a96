/*
 * Maps a DirectoryService to and from a stored property collection with three extra keys:
 * className, enabled and priority. Both build methods run the base build, set the id, read the
 * shared root-entity properties and then copy each extra key only when it is present. The migrated
 * variant differs only in using the pre-PPB root reader. writeEntity writes the root properties
 * and all three keys, and readEntity rebuilds the model from getValueCollection.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.security.directoryservices.DirectoryService;

/**
 * Document model for the Directory Service entity
 */
public class DirectoryServiceDocumentModel extends DocumentModel {

	public DirectoryServiceDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}

	public DirectoryServiceDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}

	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildModel(propertyMap, buildModel);

		setBuildModelInitialized(buildModel);

		DirectoryService service = (DirectoryService) getEntity();
		service.setID(_id);
		
		readRootEntityProperties(propertyMap, service);
		
		// An absent key leaves the matching field with whatever value the entity already held.
		if(propertyMap.containsKey("className")) {
			service.setClassName(propertyMap.getStringValue("className"));
		}
		
		if(propertyMap.containsKey("enabled")) {
			// The casts require enabled to be stored as a Boolean and priority as an Integer; any
			// other stored type throws ClassCastException.
			service.setEnabled((Boolean) propertyMap.getValue("enabled"));
		}
		
		if(propertyMap.containsKey("priority")) {
			service.setPriority((Integer) propertyMap.getValue("priority"));
		}
		
		return this;
	}

	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildPrePPBMigratedModel(propertyMap, buildModel); 
		
		setBuildModelInitialized(buildModel);

		DirectoryService service = (DirectoryService) getEntity();
		service.setID(_id);
		
		readPrePPBMigratedRootEntityProperties(propertyMap, service);
		
		if(propertyMap.containsKey("className")) {
			service.setClassName(propertyMap.getStringValue("className"));
		}
		
		if(propertyMap.containsKey("enabled")) {
			service.setEnabled((Boolean) propertyMap.getValue("enabled"));
		}
		
		if(propertyMap.containsKey("priority")) {
			service.setPriority((Integer) propertyMap.getValue("priority"));
		}

		return this;
	}
	
	@Override
	public DocumentModel readEntity() throws Exception {
		return buildModel(getValueCollection(), false);
	}

	@Override
	public DocumentModel writeEntity() throws Exception {
		writeRootEntity();

		// All three keys are always written, so a record this method saved passes every
		// containsKey check when it is read back.
		_propMap.add("className", ((DirectoryService) _entity).getClassName());
		_propMap.add("enabled", ((DirectoryService) _entity).isEnabled());
		_propMap.add("priority", ((DirectoryService) _entity).getPriority());

		return this;
	}

	/**
	 * Gets the Entity Object
	 * @return DirectoryService object
	 */
	@Override
	public DirectoryService getEntityObject() {
		// Sets the entity id from the model id each time before returning it.
		_entity.setID(getId());
		return (DirectoryService) _entity;
	}}
