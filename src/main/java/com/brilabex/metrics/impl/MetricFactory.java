/*
 * Single shared entry point that builds metric wrappers. Each getter calls the key-prefix
 * validator before constructing anything, then creates a new wrapper. The wrappers bind to
 * registry entries by key, so repeated calls with one key yield distinct objects over the same
 * underlying metric.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metrics.ICounter;
import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.IMetricSet;
import com.brilabex.metrics.IStatistic;
import com.brilabex.metrics.MetricValidator;
import com.brilabex.metrics.StatisticType;
import com.brilabex.types.BaseTypes;

import java.util.List;

public class MetricFactory {

    /**
     * Created eagerly; the factory keeps no other state.
     */
    private static final MetricFactory INSTANCE = new MetricFactory();

    public static MetricFactory getInstance() {
        return INSTANCE;
    }

    public <T> IGauge<T> getGauge(String key, BaseTypes constraint) {
        MetricValidator.throwIfMetricPrefixIsBlacklisted(key);
        return new MetricGaugeWrapper<>(key, constraint);
    }

    public <T extends Number> ICounter<T> getCounter(String key, BaseTypes constraint) {
        MetricValidator.throwIfMetricPrefixIsBlacklisted(key);
        return new MetricCounterWrapper<>(key, constraint);
    }

    /**
     * Without n, the wrapper uses a window of 100, which matters only for LastN statistics.
     */
    public <V extends Number> IStatistic<V, Double> getStatistic(String key, BaseTypes constraint, BaseTypes quantileType, StatisticType type) {
        MetricValidator.throwIfMetricPrefixIsBlacklisted(key);
        return new MetricStatisticWrapper<>(key, constraint, quantileType, type);
    }

    /**
     * The wrapper checks n: a value above 500 or below 0 throws IllegalArgumentException, and n
     * affects only LastN.
     */
    public <V extends Number> IStatistic<V, Double> getStatistic(String key, BaseTypes constraint, BaseTypes quantileType, StatisticType type, int n) {
        MetricValidator.throwIfMetricPrefixIsBlacklisted(key);
        return new MetricStatisticWrapper<>(key, constraint, quantileType, type, n);
    }

    public <T> IMetricSet<T> getSet(String key, BaseTypes constraint) {
        MetricValidator.throwIfMetricPrefixIsBlacklisted(key);
        return new MetricSet<>(key, constraint);
    }

    public <T> IGauge<List<T>> getListGauge(String key, BaseTypes constraint) {
        MetricValidator.throwIfMetricPrefixIsBlacklisted(key);
        // The list wrapper copies each list it is given on set, so callers keep ownership of their
        // own lists.
        return new ListGaugeWrapper<>(key, constraint);
    }
}
