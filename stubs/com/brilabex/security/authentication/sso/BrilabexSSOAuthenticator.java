package com.brilabex.security.authentication.sso;

import com.brilabex.security.authentication.Authenticator;
import com.brilabex.security.authentication.AuthenticatorException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the enterprise single sign-on authenticator, a sign-in service this project does not
 * have. The platform needs the entity by name (the boot enables or disables it); this one takes no
 * request, so it never signs anyone in.
 */
public class BrilabexSSOAuthenticator extends Authenticator {

	@Override
	public boolean matchesAuthRequest(HttpServletRequest httpRequest) throws AuthenticatorException {
		return false;
	}

	@Override
	public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
		throw new AuthenticatorException("Single sign-on is not available");
	}

	@Override
	public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
	}
}
