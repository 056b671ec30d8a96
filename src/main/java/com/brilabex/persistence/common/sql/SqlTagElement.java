/*
 * Holds a vocabulary term found by a tag search as a lightweight search element, using the term
 * name as its name and an empty string as its description.
 */
package com.brilabex.persistence.common.sql;

import com.brilabex.entities.EntityDescriptor;
import com.brilabex.persistence.search.TagElement;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.TagCollection;

public class SqlTagElement extends TagElement{

	private EntityDescriptor _entityDescriptor;
	private String _vocabularyName;
	private BrilabexRelationshipTypes _type;
	private BrilabexRelationshipTypes _parentType;
	private String _termName;
	private String _id;

	public SqlTagElement(String vocabularyName, String termName, String id, BrilabexRelationshipTypes type, BrilabexRelationshipTypes parentType){
		_vocabularyName = vocabularyName;
		_termName = termName;
		_id = id;
		_type = type;
		_parentType = parentType;
	}


	@Override
	public String getName() {
		return _termName;
	}

	@Override
	public BrilabexRelationshipTypes getType() {
		return _type;
	}

	@Override
	public String getID() {
		return _id;
	}

	@Override
	public EntityDescriptor getEntityDescriptor() {

		// Built on first request and cached; the fields it reads are set only in the constructor,
		// so the cached descriptor never goes stale.
		if(_entityDescriptor == null) {
			_entityDescriptor = new EntityDescriptor(this.getID(),
					this.getName(),
					this.getDescription(),
					this.getType(),
					this.getVocabularyName(),
					this.getParentType());
		}

		return _entityDescriptor;
	}


	@Override
	public String getDescription() {
		return "";
	}


	@Override
	public String getVocabularyName() {
		return _vocabularyName;
	}


	@Override
	public BrilabexRelationshipTypes getParentType() {
		return _parentType;
	}


	@Override
	public TagCollection getTags() {
		// A fresh empty collection each call, so changes a caller makes to it are not kept.
		return new TagCollection();
	}

}
