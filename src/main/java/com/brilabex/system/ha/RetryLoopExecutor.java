/*
 * Runs an action inside the client's Curator retry loop, repeating it until it succeeds or the
 * loop gives up, and returns the result of the successful run.
 */
package com.brilabex.system.ha;

import org.apache.curator.RetryLoop;
import org.apache.curator.framework.CuratorFramework;

final class RetryLoopExecutor {
	interface Action<T> {
		public T execute() throws Exception;
	}

	public static final <T> T execute(CuratorFramework curatorFramework, Action<T> action) throws Exception {
		T t = null;

		RetryLoop retryLoop = curatorFramework.getZookeeperClient().newRetryLoop();
		while (retryLoop.shouldContinue()) {
			try {
				t = action.execute();
				retryLoop.markComplete();
			} catch (Exception ex) {
				// takeException rethrows when the error is not retryable or the retries are spent,
				// which ends execute with that exception.
				retryLoop.takeException(ex);
			}
		}

		return t;
	}

	private RetryLoopExecutor() {
		throw new UnsupportedOperationException("Default construction is disallowed.");
	}
}
