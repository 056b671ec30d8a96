/*
 * A distinct SSOException subtype for an invalid access token in chained SSO, so callers can catch
 * it on its own; each constructor passes straight to SSOException.
 */
package com.brilabex.security.sso;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class SSOChainedInvalidAccessTokenException extends SSOException 
{

	/**
	 * Without a StatusCode argument the inherited STATUS_INTERNAL_ERROR default is reported.
	 */
	public SSOChainedInvalidAccessTokenException(String msg) 
	{
		super(msg);
	}

	public SSOChainedInvalidAccessTokenException(String msg, Throwable cause) 
	{
		super(msg, cause);
	}

	public SSOChainedInvalidAccessTokenException(String msg, StatusCode statusCode) 
	{
		super(msg, statusCode);
	}

	public SSOChainedInvalidAccessTokenException(String msg, Throwable cause, StatusCode statusCode) 
	{
		super(msg, cause, statusCode);
	}
}
