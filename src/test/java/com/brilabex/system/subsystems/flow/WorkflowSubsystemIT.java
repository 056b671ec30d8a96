package com.brilabex.system.subsystems.flow;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.request;
import static com.brilabex.testsupport.LicensedServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A user who may read a thing's design but not delete it: the flow permissions of that thing are
 * told apart by type.
 */
public class WorkflowSubsystemIT {

	@Test
	public void flowPermissionsAreToldApartByType() throws Exception {
		String services = "/Subsystems/WorkflowSubsystem/Services/";
		// The user gets visibility only through the organization that holds its group.
		call("POST", "/Resources/EntityServices/Services/CreateUser", "{\"name\":\"FlowReader\",\"password\":\"Flow-Reader-Pass-5\"}");
		call("POST", "/Resources/EntityServices/Services/CreateGroup", "{\"name\":\"FlowReaders\"}");
		call("POST", "/Groups/FlowReaders/Services/AddMember", "{\"member\":\"FlowReader\",\"type\":\"User\"}");
		call("POST", "/Resources/EntityServices/Services/CreateOrganization", "{\"name\":\"FlowSite\",\"topOUName\":\"FlowSite\"}");
		call("POST", "/Organizations/FlowSite/Services/AddMember", "{\"name\":\"FlowSite\",\"member\":\"FlowReaders\",\"type\":\"Group\"}");
		createThing("FlowPump", "GenericThing");
		for (String entity : new String[] { "/Things/FlowPump", "/Subsystems/WorkflowSubsystem" }) {
			call("POST", entity + "/Services/AddVisibilityPermission", "{\"principal\":\"FlowSite\",\"principalType\":\"Organization\"}");
		}
		// The group may invoke every service, so the check service itself can run.
		call("POST", services + "AddRunTimePermission",
				"{\"type\":\"ServiceInvoke\",\"resource\":\"*\",\"principal\":\"FlowReaders\",\"principalType\":\"Group\",\"allow\":true}");
		// Only Read is granted on the thing's design, and Delete never is, so the two types must
		// differ.
		call("POST", "/Things/FlowPump/Services/AddDesignTimePermission", "{\"type\":\"Read\",\"principal\":\"FlowReaders\",\"principalType\":\"Group\",\"allow\":true}");

		// A flow id is the Base64 of "Thing:FlowPump:FlowClean".
		String flowId = Base64.getEncoder().encodeToString("Thing:FlowPump:FlowClean".getBytes(StandardCharsets.UTF_8));
		// The check runs as the reader, not the Administrator.
		HttpURLConnection check = request("POST", services + "CheckFlowPermissions", "FlowReader", "Flow-Reader-Pass-5");
		send(check, "{\"flowIds\":{\"rows\":[\"" + flowId + "\"]},\"permissionTypes\":{\"rows\":[\"Read\",\"Delete\"]}}");
		assertEquals(200, check.getResponseCode());
		JSONObject row = new JSONObject(read(check)).getJSONArray("rows").getJSONObject(0);
		// The row holds one boolean for each asked permission type.
		assertTrue(row.toString(), row.getBoolean("Read") && !row.getBoolean("Delete"));
	}
}
