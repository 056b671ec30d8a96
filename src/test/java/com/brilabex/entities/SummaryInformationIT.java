/*
 * Calls two entity services on the licensed server and checks their answers by substring. The
 * network test builds a chain of six templates under GenericThing and asks the top template for
 * its incoming dependencies.
 */
package com.brilabex.entities;

import static com.brilabex.testsupport.LicensedServer.call;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An entity answers GetSummaryInformation with its name and description, and
 * GetIncomingDependenciesAsNetwork with the children of each of its dependents.
 */
public class SummaryInformationIT {

	@Test
	public void summaryInformationNamesTheEntity() throws Exception {
		String summary = call("POST", "/Things/SupportRepository/Services/GetSummaryInformation", "{}");
		assertTrue(summary, summary.contains("\"name\":\"SupportRepository\"") && summary.contains("Repository for support files"));
	}

	@Test
	public void dependencyNetworkShowsTheChildrenOfEverySibling() throws Exception {
		// Each pair is a name and its parent. EntNetB and EntNetC both derive from EntNetA, and
		// EntNetB1 and EntNetC1 derive from them, so each of the two siblings has one child.
		String[][] templates = { { "EntNetTop", "GenericThing" }, { "EntNetA", "EntNetTop" }, { "EntNetB", "EntNetA" }, { "EntNetC", "EntNetA" },
				{ "EntNetB1", "EntNetB" }, { "EntNetC1", "EntNetC" } };
		for (String[] template : templates) {
			call("POST", "/Resources/EntityServices/Services/CreateThingTemplate", "{\"name\":\"" + template[0] + "\",\"thingTemplateName\":\"" + template[1] + "\"}");
		}
		String network = call("POST", "/ThingTemplates/EntNetTop/Services/GetIncomingDependenciesAsNetwork", "{\"maxDepth\":0}");
		// Both EntNetB1 and EntNetC1 must appear, one under each sibling, so a network that
		// followed only one sibling would fail.
		assertTrue(network, network.contains("\"name\":\"EntNetB1\"") && network.contains("\"name\":\"EntNetC1\""));
	}
}
