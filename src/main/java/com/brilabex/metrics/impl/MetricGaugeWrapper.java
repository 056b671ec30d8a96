/*
 * Scalar gauge kept in a gauge from the shared registry. The gauge is registered under the key or,
 * if the key already exists, reused, so wrappers for one key share a value. Setting stores the
 * value, then persists it if asked and, for numeric value types only, caches it with the
 * aggregator.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metrics.aggregator.ApiMetricAggregator;
import com.brilabex.types.BaseTypes;

import java.util.Objects;

public class MetricGaugeWrapper<T> extends AbstractGauge<T> {

    private CodahaleGauge<T> gauge;

    @SuppressWarnings("unchecked")
    public MetricGaugeWrapper(String key, BaseTypes constraint) {
        super(key, constraint, true);
        try {
            // A taken key makes register throw IllegalArgumentException, and the catch reuses the
            // existing gauge through an unchecked cast.
            gauge = getRegistry().register(key, new CodahaleGauge<>());
        } catch (IllegalArgumentException e) {
            gauge = (CodahaleGauge<T>) getRegistry().getGauges().get(key);
        }
    }

    @Override
    public void set(T value) {
        set(value, true);
    }

    @Override
    public void set(T value, boolean persist) {
        set(value, persist, false);
    }

    @Override
    public void set(T value, boolean persist, boolean aggregate) {
        this.gauge.setValue(value);
        if (persist) {
            persistMetric();
        }
        if (aggregate && BaseTypes.isNumericBaseType(valueType())) {
            // Parses value.toString() as a double, e.g. Integer 42 becomes "42" and then 42.0.
            ApiMetricAggregator.getInstance().cacheMetric(key, Double.valueOf(value.toString()));
        }
    }

    @Override
    public T get() {
        return gauge.getValue();
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof MetricGaugeWrapper)) {
            return false;
        } else {
            // Compares the backing gauges; the key is not compared.
            return Objects.equals(gauge, ((MetricGaugeWrapper<?>) that).gauge);
        }
    }
}
