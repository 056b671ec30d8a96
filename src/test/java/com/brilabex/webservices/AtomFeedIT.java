/*
 * Creates a stream thing whose description holds non-ASCII characters, enables and restarts it
 * through the REST services, then fetches its Atom feed. The test parses the feed as XML and
 * checks that the first subtitle equals the description character for character.
 */
package com.brilabex.webservices;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.request;
import static org.junit.Assert.assertEquals;

import com.brilabex.common.utils.XMLUtilities;

import org.junit.Test;
import org.w3c.dom.Document;

/** Behind the licence check (testsupport/LicensedServer): the Atom feed of a stream. */
public class AtomFeedIT {

	@Test
	public void feedOfAStreamWithNonAsciiDescriptionIsWellFormed() throws Exception {
		call("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"AtomStream\",\"description\":\"Pumpen f\u00fcr \u00d6l\",\"thingTemplateName\":\"Stream\"}");
		call("POST", "/Things/AtomStream/Services/EnableThing", "{}");
		call("POST", "/Things/AtomStream/Services/RestartThing", "{}");
		String feed = read(request("GET", "/AtomFeedService/AtomStream"));
		Document doc = XMLUtilities.createDocument(feed);
		// The raw feed text is the failure message, so a mismatch shows what the server actually
		// sent.
		assertEquals(feed, "Pumpen f\u00fcr \u00d6l", doc.getElementsByTagName("subtitle").item(0).getTextContent());
	}
}
