/*
 * Runs export and import round trips over HTTP against live servers. readmeServer and readmeCall
 * talk to the server started the README way with Basic authentication and JSON headers. request,
 * call and read from LicensedServer talk to the licensed server. upload writes a one-part
 * multipart/form-data body by hand, which is the shape the Importer and DataImporter endpoints
 * take. Each test creates entities, exports them, deletes or empties the originals where that
 * matters, uploads the export and then looks for the data that should have come back.
 */
package com.brilabex.contentmanagement;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.request;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;

/**
 * A full export as XML with passwords in universal form (every user in it, a project made without a
 * package version) from the server started the README way imports into the licensed one, whose
 * keystore is another; a data table's data exported by DataExporter imports
 * back into the emptied table; on the licensed one, the NotificationContents collection exported
 * alone lists a content and imports it back with its token service.
 */
public class ExportImportIT {

	/** A request as the Administrator to the server started the README way. */
	public static HttpURLConnection readmeServer(String method, String path) throws Exception {
		// The path is appended after /Brilabex, so callers pass paths such as /Projects. The port
		// comes from the brilabex.port system property and falls back to 8080.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex" + path).openConnection();
		connection.setRequestMethod(method);
		// If brilabex.adminPassword is not set, getProperty returns null and string concatenation
		// turns it into the text "null" in the credentials.
		String credentials = "Administrator:" + System.getProperty("brilabex.adminPassword");
		// Basic authentication: user and password joined by a colon, encoded as UTF-8 bytes, then
		// Base64.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)));
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/json");
		return connection;
	}

