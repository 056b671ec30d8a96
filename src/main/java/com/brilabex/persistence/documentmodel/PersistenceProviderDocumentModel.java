/*
 * Maps a PersistenceProvider entity to and from the document property map. It has two read paths:
 * buildModel uses the current root-property reader and buildPrePPBMigratedModel uses the
 * pre-migration one. Apart from that the steps match: the package name is copied only when
 * present, and the enabled flag is always read. readEntity uses only buildModel, and writeEntity
 * writes the root properties, the package name and the enabled flag.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.types.primitives.BooleanPrimitive;

public class PersistenceProviderDocumentModel extends DocumentModel 
{
	
    public PersistenceProviderDocumentModel(String id, Class<? extends RootEntity> cEntity) throws Exception {
        super(id, cEntity);
    }

    public PersistenceProviderDocumentModel(String id, RootEntity entity) {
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
		
		PersistenceProvider ePersistenceProvider = (PersistenceProvider)getEntity();
		
		ePersistenceProvider.setID(this._id);
		
		readRootEntityProperties(vc, ePersistenceProvider);
			
		if(vc.containsKey(PersistenceProvider.PROP_PERSISTENCEPROVIDERPACKAGE_NAME))
		{
			String strPersistenceProviderPackageName = vc.getStringValue(PersistenceProvider.PROP_PERSISTENCEPROVIDERPACKAGE_NAME);
			
			ePersistenceProvider.setPersistenceProviderPackageName(strPersistenceProviderPackageName);	
		}

		// enabled is read without a presence check and cast straight to Boolean, so a stored value
		// of another type throws ClassCastException.
		Boolean enabled = (Boolean) vc.getValue("enabled");
		ePersistenceProvider.setEnabled(enabled);
		// The flag is set both on the entity field and as a boolean aspect named enabled, so both
		// agree after a read.
		ePersistenceProvider.getAspects().setBooleanAspect("enabled", enabled);

		return this;
	}

	/**
	 * @see DocumentModel#buildPrePPBMigratedModel(EntityValueCollection, boolean)
	 */
	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection vc, boolean bModel) throws Exception
	{
		// Same mapping as buildModel but through the pre-migration base and root readers; any
		// provider-specific step added to one method must also go in the other.
		super.buildPrePPBMigratedModel(vc, bModel);

		setBuildModelInitialized(bModel);

		PersistenceProvider ePersistenceProvider = (PersistenceProvider)getEntity();

		ePersistenceProvider.setID(this._id);

		readPrePPBMigratedRootEntityProperties(vc, ePersistenceProvider);

		if(vc.containsKey(PersistenceProvider.PROP_PERSISTENCEPROVIDERPACKAGE_NAME))
		{
			String strPersistenceProviderPackageName = vc.getStringValue(PersistenceProvider.PROP_PERSISTENCEPROVIDERPACKAGE_NAME);

			ePersistenceProvider.setPersistenceProviderPackageName(strPersistenceProviderPackageName);
		}

		Boolean enabled = (Boolean) vc.getValue("enabled");
		ePersistenceProvider.setEnabled(enabled);
		ePersistenceProvider.getAspects().setBooleanAspect("enabled", enabled);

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
		writeRootEntity();
		
		PersistenceProvider pp = (PersistenceProvider) getEntity();
		
		this._propMap.add(PersistenceProvider.PROP_PERSISTENCEPROVIDERPACKAGE_NAME, pp.getPersistenceProviderPackageName());
		// Stored wrapped in a BooleanPrimitive, while both build methods cast the value they read
		// straight to Boolean.
		this._propMap.add("enabled", new BooleanPrimitive(pp.getEnabled()));
	
		return this;
	}
		
	/**
	 * @see DocumentModel#getEntityObject()
	 */
	@Override
	public PersistenceProvider getEntityObject() 
	{		
		// Puts the model id back on the entity before returning it.
		this._entity.setID(this.getId());
	
		return (PersistenceProvider) this._entity;
	}
}
