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
		String tags = call("POST", "/Resources/Searcher/Services/SearchTags", "{\"searchExpression\":\"mdlterm\"}");
		assertTrue(tags, tags.contains("MdlVocab"));
		String links = call("POST", "/ModelTags/MdlVocab/Services/GetVocabularyTermLinks", "{\"term\":\"mdlterm\"}");
		assertTrue(links, links.contains("MdlSearchShape"));
	}
}
