/*
 * SSOException subtype for unavailable global scopes; lacking StatusCode constructors, it always
 * reports STATUS_INTERNAL_ERROR.
 */
package com.brilabex.security.sso;

public class SSOGlobalScopesUnavailableException extends SSOException 
{
    public SSOGlobalScopesUnavailableException(String msg)
    {
        super(msg);
    }

    public SSOGlobalScopesUnavailableException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }
}
