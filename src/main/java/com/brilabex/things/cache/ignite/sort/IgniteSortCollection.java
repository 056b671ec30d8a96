/*
 * Chains several sorts into one ordering. compare asks each sort in the collection's iteration
 * order and returns the first non-zero result, so earlier sorts take priority and later ones only
 * break ties. An empty collection, or one whose sorts all report equality, yields 0. Its own field
 * name, direction and case accessors return fixed values, and its setters do nothing.
 */
package com.brilabex.things.cache.ignite.sort;

import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class IgniteSortCollection implements IgniteSort {

	// region Fields

	private final Collection<IgniteSort> sorts;

	// endregion

	// region Constructors

	public IgniteSortCollection() {
		this.sorts = new ArrayList<>();
	}

	public IgniteSortCollection(final Collection<IgniteSort> sorts) {
		// The given collection is stored as is, so later changes to it change the ordering.
		this.sorts = sorts;
	}

	// endregion

	// region Getters / Setters

	@Override
	public String getFieldName() { return null; }

	@Override
	public boolean isAscending() { return false; }

	@Override
	public void setAscending(final boolean value) { }

	@Override
	public void setFieldName(final String value) { }

	@Override
	public boolean isCaseSensitive() {
		return true;
	}

	// endregion

	// region Compare

	@Override
	public int compare(final Map<String, Integer> fieldIndex, final List<IPrimitiveType<?, ?>> defaultValues, final String thingName1, final IPrimitiveType<?, ?>[] o1, final String thingName2, final IPrimitiveType<?, ?>[] o2) {
		for (IgniteSort sort : this.sorts) {
			final int result = sort.compare(fieldIndex, defaultValues, thingName1, o1, thingName2, o2);

			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

	// endregion
}
