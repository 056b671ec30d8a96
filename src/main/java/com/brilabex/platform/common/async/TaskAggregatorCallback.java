/*
 * Tallies a job's sub-tasks in atomic counters: the total, adjusted by incrementTasks and
 * decrementTasks, and the results reported by taskDone and taskInError. Each summarize() call
 * compares these counts to choose one of four states, logs it, and calls the matching post*Process
 * hook. When every task has finished, it first passes the shared logger to the optional
 * ISummaryCallback. AsyncExecutionHelper reports each task's result and then calls summarize, so
 * tasks should be counted before they start.
 */
package com.brilabex.platform.common.async;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the sub-tasks of a job as they succeed or fail, and logs the state of the job each time summarize() is
 * called. Subclasses may override the post*Process() hooks to act on that state.
 *
 */
public class TaskAggregatorCallback {

	private long _mainTaskId;
	private String _jobName;
	private AtomicInteger _totalSubTask = new AtomicInteger(0);
	private AtomicInteger _subTaskSuccesful = new AtomicInteger(0);
	private AtomicInteger _subTaskInError = new AtomicInteger(0);

	private ISummaryCallback _summaryCallback;

	public void setSummaryCallback(ISummaryCallback summaryCallback) {
		this._summaryCallback = summaryCallback;
	}

	public TaskAggregatorCallback(String jobName) {
		_jobName = jobName;
	}

	public TaskAggregatorCallback(long taskId, String jobName) {
		this(jobName);
		this._mainTaskId = taskId;
	}

	public void setTaskId(long taskId) {
		this._mainTaskId = taskId;
	}

	protected long getTaskId() {
		return _mainTaskId;
	}

	protected String getJobName() {
		return _jobName;
	}

	public void incrementTasks() {
		_totalSubTask.incrementAndGet();
	}

	public void decrementTasks() {
		_totalSubTask.decrementAndGet();
	}

	public void taskDone() {
		_subTaskSuccesful.incrementAndGet();
	}

	public void taskInError() {
		_subTaskInError.incrementAndGet();
	}

	/**
	 * Goes negative if more results arrive than tasks were counted; for example, a total of 3 with
	 * 2 done and 2 in error gives -1.
	 */
	public int getRemainingTasks() {
		return _totalSubTask.intValue() - (_subTaskSuccesful.intValue() + _subTaskInError.intValue());
	}

	/**
	 * With no tasks counted, 0 == 0 makes this true.
	 */
	public synchronized boolean allDone() {
		return _subTaskSuccesful.intValue() == _totalSubTask.intValue()
				|| (_subTaskSuccesful.intValue() + _subTaskInError.intValue()) == _totalSubTask.intValue();
	}

	public synchronized void summarize() {
		if (allDone() && _summaryCallback != null) {
			_summaryCallback.setTaskIdentifier("Task-" + String.valueOf(_mainTaskId));
			_summaryCallback.writeAggregateSummary(null, AsyncExecutionHelper._logger);
		}

		// The branch order matters: a total of 0 takes the success branch. With a total of 4, 2
		// done and 2 in error gives partial success, while 1 done and 2 in error is still in
		// progress.
		if (_subTaskSuccesful.intValue() == _totalSubTask.intValue()) {
			AsyncExecutionHelper._logger.info("Task-{} {} Task Done. Please check the logs for details.", _mainTaskId, _jobName);
			postSuccessProcess();
		}
		else if (_subTaskInError.intValue() == _totalSubTask.intValue()) {
			AsyncExecutionHelper._logger.warn("Task-{} {} Task Failed. Please check the logs for errors", _mainTaskId, _jobName);
			postAllTaskFailureProcess();
		}
		else if ((_subTaskSuccesful.intValue() + _subTaskInError.intValue()) == _totalSubTask.intValue()) {
			AsyncExecutionHelper._logger.warn("Task-{} {} Task Partially Successful. Please check the logs for errors", _mainTaskId, _jobName);
			postPartialSuccessProcess();
		}
		else {
			AsyncExecutionHelper._logger.info("Task-{} {} Task In-progress.", _mainTaskId, _jobName);
			postInProgressProcess();
		}
	}

	protected void postInProgressProcess() {
	}

	protected void postPartialSuccessProcess() {
	}

	protected void postAllTaskFailureProcess() {
	}

	protected void postSuccessProcess() {
	}
}
