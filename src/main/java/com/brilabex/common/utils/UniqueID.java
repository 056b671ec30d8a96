package com.brilabex.common.utils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Source of identifiers: per-instance counters (e.g. for thread names), one process-wide counter
 * (request ids) and random GUIDs.
 */
public final class UniqueID
{
	/**
	 * This one instance backs globalCounter(), so every caller in the class loader draws from the
	 * same sequence.
	 */
	private static final UniqueID GLOBAL = new UniqueID();

	/**
	 * Starts at 0, so the first counter() call returns 1.
	 */
	private final AtomicInteger _counter = new AtomicInteger(0);

	/**
	 * @return the next value of this counter: 1, 2, 3... After Integer.MAX_VALUE it starts over
	 * at 1, so the values stay positive.
	 */
	public int counter()
	{
		// updateAndGet applies the wrap check and the increment as one atomic step and retries
		// under contention, so concurrent callers get distinct values until the counter wraps.
		return _counter.updateAndGet(value -> (value == Integer.MAX_VALUE) ? 1 : value + 1);
	}

	/**
	 * @return the next value of the process-wide counter (see {@link #counter()}).
	 */
	public static int globalCounter()
	{
		return GLOBAL.counter();
	}

	/**
	 * @return a new random GUID in its canonical text form.
	 */
	public static String generateGUID()
	{
		return UUID.randomUUID().toString();
	}
}
