/*
 * Callback that takes four arguments and returns no result.
 */
package com.brilabex.utils;

public interface QuadConsumer<T, U, V, W> {
	
	void accept(T t, U u, V v, W w);	
}
