package com.brilabex.analytics.thingwatcher;

import com.brilabex.analytics.ccc.apipojos.TimedValue;
import com.brilabex.analytics.ccc.pmml.PmmlUtils;
import com.brilabex.analytics.thingwatcher.errorhandling.ThingWatcherMessage;
import com.brilabex.analytics.thingwatcher.errorhandling.ThingWatcherMessages;
import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherConfigurationException;
import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherTimingException;
import com.brilabex.analytics.thingwatcher.internal.utils.PmmlModelAttributeExtractor;
import com.brilabex.analytics.thingwatcher.training.PMMLModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.dmg.pmml.DataDictionary;
import org.dmg.pmml.DataField;
import org.dmg.pmml.DataType;
import org.dmg.pmml.FieldName;
import org.dmg.pmml.GaussianDistribution;
import org.dmg.pmml.Header;
import org.dmg.pmml.MiningField;
import org.dmg.pmml.MiningFunction;
import org.dmg.pmml.MiningSchema;
import org.dmg.pmml.OpType;
import org.dmg.pmml.PMML;
import org.dmg.pmml.Version;
import org.dmg.pmml.baseline.Baseline;
import org.dmg.pmml.baseline.BaselineModel;
import org.dmg.pmml.baseline.TestDistributions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for an anomaly-detection library that is not available. It watches one numeric series
 * and tells its consumer, after every value, which state it is in and whether the value was
 * anomalous.
 * <p>
 * Self-training (no pre-existing model supplier): the watcher is CALIBRATING and keeps the values
 * until they span the minimum data collection time; then it is TRAINING and fits a Gaussian
 * baseline (mean and sample standard deviation of those values), written as a PMML BaselineModel
 * (z-value test) and stored through the model writer; the statistics updater, if any, is told.
 * With a pre-existing model supplier, the first value loads that model instead. Once a model is
 * ready the watcher is BUFFERING; from the next value on it is MONITORING, and a value is
 * anomalous when it lies more than z standard deviations from the mean, where z is the two-sided
 * normal quantile of the certainty (0.95 gives 1.96): the certainty sets the band width. A
 * training, storage or loading failure makes the watcher FAILED, with an error message; it then
 * ignores values.
 */
public class ThingWatcher {
	private static final Logger LOGGER = LoggerFactory.getLogger(ThingWatcher.class);
	private static final String GOAL_FIELD = "Goal";

	private final String id;
	private final Consumer<ThingState> consumer;
	private final ThingWatcherServiceFunctions serviceFunctions;
	private final long minimumDataCollectionMillis;
	private final List<TimedValue> trainingValues = new ArrayList<>();
	private final ThingWatcherMessages messages = new ThingWatcherMessages();
	private volatile double zLimit;
	private volatile ThingStateModelDetails modelDetails;
	private ThingWatcherState state = ThingWatcherState.CALIBRATING;
	private PMMLModel model;
	private long lastTimestamp = Long.MIN_VALUE;

	ThingWatcher(String id, Consumer<ThingState> consumer, double certainty, ThingWatcherServiceFunctions serviceFunctions,
			long minimumDataCollectionMillis) {
		this.id = id;
		this.consumer = consumer;
		this.serviceFunctions = serviceFunctions;
		this.minimumDataCollectionMillis = minimumDataCollectionMillis;
		this.zLimit = zLimitFor(certainty);
	}

	public String getID() {
		return id;
	}

	/**
	 * The model in use, or null until one is trained or loaded.
	 */
	public ThingStateModelDetails getModelDetails() {
		return modelDetails;
	}

	/**
	 * Takes effect from the next value; no retraining is needed.
	 */
	public void setCertainty(double certainty) throws ThingWatcherConfigurationException {
		checkCertainty(certainty);
		zLimit = zLimitFor(certainty);
	}

	/**
	 * Values must come in time order: one older than the last value taken is dropped with a
	 * ThingWatcherTimingException. The consumer is called before this returns.
	 */
	public synchronized void monitor(TimedValue timedValue) {
		if (state == ThingWatcherState.FAILED) {
			return;
		}
		if (timedValue.getTimestamp() < lastTimestamp) {
			throw new ThingWatcherTimingException("ThingWatcher [" + id + "] received a value at " + timedValue.getTimestamp()
					+ ", older than its last value at " + lastTimestamp + ".");
		}
		lastTimestamp = timedValue.getTimestamp();

		switch (state) {
		case CALIBRATING:
			if (serviceFunctions.preexistingModelSupplier != null) {
				loadModel();
				return;
			}
			trainingValues.add(timedValue);
			publish(false);
			if (lastTimestamp - trainingValues.get(0).getTimestamp() >= minimumDataCollectionMillis) {
				state = ThingWatcherState.TRAINING;
				publish(false);
				train();
			}
			return;
		case BUFFERING:
			state = ThingWatcherState.MONITORING;
			// fall through: this value is the first one scored
		case MONITORING:
			publish(Math.abs(model.zValue(timedValue.getValue())) > zLimit);
			return;
		default:
			return;
		}
	}

	private void loadModel() {
		PMMLModel loaded;
		try {
			loaded = serviceFunctions.preexistingModelSupplier.get();
		} catch (RuntimeException e) {
			fail("MODEL_NOT_LOADED", "The pre-trained model could not be loaded: " + e.getMessage(), e);
			return;
		}
		if (loaded == null) {
			fail("MODEL_NOT_LOADED", "The pre-trained model supplier returned no model.", null);
			return;
		}
		useModel(loaded, new ThingStateModelDetails(loaded.getModelName(), 0L, 0L, 0, 0.0, 0));
	}

