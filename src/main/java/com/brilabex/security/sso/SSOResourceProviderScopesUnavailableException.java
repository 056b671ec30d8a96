/*
 * Thrown by SSOResourceProviderInfo when the scope set is empty; catchable with other provider
 * failures.
 */
package com.brilabex.security.sso;

public class SSOResourceProviderScopesUnavailableException extends SSOResourceProviderException
{

    public SSOResourceProviderScopesUnavailableException(String msg)
    {
        super(msg);
    }

    public SSOResourceProviderScopesUnavailableException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
