/*
 * Creates things from the Stream, ValueStream, DataTable, Blog and GenericThing templates over
 * REST and drives their services. Answers are checked as JSON text, or their rows are parsed with
 * org.json. The class setup creates the StrmKeyNumber shape once, and the stream and data table
 * things then take it through SetDataShape. Where entries are written later, the until helper
 * polls a read service until the expected text appears, so each read-back step waits for the write
 * before it.
 */
package com.brilabex.streams;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Behind the licence check (testsupport/LicensedServer): streams, value streams, data tables and
 * blogs on the built-in persistence provider, whose stream processors write queued entries a
 * little later.
 */
public class DataThingsIT {

	@BeforeClass
	public static void keyNumberShape() throws Exception {
		// k is marked isPrimaryKey, and the data table test relies on this to refuse a second
		// entry with key a.
		call("PUT", "/DataShapes", "{\"name\":\"StrmKeyNumber\",\"fieldDefinitions\":{\"k\":{\"name\":\"k\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true}},\"n\":{\"name\":\"n\",\"baseType\":\"NUMBER\"}}}");
	}

	/** A thing of the template (with the StrmKeyNumber data shape if given one), enabled and started. */
	private static void thing(String name, String template, boolean keyNumber) throws Exception {
		call("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"" + name + "\",\"thingTemplateName\":\"" + template + "\"}");
		if (keyNumber) {
			// The shape is set before EnableThing and RestartThing, so the thing is started with
			// the shape already in place.
			call("POST", "/Things/" + name + "/Services/SetDataShape", "{\"name\":\"StrmKeyNumber\"}");
		}
		call("POST", "/Things/" + name + "/Services/EnableThing", "{}");
		call("POST", "/Things/" + name + "/Services/RestartThing", "{}");
	}

	/** Service parameters: the given ones and a one-row StrmKeyNumber info table as "values". */
	private static String values(String parameters, String key, double number) {
		// parameters must be empty or end in a comma, as the callers pass them. number is joined
		// in as a Java double, so 1.5 gives 1.5, but 7 gives 7.0; a check for "n":7 still matches
		// "n":7.0 as a substring.
		return "{" + parameters + "\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"k\":{\"name\":\"k\",\"baseType\":\"STRING\"},\"n\":{\"name\":\"n\",\"baseType\":\"NUMBER\"}}},\"rows\":[{\"k\":\"" + key + "\",\"n\":" + number + "}]}}";
	}

	/** Calls the service until its answer contains the text (for at most 30 s) and returns the last answer. */
	private static String until(String thing, String service, String body, String text) throws Exception {
		String answer = call("POST", "/Things/" + thing + "/Services/" + service, body);
		// Sixty sleeps of 500 ms make up the limit. If the text never appears, the last answer is
		// returned anyway and the caller's own assertion reports it.
		for (int i = 0; i < 60 && !answer.contains(text); i++) {
			Thread.sleep(500);
			answer = call("POST", "/Things/" + thing + "/Services/" + service, body);
		}
		return answer;
	}

	@Test
	public void streamEntryIsAddedQueriedUpdatedAndDeleted() throws Exception {
		thing("StrmStream", "Stream", true);
		call("POST", "/Things/StrmStream/Services/AddStreamEntry", values("\"source\":\"StrmSource\",", "a", 1.5));
		// The poll waits for 1.5 because the entry is queued, and the first row is then taken as
		// the entry just added.
		String entries = until("StrmStream", "QueryStreamEntriesWithData", "{}", "\"n\":1.5");
		String id = new JSONObject(entries).getJSONArray("rows").getJSONObject(0).getString("id");
		call("POST", "/Things/StrmStream/Services/UpdateStreamEntry", values("\"streamEntryId\":\"" + id + "\",\"source\":\"StrmSource\",", "a", 7));
		// The update keeps the same id, so polling GetStreamEntry by that id waits until the new n
		// of 7 has been written.
		String entry = until("StrmStream", "GetStreamEntry", "{\"streamEntryId\":\"" + id + "\"}", "\"n\":7");
		assertTrue(entry, entry.contains("\"n\":7"));
		call("POST", "/Things/StrmStream/Services/DeleteStreamEntry", "{\"streamEntryId\":\"" + id + "\"}");
		// Deletion is queued as well, so the count is polled until it reaches 0.
		String count = until("StrmStream", "GetStreamEntryCount", "{}", "\"result\":0");
		assertTrue(count, count.contains("\"result\":0"));
	}

	@Test
	public void loggedPropertyHistoryReadsBack() throws Exception {
		thing("StrmValues", "ValueStream", false);
		thing("StrmPump", "GenericThing", false);
		call("POST", "/Things/StrmPump/Services/SetValueStream", "{\"name\":\"StrmValues\"}");
		call("POST", "/Things/StrmPump/Services/AddPropertyDefinition", "{\"name\":\"level\",\"type\":\"NUMBER\",\"logged\":true}");
		// This restart comes after the value stream and the logged property are set and before the
		// value is written.
		call("POST", "/Things/StrmPump/Services/RestartThing", "{}");
		call("PUT", "/Things/StrmPump/Properties/level", "{\"level\":4.5}");
		String history = until("StrmPump", "QueryNumberPropertyHistory", "{\"propertyName\":\"level\"}", "\"value\":4.5");
		assertTrue(history, history.contains("\"value\":4.5"));
	}

