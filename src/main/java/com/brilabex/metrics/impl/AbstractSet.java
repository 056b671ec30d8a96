/*
 * Base for set metrics: it reports the Set metric type and builds its table primitive from
 * snapshot() rather than from any live collection, leaving what a snapshot holds to subclasses.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metrics.AbstractMetric;
import com.brilabex.metrics.IMetricSet;
import com.brilabex.metrics.MetricType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

public abstract class AbstractSet<T> extends AbstractMetric<T> implements IMetricSet<T> {

    protected AbstractSet(String key, BaseTypes constraint, boolean defaultAggregateSetting) {
        super(key, constraint, defaultAggregateSetting);
    }

    @Override
    public MetricType metricType() {
        return MetricType.Set;
    }

    @Override
    public IPrimitiveType<?, ?> toPrimitive() throws Exception {
        return toValueInfoTablePrimitive(snapshot());
    }
}
