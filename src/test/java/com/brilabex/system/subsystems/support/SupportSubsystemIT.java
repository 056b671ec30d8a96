package com.brilabex.system.subsystems.support;

import static com.brilabex.testsupport.LicensedServer.call;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * DeleteStacktraceFiles empties the SupportRepository of the stack trace files, the watchdog's
 * among them.
 */
public class SupportSubsystemIT {

	@Test
	public void deleteStacktraceFilesRemovesTheWatchdogFiles() throws Exception {
		String repository = "/Things/SupportRepository/Services/";
		String listing = "{\"path\":\"/\",\"nameMask\":\"watchdog_stacktrace_*\"}";
		// The file is created and seen in the listing first, so its absence afterwards shows a
		// deletion, not a file that was never written.
		call("POST", repository + "CreateTextFile", "{\"path\":\"watchdog_stacktrace_it.txt\",\"data\":\"trace\",\"overwrite\":true}");
		assertTrue(call("POST", repository + "GetFileListing", listing).contains("watchdog_stacktrace_it.txt"));
		// The answer is read as text; only the word "successfully" in it is checked.
		String result = call("POST", "/Subsystems/SupportSubsystem/Services/DeleteStacktraceFiles", "{}");
		assertTrue(result, result.contains("successfully"));
		String files = call("POST", repository + "GetFileListing", listing);
		assertFalse(files, files.contains("watchdog_stacktrace_it.txt"));
	}
}
