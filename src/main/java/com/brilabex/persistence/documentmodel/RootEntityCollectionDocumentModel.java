/*
 * Loads a collection of root entities. init finds the manager for the collection type, takes its
 * model provider and fills the collection with every entity of the target type. readEntity then
 * reads the collection's own stored properties. Without init, readEntity still works but the
 * collection holds only those properties.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.collections.ValueCollection;

public class RootEntityCollectionDocumentModel extends DocumentModel 
{
	/**
	 * The single collection instance that init fills, readEntity updates and
	 * finalizeEntityCollection returns.
	 */
	private RootEntityCollection entityCollection;
	
	private IRootEntityModelProvider<?> modelProvider;
	
    public RootEntityCollectionDocumentModel(String sId, BrilabexRelationshipTypes collectionType) 
    {
    	super(sId, collectionType);
    	
    	// The collection gets the model id at construction, and readEntity sets it again before
    	// reading.
    	this.entityCollection = new RootEntityCollection(collectionType);
    	
    	this.entityCollection.setID(this._id);
    }

    public void init(BrilabexRelationshipTypes collectionType, BrilabexRelationshipTypes targetType, boolean migratePrePPBEntities) throws Exception 
    {
    	BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(collectionType);
    	
    	this.modelProvider = manager.getModelProvider();
    	
    	// migratePrePPBEntities is passed straight to getAllEntities, which decides how entities
    	// stored before the migration are loaded.
    	this.entityCollection.putAll(this.modelProvider.getAllEntities(targetType, migratePrePPBEntities));
    }
    
    /**
	 * @see DocumentModel#readEntity()
	 */
	@Override
	public DocumentModel readEntity() throws Exception 
	{		
		ValueCollection vc = getValueCollection();
		
		this.entityCollection.setID(this._id);
		
		readCollectionProperties(vc, this.entityCollection);
		
		return this;
	}
    
	/**
	 * Returns the same instance held in the field, not a copy.
	 */
	public RootEntityCollection finalizeEntityCollection() 
	{
		return this.entityCollection;
	}
}
