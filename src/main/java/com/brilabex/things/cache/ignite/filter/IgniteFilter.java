/*
 * Contract every filter here implements: evaluate takes a field-name index map, defaults and a
 * values array, and returns whether they match.
 */
package com.brilabex.things.cache.ignite.filter;

import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

public interface IgniteFilter {
    public boolean evaluate (Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults,
            IPrimitiveType<?, ?>[] values);
}
