package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.entities.utils.AuthenticatorUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.security.directoryservices.BrilabexDirectoryService;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.things.security.SecurityMonitorThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;

/**
 * Utility methods to assist with user validation.
 */
public abstract class AuthenticationUtilities {
    private static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(AuthenticationUtilities.class);
    protected static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(AuthenticationUtilities.class);
    public static SecurityMonitorThing _securityMonitorThing;
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";
    // Set by the login page with the URL-encoded name of the organization last logged in to.
    private static final String ORGANIZATION_COOKIE_NAME = "BrilabexOrganization";

    public static SecurityMonitorThing getSecurityMonitorThing() {
        // Looked up by entity name on every call. The cast fails with ClassCastException if the
        // thing found is not a SecurityMonitorThing.
        return (SecurityMonitorThing)ThingUtilities.findThingDirect("SecurityMonitor");
    }

    /**
     * Combined with the abstract modifier, this private constructor means the class is only used
     * through its static members.
     */
    private AuthenticationUtilities() {

    }

    public static boolean matchesLogoutRequest(HttpServletRequest httpRequest)
    {
        boolean matches = false;

        // Matches the substring anywhere after index 0. A full request URL starts with the scheme,
        // so in practice any occurrence matches.
        if(httpRequest.getRequestURL().indexOf("Services/Logout") > 0)
        {
            matches = true;
        }

        return matches;
    }

    public static void handleLogout(HttpServletRequest httpRequest)
    {
        // Passing false means a logout request never creates a session just to destroy it.
        HttpSession session = httpRequest.getSession(false);
        if(session != null)
        {
            // Read before invalidate(), because session attributes cannot be read from an
            // invalidated session.
            String user = (String)session.getAttribute("__userName");
            if(user != null)
            {
                try {
                    // A failure to raise the logout event must not stop the session from being
                    // invalidated.
                    getSecurityMonitorThing().fireLogoutEvent(user, "");
                } catch (Exception e) {
                    //Don't throw exceptions for this
                }

            }
            session.invalidate();
            session = null;


        }

    }

