/*
 * A checked exception for workflow failures that carries a status code next to its message and
 * optional cause, so callers can report it with that status.
 */
package com.brilabex.system.subsystems.flow;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class WorkflowException extends Exception
{
	/**
	 * Defaults to the internal-error status; only the two constructors that take a status code
	 * replace it.
	 */
	private StatusCode _statusCode = StatusCode.STATUS_INTERNAL_ERROR;
	
	public WorkflowException(String msg)
	{
		super(msg);
	}

	public WorkflowException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
	public WorkflowException(String msg, StatusCode statusCode)
	{
		super(msg);
		this._statusCode = statusCode;
	}
	
	public WorkflowException(String msg, Throwable cause,StatusCode statusCode)
	{
		super(msg, cause);
		this._statusCode = statusCode;
	}
	
	public StatusCode getStatusCode()
	{
		return this._statusCode;
	}
}
