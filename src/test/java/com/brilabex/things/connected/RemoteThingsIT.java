/*
 * Integration tests that connect the project's own client to things on a running server built from
 * remote templates, driving the server over REST with call, status and createThing. Each test
 * first prepares the server-side things and then hands a VirtualThing to connect, which opens a
 * websocket session as the Administrator and waits until the thing is bound. The test then
 * exercises one feature: property push, clear-auth, tunnels, file transfer, remote data tables and
 * streams, value stream queries or federation. The client is shut down in a finally block so a
 * failed assertion does not leave a session open. recordingDevice and assertRowOfTheShape share a
 * map of service parameters that the device fills and the test thread reads.
 */
package com.brilabex.things.connected;

import static com.brilabex.contentmanagement.ExportImportIT.readmeCall;
import static com.brilabex.contentmanagement.ExportImportIT.readmeServer;
import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.status;
import static com.brilabex.testsupport.LicensedServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.common.messaging.ClearAuthRequestMessage;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 23-26 behind the licence check: devices connected with the project's own client
 * (communications/client) to things made from the remote templates.
 */
public class RemoteThingsIT {

	/** Connects the client as the Administrator and waits until the device is bound. */
	private static ConnectedThingClient connect(ClientConfigurator config, VirtualThing device) throws Exception {
		config.setUri(url("/WS").replace("http:", "ws:"));
		config.getSecurityClaims().addClaim("userid", "Administrator");
		// The password comes from the brilabex.adminPassword system property; if the run does not
		// set it, the claim is null and the connection assertion below fails.
		config.getSecurityClaims().addClaim("password", System.getProperty("brilabex.adminPassword"));
		ConnectedThingClient client = new ConnectedThingClient(config);
		// The device gets its client and is registered for binding before start, so it is among
		// the things the client binds once the session opens.
		device.setClient(client);
		client.bindThing(device);
		client.start();
		// Waits up to 30000 ms for the socket; binding is confirmed separately below.
		assertTrue(client.waitForConnection(30000));
		// Binding finishes after the connection is up, so the bound flag is polled up to 100 times
		// at 100 ms, about ten seconds, before the assertion.
		for (int i = 0; i < 100 && !device.isBound(); i++) {
			Thread.sleep(100);
		}
		assertTrue(device.isBound());
		return client;
	}

	@Test
	public void deviceBindsAndPushesAPropertyValue() throws Exception {
		// The server-side thing needs a NUMBER property and a remote binding with push type ALWAYS
		// so that the value the device sends is stored.
		createThing("EdgePump", "RemoteThing");
		call("POST", "/Things/EdgePump/Services/AddPropertyDefinition", "{\"name\":\"pressure\",\"type\":\"NUMBER\"}");
		call("POST", "/Things/EdgePump/Services/SetRemotePropertyBinding", "{\"propertyName\":\"pressure\",\"pushType\":\"ALWAYS\"}");
		// The client is null here because connect attaches it; the local property below must carry
		// the same name as the server-side one.
		VirtualThing pump = new VirtualThing("EdgePump", "", (ConnectedThingClient) null);
		pump.defineProperty("pressure", "", BaseTypes.NUMBER, null);
		ClientConfigurator config = new ClientConfigurator();
		// A short idle ping rate and ping timeout make pings happen during the four-second idle
		// wait at the end of the try block.
		config.setIdlePingRate(2);
		config.setPingTimeout(1000);
		ConnectedThingClient client = connect(config, pump);
		try {
			assertTrue(call("GET", "/Things/EdgePump/Properties/isConnected", null).contains("true"));
			String reporting = call("GET", "/Things/EdgePump/Properties/isReporting", null);
			assertTrue(reporting, reporting.contains("\"isReporting\":true"));
			assertTrue(call("POST", "/Things/EdgePump/Services/GetReportingStrategy", "{}").contains("ReportingByConnection"));
			// Subscriptions are loaded before the value is set, and updateSubscribedProperties
			// then pushes the new pressure and waits up to 30000 ms.
			pump.loadPropertySubscriptions();
			pump.setProperty("pressure", 7.25);
			pump.updateSubscribedProperties(30000);
			String value = call("GET", "/Things/EdgePump/Properties/pressure", null);
			assertTrue(value, value.contains("7.25"));
			// No traffic flows during this sleep, so only the pings keep the connection alive for
			// the isConnected check.
			Thread.sleep(4000);
			assertTrue("an idle connection answers its pings and stays open", client.isConnected());
		} finally {
			client.shutdown();
		}
		// The server notices the disconnect after shutdown returns, so isReporting is polled up to
		// 100 times at 100 ms; the assignment inside the loop condition keeps the last answer for
		// the assertion message.
		String reporting = "";
		for (int i = 0; i < 100 && !(reporting = call("GET", "/Things/EdgePump/Properties/isReporting", null)).contains("\"isReporting\":false"); i++) {
			Thread.sleep(100);
		}
		assertTrue(reporting, reporting.contains("\"isReporting\":false"));
	}

