package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

/**
 * Filter for determining if a value falls between a certain range. Range is
 * specified by a start and end value.
 * 
 */
public class IgniteBetweenFilter implements IgniteFilter {
	/**
	 * Kept alongside the wrapped filter because the entry's value is looked up by this name on
	 * every evaluation.
	 */
	private String fieldName;
	private BetweenFilter betweenFilter = null;
	
    /**
     * Constructs a new between filter using the specified field name with values
     * between the values "from" and "to" specified.
     * 
     * @param fieldName
     *            Field name used to grab values
     * @param from
     *            The starting value of the range
     * @param to
     *            The ending value of the range
     * @param inclusive
     *            Indicates if the filter is to be inclusive
     */
	public IgniteBetweenFilter(String fieldName, Object from, Object to, boolean inclusive) {
		this.fieldName = fieldName;
		// The range comparison, including how inclusive treats the end points, is left to
		// BetweenFilter.
		betweenFilter = new BetweenFilter(fieldName, from, to, inclusive);
	}
	
    @Override
    public boolean evaluate(Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults, 
            IPrimitiveType<?, ?> [] values) {
    	// The value is resolved through IgniteHelper from the index, defaults and values before
    	// BetweenFilter compares it.
    	return betweenFilter.evaluateValue(IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
	}
}
