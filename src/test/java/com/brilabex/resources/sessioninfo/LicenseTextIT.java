/*
 * Calls two session-info services and one subsystem service, each with empty parameters, and
 * checks each answer only for a fragment of text, so the checks hold whatever else the answers
 * contain.
 */
package com.brilabex.resources.sessioninfo;

import static com.brilabex.testsupport.LicensedServer.call;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Licence information (job 40): the licence texts and the licence state answer. */
public class LicenseTextIT {

	@Test
	public void licenceTextsAndStateAnswer() throws Exception {
		String text = call("POST", "/Resources/CurrentSessionInfo/Services/GetLicenseText", "{}");
		assertTrue(text, text.contains("licence text placeholder of this Brilabex installation"));
		String declined = call("POST", "/Resources/CurrentSessionInfo/Services/GetLicenseDeclinedText", "{}");
		assertTrue(declined, declined.contains("when the licence is declined"));
		String state = call("POST", "/Subsystems/PlatformSubsystem/Services/GetLicenseState", "{}");
		// Only the presence of the evaluation key is checked, not whether its value is true or
		// false.
		assertTrue(state, state.contains("\"evaluation\":"));
	}
}
