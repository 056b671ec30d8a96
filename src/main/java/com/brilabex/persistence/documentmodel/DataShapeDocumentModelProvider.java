/*
 * Loads and saves DataShape entities through document models from the inherited getDocumentModel.
 * fromStorage fills an entity from the model with readEntity; toStorage fills the model with
 * writeEntity and stores it.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.datashape.DataShape;
import com.brilabex.persistence.provider.IDataShapeModelProvider;

class DataShapeDocumentModelProvider extends RootEntityDocumentModelProvider<DataShape> implements IDataShapeModelProvider {

	DataShapeDocumentModelProvider(IDocumentModelDriver driver) {
        super(driver);
	}

	@Override
	public DataShape fromStorage(String id) throws Exception{
		DataShapeDocumentModel docModel = (DataShapeDocumentModel) getDocumentModel(id, DataShape.class);
		docModel.readEntity();
		return docModel.getEntityObject();
	}

	@Override
	public String toStorage(DataShape entityObject) throws Exception{
		DataShapeDocumentModel docModel = (DataShapeDocumentModel) getDocumentModel(entityObject.getID(), entityObject);
		docModel.writeEntity();
		docModel.toStorage();
		// Returns the document model's ID, the same kind of value that fromStorage takes.
		return docModel.getId();
	}

}
