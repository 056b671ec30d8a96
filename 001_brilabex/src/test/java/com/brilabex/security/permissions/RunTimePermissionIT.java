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
 * run-time permission grants ServiceInvoke to that group.
 */
public class RunTimePermissionIT {

	@Test
	public void visibilityAndServiceInvokeComeThroughMembership() throws Exception {
		call("POST", "/Resources/EntityServices/Services/CreateUser", "{\"name\":\"SecOperator\",\"password\":\"Sec-Operator-Pass-5\"}");
		call("POST", "/Resources/EntityServices/Services/CreateGroup", "{\"name\":\"SecOperators\"}");
		call("POST", "/Groups/SecOperators/Services/AddMember", "{\"member\":\"SecOperator\",\"type\":\"User\"}");
		call("POST", "/Resources/EntityServices/Services/CreateOrganization", "{\"name\":\"SecPlant\",\"topOUName\":\"SecPlant\"}");
		call("POST", "/Organizations/SecPlant/Services/AddMember", "{\"name\":\"SecPlant\",\"member\":\"SecOperators\",\"type\":\"Group\"}");
		createThing("SecValve", "GenericThing");
		assertEquals(404, invoke().getResponseCode());

		call("POST", "/Things/SecValve/Services/AddVisibilityPermission", "{\"principal\":\"SecPlant\",\"principalType\":\"Organization\"}");
		assertEquals(401, invoke().getResponseCode());

		call("POST", "/Things/SecValve/Services/AddRunTimePermission",
				"{\"type\":\"ServiceInvoke\",\"resource\":\"*\",\"principal\":\"SecOperators\",\"principalType\":\"Group\",\"allow\":true}");
		String answer = read(invoke());
		assertTrue(answer, answer.contains("\"enabled\":true"));
	}

	private static HttpURLConnection invoke() throws Exception {
		HttpURLConnection connection = request("POST", "/Things/SecValve/Services/IsEnabled", "SecOperator", "Sec-Operator-Pass-5");
		send(connection, "{}");
		return connection;
	}
}
