/*
 * Integration tests that drive a running server over HTTP and websockets as the Administrator.
 * They cover reads, writes, services, events, application keys, file repositories and the handling
 * of request bodies. Most HTTP calls start from request, which builds an unconnected connection
 * carrying Basic credentials and a JSON Accept header. send adds a JSON body, asserts status 200
 * and returns the response text. The tests use entities already on the server, such as the
 * SecurityMonitor thing and the SupportRepository, and create their own entities under fixed names
 * beginning with IT or it.
 */
package com.brilabex.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brilabex.types.InfoTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The server that the build started the README way (Jetty, PostgreSQL, the settings folder in
 * BRILABEX_PLATFORM_SETTINGS) came up running and ready: the Administrator lists the things.
 */
public class ServerStartIT {

	/**
	 * Builds the connection without opening it, so callers can still change the method, headers
	 * and output mode. The port comes from the brilabex.port property, with 8080 as default, and
	 * the Administrator password from brilabex.adminPassword.
	 */
	private static HttpURLConnection request(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex" + path).openConnection();
		connection.setRequestMethod(method);
		String credentials = "Administrator:" + System.getProperty("brilabex.adminPassword");
		// Basic authentication joins user and password with a colon, encodes them as UTF-8 bytes
		// and then as Base64.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		// JSON is the default answer format; a caller that sets Accept again replaces this value,
		// as serviceAnswersInBinary does.
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	@Test
	public void administratorListsThings() throws Exception {
		HttpURLConnection connection = request("GET", "/Things");
		// Reading the status sends the request; 200 means the credentials were accepted and the
		// entity list was served.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			JSONObject things = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// The answer is an info table whose data shape must define a name field and whose rows
			// must include SecurityMonitor; the rows text is the failure message.
			assertTrue(things.getJSONObject("dataShape").getJSONObject("fieldDefinitions").has("name"));
			assertTrue(things.getJSONArray("rows").toString(), things.getJSONArray("rows").toString().contains("SecurityMonitor"));
		}
	}

	// Writes after the start reach the database: a data shape created over REST reads back.
	@Test
	public void administratorCreatesADataShape() throws Exception {
		// The shape gets one string field marked as primary key; the read-back only passes if the
		// isPrimaryKey aspect was stored.
		HttpURLConnection create = request("PUT", "/DataShapes");
		create.setRequestProperty("Content-Type", "application/json");
		create.setDoOutput(true);
		create.getOutputStream().write("{\"name\":\"ITShape\",\"fieldDefinitions\":{\"id\":{\"name\":\"id\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true}}}}".getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the body written above and waits for the server's answer.
		assertEquals(200, create.getResponseCode());
		HttpURLConnection read = request("GET", "/DataShapes/ITShape");
		assertEquals(200, read.getResponseCode());
		try (InputStream in = read.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("isPrimaryKey"));
		}
	}

	// A chunked body over the filter's 64 MB limit is not read to its end: the data shape it holds is not made.
	@Test
	public void chunkedBodyOverTheLimitIsRefused() throws Exception {
		HttpURLConnection create = request("PUT", "/DataShapes");
		create.setRequestProperty("Content-Type", "application/json");
		// Chunked mode streams the body instead of buffering it all to compute a Content-Length,
		// so the server learns the size only by reading, which is where the limit must act. It has
		// to be set before the output stream is taken.
		create.setChunkedStreamingMode(65536);
		create.setDoOutput(true);
		try {
			try (OutputStream out = create.getOutputStream()) {
				byte[] spaces = new byte[1024 * 1024];
				Arrays.fill(spaces, (byte) ' ');
				// i runs from 0 to 64 inclusive, so there are 65 writes of 1,048,576 bytes,
				// 68,157,440 bytes of spaces, more than 64 MB however counted, before any JSON
				// arrives. Leading spaces keep the body valid JSON, so only its size can stop it.
				for (int i = 0; i <= 64; i++) {
					out.write(spaces);
				}
				out.write("{\"name\":\"ITChunked\",\"fieldDefinitions\":{\"n\":{\"name\":\"n\",\"baseType\":\"STRING\"}}}".getBytes(StandardCharsets.UTF_8));
			}
			// The status is read only to finish the exchange; its code is not checked, since
			// refusal is judged by the shape being absent.
			create.getResponseCode();
		} catch (IOException closedEarly) {
			// the server may answer and close before the whole body is sent
		}
		// 404 shows the body was never turned into a data shape.
		assertEquals(404, request("GET", "/DataShapes/ITChunked").getResponseCode());
	}

