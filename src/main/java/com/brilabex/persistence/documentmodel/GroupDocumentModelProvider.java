/*
 * Stores and loads Group entities through a document model driver, with GroupDocumentModel turning
 * a group into a property map and back. Loading runs getDocumentModel, then readEntity, then
 * getEntityObject. Saving runs getDocumentModel, then writeEntity to fill the property map, then
 * toStorage to hand it to the driver. The setter methods skip the document model and write one
 * property straight through the driver as a StringPrimitive.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.persistence.provider.IGroupModelProvider;
import com.brilabex.security.groups.Group;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Provides document model persistence implementation for group entities
 * 
 */
public class GroupDocumentModelProvider extends RootEntityDocumentModelProvider<Group> implements IGroupModelProvider{

	/**
	 * @param driver
	 */
	public GroupDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.IGroupModelProvider#fromStorage(java.lang.String)
	 */
	@Override
	public Group fromStorage(String id) throws Exception  {

		// The cast works only if getDocumentModel builds a GroupDocumentModel for Group.class; any
		// other model type throws ClassCastException.
		GroupDocumentModel dmodel = (GroupDocumentModel)getDocumentModel(id, Group.class);
		// readEntity fills the group with its root properties, its members parsed from the stored
		// JSON array and its three SCIM fields; an unreadable members value is rethrown with the
		// group id in the message.
		dmodel.readEntity();
		
		return dmodel.getEntityObject();
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.IGroupModelProvider#toStorage(com.brilabex.security.groups.Group)
	 */
	@Override
	public String toStorage(Group group) throws Exception  {

		// writeEntity must come before toStorage because it fills the property map; it also merges
		// any imported members into the group's members and clears the import, so saving changes
		// the group object passed in.
		GroupDocumentModel dmodel =  (GroupDocumentModel)getDocumentModel(group.getID(), group);
		dmodel.writeEntity();
		dmodel.toStorage();

		return dmodel.getId();
	}
	
	/**
	 * Method called in order to facilitate the import of a pre-PPB migrated model.  Same as toStorage(), but writes
	 * the entity through writeEntityForPrePPBMigration().
	 * @param group
	 */
	public String toStorageForPrePPBMigration(Group group) throws Exception {
		GroupDocumentModel dmodel = (GroupDocumentModel)getDocumentModel(group.getID(), group);
		// The only difference from toStorage is that the SCIM keys are left out, so the document
		// gets the root properties and members only.
		dmodel.writeEntityForPrePPBMigration();
		dmodel.toStorage();

		return dmodel.getId();
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.IGroupModelProvider#setMembers(java.lang.String, com.brilabex.entities.collections.EntityReferenceCollection)
	 */
	@Override
	public void setMembers(String id, EntityReferenceCollection entityCollection) throws Exception {
		// Replaces the whole member list with one JSON array string, the same form buildModel
		// parses; no document model is loaded, so this is a single-property write.
		getDriver().setProperty(id, "members", new StringPrimitive(JSONUtilities.writeJSONArray(entityCollection.toJSON())));
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.IGroupModelProvider#setScimId(java.lang.String, java.lang.String)
	 */
	@Override
	public void setScimId(String groupName, String scimId) throws Exception {
		// The groupName argument is passed to the driver as the entity id.
		getDriver().setProperty(groupName, "scimId", new StringPrimitive(scimId));
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.IGroupModelProvider#setScimExternalId(java.lang.String, java.lang.String)
	 */
	@Override
	public void setScimExternalId(String groupName, String scimExternalId) throws Exception {
		getDriver().setProperty(groupName, "scimExternalId", new StringPrimitive(scimExternalId));
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.IGroupModelProvider#setScimDisplayName(java.lang.String, java.lang.String)
	 */
	@Override
	public void setScimDisplayName(String groupName, String scimDisplayName) throws Exception {
		getDriver().setProperty(groupName, "scimDisplayName", new StringPrimitive(scimDisplayName));
	}
	
}