	/** Sends a JSON body (or none) to the server started the README way, asserts 200 and returns the answer. */
	public static String readmeCall(String method, String path, String body) throws Exception {
		HttpURLConnection connection = readmeServer(method, path);
		// With a null body no output stream is opened, and the request goes out without a body.
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(UTF_8));
		}
		// getResponseCode is what sends the request. Any status other than 200 fails, with the
		// method and path as the message.
		assertEquals(method + " " + path, 200, connection.getResponseCode());
		return read(connection);
	}

	/** Sends a file of the given type as a browser's form upload does and returns the status code. */
	public static int upload(HttpURLConnection connection, String fileName, String type, byte[] content) throws Exception {
		connection.setRequestProperty("X-XSRF-TOKEN", "TWX-XSRF-TOKEN-VALUE");
		// The boundary declared here must match the delimiters written below: the part opens with
		// --XpBoundary and the body ends with --XpBoundary--.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XpBoundary");
		connection.setDoOutput(true);
		// try-with-resources closes the output stream, which completes the body before
		// getResponseCode sends the request.
		try (OutputStream out = connection.getOutputStream()) {
			// The part headers name the form field "file" with the given file name and content
			// type, and a blank line (CRLF CRLF) separates them from the raw bytes.
			out.write(("--XpBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(UTF_8));
			out.write(content);
			out.write("\r\n--XpBoundary--\r\n".getBytes(UTF_8));
		}
		// Only the status is returned. The answer body is left for the caller, as the data table
		// test does when it calls read(importer) afterwards.
		return connection.getResponseCode();
	}

	@Test
	public void fullXmlExportImportsIntoAnotherServer() throws Exception {
		// Both entities are made on the server started the README way, but only the data shape is
		// checked on the licensed server afterwards.
		readmeCall("PUT", "/Projects", "{\"name\":\"XpExportedProject\"}");
		readmeCall("PUT", "/DataShapes", "{\"name\":\"XpExported\",\"fieldDefinitions\":{\"note\":{\"name\":\"note\",\"baseType\":\"STRING\"}}}");
		HttpURLConnection export = readmeServer("GET", "/Exporter?universal=password");
		// Replaces the JSON Accept header that readmeServer set, so the export comes back as XML.
		export.setRequestProperty("Accept", "text/xml");
		// getInputStream throws on an error status, so a failed export stops the test here, before
		// anything is uploaded.
		byte[] entities = export.getInputStream().readAllBytes();
		assertEquals(200, upload(request("POST", "/Importer"), "AllEntities.xml", "text/xml", entities));
		// The field name "note" showing up in the licensed server's copy of the shape is the
		// evidence that the import arrived.
		assertTrue(call("GET", "/DataShapes/XpExported", null).contains("\"note\""));
	}

	@Test
	public void dataTableExportImportsIntoTheEmptiedTable() throws Exception {
		call("PUT", "/DataShapes", "{\"name\":\"XpRowShape\",\"fieldDefinitions\":{\"key\":{\"name\":\"key\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true}},"
				+ "\"note\":{\"name\":\"note\",\"baseType\":\"STRING\"}}}");
		// The table is created, given its data shape, enabled and restarted, in that order, before
		// any row is added to it.
		call("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"XpTable\",\"thingTemplateName\":\"DataTable\"}");
		call("POST", "/Things/XpTable/Services/SetDataShape", "{\"name\":\"XpRowShape\"}");
		call("POST", "/Things/XpTable/Services/EnableThing", "{}");
		call("POST", "/Things/XpTable/Services/RestartThing", "{}");
		// The single row's note text is what the test looks for after the purge and again after
		// the import.
		call("POST", "/Things/XpTable/Services/AddOrUpdateDataTableEntry", "{\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"key\":{\"name\":\"key\",\"baseType\":\"STRING\"},"
				+ "\"note\":{\"name\":\"note\",\"baseType\":\"STRING\"}}},\"rows\":[{\"key\":\"k1\",\"note\":\"kept across\"}]}}");
		HttpURLConnection export = request("GET", "/DataExporter/DataTables/XpTable");
		export.setRequestProperty("Accept", "application/octet-stream");
		byte[] data = export.getInputStream().readAllBytes();
		// Purging first means a later match for the note text can only come from the import.
		call("POST", "/Things/XpTable/Services/PurgeDataTableEntries", "{}");
		assertFalse(call("POST", "/Things/XpTable/Services/GetDataTableEntries", "{}").contains("kept across"));
		HttpURLConnection importer = request("POST", "/DataImporter");
		assertEquals(200, upload(importer, "dataexport.twx", "application/octet-stream", data));
		// The importer's answer body must be exactly this text, read after upload has already
		// taken the status code.
		assertEquals("Import Successful", read(importer));
		assertTrue(call("POST", "/Things/XpTable/Services/GetDataTableEntries", "{}").contains("kept across"));
	}

	@Test
	public void notificationContentsExportImportsBackWithTheTokenService() throws Exception {
		call("PUT", "/DataShapes", "{\"name\":\"XpNoteShape\",\"fieldDefinitions\":{\"note\":{\"name\":\"note\",\"baseType\":\"STRING\"}}}");
		createThing("XpHandler", "NotificationHandler");
		// The handler row's handlerID is the same GUID that the content below refers to, so the
		// content points at this handler entry.
		call("POST", "/Things/XpHandler/Services/SetConfigurationTable", "{\"tableName\":\"Handlers\",\"configurationTable\":{\"dataShape\":{\"fieldDefinitions\":{"
				+ "\"handlerID\":{\"name\":\"handlerID\",\"baseType\":\"GUID\"},\"localizedName\":{\"name\":\"localizedName\",\"baseType\":\"STRING\"},"
				+ "\"serviceName\":{\"name\":\"serviceName\",\"baseType\":\"STRING\"},\"configuration\":{\"name\":\"configuration\",\"baseType\":\"DATASHAPENAME\"}}},"
				+ "\"rows\":[{\"handlerID\":\"6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f\",\"localizedName\":\"Xp\",\"serviceName\":\"XpSend\",\"configuration\":\"XpNoteShape\"}]}}");
		// The content defines token_greeting, a script service with event and user parameters
		// whose code returns a fixed greeting.
		call("PUT", "/NotificationContents", "{\"name\":\"XpContent\",\"handlerID\":\"6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f\",\"handlerEntity\":{\"name\":\"XpHandler\",\"type\":\"Thing\"},"
				+ "\"serviceDefinitions\":{\"token_greeting\":{\"name\":\"token_greeting\",\"resultType\":{\"name\":\"result\",\"baseType\":\"STRING\"},\"parameterDefinitions\":{"
				+ "\"event\":{\"name\":\"event\",\"baseType\":\"INFOTABLE\",\"ordinal\":1,\"aspects\":{\"dataShape\":\"Event\"}},\"user\":{\"name\":\"user\",\"baseType\":\"USERNAME\",\"ordinal\":2}}}},"
				+ "\"serviceImplementations\":{\"token_greeting\":{\"name\":\"token_greeting\",\"handlerName\":\"Script\",\"configurationTables\":{\"Script\":{\"name\":\"Script\","
				+ "\"dataShape\":{\"fieldDefinitions\":{\"code\":{\"name\":\"code\",\"baseType\":\"STRING\"}}},\"rows\":[{\"code\":\"result = 'Hello';\"}]}}}}}");
		HttpURLConnection export = request("GET", "/Exporter/NotificationContents");
		export.setRequestProperty("Accept", "text/xml");
		byte[] contents = export.getInputStream().readAllBytes();
		// The exported text is used as the assertion message, so a failure shows what the export
		// actually held.
		assertTrue(new String(contents, UTF_8), new String(contents, UTF_8).contains("name=\"XpContent\""));
		// Deleting the content before the upload means it can only come back from the import.
		call("DELETE", "/NotificationContents/XpContent", "{}");
		assertEquals(200, upload(request("POST", "/Importer"), "NotificationContents.xml", "text/xml", contents));
		String content = call("GET", "/NotificationContents/XpContent", null);
		// The token service name in the read-back content shows that the service came back
		// together with the content.
		assertTrue(content, content.contains("token_greeting"));
	}
}
