/*
 * Builds RootEntityCollection objects from storage for one collection type and entity type fixed
 * at construction. Each load makes a new RootEntityCollectionDocumentModel, gives it this
 * provider's driver, optionally fills it with entities and then reads its properties. The
 * overloads that take a type look up the stored collection id through the driver.
 * fromStorageWithoutEntities skips init, so its result carries properties only.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.persistence.provider.IRootEntityCollectionModelProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public class RootEntityCollectionDocumentModelProvider extends BasePersistenceDocumentModelProvider<RootEntityCollection> implements IRootEntityCollectionModelProvider 
{
	private BrilabexRelationshipTypes _collectionType;
	private BrilabexRelationshipTypes _entityType;

	public RootEntityCollectionDocumentModelProvider(BrilabexRelationshipTypes collectionType,BrilabexRelationshipTypes entityType, IDocumentModelDriver driver) 
	{
		super(driver);
						
		this._collectionType = collectionType;
		this._entityType = entityType;
	}

	@Override
	public RootEntityCollection fromStorage(String sId) throws Exception
	{
		return this.fromStorage(sId, false);
	}
	
	public RootEntityCollection fromStorage(String sId, boolean migratePrePPBEntities) throws Exception
	{
		RootEntityCollectionDocumentModel dm = new RootEntityCollectionDocumentModel(sId, this._collectionType);
		
		// The driver must be set before readEntity, which reads the stored values through it.
		dm.setDriver(getDriver());
		
		dm.init(this._collectionType, this._entityType, migratePrePPBEntities);

		dm.readEntity();
		
		return dm.finalizeEntityCollection();
	}
	
	@Override
	public RootEntityCollection fromStorage(BrilabexRelationshipTypes collectionType) throws Exception 
	{
		// The argument only picks the stored id; the model is still built with the collection type
		// given to the constructor.
		return fromStorage(getDriver().getRootEntityCollectionId(collectionType));
	}	
	
	@Override
	public RootEntityCollection fromStorageForMigration(BrilabexRelationshipTypes collectionType) throws Exception
	{
		// true asks getAllEntities to load entities stored before the migration.
		return this.fromStorage(getDriver().getRootEntityCollectionId(collectionType), true);
	}

	@Override
	public RootEntityCollection fromStorageWithoutEntities(BrilabexRelationshipTypes collectionType) throws Exception 
	{
		String id = getDriver().getRootEntityCollectionId(collectionType);
		
		RootEntityCollectionDocumentModel dm = new RootEntityCollectionDocumentModel(id, this._collectionType);
		
		dm.setDriver(getDriver());
		
		// init is not called here, so the returned collection has its stored properties but no
		// entities.
		dm.readEntity();
		
		return dm.finalizeEntityCollection();
	}

}
