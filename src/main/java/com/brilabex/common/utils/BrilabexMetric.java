/*
 * Builds metric records as ValueCollection maps with three entries, keyed "name", "description"
 * and "value", with both strings wrapped as StringPrimitive. The overloads differ only in how the
 * value is stored. Long, int and double values are wrapped in a new NumberPrimitive, while a
 * NumberPrimitive, InfoTablePrimitive or any IPrimitiveType goes in as passed. Each call builds a
 * new collection.
 */
package com.brilabex.common.utils;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public final class BrilabexMetric {

    /**
     * No instances are made; the class holds only static factories.
     */
    private BrilabexMetric() {
    }

    public static ValueCollection create(String name, String description, long value) {
        ValueCollection metric = new ValueCollection();
        metric.put("name", new StringPrimitive(name));
        metric.put("description", new StringPrimitive(description));
        // All six factories use these same three keys, so "value" can be looked up whichever
        // overload built the metric.
        metric.put("value", new NumberPrimitive(value));
        return metric;
    }

    /**
     * An int argument binds here rather than widening to the long overload, though the body is the
     * same.
     */
    public static ValueCollection create(String name, String description, int value) {
        ValueCollection metric = new ValueCollection();
        metric.put("name", new StringPrimitive(name));
        metric.put("description", new StringPrimitive(description));
        metric.put("value", new NumberPrimitive(value));
        return metric;
    }

    /**
     * A float argument widens to this double overload, since float cannot convert to int or long.
     */
    public static ValueCollection create(String name, String description, double value) {
        ValueCollection metric = new ValueCollection();
        metric.put("name", new StringPrimitive(name));
        metric.put("description", new StringPrimitive(description));
        metric.put("value", new NumberPrimitive(value));
        return metric;
    }

    public static ValueCollection create(String name, String description, NumberPrimitive value) {
        ValueCollection metric = new ValueCollection();
        metric.put("name", new StringPrimitive(name));
        metric.put("description", new StringPrimitive(description));
        // The caller's primitive goes to put unchanged, with no new wrapper around it.
        metric.put("value", value);
        return metric;
    }

    /**
     * Like the NumberPrimitive overload, for a metric whose value is a table.
     */
    public static ValueCollection create(String name, String description, InfoTablePrimitive value) {
        ValueCollection metric = new ValueCollection();
        metric.put("name", new StringPrimitive(name));
        metric.put("description", new StringPrimitive(description));
        metric.put("value", value);
        return metric;
    }

    /**
     * Like the NumberPrimitive overload, but the value may be a primitive of any type.
     */
    @SuppressWarnings("rawtypes")
    public static ValueCollection createPrimitive(String name, String description, IPrimitiveType value) {
        ValueCollection metric = new ValueCollection();
        metric.put("name", new StringPrimitive(name));
        metric.put("description", new StringPrimitive(description));
        // The value is a raw IPrimitiveType, hence the rawtypes suppression, so a primitive of any
        // kind is accepted without a type check.
        metric.put("value", value);
        return metric;
    }
}
