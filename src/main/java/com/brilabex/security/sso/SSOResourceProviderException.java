/*
 * Base type for resource-provider failures, including those SSOResourceProviderInfo throws during
 * validation; subclasses include duplicate-id, not-found, invalid-scope and unavailable-scopes
 * variants.
 */
package com.brilabex.security.sso;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class SSOResourceProviderException extends SSOException 
{
    public SSOResourceProviderException(String msg)
    {
        super(msg);
    }

    public SSOResourceProviderException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * The only constructor here that sets a StatusCode; subclasses must expose it themselves to
     * use it.
     */
    public SSOResourceProviderException(String msg, StatusCode statusCode) 
    {
        super(msg, statusCode);
    }
}