    /**
     * Throws unless the current thread runs with a security context, i.e. on behalf of a user.
     *
     * @throws InvalidRequestException (unauthorized) when there is no security context
     */
    public static void validateUserSecurityContext() throws InvalidRequestException {
        if (ThreadLocalContext.getSecurityContext() == null) {
            throw new InvalidRequestException("Not authorized: no security context is available", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }

    /**
     * The request's cookie with the given name, or null.
     */
    public static Cookie getSessionCookie(HttpServletRequest httpRequest, String cookieName) {
        Cookie[] cookies = httpRequest.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie != null && cookieName.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * The cookie holding the organization of the last form login, or null.
     */
    public static Cookie getOrganizationCookie(HttpServletRequest httpRequest) {
        return getSessionCookie(httpRequest, ORGANIZATION_COOKIE_NAME);
    }

    /**
     * Invalidates the request's HTTP session, if any (the session listener then drops it from the
     * session manager), and tells the client to drop its session cookie.
     */
    public static void invalidateSession(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        HttpSession session = httpRequest.getSession(false);
        if (session != null) {
            try {
                session.invalidate();
            } catch (IllegalStateException alreadyInvalidated) {
                // nothing left to invalidate
            }
        }
        if (getSessionCookie(httpRequest, SESSION_COOKIE_NAME) != null) {
            Cookie expired = new Cookie(SESSION_COOKIE_NAME, "");
            String contextPath = httpRequest.getContextPath();
            expired.setPath(StringUtilities.isNullOrEmpty(contextPath) ? "/" : contextPath);
            expired.setMaxAge(0);
            expired.setHttpOnly(true);
            expired.setSecure(httpRequest.isSecure());
            httpResponse.addCookie(expired);
        }
    }

    /**
     * Counts a failed attempt of the user. The count starts again when the first failure of the
     * current count is more than loginAttemptsResetMinutes whole minutes old; when it reaches loginAttemptsMax
     * the user is locked (LoginLockoutSettings of the UserManagementSubsystem). Failures to lock
     * are logged.
     */
    public static void updateLoginAttempts(User user) {
        UserManagementSubsystem userManagementSubsystem = UserManagementSubsystem.getSubsystemInstance();
        Integer attemptsMax = userManagementSubsystem.getLoginAttemptsMax();
        Integer resetMinutes = userManagementSubsystem.getLoginAttemptsResetMinutes();
        DateTime now = DateTime.now();

        Integer attempts = user.getFailedLoginAttempts();
        DateTime initialFailure = user.getInitialFailedLoginTime();
        if (attempts == null || initialFailure == null || initialFailure.getMillis() == 0L
                || (resetMinutes != null && Minutes.minutesBetween(initialFailure, now).getMinutes() > resetMinutes.intValue())) {
            attempts = Integer.valueOf(0);
            initialFailure = now;
        }
        attempts = Integer.valueOf(attempts.intValue() + 1);
        user.setInitialFailedLoginTime(initialFailure);
        user.setFailedLoginAttempts(attempts);

        if (attemptsMax != null && attempts.intValue() >= attemptsMax.intValue() && !user.readLock()) {
            _securityLogger.warn("User [{}] reached {} failed attempts and is locked", user.getName(), attempts);
            try {
                user.LockUser();
            } catch (Exception e) {
                _securityLogger.error("Failed to lock user [" + user.getName() + "]", e);
            }
        }
    }

    /**
     * Validate credentials by testing against directory services, in the order specified
     * in the DirectoryServiceManager
     *
     * @param userName              username of user to validate
     * @param userPassword          password of user to validate
     */


    public static void validateCredentials(String userName, String userPassword) throws AuthenticatorException {
        validateCredentials(userName, userPassword, null);
    }

    public static void validateCredentials(String userName, String userPassword, HttpServletRequest req) throws AuthenticatorException {
        boolean validated = false;
        int authAttempt = 0;
        // The local user must exist and be enabled before any directory service is asked.
        // Otherwise this throws, so valid credentials held by an external service are not enough.
        User user = validateEnabledBrilabexUser(userName);

        // authenticate user using directory services
        for (DirectoryService ds : DirectoryServiceManager.getInstance().getOrderedDirectoryServices()) {
            // Disabled services are skipped without counting as an attempt.
            if (!ds.isEnabled())
                continue;

            try {
                authAttempt++;
                // The request-aware overload is preferred. A service that throws
                // NotImplementedException for it is retried with the two-argument overload.
                try {
                    if (req != null) {
                        ds.validateCredentials(user.getName(), userPassword, req);
                    } else {
                        ds.validateCredentials(user.getName(), userPassword);
                    }
                } catch (NotImplementedException exc) {
                    // An exception from this fallback reaches the outer catch and counts as a
                    // failed attempt for this service.
                    ds.validateCredentials(user.getName(), userPassword);
                }
                // ValidateCredentials reports failure by throwing, so reaching here means success.
                // The loop stops at the first service that succeeds.
                validated = true;

                // Skips building the parameter array when neither logger would write it.
                if(_securityLogger.isInfoEnabled() || _applicationLogger.isDebugEnabled()) {
                    String logFormat  = "Authentication attempt #{} SUCCEEDED for [user = {}] using [directory service = {}]";
                    Object[] logParams = new Object[] { authAttempt, userName, ds.getName() };
                    _securityLogger.info(logFormat, logParams);
                    _applicationLogger.debug(logFormat, logParams);
                }
                break;

            } catch (Exception x) {
                String logFormat  = "Authentication attempt #{} FAILED for [user = {}]: {}";
                Object[] logParams = new Object[] { authAttempt, userName, x.getMessage() };
                // A failure against one service is logged only at debug, and the next enabled
                // service is tried.
                _securityLogger.debug(logFormat, logParams);
                _applicationLogger.debug(logFormat, logParams);
            }
        }

        // The built-in BrilaBex directory service is always tried last. It is numbered after the
        // ordered services: with two enabled services that both fail, the attempts are #1, #2,
        // then #3 here.
        if (!validated) {
            authAttempt++;
            validated = validateCredentialsByTWDS(user, userPassword, authAttempt);
        }

        if (!validated) {
            // The same message is used whichever step failed.
            String xMsg = "Authentication failed. Please make sure the credentials are correct.";
            throw new AuthenticatorException(new InvalidRequestException(xMsg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
    }

    /**
     * Authenticates security claims (e.g. of an edge connection) with the first security claims
     * authenticator, in priority order, that matches them. The user it names must be a known and
     * enabled user.
     *
     * @return the name of the authenticated user
     * @throws AuthenticatorException when no enabled authenticator matches, it rejects the claims,
     *             or the user is unknown or disabled
     */
    public static String validateCredentials(SecurityClaims securityClaims) throws AuthenticatorException {
        String xMsg = "Authentication failed. Please make sure the credentials are correct.";
        ISecurityClaimsAuthenticator authenticator = AuthenticatorManager.getInstance().findSecurityClaimsAuthenticator(securityClaims);
        if (authenticator == null || !((Authenticator) authenticator).getEnabled()) {
            _securityLogger.warn("No enabled security claims authenticator matched the claims");
            throw new AuthenticatorException(new InvalidRequestException(xMsg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
        String userName = authenticator.authenticate(securityClaims);
        if (StringUtilities.isNullOrEmpty(userName)) {
            throw new AuthenticatorException(new InvalidRequestException(xMsg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
        validateEnabledBrilabexUser(userName);
        _securityLogger.info("Authentication SUCCEEDED for [user = {}] using [authenticator = {}]", userName, ((Authenticator) authenticator).getName());
        return userName;
    }

    /**
     * Attempt to validate the username and password against the Brilabex Directory Service.
     *
     * @param user local user record corresponding to the supplied user name
     * @param password      user's password to validate
     * @param authAttempt   number of authentication attempt since the beginning of the current
     *                      user validation request
     * @return true if validated successfully using the BrilaBex Directory Service and false otherwise
     */
    private static boolean validateCredentialsByTWDS(User user, String password, int authAttempt) {
        // Uses a new service instance on each call and turns any exception into false. Unlike the
        // per-service failures above, a failure here is logged at warn.
        boolean bValidated = false;

        try {
            // attempt to validate user using the BrilaBex Directory Service
            BrilabexDirectoryService ds = new BrilabexDirectoryService();
            ds.setName("BrilaBexDirectoryService");
            ds.ValidateCredentials(user, password);
            bValidated = true;

            if (_securityLogger.isInfoEnabled() || _applicationLogger.isDebugEnabled()) {
                String logFormat  = "Authentication attempt #{} SUCCEEDED for [user = {}] using [directory service = {}]";
                Object[] logParams = new Object[] { authAttempt, user.getName(), ds.getName() };
                _securityLogger.info(logFormat, logParams);
                _applicationLogger.debug(logFormat, logParams);
            }
        } catch (Exception x) {
            String logFormat  = "Authentication attempt #{} FAILED for [user = {}]: {}";
            Object[] logParams = new Object[] { authAttempt, user.getName(), x.getMessage() };
            _securityLogger.warn(logFormat, logParams);
            _applicationLogger.debug(logFormat, logParams);
        }
        return bValidated;
    }  

    /**
     * Gets the user record for a given user name from the local database.
     */
    static User getBrilabexUser(String userName) {
        return UserManager.getInstance().getEntityDirect(userName);
    }

    /**
     * Validates a given user name against the local user database to verify that the user exists and is enabled.
     *
     * @param userName user name to validate
     * @return reference to the user instance
     * @throws AuthenticatorException thrown if the user does not exist or is disabled
     */
    static User validateBrilabexUser(String userName) throws AuthenticatorException {
        User user  = getBrilabexUser(userName);

        // A missing user and a disabled user produce the same error, so the response does not
        // reveal which case applied.
        if (user == null || !user.isEnabled())
            throw new AuthenticatorException(new InvalidRequestException("Authentication failed. Please make sure the credentials are correct.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));

        return user;
    }

    /**
     * Validates a given user name against the local user database to verify that the user is enabled.
     *
     * @param userName user name to validate
     * @return reference to the user instance
     * @throws AuthenticatorException thrown if the user does not exist or is disabled
     */
    public static User validateEnabledBrilabexUser(String userName) throws AuthenticatorException {
        User user  = validateBrilabexUser(userName);

        if (!user.isEnabled())
            throw new AuthenticatorException(new InvalidRequestException("Authentication failed. Please make sure the credentials are correct.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));

        return user;
    }

    /**
     * Validates a user record in the local database by verifying the user's password.
     *
     * @param userName user name to validate
     * @param userPassword password of the user to validate
     * @throws AuthenticatorException thrown by the method to indicate that user authentication has failed
     */
    static void validateBrilabexUserPassword(String userName, String userPassword) throws AuthenticatorException {
        User user  = validateEnabledBrilabexUser(userName);

        // The catch also receives the AuthenticatorException thrown just above and rewraps it
        // using that exception's message. The status stays unauthorized either way.
        try {
            if (!user.validatePassword(userPassword))
                throw new AuthenticatorException(new InvalidRequestException("Authentication failed. Please make sure the credentials are correct.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        } catch (Exception x) {
            throw new AuthenticatorException(new InvalidRequestException(x.getMessage(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED));
        }
    }

    /**
     * Anything that is not one of the four built-in types counts as custom, even if it does not
     * extend CustomAuthenticator.
     */
    private static boolean isCustomAuthenticator(Authenticator authenticator) {
        boolean result = false;

        if (authenticator != null) {
            if (authenticator instanceof CustomAuthenticator){
                result = true;
            }else if(!(authenticator instanceof BrilabexAppKeyAuthenticator)
                    && !(authenticator instanceof BrilabexBasicAuthenticator)
                    && !(authenticator instanceof BrilabexFormAuthenticator)
                    && !(authenticator instanceof BrilabexHttpBasicAuthenticator)){
                result = true;
            }
        }

        return result;
    }

    /**
     * Keeps the manager's ordering. Null and disabled entries are skipped. An entry whose instance
     * cannot be created is logged and dropped without stopping the rest, so the list may be empty.
     */
    private static List<Authenticator> getEnabledAuthenticators() throws AuthenticatorException {
        List<Authenticator> authenticators = new ArrayList<Authenticator>();

        for (Authenticator authenticator : AuthenticatorManager.getInstance().getOrderedAuthenticators()) {
            if(authenticator != null) {
                if (authenticator.getEnabled()) {
                    try {
                        // Replaces the configuration record with the instance returned by
                        // createInstance, and that instance is what gets used afterwards.
                        authenticator = AuthenticatorUtilities.createInstance(authenticator);
                        authenticators.add(authenticator);
                    } catch (Throwable t) {
                        _securityLogger.error(t.getMessage(), t);
                        _applicationLogger.error(t.getMessage(), t);
                    }
                } else {
                    _applicationLogger.debug("Authenticator was disabled, authenticatorName=" + authenticator.getName());
                }
            } else {
                _applicationLogger.debug("Authenticator returned was null");
            }
        }

        return authenticators;
    }

    /**
     * Tries each enabled authenticator in order and returns the first that succeeds, or null if
     * none do or none are enabled. The instanceof chain picks the handler, so a class that extends
     * one of the built-in types is handled by the first branch it matches.
     */
    static final Authenticator validateAuthenticationRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, BrilabexSessionState sessionState) throws Exception {
        // check for request for BrilabexSession
        Boolean sessionRequested = sessionRequested(httpRequest);
        List<Authenticator> authenticators = getEnabledAuthenticators();
        Authenticator authenticator = null;
        for(Authenticator tempAuthenticator : authenticators)
        {
            boolean successful = false;
            if(tempAuthenticator instanceof BrilabexBasicAuthenticator)
            {
                successful = BrilabexBasicAuthenticator.validateAuthenticationRequest(httpRequest, httpResponse, sessionState, sessionRequested, (BrilabexBasicAuthenticator)tempAuthenticator);
            } else if(tempAuthenticator instanceof BrilabexAppKeyAuthenticator)
            {
                successful = BrilabexAppKeyAuthenticator.validateAuthenticationRequest(httpRequest, httpResponse, sessionState, sessionRequested, (BrilabexAppKeyAuthenticator)tempAuthenticator);
            } else if(tempAuthenticator instanceof BrilabexFormAuthenticator)
            {
                successful = BrilabexFormAuthenticator.validateAuthenticationRequest(httpRequest, httpResponse, sessionState, sessionRequested, (BrilabexFormAuthenticator)tempAuthenticator);
            } else if(tempAuthenticator instanceof BrilabexHttpBasicAuthenticator)
            {
                successful = BrilabexHttpBasicAuthenticator.validateAuthenticationRequest(httpRequest, httpResponse, sessionState, sessionRequested, (BrilabexHttpBasicAuthenticator)tempAuthenticator);
            } else
            {
                successful = CustomAuthenticator.validateAuthenticationRequest(httpRequest, httpResponse, sessionState, sessionRequested, tempAuthenticator);
            }

            if(successful)
            {
                authenticator = tempAuthenticator;
                break;
            }
        }
        return authenticator;
    }

    /**
     * The query parameter takes precedence over the header. The result is null when neither is
     * present, so callers see three states: true, false or not requested.
     */
    private static final Boolean sessionRequested(HttpServletRequest httpRequest) {
        Boolean createSession = null;

        String sessionParam = httpRequest.getParameter("x-brilabex-session");
        if (sessionParam != null)
            createSession = StringUtilities.parseBoolean(sessionParam);
        else {
            String sessionHeader = httpRequest.getHeader("x-brilabex-session");
            if (sessionHeader != null)
                createSession = StringUtilities.parseBoolean(sessionHeader);
        }

        return createSession;
    }

    public static void redirectToMain(HttpServletResponse httpResponse) throws IOException {
        String loginUrl = "/Brilabex/BrilabexMain.html";
        // sendRedirect commits the response, so nothing more can be written to it afterwards.
        httpResponse.sendRedirect(loginUrl);
    }

    /**
     * Does nothing unless trace logging is enabled. For a parameter with several values,
     * getParameter logs only the first.
     */
    private static void dumpRequest(HttpServletRequest httpRequest) {
        // dump the request header and parameters, for debugging
        if (_applicationLogger.isTraceEnabled()) {
            _applicationLogger.trace("validating HTTP request [uri: {}]", httpRequest.getRequestURI());

            Enumeration<String> headerNames = httpRequest.getHeaderNames();
            boolean hasHeaders = false;
            StringBuilder buffer = new StringBuilder("headers: ");
            while (headerNames.hasMoreElements()) {
                hasHeaders = true;
                String headerName = headerNames.nextElement();
                buffer.append("[").append(headerName).append(" = ").append(httpRequest.getHeader(headerName)).append("]");
            }
            if (hasHeaders)
                _applicationLogger.trace(buffer.toString());

            Enumeration<String> paramNames = httpRequest.getParameterNames();
            boolean hasParams = false;
            buffer = new StringBuilder("parameters: ");
            while (paramNames.hasMoreElements()) {
                hasParams = true;
                String paramName = paramNames.nextElement();
                buffer.append("[").append(paramName).append(" = ").append(httpRequest.getParameter(paramName)).append("]");
            }
            if (hasParams)
                 _applicationLogger.trace(buffer.toString());
        }
    }

}
