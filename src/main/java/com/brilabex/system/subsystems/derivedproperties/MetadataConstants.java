/*
 * Defines the string keys used in derived-property metadata JSON, the values carried under the
 * threshold type for threshold, range and trend tests, and a table that renames window definition
 * field names to those JSON keys. Each WindowFunction constant lists the field names it needs, and
 * every name listed is a key of KEY_ASPECTS, so a caller can look each one up to find the JSON key
 * it is stored under. All of it is static and filled when the class loads.
 */
package com.brilabex.system.subsystems.derivedproperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MetadataConstants {
    public static final String THING = "thing";
    public static final String THING_PROPERTY = "thingProperty";
    public static final String DERIVED_PROPERTY = "derivedProperty";
    // Window Aspects
    public static final String WINDOW_SIZE = "windowSize";
    /**
     * WINDOW_SIZE, WINDOW_SLIDE and WINDOW_OPTION are the JSON targets of dataCollectionValue,
     * executionInterval and dataCollectionMethod in KEY_ASPECTS, so for window definition the JSON
     * names differ from the field names.
     */
    public static final String WINDOW_SLIDE = "windowSlide";
    public static final String WINDOW_FUNCTION = "windowFunction";
    public static final String WINDOW_OPTION = "windowOption";
    // Action
    public static final String ACTION = "action";
    // SPC Aspects.
    // Thresholds:
    public static final String THRESHOLD_TYPE = "thresholdType";
    /**
     * The threshold and range JSON names are spelled the same as their field names, so in
     * KEY_ASPECTS each of these constants maps from a key equal to itself.
     */
    public static final String THRESHOLD_CONSECUTIVE = "consecutivePoints";
    public static final String THRESHOLD_VALUE = "thresholdValue";
    public static final String THRESHOLD_INCLUDE = "thresholdValueInclude";
    // Range:
    public static final String THRESHOLD_MIN = "thresholdMinValue";
    public static final String THRESHOLD_MAX = "thresholdMaxValue";
    public static final String THRESHOLD_MIN_INCLUDE = "thresholdMinValueInclude";
    public static final String THRESHOLD_MAX_INCLUDE = "thresholdMaxValueInclude";
    // Threshold Types:
    public static final String ABOVE = "threshold-above";
    /**
     * ABOVE, BELOW, IN_RANGE, OUT_RANGE and the trend strings are values held under
     * THRESHOLD_TYPE, not JSON keys; StreamArguments.TrendDirection.getTrendDirection matches the
     * three trend values.
     */
    public static final String BELOW = "threshold-below";
    // Range Types:
    public static final String IN_RANGE = "range-in-range";
    public static final String OUT_RANGE = "range-out-of-range";
    // Trend Types:
    public static final String INCREASING = "trend-increasing";
    public static final String DECREASING = "trend-decreasing";
    public static final String ALTERNATING = "trend-alternating";
    // 3 point minimal to detect a "trend" correctly.
    public static final int TREND_COUNT_MINIMAL_WINDOW_SIZE = 3;

    public static final String THINGWATCHER_ID = "thingwatcherId";
    public static final String CERTAINTY = "certainty";
    public static final String TRAINING_DURATION_MILLIS = "trainingDataDuration";
    public static final String ALERT_NAME = "alertName";
    public static final String MODEL_NAME = "preTrainedModelName";

    public static final String PROCESSOR_TYPE = "processorType";

    // Maps window definition field names (keys) to the metadata JSON names (values).
    public static final HashMap<String, String> KEY_ASPECTS = new HashMap<>();

    static {
        // KEY_ASPECTS is filled once here during class initialization; the transform entry is not
        // listed in any WindowFunction's aspects.
        KEY_ASPECTS.put("sourceName", THING_PROPERTY);
        KEY_ASPECTS.put("transform", WINDOW_FUNCTION);

        // Window Definition:
        KEY_ASPECTS.put("dataCollectionValue", WINDOW_SIZE);
        KEY_ASPECTS.put("dataCollectionMethod", WINDOW_OPTION);
        KEY_ASPECTS.put("executionInterval", WINDOW_SLIDE);

        //Threshold
        KEY_ASPECTS.put("thresholdType", THRESHOLD_TYPE);
        KEY_ASPECTS.put("consecutivePoints", THRESHOLD_CONSECUTIVE);
        KEY_ASPECTS.put("thresholdValue", THRESHOLD_VALUE);
        KEY_ASPECTS.put("thresholdValueInclude", THRESHOLD_INCLUDE);

        //Range
        KEY_ASPECTS.put("thresholdMinValue", THRESHOLD_MIN);
        KEY_ASPECTS.put("thresholdMaxValue", THRESHOLD_MAX);
        KEY_ASPECTS.put("thresholdMinValueInclude", THRESHOLD_MIN_INCLUDE);
        KEY_ASPECTS.put("thresholdMaxValueInclude", THRESHOLD_MAX_INCLUDE);
    }

    /**
     * Constant names match StreamArguments.WindowFunction one for one, so a name taken from one
     * enum resolves with valueOf in the other.
     */
    public enum WindowFunction {
        // Statistical:
        MINIMUM("sourceName", "dataCollectionMethod", "executionInterval", "dataCollectionValue"),
        MAXIMUM("sourceName", "dataCollectionMethod", "executionInterval", "dataCollectionValue"),
        MEAN("sourceName", "dataCollectionMethod", "executionInterval", "dataCollectionValue"),
        MODE("sourceName", "dataCollectionMethod", "executionInterval", "dataCollectionValue"),
        MEDIAN("sourceName", "dataCollectionMethod", "executionInterval", "dataCollectionValue"),
        RANGE("sourceName", "dataCollectionMethod", "executionInterval", "dataCollectionValue"),
        STANDARDDEVIATION("sourceName", "dataCollectionMethod", "executionInterval", "dataCollectionValue"),
        // SPC:
        THRESHOLD_COUNT("sourceName", THRESHOLD_TYPE, THRESHOLD_CONSECUTIVE, THRESHOLD_VALUE, THRESHOLD_INCLUDE, "dataCollectionValue"),
        RANGE_COUNT("sourceName", THRESHOLD_TYPE, THRESHOLD_CONSECUTIVE, THRESHOLD_MIN, THRESHOLD_MAX, THRESHOLD_MIN_INCLUDE, THRESHOLD_MAX_INCLUDE, "dataCollectionValue"),
        TREND_COUNT("sourceName", THRESHOLD_TYPE, "dataCollectionValue");

        public final List<String> aspects; // Field names used by this function.

        WindowFunction(String... allAspects) {
            // The varargs array is wrapped as a read-only list, so callers cannot change a
            // function's aspects.
            aspects = Collections.unmodifiableList(Arrays.asList(allAspects));
        }
    }

    /**
     * Arrays.asList gives a fixed-size list: elements can be replaced, but none can be added or
     * removed.
     */
    public static final List<WindowFunction> SPC_COUNT = Arrays.asList(WindowFunction.THRESHOLD_COUNT, WindowFunction.RANGE_COUNT, WindowFunction.TREND_COUNT);

    public enum ProcessorType {
        ANOMALY_DETECTION,
        PROPERTY_TRANSFORM
    }
}
