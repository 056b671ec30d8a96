/*
 * A separate SSOException subtype for failed scope expansion in chained SSO; its four constructors
 * mirror SSOException's and add no state of their own.
 */
package com.brilabex.security.sso;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class SSOChainedScopesExpansionException extends SSOException
{
	/**
	 * Leaves the status at the inherited STATUS_INTERNAL_ERROR default.
	 */
	public SSOChainedScopesExpansionException(String msg)
	{
		super(msg);
	}

	public SSOChainedScopesExpansionException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public SSOChainedScopesExpansionException(String msg, StatusCode statusCode) 
	{
		super(msg, statusCode);
	}

	public SSOChainedScopesExpansionException(String msg, Throwable cause, StatusCode statusCode)
	{
		super(msg, cause, statusCode);
	}
}
