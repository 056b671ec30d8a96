/*
 * Maps a Resource entity to and from the document property map, storing the root properties and a
 * class name. getEntityObject also replaces the held entity with the result of
 * ResourceUtilities.createResourceInstance. Callers therefore get that instance, not the one
 * filled during the read.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ResourceUtilities;
import com.brilabex.resources.Resource;

public class ResourceDocumentModel extends DocumentModel 
{
	
    public ResourceDocumentModel(String id, Class<? extends RootEntity> cEntity) throws Exception 
    {
    	
        super(id, cEntity);
    }

    public ResourceDocumentModel(String id, RootEntity entity) 
    {
    	super(id, entity);
    }
    
	/**
	 * @see DocumentModel#buildModel(EntityValueCollection, boolean)
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection vc, boolean bModel) throws Exception 
	{
		super.buildModel(vc, bModel);
		
		setBuildModelInitialized(bModel);
		
		Resource resourceEntity = (Resource)getEntity();
		
		resourceEntity.setID(this._id);
		
		readRootEntityProperties(vc, resourceEntity);
			
		// className is applied only when stored.
		if(vc.containsKey("className"))
		{
			resourceEntity.setClassName(vc.getStringValue("className"));
		}

		return this;
	}

	/**
	 * @see DocumentModel#readEntity()
	 */
	@Override
	public DocumentModel readEntity() throws Exception 
	{		
		return buildModel(getValueCollection(), false);
	}

	/**
	 * @see DocumentModel#writeEntity()
	 */
	@Override
	public DocumentModel writeEntity() throws Exception 
	{		
		this.writeRootEntity();
		
		this._propMap.add("className", ((Resource)this._entity).getClassName());
	
		return this;
	}
		
	/**
	 * @see DocumentModel#getEntityObject()
	 */
	@Override
	public Resource getEntityObject() 
	{		
		this._entity.setID(this.getId());
	
		try
		{
			// Swaps _entity for the created instance; if creation fails the error is logged
			// without rethrowing and the original entity, with its id set, is returned instead.
			this._entity = ResourceUtilities.createResourceInstance((Resource)this._entity);
		}
		catch(Exception eCreate)
		{
			this.LOG.error("Unable To Create Instance Of Resource " + this._entity.getName() + " : " + eCreate.getMessage());
		}
		
		return (Resource) this._entity;
	}
}
