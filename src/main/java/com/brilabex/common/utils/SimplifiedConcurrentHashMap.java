package com.brilabex.common.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A simplified, thread safe HashMap. 
 * @param <T> The key type.
 * @param <V> The value type.
 */
public class SimplifiedConcurrentHashMap<T, V> extends ConcurrentHashMap<T, V> 
{
	/**  Creates a new instance of the <code>SimplifiedConcurrentHashMap</code> class and sets a default initial capacity (16), load factor (0.9), and concurrency level (1). */
	public SimplifiedConcurrentHashMap()
	{
		// These values set the initial sizing only; the map still grows past 16 entries.
		super(16, 0.90f, 1);
	}
}
