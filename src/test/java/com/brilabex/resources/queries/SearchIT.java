/*
 * Exercises the Searcher and ModelTags services of a running server through LicensedServer.call
 * and checks each answer as raw JSON text with contains. Each test creates a vocabulary and its
 * term before any entity carries the tag, and it runs the searches and link queries last.
 */
package com.brilabex.resources.queries;

import static com.brilabex.testsupport.LicensedServer.call;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Search and tags: an entity is found by a word of its description (a trailing * lets the word stand
 * anywhere in it), and a model tag term that tags it is found by SearchTags and leads back to it.
 */
public class SearchIT {

	@Test
	public void searchFindsAnEntityByDescriptionAndByItsModelTag() throws Exception {
		call("PUT", "/ModelTags", "{\"name\":\"MdlVocab\"}");
		call("POST", "/ModelTags/MdlVocab/Services/AddVocabularyTerm", "{\"term\":\"mdlterm\"}");
		call("PUT", "/DataShapes", "{\"name\":\"MdlSearchShape\",\"description\":\"holds zebrafinch counts\",\"tags\":[{\"vocabulary\":\"MdlVocab\",\"vocabularyTerm\":\"mdlterm\"}],"
				+ "\"fieldDefinitions\":{\"n\":{\"name\":\"n\",\"baseType\":\"NUMBER\"}}}");
		String all = call("POST", "/Resources/Searcher/Services/SearchAll", "{\"searchExpression\":\"zebrafinch*\"}");
		assertTrue(all, all.contains("MdlSearchShape"));
		// The search expression is the term, but the check looks for the vocabulary name in the
		// answer.
		String tags = call("POST", "/Resources/Searcher/Services/SearchTags", "{\"searchExpression\":\"mdlterm\"}");
		assertTrue(tags, tags.contains("MdlVocab"));
		String links = call("POST", "/ModelTags/MdlVocab/Services/GetVocabularyTermLinks", "{\"term\":\"mdlterm\"}");
		assertTrue(links, links.contains("MdlSearchShape"));
	}

	@Test
	public void aTermLinksEachOfTwoEntitiesOfOneNameAndOtherTypes() throws Exception {
		call("PUT", "/ModelTags", "{\"name\":\"TwinVocab\"}");
		call("POST", "/ModelTags/TwinVocab/Services/AddVocabularyTerm", "{\"term\":\"twinterm\"}");
		// One tags fragment is reused, so both entities carry exactly the same vocabulary and
		// term.
		String tags = "\"tags\":[{\"vocabulary\":\"TwinVocab\",\"vocabularyTerm\":\"twinterm\"}]";
		call("PUT", "/DataShapes", "{\"name\":\"TwinTagged\"," + tags + ",\"fieldDefinitions\":{\"n\":{\"name\":\"n\",\"baseType\":\"NUMBER\"}}}");
		// The ThingShape has the same name as the DataShape, TwinTagged, and differs from it only
		// in type.
		call("PUT", "/ThingShapes", "{\"name\":\"TwinTagged\"," + tags + "}");
		String links = call("POST", "/ModelTags/TwinVocab/Services/GetVocabularyTermLinks", "{\"term\":\"twinterm\"}");
		// Both types must appear, so the term's links must not collapse two entities that share a
		// name; a link kept only by name would show one type.
		assertTrue(links, links.contains("\"type\":\"DataShape\"") && links.contains("\"type\":\"ThingShape\""));
	}
}
