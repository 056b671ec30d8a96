/*
 * Counts available permits at one cache key, with no bounds applied. Acquires and releases run
 * through update, under the entry's lock, and a missing entry counts as the initial number of
 * permits.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedPermits;

import javax.cache.Cache;

/**
 * Permits counted at one key. A missing entry counts as the initial number of permits.
 */
public class SharedPermitsImpl extends AbstractSharedValue<String, Integer> implements SharedPermits {
	private final int initialPermits;

	public SharedPermitsImpl(Cache<String, Integer> cache, String key, int initialPermits) {
		super(cache, key);
		this.initialPermits = initialPermits;
		// An existing count is kept, so a second wrapper on the same key does not refill the
		// permits.
		cache.putIfAbsent(key, initialPermits);
	}

	@Override
	public boolean acquire() {
		return acquire(1);
	}

	@Override
	public boolean acquire(int permits) {
		final int initial = initialPermits;
		return update(entry -> {
			int available = entry.exists() ? entry.getValue() : initial;
			// All or nothing: with 2 available, acquire(3) returns false and leaves 2.
			if (available < permits) {
				return false;
			}
			entry.setValue(available - permits);
			return true;
		});
	}

	@Override
	public int acquireUpTo(int maxPermits) {
		final int initial = initialPermits;
		return update(entry -> {
			int available = entry.exists() ? entry.getValue() : initial;
			// Example: with 3 available, acquireUpTo(5) takes 3 and leaves 0; a negative
			// maxPermits takes 0.
			int taken = Math.max(0, Math.min(available, maxPermits));
			entry.setValue(available - taken);
			return taken;
		});
	}

	@Override
	public void release() {
		release(1);
	}

	@Override
	public void release(int permits) {
		final int initial = initialPermits;
		update(entry -> {
			int available = entry.exists() ? entry.getValue() : initial;
			// No cap is applied: releasing more than was taken raises the count above the initial
			// number.
			entry.setValue(available + permits);
			return null;
		});
	}

	@Override
	public int getAvailablePermits() {
		Integer available = read();
		return available == null ? initialPermits : available;
	}

	@Override
	public void resetAvailable(int permits) {
		update(entry -> {
			entry.setValue(permits);
			return null;
		});
	}

	@Override
	public void dispose() {
		// Removes the entry outside update's lock; the next read sees the initial count again,
		// since a missing entry counts as initialPermits.
		cache.remove(key);
	}
}
