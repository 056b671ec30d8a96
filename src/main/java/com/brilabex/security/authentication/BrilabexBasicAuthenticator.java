/*
 * Authenticates an HTTP request from a user id and password read from the "userid" and "password"
 * request parameters, or from headers of the same names when either parameter is absent or empty.
 * A request matches only when one source supplies both values non-empty. The static
 * validateAuthenticationRequest applies the caller's session flag and authenticates on session
 * create or renew. It issues a challenge when one is required, and this class's challenge always
 * throws an unauthorized error. Validation outcomes fire login events through the security monitor
 * and are timed under three statistic names built once when the class loads.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * TWSecurity implementation of the basic authentication mechanism. This authenticator uses URI
 * parameter (or, as a fallback, HTTP header) values of <br>
 *  userid = &lt;userName&gt;, and <br>
 *  password = &lt;password&gt;.<br>
 */
public final class BrilabexBasicAuthenticator
        extends Authenticator
{

    /**
     * ---------------------------------------------------------------------------------------------*
     * -----------------------STATIC MEMBER VARIABLES-----------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(BrilabexBasicAuthenticator.class);

    /**
     * Category segment shared by all three statistic names built below.
     */
    private static final String STATS_AUTH_CATNAME = "basic";

    /**
     * This authenticator's static authentication stats.
     */
    private static String STATS_AUTH_ATTEMPTS, STATS_AUTH_SUCCESSFUL, STATS_AUTH_FAILED;

    static
    {
        try
        {
            // The names are built in order, so if one call throws, that name and any later ones
            // stay null for the life of the class.
            STATS_AUTH_ATTEMPTS = UtilizationStatistics.AUTHENTICATION.buildStatisticName(
                    BrilabexBasicAuthenticator.STATS_AUTH_CATNAME, "attempts");
            STATS_AUTH_SUCCESSFUL = UtilizationStatistics.AUTHENTICATION.buildStatisticName(
                    BrilabexBasicAuthenticator.STATS_AUTH_CATNAME, "success");
            STATS_AUTH_FAILED = UtilizationStatistics.AUTHENTICATION.buildStatisticName(
                    BrilabexBasicAuthenticator.STATS_AUTH_CATNAME, "failed");
        }
        catch (Exception eGenerateStats)
        {
            // The exception itself is not logged, and class loading carries on with whatever names
            // were built.
            _securityLogger.warn("Failed to initialize authentication statistics");
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------*
     * -----------------------PRIVATE MEMBER VARIABLES----------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    /**
     * Error string to be thrown if missing authentication credentials.
     */

    private final String _missingAuthenticationMessage = "An invalid UserID and/or Password parameter has been specified for Authentication Scheme: ";

    /**
     * ---------------------------------------------------------------------------------------------*
     * ----------------------CONSTRUCTOR------------------------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */
    public BrilabexBasicAuthenticator()
    {
        // The authenticator is enabled as soon as it is constructed; callers must disable it
        // explicitly if needed.
        setName(BrilabexBasicAuthenticator.class.getSimpleName());
        setAuthenticationType(AuthenticationType.AUTH_BRILABEX_BASIC);
        setEnabled(true);
    }

    /**
     * ---------------------------------------------------------------------------------------------*
     * ----------------------PUBLIC METHODS---------------------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    @Override
    public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
    {
        // The message is the fixed prefix followed by the enum constant's name.
        String exceptionMsg = this._missingAuthenticationMessage +
                AuthenticationType.AUTH_BRILABEX_BASIC.name();

        // This method never returns normally; every call raises an unauthorized error wrapped in
        // AuthenticatorException.
        throw new AuthenticatorException(new InvalidRequestException(exceptionMsg,
                RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
    }

    @Override
    public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
    {
        // The request has already been matched, so the credentials are not null here.
        BrilabexUserNamePasswordCredentials credentials = BrilabexBasicAuthenticator.getCredentials(httpRequest);

        // Precondition: matchesAuthRequest must be true for this same request, since
        // getCredentials returns null otherwise and this call would throw NullPointerException.
        String user = credentials.getUser();
        String password = credentials.getPassword();

        try
        {
            // Failure is signalled only by AuthenticatorException; a normal return means the
            // credentials are accepted.
            AuthenticationUtilities.validateCredentials(user, password, httpRequest);
        }
        // FIRE A FAILED USER LOGIN EVENT  IF VALIDATION FAILED
        catch (AuthenticatorException eValidate)
        {
            try
            {
                // Any error while firing the event is swallowed, so the validation exception is
                // still the one rethrown.
                AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(user,eValidate.getMessage());
            }
            catch (Exception eFireEvent)
            {
            }
            // The same exception is rethrown, so _credentials below is left untouched on failure.
            throw eValidate;
        }

        // Credentials are stored only after validation passes, so a rejected pair is never kept on
        // the instance.
        _credentials = credentials;

        try
        {
            // The success event carries an empty message, and errors firing it are swallowed so
            // they cannot undo an authentication already recorded.
            AuthenticationUtilities.getSecurityMonitorThing().fireSuccessfulLoginEvent(user,"");
        }
        catch (Exception eFireEvent)
        {
        }
    }

    @Override
    public boolean matchesAuthRequest(HttpServletRequest httpRequest)
    {
        // Delegating keeps this check identical to the static one used by
        // validateAuthenticationRequest.
        return BrilabexBasicAuthenticator.internalMatchesAuthRequest(httpRequest);
    }

    /**
     * ---------------------------------------------------------------------------------------------*
     * ----------------------PACKAGE METHODS--------------------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    final static boolean internalMatchesAuthRequest(HttpServletRequest httpRequest)
    {
        // A match means only that a complete user/password pair is present; nothing is validated
        // here.
        boolean matches = false;
        BrilabexUserNamePasswordCredentials credentials = BrilabexBasicAuthenticator.getCredentials(httpRequest);

        if (credentials != null)
        {
            matches = true;
        }

        return matches;
    }

    private static BrilabexUserNamePasswordCredentials getCredentials(HttpServletRequest httpRequest)
    {
        // Stays null when neither source supplies both values.
        BrilabexUserNamePasswordCredentials credentials = null;

        //First try using query parameters
        String userParam = httpRequest.getParameter("userid");
        String passwordParam = httpRequest.getParameter("password");
        // Both values must come from the same source: with userid=u1 and an empty password
        // parameter, the parameters are skipped entirely and the header pair is used instead,
        // never a mix.
        if (userParam != null && !userParam.isEmpty() && passwordParam != null && !passwordParam.isEmpty())
        {
            credentials = new BrilabexUserNamePasswordCredentials(userParam, passwordParam);
        }
        //Use HTTP Headers as a fallback
        else
        {
            // getHeader returns null for an absent header, which the check below treats like an
            // empty value.
            String userHeader = httpRequest.getHeader("userid");
            String passwordHeader = httpRequest.getHeader("password");

            if (userHeader != null && !userHeader.isEmpty() && passwordHeader != null && !passwordHeader.isEmpty())
            {
                credentials = new BrilabexUserNamePasswordCredentials(userHeader,passwordHeader);
            }
        }

        return credentials;
    }

    /**
     * Returns false without touching statistics when the request does not match; otherwise it
     * times the attempt and decides between authenticating and challenging from the session state.
     */
    final static boolean validateAuthenticationRequest(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final BrilabexSessionState sessionState, final Boolean sessionRequested, final BrilabexBasicAuthenticator authenticator) throws AuthenticatorException
    {
        boolean successful = false;
        boolean matches = authenticator.matchesAuthRequest(httpRequest);

        if (matches)
        {
            // All three statistics are begun, but only attempts and exactly one of success or
            // failed are ended below.
            UtilizationStatistics.AUTHENTICATION.beginStatistic(BrilabexBasicAuthenticator.STATS_AUTH_ATTEMPTS);
            UtilizationStatistics.AUTHENTICATION.beginStatistic(BrilabexBasicAuthenticator.STATS_AUTH_SUCCESSFUL);
            UtilizationStatistics.AUTHENTICATION.beginStatistic(BrilabexBasicAuthenticator.STATS_AUTH_FAILED);

            // A null flag is treated as no session requested.
            if (sessionRequested == null)
            {
                authenticator.setSupportsSession(false);
            }
            else
            {
                authenticator.setSupportsSession(sessionRequested.booleanValue());
            }

            // Only create and renew try the credentials; any other state except timeout keeps
            // whatever challenge flag the instance already carries from earlier calls.
            if (sessionState == BrilabexSessionState.SESSION_CREATE || sessionState == BrilabexSessionState.SESSION_RENEW)
            {

                try
                {
                    authenticator.authenticate(httpRequest, httpResponse);
                    // Set only when authenticate returns without throwing.
                    successful = true;

                    // Clear our challenge flag just in case a stray Exception was caught
                    authenticator.setRequiresChallenge(false);
                }
                catch (Throwable t)
                {
                    // Even if the authentication fails for this request, we are still going to require a challenge.
                    authenticator.setRequiresChallenge(true);
                }
            }
            else if (sessionState == BrilabexSessionState.SESSION_TIMEOUT)
            {
                // A timed-out session is challenged without checking the supplied credentials.
                authenticator.setRequiresChallenge(true);
            }

            if (authenticator.getRequiresChallenge())
            {
                // This class's challenge throws AuthenticatorException, which propagates out of
                // this method before the statistic end calls below.
                authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
                // If it returns, that means the authentication succeeded.
                successful = true;
                authenticator.setRequiresChallenge(false);
            }
            // Failed is ended whenever no authentication succeeded, including states that neither
            // authenticate nor challenge.
            if (successful)
                UtilizationStatistics.AUTHENTICATION.endStatistic(BrilabexBasicAuthenticator.STATS_AUTH_SUCCESSFUL);
            else
                UtilizationStatistics.AUTHENTICATION.endStatistic(BrilabexBasicAuthenticator.STATS_AUTH_FAILED);

            // Attempts is ended last, after exactly one of the outcome statistics.
            UtilizationStatistics.AUTHENTICATION.endStatistic(BrilabexBasicAuthenticator.STATS_AUTH_ATTEMPTS);
        }

        // For example, a matched request with create state and valid credentials returns true. A
        // matched request in some other state, with no pending challenge, returns false.
        return successful;
    }

}
