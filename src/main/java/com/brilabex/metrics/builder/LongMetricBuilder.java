/*
 * Implements the long builder by asking the MetricFactory singleton for each metric, with the type
 * fixed to LONG.
 */
package com.brilabex.metrics.builder;

import com.brilabex.metrics.ICounter;
import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.IMetricSet;
import com.brilabex.metrics.impl.MetricFactory;
import com.brilabex.types.BaseTypes;

import java.util.List;

public class LongMetricBuilder implements ILongMetricBuilder {

    @Override
    public IGauge<Long> gauge(String key) {
        return MetricFactory.getInstance().getGauge(key, BaseTypes.LONG);
    }

    @Override
    public ICounter<Long> counter(String key) {
        return MetricFactory.getInstance().getCounter(key, BaseTypes.LONG);
    }

    @Override
    public IStatisticBuilder<Long, Double> statistic() {
        // Returns a new builder on each call. LONG values and NUMBER quantiles match the Long and
        // Double generic types.
        return new StatisticBuilder<>(BaseTypes.LONG, BaseTypes.NUMBER);
    }

    @Override
    public IGauge<List<Long>> list(String key) {
        return MetricFactory.getInstance().getListGauge(key, BaseTypes.LONG);
    }

    @Override
    public IMetricSet<Long> set(String key) {
        return MetricFactory.getInstance().getSet(key, BaseTypes.LONG);
    }
}
