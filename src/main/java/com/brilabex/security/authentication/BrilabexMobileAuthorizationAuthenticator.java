/*
 * Authenticates requests whose Authorization header starts with "Mobile". It decodes a Base64
 * user:password pair the same way as the Basic scheme and validates it through
 * AuthenticationUtilities. When the configuration flag generateTokens is true, a successful call
 * also creates an application key for the user and returns that key's id in the twx-mobile-token
 * response header. validateAuthenticationRequest drives one request. Its challenge is a header on
 * a success-status response, not a 401. Both configuration fields declared on the class are read
 * on each authenticate call.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.resources.entities.EntityServices;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.types.TagCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;

/**
 * Declares a single-row table. generateTokens defaults to true. tokenLifeTime is in seconds and
 * defaults to 2592000, which is 30 days (2592000 / 86400).
 */
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = "AuthenticatorConfiguration", description = "Authenticator Configuration", isMultiRow = false, 
			dataShape = @BrilabexDataShapeDefinition(fields = {
					@BrilabexFieldDefinition(name = "generateTokens", description = "Return generated tokens", baseType = "BOOLEAN", aspects = {"defaultValue: true", "friendlyName:Return generated tokens to client"}),
					@BrilabexFieldDefinition(name = "tokenLifeTime", description = "Token Lifetime in seconds, default 30 days", baseType = "LONG", aspects = {"defaultValue: 2592000", "friendlyName:Token Lifetime (sec)"})})
	)}
)
final public class BrilabexMobileAuthorizationAuthenticator extends Authenticator {
	// Fields
	private static final String AUTHENTICATION_FAILED_MESSAGE = "Authentication failed for Authentication Scheme: " + AuthenticationType.AUTH_BRILABEX_MOBILE_AUTH.name();
  
    public BrilabexMobileAuthorizationAuthenticator() {
        setName(BrilabexMobileAuthorizationAuthenticator.class.getSimpleName());
        setAuthenticationType(AuthenticationType.AUTH_BRILABEX_MOBILE_AUTH);
        setEnabled(true);
    }
    
    @Override
    public boolean matchesAuthRequest(HttpServletRequest httpRequest) {
		return internalMatchesAuthRequest(httpRequest);
	}

