/*
 * Authenticates a request by its "twx-mobile-token" header, treating the header value as an
 * application key ID. A request matches when the header is non-empty. authenticate then checks
 * that a key with that ID exists and has not expired, deleting the key if it has expired. For a
 * valid key it reads the user name the key refers to and records password-less credentials for
 * that user. validateAuthenticationRequest runs match, then authenticate, then a challenge on
 * failure, using the inherited flags and _credentials field as shared state.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.resources.entities.EntityServices;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class BrilabexMobileTokenAuthenticator extends Authenticator {
    /**
     * Sent as the "auth-required" header value when a challenge is issued, naming this scheme.
     */
    private static final String AUTHENTICATION_FAILED_MESSAGE = "Authentication failed for " + "Authentication Scheme: " + AuthenticationType.AUTH_BRILABEX_MOBILE_TOKEN.name();

    public BrilabexMobileTokenAuthenticator() {
        setName(BrilabexMobileTokenAuthenticator.class.getSimpleName());
        setAuthenticationType(AuthenticationType.AUTH_BRILABEX_MOBILE_TOKEN);
        setEnabled(true);
    }

    @Override
    public boolean matchesAuthRequest(HttpServletRequest httpRequest) {
        // Matches on the header's presence alone; no key lookup happens until authenticate.
        return internalMatchesAuthRequest(httpRequest);
    }

    @Override
    public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
        try {
            String mobileToken = httpRequest.getHeader("twx-mobile-token");
            
            // An expired key is deleted inside isTokenValid, so a retry with the same token fails
            // at the existence check instead.
            if(!isTokenValid(mobileToken)) {
            	throw new Exception("mobileToken was invalid, please login with your credentials.");
            }
            ApplicationKeyManager appKeyMgr = ApplicationKeyManager.getInstance();
            // The key is looked up again here; isTokenValid has just confirmed that it exists.
            ApplicationKey appKey = appKeyMgr.getApplicationKeyByKeyID(mobileToken);
            String uid = appKey.getUserNameReference();
            // Passing a null password takes the branch that stores credentials without checking
            // any password, so the valid key is the whole proof of identity.
            validateCredentials(uid,null,httpRequest);

        } catch (Throwable t) {
            // Every failure, including the invalid-token exception and any lookup error, is
            // rethrown tagged with this scheme's type.
            throw new AuthenticatorException(t, getAuthenticationType());
        }
    }

    @Override
    public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
        try {
            httpResponse.setHeader("auth-required", AUTHENTICATION_FAILED_MESSAGE);
            // The status is the REST success code; the failure is signalled only by the header.
            httpResponse.setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
        } catch (Throwable t) {
            throw new AuthenticatorException(t, getAuthenticationType());
        }
    }

    static final boolean internalMatchesAuthRequest(HttpServletRequest httpRequest) {
        boolean matches = false;
        String mobileToken = httpRequest.getHeader("twx-mobile-token");
        // A null or empty header means no match, so other authenticators can handle the request.
        if (mobileToken != null && mobileToken.length() > 0) {
            matches = true;
        }
        return matches;
    }

    /**
     * Returns false only when the header is absent. A matched request returns true either after
     * authenticating or after a challenge has been written.
     */
    static final boolean validateAuthenticationRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, BrilabexSessionState sessionState, Boolean sessionRequested, BrilabexMobileTokenAuthenticator authenticator) throws AuthenticatorException {

        boolean successful = false;
        boolean matches = authenticator.matchesAuthRequest(httpRequest);
        if (matches) {
            authenticator.setRequiresChallenge(false);
            // With no explicit preference, the authenticator defaults to supporting a session.
            if (sessionRequested == null) {
                sessionRequested = true;
            }
            authenticator.setSupportsSession(sessionRequested);

            try {
                authenticator.authenticate(httpRequest, httpResponse);
                successful = true;
            } catch (Throwable t) {
            	_applicationLogger.error("Authenticator threw an exception while invoking authenticate(...), authenticatorName=" + authenticator.getName() + ", exception=" + t.getMessage());
                // Setting this flag is what routes a failed authenticate into the challenge branch
                // below.
                authenticator.setRequiresChallenge(true);
            }

            if (authenticator.getRequiresChallenge()) {
                authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
                successful = true;
            }
        }
        return successful;
    }

    private void validateCredentials(String uid,String pwd, HttpServletRequest httpRequest) throws AuthenticatorException {
        if (pwd == null) {
            this._credentials = new BrilabexUserNamePasswordCredentials(uid);
        } else {
            try {
                // Attempt to validate supplied credentials
                AuthenticationUtilities.validateCredentials(uid, pwd, httpRequest);
            } catch (AuthenticatorException eValidate) {
                // Monitor the authentication exception
                try {
                    // A failure to fire the monitoring event is ignored so that it cannot mask the
                    // validation error.
                    AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(uid, eValidate.getMessage());
                } catch (Exception e) {
                    // Eat this one, it doesn't matter if this event fails
                }

                // Update the authenticator type and propagate the exception
                eValidate.setAuthenticationType(getAuthenticationType());
                throw eValidate;
            }

            this._credentials = new BrilabexUserNamePasswordCredentials(uid, pwd);
        }

        // Log the successful login
        try {
            // The success event fires for both branches, including the password-less one.
            AuthenticationUtilities.getSecurityMonitorThing().fireSuccessfulLoginEvent(uid, "");
        } catch (Exception e) {
            // Eat this one, it doesn't matter if this event fails
        }
    }
    
    /**
     * Returns true only for a non-empty token naming an existing, unexpired key. Side effect: an
     * expired key is deleted and false is returned.
     */
    private boolean isTokenValid(String mobileToken) throws Exception {
    	boolean isValid = false;
    	if(!StringUtilities.isNullOrEmpty(mobileToken)) {
	    	UserManagementSubsystem ums = UserManagementSubsystem.getSubsystemInstance();
	    	if( ums.DoesApplicationKeyWithKeyIdExist(null, mobileToken)) {
	    		ApplicationKeyManager appKeyMgr = ApplicationKeyManager.getInstance();
	            ApplicationKey appKey = appKeyMgr.getApplicationKeyByKeyID(mobileToken);
	            if(appKey.IsExpired()) {
	            	EntityServices es = new EntityServices();
	            	es.DeleteApplicationKey(appKey.getName());	                	            
	            } else {
	            	isValid = true;
	            }
	    	} 
    	}
    	
    	return isValid;
    }

}
