package com.brilabex.security.authentication;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface all authenticators must support
 */
@BrilabexExtensionApiClass(since={6,6})
public interface IAuthenticator
{
	 /**
     * Simple check to determine if the request should be handled by this authenticator
     *
     * @param httpRequest
     * @return
     * @throws com.brilabex.security.authentication.AuthenticatorException
     */
	@BrilabexExtensionApiMethod(since={6,6}, canOverride=true)
    boolean matchesAuthRequest(HttpServletRequest httpRequest) throws AuthenticatorException;

    /**
     * Examine the HTTP Request and Authenticate the User
     * @param httpRequest
     * @param httpResponse
     * @throws com.brilabex.security.authentication.AuthenticatorException
     */
	@BrilabexExtensionApiMethod(since={6,6}, canOverride=true)
    void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException;

    /**
     * Examine the HTTP Request and Authenticate the User
     * @param httpRequest
     * @param httpResponse
     * @param chain
     * @throws com.brilabex.security.authentication.AuthenticatorException
     */
    @BrilabexExtensionApiMethod(since={7, 4}, canOverride=true)
    void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws AuthenticatorException;

    /**
     * If authentication fails, chance to issue a challenge to the user
     * @param httpRequest
     * @param httpResponse
     * @throws com.brilabex.security.authentication.AuthenticatorException
     */
	@BrilabexExtensionApiMethod(since={6,6}, canOverride=true)
    void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException;  
}
