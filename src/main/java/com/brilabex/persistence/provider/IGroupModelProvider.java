/*
 * Extends the root-entity model provider for security groups with setters keyed by group name.
 * They set a group's member references and its SCIM id, SCIM external id and SCIM display name.
 */
package com.brilabex.persistence.provider;

import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.security.groups.Group;

public interface IGroupModelProvider extends IRootEntityModelProvider<Group> {
	
	public void setMembers(String groupName, EntityReferenceCollection value) throws Exception;

	public void setScimId(String groupName, String id) throws Exception;

	public void setScimExternalId(String groupName, String scimExternalId) throws Exception;

	public void setScimDisplayName(String groupName, String displayName) throws Exception;
}
