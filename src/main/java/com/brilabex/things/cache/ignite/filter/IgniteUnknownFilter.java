/*
 * Adapts a general filter to cache entries by rebuilding a name-to-value collection from the field
 * index and handing it to that filter's evaluateFilter.
 */
package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

public class IgniteUnknownFilter implements IgniteFilter {
    private final IFilter filter;

    public IgniteUnknownFilter(IFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean evaluate(Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults,
            IPrimitiveType<?, ?>[] values) {
        // Sized to the number of mapped fields; each value comes from IgniteHelper.getValue, so
        // the wrapped filter sees every indexed field by name.
        ValueCollection valueCollection = new ValueCollection(fieldIndex.keySet().size());

        for (String fieldName : fieldIndex.keySet()) {
            valueCollection.put(fieldName, IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
        }

        return filter.evaluateFilter(valueCollection);
    }

}
