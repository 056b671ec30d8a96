package com.brilabex.cache;

/**
 * A long counter shared through the cache provider. Its value never leaves the bounds it was
 * created with: changes that would cross a bound stop at that bound.
 */
public interface SharedLongCounter {
	long get();

	void set(long value);

	/**
	 * At the upper bound, returns the bound instead of overflowing.
	 */
	long incrementAndGet();
}
