/*
 * Starts an in-memory UnboundID LDAP server on a free loopback port and fills it with a base
 * entry, a people unit and one user. It then configures the platform's directory service against
 * it over REST and judges each login by a GetPropertyValues call made under the user's name. The
 * platform user gets a password of its own, different from the directory's, so each answer shows
 * which source accepted the login. The finally block stops the LDAP server and deletes the
 * directory service whatever happens, so a failed run leaves no service pointing at a closed port.
 */
package com.brilabex.security.directoryservices;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.request;
import static com.brilabex.testsupport.LicensedServer.send;
import static com.brilabex.testsupport.LicensedServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.HttpURLConnection;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 6, directory services: an enabled LDAP directory service pointed at an LDAP server (in this
 * JVM) logs in a user of the directory with the directory's password and refuses a wrong one;
 * with the directory down, the login falls back to the platform's own password. The service's
 * bind password is set with the value EncryptPropertyValue gives.
 */
public class LDAPDirectoryServiceIT {

	@Test
	public void directoryPasswordLogsInAndThePlatformPasswordIsTheFallback() throws Exception {
		// All entries sit under the base DN dc=sec. The additional bind credentials give the
		// service's admin a DN and a password to bind with, and that password is the value
		// encrypted below for adminPassword.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=sec");
		config.addAdditionalBindCredentials("cn=SecBind", "Sec-Bind-Secret-3");
		// Port 0 lets the listener take any free port; getListenPort reads back the chosen port,
		// and that is only possible once startListening has run.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=sec", "objectClass: domain", "dc: sec");
		ldap.add("dn: ou=people,dc=sec", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=SecLdapUser,ou=people,dc=sec", "objectClass: inetOrgPerson", "uid: SecLdapUser", "cn: Sec", "sn: Sec",
				"userPassword: Directory-Pass-31");
		ldap.startListening();
		try {
			call("POST", "/Resources/EntityServices/Services/CreateUser", "{\"name\":\"SecLdapUser\",\"password\":\"Platform-Pass-47\"}");
			// The plain bind secret goes through EncryptPropertyValue, and its result is read from
			// the first row's result field. The configuration receives this encrypted form, not
			// the secret itself.
			String bindPassword = new JSONObject(call("POST", "/Resources/EncryptionServices/Services/EncryptPropertyValue", "{\"data\":\"Sec-Bind-Secret-3\"}"))
					.getJSONArray("rows").getJSONObject(0).getString("result");
			// The three format slots take, in order, the service class name, the listener's port
			// and the encrypted bind password. The configuration table holds a single row.
			call("PUT", "/DirectoryServices", """
					{"name": "SecLDAP", "className": "%s", "enabled": true, "priority": 1, "configurationTables": {"LDAPProxyConfiguration": {
					  "name": "LDAPProxyConfiguration", "isMultiRow": false, "dataShape": {"fieldDefinitions": {
					    "server": {"name": "server", "baseType": "STRING"}, "protocol": {"name": "protocol", "baseType": "STRING"},
					    "port": {"name": "port", "baseType": "NUMBER"}, "adminBindDN": {"name": "adminBindDN", "baseType": "STRING"},
					    "adminPassword": {"name": "adminPassword", "baseType": "PASSWORD"},
					    "userIdAttribute": {"name": "userIdAttribute", "baseType": "STRING"}, "userBaseDN": {"name": "userBaseDN", "baseType": "STRING"}}},
					  "rows": [{"server": "127.0.0.1", "protocol": "ldap", "port": %d, "adminBindDN": "cn=SecBind", "adminPassword": "%s",
					    "userIdAttribute": "uid", "userBaseDN": "ou=people,dc=sec"}]}}}""".formatted(LDAPDirectoryService.class.getName(), ldap.getListenPort(), bindPassword));
			assertTrue(read(login("Directory-Pass-31")).contains("\"name\":\"SecLdapUser\""));
			// A wrong password matches neither source and gets 401.
			assertEquals(401, login("Wrong-Pass-59").getResponseCode());
			// The platform's own password is accepted even while the directory is up.
			assertEquals(200, login("Platform-Pass-47").getResponseCode());

			// the directory is down: its password no longer works, the platform's still does
			ldap.shutDown(true);
			assertEquals(401, login("Directory-Pass-31").getResponseCode());
			assertEquals(200, login("Platform-Pass-47").getResponseCode());
		} finally {
			// This second shutDown covers a failure thrown before the first one ran.
			ldap.shutDown(true);
			status("DELETE", "/DirectoryServices/SecLDAP", null);
		}
	}

	/**
	 * Builds a request as SecLdapUser with the given password and sends an empty JSON body;
	 * callers read either the body or the status from the returned connection.
	 */
	private static HttpURLConnection login(String password) throws Exception {
		HttpURLConnection connection = request("POST", "/Users/SecLdapUser/Services/GetPropertyValues", "SecLdapUser", password);
		send(connection, "{}");
		return connection;
	}
}
