/*
 * SSOException subtype for configuration failures; with no StatusCode constructors, getStatusCode
 * always reports STATUS_INTERNAL_ERROR.
 */
package com.brilabex.security.sso;

public class SSOConfigurationException extends SSOException 
{
    public SSOConfigurationException(String message) {
        super(message);
    }

    public SSOConfigurationException(String message, Exception exp)
    {
        super(message, exp);
    }
}
