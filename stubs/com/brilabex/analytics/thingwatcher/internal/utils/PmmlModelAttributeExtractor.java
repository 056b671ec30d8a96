package com.brilabex.analytics.thingwatcher.internal.utils;

import com.brilabex.analytics.thingwatcher.training.PMMLModel;

import org.dmg.pmml.ContinuousDistribution;
import org.dmg.pmml.GaussianDistribution;
import org.dmg.pmml.Model;
import org.dmg.pmml.PMML;
import org.dmg.pmml.baseline.Baseline;
import org.dmg.pmml.baseline.BaselineModel;
import org.dmg.pmml.baseline.TestDistributions;

/**
 * Stand-in for an anomaly-detection library that is not available: reads what a ThingWatcher
 * needs out of a PMML document. The stand-in understands one kind of model, the one it writes
 * itself: a BaselineModel testing the z-value of a field against a Gaussian baseline.
 */
public final class PmmlModelAttributeExtractor {

	private PmmlModelAttributeExtractor() {
	}

	/**
	 * Throws IllegalArgumentException when the document holds no BaselineModel with a Gaussian
	 * z-value baseline, or when its mean or variance is missing, not finite or (variance) negative.
	 */
	public static PMMLModel generateNewPmmlModelFrom(PMML pmml) {
		if (pmml == null || !pmml.hasModels()) {
			throw new IllegalArgumentException("The PMML document holds no model.");
		}
		for (Model model : pmml.getModels()) {
			if (!(model instanceof BaselineModel)) {
				continue;
			}
			TestDistributions distributions = ((BaselineModel) model).getTestDistributions();
			if (distributions == null || distributions.getTestStatistic() != TestDistributions.TestStatistic.Z_VALUE) {
				continue;
			}
			Baseline baseline = distributions.getBaseline();
			ContinuousDistribution distribution = baseline == null ? null : baseline.getContinuousDistribution();
			if (!(distribution instanceof GaussianDistribution)) {
				continue;
			}
			GaussianDistribution gaussian = (GaussianDistribution) distribution;
			if (gaussian.getMean() == null || gaussian.getVariance() == null) {
				throw new IllegalArgumentException("The Gaussian baseline of the PMML model has no mean or no variance.");
			}
			double mean = gaussian.getMean().doubleValue();
			double variance = gaussian.getVariance().doubleValue();
			if (!Double.isFinite(mean) || !Double.isFinite(variance) || variance < 0.0) {
				throw new IllegalArgumentException("The Gaussian baseline of the PMML model is invalid: mean " + mean + ", variance " + variance + ".");
			}
			return new PMMLModel(pmml, model.getModelName(), mean, Math.sqrt(variance));
		}
		throw new IllegalArgumentException("The PMML document holds no BaselineModel with a Gaussian z-value baseline.");
	}
}
