/*
 * Maps a Log entity to and from a document's property map under the single extra key "logLevel".
 * On read, the level is set and then applied only when the key is present. On write, the current
 * level is always stored.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.Log;

public class LogDocumentModel extends DocumentModel{

	/**
	 * @param id
	 * @param entity
	 * @throws Exception
	 */
	public LogDocumentModel(String id, Class<? extends RootEntity> entity) throws Exception {
		super(id,entity);
	}

	/**
	 * @param id
	 * @param entity
	 */
	public LogDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#buildModel(com.brilabex.persistence.documentmodel.EntityValueCollection, boolean)
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection propMap,
			boolean initializedVersion) throws Exception {
		super.buildModel(propMap, initializedVersion);
		setBuildModelInitialized(initializedVersion);

		Log log = (Log)getEntity();
		log.setID(_id);
		readRootEntityProperties(propMap, log);
		
		// When the key is absent, the entity keeps its existing level and applyLogLevel is not
		// called.
		if(propMap.containsKey("logLevel")){
			log.setLogLevel(propMap.getStringValue("logLevel"));
			// Setting the level alone is not enough; this call makes the stored level take effect
			// on the log.
			log.applyLogLevel();
		}
		
		return this;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#readEntity()
	 */
	@Override
	public DocumentModel readEntity() throws Exception {
		return buildModel(getValueCollection(), false);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#writeEntity()
	 */
	@Override
	public DocumentModel writeEntity() throws Exception {
		writeRootEntity();

		// The level is written even if it is null, so the key is present on the next read.
		_propMap.add("logLevel", ((Log)_entity).getLogLevel());
	
		return this;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#getEntityObject()
	 */
	@Override
	public Log getEntityObject() {
		_entity.setID(this.getId());
		return ((Log)_entity);
	}
}
