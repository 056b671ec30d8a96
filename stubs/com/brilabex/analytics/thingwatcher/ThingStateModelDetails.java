package com.brilabex.analytics.thingwatcher;

/**
 * Stand-in for an anomaly-detection library that is not available: the model a watcher uses and
 * how it was trained. Times are epoch milliseconds; a cycle is one training value. The band model
 * of the stand-in makes no predictions, so there is no validation set: validationSetDataCycles is
 * 0 and validationPearsonsCorrelation is NaN. For a loaded (pre-trained) model only the name is
 * known and the rest is 0.
 */
public class ThingStateModelDetails {
	public final String pmmlModelName;
	public final long trainingDataCollectionStartTime;
	public final long trainingDataCollectionEndTime;
	public final int trainingDataCycles;
	public final double validationPearsonsCorrelation;
	public final int validationSetDataCycles;

	ThingStateModelDetails(String pmmlModelName, long trainingDataCollectionStartTime, long trainingDataCollectionEndTime,
			int trainingDataCycles, double validationPearsonsCorrelation, int validationSetDataCycles) {
		this.pmmlModelName = pmmlModelName;
		this.trainingDataCollectionStartTime = trainingDataCollectionStartTime;
		this.trainingDataCollectionEndTime = trainingDataCollectionEndTime;
		this.trainingDataCycles = trainingDataCycles;
		this.validationPearsonsCorrelation = validationPearsonsCorrelation;
		this.validationSetDataCycles = validationSetDataCycles;
	}
}
