/*
 * Two REST checks against the licensed server. In the first, a data analysis definition is
 * created, read, updated, run and deleted. In the second, a batch of recorded durations is read
 * back as a statistic snapshot. Both tests send JSON bodies and assert on fields of the parsed
 * answers.
 */
package com.brilabex.dataanalysis;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.request;
import static com.brilabex.testsupport.LicensedServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** Statistics and data analysis (job 29). */
public class DataAnalysisIT {

	// A data analysis definition on the shipped SystemRepository is created, read, updated and
	// deleted over REST; running it without the outside analysis server (DataConnect) fails with a
	// message that says so.
	@Test
	public void definitionLifecycleAndRunWithoutAnalysisServer() throws Exception {
		// The definition is created with an empty dataAnalysisDefinition and one Settings row that
		// names SystemRepository as its file repository.
		call("PUT", "/DataAnalysisDefinitions", "{\"name\":\"MiscDad\",\"description\":\"first\",\"dataAnalysisDefinition\":{},\"configurationTables\":{\"Settings\":"
				+ "{\"name\":\"Settings\",\"dataShape\":{\"fieldDefinitions\":{\"fileRepository\":{\"name\":\"fileRepository\",\"baseType\":\"THINGNAME\"}}},"
				+ "\"rows\":[{\"fileRepository\":\"SystemRepository\"}]}}}");
		assertEquals("first", new JSONObject(call("GET", "/DataAnalysisDefinitions/MiscDad", null)).getString("description"));
		// The update body carries no configurationTables; afterwards only the description and the
		// new dataAnalysisDefinition entry are checked.
		call("PUT", "/DataAnalysisDefinitions/MiscDad", "{\"name\":\"MiscDad\",\"description\":\"second\",\"dataAnalysisDefinition\":"
				+ "{\"level\":{\"type\":\"property\",\"entityName\":\"SecurityMonitor\",\"entityType\":\"Thing\",\"name\":\"level\"}}}");
		JSONObject read = new JSONObject(call("GET", "/DataAnalysisDefinitions/MiscDad", null));
		assertEquals("second", read.getString("description"));
		assertEquals("SecurityMonitor", read.getJSONObject("dataAnalysisDefinition").getJSONObject("level").getString("entityName"));
		// A raw connection is used here instead of call, so that the 500 status and the error body
		// can both be read.
		HttpURLConnection run = request("POST", "/DataAnalysisDefinitions/MiscDad/Services/Execute");
		run.setRequestProperty("Content-Type", "application/json");
		run.setDoOutput(true);
		run.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
		// The failed run answers 500, and its reason has to be read from the error stream rather
		// than the input stream.
		assertEquals(500, run.getResponseCode());
		String error = new String(run.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(error, error.contains("Base URL for DataConnect can not be empty"));
		call("DELETE", "/DataAnalysisDefinitions/MiscDad", "{}");
		// Once the delete has gone through, reading the definition must give 404.
		assertEquals(404, status("GET", "/DataAnalysisDefinitions/MiscDad", null));
	}

	// A batch of UI telemetry durations (shape TelemetryStatistics) is recorded as a statistic
	// whose snapshot gives their count and mean.
	@Test
	public void telemetryBatchBecomesAStatistic() throws Exception {
		// One row with type 1 holds two values, 250 and 750, under the key that the snapshot
		// request asks for.
		call("POST", "/Resources/MetricServices/Services/WriteBatchStatistics", "{\"statisticType\":\"UITELEMETRY\",\"statisticsData\":{\"dataShape\":{\"fieldDefinitions\":{"
				+ "\"key\":{\"name\":\"key\",\"baseType\":\"STRING\"},\"value\":{\"name\":\"value\",\"baseType\":\"JSON\"},\"type\":{\"name\":\"type\",\"baseType\":\"INTEGER\"}}},"
				+ "\"rows\":[{\"key\":\"twx.stats.ui.MiscPage\",\"value\":{\"values\":[250,750]},\"type\":1}]}}");
		JSONObject snapshot = new JSONObject(call("POST", "/Resources/MetricServices/Services/GetStatisticMetricSnapshot",
				"{\"key\":\"twx.stats.ui.MiscPage\",\"statisticType\":\"Uniform\"}")).getJSONArray("rows").getJSONObject(0);
		// The count is 2, one for each value in the batch.
		assertEquals(2, snapshot.getLong("count"));
		// The mean of 250 and 750 is 500. The snapshot reports it as 5.0E8, which is 500 times one
		// million, checked within a tolerance of 1.
		assertEquals(5.0E8, snapshot.getDouble("mean"), 1);
	}
}
