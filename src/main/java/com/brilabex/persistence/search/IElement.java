/*
 * Sets the common contract for search elements: name, relationship type, ID, tags, description and
 * an EntityDescriptor. ModelElement builds that descriptor from the other getters.
 */
package com.brilabex.persistence.search;

import com.brilabex.entities.EntityDescriptor;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.TagCollection;

public interface IElement {
	public String getName();

	public BrilabexRelationshipTypes getType();

	public String getID();

	public TagCollection getTags();

	public EntityDescriptor getEntityDescriptor();
	
	public String getDescription();
}
