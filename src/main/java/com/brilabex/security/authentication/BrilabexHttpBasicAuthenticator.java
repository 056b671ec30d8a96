/*
 * Authenticates requests whose Authorization header starts with "Basic" by decoding the Base64
 * user:password pair and checking it with AuthenticationUtilities. The static
 * validateAuthenticationRequest drives one request. matchesAuthRequest picks the branch,
 * authenticate stores _credentials on success, and issueAuthenticationChallenge writes the 401
 * reply when getRequiresChallenge is set. The header parsing helpers are package-level statics, so
 * other authenticators in the package can reuse them. The three statistic names are built once at
 * class load and shared by every call.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Authenticator for "Basic <base64(uid:pwd)>" headers. It validates through
 * AuthenticationUtilities and keeps the credentials on success. Its static helpers are also used
 * by BrilabexMetricsAuthenticator.
 */
final public class BrilabexHttpBasicAuthenticator extends Authenticator {
	// Fields
	private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(BrilabexHttpBasicAuthenticator.class);
	
	private static final String STATS_AUTH_CATNAME="httpbasic";
	/**
	 * Set in the static block below. Each stays null if buildStatisticName throws there, because
	 * that failure is only logged.
	 */
	private static String STATS_AUTH_ATTEMPTS;
	private static String STATS_AUTH_SUCCESSFUL;
	private static String STATS_AUTH_FAILED;
	
