package com.brilabex.system.clustering;

import org.apache.curator.RetryLoop;
import org.apache.curator.framework.CuratorFramework;

final class RetryLoopExecutor {

	/**
	 * Executes a curator-framework-style "RetryLoop" to execute the provided action without
	 * consuming any exception - up to permitted retries.
	 */
	public static final <T> T execute(CuratorFramework curatorFramework, Action<T> action) throws Exception {
		T result = null;
		
		RetryLoop retry = curatorFramework.getZookeeperClient().newRetryLoop();
		
		// The action repeats until markComplete. takeException rethrows once the error is not
		// retryable or the retry policy is exhausted, so an action may run more than once.
		while(retry.shouldContinue()) {
			try {
				result = action.execute();
				retry.markComplete();
			} catch(Exception ex) {
				retry.takeException(ex);
			}
		}
		
		return result;
	}
	
	private RetryLoopExecutor() {
		// Disallow
		throw new UnsupportedOperationException("Default construction is disallowed.");
	}
	
	/**
	 * Abstraction of the RetryLoop "action."
	 * @param <T> result type of the action
	 */
	static interface Action<T> {
		T execute() throws Exception;
	}
}
