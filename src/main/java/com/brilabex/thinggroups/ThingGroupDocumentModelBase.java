/*
 * Turns a stored document into a ThingGroup entity and back. Reading builds the base model, copies
 * the document id and root-entity properties into the entity, then loads the group's members by
 * name through the ThingGroup members model provider. Writing stores only the root-entity
 * properties, so members are never written through this model.
 */
package com.brilabex.thinggroups;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.persistence.documentmodel.DocumentModel;
import com.brilabex.persistence.documentmodel.EntityValueCollection;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.IThingGroupMembersModelProvider;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

public abstract class ThingGroupDocumentModelBase extends DocumentModel {
	
	public ThingGroupDocumentModelBase(String id,Class<? extends RootEntity> entityClass) throws Exception {
		super(id,entityClass);
	}
	
	public ThingGroupDocumentModelBase(String id, RootEntity entity) {
		super(id,entity);
	}
	
    /**
     * The base build must run first so getEntity() and the property map are ready before the id,
     * root properties and members are applied.
     */
    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {

        super.buildModel(propertyMap,buildModel);
        setBuildModelInitialized(buildModel);
        // The cast requires this model to have been created for a ThingGroup; any other entity
        // class fails here with a ClassCastException.
        ThingGroup entity = (ThingGroup)getEntity();
        entity.setID(_id);
        readRootEntityProperties(propertyMap, entity);
        
		IModelProviderFactory mpf = PlatformSubsystem.getModelProvider();
		IThingGroupMembersModelProvider tgmmp = mpf.getThingGroupMembersModelProvider();

		String thinggroupName = entity.getName();
		// Members are looked up by name, so if the name is still null after the root properties
		// are read, setMembers is not called and the entity keeps whatever members it already had.
		if (thinggroupName != null) {
			EntityReferenceCollection memberCollection = tgmmp.getMembers(thinggroupName);
			
			EntityReferenceTypeMap members = new EntityReferenceTypeMap();
			members.addMembers(memberCollection);
			entity.setMembers(members);
		}

        return this;
		
    }
    
    @Override
    public DocumentModel readEntity() throws Exception {
    	
        // Rebuilds the entity from the model's own value collection, passing false as the build
        // flag.
        return buildModel(this.getValueCollection(),false);
        
    }
    
    @Override
    public DocumentModel writeEntity() throws Exception {

        this.writeRootEntity();
        return this;
        
    }


	/**
	 * Does the same work as writeEntity: only root-entity properties are written, never members.
	 */
	public DocumentModel writeEntityForPrePPBMigration() throws Exception {

		this.writeRootEntity();
		return this;

	}

    @Override
    public ThingGroup getEntityObject() {
    	
        // The entity's id is reset from the model id on every call, so callers always see the
        // document id.
        _entity.setID(this.getId());
        return  (ThingGroup)_entity;
        
    }
    
}
