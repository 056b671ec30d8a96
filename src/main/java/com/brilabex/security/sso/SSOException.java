/*
 * Base checked exception for the SSO package, carrying a StatusCode beside the message and
 * optional cause. Subclasses choose which of its four constructors to expose, which decides
 * whether they can report anything but the default status.
 */
package com.brilabex.security.sso;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class SSOException extends Exception 
{
	/**
	 * Defaults to STATUS_INTERNAL_ERROR; only the two constructors taking a StatusCode replace it,
	 * and a null passed there is stored and returned as given.
	 */
	private StatusCode _statusCode = StatusCode.STATUS_INTERNAL_ERROR;
	
    public SSOException(String msg)
    {
        super(msg);
    }

    public SSOException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }

    public SSOException(String msg, StatusCode statusCode)
    {
        super(msg);
        _statusCode = statusCode;
    }
    
    public SSOException(String msg, Throwable cause, StatusCode statusCode) 
    {
        super(msg, cause);
        _statusCode = statusCode;
    }
    
    public StatusCode getStatusCode()
    {
    	return _statusCode;
    }
}
