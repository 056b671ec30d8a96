/*
 * Creates UI entities on the licensed server over REST and checks that each reads back. A table of
 * path, name and JSON fragment drives PUT then GET for a menu, style, state definition and
 * localization table; a token is then added to the localization table and resolved for its
 * language. A mashup is created, then a dashboard, a group in it and an item showing the mashup
 * are chained by the ids each call returns, and the nested dashboard answer is checked.
 */
package com.brilabex.ux;

import static com.brilabex.testsupport.LicensedServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * UI entities (job 31): a menu, a style definition, a state definition and a localization table
 * created over REST read back; a token is kept; a dashboard holds a group with a mashup item.
 */
public class UiEntitiesIT {

	/**
	 * The id is the id column of the first row of a dashboard service answer.
	 */
	private static String id(String answer) {
		return new JSONObject(answer).getJSONArray("rows").getJSONObject(0).getString("id");
	}

	@Test
	public void uiEntitiesReadBack() throws Exception {
		// Each entry is a collection path, an entity name and a JSON fragment that is both sent
		// and expected verbatim in the read-back text.
		String[][] entities = {
				{ "/Menus", "MiscMenu", "\"menuLabel\":\"MiscLabel\"" },
				{ "/StyleDefinitions", "MiscStyle", "\"content\":{\"backgroundColor\":\"#123456\"}" },
				{ "/StateDefinitions", "MiscState", "\"content\":{\"stateDefinitionType\":\"string\"}" },
				{ "/LocalizationTables", "en-Misc", "\"languageCommon\":\"MiscCommon\"" } };
		for (String[] entity : entities) {
			call("PUT", entity[0], "{\"name\":\"" + entity[1] + "\"," + entity[2] + "}");
			String read = call("GET", entity[0] + "/" + entity[1], null);
			assertTrue(read, read.contains(entity[2]));
		}
		call("POST", "/LocalizationTables/en-Misc/Services/AddOrUpdateToken", "{\"name\":\"miscGreeting\",\"value\":\"MiscHello\"}");
		// Resolving the token for en-Misc must return the value just stored by AddOrUpdateToken.
		assertTrue(call("POST", "/Resources/RuntimeLocalizationFunctions/Services/GetEffectiveTokenForLanguage",
				"{\"language\":\"en-Misc\",\"token\":\"miscGreeting\"}").contains("MiscHello"));

		// The mashup is 2 rows by 3 columns; the item check below expects the 3 columns on the
		// dashboard item.
		call("PUT", "/Mashups", "{\"name\":\"MiscMashup\",\"rows\":2,\"columns\":3}");
		String functions = "/Resources/DashboardFunctions/Services/";
		String dashboard = id(call("POST", functions + "CreateDashboard", "{\"title\":\"MiscBoard\"}"));
		String group = id(call("POST", functions + "AddDashboardGroup", "{\"dashboardID\":\"" + dashboard + "\",\"title\":\"MiscGroup\"}"));
		call("POST", functions + "AddDashboardItem", "{\"dashboardID\":\"" + dashboard + "\",\"groupID\":\"" + group + "\",\"title\":\"MiscItem\",\"mashupName\":\"MiscMashup\"}");
		JSONObject board = new JSONObject(call("POST", functions + "GetDashboard", "{\"dashboardID\":\"" + dashboard + "\"}")).getJSONArray("rows").getJSONObject(0);
		assertEquals("MiscBoard", board.getString("title"));
		assertTrue("the creator owns the dashboard", board.getBoolean("isOwner"));
		// The item sits two levels down: the first group in dashboardGroups, then the first item
		// in its dashboardItems rows.
		JSONObject item = board.getJSONObject("dashboardGroups").getJSONArray("rows").getJSONObject(0).getJSONObject("dashboardItems").getJSONArray("rows").getJSONObject(0);
		assertEquals("MiscItem", item.getString("title"));
		assertEquals(3, item.getInt("columns"));
	}
}
