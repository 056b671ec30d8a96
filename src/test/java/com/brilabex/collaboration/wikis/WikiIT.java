package com.brilabex.collaboration.wikis;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Behind the licence check (testsupport/LicensedServer): a page written twice to a wiki lists both
 * versions in its history.
 */
public class WikiIT {

	@Test
	public void pageHistoryListsBothVersions() throws Exception {
		// Creates a wiki thing named MdlWiki from the Wiki template.
		createThing("MdlWiki", "Wiki");
		String page = "/Things/MdlWiki/Services/AddOrUpdateWikiPage";
		// The add returns the new page ID in the first row's result. Posting the same title again
		// edits that page instead of adding another.
		String id = new JSONObject(call("POST", page, "{\"title\":\"MdlPage\",\"content\":\"first draft\"}")).getJSONArray("rows").getJSONObject(0).getString("result");
		call("POST", page, "{\"title\":\"MdlPage\",\"content\":\"second draft\"}");
		String history = call("POST", "/Things/MdlWiki/Services/GetWikiPageHistory", new JSONObject().put("wikiPageId", id).toString());
		// one history row per version: the page as added, then as edited
		assertTrue(history, history.contains("\"content\":\"Added\"") && history.contains("\"content\":\"Edited\""));
	}
}
