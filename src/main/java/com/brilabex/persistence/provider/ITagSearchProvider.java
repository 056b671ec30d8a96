/*
 * Declares two searches over vocabulary terms, each keyed by a vocabulary name and a relationship
 * type: one returns tag elements as a list, the other an InfoTable; both signal failures as
 * ModelAccessException.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.persistence.search.TagElement;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.List;

public interface ITagSearchProvider {

	public static final String TYPE_VOCABULARYTERMLIST = "VocabularyTermList";

	List<TagElement> searchVocabularyTerms(String vocabName, BrilabexRelationshipTypes sType, int sDepth)
			throws ModelAccessException;

	InfoTable findTerm(String vocabName, BrilabexRelationshipTypes sType, int includeItems)
			throws ModelAccessException;

}
