/*
 * List gauge backed by a gauge registered under the key in the shared registry. When the key is
 * already registered, the existing gauge is reused, so wrappers created for the same key read and
 * write one list.
 */
package com.brilabex.metrics.impl;

import com.brilabex.types.BaseTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListGaugeWrapper<T> extends AbstractListGauge<T> {

    private CodahaleGauge<List<T>> gauge;

    @SuppressWarnings("unchecked")
    public ListGaugeWrapper(String key, BaseTypes constraint) {
        super(key, constraint, true);
        try {
            // register throws IllegalArgumentException when the name is taken; the catch then
            // picks up the gauge already stored under that key.
            gauge = getRegistry().register(key, new CodahaleGauge<>());
        } catch (IllegalArgumentException e) {
            gauge = (CodahaleGauge<List<T>>) getRegistry().getGauges().get(key);
        }
    }

    @Override
    public List<T> get() {
        return gauge.getValue();
    }

    @Override
    public void set(List<T> value) {
        set(value, true);
    }

    @Override
    public void set(List<T> value, boolean persist) {
        // Stores a copy, so later changes to the caller's list do not alter the metric. A null
        // list throws NullPointerException from the copy constructor.
        this.gauge.setValue(new ArrayList<>(value));
        if (persist) {
            persistMetric();
        }
    }

    @Override
    public void set(List<T> value, boolean persist, boolean aggregate) {
        throw new UnsupportedOperationException("This operation is not supported for List metrics at the moment.");
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof ListGaugeWrapper)) {
            return false;
        } else {
            // Delegates to the backing gauges' equals; the key and constraint play no part.
            return Objects.equals(gauge, ((ListGaugeWrapper<?>) that).gauge);
        }
    }
}
