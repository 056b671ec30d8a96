package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;

/**
 * The Document Model for the DataTagVocabulary class
 * 
 */
public class DataTagVocabularyDocumentModel extends VocabularyDocumentModel {

	/**
	 * Constructor from an ID and a class. This creates a new model.
	 * 
	 * @param id the id
	 * @param entityClass the Entity class
	 * @throws Exception the exception
	 */
	public DataTagVocabularyDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}

	/**
	 * Constructor from an ID and an existing entity object.
	 * 
	 * @param id - the ID
	 * @param entity - the entity to use as the model
	 */
	public DataTagVocabularyDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}

	/**
	 * Get the class name of this document model
	 * 
	 * @return the class name of this document model
	 */
	@Override
	public String getClassName() {
		// Returns the runtime class's full name, such as
		// com.brilabex.persistence.documentmodel.DataTagVocabularyDocumentModel, or a subclass's
		// name when called on one.
		return this.getClass().getName();
	}

}
