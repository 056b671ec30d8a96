package com.brilabex.analytics.training.service.dto.request;

/**
 * Stand-in for an anomaly-detection library that is not available: one learner of a training
 * job, its technique and arguments.
 */
public class LearnerParameters {
	public String learningTechnique;
	public Arguments args;

	/**
	 * Learner arguments; a null entry leaves the training service's default.
	 */
	public static class Arguments {
		public Integer maxDepth;
		public Integer treeCount;
		public Integer layerCount;
		public Double hiddenUnitPercentage;
		public Boolean removeDuplicatesAndUniformColumns;
		public Integer maxAllowedFields;
	}
}
