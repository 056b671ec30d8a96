package com.brilabex.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Helpers for stopping executor services.
 */
public final class ExecutorServiceUtilities
{
	/** How long running tasks may take to finish after the shutdown request. */
	private static final long GRACEFUL_WAIT_SECONDS = 5;

	/** How long interrupted tasks may take to stop after a forced shutdown. */
	private static final long FORCED_WAIT_SECONDS = 5;

	/**
	 * Prevent construction of the object
	 */
	private ExecutorServiceUtilities()
	{
	}

	/**
	 * Shuts an executor down: no new tasks are taken and running ones get a few seconds to finish.
	 * If they don't, queued tasks are dropped and running ones are interrupted (shutdownNow), and
	 * they get a few more seconds to stop. An interrupt of the calling thread forces the shutdown
	 * at once and is kept set on the thread.
	 *
	 * @param executor The executor to stop (null is allowed: nothing to do).
	 * @return What happened, for logging.
	 */
	public static ShutdownResult attemptShutdown(ExecutorService executor)
	{
		// A null executor reports as terminated and not forced, so it logs as a clean stop.
		if (executor == null)
			return new ShutdownResult(true, false, Collections.emptyList());

		// New tasks are refused before the wait, so the wait covers only work already taken.
		executor.shutdown();
		try
		{
			if (executor.awaitTermination(GRACEFUL_WAIT_SECONDS, TimeUnit.SECONDS))
				return new ShutdownResult(true, false, Collections.emptyList());
			// Returns the queued tasks that never started; running ones are only interrupted and
			// may ignore it.
			List<Runnable> dropped = executor.shutdownNow();
			boolean terminated = executor.awaitTermination(FORCED_WAIT_SECONDS, TimeUnit.SECONDS);
			return new ShutdownResult(terminated, true, dropped);
		}
		catch (InterruptedException e)
		{
			List<Runnable> dropped = executor.shutdownNow();
			// Catching the exception cleared the thread's interrupt flag; setting it again lets
			// callers see it.
			Thread.currentThread().interrupt();
			// Checked without waiting, so tasks still reacting to the interrupt make this false.
			return new ShutdownResult(executor.isTerminated(), true, dropped);
		}
	}

	/**
	 * The outcome of {@link ExecutorServiceUtilities#attemptShutdown(ExecutorService)}.
	 */
	public static final class ShutdownResult
	{
		private final boolean _terminated;
		private final boolean _forced;
		private final List<Runnable> _droppedTasks;

		private ShutdownResult(boolean terminated, boolean forced, List<Runnable> droppedTasks)
		{
			_terminated = terminated;
			_forced = forced;
			_droppedTasks = droppedTasks;
		}

		/**
		 * Logs the outcome: debug for a clean stop, warn for a forced one (with the number of
		 * queued tasks dropped), error if the executor has still not terminated.
		 *
		 * @param logger The logger to write to.
		 * @param name The name of the executor, used in the messages.
		 */
		public void logDefaultMessages(Logger logger, String name)
		{
			// Checked first, so a stop that was both forced and unfinished logs as an error.
			if (!_terminated)
				logger.error("Executor [{}] did not terminate after a forced shutdown; {} queued task(s) were dropped", name, _droppedTasks.size());
			else if (_forced)
				logger.warn("Executor [{}] did not stop in time and was shut down forcibly; {} queued task(s) were dropped", name, _droppedTasks.size());
			else
				logger.debug("Executor [{}] shut down", name);
		}
	}
}