	@Test
	public void clearAuthWithTheSessionIdSucceeds() throws Exception {
		createThing("EdgeSessionBox", "RemoteThing");
		ConnectedThingClient client = connect(new ClientConfigurator(), new VirtualThing("EdgeSessionBox", "", (ConnectedThingClient) null));
		try {
			ClearAuthRequestMessage clear = new ClearAuthRequestMessage();
			// A fresh request id from the global counter lets the response be matched, and the
			// session id is the one the endpoint received when it connected.
			clear.getRequestContext().setRequestId(UniqueID.globalCounter());
			clear.getRequestContext().setSessionId(client.getEndpoint().getBrilabexSessionId());
			assertEquals(StatusCode.STATUS_SUCCESS, client.getEndpoint().sendRequest(clear, 30000).getResponseContext().getResultCode());
		} finally {
			client.shutdown();
		}
	}

	@Test
	public void startTunnelAnswersWithATunnel() throws Exception {
		createThing("EdgeTunnelBox", "RemoteThingWithTunnels");
		// Tunneling is switched on in the TunnelSettings table, and the restart that follows makes
		// the thing run with that setting before a tunnel is added.
		call("POST", "/Things/EdgeTunnelBox/Services/SetConfigurationTable", "{\"tableName\":\"TunnelSettings\",\"configurationTable\":"
				+ "{\"dataShape\":{\"fieldDefinitions\":{\"enableTunneling\":{\"name\":\"enableTunneling\",\"baseType\":\"BOOLEAN\"}}},\"rows\":[{\"enableTunneling\":true}]}}");
		call("POST", "/Things/EdgeTunnelBox/Services/RestartThing", "{}");
		// Port 0 takes a free local port, so the tunnel points at a listener that exists;
		// try-with-resources closes it after the client shuts down.
		try (ServerSocket application = new ServerSocket(0)) {
			call("POST", "/Things/EdgeTunnelBox/Services/AddTunnel", "{\"name\":\"edgeapp\",\"host\":\"localhost\",\"port\":" + application.getLocalPort()
					+ ",\"proto\":\"tcp\",\"numConnects\":1,\"description\":\"\",\"appUri\":\"\"}");
			ClientConfigurator config = new ClientConfigurator();
			config.tunnelsEnabled(true);
			ConnectedThingClient client = connect(config, new VirtualThing("EdgeTunnelBox", "", (ConnectedThingClient) null));
			try {
				String tunnel = call("POST", "/Subsystems/TunnelSubsystem/Services/StartTunnel", "{\"thing\":\"EdgeTunnelBox\",\"tunnel\":\"edgeapp\"}");
				assertTrue(tunnel, tunnel.contains("\"state\":\"ACTIVE\""));
				// The tunnelId is read from the first row of the StartTunnel answer and is used
				// both to find the tunnel among the active ones and to cancel it.
				String tid = new JSONObject(tunnel).getJSONArray("rows").getJSONObject(0).getString("tunnelId");
				assertTrue(call("POST", "/Subsystems/TunnelSubsystem/Services/GetActiveTunnels", "{}").contains(tid));
				// Cancelling keeps the tunnel from staying in the active list that
				// refusedTunnelIsNotLeftActive inspects.
				call("POST", "/Subsystems/TunnelSubsystem/Services/CancelTunnel", "{\"tid\":\"" + tid + "\"}");
			} finally {
				client.shutdown();
			}
		}
	}

