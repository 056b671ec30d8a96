/*
 * Contract for ordering cached rows: a sort exposes its field name, direction and case setting,
 * and compare orders two rows given the field-to-index map, default values, both thing names and
 * both value arrays.
 */
package com.brilabex.things.cache.ignite.sort;

import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

public interface IgniteSort {

	// region Getters / Setters

	String getFieldName();

	void setFieldName(final String value);

	boolean isAscending();

	void setAscending(final boolean value);

	boolean isCaseSensitive();

	// endregion

	// region Compare

	int compare(final Map<String, Integer> fieldIndex, final List<IPrimitiveType<?, ?>> defaults, final String thingName1, final IPrimitiveType<?, ?>[] o1, final String thingName2, final IPrimitiveType<?, ?>[] o2);

	// endregion
}
