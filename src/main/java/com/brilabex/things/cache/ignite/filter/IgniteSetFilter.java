package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.data.filters.SetFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Filter that compares a value with a set of values. This set filter can be
 * specified as inclusive/exclusive, to include or exclude the values specified.
 * 
 */
public class IgniteSetFilter implements IgniteFilter {
	/**
	 * Used only to pull the entry's value; the items to compare against live in setFilter.
	 */
	private String fieldName;
	private SetFilter setFilter = null;

	/**
	 * Constructor creates a new set filter using the provided set of items to
	 * check. The filter can be inclusive or exclusive indicating whether checks
	 * include or exclude the items in the set.
	 * 
	 * @param fieldName
	 *            Field name used to extract value
	 * @param items
	 *            Items to comprise the set for comparison
	 * @param inclusive
	 *            Indicates whether this set filter is inclusive or exclusive
	 * @param caseSensitive
	 *            Indicates if the match should be case sensitive. Only applies
	 *            when comparing two strings.
	 */
	public IgniteSetFilter(String fieldName, Collection<?> items,
			boolean inclusive, boolean caseSensitive) {
		this.fieldName = fieldName;
		// Raw cast so a Collection of any element type fits SetFilter's constructor. The cast is
		// unchecked, so element types are not verified at this point.
		setFilter = new SetFilter(fieldName, (Collection) items, inclusive, caseSensitive);
	}

	@Override
	public boolean evaluate(Map<String, Integer> fieldIndex,
			List<IPrimitiveType<?, ?>> defaults, IPrimitiveType<?, ?>[] values) {
		// Membership, case handling and the inclusive or exclusive choice are all decided by
		// SetFilter against the resolved value.
		return setFilter.evaluateValue(IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
	}

}
