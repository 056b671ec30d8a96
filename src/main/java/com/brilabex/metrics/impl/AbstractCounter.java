/*
 * Base for counter metrics: it reports the Counter metric type and converts the current value from
 * get() into a primitive of valueType() through the inherited conversion helper.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metrics.AbstractMetric;
import com.brilabex.metrics.ICounter;
import com.brilabex.metrics.MetricType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

public abstract class AbstractCounter<T extends Number> extends AbstractMetric<T> implements ICounter<T> {

    protected AbstractCounter(String key, BaseTypes constraint, boolean enforce) {
        super(key, constraint, enforce);
    }

    @Override
    public MetricType metricType() {
        return MetricType.Counter;
    }

    @Override
    public IPrimitiveType<?, ?> toPrimitive() throws Exception {
        // get() is read once per call, so the primitive shows the count at the moment of
        // conversion.
        return convertValueToPrimitive(get(), valueType());
    }

}
