/*
 * Abstract search element for tags, whose subclasses supply the vocabulary name and parent
 * relationship type.
 */
package com.brilabex.persistence.search;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public abstract class TagElement extends Element {
	public abstract String getVocabularyName();

	public abstract BrilabexRelationshipTypes getParentType();
}
