/*
 * Checked exception offering the four standard constructors, each passing its message and cause
 * unchanged to Exception.
 */
package com.brilabex.exceptions;

public class NoExecutorException extends Exception {
	public NoExecutorException() {
		super();
	}

	public NoExecutorException(String msg) {
		super(msg);
	}

	public NoExecutorException(Throwable cause) {
		super(cause);
	}

	public NoExecutorException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
