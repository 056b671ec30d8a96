package com.brilabex.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The server that the build started the README way (Jetty, PostgreSQL, the settings folder in
 * BRILABEX_PLATFORM_SETTINGS) came up running and ready: the Administrator lists the things.
 */
public class ServerStartIT {

	private static HttpURLConnection request(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("brilabex.port", "8080") + "/Brilabex" + path).openConnection();
		connection.setRequestMethod(method);
		String credentials = "Administrator:" + System.getProperty("brilabex.adminPassword");
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	@Test
	public void administratorListsThings() throws Exception {
		HttpURLConnection connection = request("GET", "/Things");
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			JSONObject things = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(things.getJSONObject("dataShape").getJSONObject("fieldDefinitions").has("name"));
			assertTrue(things.getJSONArray("rows").toString(), things.getJSONArray("rows").toString().contains("SecurityMonitor"));
		}
	}

	// Writes after the start reach the database: a data shape created over REST reads back.
	@Test
	public void administratorCreatesADataShape() throws Exception {
		HttpURLConnection create = request("PUT", "/DataShapes");
		create.setRequestProperty("Content-Type", "application/json");
		create.setDoOutput(true);
		create.getOutputStream().write("{\"name\":\"ITShape\",\"fieldDefinitions\":{\"id\":{\"name\":\"id\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true}}}}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, create.getResponseCode());
		HttpURLConnection read = request("GET", "/DataShapes/ITShape");
		assertEquals(200, read.getResponseCode());
		try (InputStream in = read.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("isPrimaryKey"));
		}
	}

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
		send("POST", "/Things/SecurityMonitor/Services/AddPropertyDefinition", "{\"name\":\"itNote\",\"type\":\"STRING\"}");
		send("PUT", "/Things/SecurityMonitor/Properties/itNote", "{\"itNote\":\"written\"}");
		String result = send("POST", "/Things/SecurityMonitor/Services/GetStringPropertyValue", "{\"propertyName\":\"itNote\"}");
		assertTrue(result, result.contains("\"written\""));
	}
}
