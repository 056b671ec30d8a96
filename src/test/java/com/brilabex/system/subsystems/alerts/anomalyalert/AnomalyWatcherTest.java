package com.brilabex.system.subsystems.alerts.anomalyalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilabex.analytics.ccc.apipojos.TimedValue;
import com.brilabex.analytics.thingwatcher.ThingWatcherServiceFunctions;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.things.Thing;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 28: an anomaly alert's watcher trains on the values of its collection time, then the
 * standalone watcher reports each buffer of scored values to the thing: an outlier makes the
 * buffer anomalous, and the thing sees every state the watcher passes through.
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
		// The pump is put in the thing collection so the watcher reaches it by name. removePump
		// takes it out again.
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
		// The state is set before the first value, so the recorded states begin with INITIALIZED.
		anomaly.setThingWatcherState(Anomaly.AnomalyStatus.INITIALIZED.toString());

		// Values are 100 ms apart. The eleven training values run from 1,000,000 to 1,001,000,
		// exactly the 1000 ms training time.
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

		// Scoring continues from 1,001,100 to 1,001,400, with 45.0 far outside the trained range
		// of 19.6 to 20.4.
		for (double value : new double[] { 20.2, 19.9, 45.0, 20.0 }) {
			anomaly.getThingWatcher().monitor(new TimedValue(time, value));
			time += 100;
		}
		// the empty first buffer, then 20.2, 19.9 and the outlier 45
		assertEquals(List.of(false, false, false, true), pump.reports);
		// The thing has seen every state in the order the watcher passed through them.
		assertEquals(List.of("INITIALIZED", "CALIBRATING", "TRAINING", "BUFFERING", "MONITORING"), pump.states);
	}
}
