/*
 * Set metric whose elements live in a concurrent set held by a registered gauge. The first
 * instance for a key creates that set. Later instances for the same key take the set from the
 * existing gauge, so all of them add to and remove from one collection.
 */
package com.brilabex.metrics.impl;

import com.brilabex.types.BaseTypes;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MetricSet<T> extends AbstractSet<T> {

    private CodahaleGauge<Set<T>> gauge;
    private Set<T> set;

    @SuppressWarnings("unchecked")
    public MetricSet(String key, BaseTypes constraint) {
        super(key, constraint, true);
        try {
            gauge = getRegistry().register(key, new CodahaleGauge<>());
            // Sets created here reject null items with NullPointerException, as ConcurrentHashMap
            // key sets do.
            set = ConcurrentHashMap.newKeySet();
            gauge.setValue(set);
        } catch (IllegalArgumentException e) {
            gauge = (CodahaleGauge<Set<T>>) getRegistry().getGauges().get(key);
            set = gauge.getValue();
        }
    }

    @Override
    public void add(T item) {
        add(item, true);
    }

    @Override
    public void add(T item, boolean persist) {
        // Adding an existing item leaves the set unchanged, but persistence still runs when
        // requested.
        this.set.add(item);
        if (persist) {
            persistMetric();
        }
    }

    @Override
    public void remove(T item) {
        remove(item, true);
    }

    @Override
    public void remove(T item, boolean persist) {
        this.set.remove(item);
        if (persist) {
            persistMetric();
        }
    }

    @Override
    public Set<T> snapshot() {
        // Copies into a HashSet, so callers can iterate or change the copy without touching the
        // shared set.
        return new HashSet<>(gauge.getValue());
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof MetricSet)) {
            return false;
        } else {
            return Objects.equals(gauge, ((MetricSet<?>) that).gauge);
        }
    }
}
