/*
 * Loads and saves PersistenceProviderPackage entities through their document models, with the same
 * read-then-return and write-then-store sequence as the other root entity providers.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IPersistenceProviderPackageModelProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;

/**
 * Document model provider for PersistenceProviderPackages
 */
class PersistenceProviderPackageDocumentModelProvider extends RootEntityDocumentModelProvider<PersistenceProviderPackage> implements IPersistenceProviderPackageModelProvider {

    /**
     * Instantiates a new PersistenceProviderPackageDocumentModelProvider
     * @param modelDriver
     */
    PersistenceProviderPackageDocumentModelProvider(IDocumentModelDriver modelDriver) {
        super(modelDriver);
    }

    @Override
    public PersistenceProviderPackage fromStorage(String id) throws Exception {
        // readEntity is called before getEntityObject, so the entity is taken only after the model
        // has read it.
        PersistenceProviderPackageDocumentModel model = (PersistenceProviderPackageDocumentModel) getDocumentModel(id, PersistenceProviderPackage.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(PersistenceProviderPackage entityObject) throws Exception {
        // The model is looked up by the entity's own ID together with the entity; a null
        // entityObject throws NullPointerException at getID.
        PersistenceProviderPackageDocumentModel model = (PersistenceProviderPackageDocumentModel) getDocumentModel(entityObject.getID(), entityObject);
        model.writeEntity();
        // The id is read only after the model has been stored.
        model.toStorage();
        return model.getId();
    }

}
