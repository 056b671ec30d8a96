package com.brilabex.cache;

/**
 * A counting semaphore shared through the cache provider. Acquiring never blocks: it takes the
 * permits if enough are available and reports whether it did.
 */
public interface SharedPermits {
	/** Takes one permit if one is available. */
	boolean acquire();

	/** Takes the given number of permits if that many are available; takes none otherwise. */
	boolean acquire(int permits);

	/**
	 * Takes as many permits as are available, at most maxPermits.
	 *
	 * @return the number of permits taken
	 */
	int acquireUpTo(int maxPermits);

	void release();

	/**
	 * No upper limit: releases can raise the count above the initial number.
	 */
	void release(int permits);

	/**
	 * Counts the initial number if nothing is stored.
	 */
	int getAvailablePermits();

	/** Sets the number of available permits, whatever was taken before. */
	void resetAvailable(int permits);

	/** Removes the permits from the shared cache. */
	void dispose();
}
