package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.security.groups.Group;

/**
 * Document model base for groups
 * 
 */
public class GroupDocumentModel extends DocumentModel{

	/**
	 * @param id
	 * @param entity
	 * @throws Exception
	 */
	public GroupDocumentModel(String id, Class<? extends RootEntity> entity) throws Exception {
		// Used when loading: the entity is created from the class rather than passed in.
		super(id,entity);
	}

	/**
	 * @param id
	 * @param entity
	 */
	public GroupDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#buildModel(com.brilabex.persistence.documentmodel.EntityValueCollection, boolean)
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection propMap,
			boolean initializedVersion) throws Exception {
		// The superclass builds first and the initialized flag is recorded before any Group field
		// is read.
		super.buildModel(propMap, initializedVersion);
		setBuildModelInitialized(initializedVersion);

		// The model must have been created for a Group; any other entity type fails this cast.
		Group group = (Group)getEntity();
		// The stored document id overrides whatever ID the entity held before.
		group.setID(_id);
		readRootEntityProperties(propMap, group);
		
		// members are stored as a serialized JSON array in the document model
		if (propMap.containsKey("members")) {
			EntityReferenceTypeMap members = new EntityReferenceTypeMap();
			try {
				// Members are stored as one string holding a JSON array, the same form writeEntity
				// and the provider's setMembers produce.
				EntityReferenceCollection entityCollection = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray(propMap.getStringValue("members")));
				members.addMembers(entityCollection);
				group.setMembers(members);
			} catch (Exception e) { throw new Exception("Unable to read members for group " + _id, e); }
		}
		
		group.setScimId(propMap.getStringValue("scimId"));
		group.setScimExternalId(propMap.getStringValue("scimExternalId"));
		group.setScimDisplayName(propMap.getStringValue("scimDisplayName"));
		return this;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#readEntity()
	 */
	@Override
	public DocumentModel readEntity() throws Exception {
		return buildModel(getValueCollection(), false);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#writeEntity()
	 */
	@Override
	public DocumentModel writeEntity() throws Exception {
		writeRootEntity();

		Group group = (Group)_entity;
        
        // if there is an import being done, the members need to be added to the members collection
        if(group.getImportedMembers() != null) {
            // Imported members are merged before serializing, so the written array includes them.
            // Clearing them afterwards keeps a second write from merging the same members again.
            group.getMembers().addMembers(group.getImportedMembers().getEntityCollection());
            group.clearImportedMembers();
        }

		// The key names written here must match those read in buildModel.
		_propMap.add("members", JSONUtilities.writeJSONArray(group.getMembers().getEntityCollection().toJSON()));
		_propMap.add("scimId", group.getScimId());
		_propMap.add("scimExternalId", group.getScimExternalId());
		_propMap.add("scimDisplayName", group.getScimDisplayName());
		return this;
	}
	
	/**
	 * Method called in order to facilitate the import of a pre-PPB migrated model.  Same as writeEntity(), but without
	 * writing the SCIM identifiers.
	 * @return self reference
	 * @throws Exception
	 */
	public DocumentModel writeEntityForPrePPBMigration() throws Exception {
		// Writes the root entity and members only; no SCIM keys are added.
		writeRootEntity();

		Group group = (Group)_entity;
        
        // if there is an import being done, the members need to be added to the members collection
        if(group.getImportedMembers() != null) {
            group.getMembers().addMembers(group.getImportedMembers().getEntityCollection());
            group.clearImportedMembers();
        }

		_propMap.add("members", JSONUtilities.writeJSONArray(group.getMembers().getEntityCollection().toJSON()));
		return this;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.documentmodel.DocumentModel#getEntityObject()
	 */
	@Override
	public Group getEntityObject() {
		// Each call resets the entity's ID to the model id before returning it.
		_entity.setID(this.getId());
		return ((Group)_entity);
	}
}
