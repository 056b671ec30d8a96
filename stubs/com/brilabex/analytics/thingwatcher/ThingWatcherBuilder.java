package com.brilabex.analytics.thingwatcher;

import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherConfigurationException;

import java.util.function.Consumer;

/**
 * Stand-in for an anomaly-detection library that is not available: collects the settings of a
 * ThingWatcher, checks them and builds it.
 */
public class ThingWatcherBuilder {
	private String thingID;
	private Consumer<ThingState> consumer;
	private double certainty = Double.NaN;
	private ThingWatcherServiceFunctions serviceFunctions;
	private int minimumDataCollectionTime;
	private DurationUnit minimumDataCollectionTimeUnit;

	/**
	 * The id the watcher reports as its own and names its models after.
	 */
	public ThingWatcherBuilder thingID(String thingID) {
		this.thingID = thingID;
		return this;
	}

	/**
	 * Called with the watcher's state after every value it takes.
	 */
	public ThingWatcherBuilder consumer(Consumer<ThingState> consumer) {
		this.consumer = consumer;
		return this;
	}

	/**
	 * Share of normal values the watcher should accept, above 0 and below 1 (e.g. 0.95).
	 */
	public ThingWatcherBuilder certainty(double certainty) {
		this.certainty = certainty;
		return this;
	}

	public ThingWatcherBuilder serviceFunctions(ThingWatcherServiceFunctions serviceFunctions) {
		this.serviceFunctions = serviceFunctions;
		return this;
	}

	/**
	 * How long values are collected before training, in minimumDataCollectionTimeUnit; above 0.
	 */
	public ThingWatcherBuilder minimumDataCollectionTime(int minimumDataCollectionTime) {
		this.minimumDataCollectionTime = minimumDataCollectionTime;
		return this;
	}

	public ThingWatcherBuilder minimumDataCollectionTimeUnit(DurationUnit minimumDataCollectionTimeUnit) {
		this.minimumDataCollectionTimeUnit = minimumDataCollectionTimeUnit;
		return this;
	}

	/**
	 * Checks the settings without building a watcher. The service functions are only required
	 * when checkServiceFunctions is true (a watcher that runs elsewhere brings its own).
	 */
	public void validate(boolean checkServiceFunctions) throws ThingWatcherConfigurationException {
		if (thingID == null || thingID.trim().isEmpty()) {
			throw new ThingWatcherConfigurationException("The ThingWatcher id must not be blank.");
		}
		if (consumer == null) {
			throw new ThingWatcherConfigurationException("ThingWatcher [" + thingID + "] has no consumer.");
		}
		ThingWatcher.checkCertainty(certainty);
		if (minimumDataCollectionTime <= 0 || minimumDataCollectionTimeUnit == null) {
			throw new ThingWatcherConfigurationException("ThingWatcher [" + thingID + "] needs a minimum data collection time above 0 with a unit, not "
					+ minimumDataCollectionTime + " " + minimumDataCollectionTimeUnit + ".");
		}
		if (checkServiceFunctions && serviceFunctions == null) {
			throw new ThingWatcherConfigurationException("ThingWatcher [" + thingID + "] has no service functions.");
		}
	}

	public ThingWatcher getThingWatcher() throws ThingWatcherConfigurationException {
		validate(true);
		return new ThingWatcher(thingID, consumer, certainty, serviceFunctions,
				minimumDataCollectionTimeUnit.toMillis(minimumDataCollectionTime));
	}
}
