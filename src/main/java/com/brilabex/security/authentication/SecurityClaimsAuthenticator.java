package com.brilabex.security.authentication;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the base class for all SecurityClaimsAuthenticators. Provides the attributes and methods
 * of a generic Authenticator. Extensions may inherit the functionality of a SecurityClaimsAuthenticator
 * by extending this class.
 */
@BrilabexExtensionApiClass(since = {7, 1}, canInstantiate = true)
public abstract class SecurityClaimsAuthenticator
		extends Authenticator
		implements ISecurityClaimsAuthenticator
{

	private static final String HTTP_UNSUPPORTED_EXCEPTION_MESSAGE = "Using HTTP with this authenticator is unsupported";

	public SecurityClaimsAuthenticator()
	{
		super();
		// Goes through super because this class's own setSupportsSession always throws. Session
		// support is therefore fixed at false from construction.
		super.setSupportsSession(false);
	}

	/**
	 * This function will fail when using an ISecurityClaimsAuthenticator
	 *
	 * @param httpRequest  an HTTP request object
	 * @param httpResponse an HTTP response object
	 * @param sessionState current session state
	 * @param sessionRequested whether a session is requested
	 * @param authenticator SecurityClaimsAuthenticator object
	 * @return a boolean to indicate a request matches an ISecurityClaimsAuthenticator
	 * @throws AuthenticatorException when using HTTP with an ISecurityClaimsAuthenticator
	 */
	final static boolean validateAuthenticationRequest(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final BrilabexSessionState sessionState,
													   final Boolean sessionRequested, final Authenticator authenticator) throws AuthenticatorException
	{
		// Throws for every input without reading the arguments, so this type can never
		// authenticate through the HTTP path.
		throw new AuthenticatorException(HTTP_UNSUPPORTED_EXCEPTION_MESSAGE);
	}

	/**
	 * This function will always fail when using an ISecurityClaimsAuthenticator
	 * @param sessionRequested - whether a session is requested
	 */
	@BrilabexExtensionApiMethod(since = {7, 1})
	@Override
	public final void setSupportsSession(final boolean sessionRequested)
	{
		// Final so subclasses cannot turn sessions on. Only the base-class setter, as used by the
		// constructor, changes the flag.
		throw new UnsupportedOperationException("Setting the supportsSession boolean is currently not available to custom SecurityClaimsAuthenticator implementations");
	}

	/**
	 * This function will fail when using an ISecurityClaimsAuthenticator
	 * @param httpRequest an HTTP request object
	 * @return a boolean to indicate a request matches an ISecurityClaimsAuthenticator
	 * @throws AuthenticatorException when using HTTP with an ISecurityClaimsAuthenticator
	 */
	@BrilabexExtensionApiMethod(since = {7, 1})
	@Override
	public boolean matchesAuthRequest(HttpServletRequest httpRequest) throws AuthenticatorException
	{
		// Not final, so a subclass may override it; the default throws before the request is
		// inspected.
		throw new AuthenticatorException(HTTP_UNSUPPORTED_EXCEPTION_MESSAGE);
	}

	/**
	 * This function will fail when using an ISecurityClaimsAuthenticator
	 * @param httpRequest an HTTP request object
	 * @param httpResponse an HTTP response object
	 * @throws AuthenticatorException when using HTTP with an ISecurityClaimsAuthenticator
	 */
	@BrilabexExtensionApiMethod(since = {7, 1})
	@Override
	public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
	{
		throw new AuthenticatorException(HTTP_UNSUPPORTED_EXCEPTION_MESSAGE);
	}

	/**
	 * This function will fail when using an ISecurityClaimsAuthenticator
	 * @param httpRequest an HTTP request object
	 * @param httpResponse an HTTP response object
	 * @throws AuthenticatorException when using HTTP with an ISecurityClaimsAuthenticator
	 */
	@BrilabexExtensionApiMethod(since = {7, 1})
	@Override
	public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
	{
		throw new AuthenticatorException(HTTP_UNSUPPORTED_EXCEPTION_MESSAGE);
	}

}
