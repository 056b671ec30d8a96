/*
 * Creates gauges, list gauges and sets for an element type chosen at construction, by asking the
 * MetricFactory singleton for each metric by key.
 */
package com.brilabex.metrics.builder;

import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.IMetricSet;
import com.brilabex.metrics.impl.MetricFactory;
import com.brilabex.types.BaseTypes;

import java.util.List;

public class BasicMetricBuilder<T> implements IBasicMetricBuilder<T> {

    /**
     * Passed unchanged to every factory call, so all metrics made by one builder share this type.
     */
    private BaseTypes constraint;

    public BasicMetricBuilder(BaseTypes constraint) {
        this.constraint = constraint;
    }

    @Override
    public IGauge<T> gauge(String key) {
        return MetricFactory.getInstance().getGauge(key, constraint);
    }

    @Override
    public IGauge<List<T>> list(String key) {
        return MetricFactory.getInstance().getListGauge(key, constraint);
    }

    @Override
    public IMetricSet<T> set(String key) {
        return MetricFactory.getInstance().getSet(key, constraint);
    }
}
