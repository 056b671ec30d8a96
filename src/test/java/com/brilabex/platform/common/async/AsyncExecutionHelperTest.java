package com.brilabex.platform.common.async;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A task whose post-processing fails is counted once, as in error, so its job ends. */
public class AsyncExecutionHelperTest {

	@Test
	public void taskFailingInPostProcessingIsCountedOnce() {
		TaskAggregatorCallback job = new TaskAggregatorCallback("Export");
		job.incrementTasks();
		AsyncExecutionHelper task = new AsyncExecutionHelper(null, "Export", 1) {
			@Override
			public void doTask() {
			}

			@Override
			protected void postProcessing() {
				throw new IllegalStateException("post-processing failed");
			}

			@Override
			public void run() {
				internalDoTask();
			}
		};
		task.setLoggingCallback(job);
		task.run();
		assertEquals(0, job.getRemainingTasks());
	}
}
