package com.brilabex.analytics.thingwatcher.training;

import org.dmg.pmml.PMML;

/**
 * Stand-in for an anomaly-detection library that is not available: a usable model, i.e. a PMML
 * document with the Gaussian baseline (mean and standard deviation of the training values) read
 * out of it. Made by PmmlModelAttributeExtractor.
 */
public class PMMLModel {
	private final PMML pmml;
	private final String modelName;
	private final double mean;
	private final double standardDeviation;

	public PMMLModel(PMML pmml, String modelName, double mean, double standardDeviation) {
		this.pmml = pmml;
		this.modelName = modelName;
		this.mean = mean;
		this.standardDeviation = standardDeviation;
	}

	public PMML getPmml() {
		return pmml;
	}

	/**
	 * The model name written in the PMML, or null when it has none.
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * How many standard deviations the value lies from the mean (the PMML z-value). With a standard
	 * deviation of 0, a value equal to the mean gives 0 and any other value an infinity.
	 */
	public double zValue(double value) {
		double deviation = value - mean;
		if (standardDeviation == 0.0) {
			return deviation == 0.0 ? 0.0 : Math.copySign(Double.POSITIVE_INFINITY, deviation);
		}
		return deviation / standardDeviation;
	}
}
