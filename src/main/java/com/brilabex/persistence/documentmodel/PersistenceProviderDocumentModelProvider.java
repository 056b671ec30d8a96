/*
 * Converts PersistenceProvider entities to and from stored documents through the document model
 * lookup inherited from RootEntityDocumentModelProvider. Reading fetches a model by id and fills
 * the entity from it. Writing obtains a model for the entity, writes the entity into it and stores
 * it.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IPersistenceProviderModelProvider;
import com.brilabex.persistence.provider.PersistenceProvider;

/**
 * Document model provider for PersistenceProviders
 */
class PersistenceProviderDocumentModelProvider extends RootEntityDocumentModelProvider<PersistenceProvider> implements IPersistenceProviderModelProvider {
    /**
     * Instantiates a new PersistenceProviderDocumentModelProvider
     * @param modelDriver
     */
    PersistenceProviderDocumentModelProvider(IDocumentModelDriver modelDriver) {
        super(modelDriver);
    }

    @Override
    public PersistenceProvider fromStorage(String id) throws Exception {
        // The cast throws ClassCastException if the returned model is of another type.
        PersistenceProviderDocumentModel model = (PersistenceProviderDocumentModel) getDocumentModel(id, PersistenceProvider.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(PersistenceProvider entityObject) throws Exception {
        // The model is looked up from the entity object alone, not from its ID.
        PersistenceProviderDocumentModel model = (PersistenceProviderDocumentModel) getDocumentModel(entityObject);
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }

}
