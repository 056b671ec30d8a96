/*
 * Tests form-based login against the licensed test server using plain HttpURLConnection requests
 * built by open, which starts the server and sets a JSON Accept header and, when given, a Cookie.
 * Logins post form fields to /action-login with redirects turned off, so the Set-Cookie and
 * Location headers of the 302 answer can be read directly. The cookie then drives service calls,
 * which POST an empty JSON body, until Logout makes the same cookie get 401.
 */
package com.brilabex.security.authentication;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.read;
import static com.brilabex.testsupport.LicensedServer.request;
import static com.brilabex.testsupport.LicensedServer.send;
import static com.brilabex.testsupport.LicensedServer.start;
import static com.brilabex.testsupport.LicensedServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Job 4: the login form posts to /action-login, which answers with a session cookie; requests
 * with the cookie run as the user until Logout ends the session. A locked user is sent back to the
 * login form.
 */
public class FormLoginIT {

	@Test
	public void formLoginGivesASessionThatLogoutEnds() throws Exception {
		String form = read(open("/FormLogin/Everyone", null));
		assertTrue(form, form.contains("action=\"/Brilabex/action-login\""));

		HttpURLConnection login = open("/action-login", null);
		login.setRequestMethod("POST");
		login.setInstanceFollowRedirects(false);
		login.setDoOutput(true);
		// Only the password is URL-encoded, because it comes from a system property and may hold
		// characters that are reserved in form bodies; the other fields are fixed text with none.
		login.getOutputStream().write(("OrganizationName=Everyone&x-brilabex-session=true&brilabex-form-userid=Administrator&brilabex-form-password="
				+ URLEncoder.encode(System.getProperty("brilabex.adminPassword"), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		assertEquals(302, login.getResponseCode());
		// Keeps only the name=value part of the first Set-Cookie header and drops attributes such
		// as Path, so the value can be sent back as a Cookie header.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];

		String user = read(service("/Resources/CurrentSessionInfo/Services/GetCurrentUser", cookie));
		assertTrue(user, user.contains("\"result\":\"Administrator\""));
		assertEquals(200, service("/Server/*/Services/Logout", cookie).getResponseCode());
		assertEquals(401, service("/Resources/CurrentSessionInfo/Services/GetCurrentUser", cookie).getResponseCode());
	}

	@Test
	public void formLoginRefusesALockedUser() throws Exception {
		call("POST", "/Resources/EntityServices/Services/CreateUser", "{\"name\":\"SecFormUser\",\"password\":\"Sec-Form-Pass-83\"}");
		// A successful login redirects to the organization's home page, while a locked user is
		// redirected back to the login form with a loginErrorMessage parameter.
		String home = formLogin("SecFormUser", "Sec-Form-Pass-83").getHeaderField("Location");
		assertTrue(home, home.endsWith("/Brilabex/Home?OrganizationName=Everyone"));

		call("POST", "/Users/SecFormUser/Services/LockUser", "{}");
		String refused = formLogin("SecFormUser", "Sec-Form-Pass-83").getHeaderField("Location");
		assertTrue(refused, refused.contains("/Brilabex/FormLogin/Everyone?loginErrorMessage="));
	}

	@Test
	public void loginPageRefusesAJsonRequest() throws Exception {
		HttpURLConnection page = request("GET", "/FormLogin/Everyone");
		page.setRequestProperty("Content-Type", "application/json");
		assertEquals(400, page.getResponseCode());
	}

	/**
	 * The values go into the body without URL encoding, so callers must pass user names and
	 * passwords that contain no form-reserved characters such as & or =.
	 */
	private static HttpURLConnection formLogin(String user, String password) throws Exception {
		HttpURLConnection login = open("/action-login", null);
		login.setRequestMethod("POST");
		login.setInstanceFollowRedirects(false);
		login.setDoOutput(true);
		login.getOutputStream().write(("OrganizationName=Everyone&x-brilabex-session=true&brilabex-form-userid=" + user + "&brilabex-form-password=" + password)
				.getBytes(StandardCharsets.UTF_8));
		return login;
	}

	private static HttpURLConnection open(String path, String cookie) throws Exception {
		start();
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setRequestProperty("Accept", "application/json");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}

	private static HttpURLConnection service(String path, String cookie) throws Exception {
		HttpURLConnection connection = open(path, cookie);
		connection.setRequestMethod("POST");
		send(connection, "{}");
		return connection;
	}
}
