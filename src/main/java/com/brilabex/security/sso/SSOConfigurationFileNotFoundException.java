/*
 * Narrower SSOConfigurationException for a missing configuration file, catchable on its own or
 * through either parent type.
 */
package com.brilabex.security.sso;

public class SSOConfigurationFileNotFoundException extends SSOConfigurationException
{
    public SSOConfigurationFileNotFoundException(String message) {
        super(message);
    } 
    
    public SSOConfigurationFileNotFoundException(String message, Exception exp)
    {
        super(message, exp);
    }
}