	@Override
	public void authenticate(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws AuthenticatorException {
		// Every failure inside this block, including the InvalidRequestException cases and errors
		// from key creation, is caught at the end and wrapped with this authenticator's type.
		try {
			String authHeader = httpRequest .getHeader("Authorization");
			if (StringUtilities.isNullOrEmpty(authHeader)) {
				throw new InvalidRequestException( "Could not Authenticate. Missing Authentication information", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
			}
	        
			// Remove the Authorization type from the header
			String encodedCredentials = authHeader.substring("Mobile".length()).trim();
	        
			// The prefix is cut by length only, so "Mobile  XYZ" leaves "XYZ". An empty remainder
			// is rejected with 401.
			if (encodedCredentials.equalsIgnoreCase("")) {
				throw new InvalidRequestException( "Could not Authenticate. Invalid Authentication content", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
			}
	        
			byte[] decodedBytes = new byte[0];
			try {
				decodedBytes = new Base64Decoder(encodedCredentials) .processBytes();
			} catch (Exception ex) {
				throw new InvalidRequestException( "Could not Authenticate. Invalid Authentication content", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
			}
	        
			String uid = "";
			String pwd = "";
	        
			String decodedCredentials = new String(decodedBytes);
			// Limit the split to 2 since there may be colons in the password.
			String[] authTokens = decodedCredentials.split(":", 2);
			// As in the Basic parser, "user:a:b" yields password "a:b", and a bare "user" leaves
			// pwd as the empty string, not null.
			if (authTokens.length == 2) {
				// Authorization Header has uid and pwd
				uid = authTokens[0];
				pwd = authTokens[1];
			} else if (authTokens.length == 1) {
				// Authorization Header only has uid, thus we will not bother reading the pwd
				uid = authTokens[0];
			} else {
				throw new InvalidRequestException( "Could not Authenticate. Invalid Authentication content", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			// Throws on rejected credentials, so tokens are created only after this returns.
			validateCredentials(uid, pwd, httpRequest);

			Object generateTokens = getConfigurationData().getValue("AuthenticatorConfiguration", "generateTokens");
			// The value is cast and unboxed, so a null or non-Boolean value throws and ends in the
			// catch below as an authentication failure.
			Boolean bGenerateTokens = (Boolean) generateTokens;

			if (bGenerateTokens) {
				// The key is created under the user's name. The client receives the key id that is
				// returned, not the generated key name.
				String mobileTokenId = createMobileTokenId(uid);

				httpResponse.setHeader("twx-mobile-token", mobileTokenId);
			}
		} catch (Throwable t) {
			throw new AuthenticatorException(t, this.getAuthenticationType());
		}
	}
	
	@Override
	public void issueAuthenticationChallenge(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws AuthenticatorException {
		try {
			// Unlike the Basic challenge, no error is sent. The reply carries an auth-required
			// header naming this scheme, with the success status code.
			httpResponse.setHeader("auth-required",AUTHENTICATION_FAILED_MESSAGE);
			httpResponse.setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
		} catch (Throwable t) {
			throw new AuthenticatorException(t, this.getAuthenticationType());
		}
	}

	// The prefix check is case-sensitive, and a null or empty header never matches.
	final static boolean internalMatchesAuthRequest(HttpServletRequest httpRequest) {
		String authHeader = httpRequest.getHeader("Authorization");
		return (authHeader != null && authHeader.length() > 0 && authHeader.startsWith("Mobile"));
	}
  
	// Acts only when the header matches; otherwise it returns false without touching the response.
	// Failures from authenticate are logged and turned into a challenge, so true means either
	// accepted credentials or a written challenge. Exceptions escape only from
	// issueAuthenticationChallenge.
	static final boolean validateAuthenticationRequest(HttpServletRequest httpRequest,
                                                          HttpServletResponse httpResponse, BrilabexSessionState sessionState, Boolean sessionRequested,
                                                          BrilabexMobileAuthorizationAuthenticator authenticator) throws AuthenticatorException {
		boolean successful = false;
		boolean matches = authenticator.matchesAuthRequest(httpRequest);

		if (matches) {
			authenticator.setRequiresChallenge(false);
			if (sessionRequested == null)
				sessionRequested = true; // Start new Session if not specified explicitly
			authenticator.setSupportsSession(sessionRequested.booleanValue());
			try {
				authenticator.authenticate(httpRequest, httpResponse);
				successful = true;
			} catch (Throwable t) {
				_applicationLogger.error("Authenticator threw an exception while invoking authenticate(...), authenticatorName=" + authenticator.getName() + ", exception=" + t.getMessage());
				authenticator.setRequiresChallenge(true);
			}

			if (authenticator.getRequiresChallenge()) {
				// 1.1 May issue a challenge, in which case successful is always set to true
				authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
				successful = true;
			}
		}
		return successful;
	}

	private void validateCredentials(String uid, String pwd, HttpServletRequest httpRequest) throws AuthenticatorException {
		// A null password skips validation and stores uid-only credentials. Both paths then fire
		// the success event.
		if (pwd == null) {
			// only the UID has been specified. Use that as our credential
			_credentials = new BrilabexUserNamePasswordCredentials(uid);
		} else {
			try {
				AuthenticationUtilities.validateCredentials(uid, pwd, httpRequest);
			} catch (AuthenticatorException eValidate) {
				try {
					AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(uid, eValidate.getMessage());
				} catch (Exception e) { /* do nothing */
				} // Trap exceptions so that it does not impact our ability to report the authentication error to the user.
				// Tags the rethrown exception with this scheme before it reaches authenticate,
				// which wraps it again.
				eValidate.setAuthenticationType(getAuthenticationType());
				throw eValidate;
			}

			_credentials = new BrilabexUserNamePasswordCredentials(uid, pwd);
		}

		try {
			AuthenticationUtilities.getSecurityMonitorThing().fireSuccessfulLoginEvent(uid, "");
		} catch (Exception e) { /* do nothing */
		}
	}

	// Builds a unique key name from a fixed prefix and a random UUID, creates the key, then looks
	// it up by that name to return its key id.
	private String createMobileTokenId(String userName) throws Exception {
		StringBuilder appKeyName = new StringBuilder();
		appKeyName.append("twx-mobile-token-");
		appKeyName.append(UUID.randomUUID().toString());
		String sAppKeyName = appKeyName.toString();

		String description = "BrilabexMobileAuthenticator created mobile token";
		DateTime expirationDate = null;
		Object tokenLifeTimeInSeconds = getConfigurationData().getValue("AuthenticatorConfiguration", "tokenLifeTime");
		// The expiry is set only when the lifetime is a Long and otherwise stays null. For
		// example, 2592000 s times 1000 gives 2592000000 ms added to the current time.
		if (tokenLifeTimeInSeconds instanceof Long) {
			long tokenLifeTimeInMilliseconds = (Long) tokenLifeTimeInSeconds * 1000;
			long lExpirationDate = System.currentTimeMillis() + tokenLifeTimeInMilliseconds;
			expirationDate = new DateTime(lExpirationDate);
		}

		try {
			// The key is created inside a required transaction under a super-user security context
			// on this thread. The finally block ends the transaction even if creation throws.
			TransactionFactory.beginTransactionRequired();
			ThreadLocalContext.setSecurityContext(SecurityContext .createSuperUserContext());
			EntityServices es = new EntityServices();
			es.CreateApplicationKey(sAppKeyName, description, userName, new TagCollection(), null, null, null, expirationDate);

		} finally {
			TransactionFactory.endTransactionRequired();
		}

		// The key is read back after the transaction has ended, looked up by the generated name.
		ApplicationKeyManager appKeyMgr = ApplicationKeyManager.getInstance();
		ApplicationKey appKey = appKeyMgr.getEntityDirect(sAppKeyName);

		return appKey.getKeyID();
	}
}
