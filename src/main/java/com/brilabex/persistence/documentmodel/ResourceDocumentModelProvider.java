/*
 * Reads and writes Resource entities through ResourceDocumentModel, keyed by the resource's ID.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IResourceModelProvider;
import com.brilabex.resources.Resource;

public class ResourceDocumentModelProvider extends RootEntityDocumentModelProvider<Resource> implements IResourceModelProvider {

    public ResourceDocumentModelProvider(IDocumentModelDriver modelDriver) {
        super(modelDriver);
    }

    @Override
    public Resource fromStorage(String id) throws Exception {
    	// If the returned model is of another type, this cast fails.
    	ResourceDocumentModel model = (ResourceDocumentModel) getDocumentModel(id, Resource.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(Resource entityObject) throws Exception {
    	// The model is found by the resource's ID and object. writeEntity runs before
    	// model.toStorage, and the id is returned only after storing.
    	ResourceDocumentModel model = (ResourceDocumentModel) getDocumentModel(entityObject.getID(), entityObject);
       
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }
    
}
