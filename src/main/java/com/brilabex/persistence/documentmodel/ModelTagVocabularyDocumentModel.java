package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;

/**
 * ModelTagVocabularyModel is an in-storage representation of ModelTagVocabulary using the DocumentModel format
 */
public class ModelTagVocabularyDocumentModel extends VocabularyDocumentModel {
    /**
     * Contructor
     * 
     * @param id
     *            guid for the ModelTagVocabulary
     * @param entityToImport
     *            entity class to import
     * @throws Exception
     */
    public ModelTagVocabularyDocumentModel(String id, Class<? extends RootEntity> entityToImport) throws Exception {
        super(id, entityToImport);
    }

    /**
     * Constructor
     * 
     * @param id
     *            guid for the ModelTagVocabulary
     * @param modelTagVocabulary
     *            ModelTagVocabulary object to export
     */
    public ModelTagVocabularyDocumentModel(String id, RootEntity modelTagVocabulary) {
        super(id, modelTagVocabulary);
    }

    /**
     * Reports the runtime class name, so this model and any subclass identify by their own class
     * rather than VocabularyDocumentModel's.
     */
    @Override
    public String getClassName() {
        return getClass().getName();
    }

}
