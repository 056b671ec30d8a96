/*
 * Builds a Database thing pointed at the server's own PostgreSQL database, with connection
 * settings taken from modelproviderconfig.json in the BRILABEX_PLATFORM_SETTINGS directory. The
 * password is first turned into a stored property value by EncryptPropertyValue, then a REST PUT
 * creates the thing with a ConnectionInfo table and a WhoAmI service handled by SQLQuery. After a
 * restart, the query's current_user must equal the configured user name.
 */
package com.brilabex.things.database;

import static com.brilabex.testsupport.LicensedServer.call;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 27: a Database thing whose connection password is set over REST with the value
 * EncryptPropertyValue gives connects to the licensed server's own PostgreSQL database and runs
 * an SQL query service.
 */
public class DatabaseThingIT {

	@Test
	public void encryptedPasswordConnectsAndAQueryRuns() throws Exception {
		// The connection settings are the first row of the ConnectionInformation table in the
		// settings file.
		JSONObject settings = new JSONObject(Files.readString(Path.of(System.getenv("BRILABEX_PLATFORM_SETTINGS"), "modelproviderconfig.json")))
				.getJSONObject("ConnectionInformation").getJSONArray("rows").getJSONObject(0);
		String password = new JSONObject(call("POST", "/Resources/EncryptionServices/Services/EncryptPropertyValue",
				new JSONObject().put("data", settings.getString("password")).toString())).getJSONArray("rows").getJSONObject(0).getString("result");
		// The %s placeholders are filled in order by formatted: driver class, JDBC URL, user name
		// and the encrypted password, which goes into the PASSWORD-typed column.
		call("PUT", "/Things", """
				{"name": "SecDatabase", "thingTemplate": "Database", "enabled": true, "configurationTables": {"ConnectionInfo": {
				  "name": "ConnectionInfo", "isMultiRow": false, "dataShape": {"fieldDefinitions": {
				    "jDBCDriverClass": {"name": "jDBCDriverClass", "baseType": "STRING"}, "jDBCConnectionURL": {"name": "jDBCConnectionURL", "baseType": "STRING"},
				    "connectionValidationString": {"name": "connectionValidationString", "baseType": "STRING"},
				    "maxConnections": {"name": "maxConnections", "baseType": "NUMBER"},
				    "userName": {"name": "userName", "baseType": "STRING"}, "password": {"name": "password", "baseType": "PASSWORD"}}},
				  "rows": [{"jDBCDriverClass": "%s", "jDBCConnectionURL": "%s", "connectionValidationString": "SELECT 1", "maxConnections": 2,
				    "userName": "%s", "password": "%s"}]}},
				 "thingShape": {
				  "serviceDefinitions": {"WhoAmI": {"name": "WhoAmI", "resultType": {"name": "result", "baseType": "INFOTABLE"}, "parameterDefinitions": {}}},
				  "serviceImplementations": {"WhoAmI": {"name": "WhoAmI", "handlerName": "SQLQuery", "configurationTables": {"Query": {
				    "name": "Query", "isMultiRow": false, "dataShape": {"fieldDefinitions": {"sql": {"name": "sql", "baseType": "STRING"}}},
				    "rows": [{"sql": "SELECT current_user AS who"}]}}}}}}""".formatted(settings.getString("driverClass"), settings.getString("jdbcUrl"),
				settings.getString("username"), password));
		// The thing is restarted after creation so the connection is opened with the stored
		// settings before the query runs.
		call("POST", "/Things/SecDatabase/Services/RestartThing", "{}");
		JSONObject row = new JSONObject(call("POST", "/Things/SecDatabase/Services/WhoAmI", "{}")).getJSONArray("rows").getJSONObject(0);
		// current_user yields the role the connection logged in as, so a match shows the encrypted
		// password was accepted.
		assertEquals(settings.getString("username"), row.getString("who"));
	}
}
