/*
 * Creates gauges fixed to the BOOLEAN type by asking the MetricFactory singleton for them by key.
 */
package com.brilabex.metrics.builder;

import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.impl.MetricFactory;
import com.brilabex.types.BaseTypes;

public class BooleanMetricBuilder implements IBooleanMetricBuilder {

    @Override
    public IGauge<Boolean> gauge(String key) {
        return MetricFactory.getInstance().getGauge(key, BaseTypes.BOOLEAN);
    }

}
