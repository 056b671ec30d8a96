package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

/**
 * Filter for checking if a value falls within a certain range, specified by
 * type, and provided value.
 * 
 */
public class IgniteRangeFilter implements IgniteFilter {
	private String fieldName;
	private RangeFilter rangeFilter = null;

	/**
	 * Creates a new range filter using the specified type and value.
	 * 
	 * @param fieldName
	 *            Field name used to extract value.
	 * @param type
	 *            Type of range filter to perform.
	 * @param value
	 *            Value to compare and filter with
	 * @param caseSensitive
	 *            Indicates if the match should be case sensitive. Only applies
	 *            when comparing two strings.
	 */
	public IgniteRangeFilter(String fieldName, RangeFilter.Type type,
			Object value, boolean caseSensitive) {
		this.fieldName = fieldName;
		// RangeFilter decides which comparison the type stands for; nothing here checks that the
		// value suits that type.
		rangeFilter = new RangeFilter(fieldName, type, value, caseSensitive);
	}

	@Override
	public boolean evaluate(Map<String, Integer> fieldIndex,
			List<IPrimitiveType<?, ?>> defaults, IPrimitiveType<?, ?>[] values) {
	    // Each evaluation looks the value up again by fieldName. The filter keeps no per-entry
	    // state, so one instance can test many entries.
	    return rangeFilter.evaluateValue(IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
	}
}
