/*
 * Enumerations for derived-property streams: window options, window functions with their metric
 * counter keys, actions, and the tests behind thresholds, ranges and trends, which either evaluate
 * a value or map a threshold type string to a trend.
 */
package com.brilabex.system.subsystems.derivedproperties;

import com.brilabex.analytics.descriptive.ConsecutivePointsFollowingATrendCalculator;

public class StreamArguments {
    private static final String DERIVED_PROPS_METRIC_KEY_TEMPLATE = "__PTC_Reported.Analytics.DerivedProperties.%s.Count";

    public enum WindowOption {
        TIME,
        COUNT
    }

    public enum WindowFunction {
        //Statistical
        MINIMUM("Minimum"),
        MAXIMUM("Maximum"),
        MEAN("Mean"),
        MODE("Mode"),
        MEDIAN("Median"),
        RANGE("RangeAmplitude"),
        STANDARDDEVIATION("StandardDeviation"),
        //SPC
        THRESHOLD_COUNT("Threshold"),
        RANGE_COUNT("Range"),
        TREND_COUNT("Trend");

        //Full metric key
        public final String fullMetricKey;

        WindowFunction(String function) {
            // Each key is the template with the function's label in place of %s, so RANGE uses
            // RangeAmplitude and RANGE_COUNT uses Range, which keeps their counters apart.
            fullMetricKey = String.format(DERIVED_PROPS_METRIC_KEY_TEMPLATE, function);
        }


    }

    public enum Action {
        ADD,
        REMOVE,
        UPDATE;
    }
    // #########################
    //  SPC Types Enumerations
    // ###########################

    public enum ThresholdDirection {
        ABOVE,
        BELOW;

        public boolean inclusive(double value, double threshold) {
            // For value 5 and threshold 5, ABOVE and BELOW are both true inclusively and both
            // false exclusively.
            return this.equals(ABOVE) ? value >= threshold : value <= threshold;
        }

        public boolean exclusive(double value, double threshold) {
            return this.equals(ABOVE) ? value > threshold : value < threshold;
        }

    }

    public enum RangeType {
        INRANGE,
        OUTRANGE;

        /**
         * For min 0 and max 10: INRANGE accepts 5, and accepts 10 only when maxInclusive is set;
         * OUTRANGE accepts 11 and -1 but rejects 5, and accepts 0 only when minInclusive is set.
         */
        public boolean validRange(boolean minInclusive, boolean maxInclusive, double min, double max, double value) {
            // A value on a bound is valid only if that bound is marked as included
            return this.equals(INRANGE) ?
                    min < value && value < max || value == min && minInclusive || value == max && maxInclusive :
                    max < value || value < min || value == min && minInclusive || value == max && maxInclusive;
        }

    }

    public enum TrendDirection {
        INCREASING(ConsecutivePointsFollowingATrendCalculator.Trend.INCREASING),
        DECREASING(ConsecutivePointsFollowingATrendCalculator.Trend.DECREASING),
        ALTERNATING(ConsecutivePointsFollowingATrendCalculator.Trend.ALTERNATING);

        public final ConsecutivePointsFollowingATrendCalculator.Trend trend;

        private TrendDirection(ConsecutivePointsFollowingATrendCalculator.Trend trend) {
            this.trend = trend;
        }

        /**
         * Matches the trend strings from MetadataConstants exactly and case-sensitively; any other
         * value, null included, throws IllegalArgumentException.
         */
        public static TrendDirection getTrendDirection(String thresholdType) {
            if (MetadataConstants.INCREASING.equals(thresholdType)) {
                return INCREASING;
            } else if (MetadataConstants.DECREASING.equals(thresholdType)) {
                return DECREASING;
            } else if (MetadataConstants.ALTERNATING.equals(thresholdType)) {
                return ALTERNATING;
            } else {
                throw new IllegalArgumentException(thresholdType + " is not a valid threshold type.");
            }
        }
    }

}
