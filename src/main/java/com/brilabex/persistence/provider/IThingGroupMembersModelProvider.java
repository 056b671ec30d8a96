/*
 * Declares the storage operations on the member list of a thing group, each keyed by the group
 * name: read all members as an entity reference collection, add or delete one member given by name
 * and type code, add or delete a whole collection, or clear the group, all reporting failures as
 * ModelAccessException.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.entities.collections.EntityReferenceCollection;

/**
 * Stores the members of thing groups. Members are identified by entity name and entity type code.
 */
public interface IThingGroupMembersModelProvider {

	EntityReferenceCollection getMembers(String thingGroupName) throws ModelAccessException;

	void addMember(String thingGroupName, String memberName, short memberTypeCode) throws ModelAccessException;

	void addMembers(String thingGroupName, EntityReferenceCollection members) throws ModelAccessException;

	void deleteMember(String thingGroupName, String memberName, short memberTypeCode) throws ModelAccessException;

	void deleteMembers(String thingGroupName, EntityReferenceCollection members) throws ModelAccessException;

	void deleteAllMembers(String thingGroupName) throws ModelAccessException;
}
