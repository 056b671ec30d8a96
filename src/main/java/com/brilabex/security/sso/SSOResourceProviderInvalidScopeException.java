/*
 * Narrower SSOResourceProviderException for an invalid scope; it reports the inherited
 * STATUS_INTERNAL_ERROR status.
 */
package com.brilabex.security.sso;

public class SSOResourceProviderInvalidScopeException extends SSOResourceProviderException 
{
    public SSOResourceProviderInvalidScopeException(String msg)
    {
        super(msg);
    }

    public SSOResourceProviderInvalidScopeException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }
}
