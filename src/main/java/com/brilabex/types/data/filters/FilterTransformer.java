package com.brilabex.types.data.filters;

import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Location;

import java.util.List;
import java.util.Set;

/**
 * Visitor that turns a filter tree into another form. Each filter calls the method for its kind;
 * a collection first transforms its members and passes on the results in order.
 */
public interface FilterTransformer<T>
{
	/**
	 * The list holds one result per member, in member order. OrFilterCollection calls alwaysTrue
	 * instead of or when it has no members.
	 */
	T and(List<T> filters);

	T or(List<T> filters);

	/**
	 * type is never null here, because RangeFilter sends a code outside Type to unknown.
	 */
	T range(String fieldName, RangeFilter.Type type, Object value, boolean caseSensitive);

	T between(String fieldName, Object from, Object to, boolean inclusive);

	T like(String fieldName, String expression, boolean isSQLPattern, boolean inclusive, boolean caseSensitive);

	T missingValue(String fieldName, boolean inclusive);

	T near(String fieldName, Location anchorLocation, double distance, String units, boolean inclusive);

	/**
	 * SetFilter passes its items with duplicates removed, keeping first-seen order.
	 */
	T set(String fieldName, Set<Object> matchItems, boolean inclusive, boolean caseSensitive);

	T tag(String fieldName, TagCollection tags, boolean inclusive);

	/**
	 * For a filter that keeps every row, such as an empty collection.
	 */
	T alwaysTrue();

	/**
	 * For a filter the transformer has no method for.
	 */
	T unknown(IFilter filter);
}
