/*
 * Drives a running server through LicensedServer, doing the setup as an administrator and making
 * the checked calls as the operator SecOperator. The first test links the user to a group and the
 * group to an organization, then opens access step by step and checks the status after each step:
 * 404 while the thing is hidden, 401 once it is visible but not invokable, and an answer once
 * ServiceInvoke is granted. The second test builds four levels of units and deletes the second
 * level without its children.
 */
package com.brilabex.security.permissions;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.request;
import static com.brilabex.testsupport.LicensedServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * Job 8: for a user that is no administrator, a thing stays hidden until a visibility permission
 * names an organization the user is in (through a group), and its services stay closed until a
 * run-time permission grants ServiceInvoke to that group; a hidden thing is not listed by the
 * Searcher's SearchActiveEdits either. Deleting an organizational unit moves only its direct
 * children up to its parent.
 */
public class RunTimePermissionIT {

	@Test
	public void visibilityAndServiceInvokeComeThroughMembership() throws Exception {
		call("POST", "/Resources/EntityServices/Services/CreateUser", "{\"name\":\"SecOperator\",\"password\":\"Sec-Operator-Pass-5\"}");
		call("POST", "/Resources/EntityServices/Services/CreateGroup", "{\"name\":\"SecOperators\"}");
		call("POST", "/Groups/SecOperators/Services/AddMember", "{\"member\":\"SecOperator\",\"type\":\"User\"}");
		// topOUName names the organization's top unit, which here has the same name as the
		// organization.
		call("POST", "/Resources/EntityServices/Services/CreateOrganization", "{\"name\":\"SecPlant\",\"topOUName\":\"SecPlant\"}");
		// The group, not the user, becomes the organization's member, so visibility reaches the
		// user only through group membership.
		call("POST", "/Organizations/SecPlant/Services/AddMember", "{\"name\":\"SecPlant\",\"member\":\"SecOperators\",\"type\":\"Group\"}");
		createThing("SecValve", "GenericThing");
		// A thing the user cannot see answers 404, as if it did not exist, rather than 401.
		assertEquals(404, invoke().getResponseCode());
		// Visibility on the Searcher and ServiceInvoke on its SearchActiveEdits service let the
		// operator run the search at all, so its answer can then be checked for the hidden thing.
		call("POST", "/Resources/Searcher/Services/AddVisibilityPermission", "{\"principal\":\"SecPlant\",\"principalType\":\"Organization\"}");
		call("POST", "/Resources/Searcher/Services/AddRunTimePermission",
				"{\"type\":\"ServiceInvoke\",\"resource\":\"SearchActiveEdits\",\"principal\":\"SecOperators\",\"principalType\":\"Group\",\"allow\":true}");
		HttpURLConnection search = request("POST", "/Resources/Searcher/Services/SearchActiveEdits", "SecOperator", "Sec-Operator-Pass-5");
		send(search, "{\"maxItems\":5000}");
		String edits = read(search);
		// The rows key shows the search ran, and SecValve is still absent because the thing itself
		// has no visibility permission yet.
		assertTrue(edits, edits.contains("\"rows\"") && !edits.contains("\"SecValve\""));

		call("POST", "/Things/SecValve/Services/AddVisibilityPermission", "{\"principal\":\"SecPlant\",\"principalType\":\"Organization\"}");
		// Once visible, the thing answers 401, because no run-time permission lets the group
		// invoke its services yet.
		assertEquals(401, invoke().getResponseCode());

		// The resource * grants invocation of any service of the thing, IsEnabled included.
		call("POST", "/Things/SecValve/Services/AddRunTimePermission",
				"{\"type\":\"ServiceInvoke\",\"resource\":\"*\",\"principal\":\"SecOperators\",\"principalType\":\"Group\",\"allow\":true}");
		String answer = read(invoke());
		assertTrue(answer, answer.contains("\"enabled\":true"));
	}

	@Test
	public void deletedUnitLeavesGrandchildrenUnderTheirParent() throws Exception {
		String org = "/Organizations/SecSite/Services/";
		call("POST", "/Resources/EntityServices/Services/CreateOrganization", "{\"name\":\"SecSite\",\"topOUName\":\"SecSite\"}");
		call("POST", org + "AddOrganizationalUnit", "{\"parentName\":\"SecSite\",\"name\":\"SecArea\"}");
		call("POST", org + "AddOrganizationalUnit", "{\"parentName\":\"SecArea\",\"name\":\"SecLine\"}");
		call("POST", org + "AddOrganizationalUnit", "{\"parentName\":\"SecLine\",\"name\":\"SecCell\"}");
		// With deleteChildren false, SecLine and SecCell survive. Only SecLine, the direct child,
		// moves up to SecSite, while SecCell keeps SecLine as its parent.
		call("POST", org + "DeleteOrganizationalUnit", "{\"name\":\"SecArea\",\"deleteChildren\":false}");
		assertTrue(call("POST", org + "GetParentName", "{\"name\":\"SecLine\"}").contains("\"result\":\"SecSite\""));
		String parent = call("POST", org + "GetParentName", "{\"name\":\"SecCell\"}");
		assertTrue(parent, parent.contains("\"result\":\"SecLine\""));
	}

	/**
	 * Calls IsEnabled on SecValve as the operator with an empty body; the returned connection
	 * yields either the status or the body.
	 */
	private static HttpURLConnection invoke() throws Exception {
		HttpURLConnection connection = request("POST", "/Things/SecValve/Services/IsEnabled", "SecOperator", "Sec-Operator-Pass-5");
		send(connection, "{}");
		return connection;
	}
}
