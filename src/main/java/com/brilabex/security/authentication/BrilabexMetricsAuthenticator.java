package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Basic-scheme authenticator that accepts only the user "MetricsUser" on the URI
 * "/Brilabex/Metrics". Header parsing is shared with BrilabexHttpBasicAuthenticator.
 */
public class BrilabexMetricsAuthenticator extends Authenticator {
	
	private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(BrilabexMetricsAuthenticator.class);
	private static Logger _logger = LogUtilities.getInstance().getSecurityLogger(BrilabexMetricsAuthenticator.class);
	
	/**
	 * This category differs from "httpbasic" in BrilabexHttpBasicAuthenticator, so the two build
	 * their statistic names from different categories.
	 */
	private static final String STATS_AUTH_CATNAME="basic";
	private static String STATS_AUTH_ATTEMPTS;
	private static String STATS_AUTH_SUCCESSFUL;
	private static String STATS_AUTH_FAILED;

	static {
		try {
			STATS_AUTH_ATTEMPTS = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "attempts");
			STATS_AUTH_SUCCESSFUL = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "success");
			STATS_AUTH_FAILED = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME,
					"failed");
		} catch (Exception e) {
			_securityLogger.warn("Failed to initialize authentication statistics");
		}
	}

	public BrilabexMetricsAuthenticator() {
		setName(BrilabexMetricsAuthenticator.class.getSimpleName());
		setAuthenticationType(AuthenticationType.AUTH_BRILABEX_METRIC);
		setEnabled(true);
	}

	/**
	 * Same flow as BrilabexHttpBasicAuthenticator.validateAuthenticationRequest. True means
	 * accepted credentials or a written challenge. A rejected credential on create or renew
	 * propagates as an exception.
	 */
	public static boolean validateAuthenticationRequest(HttpServletRequest httpRequest,
                                                          HttpServletResponse httpResponse, BrilabexSessionState sessionState, Boolean sessionRequested,
                                                          BrilabexMetricsAuthenticator authenticator) throws AuthenticatorException {
		boolean successful = false;
		boolean matches = authenticator.matchesAuthRequest(httpRequest);

		// 1 Process valid requests recieved w/o Authentication headers.
		if (!matches) {
			if (sessionRequested == null)
				sessionRequested = true; // Start new Session if not specified
			// explicitly
			authenticator.setSupportsSession(sessionRequested.booleanValue());
			// With no Basic header, authenticate fails while parsing the header, so create or
			// renew ends in a challenge.
			if ((sessionState == BrilabexSessionState.SESSION_CREATE)
					|| (sessionState == BrilabexSessionState.SESSION_RENEW)) {
				try {
					authenticator.authenticate(httpRequest, httpResponse);
				} catch (Throwable t) {
					authenticator.setRequiresChallenge(true);
				}
			} else if (sessionState == BrilabexSessionState.SESSION_TIMEOUT) {
				// Session timed out, so challenge the client
				authenticator.setRequiresChallenge(true);
			}

			if (authenticator.getRequiresChallenge()) {
				// 1.1 May issue a challenge, in which case successful is
				// always set to true
				authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
				successful = true;
			}
		} else {
			authenticator.setRequiresChallenge(false);
			if (sessionRequested == null)
				sessionRequested = true; // Start new Session if not specified
			// explicitly
			authenticator.setSupportsSession(sessionRequested.booleanValue());
			if ((sessionState == BrilabexSessionState.SESSION_CREATE)
					|| (sessionState == BrilabexSessionState.SESSION_RENEW)) {
				UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_ATTEMPTS);
				UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_SUCCESSFUL);
				UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_FAILED);
				authenticator.authenticate(httpRequest, httpResponse);
				successful = true;
			} else if (sessionState == BrilabexSessionState.SESSION_TIMEOUT) {
				// Session timed out, so challenge the client
				authenticator.setRequiresChallenge(true);
			}

			// Either issue a challenge or record the authentication
			// statistics.
			if (authenticator.getRequiresChallenge()) {
				// 1.1 May issue a challenge, in which case successful is
				// always set to true
				authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
				successful = true;
			} else {
				if (successful) {
					UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_SUCCESSFUL);
				} else {
					UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_FAILED);
				}
				UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_ATTEMPTS);
			}
		}
		return successful;
	}

	/**
	 * Same test as BrilabexHttpBasicAuthenticator, so every Basic request matches here. The user
	 * and URI limits are applied only in authenticate.
	 */
	@Override
	public boolean matchesAuthRequest(HttpServletRequest httpRequest) throws AuthenticatorException {
		boolean matches = false;

		String authHeader = httpRequest.getHeader("Authorization");
		if (authHeader != null) {
			if ((authHeader.length() > 0) && authHeader.startsWith("Basic")) {
				matches = true;
			}
		}
		return matches;
	}

	@Override
	public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws AuthenticatorException {

		String[] decodedAuthCredentials = BrilabexHttpBasicAuthenticator
				.getBase64DecodedCredentialsFromAuthHeader(httpRequest);

		String uid = decodedAuthCredentials[0];
		String pwd = decodedAuthCredentials[1];

		// The user and URI checks run before validateCredentials. A mismatch never reaches
		// validation and fires no failed-login event. The comparison is case-sensitive.
		if (!"MetricsUser".equals(uid)) {
			_securityLogger.debug("This Authenticator could not authenticate this user.");
			throw new AuthenticatorException(new InvalidRequestException(
					"This Authenticator could not authenticate this user.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
		}

		// getRequestURI includes the context path but not the query string.
		// "/Brilabex/Metrics?x=1" therefore passes, while "/Brilabex/Metrics/" is rejected.
		if (!"/Brilabex/Metrics".equals(httpRequest.getRequestURI())) {
			_securityLogger.debug("This Authenticator could not authenticate this request.");
			throw new AuthenticatorException(new InvalidRequestException(
					"This Authenticator could not authenticate this request.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
		}

		try {
			AuthenticationUtilities.validateCredentials(uid, pwd, httpRequest);
		} catch (AuthenticatorException eValidate) {
			// Monitor errors are swallowed so that the caller sees the original validation error.
			try {
				AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(uid, eValidate.getMessage());
			} catch (Exception e) {
				/* do nothing */
			}
			throw eValidate;
		}

		// This is set only after the user, URI and credential checks all pass.
		_credentials = new BrilabexUserNamePasswordCredentials(uid, pwd);
		try {
			AuthenticationUtilities.getSecurityMonitorThing().fireSuccessfulLoginEvent(uid, "");
		} catch (Exception e) {
			/* do nothing */
		}
	}

	@Override
	public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws AuthenticatorException {
		try {
			// Same 401 Basic challenge as BrilabexHttpBasicAuthenticator.
			httpResponse.setHeader("WWW-Authenticate", "Basic realm=BrilaBex");
			httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED.httpCode(),
					"Userid and Password required to Authenticate.");
		} catch (Throwable t) {
			throw new AuthenticatorException(t);
		}
	}

}
