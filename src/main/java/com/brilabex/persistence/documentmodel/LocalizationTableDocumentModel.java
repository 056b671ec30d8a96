/*
 * Maps a LocalizationTable entity to and from a document's property map. Current documents are
 * read with buildModel and pre-PPB export data with buildPrePPBMigratedModel, which reads the root
 * properties in their pre-PPB form. Both read paths then set the common and native languages from
 * the "languageCommon" and "languageNative" keys. writeEntity writes the same two keys after the
 * root properties, so the key names must match on both sides.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.localization.LocalizationTable;

public class LocalizationTableDocumentModel extends DocumentModel {

	/**
	 * @param id
	 * @param entity
	 */
	public LocalizationTableDocumentModel(String id, Class<? extends RootEntity> entity) throws Exception {
		super(id,entity);
	}

	/**
	 * @param id
	 * @param entity
	 */
	public LocalizationTableDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#buildModel(com.brilabex.persistence.documentmodel.EntityValueCollection, boolean)
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection propMap,
			boolean initializedVersion) throws Exception {
		// The base build runs first, then the build-initialized flag is set from the caller's
		// argument.
		super.buildModel(propMap, initializedVersion);
		setBuildModelInitialized(initializedVersion);

		LocalizationTable localizationTable = (LocalizationTable)getEntity();
		localizationTable.setID(_id);
		readRootEntityProperties(propMap, localizationTable);
		
		// Both language keys are read without a containsKey check, unlike the log level in
		// LogDocumentModel.
		localizationTable.setCommonLanguage(propMap.getStringValue("languageCommon"));
		localizationTable.setNativeLanguage(propMap.getStringValue("languageNative"));
		
		return this;
	}
	
	/*
	 * Builds the model from pre-PPB migrated data, reading the root entity properties in their pre-PPB form
	 * (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#buildPrePPBMigratedModel(com.brilabex.persistence.documentmodel.EntityValueCollection, boolean)
	 * @param propMap is the EntityValueCollection read from the PPB Export file
	 */
	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propMap,
			boolean initializedVersion) throws Exception {
		super.buildPrePPBMigratedModel(propMap, initializedVersion);
		setBuildModelInitialized(initializedVersion);

		LocalizationTable localizationTable = (LocalizationTable)getEntity();
		localizationTable.setID(_id);
		// This call is the only step that differs from buildModel; the language fields are read
		// the same way.
		readPrePPBMigratedRootEntityProperties(propMap, localizationTable);
		
		localizationTable.setCommonLanguage(propMap.getStringValue("languageCommon"));
		localizationTable.setNativeLanguage(propMap.getStringValue("languageNative"));
		
		return this;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#readEntity()
	 */
	@Override
	public DocumentModel readEntity() throws Exception {
		// Reading stored data always uses the current-format path with initializedVersion false;
		// the pre-PPB path is reached only through buildPrePPBMigratedModel.
		return buildModel(getValueCollection(), false);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#writeEntity()
	 */
	@Override
	public DocumentModel writeEntity() throws Exception {
		// Root properties go into the property map before the two language keys.
		writeRootEntity();
		
		_propMap.add("languageCommon", ((LocalizationTable)_entity).getCommonLanguage());
		_propMap.add("languageNative", ((LocalizationTable)_entity).getNativeLanguage());
		
		return this;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#getEntityObject()
	 */
	@Override
	public LocalizationTable getEntityObject() {
		// The document model's id is copied onto the entity, so the returned table carries the id
		// it was stored under.
		_entity.setID(this.getId());
		return ((LocalizationTable)_entity);
	}
	
}
