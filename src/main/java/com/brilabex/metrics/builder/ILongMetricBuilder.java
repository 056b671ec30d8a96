/*
 * Declares what can be built for long values: a gauge, a counter, a list gauge and a set, each
 * looked up by key. statistic() returns a builder whose statistics take long values and report
 * quantiles as doubles.
 */
package com.brilabex.metrics.builder;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metrics.ICounter;
import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.IMetricSet;

import java.util.List;

@BrilabexExtensionApiClass(since = { 8, 1, 1 })
public interface ILongMetricBuilder extends IMetricBuilder<Long> {

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IGauge<Long> gauge(String key);

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    ICounter<Long> counter(String key);

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IStatisticBuilder<Long, Double> statistic();

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IGauge<List<Long>> list(String key);

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IMetricSet<Long> set(String key);
}
