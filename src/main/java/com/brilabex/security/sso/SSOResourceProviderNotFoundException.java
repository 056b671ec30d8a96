/*
 * Narrower SSOResourceProviderException for an unknown provider, catchable on its own or through
 * SSOResourceProviderException and SSOException.
 */
package com.brilabex.security.sso;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class SSOResourceProviderNotFoundException extends SSOResourceProviderException
{
    public SSOResourceProviderNotFoundException(String msg)
    {
        super(msg);
    }

    public SSOResourceProviderNotFoundException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Lets callers report a specific status, such as a not-found code, instead of
     * STATUS_INTERNAL_ERROR.
     */
    public SSOResourceProviderNotFoundException(String msg, StatusCode statusCode) 
    {
        super(msg, statusCode);
    }
}
