/*
 * Base for custom authenticators: the constructor marks each one as the custom type with session
 * support, and validateAuthenticationRequest drives one authenticator through match, authenticate
 * and challenge while recording attempt, success and failure statistics. The statistic names are
 * built once, when the class loads. The result is true when the request matched and either no
 * challenge was needed or the challenge was issued or left a committed response. An unmatched
 * request returns false and records no statistics.
 */
package com.brilabex.security.authentication;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * General base class to provide overridable methods to be implemented by in-built Custom Authenticator
 */
@BrilabexExtensionApiClass(since={6,6}, canExtendOrImplement=true)
public abstract class CustomAuthenticator extends Authenticator implements IAuthenticator {
	private static final String STATS_AUTH_CATNAME = "custom";
	// Filled by the static block; if building a name throws, the names not yet assigned stay null
	// and only a warning is logged.
	private static String STATS_AUTH_ATTEMPTS;
	private static String STATS_AUTH_SUCCESSFUL;
	private static String STATS_AUTH_FAILED;

	static
	{
		try
		{
			STATS_AUTH_ATTEMPTS = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "attempts");
			STATS_AUTH_SUCCESSFUL = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "success");
			STATS_AUTH_FAILED = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "failed");
		}
		catch (Exception e)
		{
			_securityLogger.warn("Failed to initialize authentication statistics");
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public CustomAuthenticator() {
		setAuthenticationType(AuthenticationType.AUTH_BRILABEX_CUSTOM);
		setSupportsSession(true);
	}

	/**
	 * Runs the given authenticator against the request and records the authentication statistics.
	 */
    final static boolean validateAuthenticationRequest(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, 
			BrilabexSessionState sessionState, 
			Boolean sessionRequested,
			Authenticator authenticator) throws AuthenticatorException {
		// Both start false, so an exception from matchesAuthRequest counts as no match and the
		// method returns false.
		boolean     matches    = false;
		boolean     successful = false;

		/**
		 * Does this authenticator match the request?
		 */
		try {
			matches = (authenticator.matchesAuthRequest(httpRequest));
		}
		catch(Throwable t)
		{
			_applicationLogger.error("Authenticator threw an exception while invoking matchesAuthRequest(...), authenticatorName=" + authenticator.getName() + ", exception=" + t.getMessage());
		}

        if(matches) {
			UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_ATTEMPTS);
			// All three statistics begin together; below, one of success or failed is ended, and
			// attempts is ended after it.
			UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_SUCCESSFUL);
			UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_FAILED);

			// authenticate runs only for session create or renew; a timeout forces a challenge,
			// and any other state goes to the challenge check with the flag as the authenticator
			// left it.
			if((sessionState == BrilabexSessionState.SESSION_CREATE) || (sessionState == BrilabexSessionState.SESSION_RENEW)) {
				/*
				 * Whether a further challenge is needed is read from getRequiresChallenge() below
				 */
				try
				{
					authenticator.authenticate(httpRequest, httpResponse);
				}
				catch(Throwable t)
				{
					_applicationLogger.error("Authenticator threw an exception while invoking authenticate(...), authenticatorName=" + authenticator.getName() + ", exception=" + t.getMessage());
					// An exception from authenticate becomes a challenge rather than an immediate
					// failure.
					authenticator.setRequiresChallenge(true);
				}
			}
			else if(sessionState == BrilabexSessionState.SESSION_TIMEOUT)
			{
				authenticator.setRequiresChallenge(true);
			}
			
			if(authenticator.getRequiresChallenge()==true) {
				try
				{
					authenticator.issueAuthenticationChallenge(httpRequest,httpResponse);
					successful=true;
				}
				catch(Throwable t)
				{
					_applicationLogger.error("Authenticator threw an exception while invoking issueAuthenticationChallenge(...), authenticatorName=" + authenticator.getName() + ", exception=" + t.getMessage());
					// Example: the challenge throws after the response was committed, so
					// successful is true; with nothing committed it stays false and the failed
					// statistic ends.
					successful = httpResponse.isCommitted() ? true : false; /* A committed response counts as handled */
				}
				finally
				{
					// The flag left on the authenticator is true when the response was committed
					// and false otherwise, and it stays on the object for the next call.
					if(httpResponse.isCommitted()) {
						authenticator.setRequiresChallenge(true);
					}
					else
					{
						authenticator.setRequiresChallenge(false);
					}
				}
			}
			else
			{
				successful = true;
			}
			
			if(successful) {
				UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_SUCCESSFUL);
			}
			else 
			{
				UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_FAILED);
			}
			
			UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_ATTEMPTS);
		}
		
		return successful;
	}
}
