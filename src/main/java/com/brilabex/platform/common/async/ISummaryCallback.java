package com.brilabex.platform.common.async;

import org.slf4j.Logger;

/**
 * This is an interface definition which allows a worker thread to call back to the main execution loop to register
 * successful completion of its splice of work. The method writeAggregateSummary() is called when a thread registers
 * completion so that the logging file can be updated during the execution run.
 * 
 */
public interface ISummaryCallback {
	/**
	 * Perform any post scheduling operations that may be necessary.
	 * 
	 * @param preFix
	 *            : A string which identifies the processed item.
	 * @param logger: The logger
	 */
	abstract public void writeAggregateSummary(String preFix, Logger logger);

    /**
     * Allow the call back to set the task identifier, used to prefix log messages with "Task-{ID}" values.
     * @param taskIdentifier: The identifier of the task
     */
	abstract public void setTaskIdentifier(String taskIdentifier);

}
