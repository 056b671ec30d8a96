/*
 * A separate SSOException subtype for invalid scopes in chained SSO, catchable apart from other
 * failures; all four constructors delegate unchanged.
 */
package com.brilabex.security.sso;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class SSOChainedInvalidScopesException extends SSOException
{

	/**
	 * Constructors without a StatusCode leave the inherited STATUS_INTERNAL_ERROR in place.
	 */
	public SSOChainedInvalidScopesException(String msg) 
	{
		super(msg);
	}

	public SSOChainedInvalidScopesException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public SSOChainedInvalidScopesException(String msg, StatusCode statusCode) 
	{
		super(msg, statusCode);
	}

	public SSOChainedInvalidScopesException(String msg, Throwable cause, StatusCode statusCode)
	{
		super(msg, cause, statusCode);
	}
}
