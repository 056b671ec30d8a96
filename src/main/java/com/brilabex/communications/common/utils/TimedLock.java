package com.brilabex.communications.common.utils;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot signal: once signal() has been called, signaled() stays true.
 */
public class TimedLock {

	private final CountDownLatch _signal = new CountDownLatch(1);

	public void signal() {
		// Calls after the first have no effect; the count does not go below zero.
		_signal.countDown();
	}

	public boolean signaled() {
		return _signal.getCount() == 0;
	}
}
