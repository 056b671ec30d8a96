/*
 * Counter holding a fixed value supplied at construction. The base receives the LONG type with its
 * flag set to false. The increment and decrement overloads here all throw
 * UnsupportedOperationException, and so do toJSON and getJSONSerializedValue. The value can only
 * be read, or converted through the inherited toPrimitive.
 */
package com.brilabex.metrics.impl;

import com.brilabex.types.BaseTypes;

import java.util.Objects;

import org.json.JSONObject;

public class ReadOnlyCounter<T extends Number> extends AbstractCounter<T> {

    private final T value;

    public ReadOnlyCounter(String key, T value) {
        // The constraint is LONG regardless of T.
        super(key, BaseTypes.LONG, false);
        this.value = value;
    }

    @Override
    public void incr() {
        // Each mutator throws before touching any state, and the field is final, so the held value
        // cannot change.
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void incr(boolean aggregate) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void incr(T value) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void incr(T value, boolean persist) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void incr(T value, boolean persist, boolean aggregate) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void decr() {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void decr(boolean aggregate) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void decr(T value) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void decr(T value, boolean persist) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void decr(T value, boolean persist, boolean aggregate) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object that) {
        // Equality depends only on the held values, so two read-only counters with different keys
        // but the value 5 are equal.
        if (that instanceof ReadOnlyCounter) {
            return Objects.equals(value, ((ReadOnlyCounter<?>) that).value);
        } else {
            return false;
        }
    }

    @Override
    public JSONObject toJSON() {
        throw new UnsupportedOperationException("metric persistence is not supported");
    }

    @Override
    public Object getJSONSerializedValue() {
        throw new UnsupportedOperationException("metric persistence is not supported");
    }
}
