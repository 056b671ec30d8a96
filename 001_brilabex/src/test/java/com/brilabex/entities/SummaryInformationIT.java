package com.brilabex.entities;

import static com.brilabex.testsupport.LicensedServer.call;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An entity answers GetSummaryInformation with its name and description. */
public class SummaryInformationIT {

	@Test
	public void summaryInformationNamesTheEntity() throws Exception {
		String summary = call("POST", "/Things/SupportRepository/Services/GetSummaryInformation", "{}");
		assertTrue(summary, summary.contains("\"name\":\"SupportRepository\"") && summary.contains("Repository for support files"));
	}
}
