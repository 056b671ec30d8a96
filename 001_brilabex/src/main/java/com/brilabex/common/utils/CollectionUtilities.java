package com.brilabex.common.utils;

import java.util.Collection;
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
}
