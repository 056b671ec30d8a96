/*
 * Maps a PersistenceProviderPackage entity to and from the document property map, storing only the
 * root properties and a class name. As with the provider model, buildModel and
 * buildPrePPBMigratedModel differ only in which base and root-property readers they call.
 * readEntity always uses buildModel.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.persistence.provider.PersistenceProviderPackage;

public class PersistenceProviderPackageDocumentModel extends DocumentModel 
{
	
    public PersistenceProviderPackageDocumentModel(String id, Class<? extends RootEntity> cEntity) throws Exception {
        super(id, cEntity);
    }

    public PersistenceProviderPackageDocumentModel(String id, RootEntity entity) {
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
		
		PersistenceProviderPackage ePersistenceProviderPackage = (PersistenceProviderPackage)getEntity();
		
		ePersistenceProviderPackage.setID(this._id);
		
		readRootEntityProperties(vc, ePersistenceProviderPackage);
			
		// className is applied only when stored, so a record without it keeps the entity's current
		// value.
		if(vc.containsKey("className"))
		{
			ePersistenceProviderPackage.setClassName(vc.getStringValue("className"));
		}

		return this;
	}

	/**
	 * @see DocumentModel#buildPrePPBMigratedModel(EntityValueCollection, boolean)
	 */
	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection vc, boolean bModel) throws Exception
	{
		// Pre-migration path; it must copy className the same way buildModel does so both paths
		// yield the same entity.
		super.buildPrePPBMigratedModel(vc, bModel);

		setBuildModelInitialized(bModel);

		PersistenceProviderPackage ePersistenceProviderPackage = (PersistenceProviderPackage)getEntity();

		ePersistenceProviderPackage.setID(this._id);

		readPrePPBMigratedRootEntityProperties(vc, ePersistenceProviderPackage);

		if (vc.containsKey("className"))
		{
			ePersistenceProviderPackage.setClassName(vc.getStringValue("className"));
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
		
		// The stored name is the entity's runtime class, not one of its fields, so each save
		// records the concrete package class, and the next read passes that name to setClassName.
		this._propMap.add("className", this._entity.getClass().getName());
	
		return this;
	}
		
	/**
	 * @see DocumentModel#getEntityObject()
	 */
	@Override
	public PersistenceProviderPackage getEntityObject() 
	{		
		this._entity.setID(this.getId());
	
		return (PersistenceProviderPackage) this._entity;
	}
}
