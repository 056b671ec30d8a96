/*
 * Loads and saves DirectoryService entities through a DirectoryServiceDocumentModel supplied by
 * the base provider. Loading builds a model from the id, reads the stored data into the entity,
 * then returns it. Saving wraps the given entity, copies it into the model, then persists the
 * model.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IDirectoryServiceModelProvider;
import com.brilabex.security.directoryservices.DirectoryService;

/**
 * Provides the document model persistence implementation for directory services.
 */
public class DirectoryServiceDocumentModelProvider extends RootEntityDocumentModelProvider<DirectoryService> implements IDirectoryServiceModelProvider
{
	public DirectoryServiceDocumentModelProvider(IDocumentModelDriver driver)
	{
		super(driver);
	}

	@Override
	public DirectoryService fromStorage(String entityId) throws Exception
	{
		// The cast assumes the base provider maps DirectoryService to
		// DirectoryServiceDocumentModel.
		DirectoryServiceDocumentModel model = (DirectoryServiceDocumentModel) getDocumentModel(entityId, DirectoryService.class);
		// Must run before getEntityObject, or the returned entity would lack stored data.
		model.readEntity();

		return model.getEntityObject();
	}

	@Override
	public String toStorage(DirectoryService entity) throws Exception
	{
		DirectoryServiceDocumentModel model = (DirectoryServiceDocumentModel) getDocumentModel(entity.getID(), entity);
		// Copies the entity into the model first, so toStorage persists current values rather than
		// stale ones.
		model.writeEntity();
		model.toStorage();

		// The entity's own ID, also used to build the model, serves as the storage key.
		return entity.getID();
	}
}