	static {
        try {
            STATS_AUTH_ATTEMPTS = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "attempts");
            STATS_AUTH_SUCCESSFUL = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "success");
            STATS_AUTH_FAILED = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "failed");
        } catch (Exception e) {
            _securityLogger.warn("Failed to initialize authentication statistics");
    	}
	}
    
    public BrilabexHttpBasicAuthenticator() {
        setName(BrilabexHttpBasicAuthenticator.class.getSimpleName());
        setAuthenticationType(AuthenticationType.AUTH_HTTP_BASIC);
        setEnabled(true);
    }
    
    @Override
    public boolean matchesAuthRequest(HttpServletRequest httpRequest) {
        return internalMatchesAuthRequest(httpRequest);
    }
    
    @Override
    public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
        // Throws before any monitor event fires if the header is missing, is not Basic, is empty
        // after the prefix or is not valid Base64. For a bare "user" the password arrives as the
        // empty string.
        String[] decodedAuthCredentials = getBase64DecodedCredentialsFromAuthHeader(httpRequest);
        
        String uid = decodedAuthCredentials[0];
        String pwd = decodedAuthCredentials[1];
        
        // The failed-login event fires before the rethrow, and any error from the monitor is
        // swallowed, so the caller always sees the original validation exception.
        try {
            AuthenticationUtilities.validateCredentials(uid, pwd, httpRequest);
        } catch(AuthenticatorException eValidate) {
            try {
                AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(uid, eValidate.getMessage());
            } catch(Exception e) { /* do nothing */ }
            throw eValidate;
        }
        
        // Credentials are stored only after validation has passed, so a failed call leaves
        // _credentials unchanged.
        _credentials = new BrilabexUserNamePasswordCredentials(uid, pwd);
        try {
            AuthenticationUtilities.getSecurityMonitorThing().fireSuccessfulLoginEvent(uid,"");
        } catch(Exception e) { /* do nothing */ }
        
    }
    
    /**
     * Requires a non-empty header, the literal "Basic" prefix and a non-empty remainder. Each of
     * these failures is reported as a 401 wrapped in an AuthenticatorException.
     */
    final static String[] getBase64DecodedCredentialsFromAuthHeader(HttpServletRequest httpRequest) throws AuthenticatorException {
        String authHeader = httpRequest.getHeader("Authorization");
        if(StringUtilities.isNullOrEmpty(authHeader)) {
            throw new AuthenticatorException(new InvalidRequestException("Could not Authenticate. Missing Authentication information", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
        
        // Remove the Authorization type from the header
        if(!authHeader.startsWith("Basic")) {
            throw new AuthenticatorException(new InvalidRequestException("Could not Authenticate. Missing Authentication information", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
        // Strips the scheme word and the surrounding spaces, so "Basic   XYZ " yields "XYZ".
        String base64EncodedCredentials = authHeader.substring("Basic".length()).trim();
        
        if(base64EncodedCredentials.equalsIgnoreCase("")) {
            throw new AuthenticatorException(new InvalidRequestException("Could not Authenticate. Invalid Authentication content", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
        return getBase64DecodedCredentialsFromString(base64EncodedCredentials);
    }
    
    final static String[] getBase64DecodedCredentialsFromString(String base64EncodedCredentials) throws AuthenticatorException {
        byte[] decodedBytes = new byte[0];
        try {
            decodedBytes = new Base64Decoder(base64EncodedCredentials).processBytes();
        } catch(Exception ex) {
            // Any decoder error becomes a 401 with the same message as an empty credential string.
            throw new AuthenticatorException(new InvalidRequestException("Could not Authenticate. Invalid Authentication content", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
        
        // The bytes become text through the platform default charset.
        String decodedCredentials = new String(decodedBytes);
        // We limit the split to 2 since there may be colons in the password.
        String[] authTokens = decodedCredentials.split(":",2);
        String uid = "";
        String pwd = "";
        // "user:a:b" gives uid "user" and password "a:b". A bare "user" gives uid "user" and pwd
        // "". Empty decoded text gives "" for both.
        if(authTokens.length == 2) {
            // Authorization Header has uid and pwd
            uid = authTokens[0]; 
            pwd = authTokens[1]; 
        } else if(authTokens.length == 1){
            // Authorization Header only has uid, thus we will not bother reading the pwd
            uid = authTokens[0]; 
        } else {
            throw new AuthenticatorException(new InvalidRequestException("Could not Authenticate. Invalid Authentication content.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST));
        }
        return new String[] {uid,pwd};
    }
    
    /**
     * Replies with 401 and a Basic challenge for realm BrilaBex. Any error is wrapped, including
     * one thrown by sendError on an already committed response.
     */
    @Override
    public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
        try {
            // The header has to be set before sendError, because sendError commits the response.
            httpResponse.setHeader("WWW-Authenticate", "Basic realm=BrilaBex");
            httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED.httpCode(), "Userid and Password required to Authenticate.");
        } catch(Throwable t) {
        	throw new AuthenticatorException(t);
        }
    }
    
    /**
     * Applies the same prefix test as the parser but only reports true or false and never throws,
     * so a request without the header takes the non-matching path.
     */
    final static boolean internalMatchesAuthRequest(HttpServletRequest httpRequest) {
        boolean matches = false;
        String authHeader = httpRequest.getHeader("Authorization");
        if(authHeader!=null) {
            if((authHeader.length() > 0) && authHeader.startsWith("Basic")) {
                matches = true;
            }
        }
        return matches;
    }
    
    /**
     * Returns true when credentials were accepted or a challenge was written, and false when
     * nothing was sent and no credentials were set. A null sessionRequested counts as true. The
     * requires-challenge flag is reset only in the matching branch, so in the other branch its
     * earlier value on this instance still applies.
     */
    static final boolean validateAuthenticationRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, BrilabexSessionState sessionState, Boolean sessionRequested, BrilabexHttpBasicAuthenticator authenticator) throws AuthenticatorException {
    	boolean successful = false;
    	boolean matches = authenticator.matchesAuthRequest(httpRequest);
    	
    	// 1 Process valid requests recieved w/o Authentication headers.
    	if(!matches) {
			if(sessionRequested == null) sessionRequested=true; // Start new Session if not specified explicitly
			authenticator.setSupportsSession(sessionRequested.booleanValue());
			// Without a Basic header, authenticate is still tried on create or renew. It throws on
			// the missing or foreign header, and that exception becomes a challenge instead of an
			// error.
			if((sessionState == BrilabexSessionState.SESSION_CREATE) || (sessionState == BrilabexSessionState.SESSION_RENEW)) {
				try {
					authenticator.authenticate(httpRequest, httpResponse);
				} catch(Throwable t) {
					authenticator.setRequiresChallenge(true);
				}
			} else if (sessionState == BrilabexSessionState.SESSION_TIMEOUT) {
				// Session timed out, so challenge the client
				authenticator.setRequiresChallenge(true);
			}

			if(authenticator.getRequiresChallenge()) {
				// 1.1 May issue a challenge, in which case successful is always set to true
				authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
				successful=true;
			}
		} else {
			authenticator.setRequiresChallenge(false);
			if(sessionRequested == null) sessionRequested=true; // Start new Session if not specified explicitly
			authenticator.setSupportsSession(sessionRequested.booleanValue());
			// A rejected credential propagates to the caller here, so on that path the statistics
			// begun just below are never ended.
			if((sessionState == BrilabexSessionState.SESSION_CREATE) || (sessionState == BrilabexSessionState.SESSION_RENEW)) {
				UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_ATTEMPTS);
				UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_SUCCESSFUL);
				UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_FAILED);
				authenticator.authenticate(httpRequest, httpResponse);
				successful=true;
			} else if(sessionState == BrilabexSessionState.SESSION_TIMEOUT) {
				// Session timed out, so challenge the client
				authenticator.setRequiresChallenge(true);
			}

			// Either issue a challenge or record the authentication statistics.
			if(authenticator.getRequiresChallenge()) {
				// 1.1 May issue a challenge, in which case successful is always set to true
				authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
				successful=true;
			} else {
				// successful is false here only when the session state is none of create, renew or
				// timeout, and in that case authenticate did not run.
				if(successful) {
					UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_SUCCESSFUL);
				} else {
					UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_FAILED);
				}
				UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_ATTEMPTS);
			}
		}
    	return successful;
    }
    
}
