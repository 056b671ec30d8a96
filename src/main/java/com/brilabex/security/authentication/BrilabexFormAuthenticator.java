/*
 * Handles form-based sign-in for web requests. It recognises login, confirm-credentials and
 * change-password posts by markers in the request URL, checks the user against an organization,
 * and stores the next page for the browser as the session attribute redirectUri.
 * validateAuthenticationRequest is the static entry point: it starts utilization statistics, calls
 * authenticate when a session is being created or renewed, and otherwise issues a challenge that
 * redirects to the organization's FormLogin page. Password reset takes two requests:
 * confirmUserForReset matches user, email and organization, stores an application key that expires
 * after two hours, and mails a link carrying its key ID; the change-password branch of
 * authenticate then checks that key against the submitted user before it assigns the new password
 * and deletes the key. Privileged steps put a superuser security context on the thread-local and
 * clear it afterwards.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.things.Thing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;

/**
 * authenticate writes userMessage and the inherited credentials, so an instance keeps state from
 * the last request it handled.
 */
public final class BrilabexFormAuthenticator extends Authenticator
{
    /**
     * Receives the outcome of each login, reset and redirect step; debug calls are guarded so that
     * messages are only built when debug is on.
     */
    private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(BrilabexFormAuthenticator.class);
    
    /**
     * Category passed to buildStatisticName for all three statistic names below.
     */
    private static final String STATS_AUTH_CATNAME = "form";
    /**
     * Assigned in the static block; if building any name fails, that name and the ones after it
     * stay null, and the begin and end calls receive null.
     */
    private static String STATS_AUTH_ATTEMPTS;
    private static String STATS_AUTH_SUCCESSFUL;
    private static String STATS_AUTH_FAILED;
    
    /**
     * Holds the INVALID_CREDENTIALS token, "invalid-organization-credentials", which the public
     * challenge appends as loginErrorMessage.
     */
    public static final String CREDENTIALS_DO_NOT_MATCH_ERROR_MESSAGE;
    private static final long serialVersionUID = 8404355678357408064L;
    /**
     * Last fallback for the From address of the reset email, used only when the mail server has
     * neither defaultFrom nor accountId set.
     */
    private static final String EMAIL_FROM_DEFAULT = "donotreply@donotreply.twx";
    /**
     * Configuration table on the mail server thing from which the proxy host, scheme and port and
     * the From settings are read.
     */
    private static final String CONNECTION_INFOTABLE = "ConnectionInfo";
    private static final String ACCOUNT_ID = "accountId";
    /**
     * Second choice for the From address, read after defaultFrom turns out empty.
     */
    private static final String ACCOUNT_ID_PROPERTY = "accountId";
    private static final String DEFAULT_FROM_PROPERTY = "defaultFrom";
    /**
     * Added to DateTime.now() for a new reset key, so a key created at 10:00 expires at 12:00.
     */
    private static final int APP_KEY_EXPIRATION_HOURS = 2;
    /**
     * Holds the "incorrect-information" token, the default message for login and confirm redirects
     * after a failed check.
     */
    private static final String GENERIC_INFO_MESSAGE;
    /**
     * Holds the "reset-failed" token, used as the message whenever a change-password request
     * fails.
     */
    private static final String GENERIC_RESET_MESSAGE;
    
    /**
     * authenticate overwrites this on each call according to the request type;
     * validateAuthorization and the reset failure paths put it in the redirect URL.
     */
    private String userMessage = GENERIC_INFO_MESSAGE;
    
