/*
 * Authenticates HTTP requests that carry an application key id in the appKey query parameter or
 * header. validateAuthenticationRequest is the entry point: it confirms a key id is present,
 * applies the URL-parameter policy and session state, then calls authenticate. authenticate
 * resolves the id first as an application key (checked against its IP allow-list and validity) or
 * else through the nonce key manager, applies the SSO endpoint restriction, and stores credentials
 * for the key's user name. Failures surface as an AuthenticatorException wrapping a 401
 * InvalidRequestException, and most are also reported to the security monitor; utilization
 * statistics are begun and ended around each matched attempt.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.applicationkeys.NonceKey;
import com.brilabex.security.sso.SSOException;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.NonceKeyManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public final class BrilabexAppKeyAuthenticator
        extends Authenticator
{

    /**
     * ---------------------------------------------------------------------------------------------*
     * -----------------------STATIC MEMBER VARIABLES-----------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(BrilabexAppKeyAuthenticator.class);

    /**
     * Category passed to buildStatisticName for the three statistic names built in the static
     * block below.
     */
    private static final String STATS_AUTH_CATNAME = "appkey";
    private static final String INVALID_APPLICATION_KEY_ID = "Invalid Application Key ID";

    /**
     * This authenticator's static authentication stats.
     */
    private static String STATS_AUTH_ATTEMPTS, STATS_AUTH_SUCCESSFUL, STATS_AUTH_FAILED;

    /**
     * If building the names throws, only a warning is logged and the three statistic name fields
     * stay null.
     */
    static
    {
        try
        {
            STATS_AUTH_ATTEMPTS = UtilizationStatistics.AUTHENTICATION.buildStatisticName(
                    BrilabexAppKeyAuthenticator.STATS_AUTH_CATNAME, "attempts");
            STATS_AUTH_SUCCESSFUL = UtilizationStatistics.AUTHENTICATION.buildStatisticName(
                    BrilabexAppKeyAuthenticator.STATS_AUTH_CATNAME, "success");
            STATS_AUTH_FAILED = UtilizationStatistics.AUTHENTICATION.buildStatisticName(
                    BrilabexAppKeyAuthenticator.STATS_AUTH_CATNAME, "failed");
        }
        catch (Exception eGenerateStats)
        {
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

    private final String _missingAuthenticationMessage = "No authType or appKey parameter has been specified for Authentication Scheme: ";

    /**
     * ---------------------------------------------------------------------------------------------*
     * ----------------------CONSTRUCTOR------------------------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */
    public BrilabexAppKeyAuthenticator()
    {
        setName(BrilabexAppKeyAuthenticator.class.getSimpleName());
        setAuthenticationType(AuthenticationType.AUTH_BRILABEX_APPKEY);
        setEnabled(true);
    }

    /**
     * ---------------------------------------------------------------------------------------------*
     * ----------------------PUBLIC METHODS---------------------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    @Override
    public boolean matchesAuthRequest(HttpServletRequest httpRequest)
    {
        // True whenever a non-empty key id is present in the query parameter or header; the key
        // itself is not validated here.
        return BrilabexAppKeyAuthenticator.internalMatchesAuthRequest(httpRequest);
    }

    @Override
    public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
    {
        // Defaults to empty so the key managers below are never handed null when no credential was
        // found.
        String appKeyId = "";
        String tempKeyId = getCredentials(httpRequest);

        if (tempKeyId != null)
        {
            appKeyId = tempKeyId;
        }

        List<String> ipAddresses = new ArrayList<>();
        if (!StringUtilities.isNullOrEmpty(httpRequest.getHeader("x-forwarded-for")))
        {
            for(String ipAddr : httpRequest.getHeader("x-forwarded-for").split(","))
            {
                ipAddresses.add(ipAddr.trim());
            }
        }

        if (!StringUtilities.isNullOrEmpty(httpRequest.getHeader("X_FORWARDED_FOR")))
        {
            for(String ipAddr : httpRequest.getHeader("X_FORWARDED_FOR").split(","))
            {
                ipAddresses.add(ipAddr.trim());
            }
        }

        // The address the request comes from is always checked, as are the forwarded ones
        ipAddresses.add(httpRequest.getRemoteAddr());

        String user = null;
        // Application keys take precedence; the nonce path is tried only when no application key
        // has this id.
        ApplicationKey appKey = ApplicationKeyManager.getInstance().getApplicationKeyByKeyID(appKeyId);
        if (appKey != null)
        {
            // Throws on an allow-list or validity failure before the user name is read.
            validateAppKey(ipAddresses, appKey);
            user = appKey.getUserNameReference();
        }
        else
        {
            try
            {
                // Only NotAuthorizedException is caught here; it fires a failure event and becomes
                // a 401.
                NonceKey nonceKey = NonceKeyManager.getInstance().consume(appKeyId);
                user = nonceKey.getUserNameReference();
            }
            catch (NotAuthorizedException ex)
            {
                //BAD KEY, RETURN 401 UNAUTHENTICATED
                fireFailedApplicationKeyEvent(appKeyId, INVALID_APPLICATION_KEY_ID);
                throw new AuthenticatorException(new InvalidRequestException(INVALID_APPLICATION_KEY_ID,
                        RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
            }
        }

        // Runs after the key lookup for both key kinds, so the manager calls above have already
        // happened when this rejects the request.
        validateConfiguredUse(httpRequest);

        // Credentials are set only after every check above has passed.
        _credentials = new BrilabexUserNamePasswordCredentials(user);

        try
        {
            // Exceptions from the monitor are ignored so event reporting cannot fail an otherwise
            // successful authentication.
            AuthenticationUtilities.getSecurityMonitorThing().fireSuccessfulApplicationKeyEvent(appKeyId,"");
        }
        catch (Exception eFireEvent)
        {
        }
    }

    @Override
    public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
    {
        // The message ends with the authentication type's enum name.
        String exceptionMsg = this._missingAuthenticationMessage +
                AuthenticationType.AUTH_BRILABEX_APPKEY.name();

        AuthenticatorException ae = new AuthenticatorException(new InvalidRequestException(exceptionMsg,
                RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        ae.setAuthenticationType(AuthenticationType.AUTH_BRILABEX_APPKEY);

        throw ae;
    }

    /**
     * ---------------------------------------------------------------------------------------------*
     * ----------------------PACKAGE METHODS--------------------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    final static boolean internalMatchesAuthRequest(HttpServletRequest httpRequest)
    {
        boolean matches = false;
        // Non-null here also means non-empty, because getCredentials discards empty values.
        String appKeyId = getCredentials(httpRequest);
        if (appKeyId != null)
        {
            matches = true;
        }
        return matches;
    }

    public static String getAppKeyFromURL(HttpServletRequest httpRequest)
    {
        String appKeyId = null;
        String appKeyParam = httpRequest.getParameter("appKey");
        // An empty parameter counts as absent, which lets getCredentials fall back to the header.
        if (appKeyParam != null && !appKeyParam.isEmpty())
        {
            appKeyId = appKeyParam;
        }
        return appKeyId;
    }

    private static String getCredentials(HttpServletRequest httpRequest)
    {
        // The query parameter wins; the header is consulted only when the parameter is null or
        // empty.
        String appKeyId = getAppKeyFromURL(httpRequest);
        if (appKeyId == null)
        {
            String appKeyHeader = httpRequest.getHeader("appKey");
            if (appKeyHeader != null && !appKeyHeader.isEmpty())
            {
                appKeyId = appKeyHeader;
            }
        }
        return appKeyId;
    }

    final static boolean validateAuthenticationRequest(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final BrilabexSessionState sessionState, final Boolean sessionRequested, final BrilabexAppKeyAuthenticator authenticator) throws AuthenticatorException
    {
        boolean successful = false;
        // With no key id present, the method returns false and no statistics are touched.
        boolean matches = authenticator.matchesAuthRequest(httpRequest);

        if (matches)
        {
            // All three statistics are begun, but only one of success or failed is ended below,
            // together with attempts.
            UtilizationStatistics.AUTHENTICATION.beginStatistic(BrilabexAppKeyAuthenticator.STATS_AUTH_ATTEMPTS);
            UtilizationStatistics.AUTHENTICATION.beginStatistic(BrilabexAppKeyAuthenticator.STATS_AUTH_SUCCESSFUL);
            UtilizationStatistics.AUTHENTICATION.beginStatistic(BrilabexAppKeyAuthenticator.STATS_AUTH_FAILED);

            // Only the query parameter is tested, so a key sent in the header is accepted whatever
            // this setting is.
            if (!PlatformSubsystem.getSubsystemInstance().isAllowAppKeyAsURLParam() && getAppKeyFromURL(httpRequest) != null)
            {
                AuthenticatorException ae = new AuthenticatorException(new InvalidRequestException("ApplicationKey Is Not Allowed As A URL Parameter.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
                ae.setAuthenticationType(AuthenticationType.AUTH_BRILABEX_APPKEY);
                throw ae;
            }


            // A null session request is treated as not wanting a session.
            if (sessionRequested == null)
            {
                authenticator.setSupportsSession(false);
            }
            else
            {
                authenticator.setSupportsSession(sessionRequested.booleanValue());
            }

            // Only create and renew run authenticate; any other state besides timeout leaves the
            // challenge flag at its previous value.
            if (sessionState == BrilabexSessionState.SESSION_CREATE || sessionState == BrilabexSessionState.SESSION_RENEW)
            {

                try
                {
                    // Any Throwable from authenticate is caught and turned into a required
                    // challenge, so the caller sees the challenge's exception rather than the
                    // original failure.
                    authenticator.authenticate(httpRequest, httpResponse);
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
                // A timed-out session forces a challenge without attempting authentication.
                authenticator.setRequiresChallenge(true);
            }

            // issueAuthenticationChallenge throws in every case, so a required challenge ends this
            // call with its 401 exception.
            if (authenticator.getRequiresChallenge())
            {
                authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
                // If it returns, that means the authentication succeeded.
                successful = true;
                authenticator.setRequiresChallenge(false);
            }
            // successful is true only if authenticate returned normally.
            if (successful)
                UtilizationStatistics.AUTHENTICATION.endStatistic(BrilabexAppKeyAuthenticator.STATS_AUTH_SUCCESSFUL);
            else
                UtilizationStatistics.AUTHENTICATION.endStatistic(BrilabexAppKeyAuthenticator.STATS_AUTH_FAILED);

            UtilizationStatistics.AUTHENTICATION.endStatistic(BrilabexAppKeyAuthenticator.STATS_AUTH_ATTEMPTS);
        }

        return successful;
    }

    /**
     * ---------------------------------------------------------------------------------------------*
     * ----------------------PRIVATE METHODS--------------------------------------------------------*
     * ---------------------------------------------------------------------------------------------*
     */

    private void validateConfiguredUse(HttpServletRequest httpRequest) throws AuthenticatorException
    {
        try
        {
            // When SSO is disabled, app keys are accepted on any endpoint.
            if (ThreadLocalContext.getSSOContext().isSSOEnabled())
            {
                String uri = httpRequest.getRequestURI();
                String method = httpRequest.getMethod();
                if (!ThreadLocalContext.getSSOContext().isSSOAppKeyAuthEndpointValid(uri, method))
                {
                    throw new SSOException("AppKeys are not allowed for the request's endpoint when SSO is enabled");
                }
            }
        }
        // If the config check threw an exception, handle it and return 401 Unauthorized
        catch (Exception e)
        {
            // Any exception from the check, including the SSOException thrown above, becomes a 401
            // carrying that exception's message.
            throw new AuthenticatorException(new InvalidRequestException(e.getMessage(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
    }

    private void validateAppKey(List<String> ipAddresses, ApplicationKey appKey) throws AuthenticatorException
    {
        // Starts true and is cleared by any failing address; the loop still visits every address
        // so each rejected one is logged.
        boolean allowlistPassed = true;

        for (String ipAddress : ipAddresses)
        {
            if (!appKey.validateIPAddress(ipAddress))
            {
                allowlistPassed = false;
                _securityLogger.debug("IP [" + ipAddress + "] not on Application Key Allow-List");
            }
        }


        if (!allowlistPassed)
        {
            String msg = "Request IP address(es) not found on Application Key Allow-List";
            fireFailedApplicationKeyEvent(appKey.getKeyID(), msg);
            throw new AuthenticatorException(new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }

        // The allow-list is checked first, so an off-list request gets the allow-list message even
        // when the key is also invalid.
        if (!appKey.isValidKey())
        {
            String msg = "AppKey [" + appKey.getName() + "] has expired";
            fireFailedApplicationKeyEvent(appKey.getKeyID(), msg);
            _securityLogger.warn(msg);
            throw new AuthenticatorException(new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
    }

    private void fireFailedApplicationKeyEvent(String appKeyId, String message)
    {
        try
        {
            // Exceptions from the monitor are ignored so reporting cannot replace the
            // AuthenticatorException the caller is about to throw.
            AuthenticationUtilities.getSecurityMonitorThing().fireFailedApplicationKeyEvent(appKeyId,message);
        }
        catch (Exception eFireEvent)
        {
        }
    }

}
