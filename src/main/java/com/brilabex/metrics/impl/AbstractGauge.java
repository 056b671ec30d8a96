/*
 * Base for gauge metrics: it tags them with the Gauge metric type and converts the single value
 * returned by get() into a primitive of valueType(), leaving storage and setters to subclasses.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metrics.AbstractMetric;
import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.MetricType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

public abstract class AbstractGauge<T> extends AbstractMetric<T> implements IGauge<T> {

    protected AbstractGauge(String key, BaseTypes constraint, boolean defaultAggregateSetting) {
        super(key, constraint, defaultAggregateSetting);
    }

    @Override
    public MetricType metricType() {
        return MetricType.Gauge;
    }

    @Override
    public IPrimitiveType<?, ?> toPrimitive() throws Exception {
        return convertValueToPrimitive(get(), valueType());
    }

}
