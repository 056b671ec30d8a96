package com.brilabex.common.utils;

/**
 * Thread helpers for diagnostics.
 */
public final class ThreadPoolUtilities
{
	/**
	 * Prevent construction of the object
	 */
	private ThreadPoolUtilities()
	{
	}

	/**
	 * @return the call stack of the current thread (without this method), one frame a line, for
	 * logging.
	 */
	public static String getCurrentThreadCallStack()
	{
		// The header names the thread that called this method, since getStackTrace is taken on the
		// current thread.
		Thread thread = Thread.currentThread();
		// A VM may leave out frames or return an empty array. The loop below then adds nothing,
		// and only the header line is returned.
		StackTraceElement[] frames = thread.getStackTrace();
		StringBuilder sb = new StringBuilder("Call stack of thread [").append(thread.getName()).append("]:");
		// frame 0 is Thread.getStackTrace, frame 1 is this method
		for (int i = 2; i < frames.length; i++)
			sb.append(System.lineSeparator()).append("\tat ").append(frames[i]);
		return sb.toString();
	}
}
