/*
 * A filter that accepts every entry: evaluate ignores the field map, defaults and values and
 * always returns true.
 */
package com.brilabex.things.cache.ignite.filter;

import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

public class IgniteAlwaysTrueFilter implements IgniteFilter {
    @Override
    public boolean evaluate(Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults,
            IPrimitiveType<?, ?>[] values) {
        return true;
    }
}
