package com.brilabex.thinggroups;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Behind the licence check (testsupport/LicensedServer): a thing group takes a created thing as
 * member, and adding that member again leaves the group as it was.
 */
public class ThingGroupIT {

	@Test
	public void addingAnExistingMemberAgainSucceeds() throws Exception {
		createThing("TgPump", "GenericThing");
		call("POST", "/Resources/EntityServices/Services/CreateThingGroup", "{\"name\":\"TgPumps\"}");
		String members = "{\"members\":{\"dataShape\":{\"fieldDefinitions\":{\"name\":{\"name\":\"name\",\"baseType\":\"STRING\"},"
				+ "\"type\":{\"name\":\"type\",\"baseType\":\"STRING\"}}},\"rows\":[{\"name\":\"TgPump\",\"type\":\"Thing\"}]}}";
		// The same row is added twice. call asserts 200 on each, so the repeat must succeed, and
		// the listing must still hold the member.
		call("POST", "/ThingGroups/TgPumps/Services/AddMembers", members);
		call("POST", "/ThingGroups/TgPumps/Services/AddMembers", members);
		String listed = call("POST", "/ThingGroups/TgPumps/Services/GetMembers", "{}");
		assertTrue(listed, listed.contains("\"TgPump\""));
	}
}