	// A service's result asked for as application/binary reads back as an info table.
	@Test
	public void serviceAnswersInBinary() throws Exception {
		// GetCurrentUser of the CurrentSessionInfo resource takes an empty JSON parameter object.
		HttpURLConnection call = request("POST", "/Resources/CurrentSessionInfo/Services/GetCurrentUser");
		// Replaces the JSON Accept set by request, asking for the binary info-table encoding.
		call.setRequestProperty("Accept", "application/binary");
		call.setRequestProperty("Content-Type", "application/json");
		call.setDoOutput(true);
		call.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = call.getInputStream()) {
			// InfoTable.fromBinary decodes the body; the result field of its first row holds the
			// calling user's name.
			assertEquals("Administrator", InfoTable.fromBinary(in.readAllBytes()).getRow(0).getStringValue("result"));
		}
	}

	// Two data shapes, each the other's base, both read back with the fields of the two.
	@Test
	public void dataShapesBasedOnEachOtherReadBack() throws Exception {
		// ITCycA is made first without a base so that ITCycB can name it; rewriting ITCycA on
		// ITCycB then closes the cycle A to B to A.
		send("PUT", "/DataShapes", "{\"name\":\"ITCycA\",\"fieldDefinitions\":{\"a\":{\"name\":\"a\",\"baseType\":\"STRING\"}}}");
		send("PUT", "/DataShapes", "{\"name\":\"ITCycB\",\"baseDataShape\":\"ITCycA\",\"fieldDefinitions\":{\"b\":{\"name\":\"b\",\"baseType\":\"STRING\"}}}");
		send("PUT", "/DataShapes/ITCycA", "{\"name\":\"ITCycA\",\"baseDataShape\":\"ITCycB\",\"fieldDefinitions\":{\"a\":{\"name\":\"a\",\"baseType\":\"STRING\"}}}");
		HttpURLConnection read = request("GET", "/DataShapes/ITCycA");
		// The read must still succeed despite the cycle, and the effective fields must merge a
		// from ITCycA with b from ITCycB.
		assertEquals(200, read.getResponseCode());
		try (InputStream in = read.getInputStream()) {
			String shape = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(shape, shape.contains("\"baseDataShape\":\"ITCycB\""));
			JSONObject fields = new JSONObject(shape).getJSONObject("effectiveFieldDefinitions");
			assertTrue(fields.toString(), fields.has("a") && fields.has("b"));
		}
	}

	// Reading property values through a data shape adds the thingName column to the result only.
	@Test
	public void thingPropertyValuesLeaveTheDataShapeUnchanged() throws Exception {
		send("PUT", "/DataShapes", "{\"name\":\"ITValues\",\"fieldDefinitions\":{\"description\":{\"name\":\"description\",\"baseType\":\"STRING\"}}}");
		// thingReferences is an inline info table with one row naming SecurityMonitor; the result
		// rows gain a thingName column next to the ITValues field.
		String result = send("POST", "/Resources/EntityServices/Services/GetThingPropertyValues", "{\"dataShapeName\":\"ITValues\",\"thingReferences\":{\"dataShape\":{\"fieldDefinitions\":{\"name\":{\"name\":\"name\",\"baseType\":\"STRING\"},\"type\":{\"name\":\"type\",\"baseType\":\"STRING\"}}},\"rows\":[{\"name\":\"SecurityMonitor\",\"type\":\"Thing\"}]}}");
		assertTrue(result, result.contains("\"thingName\":\"SecurityMonitor\""));
		// The stored ITValues shape is read again, and thingName must not have been written into
		// it.
		try (InputStream in = request("GET", "/DataShapes/ITValues").getInputStream()) {
			String shape = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(shape, !shape.contains("thingName"));
		}
	}

	/**
	 * The status is checked before the body is read, with method and path as the failure message,
	 * and the body comes back as plain text.
	 */
	private static String send(String method, String path, String body) throws Exception {
		HttpURLConnection connection = request(method, path);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		assertEquals(method + " " + path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// A property added through a thing's service is written over REST and read back by a service.
	@Test
	public void administratorWritesAndReadsAProperty() throws Exception {
		// The property is defined first, because the PUT below writes it by name and the service
		// reads it back by that name.
		send("POST", "/Things/SecurityMonitor/Services/AddPropertyDefinition", "{\"name\":\"itNote\",\"type\":\"STRING\"}");
		// The body maps the property name to its new value.
		send("PUT", "/Things/SecurityMonitor/Properties/itNote", "{\"itNote\":\"written\"}");
		String result = send("POST", "/Things/SecurityMonitor/Services/GetStringPropertyValue", "{\"propertyName\":\"itNote\"}");
		// The written value must appear as a quoted JSON string in the service result.
		assertTrue(result, result.contains("\"written\""));
	}

	// A websocket client subscribed to a thing's data change receives it when the property is written.
	@Test
	public void eventSubscriberReceivesADataChange() throws Exception {
		send("POST", "/Things/SecurityMonitor/Services/AddPropertyDefinition", "{\"name\":\"itCount\",\"type\":\"NUMBER\"}");
		// An authenticated GET opens a session; the websocket handshake below carries its cookie
		// instead of Basic credentials.
		HttpURLConnection login = request("GET", "/Things");
		assertEquals(200, login.getResponseCode());
		// Keeps only name=value from Set-Cookie and drops attributes such as Path; getHeaderField
		// returns the last value when the header repeats.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		// The configurator adds the cookie to the handshake request headers.
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				headers.put("Cookie", Collections.singletonList(cookie));
			}
		}).build();
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig endpointConfig) {
				// Each text message from the server goes into the queue, where the test thread
				// waits for it.
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					@Override
					public void onMessage(String message) {
						messages.add(message);
					}
				});
			}
		}, config, new URI("ws://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex/EventSubscriptions"));
		try {
			session.getBasicRemote().sendText("{\"type\":\"subscribe\",\"thingSubscriptions\":{\"SecurityMonitor\":[\"itCount.DataChange\"]}}");
			// The subscription is confirmed before the property is written, so the change cannot
			// come before the server listens for it. String.valueOf turns a timed-out null into
			// the text null, so the check fails instead of throwing.
			assertTrue(String.valueOf(messages.poll(20, TimeUnit.SECONDS)).contains("subscribed"));
			send("PUT", "/Things/SecurityMonitor/Properties/itCount", "{\"itCount\":7}");
			// Waits up to 20 seconds for the event, which must name both DataChange and itCount.
			String event = messages.poll(20, TimeUnit.SECONDS);
			assertTrue(String.valueOf(event), event != null && event.contains("DataChange") && event.contains("itCount"));
		} finally {
			// Closing in finally releases the websocket even when an assertion fails.
			session.close();
		}
	}

	// An application key made for the Administrator logs in by the appKey header alone.
	@Test
	public void applicationKeyLogsIn() throws Exception {
		// The key is bound to the Administrator, so a login by the key runs as that user.
		send("PUT", "/ApplicationKeys", "{\"name\":\"ITKey\",\"clientName\":\"it\",\"userNameReference\":\"Administrator\"}");
		HttpURLConnection read = request("GET", "/ApplicationKeys/ITKey");
		String keyId;
		try (InputStream in = read.getInputStream()) {
			// The keyId is read back from the stored key, because it, not the key's name, is what
			// the appKey header carries.
			keyId = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("keyId");
		}
		// Opened directly instead of through request, so no Authorization header is sent and only
		// the appKey header can log in.
		HttpURLConnection things = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex/Things").openConnection();
		things.setRequestProperty("appKey", keyId);
		things.setRequestProperty("Accept", "application/json");
		assertEquals(200, things.getResponseCode());
	}

	// The allow-list checks the address the request comes from: a key allowed for another address
	// is refused here, also when a forwarded header names that address.
	@Test
	public void applicationKeyAllowListChecksTheCallersAddress() throws Exception {
		send("PUT", "/ApplicationKeys", "{\"name\":\"ITListedKey\",\"clientName\":\"it\",\"userNameReference\":\"Administrator\",\"ipWhitelist\":\"192.0.2.7\"}");
		String keyId;
		try (InputStream in = request("GET", "/ApplicationKeys/ITListedKey").getInputStream()) {
			keyId = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("keyId");
		}
		HttpURLConnection things = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex/Things").openConnection();
		things.setRequestProperty("appKey", keyId);
		// The forwarded header claims the listed address; the 401 shows the check uses the
		// connection's own address and not this header.
		things.setRequestProperty("X-Forwarded-For", "192.0.2.7");
		assertEquals(401, things.getResponseCode());
	}

	// Creating a group is audited: the audit history lists it.
	@Test
	public void groupCreationIsAudited() throws Exception {
		// CreateGroup goes through EntityServices; the audit query then returns up to 50 entries,
		// and one must mention ITGroup.
		send("POST", "/Resources/EntityServices/Services/CreateGroup", "{\"name\":\"ITGroup\",\"description\":\"x\"}");
		String history = send("POST", "/Subsystems/AuditSubsystem/Services/QueryAuditHistory", "{\"maxItems\":50}");
		assertTrue(history, history.contains("ITGroup"));
	}

	// The platform reports its statistics, and its persistence provider its database connection.
	@Test
	public void platformReportsStatsAndConnection() throws Exception {
		// The stats must include memoryInUse, and TestConnectivity on the persistence provider
		// must report status true.
		assertTrue(send("POST", "/Subsystems/PlatformSubsystem/Services/GetPlatformStats", "{}").contains("memoryInUse"));
		String status = send("POST", "/PersistenceProviders/BrilabexPersistenceProvider/Services/TestConnectivity", "{}");
		assertTrue(status, status.contains("\"status\":true"));
	}

	// A text file written into a file repository by service is downloaded again.
	@Test
	public void repositoryFileRoundTrip() throws Exception {
		// overwrite true lets the call succeed when it.txt already exists from an earlier run.
		send("POST", "/Things/SupportRepository/Services/CreateTextFile", "{\"path\":\"it.txt\",\"data\":\"hello repository\",\"overwrite\":true}");
		// The downloader takes the repository and a path with a leading slash, while
		// CreateTextFile got the path without one.
		HttpURLConnection download = request("GET", "/FileRepositoryDownloader?download-repository=SupportRepository&download-path=/it.txt");
		assertEquals(200, download.getResponseCode());
		try (InputStream in = download.getInputStream()) {
			assertEquals("hello repository", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	// A closed byte range of a repository file downloads as those bytes only.
	@Test
	public void repositoryRangeDownloadSendsTheRangeOnly() throws Exception {
		send("POST", "/Things/SupportRepository/Services/CreateTextFile", "{\"path\":\"itrange.txt\",\"data\":\"hello repository\",\"overwrite\":true}");
		HttpURLConnection download = request("GET", "/FileRepositoryDownloader?download-repository=SupportRepository&download-path=/itrange.txt");
		// Byte ranges are inclusive, so 0-4 covers five bytes, the word hello; 206 is the
		// partial-content status.
		download.setRequestProperty("Range", "bytes=0-4");
		assertEquals(206, download.getResponseCode());
		try (InputStream in = download.getInputStream()) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	// A property written with an XML body keeps its plus and percent signs.
	@Test
	public void xmlBodyKeepsPlusAndPercent() throws Exception {
		send("POST", "/Things/SecurityMonitor/Services/AddPropertyDefinition", "{\"name\":\"itXmlNote\",\"type\":\"STRING\"}");
		HttpURLConnection write = request("PUT", "/Things/SecurityMonitor/Properties/itXmlNote");
		// The body is XML, an element named after the property holding the value.
		write.setRequestProperty("Content-Type", "text/xml");
		write.setDoOutput(true);
		// Form decoding would turn + into a space and read % as the start of an escape, so an
		// unchanged read-back shows the XML body was not form-decoded.
		write.getOutputStream().write("<itXmlNote>1+1 at 100%</itXmlNote>".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, write.getResponseCode());
		String result = send("POST", "/Things/SecurityMonitor/Services/GetStringPropertyValue", "{\"propertyName\":\"itXmlNote\"}");
		assertTrue(result, result.contains("\"1+1 at 100%\""));
	}

	// A remote tunnel opened while the AlwaysOn subsystem does not run is closed by the server.
	@Test
	public void remoteTunnelWithoutAlwaysOnIsClosed() throws Exception {
		HttpURLConnection login = request("GET", "/Things");
		assertEquals(200, login.getResponseCode());
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		BlockingQueue<CloseReason> closes = new LinkedBlockingQueue<>();
		// The handshake asks for the base64 subprotocol and carries the session cookie.
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().preferredSubprotocols(Collections.singletonList("base64")).configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				headers.put("Cookie", Collections.singletonList(cookie));
			}
		}).build();
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig endpointConfig) {
			}

			@Override
			public void onClose(Session session, CloseReason closeReason) {
				// A close from the server is queued, and the test waits up to 20 seconds for it.
				closes.add(closeReason);
			}
		}, config, new URI("ws://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex/RemoteTunnel"));
		try {
			assertNotNull(closes.poll(20, TimeUnit.SECONDS));
		} finally {
			// Closes the client side as well, in case the server's close did not arrive.
			session.close();
		}
	}

	// MoveFile without overwrite onto a file that exists is refused, and the file there is kept.
	@Test
	public void repositoryMoveWithoutOverwriteKeepsTheTarget() throws Exception {
		// Both files are written first, so the move meets a target that exists.
		send("POST", "/Things/SupportRepository/Services/CreateTextFile", "{\"path\":\"it-move-from.txt\",\"data\":\"moved\",\"overwrite\":true}");
		send("POST", "/Things/SupportRepository/Services/CreateTextFile", "{\"path\":\"it-move-to.txt\",\"data\":\"kept\",\"overwrite\":true}");
		HttpURLConnection move = request("POST", "/Things/SupportRepository/Services/MoveFile");
		move.setRequestProperty("Content-Type", "application/json");
		move.setDoOutput(true);
		move.getOutputStream().write("{\"sourcePath\":\"it-move-from.txt\",\"targetPath\":\"it-move-to.txt\",\"overwrite\":false}".getBytes(StandardCharsets.UTF_8));
		// Any status but 200 counts as refused; the target must then still read kept.
		assertTrue(move.getResponseCode() != 200);
		HttpURLConnection download = request("GET", "/FileRepositoryDownloader?download-repository=SupportRepository&download-path=/it-move-to.txt");
		assertEquals(200, download.getResponseCode());
		try (InputStream in = download.getInputStream()) {
			assertEquals("kept", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	// A media entity keeps its content: created over REST, it reads back with the same bytes.
	@Test
	public void mediaEntityKeepsItsContent() throws Exception {
		// The content string must come back unchanged when the entity is read.
		send("PUT", "/MediaEntities", "{\"name\":\"ITMedia\",\"content\":\"iVBORw0KGgo=\"}");
		HttpURLConnection read = request("GET", "/MediaEntities/ITMedia");
		assertEquals(200, read.getResponseCode());
		try (InputStream in = read.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("iVBORw0KGgo="));
		}
	}
}
