/*
 * Combines child filters with logical AND, evaluating each against the same field map, defaults
 * and values in list order and stopping at the first rejection.
 */
package com.brilabex.things.cache.ignite.filter;

import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IgniteAndFilter implements IgniteFilter {
    private List<IgniteFilter> filters = new ArrayList<>();

    public IgniteAndFilter(List<IgniteFilter> filters) {
        this.filters = filters;
    }

    @Override
    public boolean evaluate(Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults,
            IPrimitiveType<?, ?>[] values) {
        boolean result = true;
        int index = 0;
        // The loop exits once result turns false, so later filters are skipped; an empty list
        // yields true.
        while (result && index < filters.size()) {
            IgniteFilter filter = filters.get(index++);
            result = result && filter.evaluate(fieldIndex, defaults, values);
        }
        return result;
    }

}