	@Test
	public void refusedTunnelIsNotLeftActive() throws Exception {
		createThing("EdgeClosedBox", "RemoteThingWithTunnels");
		// No tunnel is defined and no device is connected, so the start must fail with any status
		// other than 200, and the next check shows that nothing was left registered for the thing.
		assertTrue(status("POST", "/Subsystems/TunnelSubsystem/Services/StartTunnel", "{\"thing\":\"EdgeClosedBox\",\"tunnel\":\"edgeapp\"}") != 200);
		String active = call("POST", "/Subsystems/TunnelSubsystem/Services/GetActiveTunnels", "{}");
		assertFalse(active, active.contains("EdgeClosedBox"));
	}

	@Test
	public void fileTransferCopiesAFileFromTheDevice() throws Exception {
		createThing("EdgeFileBox", "RemoteThingWithFileTransfer");
		createThing("EdgeFileRepository", "FileRepository");
		// A temporary directory holds the source file, and addVirtualDirectory exposes it under
		// the name "in", which is why sourcePath is "/in".
		Path directory = Files.createTempDirectory("edge");
		Files.writeString(directory.resolve("note.txt"), "from the device");
		ClientConfigurator config = new ClientConfigurator();
		config.fileTransferEnabled(true);
		config.addVirtualDirectory("in", directory);
		ConnectedThingClient client = connect(config, new VirtualThing("EdgeFileBox", "", (ConnectedThingClient) null));
		try {
			String job = call("POST", "/Subsystems/FileTransferSubsystem/Services/Copy", "{\"sourceRepo\":\"EdgeFileBox\",\"sourcePath\":\"/in\","
					+ "\"sourceFile\":\"note.txt\",\"targetRepo\":\"EdgeFileRepository\",\"targetPath\":\"/\"}");
			// The Copy answer already reports completion, so the target file can be read right
			// away.
			assertTrue(job, job.contains("\"isComplete\":true"));
			String text = call("POST", "/Things/EdgeFileRepository/Services/LoadText", "{\"path\":\"/note.txt\"}");
			assertTrue(text, text.contains("from the device"));
		} finally {
			client.shutdown();
		}
	}

	/** A device that answers the named services with an empty table and keeps the parameters of each call. */
	private static VirtualThing recordingDevice(String name, Map<String, ValueCollection> calls, String... services) {
		// An anonymous subclass answers every service call with an empty table and records its
		// parameters under the service name; a later call of the same service overwrites the
		// earlier entry.
		VirtualThing device = new VirtualThing(name, "", (ConnectedThingClient) null) {
			@Override
			public InfoTable processServiceRequest(ServiceDefinition definition, ValueCollection parameters) {
				calls.put(definition.getName(), parameters);
				return new InfoTable();
			}
		};
		for (String service : services) {
			// Each service is declared with no parameters and an INFOTABLE result named "result",
			// which is enough for the server to route calls to the device.
			device.defineService(service, "", new FieldDefinitionCollection(), new FieldDefinition("result", BaseTypes.INFOTABLE), null);
		}
		return device;
	}

	/** A thing of the template with the EdgeRow data shape, enabled and started. */
	private static void edgeRowThing(String name, String template) throws Exception {
		// The EdgeRow data shape is set before the thing is enabled and restarted, so the thing
		// starts with that shape.
		call("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"" + name + "\",\"thingTemplateName\":\"" + template + "\"}");
		call("POST", "/Things/" + name + "/Services/SetDataShape", "{\"name\":\"EdgeRow\"}");
		call("POST", "/Things/" + name + "/Services/EnableThing", "{}");
		call("POST", "/Things/" + name + "/Services/RestartThing", "{}");
	}

