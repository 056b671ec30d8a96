/*
 * Static entry point for building metrics. Each factory returns a new builder fixed to one value
 * type: boolean, NUMBER as Double, DATETIME as Joda DateTime, STRING, or a separate long builder.
 * name joins components into a dotted metric name.
 */
package com.brilabex.metrics;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metrics.builder.BasicMetricBuilder;
import com.brilabex.metrics.builder.BooleanMetricBuilder;
import com.brilabex.metrics.builder.IBasicMetricBuilder;
import com.brilabex.metrics.builder.IBooleanMetricBuilder;
import com.brilabex.metrics.builder.ILongMetricBuilder;
import com.brilabex.metrics.builder.LongMetricBuilder;
import com.brilabex.types.BaseTypes;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since = {8, 1, 1}, canInstantiate = true)
public class Metrics {

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    public static IBooleanMetricBuilder bool() {
        return new BooleanMetricBuilder();
    }

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    public static IBasicMetricBuilder<Double> number() {
        // Number metrics use Double values under BaseTypes.NUMBER.
        return new BasicMetricBuilder<>(BaseTypes.NUMBER);
    }

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    public static IBasicMetricBuilder<DateTime> dateTime() {
        return new BasicMetricBuilder<>(BaseTypes.DATETIME);
    }

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    public static IBasicMetricBuilder<String> string() {
        return new BasicMetricBuilder<>(BaseTypes.STRING);
    }

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    public static ILongMetricBuilder longValue() {
        return new LongMetricBuilder();
    }

    /**
     * Constructs a (dot-separated) metric name from the given vararg components.
     *
     * @param components the vararg name components
     * @return the metric name.
     */
    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    public static String name(String...components) {
        // Only a null or empty array is rejected; a null element is not, and StringBuilder appends
        // it as "null".
        if (components == null || components.length == 0) {
            throw new IllegalArgumentException("One or more components must be specified");
        }

        final StringBuilder builder = new StringBuilder();
        // first suppresses the separator before the first part, so {"a","b","c"} gives "a.b.c" and
        // a single part comes back unchanged; empty parts still get separators, so {"a",""} gives
        // "a.".
        boolean first = true;
        for (String c : components) {
            if (!first) {
                builder.append('.');
            }
            builder.append(c);
            first = false;
        }

        return builder.toString();
    }
}
