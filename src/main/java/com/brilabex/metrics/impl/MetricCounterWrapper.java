/*
 * Counter backed by a long counter that the shared registry fetches or creates by key, so every
 * wrapper for one key adds to the same total. Each change goes to the counter first. The metric is
 * then persisted if asked, and, when aggregation is requested, the new total is cached as a double
 * with the aggregator.
 */
package com.brilabex.metrics.impl;

import com.codahale.metrics.Counter;
import com.brilabex.metrics.aggregator.ApiMetricAggregator;
import com.brilabex.metrics.utils.DoubleTypeConverter;
import com.brilabex.types.BaseTypes;

import java.util.Objects;

public class MetricCounterWrapper<T extends Number> extends AbstractCounter<T> {

    private Counter counter;

    public MetricCounterWrapper(String key, BaseTypes constraint) {
        super(key, constraint, true);
        counter = getRegistry().counter(key);
    }

    @Override
    public void incr(T value) {
        incr(value, true, false);
    }

    @Override
    public void incr(T value, boolean persist) {
        incr(value, persist, false);
    }

    @Override
    public void incr(T value, boolean persist, boolean aggregate) {
        // Adds value.longValue(), so fractional amounts truncate, e.g. 2.9 adds 2.
        this.counter.inc(value.longValue());
        if (persist) {
            persistMetric();
        }
        if (aggregate) {
            // Caches the total after this change, not the amount just added.
            ApiMetricAggregator.getInstance().cacheMetric(key, DoubleTypeConverter.convert(get()));
        }
    }

    @Override
    public void decr(T value) {
        // Delegates with persistence on and aggregation off, the same defaults as incr.
        decr(value, true);
    }

    @Override
    public void decr(T value, boolean persist) {
        decr(value, persist, false);
    }

    @Override
    public void decr(T value, boolean persist, boolean aggregate) {
        this.counter.dec(value.longValue());
        if (persist) {
            persistMetric();
        }
        if (aggregate) {
            ApiMetricAggregator.getInstance().cacheMetric(key, DoubleTypeConverter.convert(get()));
        }
    }

    @Override
    public T get() {
        // Returns a Long whatever T is, because the cast is unchecked.
        return (T) Long.valueOf(counter.getCount());
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof MetricCounterWrapper)) {
            return false;
        } else {
            // Compares the backing counters; the key is not compared.
            return Objects.equals(counter, ((MetricCounterWrapper<?>)that).counter);
        }
    }
}
