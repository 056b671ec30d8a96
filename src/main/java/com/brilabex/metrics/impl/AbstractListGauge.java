/*
 * Specialises the gauge base for list values: the metric type becomes List, and toPrimitive builds
 * a table from the whole list through the inherited table helper instead of converting one scalar.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metrics.MetricType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;

public abstract class AbstractListGauge<T> extends AbstractGauge<List<T>> {

    protected AbstractListGauge(String key, BaseTypes constraint, boolean defaultAggregateSetting) {
        super(key, constraint, defaultAggregateSetting);
    }

    @Override
    public MetricType metricType() {
        return MetricType.List;
    }

    @Override
    public IPrimitiveType<?, ?> toPrimitive() throws Exception {
        return toValueInfoTablePrimitive(get());
    }
}