    /**
     * The statistic names sit inside the try so that a failure there is only logged; the three
     * final message fields are assigned after the try, so they are definitely assigned whatever
     * happens above.
     */
    static
    {
        // Build the authentication statistic names
        try
        {
            STATS_AUTH_ATTEMPTS = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "attempts");
            STATS_AUTH_SUCCESSFUL = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME,"success");
            STATS_AUTH_FAILED = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "failed");
        }
        catch(Exception eLog)
        {
            _securityLogger.warn("Failed to initialize authentication statistics");
        }
        
        CREDENTIALS_DO_NOT_MATCH_ERROR_MESSAGE = LoginFormMessage.INVALID_CREDENTIALS.getToken();
        GENERIC_INFO_MESSAGE  = LoginFormMessage.INCORRECT_INFORMATION.getToken();
        GENERIC_RESET_MESSAGE = LoginFormMessage.RESET_FAILED.getToken();
    }
    
    /**
     * Each constant wraps the lower-case token that redirect URLs carry in the loginErrorMessage
     * query parameter.
     */
    public enum LoginFormMessage
    {
        CHECK_EMAIL_RESET_PASSWORD("check-email-reset-password"),
        ENTER_ALL_VALUES("enter-all-values"), 
        INCORRECT_INFORMATION("incorrect-information"),
        INTERNAL_ERROR_EMAIL("internal-error-email"),
        INVALID_CREDENTIALS("invalid-organization-credentials"),
        LOGIN_FAILED("login-failed"),
        NO_EMAIL_SERVER("no-email-server-configured"),
        PASSWORD_CHANGED("password-changed"),
        RESET_FAILED("reset-failed"),
        NOT_ORG_MEMBER("user-not-organization-member"),
        UNKNOWN_ERROR("unknown-login-error");
        
        private String _token;
        
        LoginFormMessage(String token)
        {
            _token = token;
        }
        
        public String getToken()
        {
            return _token;
        }
        
        /**
         * Trims and lower-cases the input and compares it with every token, returning the matching
         * canonical token; for example "  Login-Failed " gives "login-failed", while "foo" or
         * blank input gives "unknown-login-error".
         */
        public static String validateMessageToken(String tokenToCheck)
        {
            if(StringUtilities.isNotBlank(tokenToCheck))
            {
                for(LoginFormMessage msg : LoginFormMessage.values())
                {
                    if(msg.getToken().equals(tokenToCheck.trim().toLowerCase()))
                    {
                        return msg.getToken();
                    }
                }
            }
            return UNKNOWN_ERROR.getToken();
        }
    }
    
    /**
     * Picks the FormLogin sub-path in setRedirect: LOGIN adds none, CONFIRM adds "confirm/", and
     * RESET adds "reset/" plus the Summary and user-id parameters.
     */
    private enum RedirectType
    {
        LOGIN,
        CONFIRM,
        RESET;
    }
    
    /**
     * Property names that confirmUserForReset reads from the mail server's ConnectionInfo table to
     * choose the host, scheme and port of the emailed reset link.
     */
    private class MailServerConstants
    {
        private static final String CONNECTION_SETTINGS_TABLE = "ConnectionInfo";
        private static final String BRILABEX_PROXY_SCHEME_PROPERTY = "platformProxyScheme";
        private static final String BRILABEX_PROXY_HOST_PROPERTY = "platformProxyHost";
        private static final String BRILABEX_PROXY_PORT_PROPERTY = "platformProxyPort"; 
    }

    /**
     * Registers under the simple class name with the form authentication type and starts enabled.
     */
    public BrilabexFormAuthenticator()
    {
        setName(BrilabexFormAuthenticator.class.getSimpleName());
        setAuthenticationType(AuthenticationType.AUTH_BRILABEX_FORM);
        setEnabled(true);
    }
    
    /**
     * True only for URLs that contain one of the three action markers; a plain request for the
     * login page does not match.
     */
    @Override
    public boolean matchesAuthRequest(HttpServletRequest httpRequest)
    {
        return internalMatchesAuthRequest(httpRequest);
    }

    /**
     * Always passes failedLogin as true, so the redirect carries the invalid-credentials message;
     * the greedy path in validateAuthenticationRequest calls the internal method with false
     * instead.
     */
    @Override
    public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
    {
        issueAuthenticationChallengeInternal(httpRequest, httpResponse, true);
    }
            
    /**
     * Runs in two stages: it first makes sure the session holds a redirectUri, keeping one that is
     * already there or else building and checking one from this request, and then sends the
     * browser to /Brilabex/FormLogin/<org>.
     */
    private void issueAuthenticationChallengeInternal(HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean failedLogin) throws AuthenticatorException
    {
        // getSession(true) creates a session if none exists, so the saved URI has a place to live
        // across the trip through the login page.
        HttpSession session = httpRequest.getSession(true);
        String redirectUri = (String) session.getAttribute("redirectUri");
        if(_securityLogger.isDebugEnabled()) _securityLogger.debug("Redirect URI in session is [{}]", redirectUri);
        if(StringUtilities.isNullOrEmpty(redirectUri))
        {
            // If we don't already have a redirectUri, we'll create a new one based on the current request, if appropriate. 
            redirectUri = httpRequest.getRequestURI();
            // Appends the query string after "?", so request URI /app/page with query a=1 is saved
            // as /app/page?a=1.
            if(httpRequest.getQueryString() != null)
            {
                redirectUri += "?" + httpRequest.getQueryString();
                if(_securityLogger.isDebugEnabled()) _securityLogger.debug("Retrieved the URI from original request [{}]",redirectUri);
            }
            else
            {
                _securityLogger.debug("No QueryString in request. RedirectUri [{}]", redirectUri);
            }
            
            // Throws an exception if there is an invalid character
            try
            {
                RESTAPIConstants.checkResponseString(redirectUri);
            }
            catch (InvalidRequestException e)
            {
                _securityLogger.warn("Invalid redirect URI");
                // A rejected URI ends the challenge here, before anything is stored or sent.
                throw new AuthenticatorException("Invalid redirect URI", e);
            }
            // Stored only when ESAPI accepts it as a redirect location; otherwise the session
            // keeps no redirectUri and the challenge goes on.
            setRedirectAttribute(session, redirectUri);
        }
        
        // Redirect back to the Brilabex Login page since it will be the same page for all Organizations
        // Forwarding the Organization to the page for templates
        try
        { 
            // For example,
            // /Brilabex/FormLogin/Everyone?loginErrorMessage=invalid-organization-credentials.
            String orgName = getOrganizationName(httpRequest); 

            // With failedLogin false and no organization parameter or cookie, the path is just
            // /Brilabex/FormLogin/Everyone.
            StringBuilder sb = new StringBuilder("/");
            sb.append("Brilabex");
            sb.append("/");
            sb.append("FormLogin");
            sb.append("/");
            sb.append(orgName);
            if (failedLogin)
            {
                sb.append("?");
                sb.append("loginErrorMessage");
                sb.append("=");
                sb.append(CREDENTIALS_DO_NOT_MATCH_ERROR_MESSAGE);
            }
            // Any failure while resolving the organization or sending the redirect is caught below
            // and rethrown as an internal-error request exception.
            ESAPI.httpUtilities().sendRedirect(httpResponse, sb.toString());
            if(_securityLogger.isDebugEnabled()) _securityLogger.debug("Sending redirect to [{}]",sb.toString());
        }
        catch(Exception e)
        {
            _securityLogger.warn("ERROR redirecting to Brilabex Login page: " + e.getMessage());
            throw new AuthenticatorException(new InvalidRequestException("ERROR redirecting to Brilabex Login page: " + e.getMessage(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR));
        }
    } 
    
    // Organization from the request parameter, else from the organization cookie, else the default organization
    String getOrganizationName(HttpServletRequest httpRequest)
    {
    	// A parameter that is present wins even when it is empty, because only null sends the
    	// lookup on to the cookie or the default.
    	String value = httpRequest.getParameter("OrganizationName");
        // The organization cookie is read only when the user management subsystem is set to
        // default to form authentication.
        if(value == null && ((UserManagementSubsystem) SubsystemManager.getInstance().getEntityDirect(UserManagementSubsystem.class.getSimpleName())).IsDefaultToHttpFormAuth())
        {
            Cookie orgCookie = AuthenticationUtilities.getOrganizationCookie(httpRequest);                    
            if(orgCookie != null)
            {
                String cookieValue = orgCookie.getValue();
                try
                {
                    // The cookie value is URL-decoded as UTF-8 and accepted only if an
                    // organization of that name exists; a decode or lookup failure is logged and
                    // the name falls through to the default.
                    String newOrg = URLDecoder.decode(cookieValue, "UTF8");
                    if(OrganizationManager.getInstance().hasEntity(newOrg))
                    {
                        value = newOrg;
                    }
                    else
                    {
                        _securityLogger.warn("Tried and failed to find Organization {} from cookie. Redirecting to {} instead", newOrg, "Everyone");
                    }
                }
                catch(Exception e)
                {
                    _securityLogger.warn("Caught exception checking if Organization {} exists during Form Login redirect", cookieValue);
                }
            }
            else
            {
                _securityLogger.warn("Failed to find Organization cookie while sending FormLogin redirect.");
            }
        }
        
        // Used when neither the parameter nor a usable cookie supplied a name.
        value = value == null ? "Everyone" : value; // default value;         
        return value;
    }

    /**
     * Picks a path from the URL marker: a login checks the credentials and membership and stores
     * the credentials; confirm-credentials starts a reset; anything else runs the membership check
     * and, for change-password, checks the reset key. Only the login path throws on failure; the
     * other paths store a redirect and return normally.
     */
    @Override
    public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException
    {
        // Make sure credentials are cleared from the authenticator
        _credentials = null;
        
        // unescapeHtml turns HTML entities back into characters, so a submitted password "a&amp;b"
        // is checked as "a&b".
        String userName = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("brilabex-form-userid"));
        String password = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("brilabex-form-password"));
        String orgName = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("OrganizationName"));
        String securityMessage = "";
        // RESET requests take the reset-failed message, while login and confirm requests take
        // incorrect-information; validateAuthorization places this message in any redirect it
        // stores.
        RedirectType redirectType = getRedirectTypeForRequest(httpRequest);
        if(redirectType == RedirectType.RESET)
        {
            userMessage = GENERIC_RESET_MESSAGE;
        }
        else
        {
            userMessage = GENERIC_INFO_MESSAGE;
        }
        // Clear user credentials
        setCredentials("", "");

        // Credentials were just set to empty strings, so every failing path leaves the
        // authenticator holding blanks; only a successful login stores the real pair.
        if (isLoginRequest(httpRequest))
        {
            // Validate the login request
            try
            {
                // Any AuthenticatorException from the credential check or the membership check
                // lands in the catch below; other exception types are not caught here.
                AuthenticationUtilities.validateCredentials(userName, password, httpRequest);
                // Returns false without throwing for an unknown organization or user, a disabled
                // or locked user, or a non-member, having already stored a redirect.
                boolean validateAuth = validateAuthorization(httpRequest, userName, orgName, securityMessage, redirectType);              

                if (!validateAuth)
                {
                    if (_securityLogger.isWarnEnabled())
                    {
                        _securityLogger.warn("{}", securityMessage);    
                    }

                    try
                    {
                        // A failure in the security monitor is only logged, so it cannot replace
                        // the login failure being reported.
                        AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(userName,securityMessage);                    
                    }
                    catch(Exception eLog)
                    {
                        _applicationLogger.warn("Failed to fire 'FailedLoginEvent'");
                    }
                    // This exception is an AuthenticatorException inside the same try, so the
                    // catch below also handles it: the failed-login event fires again there and
                    // the stored redirect is replaced with the login-failed one.
                    throw new AuthenticatorException(new InvalidRequestException(securityMessage, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
                }           
            }
            catch (AuthenticatorException eValidate)
            {
                try
                {
                	_securityLogger.warn("Error on login attempt", eValidate);
                    AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(userName,eValidate.getMessage());                    
                }
                catch(Exception eLog)
                {
                    _applicationLogger.warn("Failed to fire 'FailedLoginEvent'");
                }
                // Stores a LOGIN redirect such as
                // /Brilabex/FormLogin/Everyone?loginErrorMessage=login-failed before rethrowing.
                setRedirect(httpRequest, orgName, LoginFormMessage.LOGIN_FAILED.getToken(), RedirectType.LOGIN);
                // The wrapped exception reaches validateAuthenticationRequest, which catches it
                // and falls back to issuing a challenge.
                throw new AuthenticatorException(eValidate);
            }                          

            // the user is logged in, store the credentials
            setCredentials(userName, password);
            
            // Runs after the credentials are stored; a monitor failure here is only logged and
            // does not undo the login.
            try
            {
                AuthenticationUtilities.getSecurityMonitorThing().fireSuccessfulLoginEvent(userName, "");
            }
            catch(Exception e)
            {
                _applicationLogger.warn("Failed to fire 'SuccessfulLoginEvent'");
            }
        }
        else if (isConfirmCredRequest(httpRequest))
        {
            // This is the first part of the password change; we look for an email server, 
            // then send the information to change the password.
            confirmUserForReset(httpRequest);
        }
        else
        {
            // When called through validateAuthenticationRequest, this branch is reached only by
            // change-password URLs, because matching needs one of the three markers.
            boolean validateAuth = validateAuthorization(httpRequest, userName, orgName, securityMessage, redirectType);
            // Looked up by the submitted name, independently of the membership result above.
            User userInstance = UserManager.getInstance().getEntityDirect(userName);
            if (validateAuth)
            {
                // A failed membership check skips this block and goes to the else branch, which
                // logs and fires the failed-login event without throwing.
                if (isChangePasswordRequest(httpRequest))
                {
                    String newPassword = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("brilabex-form-new-password"));
                    String confirmPassword = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("brilabex-form-new-password-confirm"));
                    // Summary carries the application key ID that confirmUserForReset put into the
                    // emailed link.
                    String givenToken = httpRequest.getParameter("Summary");  //TODO Add summary constant
                    try
                    {
                        // A missing or unknown key ID gives null here and goes to the "No token in
                        // request" branch.
                        ApplicationKey token = ApplicationKeyManager.getInstance().getApplicationKeyByKeyID(givenToken);
                        if(token != null)
                        {
                            if(!token.IsExpired())
                            {
                                String tokenUser = token.GetUserName();
                                // The key's user and the submitted user id are compared ignoring
                                // case, so a key issued for "Alice" accepts "alice".
                                if(tokenUser.equalsIgnoreCase(userName))
                                {
                                    // user id for the token and the one entered match. Change the password
                                    setUsersPassword(userInstance, newPassword, confirmPassword, "User reset password");
                                    deleteResetToken(token.getName(), "Password reset by user");
                                    
                                    if(_securityLogger.isWarnEnabled()) _securityLogger.warn("[{}] of: [{}] has reset their password", userName, orgName);
                                    // On success the user goes to the login page with the
                                    // password-changed message instead of the reset page.
                                    setRedirect(httpRequest, orgName, LoginFormMessage.PASSWORD_CHANGED.getToken(), RedirectType.LOGIN);
                                }
                                else
                                {
                                    if(_securityLogger.isErrorEnabled())   _securityLogger.error("Reset attempt failed for [{}]: Invalid token", userName);
                                    // A mismatch keeps the key and sends the user back to the
                                    // reset page with the same Summary and user id from this
                                    // request.
                                    setRedirect(httpRequest, orgName, userMessage, RedirectType.RESET);
                                }
                            }
                            else
                            {
                                // token is expired, we need to remove it and restart the process
                                deleteResetToken(token.getName(), "Reset token was expired");
                                
                                // The expired key was deleted first, so the user has to request a
                                // new email before trying again.
                                if(_securityLogger.isErrorEnabled())   _securityLogger.error("Reset attempt failed for [{}]: Token expired", userName);
                                setRedirect(httpRequest, orgName, userMessage, RedirectType.RESET);
                            }
                        }
                        else
                        {
                            if(_securityLogger.isErrorEnabled()) _securityLogger.error("Reset attempt failed for [{}]: No token in request", userName);
                            setRedirect(httpRequest, orgName, userMessage, RedirectType.RESET);
                        }
                    }
                    catch (Exception e)
                    {
                        // Every internal failure produces the same reset-page redirect; the
                        // browser only sees reset-failed, and the log line names the user.
                        if(_securityLogger.isErrorEnabled()) _securityLogger.error("Reset attempt failed for [{}]: Internal exception", userName);
                        setRedirect(httpRequest, orgName, userMessage, RedirectType.RESET);
                    }
                }
            }
            else
            {
                // validateAuth was false -- An error occurred
                if (_securityLogger.isWarnEnabled())
                {
                    // This path returns normally, so validateAuthenticationRequest counts the call
                    // as successful and clears the challenge flag.
                    _securityLogger.warn("{}", securityMessage);
                }

                try
                {
                    AuthenticationUtilities.getSecurityMonitorThing().fireFailedLoginEvent(userName, securityMessage);                    
                }
                catch(Exception eLog)
                {
                    _applicationLogger.warn("Failed to fire 'FailedLoginEvent'");
                }
            }
        }
    }
    
    /**
     * Checks in order that the organization exists, that the user exists, that the user is enabled
     * and not locked, and that the user belongs to the organization; each failure stores a
     * redirect built from userMessage and redirectType and returns false. An empty organization
     * name skips every check and returns true.
     */
    private boolean validateAuthorization(HttpServletRequest httpRequest, String userName, String orgName, String securityMessage, RedirectType redirectType)
            throws AuthenticatorException
    {
        User userInstance = null;
        Organization orgInstance = null;
        boolean authorized = true;
        if (StringUtilities.isNonEmpty(orgName))
        {
            orgInstance = OrganizationManager.getInstance().getEntityDirect(orgName);
            if (orgInstance != null)
            {
                // We have the organization instance, now get the user.
                userInstance = UserManager.getInstance().getEntityDirect(userName);
                if (userInstance != null)
                {
                    // We have the user instance, make sure it's valid and enabled user.
                    if (!userInstance.isEnabled() || userInstance.isLocked())
                    {
                        // When a user is both disabled and locked, the message says "locked.".
                        String userState = "disabled.";
                        if (userInstance.isLocked())
                        {
                            userState = "locked.";
                        }

                        // The user instance is invalid.
                        securityMessage = "Account For User Name [" +  userName + "] is " + userState;
                        setRedirect(httpRequest, orgName, userMessage, redirectType);
                        authorized = false;
                    }
                    else
                    {
                        // Temporarily create a security context for the user for permissions.
                        SecurityContext temporarySecurityContext = SecurityContext.createUserContext(userInstance);
                        // Membership is read from a security context built only for this query; it
                        // is not installed on the thread.
                        if (!temporarySecurityContext.getOrganizations().containsMember(new EntityReference(orgInstance)))
                        {
                            // User is not a part of the provided organization.
                            securityMessage = "User [" + userName + "] not in organization [" + orgName + "]";
                            setRedirect(httpRequest, orgName, userMessage, redirectType);
                            authorized = false;
                        }
                    }
                }
                else
                {
                    // The user name provided is invalid.
                    securityMessage = "Invalid User Name Entered [" + userName + "]";
                    setRedirect(httpRequest, orgName, userMessage, redirectType);
                    authorized = false;
                }
            }
            else
            {
                // The organization name given is not a real organization.
                securityMessage = "Invalid Organization Name [" + orgName + "]";
                setRedirect(httpRequest, orgName, userMessage, redirectType);
                authorized = false;
            }
        }
        
        return authorized;
    }
    
    // -------------------------------------------------------------------------------------
    // STATIC METHODS
    // -------------------------------------------------------------------------------------
    
    final static boolean internalMatchesAuthRequest(HttpServletRequest httpRequest)
    {
        // True for login, confirm-credentials and change-password URLs; the same test decides
        // whether validateAuthenticationRequest does anything beyond the greedy redirect.
        return isLoginRequest(httpRequest) || isPasswordRelatedRequest(httpRequest);
    }
    
    /**
     * Returns true when the request was handled, either by successful authentication or by a
     * challenge redirect. It returns false when a matching request failed without a challenge, or
     * when a non-matching request does not qualify for the greedy redirect.
     */
    final static boolean validateAuthenticationRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, 
            BrilabexSessionState sessionState, Boolean sessionRequested, BrilabexFormAuthenticator authenticator) throws AuthenticatorException
    {
        boolean successful = false;
        
        // Starts as true and is cleared only after authenticate succeeds, or after a
        // confirm-credentials request fails.
        authenticator.setRequiresChallenge(true);
        if (internalMatchesAuthRequest(httpRequest))
        {
            // All three statistics begin together; at the end only one of success or failed is
            // ended, and attempts is always ended.
            UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_ATTEMPTS);
            UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_SUCCESSFUL);
            UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_FAILED);
            
            // A null request for a session is treated as true.
            if (sessionRequested == null) sessionRequested = true;
            authenticator.setSupportsSession(sessionRequested);

            // Only session creation or renewal runs authenticate; for a timeout or any other state
            // the challenge flag stays set and a challenge follows.
            if (   
                    sessionState == BrilabexSessionState.SESSION_CREATE ||
                    sessionState == BrilabexSessionState.SESSION_RENEW              
                )
            {
                try
                {
                    authenticator.authenticate(httpRequest, httpResponse);
                    
                    _applicationLogger.debug("Authenticator succeeded");
                    successful = true;
                    authenticator.setRequiresChallenge(false);
                }
                catch(Throwable t)
                {
                    _applicationLogger.debug("Authenticator failed");
                    // For a failed confirm-credentials request no challenge is sent, so whatever
                    // redirect confirmUserForReset had stored in the session remains.
                    if(isConfirmCredRequest(httpRequest)) // Return back to the login form since we can't find a request with a match
                    {
                        authenticator.setRequiresChallenge(false); // we don't want a challenge to be sent back
                    }
                }
            }
            else if (sessionState == BrilabexSessionState.SESSION_TIMEOUT)
            {
                // Session expired since last request
            }
            
            // Issuing the challenge also sets successful, so a challenged request returns true and
            // ends the success statistic.
            if (authenticator.getRequiresChallenge())
            {
                authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
                successful = true;
            }
            
            if(successful)
            {
                UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_SUCCESSFUL);
            }
            else
            {
                UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_FAILED);
            }
            
            UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_ATTEMPTS);
        }
        else if(useGreedyFormAuth(httpRequest))
        {
            if (sessionRequested == null) sessionRequested = true;
            authenticator.setSupportsSession(sessionRequested);
            authenticator.issueAuthenticationChallengeInternal(httpRequest, httpResponse, false);
            successful = true;
        }
        
        return successful;
    }
    
    // Form auth applies when it is the default, no Authorization header is sent and an organization cookie exists
    private static boolean useGreedyFormAuth(HttpServletRequest httpRequest)
    {
        // A browser that has the organization cookie and sends no Authorization header qualifies
        // when form authentication is the default; a client that sends any Authorization header
        // does not.
        boolean haveCookie = AuthenticationUtilities.getOrganizationCookie(httpRequest) != null;
        boolean emptyAuthHeader = StringUtils.isBlank(httpRequest.getHeader("Authorization"));                
        UserManagementSubsystem userManagementSubsystem = (UserManagementSubsystem) SubsystemManager.getInstance().getEntityDirect(UserManagementSubsystem.class.getSimpleName());
        return userManagementSubsystem.IsDefaultToHttpFormAuth() && emptyAuthHeader && haveCookie;
    }
    
    /**
     * Clears the password, installs a superuser context, assigns the new password, stores the new
     * credentials, and records the change through a model transaction; the context is cleared on
     * both the failure path and the normal path.
     */
    private void setUsersPassword(User user, String password, String confirmPassword, String changeReason) throws AuthenticatorException
    {
        // Clear the current password
        user.setPassword("");
        // The superuser context stays on this thread until one of the clearSecurityContext calls
        // below.
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        
        // Assign the new password
        try
        {
            user.AssignNewPassword(password, confirmPassword);
            
        }
        catch(Exception e)
        {
            _securityLogger.warn("ERROR assigning new password: " + e.getMessage());
            ThreadLocalContext.clearSecurityContext();
            // The context is cleared before the throw, so the caller's thread is not left with
            // superuser rights.
            throw new AuthenticatorException(new InvalidRequestException("ERROR assigning new password: " + e.getMessage(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR));
        }
        
        // Set the authenticators credentials with the new password
        setCredentials(user.getName(), password);
        
        // Update the user entity so the change is recorded in its history
        try {
            // Failures while updating the history are only logged; the password assigned above
            // stays in effect.
            TransactionFactory.createModelTransaction(() -> {
                try {
                    // The change reason passed in, such as "User reset password", is recorded with
                    // programmatic mode and with permission writes skipped.
                    SerializationOptions updateOptions = new SerializationOptions(changeReason, new SerializationOption[]
                            {
                                    SerializationOptions.ModeOption.PROGRAMMATIC,
                                    SerializationOptions.ImportOption.SKIP_PERMISSION_WRITES
                            });
                    UserManager.getInstance().updateEntity(user, updateOptions);
                } catch (Exception e) 
                {
                    _applicationLogger.warn("Unable to update user's change history: " + e.getMessage());
                }            
            });
        } 
        catch (Exception e) 
        {
            _applicationLogger.warn("Unable to create transaction to change user's history: " + e.getMessage());
        }
        
        // remove security context
        ThreadLocalContext.clearSecurityContext();
    }
    
    /**
     * Saves the reset key under a superuser context inside a model transaction; failures are
     * logged and not rethrown, so the caller carries on either way.
     */
    private void createResetToken(ApplicationKey resetToken) throws Exception
    {
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        try 
        {
            TransactionFactory.createModelTransaction(() ->
            {
                try
                {
                    ApplicationKeyManager.getInstance().createEntity(resetToken, "Token for resetting password", true);
                    
                } 
                catch (Exception e)
                {
                    _applicationLogger.error("Unable to create token for Reset Password: " + e.getMessage());
                }
            });
        } 
        catch (Exception e)
        {
            _applicationLogger.error("Unable create transaction to update user's change history: " + e.getMessage());
        }
        ThreadLocalContext.clearSecurityContext();
    }
    
    /**
     * Deletes the named key under a superuser context inside a model transaction; failures are
     * only logged, so the reset flow continues.
     */
    private void deleteResetToken(String tokenName, String reason) throws Exception
    {
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        try 
        {
            TransactionFactory.createModelTransaction(() ->
            {
                try
                {
                    ApplicationKeyManager.getInstance().deleteEntity(tokenName, reason, true);
                } 
                catch (Exception e)
                {
                    _applicationLogger.warn("Unable to delete token for Reset Password: " + e.getMessage());
                }
            });
        } 
        catch (Exception e)
        {
            _applicationLogger.error("Unable create transaction to delete token for Reset Password: " + e.getMessage());
        }
        ThreadLocalContext.clearSecurityContext();
    }
    
    /**
     * Needs the organization, user id and email all to be non-empty; otherwise it redirects to the
     * confirm page with enter-all-values. Every path past that check ends on the login page with
     * check-email-reset-password, whether or not a user matched, so the response looks the same
     * for unknown users, wrong emails and non-members.
     */
    private void confirmUserForReset(HttpServletRequest httpRequest) throws AuthenticatorException
    {
        String orgName = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("OrganizationName"));
        String userName = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("brilabex-form-userid"));
        String email = StringEscapeUtils.unescapeHtml(httpRequest.getParameter("brilabex-form-email"));
        if(_applicationLogger.isDebugEnabled())
        {
            _applicationLogger.debug("Confirm User Input Parameters:");
            _applicationLogger.debug("--Organization Name: [" + orgName + "]");
            _applicationLogger.debug("--User Name: [" + userName + "]");
        }

        String result = LoginFormMessage.CHECK_EMAIL_RESET_PASSWORD.getToken();
        RedirectType redirectType = RedirectType.LOGIN;
        if(StringUtilities.isNonEmpty(orgName) && StringUtilities.isNonEmpty(userName) && StringUtilities.isNonEmpty(email)) // If we have all three fields then see if we find a match
        {
            // We have the input fields that have some stuff in them, try to find the user in 
            // the Organization
            User user  = UserUtilities.findUserDirect(userName);
            // The user is found by name alone; the submitted organization is checked afterwards
            // against the user's memberships.
            if(null != user)
            {
                // Compare email addresses
                if(user.internalGetProperty("emailAddress").getValue().toString().equalsIgnoreCase(email))
                {
                    // If the user is member of the Organization, then we can initiate the password reset
                    ArrayList<String> organizations = user.getOrganizationNames();
                    String resetMailServer = null;
                    String subject = null;
                    String emailContent= null;
                    Organization org1 = null;
                    boolean isMemberOfOrganization = false;
                    for(String organization : organizations)
                    {
                        organization = StringUtils.substringBefore(organization, ":");
                        if(organization.equalsIgnoreCase(orgName))
                        {
                            // The user is a member
                            isMemberOfOrganization = true;
                            // The reset mail server name and the subject and content templates
                            // come from the organization the user matched.
                            org1 = OrganizationManager.getInstance().getEntityDirect(orgName);
                            resetMailServer = org1.getResetMailServer();
                            subject = org1.getResetMailSubject();
                            emailContent = org1.getResetMailContent();
                            break;
                        }
                    }

                    if(isMemberOfOrganization)
                    {
                        if(_securityLogger.isWarnEnabled()) _securityLogger.warn("User [{}] is a member of [{}] and has confirmed their personal information - sending reset email", userName, orgName);
                        try
                        {
                            // Fails with ClassNotFoundException, caught below, when the mail thing
                            // class is not on the classpath.
                            Class.forName("com.brilabex.things.mail.MailThing");
                            Thing resetServer = ThingUtilities.findThingDirect(resetMailServer);
                            if(resetServer != null)
                            {
                                // SendMessage is found by reflection with six String parameters;
                                // the invocation below passes from, to, two empty strings, the
                                // subject and the content.
                                Method sendMailMethod = resetServer.getClass().getMethod("SendMessage", String.class,String.class,String.class,String.class,String.class,String.class);
                                
                                // First, we want to see if the user has an expired token as then I want to remove it. 
                                String resetTokenId = userName + "resetToken";
                                // Key names are the user name plus "resetToken", so "alice" maps
                                // to "aliceresetToken" and each user has at most one key under
                                // that name.
                                ApplicationKey resetToken = ApplicationKeyManager.getInstance().getEntityDirect(resetTokenId);
                                // A key that has not expired is reused, so repeated requests
                                // within the two hours mail the same key ID.
                                if(resetToken != null && resetToken.IsExpired())
                                {
                                    // User has a token, but it's expired, delete it
                                    _applicationLogger.debug("User: [" + user.getName() + "] has an expired token.  Token: [" + resetToken.getKeyID() + "]  Expired: [" + resetToken.getExpirationDate() + "]");
                                    deleteResetToken(resetToken.getName(), "Removed expired token");
                                    resetToken = null;
                                }
                                
                                // resetToken should be null at this point as we either never had a token or we assure there's not one in the database
                                if(resetToken == null)
                                {
                                    // A new key is tied to the user's name and expires
                                    // APP_KEY_EXPIRATION_HOURS after now.
                                    resetToken = new ApplicationKey();
                                    resetToken.setName(resetTokenId);
                                    resetToken.setDescription("Token authorization for resetting user's password");
                                    resetToken.setUserNameReference(user.getName());
                                    
                                    //TODO Implement duration string for determining when the password token expires
                                    resetToken.setExpirationDate((DateTime.now().plusHours(APP_KEY_EXPIRATION_HOURS)));
                                    createResetToken(resetToken);
                                }                                  
                                
                                String serverSchemeForResetUrl = null;
                                Integer serverPortForResetUrl = null;
                                // If no proxy host is configured, the link uses the scheme, local
                                // host name and local port of this request; otherwise the proxy
                                // scheme and port are read as well.
                                String serverHostForResetUrl = (String)resetServer.getConfigurationSetting(CONNECTION_INFOTABLE,MailServerConstants.BRILABEX_PROXY_HOST_PROPERTY);
                                if (StringUtilities.isNullOrEmpty(serverHostForResetUrl))
                                {
                                    serverSchemeForResetUrl = httpRequest.getScheme();
                                    serverHostForResetUrl = httpRequest.getLocalName();
                                    serverPortForResetUrl = httpRequest.getLocalPort();
                                }
                                else
                                {
                                    serverSchemeForResetUrl = (String)resetServer.getConfigurationSetting(CONNECTION_INFOTABLE,MailServerConstants.BRILABEX_PROXY_SCHEME_PROPERTY);
                                    serverPortForResetUrl = ((Number)resetServer.getConfigurationSetting(CONNECTION_INFOTABLE,MailServerConstants.BRILABEX_PROXY_PORT_PROPERTY)).intValue();
                                }

                                //Create the Reset URI                                    
                                StringBuilder sbResetPasswordUrl = new StringBuilder();
                                sbResetPasswordUrl.append(serverSchemeForResetUrl);
                                sbResetPasswordUrl.append("://");
                                sbResetPasswordUrl.append(serverHostForResetUrl);
                                sbResetPasswordUrl.append(":");
                                sbResetPasswordUrl.append(serverPortForResetUrl);
                                sbResetPasswordUrl.append("/");
                                sbResetPasswordUrl.append("Brilabex");
                                sbResetPasswordUrl.append("/");
                                sbResetPasswordUrl.append("FormLogin");
                                sbResetPasswordUrl.append("/");
                                sbResetPasswordUrl.append("reset");
                                sbResetPasswordUrl.append("/");
                                sbResetPasswordUrl.append(orgName);
                                sbResetPasswordUrl.append("?");
                                sbResetPasswordUrl.append("Summary"); //TODO Add summary constant
                                sbResetPasswordUrl.append("=");
                                sbResetPasswordUrl.append(resetToken.getKeyID());
                                sbResetPasswordUrl.append("&");
                                sbResetPasswordUrl.append("brilabex-form-userid");
                                sbResetPasswordUrl.append("=");
                                sbResetPasswordUrl.append(StringUtilities.encodeString(userName));
                                
                                // The templates are processed under the user's own context, which
                                // the finally block removes even if processing throws.
                                ThreadLocalContext.setSecurityContext(SecurityContext.createUserContext(userName));
                                try
                                {
                                    // Merge the subject and content with user information.
                                    subject = org1.processEmailContent(subject, user.getLanguage(), userName, "", new HashSet<>());
                                    emailContent = org1.processEmailContent(emailContent, user.getLanguage(), userName, sbResetPasswordUrl.toString(), new HashSet<>());
                                }
                                finally
                                {
                                    ThreadLocalContext.clearSecurityContext();
                                }
                                if(_applicationLogger.isDebugEnabled())
                                {
                                    // The content holds the reset token, so only note that it was prepared
                                    _applicationLogger.debug("Email Content prepared for user [{}]", userName);
                                }
                                
                                // Get the default From address
                                String emailFrom = resetServer.getStringConfigurationSetting(CONNECTION_INFOTABLE, DEFAULT_FROM_PROPERTY);
                                // The From address falls back from defaultFrom to accountId and
                                // then to the fixed default address.
                                if(StringUtilities.isNullOrEmpty(emailFrom))
                                {
                                    // No from address, grab the account id
                                    emailFrom = resetServer.getStringConfigurationSetting(CONNECTION_INFOTABLE, ACCOUNT_ID_PROPERTY);
                                    
                                    // If the account is empty, use substitute a catch-all email address
                                    // to avoid an 'invalid address' SMTP failure
                                    if(StringUtilities.isNullOrEmpty(emailFrom))
                                    {
                                        emailFrom = EMAIL_FROM_DEFAULT;
                                    }
                                }
                                if(_applicationLogger.isDebugEnabled()) _applicationLogger.debug("Email From: [{}]", emailFrom);
                                
                                // The superuser context covers reading the recipient's
                                // emailAddress property and the send, and is cleared in the
                                // finally block.
                                ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                                try
                                {
                                    // Get the email address for sending the reset link
                                    String emailTo = user.getProperty("emailAddress").getValue().toString();
                                    _applicationLogger.debug("Email To: [" + emailTo + "]");
                                    sendMailMethod.invoke(resetServer, emailFrom, emailTo, "", "", subject, emailContent);
                                }
                                finally
                                {
                                    ThreadLocalContext.clearSecurityContext();
                                }
                            }
                            else
                            {
                                _applicationLogger.error("Email server [" + resetMailServer + "] not found"); 
                            }
                        }
                        catch(ClassNotFoundException cnfe)
                        {
                            // None of these failures are rethrown, so the method still reaches the
                            // final redirect with the check-email message.
                            _applicationLogger.error("Could not find MailThing class - " + cnfe.getMessage());
                        }
                        catch(SecurityException se)
                        {
                            _applicationLogger.error("Security error while accessing sendMessage method - " + se.getMessage());
                        }
                        catch(NoSuchMethodException nsme)
                        {
                            _applicationLogger.error("The sendMessage method was not found - " + nsme.getMessage());
                        }
                        catch(IllegalArgumentException iae)
                        {
                            _applicationLogger.error("Incorrect argument while invoking sendMessage method - " + iae.getMessage());
                        }
                        catch(IllegalAccessException iae)
                        {
                            _applicationLogger.error("Could not access the sendMessage method - " + iae.getMessage());
                        }
                        catch(InvocationTargetException ite)
                        {
                            _applicationLogger.error("An exception occurred in the sendMessage method - " + ite.getMessage());
                        }
                        catch(Exception e)
                        {
                            _applicationLogger.error("An unexpected error occurred.  See error log for details - " + e.getMessage());
                            _errorLogger.error(ExceptionUtils.getFullStackTrace(e));
                        }
                    }
                    else
                    {
                        if(_securityLogger.isWarnEnabled()) _securityLogger.warn("The user [{}] provided incorrect personal wanted to change their password but is not a member of [{}]", userName, orgName);
                    }
                }
                else
                {
                    // User exists, but the information doesn't match
                    if(_securityLogger.isWarnEnabled()) _securityLogger.warn("Email for user [{}] was not found or does not match", userName);
                    
                    // We have a valid user, update the number of login attempts
                    AuthenticationUtilities.updateLoginAttempts(user);
                }
            }
            else
            {
                if(_securityLogger.isWarnEnabled()) _securityLogger.warn("The user [{}] was not found", userName);
            }
        }
        else
        {
            result = LoginFormMessage.ENTER_ALL_VALUES.getToken();
            _securityLogger.warn("A change password request was made but one or more fields were blank");
            // Blank fields send the user to the confirm page rather than the login page.
            redirectType = RedirectType.CONFIRM;
        }
        
        // Set up the redirect url to return back appropriately depending on what type of redirect this is
        setRedirect(httpRequest, orgName, result, redirectType);
    }
        
    /**
     * Builds /Brilabex/FormLogin/[confirm/|reset/]<org>?... and only stores it in the session;
     * nothing is sent here. RESET carries the current Summary and user ID so the reset page can
     * retry. For example, RESET with org Everyone and reset-failed gives
     * /Brilabex/FormLogin/reset/Everyone?Summary=K&brilabex-form-userid=U&loginErrorMessage=reset-failed.
     * LOGIN with an empty message ends in a bare "?".
     */
    private void setRedirect(HttpServletRequest httpRequest, String orgName, String message, RedirectType redirect) throws AuthenticatorException
    {
        StringBuilder sbRedirectUrl = new StringBuilder();
        sbRedirectUrl.append("/");
        sbRedirectUrl.append("Brilabex");
        sbRedirectUrl.append("/");
        sbRedirectUrl.append("FormLogin");
        sbRedirectUrl.append("/");
        if (redirect == RedirectType.CONFIRM)
        {
            sbRedirectUrl.append("confirm");
            sbRedirectUrl.append("/");
        }
        else if (redirect == RedirectType.RESET)
        {
            sbRedirectUrl.append("reset");
            sbRedirectUrl.append("/");
        }
        sbRedirectUrl.append(orgName);
        sbRedirectUrl.append("?");
        // A RESET query starts with Summary and the user id, so a message after them needs "&";
        // for LOGIN and CONFIRM the message follows "?" directly.
        if (redirect == RedirectType.RESET)
        {
            sbRedirectUrl.append("Summary"); //TODO Add summary constant
            sbRedirectUrl.append("=");
            sbRedirectUrl.append(httpRequest.getParameter("Summary"));
            sbRedirectUrl.append("&");
            sbRedirectUrl.append("brilabex-form-userid");
            sbRedirectUrl.append("=");
            sbRedirectUrl.append(httpRequest.getParameter("brilabex-form-userid"));
        }
        if (StringUtils.isNotEmpty(message))
        {
            if (redirect == RedirectType.RESET)
            {
               sbRedirectUrl.append("&"); 
            }
            sbRedirectUrl.append("loginErrorMessage");
            sbRedirectUrl.append("=");
            sbRedirectUrl.append(message);
        }
        
        if(_applicationLogger.isDebugEnabled())
        {
            _applicationLogger.debug("This is a Redirect: " + redirect.toString());
            _applicationLogger.debug("Redirect URL: " + sbRedirectUrl.toString());
        }
        
        HttpSession session = httpRequest.getSession(true);
        
        if(session != null)
        {
            // Throws an exception if theres an invalid character
            try
            {
                // A URL with a disallowed character is turned into an internal-error exception,
                // and nothing is stored.
                RESTAPIConstants.checkResponseString(sbRedirectUrl.toString());
            }
            catch (InvalidRequestException e)
            {
                if(_applicationLogger.isErrorEnabled()) _applicationLogger.error("Invalid redirect URL: [{}] Message: {}", sbRedirectUrl.toString(), e.getMessage());
                throw new AuthenticatorException(new InvalidRequestException("Invalid redirect URL: ["+ sbRedirectUrl.toString() +"]  Message: " + e.getMessage(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR));
            }
            setRedirectAttribute(session, sbRedirectUrl.toString());
        }
    }
    
    /**
     * A URL that ESAPI rejects is dropped without error, leaving any earlier redirectUri in the
     * session.
     */
    void setRedirectAttribute(HttpSession session, String redirectUrl)
    {
        if(ESAPI.validator().isValidRedirectLocation("Redirect", redirectUrl.toString(), false))
        {
            session.setAttribute("redirectUri", redirectUrl.toString());
        }
    }
    
    /**
     * True for either step of the reset flow.
     */
    final static boolean isPasswordRelatedRequest(HttpServletRequest httpRequest)
    {
        return isConfirmCredRequest(httpRequest) || isChangePasswordRequest(httpRequest);
    }
    
    /**
     * getRequestURL leaves out the query string, so a marker that appears only in the query does
     * not match.
     */
    final static boolean isLoginRequest(HttpServletRequest httpRequest)
    {
        // We will look at the HTTP request and determine if this is 
        // a login request. At this point we will tell the calling 
        // method.
        
        boolean isLoginRequest = httpRequest.getRequestURL().toString().contains("action-login");
        
        if(isLoginRequest)
        {
            _applicationLogger.debug("This request is a login action.");
        }
        
        return isLoginRequest;
    }
     
    /**
     * Same substring test as for login, applied to the action-confirm-creds marker.
     */
    final static boolean isConfirmCredRequest(HttpServletRequest httpRequest)
    {
        // We will look at the HTTP request and determine if this is 
        // a confirm credentials request. At this point we will tell 
        // the calling method.
        
        boolean isConfirmCredRequest = httpRequest.getRequestURL().toString().contains("action-confirm-creds");
        
        if(isConfirmCredRequest)
        {
            _applicationLogger.debug("This request is a Confirm Credentials action.");
        }
        
        return isConfirmCredRequest;
    }
    
    /**
     * Same substring test, applied to the action-change-password marker.
     */
    final static boolean isChangePasswordRequest(HttpServletRequest httpRequest)
    {
        // We will look at the HTTP request and determine if this is 
        // a change password request. At this point we will tell the 
        // calling method.
        
        boolean isChangePasswordRequest = httpRequest.getRequestURL().toString().contains("action-change-password");
        
        if(isChangePasswordRequest)
        {
            _applicationLogger.debug("This request is a Change Password action.");
        }
        
        return isChangePasswordRequest;
    }
    
    /**
     * The order sets precedence: a URL with both action-login and action-change-password yields
     * LOGIN, and a URL with no marker also yields LOGIN.
     */
    final static RedirectType getRedirectTypeForRequest(HttpServletRequest httpRequest)
    {
        // By default this is just a normal login redirect.
        RedirectType redirect = RedirectType.LOGIN;
        
        if(isLoginRequest(httpRequest))
        {
            redirect = RedirectType.LOGIN;
        }
        else if(isConfirmCredRequest(httpRequest))
        {
            redirect = RedirectType.CONFIRM;
        }
        else if(isChangePasswordRequest(httpRequest))
        {
            redirect = RedirectType.RESET;
        }
        
        return redirect;
    }
}
