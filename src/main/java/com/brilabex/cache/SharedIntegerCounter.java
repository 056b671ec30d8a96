package com.brilabex.cache;

/**
 * An int counter shared through the cache provider. Its value never leaves the bounds it was
 * created with: changes that would cross a bound stop at that bound.
 */
public interface SharedIntegerCounter {
	int get();

	void set(int value);

	/**
	 * At the upper bound the value stays there and is returned unchanged.
	 */
	int incrementAndGet();

	int decrementAndGet();

	/**
	 * Sets the value to update if it currently equals expect.
	 *
	 * @return true if the value was changed
	 */
	boolean compareAndSet(int expect, int update);
}
