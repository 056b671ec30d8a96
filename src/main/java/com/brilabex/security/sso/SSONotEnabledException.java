/*
 * SSOException subtype for SSO being disabled; its third constructor lets a caller report a
 * StatusCode other than the inherited default.
 */
package com.brilabex.security.sso;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class SSONotEnabledException extends SSOException
{

    public SSONotEnabledException(String msg)
    {
        super(msg);
    }

    public SSONotEnabledException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public SSONotEnabledException(String msg, StatusCode statusCode) 
    {
        super(msg, statusCode);
    }
}
