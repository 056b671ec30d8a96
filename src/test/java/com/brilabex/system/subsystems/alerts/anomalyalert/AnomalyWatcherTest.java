package com.brilabex.system.subsystems.alerts.anomalyalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilabex.analytics.ccc.apipojos.TimedValue;
import com.brilabex.analytics.thingwatcher.ThingWatcherServiceFunctions;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.things.Thing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 28: an anomaly alert's watcher trains on the values of its collection time, then the
 * standalone watcher reports each buffer of scored values to the thing: an outlier makes the
 * buffer anomalous, and the thing sees every state the watcher passes through. A call to the
 * anomaly services leaves no connection open.
 */
public class AnomalyWatcherTest {

	/** The thing's side of an anomaly alert: what the watcher tells it. */
	private static final class WatchedPump extends Thing {
		final List<String> states = new ArrayList<>();
		final List<Boolean> reports = new ArrayList<>();
		String model;

		@Override
		public void SetAnomalyAlertStatus(AnomalyMonitorState watcherState) {
			states.add(watcherState.getThingWatcherState());
		}

		@Override
		public void SetAnomaly(String property, String alertName, DateTime date, Boolean anomaly, String errorMessage) {
			reports.add(anomaly);
		}

		@Override
		public void SetAnomalyAlertModel(String property, String alertName, String modelID) {
			model = modelID;
		}
	}

	private static WatchedPump pump;

	@BeforeClass
	public static void pump() throws Exception {
		TemporaryPlatform.start();
		pump = new WatchedPump();
		pump.setName("AnomalyPump");
		ThingManager.getInstance().getEntityCollection().put(pump.getName(), pump);
	}

	@AfterClass
	public static void removePump() {
		ThingManager.getInstance().getEntityCollection().remove(pump.getName());
		AnomalyFactory.clean();
	}

	@Test
	public void trainedWatcherReportsTheOutlier() throws Exception {
		AlertDefinition alert = new AlertDefinition();
		alert.setName("TemperatureAnomaly");
		ThingWatcherId id = new ThingWatcherId(pump.getName(), "temperature", alert.getName());
		Anomaly anomaly = new Anomaly();
		anomaly.setAlertDefinition(alert);
		anomaly.setPropertyName("temperature");
		anomaly.setThingName(pump.getName());
		// one second of training data; the model stays in memory
		anomaly.setThingWatcher(new ThingWatcherStandalone(id, 0.99, 1000, new ThingWatcherServiceFunctions(null, null, null, null, null)));
		// every scored value closes the buffer of the one before
		anomaly.setAnomalyOutboundRate(0);
		anomaly.intializeLock();
		AnomalyFactory.put(id, anomaly);
		anomaly.setThingWatcherState(Anomaly.AnomalyStatus.INITIALIZED.toString());

		long time = 1_000_000L;
		double[] training = { 20.0, 20.4, 19.7, 20.1, 19.9, 20.3, 19.6, 20.2, 19.8, 20.0, 20.1 };
		for (double value : training) {
			anomaly.getThingWatcher().monitor(new TimedValue(time, value));
			time += 100;
		}
		// trained: the model is recorded on the thing
		assertEquals("BUFFERING", anomaly.getThingWatcherState());
		assertEquals(anomaly.getModelName(), pump.model);
		assertTrue(pump.model.startsWith("AnomalyPump"));

		for (double value : new double[] { 20.2, 19.9, 45.0, 20.0 }) {
			anomaly.getThingWatcher().monitor(new TimedValue(time, value));
			time += 100;
		}
		// the empty first buffer, then 20.2, 19.9 and the outlier 45
		assertEquals(List.of(false, false, false, true), pump.reports);
		assertEquals(List.of("INITIALIZED", "CALIBRATING", "TRAINING", "BUFFERING", "MONITORING"), pump.states);
	}

	@Test
	public void serviceCallLeavesNoConnectionOpen() throws Exception {
		try (ServerSocket service = new ServerSocket(0)) {
			CompletableFuture<Socket> answered = CompletableFuture.supplyAsync(() -> {
				try {
					Socket socket = service.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					while (!in.readLine().isEmpty()) {
						// the request's head
					}
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.US_ASCII));
					return socket;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			CloseableHttpResponse response = RestClientUtils.execute(new HttpGet("http://localhost:" + service.getLocalPort() + "/"));
			assertEquals("{}", EntityUtils.toString(response.getEntity()));
			response.close();
			try (Socket socket = answered.get()) {
				socket.setSoTimeout(5000);
				// the client is closed with the call, so its connection closes too
				assertEquals(-1, socket.getInputStream().read());
			}
			// the response, still held, keeps a client that was left open from being collected
			assertEquals(200, response.getStatusLine().getStatusCode());
		}
	}
}
