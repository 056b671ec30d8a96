/*
 * Holds the validated identity of an SSO resource provider: its id, the id of its authorization
 * server and a non-empty set of supported scopes. The constructor runs three private setters in a
 * fixed order. Each setter checks its argument, logs the failure to the security logger and throws
 * an SSOResourceProviderException, so no instance is ever returned with a missing value. Instances
 * have no public setters, and the getters return the stored fields.
 */
package com.brilabex.security.sso;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;

import java.util.Set;

import org.slf4j.Logger;

public class SSOResourceProviderInfo 
{
    /**
     * One security logger shared by all instances; every validation failure below is written here
     * before it is thrown.
     */
    private static Logger _secLogger = LogUtilities.getInstance().getSecurityLogger(SSOResourceProviderInfo.class);
    
    private String _resourceProviderId; 
    private String _authorizationServerId;
    private Set<String> _supportedScopes;
    
    
    /**
     * Checks run id, then authorization server id, then scopes, and the first failure aborts
     * construction. For example, a blank id together with a null scope set yields only the id
     * error; the scopes are never examined.
     */
    public SSOResourceProviderInfo(String resourceProviderId, String authorizationServerId, Set<String> scopes) throws SSOResourceProviderException
    {
        setResourceProviderId(resourceProviderId);
        setAuthorizationServerId(authorizationServerId);
        setSupportedScopes(scopes);
    }
    
    
    public String getResourceProviderId()
    {
        return _resourceProviderId;
    }
    
    public String getAuthorizationServerId()
    {
        return _authorizationServerId;
    }
    
    /**
     * Non-emptiness was checked once, at construction; nothing here checks it again.
     */
    public Set<String> getSupportedScopes() 
    {
        return _supportedScopes;
    }
    
    
    private void setResourceProviderId(String resourceProviderId) throws SSOResourceProviderException
    {
        try 
        {
            // Any IllegalArgumentException from checkNotBlank is turned into the checked SSO type
            // below, with the original kept as its cause.
            _resourceProviderId = ArgumentValidator.checkNotBlank(resourceProviderId, 
                                                                  "resourceProviderId cannot be null or empty");
        } 
        catch(IllegalArgumentException iae)
        {                                                              
            SSOResourceProviderException ssoe = new SSOResourceProviderException("Resource provider id is not set properly", iae);
            // Logged before throwing, so the failure is recorded even if a caller catches and
            // discards the exception.
            _secLogger.error(SSOUtilities.buildThrowableFullMessageStack(ssoe));
            throw ssoe;
        }
    }
    
    
    private void setAuthorizationServerId(String authorizationServerId) throws SSOResourceProviderException
    {
        try 
        {
            // Same pattern as the id setter: a validator IllegalArgumentException becomes a
            // logged, wrapped SSOResourceProviderException.
            _authorizationServerId = ArgumentValidator.checkNotBlank(authorizationServerId, 
                                                                     "authorizationServerId cannot be null or empty");
        } 
        catch(IllegalArgumentException iae)
        {                                                              
            SSOResourceProviderException ssoe = new SSOResourceProviderException("Authorization server id is not set properly", iae);
            _secLogger.error(SSOUtilities.buildThrowableFullMessageStack(ssoe));
            throw ssoe;
        }
    }
    
    
    private void setSupportedScopes(Set<String> supportedScopes) throws SSOResourceProviderException
    {
        try 
        {
            // Only a NullPointerException from checkNotNull is wrapped below; any other unchecked
            // exception it threw would leave this method unwrapped.
            supportedScopes = ArgumentValidator.checkNotNull(supportedScopes, 
                                                             "supportedScopes cannot be null");

            // An empty set is rejected with the more specific
            // SSOResourceProviderScopesUnavailableException; it is not a NullPointerException, so
            // it passes the catch below untouched and is logged only once.
            if(supportedScopes.size() < 1)
            {                                                              
                SSOResourceProviderScopesUnavailableException ssoe = new SSOResourceProviderScopesUnavailableException("The supportScopes size must be at least one");
                _secLogger.error(SSOUtilities.buildThrowableFullMessageStack(ssoe));
                throw ssoe;
            }
            
            // Reached only for a non-null set with at least one element: a set of one scope gets
            // here, an empty set never does.
            _supportedScopes = supportedScopes;
        } 
        catch(NullPointerException npe)
        {                                                              
            // Null input ends here, wrapped with the generic provider type rather than the
            // scopes-unavailable subtype used for an empty set.
            SSOResourceProviderException ssoe = new SSOResourceProviderException("Failed to set supported scopes", npe);
            _secLogger.error(SSOUtilities.buildThrowableFullMessageStack(ssoe));
            throw ssoe;
        }
    }
}