	@Test
	public void numericLoggedPropertiesLeaveOutBooleans() throws Exception {
		thing("StrmGauge", "GenericThing", false);
		call("POST", "/Things/StrmGauge/Services/AddPropertyDefinition", "{\"name\":\"level\",\"type\":\"NUMBER\",\"logged\":true}");
		call("POST", "/Things/StrmGauge/Services/AddPropertyDefinition", "{\"name\":\"running\",\"type\":\"BOOLEAN\",\"logged\":true}");
		call("POST", "/Things/StrmGauge/Services/RestartThing", "{}");
		String numeric = call("POST", "/Things/StrmGauge/Services/GetNumericLoggedProperties", "{}");
		// Both properties are logged, but only the NUMBER property may be listed.
		assertTrue(numeric, numeric.contains("\"level\"") && !numeric.contains("\"running\""));
	}

	@Test
	public void dataTableKeepsOneEntryPerKey() throws Exception {
		thing("StrmTable", "DataTable", true);
		call("POST", "/Things/StrmTable/Services/AddDataTableEntry", values("", "a", 1));
		// A second add with the existing key a gets 409 even though n differs, so adding never
		// overwrites an entry.
		assertEquals(409, status("POST", "/Things/StrmTable/Services/AddDataTableEntry", values("", "a", 9)));
		// Updating key a sets n to 2, and the next checks read that back as exactly one row with n
		// equal to 2.
		call("POST", "/Things/StrmTable/Services/UpdateDataTableEntries", values("", "a", 2));
		JSONArray rows = new JSONObject(call("POST", "/Things/StrmTable/Services/QueryDataTableEntries", "{}")).getJSONArray("rows");
		assertEquals(rows.toString(), 1, rows.length());
		// A delta of 0 makes this an exact comparison of the double.
		assertEquals(2, rows.getJSONObject(0).getDouble("n"), 0);
		String found = call("POST", "/Things/StrmTable/Services/FindDataTableEntries", values("", "a", 2));
		assertTrue(found, found.contains("\"k\":\"a\""));
		call("POST", "/Things/StrmTable/Services/DeleteDataTableEntryByKey", "{\"key\":\"a\"}");
		assertEquals(0, new JSONObject(call("POST", "/Things/StrmTable/Services/QueryDataTableEntries", "{}")).getJSONArray("rows").length());
	}

	@Test
	public void blogEntryKeepsItsComment() throws Exception {
		thing("StrmBlog", "Blog", false);
		String added = call("POST", "/Things/StrmBlog/Services/AddBlogEntry", "{\"title\":\"Pump news\",\"content\":\"The pump runs\"}");
		// AddBlogEntry answers with one row whose result is the new entry's id, and AddComment
		// needs that id as blogEntryId.
		String entryId = new JSONObject(added).getJSONArray("rows").getJSONObject(0).getString("result");
		call("POST", "/Things/StrmBlog/Services/AddComment", "{\"blogEntryId\":\"" + entryId + "\",\"content\":\"Good to hear\"}");
		String blog = call("POST", "/Things/StrmBlog/Services/QueryBlogEntriesWithComments", "{}");
		assertTrue(blog, blog.contains("The pump runs") && blog.contains("Good to hear"));
	}

	@Test
	public void unknownDataShapeIsNotFound() throws Exception {
		// These things get no shape before the call, and each template must answer 404 for an
		// unknown shape name; the template name serves as the assertion message.
		for (String template : new String[] { "Stream", "DataTable" }) {
			call("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"StrmShapeless" + template + "\",\"thingTemplateName\":\"" + template + "\"}");
			assertEquals(template, 404, status("POST", "/Things/StrmShapeless" + template + "/Services/SetDataShape", "{\"name\":\"StrmNoSuchShape\"}"));
		}
	}

	@Test
	public void builtInProviderRunsItsStreamProcessors() throws Exception {
		String provider = "/PersistenceProviders/BrilabexPersistenceProvider/Services/";
		// The stream processor and the value stream processor of the built-in provider must both
		// report running, since the tests above wait on queued writes.
		assertTrue(call("POST", provider + "IsStreamDataProcessingRunning", "{}").contains("\"result\":true"));
		assertTrue(call("POST", provider + "IsValueStreamDataProcessingRunning", "{}").contains("\"result\":true"));
		// The metrics only need to mention the provider by name.
		String metrics = call("POST", "/Subsystems/StreamProcessingSubsystem/Services/GetPerformanceMetrics", "{}");
		assertTrue(metrics, metrics.contains("BrilabexPersistenceProvider"));
	}
}
