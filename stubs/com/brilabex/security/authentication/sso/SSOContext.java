package com.brilabex.security.authentication.sso;

import com.brilabex.security.sso.ISSOContext;
import com.brilabex.security.sso.ISSOResourceProvider;
import com.brilabex.security.sso.SSOException;
import com.brilabex.security.sso.SSONotEnabledException;
import com.brilabex.security.sso.SSOResourceProviderException;

import javax.servlet.http.HttpSession;

/**
 * Stand-in for the context of the enterprise single sign-on module, a sign-in service this project
 * does not have. ThreadLocalContext.getSSOContext loads it by name; it reports single sign-on (and
 * with it SSO application keys and SCIM) as off, holds no resource providers and no access tokens.
 */
public final class SSOContext implements ISSOContext {

	private static final SSOContext INSTANCE = new SSOContext();

	private final ThreadLocal<HttpSession> asyncServiceSession = new ThreadLocal<>();

	private SSOContext() {
	}

	public static SSOContext getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isSSOEnabled() {
		return false;
	}

	@Override
	public boolean isSSOSCIMEnabled() {
		return false;
	}

	@Override
	public boolean isSSOAppKeysEnabled() {
		return false;
	}

	@Override
	public String getAccessToken(String resourceProviderId) throws SSOException {
		throw new SSONotEnabledException("Single sign-on is not available");
	}

	@Override
	public void addSSOResourceProvider(ISSOResourceProvider provider) throws SSOResourceProviderException {
		throw new SSOResourceProviderException("Single sign-on is not available");
	}

	@Override
	public ISSOResourceProvider removeSSOResourceProvider(ISSOResourceProvider provider) throws SSOResourceProviderException {
		return null;
	}

	@Override
	public void clearContext() {
		asyncServiceSession.remove();
	}

	@Override
	public boolean isSSOAppKeyAuthEndpointValid(String appKey, String authEndpointURL) {
		return false;
	}

	@Override
	public void setAsyncServiceSession(HttpSession session) {
		asyncServiceSession.set(session);
	}

	@Override
	public HttpSession getAsyncServiceSession() {
		return asyncServiceSession.get();
	}
}
