/*
 * Checks the HTTP status of the health, readiness, leader and clustering endpoints. It also checks
 * that the metrics text lists the server up-time with a positive value.
 */
package com.brilabex.webservices;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Health, readiness, leader and cluster status (job 2) and the metrics export (job 3). */
public class HealthAndMetricsIT {

	@Test
	public void healthAndReadyAnswerWhileHaStatusIsUnavailable() throws Exception {
		assertEquals(200, status("GET", "/HealthCheck", null));
		assertEquals(200, status("GET", "/ReadyCheck", null));
		// Leader and clustering status are expected to answer 503 while health and readiness still
		// answer 200.
		assertEquals(503, status("GET", "/LeaderStatus", null));
		assertEquals(503, status("GET", "/ClusteringStatus", null));
	}

	@Test
	public void metricsListAKnownMetric() throws Exception {
		String metrics = call("GET", "/Metrics", null);
		// The leading newline and trailing space anchor the whole metric name. The class [0-9.E]
		// accepts values such as 1.5E7 but no sign, so a negative value never matches.
		Matcher upTime = Pattern.compile("\nPlatform_Core_Subsystems_PlatformSubsystem_Server_systemUpTime ([0-9.E]+) ").matcher(metrics);
		// find() runs first, so parseDouble only runs on a match; the full metrics text is the
		// failure message.
		assertTrue(metrics, upTime.find() && Double.parseDouble(upTime.group(1)) > 0);
	}
}
