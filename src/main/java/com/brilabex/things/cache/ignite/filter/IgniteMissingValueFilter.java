package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.data.filters.MissingValueFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

/**
 * Filter for a value missing (null).
 * 
 */
public class IgniteMissingValueFilter implements IgniteFilter {
	/**
	 * Both fields are final, so a built filter can never be pointed at another field or have its
	 * inclusive flag flipped.
	 */
	private final String fieldName;
	private final MissingValueFilter missingValueFilter;

	/**
	 * Constructs a new missing value filter using the name of the field to
	 * check and whether or not to include doing so.
	 * 
	 * @param fieldName
	 *            Field name to check for missing value
	 * @param inclusive
	 *            Whether a missing value should be included
	 */
	public IgniteMissingValueFilter(String fieldName, boolean inclusive) {
		this.fieldName = fieldName;
		missingValueFilter = new MissingValueFilter(fieldName, inclusive);
	}

	@Override
	public boolean evaluate(Map<String, Integer> fieldIndex,
			List<IPrimitiveType<?, ?>> defaults, IPrimitiveType<?, ?>[] values) {
		// Only the value IgniteHelper resolves is tested. Whether a field absent from fieldIndex
		// counts as missing therefore depends on that lookup.
		return missingValueFilter.evaluateValue(IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
	}
}
