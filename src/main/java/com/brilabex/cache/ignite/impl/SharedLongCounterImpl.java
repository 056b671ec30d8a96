/*
 * Keeps a bounded long counter at one cache key. set and incrementAndGet run through update, under
 * the entry's lock; a missing entry reads as the bounded initial value.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedLongCounter;

import javax.cache.Cache;

/**
 * A long counter stored at one key. A missing entry counts as the initial value.
 */
public class SharedLongCounterImpl extends AbstractSharedValue<String, Long> implements SharedLongCounter {
	private final long initialValue;
	private final long minValue;
	private final long maxValue;

	public SharedLongCounterImpl(Cache<String, Long> cache, String key, long initialValue, long minValue, long maxValue) {
		super(cache, key);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.initialValue = bound(initialValue, minValue, maxValue);
		// An existing value is kept, so a second wrapper on the same key does not reset the
		// counter.
		cache.putIfAbsent(key, this.initialValue);
	}

	private static long bound(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	@Override
	public long get() {
		Long value = read();
		return value == null ? initialValue : value;
	}

	@Override
	public void set(long value) {
		// Example: with bounds 0 and 100, set(-5) stores 0.
		final long bounded = bound(value, minValue, maxValue);
		update(entry -> {
			entry.setValue(bounded);
			return bounded;
		});
	}

	@Override
	public long incrementAndGet() {
		// Locals keep this out of the serializable lambda.
		final long initial = initialValue, max = maxValue;
		return update(entry -> {
			long current = entry.exists() ? entry.getValue() : initial;
			// stops at the upper bound instead of overflowing
			long next = current >= max ? max : current + 1;
			entry.setValue(next);
			return next;
		});
	}
}
