package com.brilabex.common.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utility class for checking collections and maps for emptiness
 */
public final class CollectionUtilities
{
	/**
	 * Prevent construction of the object
	 */
	private CollectionUtilities()
	{
	}
	
	/**
	 * Helper method to check for a non-empty collection.
	 *
	 * @param collection
	 * @return  TRUE if the collection exists (is non-null) and has one or more elements in it.
	 */
	public static boolean isNonEmpty(Collection collection)
	{
		// Null and empty both give false. The raw type accepts any element type.
		return (collection != null && collection.size() > 0);
	}

	/**
	 * Helper method to check for an empty collection.
	 *
	 * @param collection
	 * @return  TRUE if the collection doesn't exist (is null) and/or has no elements in it.
	 */
	public static boolean isEmpty(Collection collection)
	{
		// A null collection counts as empty.
		return !isNonEmpty(collection);
	}
	
	/**
	 * Helper method to check for a non-empty Map. 
	 *
	 * @param collection
	 * @return  TRUE if the map exists (is non-null) and has one or more elements in it.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isNonEmpty(Map collection)
	{
		// Same rule as for collections: null or size zero gives false.
		return (collection != null && collection.size() > 0);
	}
	
	/**
	 * Helper method to check for an empty Map.
	 *
	 * @param collection
	 * @return  TRUE if the map doesn't exist (is null) and/or has no elements in it.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isEmpty(Map collection)
	{
		// A null map counts as empty.
		return !isNonEmpty(collection);
	}

	/**
	 * Compares two lists of strings. Two nulls are equal; a null and a non-null are not.
	 *
	 * @param ignoreOrder TRUE to compare them as multisets (same elements, any order).
	 */
	public static boolean isEqual(List<String> first, List<String> second, boolean ignoreOrder)
	{
		if (first == null || second == null)
			return (first == second);
		if (first.size() != second.size())
			return false;
		if (!ignoreOrder)
			return first.equals(second);
		String[] sortedFirst = first.toArray(new String[0]);
		String[] sortedSecond = second.toArray(new String[0]);
		Arrays.sort(sortedFirst, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
		Arrays.sort(sortedSecond, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
		return Arrays.equals(sortedFirst, sortedSecond);
	}

	/**
	 * Compares two arrays of strings, as {@link #isEqual(List, List, boolean)}.
	 */
	public static boolean isEqual(String[] first, String[] second, boolean ignoreOrder)
	{
		if (first == null || second == null)
			return (first == second);
		return isEqual(Arrays.asList(first), Arrays.asList(second), ignoreOrder);
	}
}
