/*
 * Checked exception raised by authenticators that also carries an AuthenticationType. The type
 * defaults to AUTH_HTTP_BASIC unless the Throwable-plus-type constructor or the setter supplies
 * another.
 */
package com.brilabex.security.authentication;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since={6, 6}, canInstantiate=true, canExtendOrImplement=true)
public class AuthenticatorException extends Exception {

	// Constructors without a type argument keep this default, so getAuthenticationType returns
	// null only if null is passed in.
	private AuthenticationType m_AuthenticationType = AuthenticationType.AUTH_HTTP_BASIC;
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public AuthenticatorException(String msg) {
		super(msg);
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public AuthenticatorException(String msg, Throwable t) {
        super(msg, t);
    }
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public AuthenticatorException(Throwable t) {
        super(t);
    }
	
	// Lacks the extension API annotation that the other constructors carry.
	public AuthenticatorException(Throwable t, AuthenticationType authType) {
        super(t);
        setAuthenticationType(authType);
    }
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public void setAuthenticationType(AuthenticationType type)
	{
		m_AuthenticationType = type;
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public AuthenticationType getAuthenticationType()
	{
		return m_AuthenticationType;
	}

}
