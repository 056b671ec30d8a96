package com.brilabex.security.authentication;

import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Interface for authenticators that authenticate security claims.  See
 * {@link IAuthenticator}
 */
@BrilabexExtensionApiClass(since={6,6})
public interface ISecurityClaimsAuthenticator extends IAuthenticator
{
	 /**
     * Simple check to determine if the request should be handled by this authenticator
     *
     * @param securityClaims
     * @return
     * @throws com.brilabex.security.authentication.AuthenticatorException
     */
	@BrilabexExtensionApiMethod(since={6,6}, canOverride=true)
    boolean matchesAuthRequest(SecurityClaims securityClaims) throws AuthenticatorException;

    /**
     * Examine the security claims and authenticate the user
     * @param securityClaims
     * @throws com.brilabex.security.authentication.AuthenticatorException
     */
	@BrilabexExtensionApiMethod(since={6,6}, canOverride=true)
    String authenticate(SecurityClaims securityClaims) throws AuthenticatorException;
}
