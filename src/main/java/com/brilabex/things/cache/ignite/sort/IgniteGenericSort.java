/*
 * Orders two cached rows by one configured field, ascending or descending, with or without case
 * sensitivity. The field "name" compares the thing names passed with the rows. Any other field is
 * read from each row's value array through IgniteHelper.getValue, using the field index and
 * defaults, and then compared by value. String-like base types compare as strings; other types use
 * the primitive's own compareTo, and if that throws, the values are compared as numbers or as
 * strings.
 */
package com.brilabex.things.cache.ignite.sort;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

public final class IgniteGenericSort implements IgniteSort {

	public static final boolean ASCENDING = true;
	public static final boolean DESCENDING = false;

	// region Fields

	private final boolean caseSensitive;
	/**
	 * Can be changed through setFieldName; compare calls equals on it, so it must be non-null by
	 * the time rows are compared.
	 */
	private String fieldName;
	private boolean ascending;

	// endregion

	// region Constructors

	public IgniteGenericSort(final String fieldName, final boolean ascending) {
		this(fieldName, ascending, true);
	}

	public IgniteGenericSort(final String fieldName, final boolean ascending, final boolean caseSensitive) {
		this.fieldName = fieldName;
		this.ascending = ascending;
		this.caseSensitive = caseSensitive;
	}

	public IgniteGenericSort() {
		// Leaves the field name null, ascending and case-sensitive, so setFieldName has to be
		// called before compare.
		this(null, true, true);
	}

	// endregion

	// region Getters / Setters

	@Override
	public String getFieldName() { return this.fieldName; }

	@Override
	public void setFieldName(final String value) { this.fieldName = value; }

	@Override
	public boolean isAscending() { return this.ascending; }

	@Override
	public void setAscending(final boolean value) { this.ascending = value; }

	@Override
	public boolean isCaseSensitive() { return this.caseSensitive; }

	// endregion

	// region Compare

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(final Map<String, Integer> fieldIndex, final List<IPrimitiveType<?, ?>> defaults, final String thingName1, final IPrimitiveType<?, ?>[] o1, final String thingName2, final IPrimitiveType<?, ?>[] o2) {
		// The thing names alone decide this case, and both must be non-null because they go
		// straight to compareNonNullStrings.
		if (this.fieldName.equals("name")) {
			final int nameResult = compareNonNullStrings(thingName1, thingName2, this.caseSensitive);
			return this.ascending ? nameResult : -nameResult;
		}

		IPrimitiveType<?, ?> prim1 = IgniteHelper.getValue(this.fieldName, fieldIndex, defaults, o1);
		IPrimitiveType<?, ?> prim2 = IgniteHelper.getValue(this.fieldName, fieldIndex, defaults, o2);

		return compare(prim1, prim2);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int compare(final IPrimitiveType<?, ?> prim1, final IPrimitiveType<?, ?> prim2) {
		// Null Checks
		final Object v1 = prim1 == null ? null : prim1.getValue();
		final Object v2 = prim2 == null ? null : prim2.getValue();

		if (v1 == null) {
			// Nulls are settled here and returned before the direction is applied at the end.
			// Ascending puts a null first (null vs 5 gives -1) and descending puts it last (gives
			// 1); two nulls are equal.
			return v2 == null ? 0 : (this.ascending ? -1 : 1);
		} else if (v2 == null) {
			return this.ascending ? 1 : -1;
		}

		int compareResult;

		// Do string-based compare for string-like types so the case sensitivity setting is honoured
		if (useStringComparisonForType(prim1.getBaseType().toString())) {
			// Only the first value's base type picks this path; both sides are then compared
			// through getStringValue so the case setting applies.
			compareResult = compareNonNullStrings(prim1.getStringValue(), prim2.getStringValue(), this.caseSensitive);
		} else {
			// Try to do compare using primitive compare, fallback to special cases if compare attempt fails.
			try {
				compareResult = ((IPrimitiveType) prim1).compareTo(prim2.getValue());
			} catch(Exception e) {
				// If both values are numbers, try to compare as numbers instead of strings
				Class<?> value1Type , value2Type;
				// Reached only when compareTo throws. A Double on either side selects double
				// comparison, so Integer 5 vs Double 2.5 gives 1; any other pair of Numbers goes
				// through longValue, so Integer 5 vs Long 7 gives -1.
				if (Number.class.isAssignableFrom(value1Type = v1.getClass()) && Number.class.isAssignableFrom(value2Type = v2.getClass())) {
					compareResult = (value1Type == Double.class || value2Type == Double.class) ?
							compareAsDoubles((Number) v1, (Number) v2) :
							compareAsLongs((Number) v1, (Number) v2);
				} else {
					// Fall back to string-based comparison
					compareResult = compareNonNullStrings(prim1.getStringValue(), prim2.getStringValue(), this.caseSensitive);
				}
			}
		}

		return this.ascending ? compareResult : -compareResult;
	}

	// endregion

	// region Sort Helper Methods

	private static boolean useStringComparisonForType(final String baseType) {
		switch (baseType) {
			case "GUID":
			case "JSON":
			case "PASSWORD":
			case "STRING":
			case "XML":
				return true;

			default:
				return false;
		}
	}

	private static int compareNonNullStrings(final String string1, final String string2, final boolean isCaseSensitive) {
		return isCaseSensitive ? string1.compareTo(string2) : string1.compareToIgnoreCase(string2);
	}

	private static int compareAsDoubles(final Number number1, final Number number2) {
		return Double.compare(number1.doubleValue(), number2.doubleValue());
	}

	private static int compareAsLongs(final Number number1, final Number number2) {
		return Long.compare(number1.longValue(), number2.longValue());
	}

	// endregion
}
