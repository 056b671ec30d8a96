package com.brilabex.system.subsystems.audit;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.request;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * ArchiveAuditHistory writes the audit entries into the audit archive repository, where they read
 * back; QueryAuditHistory names the entity of a lifecycle entry and the user of a login, newest
 * first; PurgeAuditData with the default settings keeps the entries within daysOnline; and the first
 * boot writes its audit entries without failures.
 */
public class AuditArchiveIT {

	/**
	 * Returns the greatest value of the field by String.compareTo, or "" when there are no rows.
	 */
	private static String last(String rows, String field) {
		JSONArray array = new JSONObject(rows).getJSONArray("rows");
		String found = "";
		for (int i = 0; i < array.length(); i++) {
			String value = array.getJSONObject(i).getString(field);
			found = value.compareTo(found) > 0 ? value : found;
		}
		return found;
	}

	@Test
	public void archivedEntriesReadBack() throws Exception {
		// The cut-off is one minute ahead, so every entry written so far is archived, including
		// this call's own.
		call("POST", "/Subsystems/AuditSubsystem/Services/ArchiveAuditHistory", "{\"olderThanDate\":" + (System.currentTimeMillis() + 60000) + "}");
		String repository = "/Things/AuditArchiveFileRepository/Services/";
		// The greatest directory under AuditArchive is taken, then the greatest file within it.
		String day = last(call("POST", repository + "ListDirectories", "{\"path\":\"AuditArchive\"}"), "path");
		String chunk = last(call("POST", repository + "ListFiles", "{\"path\":\"" + day + "\"}"), "path");
		try (ZipInputStream zip = new ZipInputStream(request("GET", "/FileRepositories/AuditArchiveFileRepository" + chunk).getInputStream())) {
			// Only the first entry of the zip is read.
			zip.getNextEntry();
			String entries = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(entries, entries.contains("audit.Audit.ExecutedService.ArchiveAuditHistory"));
		}
	}

	@Test
	public void historyNamesTheEntity() throws Exception {
		// The window starts one second back, so the entries written next fall inside it.
		long start = System.currentTimeMillis() - 1000;
		call("PUT", "/DataShapes", "{\"name\":\"AuditedShape\",\"fieldDefinitions\":{\"note\":{\"name\":\"note\",\"baseType\":\"STRING\"}}}");
		call("DELETE", "/DataShapes/AuditedShape", "{}");
		String history = call("POST", "/Subsystems/AuditSubsystem/Services/QueryAuditHistory", "{\"startDate\":" + start + "}");
		assertTrue(history, history.contains("DataShape AuditedShape deleted"));
		// Newest first: the deletion appears before the creation.
		assertTrue(history, history.indexOf("AuditedShape deleted") < history.indexOf("AuditedShape created"));
		assertTrue(history, history.contains("Administrator logged in"));
	}

	@Test
	public void purgeKeepsEntriesWithinDaysOnline() throws Exception {
		long start = System.currentTimeMillis() - 1000;
		call("PUT", "/DataShapes", "{\"name\":\"PurgeKeptShape\",\"fieldDefinitions\":{\"note\":{\"name\":\"note\",\"baseType\":\"STRING\"}}}");
		assertTrue(call("POST", "/Subsystems/AuditSubsystem/Services/QueryAuditHistory", "{\"startDate\":" + start + "}").contains("PurgeKeptShape created"));
		// An empty body runs the purge with its default settings.
		call("POST", "/Subsystems/AuditSubsystem/Services/PurgeAuditData", "{}");
		String history = call("POST", "/Subsystems/AuditSubsystem/Services/QueryAuditHistory", "{\"startDate\":" + start + "}");
		assertTrue(history, history.contains("PurgeKeptShape created"));
	}

	@Test
	public void firstBootWritesItsAuditEntries() throws Exception {
		call("GET", "/Things/AuditDataTable", null);
		// The log is found relative to the settings folder. When BRILABEX_PLATFORM_SETTINGS is
		// unset, the path resolves from the working directory.
		String log = new String(Files.readAllBytes(new File(System.getenv("BRILABEX_PLATFORM_SETTINGS"), "../storage/logs/ApplicationLog.log").toPath()), StandardCharsets.UTF_8);
		// Only the boot part before "Starting All Things" is searched. Without that marker,
		// substring throws.
		String boot = log.substring(0, log.indexOf("Starting All Things"));
		assertFalse(boot.contains("Error while persisting audit logs"));
	}
}
