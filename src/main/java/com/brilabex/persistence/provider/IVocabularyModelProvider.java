/*
 * Adds vocabulary storage to the root entity model provider. It covers a dynamic flag and a class
 * name stored per vocabulary name, term add, update, delete and lookup, and counts of links and
 * tagged entities. Term methods take the Vocabulary object itself, while the flag and class name
 * methods take only its name.
 */
package com.brilabex.persistence.provider;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import org.json.JSONObject;

public interface IVocabularyModelProvider extends IRootEntityModelProvider<Vocabulary> {

	void setIsDynamic(String vocabName, boolean isDynamic) throws Exception;

	boolean getIsDynamic(String vocabName) throws Exception;

	void setClassName(String vocabName, String className) throws Exception;

	String getClassName(String vocabName) throws Exception;

	void addTerm(Vocabulary vocab, VocabularyTerm term) throws Exception;

	void updateTerm(Vocabulary vocab, VocabularyTerm term) throws Exception;

	void deleteTerm(Vocabulary vocab, VocabularyTerm term) throws Exception;

	VocabularyTerm getTerm(Vocabulary vocab, String termId) throws Exception;

	VocabularyTermCollection getTerms(Vocabulary vocab) throws Exception;

	int getLinkCount(BrilabexRelationshipTypes entityType, String vocabName, String fullTermName) throws Exception;

	InfoTable getTaggedEntities(Vocabulary vocab, int includeItems) throws Exception;

	/**
	 * Overload of the call above that narrows the returned table by a full term name and depth,
	 * with a JSON filter and an ordering.
	 */
	public InfoTable getTaggedEntities(Vocabulary vocab, String fullTermName, int sDepth, JSONObject filter,
			String orderBy) throws Exception;

}
