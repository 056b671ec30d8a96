package com.brilabex.dsl.exceptions;

/**
 *  ScriptTimeoutException occurs if the Data Shape Language execution
 *  exceeds the configured timeout setting.
 */
public class ScriptTimeoutException extends RuntimeException{
	
	/**
	 * Unchecked, so it can propagate out of script callbacks without being declared. Both values
	 * go into the message as given, and the message labels them as seconds.
	 */
	public ScriptTimeoutException(long executionTime, long timeoutSetting) {
		super("Execution of Script terminated after : " + executionTime + " seconds. Timeout configured for " +
				timeoutSetting + " seconds.");
	}
}
