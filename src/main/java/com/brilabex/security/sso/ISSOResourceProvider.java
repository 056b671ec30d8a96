/*
 * Extension-facing contract: a provider returns its SSOResourceProviderInfo or fails with
 * SSOResourceProviderException.
 */
package com.brilabex.security.sso;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since={7, 4})
public interface ISSOResourceProvider {
    public SSOResourceProviderInfo getResourceProviderInfo() throws SSOResourceProviderException;
}
