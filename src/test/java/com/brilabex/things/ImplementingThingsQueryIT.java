package com.brilabex.things;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Behind the licence check (testsupport/LicensedServer): a template's implementing things are
 * listed in the order that the query's sort on the name asks for.
 */
public class ImplementingThingsQueryIT {

	/** Names of the GenericThing things matching SrtX*, as sorted by the given sort. */
	private static List<String> sortedNames(String sort) throws Exception {
		String answer = call("POST", "/ThingTemplates/GenericThing/Services/QueryImplementingThingsOptimized",
				"{\"nameMask\":\"SrtX*\",\"query\":{\"sorts\":[" + sort + "]}}");
		JSONArray rows = new JSONObject(answer).getJSONArray("rows");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			// The avatar URL, /Brilabex/Things/NAME/Avatar, names the thing of the row.
			names.add(rows.getJSONObject(i).getString("avatar").split("/")[3]);
		}
		return names;
	}

	@Test
	public void nameSortFollowsDirectionAndCase() throws Exception {
		createThing("SrtXa", "GenericThing");
		createThing("SrtXB", "GenericThing");
		createThing("SrtXc", "GenericThing");
		// In code-point order B comes before a, so c, a, B is the case-sensitive descending order;
		// ignoring case, ascending gives a, B, c.
		assertEquals(List.of("SrtXc", "SrtXa", "SrtXB"), sortedNames("{\"fieldName\":\"name\",\"isAscending\":false}"));
		assertEquals(List.of("SrtXa", "SrtXB", "SrtXc"), sortedNames("{\"fieldName\":\"name\",\"isCaseSensitive\":false}"));
	}
}
