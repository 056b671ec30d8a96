package com.brilabex.analytics.descriptive;

/**
 * Finds the longest run of consecutive points in a series that follow a trend: each point above
 * the one before (INCREASING), below it (DECREASING), or the direction changing at every point
 * (ALTERNATING). A run is counted in points, so three rising values are a run of 3. Two equal
 * neighbours follow no trend and break any run.
 */
public class ConsecutivePointsFollowingATrendCalculator {

	public enum Trend {
		INCREASING,
		DECREASING,
		ALTERNATING;

		/**
		 * Whether the step from one point to the next, given the step before it (0 for none),
		 * continues this trend.
		 */
		boolean continues(double previousStep, double step) {
			switch (this) {
				case INCREASING:
					return step > 0;
				case DECREASING:
					return step < 0;
				default:
					// With no earlier step, any nonzero step starts an alternation; after that,
					// each step must flip sign. Steps -1, +2, -3 alternate; +1, +2 do not.
					return step != 0 && (previousStep == 0 || Math.signum(step) != Math.signum(previousStep));
			}
		}
	}

	/**
	 * The number of points in the longest run of the series, in time order, that follows the
	 * trend; 0 when no two neighbouring points follow it (including a series of fewer than two
	 * points). A NaN point follows no trend.
	 */
	public static int calculate(double[] values, Trend trend) {
		int longest = 0;
		// A run always holds at least the current point.
		int run = 1;
		double previousStep = 0;
		for (int i = 1; i < values.length; i++) {
			double step = values[i] - values[i - 1];
			// A NaN point makes its steps NaN; counting them as 0 breaks the run the way equal
			// neighbours do.
			if (Double.isNaN(step)) {
				step = 0;
			}
			// A run of one point has no step of its own, so the earlier step is not compared.
			if (trend.continues(run > 1 ? previousStep : 0, step)) {
				run++;
				longest = Math.max(longest, run);
			} else if (trend.continues(0, step)) {
				// the step breaks the run but starts a new one (an alternation repeating a direction)
				run = 2;
				longest = Math.max(longest, run);
			} else {
				run = 1;
			}
			previousStep = step;
		}
		return longest;
	}
}
