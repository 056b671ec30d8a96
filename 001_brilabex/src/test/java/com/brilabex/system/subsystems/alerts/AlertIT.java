package com.brilabex.system.subsystems.alerts;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An Above alert on a logged NUMBER property of a created thing stays quiet for a value under its
 * limit and fires for one above it: the alert summary and the alert history list it.
 */
public class AlertIT {

	@Test
	public void aboveAlertFiresAndIsListed() throws Exception {
		String thing = "/Things/AlrtPump/Services/";
		createThing("AlrtPump", "GenericThing");
		call("POST", thing + "AddPropertyDefinition", "{\"name\":\"temperature\",\"type\":\"NUMBER\",\"logged\":true}");
		call("POST", thing + "AddOrUpdateAlert", "{\"property\":\"temperature\",\"alertType\":\"Above\",\"alertName\":\"AlrtHot\",\"enabled\":true,"
				+ "\"attributes\":{\"dataShape\":{\"fieldDefinitions\":{\"limit\":{\"name\":\"limit\",\"baseType\":\"NUMBER\"},"
				+ "\"limitInclusive\":{\"name\":\"limitInclusive\",\"baseType\":\"BOOLEAN\"}}},\"rows\":[{\"limit\":50,\"limitInclusive\":false}]}}");
		call("PUT", "/Things/AlrtPump/Properties/temperature", "{\"temperature\":40}");
		assertFalse(call("POST", thing + "GetAlertSummary", "{}").contains("AlrtHot"));
		call("PUT", "/Things/AlrtPump/Properties/temperature", "{\"temperature\":72.5}");
		String summary = call("POST", thing + "GetAlertSummary", "{}");
		assertTrue(summary, summary.contains("\"name\":\"AlrtHot\"") && summary.contains("72.5"));
		String history = call("POST", thing + "QueryAlertHistory", "{}");
		assertTrue(history, history.contains("\"eventName\":\"Alert\"") && history.contains("\"name\":\"AlrtHot\""));
	}
}