	/** A one-row "values" table whose n is sent as a string and which has no g. */
	private static final String STRING_ROW = "\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"k\":{\"name\":\"k\",\"baseType\":\"STRING\"},"
			+ "\"n\":{\"name\":\"n\",\"baseType\":\"STRING\"}}},\"rows\":[{\"k\":\"a\",\"n\":\"5\"}]}";

	/** Asserts that the row the device got has n as a number and a g filled in. */
	private static void assertRowOfTheShape(ValueCollection parameters) {
		// The values parameter arrives as an InfoTable, and only its first row is checked because
		// STRING_ROW sends exactly one row.
		ValueCollection row = ((InfoTable) parameters.getValue("values")).getFirstRow();
		assertEquals(row.toString(), BaseTypes.NUMBER, ((IPrimitiveType<?, ?>) row.get("n")).getBaseType());
		assertTrue(row.toString(), row.get("g") != null);
	}

	@Test
	public void remoteDataTableAndStreamSendTheRowConvertedToTheirShape() throws Exception {
		// EdgeRow declares n as NUMBER and adds a GUID field g; STRING_ROW sends n as a string and
		// leaves g out, so passing the check shows the server converted the row before forwarding
		// it.
		call("PUT", "/DataShapes", "{\"name\":\"EdgeRow\",\"fieldDefinitions\":{\"k\":{\"name\":\"k\",\"baseType\":\"STRING\"},"
				+ "\"n\":{\"name\":\"n\",\"baseType\":\"NUMBER\"},\"g\":{\"name\":\"g\",\"baseType\":\"GUID\"}}}");
		edgeRowThing("EdgeTable", "RemoteDataTable");
		edgeRowThing("EdgeStream", "RemoteStream");
		Map<String, ValueCollection> calls = new ConcurrentHashMap<>();
		// One client serves both things: the table is bound by connect, and the stream is attached
		// and bound on the same client afterwards.
		ConnectedThingClient client = connect(new ClientConfigurator(), recordingDevice("EdgeTable", calls, "AddDataTableEntry"));
		VirtualThing stream = recordingDevice("EdgeStream", calls, "UpdateStreamEntry");
		stream.setClient(client);
		client.bindThing(stream);
		try {
			// The stream's binding is only waited for, not asserted; if it never binds, the later
			// lookup in calls finds nothing and the check fails there.
			for (int i = 0; i < 100 && !stream.isBound(); i++) {
				Thread.sleep(100);
			}
			// The row posted over REST is forwarded by the server to the device, where
			// recordingDevice records it under the service name.
			call("POST", "/Things/EdgeTable/Services/AddDataTableEntry", "{" + STRING_ROW + "}");
			assertRowOfTheShape(calls.get("AddDataTableEntry"));
			call("POST", "/Things/EdgeStream/Services/UpdateStreamEntry", "{\"streamEntryId\":\"e1\"," + STRING_ROW + "}");
			assertRowOfTheShape(calls.get("UpdateStreamEntry"));
		} finally {
			client.shutdown();
		}
	}

