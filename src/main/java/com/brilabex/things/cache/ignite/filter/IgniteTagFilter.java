package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.TagFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

/**
 * Matches an entry by comparing the tags held in one field with a TagCollection.
 */
public class IgniteTagFilter implements IgniteFilter {
	private String fieldName;
	private TagFilter tagFilter = null;

	/**
	 * @param fieldName
	 *            Name of field to extract tags from for comparison
	 * @param tags
	 *            Tag collection to compare with
	 * @param inclusive
	 *            Indicates if the filter is to be inclusive
	 */
	public IgniteTagFilter(String fieldName, TagCollection tags, boolean inclusive) {
		this.fieldName = fieldName;
		tagFilter = new TagFilter(fieldName, tags, inclusive);
	}

	@Override
	public boolean evaluate(Map<String, Integer> fieldIndex,
			List<IPrimitiveType<?, ?>> defaults, IPrimitiveType<?, ?>[] values) {
	    // The resolved field value is handed to TagFilter unchanged.
	    return tagFilter.evaluateValue(IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
	}
}