	private void train() {
		int count = trainingValues.size();
		long start = trainingValues.get(0).getTimestamp();
		double sum = 0.0;
		for (TimedValue value : trainingValues) {
			sum += value.getValue();
		}
		double mean = sum / count;
		double squares = 0.0;
		for (TimedValue value : trainingValues) {
			squares += (value.getValue() - mean) * (value.getValue() - mean);
		}
		double variance = count > 1 ? squares / (count - 1) : 0.0;
		trainingValues.clear();

		String modelName = id.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + lastTimestamp;
		PMMLModel trained;
		try {
			trained = PmmlModelAttributeExtractor.generateNewPmmlModelFrom(baselinePmml(modelName, mean, variance));
		} catch (RuntimeException e) {
			fail("TRAINING_FAILED", "No model could be trained on " + count + " values: " + e.getMessage(), e);
			return;
		}
		if (serviceFunctions.modelWriter != null) {
			String resultId;
			try {
				resultId = serviceFunctions.modelWriter.apply(modelName, PmmlUtils.asString(trained.getPmml()));
			} catch (Exception e) {
				fail("MODEL_NOT_STORED", "The trained model [" + modelName + "] could not be stored: " + e.getMessage(), e);
				return;
			}
			if (resultId == null) {
				fail("MODEL_NOT_STORED", "The trained model [" + modelName + "] was not stored.", null);
				return;
			}
		}
		ThingStateModelDetails details = new ThingStateModelDetails(modelName, start, lastTimestamp, count, Double.NaN, 0);
		if (serviceFunctions.trainingStatisticsUpdater != null) {
			try {
				serviceFunctions.trainingStatisticsUpdater.apply(details);
			} catch (RuntimeException e) {
				LOGGER.warn("ThingWatcher [{}] could not report the training statistics of model [{}].", id, modelName, e);
				messages.add(new ThingWatcherMessage("STATISTICS_NOT_STORED", "The training statistics could not be stored: " + e.getMessage(), false));
			}
		}
		useModel(trained, details);
	}

	private static PMML baselinePmml(String modelName, double mean, double variance) {
		FieldName goal = FieldName.create(GOAL_FIELD);
		BaselineModel baselineModel = new BaselineModel(MiningFunction.REGRESSION,
				new MiningSchema().addMiningFields(new MiningField(goal)),
				new TestDistributions(goal, TestDistributions.TestStatistic.Z_VALUE,
						new Baseline().setContinuousDistribution(new GaussianDistribution(mean, variance))))
				.setModelName(modelName)
				.setAlgorithmName("Gaussian baseline");
		return new PMML(Version.PMML_4_3.getVersion(),
				new Header().setDescription("Anomaly detection generated model"),
				new DataDictionary().addDataFields(new DataField(goal, OpType.CONTINUOUS, DataType.DOUBLE)))
				.addModels(baselineModel);
	}

	private void useModel(PMMLModel readyModel, ThingStateModelDetails details) {
		model = readyModel;
		modelDetails = details;
		state = ThingWatcherState.BUFFERING;
		publish(false);
	}

	private void fail(String code, String text, Exception cause) {
		LOGGER.warn("ThingWatcher [{}] failed: {}", id, text, cause);
		messages.add(new ThingWatcherMessage(code, text, true));
		trainingValues.clear();
		state = ThingWatcherState.FAILED;
		publish(false);
	}

	private void publish(boolean anomalous) {
		consumer.accept(new ThingState(state, lastTimestamp, anomalous, messages));
	}

	static void checkCertainty(double certainty) throws ThingWatcherConfigurationException {
		if (!(certainty > 0.0 && certainty < 1.0)) {
			throw new ThingWatcherConfigurationException("Certainty must be above 0 and below 1, not " + certainty + ".");
		}
	}

	/**
	 * The z for which a normal value falls within [-z, z] with the given probability: the normal
	 * quantile of (1 + certainty) / 2, by P. J. Acklam's rational approximation (relative error
	 * below 1.2e-9).
	 */
	private static double zLimitFor(double certainty) {
		double p = (1.0 + certainty) / 2.0;
		if (p <= 0.97575) {
			double q = p - 0.5;
			double r = q * q;
			return (((((-3.969683028665376e+01 * r + 2.209460984245205e+02) * r - 2.759285104469687e+02) * r
					+ 1.383577518672690e+02) * r - 3.066479806614716e+01) * r + 2.506628277459239e+00) * q
					/ (((((-5.447609879822406e+01 * r + 1.615858368580409e+02) * r - 1.556989798598866e+02) * r
							+ 6.680131188771972e+01) * r - 1.328068155288572e+01) * r + 1.0);
		}
		double q = Math.sqrt(-2.0 * Math.log(1.0 - p));
		return -(((((-7.784894002430293e-03 * q - 3.223964580411365e-01) * q - 2.400758277161838e+00) * q
				- 2.549732539343734e+00) * q + 4.374664141464968e+00) * q + 2.938163982698783e+00)
				/ ((((7.784695709041462e-03 * q + 3.224671290700398e-01) * q + 2.445134137142996e+00) * q
						+ 3.754408661907416e+00) * q + 1.0);
	}
}
