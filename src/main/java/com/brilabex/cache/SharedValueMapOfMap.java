package com.brilabex.cache;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A two-level map of string lists (outer key, inner key, values) kept as one value in a shared
 * cache. Every change is applied atomically on the cached map. Returned maps and lists are
 * copies.
 *
 * @param <M> the inner map type
 */
public interface SharedValueMapOfMap<M extends Map<String, List<String>>> {
	/**
	 * The result is a copy, so changes to it are not stored; use add and remove.
	 */
	M get(String outerKey);

	List<String> get(String outerKey, String innerKey);

	/** Returns the inner map of the key, storing the one built by the function if there is none. */
	M computeIfAbsent(String outerKey, Function<String, M> mappingFunction);

	/** Appends the value to the list under both keys, creating the inner map and list as needed. */
	void add(String outerKey, String innerKey, String value);

	/**
	 * The outer key is gone afterwards, unlike after the value removal, which keeps outer keys.
	 */
	void remove(String outerKey);

	void remove(String outerKey, String innerKey);

	/**
	 * Removes the value from the list under both keys. A null key matches every key at its level.
	 * Inner keys whose list becomes empty are dropped; outer keys stay.
	 */
	void remove(String outerKey, String innerKey, String value);

	/**
	 * Removes the outer key if its inner map is empty.
	 *
	 * @return true if the key was removed
	 */
	boolean removeIfEmpty(String outerKey);

	/** A copy of the whole map. */
	Map<String, M> toMap();
}
