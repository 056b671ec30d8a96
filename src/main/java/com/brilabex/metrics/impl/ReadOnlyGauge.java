/*
 * Holds a fixed value as a gauge that can be read but never changed or persisted. The constructor
 * fixes both the value and its reported metric type once, and get and metricType return them.
 * Every setter and both JSON methods throw UnsupportedOperationException, so callers must treat
 * this gauge as a snapshot, not a live gauge.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metrics.MetricType;
import com.brilabex.types.BaseTypes;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadOnlyGauge<T> extends AbstractGauge<T> {
    /**
     * Fixed for the life of the object, since no setter can replace it.
     */
    private final T value;
    private final MetricType metricType;

    /**
     * Initializes data for a Read Only Gauge
     *
     * @param key   Key of metric
     * @param type  Type of data in table to use
     * @param value value of the metric; a List or Set value selects the matching metric type
     */
    public ReadOnlyGauge(String key, BaseTypes type, T value) {
        super(key, type, false);
        this.value = value;
        // List is checked before Set. A value that is neither, including null, is reported as a
        // plain Gauge.
        if(value instanceof List) {
            metricType = MetricType.List;
        } else if(value instanceof Set) {
            metricType = MetricType.Set;
        } else {
            metricType = MetricType.Gauge;
        }
    }

    @Override
    public T get() {
        return this.value;
    }

    @Override
    public void set(T value) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void set(T value, boolean persist) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void set(T value, boolean persist, boolean aggregate) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public MetricType metricType() {
        return metricType;
    }

    @Override
    public boolean equals(Object that) {
        // Only the held values are compared, through Objects.equals, so two gauges with different
        // keys or base types but equal values count as equal, and two null values are equal.
        if (that instanceof ReadOnlyGauge) {
            return Objects.equals(this.value, ((ReadOnlyGauge) that).value);
        }
        return false;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException("metric persistence is not supported");
    }

    @Override
    public Object getJSONSerializedValue() throws Exception {
        throw new UnsupportedOperationException("metric persistence is not supported");
    }

}
