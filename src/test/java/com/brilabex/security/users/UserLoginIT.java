package com.brilabex.security.users;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.request;
import static com.brilabex.testsupport.LicensedServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * Job 6: a user created over REST (behind the licence check) logs in with basic auth and its
 * password and reads its own property values; a wrong password is refused.
 */
public class UserLoginIT {

	@Test
	public void createdUserLogsInAndReadsItsOwnValues() throws Exception {
		call("POST", "/Resources/EntityServices/Services/CreateUser",
				"{\"name\":\"SecUser\",\"password\":\"Sec-User-Pass-83\",\"description\":\"Sec shift lead\"}");

		String values = read(ownValues("Sec-User-Pass-83"));
		// The description shows that the values are those of the user created above.
		assertTrue(values, values.contains("\"name\":\"SecUser\"") && values.contains("Sec shift lead"));
		// The password differs only in its last digit, so the 401 comes from the password check,
		// not from an unknown user.
		assertEquals(401, ownValues("Sec-User-Pass-84").getResponseCode());
	}

	private static HttpURLConnection ownValues(String password) throws Exception {
		HttpURLConnection connection = request("POST", "/Users/SecUser/Services/GetPropertyValues", "SecUser", password);
		send(connection, "{}");
		return connection;
	}
}
