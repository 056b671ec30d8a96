package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

/**
 * Filter for a string matching a LIKE type filter. This type of filter allows for specification of wildcards as
 * well as attempting to match a large expression.
 */
public class IgniteLikeFilter implements IgniteFilter {
    private LikeFilter likeFilter;
    private String fieldName;
    

    /**
     * LikeFilter applies the wildcard syntax chosen by isSQLPattern, the case handling and the
     * inclusive or exclusive matching.
     */
    public IgniteLikeFilter(String fieldName, String expression, boolean isSQLPattern, boolean inclusive, boolean caseSensitive) {
    	this.fieldName = fieldName;
    	likeFilter = new LikeFilter(fieldName, expression, isSQLPattern, inclusive, caseSensitive);
    }

    @Override
    public boolean evaluate(Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults, 
            IPrimitiveType<?, ?> [] values) {
    	// A null expression is not rejected here or by the transformer; LikeFilter receives it as
    	// given.
    	return likeFilter.evaluateValue(IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
    }
}
