/*
 * Declares what an SSO context offers: three feature flags, access-token lookup by resource
 * provider id, registration and removal of resource providers, clearing, app-key endpoint checks
 * and a settable async-service HTTP session.
 */
package com.brilabex.security.sso;

import javax.servlet.http.HttpSession;

/**
 * Interface for an SSO Context.
 * 
 */
public interface ISSOContext {
	public boolean isSSOEnabled();
	public boolean isSSOSCIMEnabled();
	public boolean isSSOAppKeysEnabled();
    public String getAccessToken(String resourceProviderId) throws SSOException;
    public void addSSOResourceProvider(ISSOResourceProvider provider) throws SSOResourceProviderException;
    public ISSOResourceProvider removeSSOResourceProvider(ISSOResourceProvider provider) throws SSOResourceProviderException;
    public void clearContext();
    public boolean isSSOAppKeyAuthEndpointValid(String appKey, String authEndpointURL);
    /**
     * The interface fixes only the signatures, so how long the stored session lives and who may
     * read it is up to each implementation.
     */
    public void setAsyncServiceSession(HttpSession session);
    public HttpSession getAsyncServiceSession();
}
