/*
 * Keeps a bounded int counter at one cache key. Each change runs through update, under the entry's
 * lock, and every new value is clamped into the min and max bounds. A missing entry reads as the
 * bounded initial value.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.SharedIntegerCounter;

import javax.cache.Cache;

/**
 * An int counter stored at one key. A missing entry counts as the initial value.
 */
public class SharedIntegerCounterImpl extends AbstractSharedValue<String, Integer> implements SharedIntegerCounter {
	private final int initialValue;
	private final int minValue;
	private final int maxValue;

	public SharedIntegerCounterImpl(Cache<String, Integer> cache, String key, int initialValue, int minValue, int maxValue) {
		super(cache, key);
		this.minValue = minValue;
		this.maxValue = maxValue;
		// Example: an initial value of 20 with bounds 0 and 10 is stored as 10.
		this.initialValue = bound(initialValue, minValue, maxValue);
		// putIfAbsent leaves an existing value alone, so a second wrapper on the same key does not
		// reset the counter.
		cache.putIfAbsent(key, this.initialValue);
	}

	/**
	 * Takes a long so that current + delta is clamped before it can wrap; Integer.MAX_VALUE + 1
	 * stays at max.
	 */
	private static int bound(long value, int min, int max) {
		return (int) Math.max(min, Math.min(max, value));
	}

	@Override
	public int get() {
		Integer value = read();
		return value == null ? initialValue : value;
	}

	@Override
	public void set(int value) {
		final int next = bound(value, minValue, maxValue);
		update(entry -> {
			entry.setValue(next);
			return next;
		});
	}

	@Override
	public int incrementAndGet() {
		return add(1);
	}

	@Override
	public int decrementAndGet() {
		return add(-1);
	}

	private int add(int delta) {
		// Copying the fields into locals lets the serializable lambda capture plain ints rather
		// than this.
		final int initial = initialValue, min = minValue, max = maxValue;
		return update(entry -> {
			long current = entry.exists() ? entry.getValue() : initial;
			int next = bound(current + delta, min, max);
			entry.setValue(next);
			return next;
		});
	}

	@Override
	public boolean compareAndSet(int expect, int update) {
		final int initial = initialValue, next = bound(update, minValue, maxValue);
		return update(entry -> {
			// A missing entry is compared as the initial value, so compareAndSet(initial, x)
			// succeeds on it.
			int current = entry.exists() ? entry.getValue() : initial;
			if (current != expect) {
				return false;
			}
			entry.setValue(next);
			return true;
		});
	}
}
