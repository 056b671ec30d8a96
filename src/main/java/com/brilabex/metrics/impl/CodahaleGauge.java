package com.brilabex.metrics.impl;

import com.codahale.metrics.Gauge;

/**
 * A registry gauge whose value is set from outside. The value is volatile, so readers see the
 * last value set by any thread.
 */
public class CodahaleGauge<T> implements Gauge<T> {
    /**
     * Starts as null, so getValue returns null until setValue is first called.
     */
    private volatile T value;

    @Override
    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
