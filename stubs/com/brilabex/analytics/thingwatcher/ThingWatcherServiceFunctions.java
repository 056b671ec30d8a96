package com.brilabex.analytics.thingwatcher;

import com.brilabex.analytics.ccc.apipojos.AugmentedStatus;
import com.brilabex.analytics.thingwatcher.training.PMMLModel;
import com.brilabex.analytics.thingwatcher.training.ThingWatcherTrainingRequest;

import java.util.HashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.dmg.pmml.PMML;

/**
 * Stand-in for an anomaly-detection library that is not available: the outside services a
 * ThingWatcher is given. The stand-in trains in process, so it does not call the training job
 * submitter and status retriever; it loads a given model through preexistingModelSupplier, stores
 * a model it trained through modelWriter (model name, PMML text) and reports the training through
 * trainingStatisticsUpdater. pmmlRetriever fetches a stored model by name, for callers.
 */
public class ThingWatcherServiceFunctions {
	public final Function<String, PMML> pmmlRetriever;
	final Supplier<PMMLModel> preexistingModelSupplier;
	final BiFunction<String, String, String> modelWriter;
	final Function<ThingStateModelDetails, HashMap<String, Object>> trainingStatisticsUpdater;

	/**
	 * Without a training statistics updater.
	 */
	public ThingWatcherServiceFunctions(Function<ThingWatcherTrainingRequest, String> trainingJobSubmitter,
			Function<String, AugmentedStatus> trainingJobStatusRetriever,
			Function<String, PMML> pmmlRetriever,
			Supplier<PMMLModel> preexistingModelSupplier,
			BiFunction<String, String, String> modelWriter) {
		this(trainingJobSubmitter, trainingJobStatusRetriever, pmmlRetriever, preexistingModelSupplier, modelWriter, null);
	}

	/**
	 * A null preexistingModelSupplier makes the watcher train its own model; the writer and the
	 * updater may be null.
	 */
	public ThingWatcherServiceFunctions(Function<ThingWatcherTrainingRequest, String> trainingJobSubmitter,
			Function<String, AugmentedStatus> trainingJobStatusRetriever,
			Function<String, PMML> pmmlRetriever,
			Supplier<PMMLModel> preexistingModelSupplier,
			BiFunction<String, String, String> modelWriter,
			Function<ThingStateModelDetails, HashMap<String, Object>> trainingStatisticsUpdater) {
		this.pmmlRetriever = pmmlRetriever;
		this.preexistingModelSupplier = preexistingModelSupplier;
		this.modelWriter = modelWriter;
		this.trainingStatisticsUpdater = trainingStatisticsUpdater;
	}
}
