/*
 * Integration tests of thing alerts through the LicensedServer helpers call and createThing. Three
 * tests each create their own thing, define a logged NUMBER property on it and add an Above alert
 * whose limit of 50 sits in a one-row attributes info table. They then write values and check the
 * text of the summary or history. The last test sets an alert on a template instead.
 */
package com.brilabex.system.subsystems.alerts;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An Above alert on a logged NUMBER property of a created thing stays quiet for a value under its
 * limit and fires for one above it: the alert summary and the alert history list it, and an
 * acknowledged alert that stays alerted is listed once. An alert definition given without
 * attributes is saved and read back.
 */
public class AlertIT {

	@Test
	public void aboveAlertFiresAndIsListed() throws Exception {
		String thing = "/Things/AlrtPump/Services/";
		createThing("AlrtPump", "GenericThing");
		call("POST", thing + "AddPropertyDefinition", "{\"name\":\"temperature\",\"type\":\"NUMBER\",\"logged\":true}");
		// The attributes give limit 50 with limitInclusive false, so the 40 written next stays
		// quiet and 72.5 fires.
		call("POST", thing + "AddOrUpdateAlert", "{\"property\":\"temperature\",\"alertType\":\"Above\",\"alertName\":\"AlrtHot\",\"enabled\":true,"
				+ "\"attributes\":{\"dataShape\":{\"fieldDefinitions\":{\"limit\":{\"name\":\"limit\",\"baseType\":\"NUMBER\"},"
				+ "\"limitInclusive\":{\"name\":\"limitInclusive\",\"baseType\":\"BOOLEAN\"}}},\"rows\":[{\"limit\":50,\"limitInclusive\":false}]}}");
		call("PUT", "/Things/AlrtPump/Properties/temperature", "{\"temperature\":40}");
		// 40 does not pass the limit, so the alert must be absent from the summary.
		assertFalse(call("POST", thing + "GetAlertSummary", "{}").contains("AlrtHot"));
		call("PUT", "/Things/AlrtPump/Properties/temperature", "{\"temperature\":72.5}");
		String summary = call("POST", thing + "GetAlertSummary", "{}");
		// The summary row names the alert and carries 72.5, the value that fired it.
		assertTrue(summary, summary.contains("\"name\":\"AlrtHot\"") && summary.contains("72.5"));
		String history = call("POST", thing + "QueryAlertHistory", "{}");
		assertTrue(history, history.contains("\"eventName\":\"Alert\"") && history.contains("\"name\":\"AlrtHot\""));
	}

	@Test
	public void acknowledgedAlertIsRecordedOnce() throws Exception {
		String thing = "/Things/AlrtAcked/Services/";
		createThing("AlrtAcked", "GenericThing");
		call("POST", thing + "AddPropertyDefinition", "{\"name\":\"temperature\",\"type\":\"NUMBER\",\"logged\":true}");
		call("POST", thing + "AddOrUpdateAlert", "{\"property\":\"temperature\",\"alertType\":\"Above\",\"alertName\":\"AlrtHot\",\"enabled\":true,"
				+ "\"attributes\":{\"dataShape\":{\"fieldDefinitions\":{\"limit\":{\"name\":\"limit\",\"baseType\":\"NUMBER\"},"
				+ "\"limitInclusive\":{\"name\":\"limitInclusive\",\"baseType\":\"BOOLEAN\"}}},\"rows\":[{\"limit\":50,\"limitInclusive\":false}]}}");
		call("PUT", "/Things/AlrtAcked/Properties/temperature", "{\"temperature\":72.5}");
		// The alert is acknowledged while still above the limit; the 80 written next keeps it
		// alerted.
		call("POST", thing + "AcknowledgeAlert", "{\"property\":\"temperature\"}");
		call("PUT", "/Things/AlrtAcked/Properties/temperature", "{\"temperature\":80}");
		String history = call("POST", thing + "QueryAlertHistory", "{}");
		assertTrue(history, history.contains("\"eventName\":\"AlertAck\""));
		// The pattern ends with the closing quote, so AlertAck does not match it; equal first and
		// last positions mean a single Alert entry.
		assertEquals(history, history.indexOf("\"eventName\":\"Alert\""), history.lastIndexOf("\"eventName\":\"Alert\""));
	}

	@Test
	public void historyQueryFillsMaxItemsPastEntriesOfMissingThings() throws Exception {
		String thing = "/Things/AlrtKept/Services/";
		createThing("AlrtKept", "GenericThing");
		call("POST", thing + "AddPropertyDefinition", "{\"name\":\"temperature\",\"type\":\"NUMBER\",\"logged\":true}");
		call("POST", thing + "AddOrUpdateAlert", "{\"property\":\"temperature\",\"alertType\":\"Above\",\"alertName\":\"AlrtHot\",\"enabled\":true,"
				+ "\"attributes\":{\"dataShape\":{\"fieldDefinitions\":{\"limit\":{\"name\":\"limit\",\"baseType\":\"NUMBER\"},"
				+ "\"limitInclusive\":{\"name\":\"limitInclusive\",\"baseType\":\"BOOLEAN\"}}},\"rows\":[{\"limit\":50,\"limitInclusive\":false}]}}");
		call("PUT", "/Things/AlrtKept/Properties/temperature", "{\"temperature\":72.5}");
		// a newer history entry whose source is no thing
		call("POST", "/Things/AlertHistoryStream/Services/AddStreamEntry", "{\"source\":\"AlrtNoSuchThing\",\"values\":{\"dataShape\":{\"fieldDefinitions\":"
				+ "{\"name\":{\"name\":\"name\",\"baseType\":\"STRING\"}}},\"rows\":[{\"name\":\"AlrtHot\"}]}}");
		String all = "";
		// Polls every 500 ms up to 60 times, 30 seconds in all, until the newest stream entry
		// (maxItems 1) is the AlrtNoSuchThing one, so it is stored before the history query runs.
		for (int i = 0; i < 60 && !all.contains("AlrtNoSuchThing"); i++) {
			Thread.sleep(500);
			all = call("POST", "/Things/AlertHistoryStream/Services/QueryStreamEntriesWithData", "{\"maxItems\":1}");
		}
		// With one item allowed, the newest entry has no thing behind it; the answer must pass
		// over it and return the older AlrtKept entry.
		String history = call("POST", "/Resources/AlertServices/Services/QueryAlertHistory", "{\"maxItems\":1}");
		assertTrue(history, history.contains("\"source\":\"AlrtKept\""));
	}

	@Test
	public void alertWithoutAttributesIsSavedAndRead() throws Exception {
		// The alert configuration gives only name, type and property base type, with no attributes
		// table.
		call("PUT", "/ThingTemplates", "{\"name\":\"AlrtBareTemplate\",\"baseThingTemplate\":\"GenericThing\","
				+ "\"alertConfigurations\":{\"temperature\":[{\"name\":\"AlrtBare\",\"alertType\":\"Above\",\"propertyBaseType\":\"NUMBER\"}]}}");
		// A GET sends no body, so null is passed.
		String template = call("GET", "/ThingTemplates/AlrtBareTemplate", null);
		assertTrue(template, template.contains("\"name\":\"AlrtBare\""));
	}
}
