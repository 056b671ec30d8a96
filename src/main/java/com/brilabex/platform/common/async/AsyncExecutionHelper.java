package com.brilabex.platform.common.async;

import ch.qos.logback.classic.Level;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.Callable;

import org.slf4j.Logger;

/**
 * Base class for tasks run by the async framework. Subclasses implement doTask(). internalDoTaskInTransaction() runs
 * it within a transaction (calling failure() on error) and internalDoTask() runs it without one; both run under the
 * given security context and report the outcome to an optional TaskAggregatorCallback, so that an error in one task
 * does not impact the execution of another.
 *
 */
public abstract class AsyncExecutionHelper implements Runnable, Callable {

	/**
	 * Static and shared by all tasks; TaskAggregatorCallback also logs through it.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AsyncExecutionHelper.class);
	protected long _myId;
	protected SecurityContext _context;
	protected TaskAggregatorCallback _loggingCallback;
	protected String _taskName;

	public AsyncExecutionHelper() {
	}

	public AsyncExecutionHelper(SecurityContext ctx, String taskName, long taskId) {
		this._myId = taskId;
		this._context = ctx;
		_taskName = taskName;
	}

	public long getTaskId() {
		return _myId;
	}

	public void setLoggingCallback(TaskAggregatorCallback loggingCallback) {
		_loggingCallback = loggingCallback;
	}

	/**
	 * Performs the work of the task; implemented by subclasses.
	 */
	abstract public void doTask() throws Exception;

	@Override
	public Object call() throws Exception {
		// The work runs through run(), which subclasses provide, and the result is always null.
		run();
		return null;
	}

	public void internalDoTaskInTransaction() {

		try {
			ThreadLocalContext.setSecurityContext(_context);
			// Set to INFO on every run so that the summary and in-progress lines from
			// TaskAggregatorCallback are logged.
			LogUtilities.setLoggerLevel(_logger.getName(), Level.INFO);

			preProcessing();
			// The transaction starts after preProcessing, so only doTask and postProcessing run
			// inside it.
			TransactionFactory.beginTransactionRequired();
			doTask();
			// The task is counted as done only after postProcessing, so a task whose
			// postProcessing throws is counted once, in the catch, as in error.
			postProcessing();

			if (_loggingCallback != null)
				_loggingCallback.taskDone();

		}
		catch (Throwable e) {
			try {
				// An exception from failure() is only logged, so the original error is still
				// reported below.
				TransactionFactory.failure();
			}
			catch (Exception e1) {
				_logger.error("Error while processing task : {}", e.getMessage());
			}

			if (_loggingCallback != null)
				_loggingCallback.taskInError();
            //add stack trace after message
            _logger.error("Error while processing task : {}", e.getMessage());
            _logger.error("", e);

			_logger.warn("Task-{} {} Task In Error.", getTaskId(), getTaskName());
		}
		finally {
			try {
				// Runs whether the task succeeded or failed. A failure here is logged, not
				// rethrown.
				TransactionFactory.endTransactionRequired();
			}
			catch (Exception e) {
				_logger.error("Unable to commit transaction : " + e.getMessage());
			}

			// summarize runs once per finished task, so the job state is logged after every
			// sub-task.
			if (_loggingCallback != null)
				_loggingCallback.summarize();
			// The thread-local contexts are cleared last so that later work on this thread does
			// not inherit this task's security context.
			ThreadLocalContext.clearSecurityContext();
			ThreadLocalContext.cleanupContext();
		}
	}

	protected void postProcessing() {
	}

	protected void preProcessing() {
	}

	/**
	 * @return the name of the task
	 */
	protected String getTaskName() {
		return _taskName;
	}

	/**
	 * Same sequence as internalDoTaskInTransaction but with no transaction, so a failure is only
	 * counted and logged.
	 */
	public void internalDoTask() {
		try {
			ThreadLocalContext.setSecurityContext(_context);
			LogUtilities.setLoggerLevel(_logger.getName(), Level.INFO);

			preProcessing();
			doTask();
			postProcessing();
			if (_loggingCallback != null)
				_loggingCallback.taskDone();
		}
		catch (Throwable e) {
			if (_loggingCallback != null)
				_loggingCallback.taskInError();
            //add stack trace after message
            _logger.error("Error while processing task : {}", e.getMessage());
            _logger.error("", e);
			_logger.warn("Task-{} {} Task In Error.", getTaskId(), getTaskName());
		}
		finally {
			if (_loggingCallback != null)
				_loggingCallback.summarize();
			ThreadLocalContext.clearSecurityContext();
			ThreadLocalContext.cleanupContext();
		}
	}

}
