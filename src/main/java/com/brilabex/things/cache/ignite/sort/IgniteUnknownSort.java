/*
 * Adapts an ISort, which compares ValueCollections, to the IgniteSort contract over value arrays,
 * forwarding all accessors to the wrapped sort. Each compare builds one ValueCollection per row
 * holding every field named in the field index. Each value is fetched through
 * IgniteHelper.getValue with the defaults, and the pair goes to the wrapped sort. The thing names
 * are not passed on.
 */
package com.brilabex.things.cache.ignite.sort;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

public class IgniteUnknownSort implements IgniteSort {

	// region Fields

	private final ISort sort;

	// endregion

	// region Constructors

	public IgniteUnknownSort(final ISort sort) {
		this.sort = sort;
	}

	// endregion

	// region Getters / Setters

	@Override
	public String getFieldName() {
		return this.sort.getFieldName();
	}

	@Override
	public void setFieldName(final String value) {
		this.sort.setFieldName(value);
	}

	@Override
	public boolean isAscending() {
		return this.sort.isAscending();
	}

	@Override
	public void setAscending(final boolean value) {
		this.sort.setAscending(value);
	}

	@Override
	public boolean isCaseSensitive() {
		return this.sort.isCaseSensitive();
	}

	// endregion

	// region Compare

	@Override
	public int compare(final Map<String, Integer> fieldIndex, final List<IPrimitiveType<?, ?>> defaults, final String thingName1, final IPrimitiveType<?, ?>[] o1, final String thingName2, final IPrimitiveType<?, ?>[] o2) {
		// Build the value collection objects to pass to the sort.
		ValueCollection valueCollection1 = new ValueCollection(fieldIndex.keySet().size());
		// Both collections are rebuilt on every comparison, so the work per call grows with the
		// number of indexed fields.
		for (String fieldName : fieldIndex.keySet()) {
			valueCollection1.put(fieldName, IgniteHelper.getValue(fieldName, fieldIndex, defaults, o1));
		}

		ValueCollection valueCollection2 = new ValueCollection(fieldIndex.keySet().size());
		for (String fieldName : fieldIndex.keySet()) {
			valueCollection2.put(fieldName, IgniteHelper.getValue(fieldName, fieldIndex, defaults, o2));
		}

		return this.sort.compare(valueCollection1, valueCollection2);
	}

	// endregion
}