	@Test
	public void remoteValueStreamQueriesSendMaxItems() throws Exception {
		createThing("EdgeValues", "RemoteValueStream");
		createThing("EdgeLogger", "GenericThing");
		// EdgeLogger logs its level property into EdgeValues, so a history query on the logger
		// becomes a QueryNumberStreamEntries call on the remote value stream.
		call("POST", "/Things/EdgeLogger/Services/SetValueStream", "{\"name\":\"EdgeValues\"}");
		call("POST", "/Things/EdgeLogger/Services/AddPropertyDefinition", "{\"name\":\"level\",\"type\":\"NUMBER\",\"logged\":true}");
		call("POST", "/Things/EdgeLogger/Services/RestartThing", "{}");
		Map<String, ValueCollection> calls = new ConcurrentHashMap<>();
		ConnectedThingClient client = connect(new ClientConfigurator(),
				recordingDevice("EdgeValues", calls, "QueryNumberStreamEntries"));
		try {
			call("POST", "/Things/EdgeLogger/Services/QueryNumberPropertyHistory", "{\"propertyName\":\"level\",\"maxItems\":3}");
			// maxItems reaches the device as a Number; 3 must arrive as exactly 3.0, hence the
			// zero delta.
			assertEquals(calls.toString(), 3.0, ((Number) calls.get("QueryNumberStreamEntries").getValue("maxItems")).doubleValue(), 0);
		} finally {
			client.shutdown();
		}
	}

	/** Sets the one row of a configuration table of the licensed server's FederationSubsystem. */
	private static void setFederationRow(String table, JSONObject row) throws Exception {
		String services = "/Subsystems/FederationSubsystem/Services/";
		// The current table is read first so its data shape is kept, and only its rows are
		// replaced by the single given row.
		JSONObject content = new JSONObject(call("POST", services + "GetConfigurationTable", "{\"tableName\":\"" + table + "\"}"));
		content.put("rows", new JSONArray().put(row));
		call("POST", services + "SetConfigurationTable", new JSONObject().put("tableName", table).put("configurationTable", content).toString());
	}

	/**
	 * The licensed server publishes a thing to the README-way server, which binds it under its
	 * gateway thing and gets its list through that gateway. The subsystem reads its tables when it
	 * is initialized, as at start.
	 */
	@Test
	public void federationBindsAPublishedThingOnTheSubscriber() throws Exception {
		// The application key is created on the second server and read back for its keyId, which
		// the subscriber entry below sends after encryption by the licensed server.
		readmeCall("PUT", "/ApplicationKeys", "{\"name\":\"FedKey\",\"clientName\":\"fed\",\"userNameReference\":\"Administrator\"}");
		String key = new JSONObject(readmeCall("GET", "/ApplicationKeys/FedKey", null)).getString("keyId");
		String encrypted = call("POST", "/Resources/EncryptionServices/Services/Encrypt", "{\"data\":\"" + key + "\"}");
		setFederationRow("ServerIdentification", new JSONObject().put("name", "FedPublisher"));
		setFederationRow("Subscribers", new JSONObject().put("name", "FedSubscriber").put("enabled", true).put("userName", "Administrator")
				.put("uri", "ws://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex/WS").put("pipeCount", 1).put("reconnectInterval", 5)
				.put("applicationKey", new JSONObject(encrypted).getJSONArray("rows").getJSONObject(0).getString("result")));
		createThing("FedPump", "GenericThing");
		call("POST", "/Things/FedPump/Services/SetPublished", "{\"publish\":true}");
		// Stop, initializeSubsystem and Start run in this order so the subsystem rereads the
		// tables it was just given before it connects.
		call("POST", "/Subsystems/FederationSubsystem/Services/Stop", "{}");
		FederationSubsystem.getSubsystemInstance().initializeSubsystem();
		call("POST", "/Subsystems/FederationSubsystem/Services/Start", "{}");
		String unbound = "";
		// The gateway thing may not exist yet, so a non-200 answer counts as empty, and polling
		// goes on up to 100 times at 200 ms, about 20 seconds, until the published name appears.
		for (int i = 0; i < 100 && !unbound.contains("FedPump@FedPublisher"); i++) {
			Thread.sleep(200);
			HttpURLConnection connection = readmeServer("POST", "/Things/FedPublisher/Services/GetUnboundThings");
			unbound = connection.getResponseCode() == 200 ? read(connection) : "";
		}
		assertTrue(unbound, unbound.contains("FedPump@FedPublisher"));
		String published = readmeCall("POST", "/Things/FedPublisher/Services/GetPublishedThings", "{}");
		assertTrue(published, published.contains("\"FedPump\""));
	}
}
