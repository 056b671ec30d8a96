package com.brilabex.testsupport;

import static org.junit.Assert.assertEquals;

import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.licensing.NoLicenseManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web application in a Jetty of the plugin's version, in this JVM, on its own port
 * (brilabex.licensedPort), settings folder (BRILABEX_PLATFORM_SETTINGS, set by failsafe) and
 * database. Once it runs, the test itself puts into LicensingSubsystem a licence manager that
 * grants every check-out, so that the tests of the jobs behind the licence check begin behind it.
 * Started once for all the tests of the JVM; the platform ends the JVM's life with its own.
 */
public final class LicensedServer {

	/**
	 * Null until start has finished every step; a start that throws leaves it null, so the next
	 * call tries again.
	 */
	private static Server server;

	private LicensedServer() {
	}

	/**
	 * Synchronized and idempotent: every request calls it, and only the first call builds the
	 * server.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		File classes = new File("target/classes");
		WebAppContext context = new WebAppContext(new File("src/main/webapp").getPath(), "/Brilabex");
		// Parent loader first, so classes also on the test's class path, LicensingSubsystem among
		// them, load once, and the manager set below reaches the web application.
		context.setParentLoaderPriority(true);
		context.setConfigurations(new Configuration[] { new WebInfConfiguration() {
			@Override
			protected List<Resource> findClassDirs(WebAppContext webApp) throws Exception {
				// the compiled classes stand in target/classes, not in WEB-INF/classes
				return Collections.singletonList(Resource.newResource(classes));
			}
		}, new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(), new AnnotationConfiguration() });
		// The port comes from brilabex.licensedPort, default 8090; url() reads the same property,
		// so the two always agree.
		Server started = new Server(Integer.getInteger("brilabex.licensedPort", 8090));
		started.setHandler(context);
		started.start();
		// Replaced once the server has started. Requests go through start(), which is synchronized
		// and returns only after this, so none is served by the manager that was there before.
		Field manager = LicensingSubsystem.class.getDeclaredField("licenseManager");
		manager.setAccessible(true);
		manager.set(LicensingSubsystem.getSubsystemInstance(), new NoLicenseManager() {
			@Override
			public Boolean checkOutLicense(String featureName, String entityName) {
				return true;
			}

			@Override
			public boolean checkOutLicenseForExtensionImport(String featureName) {
				return true;
			}
		});
		// Assigned only after the manager is in place, so no caller sees a running server without
		// it.
		server = started;
	}

	/** A request as the Administrator, answered in JSON. */
	public static HttpURLConnection request(String method, String path) throws Exception {
		start();
		// The password is the brilabex.adminPassword property; if it is unset, the concatenation
		// below sends the literal text null.
		return request(method, path, "Administrator", System.getProperty("brilabex.adminPassword"));
	}

	/** A request as the given user, answered in JSON. */
	public static HttpURLConnection request(String method, String path, String user, String password) throws Exception {
		start();
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setRequestMethod(method);
		String credentials = user + ":" + password;
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	public static String url(String path) {
		return "http://localhost:" + Integer.getInteger("brilabex.licensedPort", 8090) + "/Brilabex" + path;
	}

	/** Creates a thing from the template, enables and starts it (the licensed check-out). */
	public static void createThing(String name, String template) throws Exception {
		// The order matters: the thing is created, then enabled, then restarted, and the restart
		// is where it starts and checks out its licence.
		call("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"" + name + "\",\"thingTemplateName\":\"" + template + "\"}");
		call("POST", "/Things/" + name + "/Services/EnableThing", "{}");
		call("POST", "/Things/" + name + "/Services/RestartThing", "{}");
	}

	/** Sends a JSON body as the Administrator, asserts 200 and returns the answer. */
	public static String call(String method, String path, String body) throws Exception {
		// Arguments are evaluated left to right, so error() sends the body before getResponseCode
		// fixes the request.
		HttpURLConnection connection = request(method, path);
		assertEquals(method + " " + path + ": " + error(connection, body), 200, connection.getResponseCode());
		return read(connection);
	}

	/** Sends a JSON body as the Administrator and returns the status code, the answer unread. */
	public static int status(String method, String path, String body) throws Exception {
		HttpURLConnection connection = request(method, path);
		send(connection, body);
		return connection.getResponseCode();
	}

	/**
	 * Sends the body, then reads the error text only on a non-200 answer; getErrorStream gives
	 * null when the server sent none.
	 */
	private static String error(HttpURLConnection connection, String body) throws Exception {
		send(connection, body);
		if (connection.getResponseCode() == 200) {
			return "";
		}
		try (InputStream in = connection.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Sends a JSON body, once. */
	public static void send(HttpURLConnection connection, String body) throws Exception {
		// Content-Type and doOutput can only be set before the connection opens. Once the body is
		// written, getDoOutput is true and a second call writes nothing. A null body, as for GET,
		// sends nothing.
		if (body != null && !connection.getDoOutput()) {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static String read(HttpURLConnection connection) throws Exception {
		// getInputStream throws on an error status, so this is only for answers already known to
		// be 200.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
