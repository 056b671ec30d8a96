/*
 * Narrower SSOResourceProviderException for a duplicate provider id; no StatusCode constructor, so
 * it reports STATUS_INTERNAL_ERROR.
 */
package com.brilabex.security.sso;

public class SSOResourceProviderDuplicateIdException extends SSOResourceProviderException
{

    public SSOResourceProviderDuplicateIdException(String msg) 
    {
        super(msg); 
    }

    public SSOResourceProviderDuplicateIdException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }
}
