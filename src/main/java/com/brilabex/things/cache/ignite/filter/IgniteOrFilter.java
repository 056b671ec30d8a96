/*
 * Combines child filters with logical OR, evaluating them in list order against the same field
 * map, defaults and values.
 */
package com.brilabex.things.cache.ignite.filter;

import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IgniteOrFilter implements IgniteFilter {
    private List<IgniteFilter> filters = new ArrayList<>();

    public IgniteOrFilter(List<IgniteFilter> filters) {
        this.filters = filters;
    }

    @Override
    public boolean evaluate(Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults,
            IPrimitiveType<?, ?>[] values) {
        boolean result = false;
        // Returns on the first match and skips the rest; an empty list, or no match, yields false.
        for (IgniteFilter filter : filters) {
            if (filter.evaluate(fieldIndex, defaults, values)) {
                return true;
            }
        }
        return result;
    }

}
