package com.brilabex.security.authentication;

import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_SUCCESS;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValueList;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.flow.filter.FlowDelegatedOAuthFilter;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.LoggingContext;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.users.User;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.session.BrilabexSession;
import com.brilabex.system.session.BrilabexSessionManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.webservices.context.ThreadLocalContext;

import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;

/**
 * Servlet filter that checks the caller's session or credentials before any other filter or
 * servlet runs. It keeps each HTTP session in step with its cached BrilabexSession copy, and it
 * sends the error response itself when authentication fails.
 */
public final class AuthenticationFilter implements Filter {

	public static final String TIMEOUT_FIELD = "timeout";
	public static final String USERNAME_ATTRIBUTE = "__userName";
    private static final String CACHED_SESSION_ATTRIBUTE = "__cached_session";
    private static final String DEFAULT_SESSION_TIMEOUT = "defaultSessionTimeout";
    public static final String REDIRECT_URI = "redirectUri";
    private static final String AUTHENTICATION_FAILED = "Authentication failed";
    private static final int SECONDS_PER_MINUTE = 60;
    private static final String BRILABEX_LOGOUT_URI = "/Brilabex/Composer/logout.html";
	public static final String BRILABEX_SAML_SSO_URI = "/Brilabex/saml/SSO";
	private static final List<String> samlUrls = Arrays.asList(BRILABEX_SAML_SSO_URI, "/Brilabex/saml/metadata", "/Brilabex/oauth2_gather_grants", "/Brilabex/oauth2_authorization_code_redirect");

	public AuthenticationFilter() {
		// The list is static but is assigned on every construction, so the last filter instance
		// created decides which shared list all instances use.
		_expiredSessionIds = cacheProvider.getSharedValueList(this.getClass(), "default", "_expiredSessionIds");
	}
	
    @Override
    public final void init(FilterConfig config) {
        try {

    		// The configured value is in minutes and is converted to seconds, as
    		// setMaxInactiveInterval expects. For example, 30 minutes gives 1800 seconds.
    		int timeout = UserManagementSubsystem.getSubsystemInstance().getIntegerConfigurationSetting("SessionTimeout", TIMEOUT_FIELD);

            // the code above could throw an exception, but if it does, we should just continue using the default value
            setSessionTimeout(timeout * SECONDS_PER_MINUTE);
            
        }catch(Exception exc) {
        	_securityLogger.error("Could not load session timeout from database, using default: " + exc.getMessage());
        	// If the init parameter is missing or empty, the current _sessionTimeout is kept. A
        	// non-numeric value makes parseInt throw, and that exception leaves init.
        	String configParam = config.getInitParameter(DEFAULT_SESSION_TIMEOUT);
        	if(configParam != null && !configParam.isEmpty()) {
        		int timeoutValue = Integer.parseInt(configParam);
        		setSessionTimeout(timeoutValue * SECONDS_PER_MINUTE);
        	}
        }
    }

    @Override
    public final void destroy() {
    }

	/**
	 * Holds what authenticate() decided. httpSession stays null when no session exists after
	 * authentication.
	 */
	class AuthenticationResult {
        AuthenticationType currentAuthType; 
        HttpSession httpSession;
    }
    
    // client IP taken from the forwarding headers, falling back to the remote address
    public static String getClientIpAddress(HttpServletRequest httpRequest) {
    	// Headers are tried in this order, and the first non-null value is returned unchanged. A
    	// forwarded header may hold several comma-separated addresses.
    	String ipAddress = httpRequest.getHeader("x-forwarded-for");  
    	if (ipAddress == null) {  
    		ipAddress = httpRequest.getHeader("X_FORWARDED_FOR");  
    		if (ipAddress == null) {  
    			ipAddress = httpRequest.getRemoteAddr();  
    		}
    	}
    	return ipAddress;
    }

	private static final Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(AuthenticationFilter.class);

	private final AuthenticationType _defaultAuthType = AuthenticationType.AUTH_BRILABEX_FORM;
    private static final Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(AuthenticationFilter.class);
    /**
     * Held in seconds. It is shared by every instance and replaced by init or setSessionTimeout.
     */
    private static int _sessionTimeout = 30;
    /**
     * Static fields are initialized before any instance field, so cacheProvider and CLASS_NAME are
     * already set here even though they are declared further down.
     */
    private Cache<String, String> _applicationKeyWriteCacheByKeyId = cacheProvider.getCache(CLASS_NAME + "--" + "applicationKeyWriteCacheByKeyId");

    private static final CacheProvider cacheProvider = CacheProvider.getInstance();
    private static final String CLASS_NAME = AuthenticationFilter.class.getName();

    /**
     * Ids of JSESSIONID cookies that getCurrentSessionState toggles between the SESSION_TIMEOUT
     * and SESSION_RENEW states for HTTP Basic requests.
     */
    private static SharedValueList<String, ArrayList<String>> _expiredSessionIds;
    
    private static final String STATS_AUTH_CATNAME = "filter";
	/**
	 * Both names stay null if the static initializer below fails.
	 */
	private static String STATS_AUTH_SESSION_VALID = null;
	private static String STATS_AUTH_SESSION_TERM = null;

	static {
		try {
			// Initialize various statistics data
			STATS_AUTH_SESSION_VALID = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "session.valid");
			STATS_AUTH_SESSION_TERM = UtilizationStatistics.AUTHENTICATION.buildStatisticName(STATS_AUTH_CATNAME, "session.term");
		}
		catch (Exception ignore) {
			_securityLogger.warn("Failed to initialize service statistics utilities");
		}
	}
	
	@Override 
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        /*
         * Start Authentication and Authentication statistics
         */
        UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_SESSION_TERM);
        
        boolean skipSessionUserValidation = false;
        boolean shouldAuthenticate = true;
        AuthenticationType currentAuthType = _defaultAuthType;

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

		// first, invalidate expired session.
		// this check also creates a new session on the httpRequest, if it was not previously created.
		invalidateExpiredOrCreateBrilabexSession(httpRequest);
		HttpSession httpSession = httpRequest.getSession(false);

        try {
            logApplicationKeyUsage(httpRequest);

			// Normalize URI path
			String pathURI = new URI(((HttpServletRequest) request).getRequestURI()).normalize().toString();

			if (pathURI.equals(BRILABEX_LOGOUT_URI)) {
				//allow logout request to go through to force using other filters/servlets
				chain.doFilter(request, response);
				// The finally block still runs on this early return and clears the thread-local
				// context.
				return;
			}

			// SSO endpoints skip the session-user checks and always go through the authenticators.
			if (PlatformSettings.getInstance().isSSOEnabled() && samlUrls.contains(pathURI)) {
				skipSessionUserValidation = true;
				shouldAuthenticate = true;
			}

            /* from here on, if we have a session the user has to still be valid,
             * otherwise invalidate the session and force re-authentication
             */
			if (!skipSessionUserValidation && httpSession != null) {
				UtilizationStatistics.AUTHENTICATION.beginStatistic(STATS_AUTH_SESSION_VALID);
                String sessionUserName = (String) httpSession.getAttribute(USERNAME_ATTRIBUTE);

				// With SSO enabled, a MetricsUser session may reach only /Brilabex/Metrics. Any
				// other path drops the session and answers 401.
				if (PlatformSettings.getInstance().isSSOEnabled() && "MetricsUser".equals(sessionUserName) && !"/Brilabex/Metrics".equals(pathURI)) {
					invalidateHttpSessionAndCache(httpRequest);
                    throw new InvalidRequestException("The User [MetricsUser] associated with this Session can not access " + pathURI, STATUS_UNAUTHORIZED);
                } else if (sessionUserName != null) {
                    // Session exists, validate the user against the repository
                    User user = UserManager.getInstance().getEntityDirect(sessionUserName);
                    if (user == null || !user.isEnabled()) {
						invalidateHttpSessionAndCache(httpRequest);
                    	// Clearing the local reference keeps the catch block from invalidating the
                    	// session a second time.
                    	httpSession = null;
                        throw new InvalidRequestException("The User associated with this Session is no longer valid.", STATUS_UNAUTHORIZED);
                    } else if (!ApplicationContext.getInstance().hasActiveSession(sessionUserName, httpSession.getId())) {
						invalidateHttpSessionAndCache(httpRequest);
						httpSession = null;
					} else if (BrilabexFormAuthenticator.isPasswordRelatedRequest(httpRequest) || BrilabexFormAuthenticator.isLoginRequest(httpRequest)) {
						invalidateHttpSessionAndCache(httpRequest);
						httpSession = null;
					} else {
						LogUtilities.setLoggingContext(new LoggingContext(sessionUserName));
						// The inactivity timeout is reapplied on every validated request.
						httpSession.setMaxInactiveInterval(_sessionTimeout);
						propagateRequest(user, request, response, chain);
						// This prevents authenticate() from propagating the request a second time.
						shouldAuthenticate = false;
                        // Stop session validation statistic
                        UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_SESSION_VALID);
					}
				} else if (BrilabexFormAuthenticator.isLoginRequest(httpRequest)) {
                    /*
                     * The user attempted to login with a session that has no
                     * user name; discard it so a new session is created.
                     */
					invalidateHttpSessionAndCache(httpRequest);
					httpSession = null;
                } else if (BrilabexHttpBasicAuthenticator.internalMatchesAuthRequest(httpRequest)) {
					invalidateHttpSessionAndCache(httpRequest);
                    httpSession = null;
                }
			}

            // the user may have gotten here with a valid session so the request may already have been propagated
            if (shouldAuthenticate) {

				// hand the request over to the authenticators existing in the platform
				AuthenticationResult result = authenticate(httpRequest, httpResponse, chain);
				currentAuthType = result.currentAuthType;
				httpSession = result.httpSession;

            }

        } catch (InvalidRequestException ire) {

            _securityLogger.error(ire.getMessage(), ire);
            _applicationLogger.error(ire.getMessage(), ire);

			// The session is invalidated only while the requested session id is still valid.
			if (httpSession != null && httpRequest.isRequestedSessionIdValid()) {
				invalidateHttpSessionAndCache(httpRequest);
			}

            RESTAPIConstants.StatusCode exceptionStatusCode = ire.getStatusCode();
            if (exceptionStatusCode == STATUS_UNAUTHORIZED) {
                if (currentAuthType == AuthenticationType.AUTH_HTTP_BASIC) {
                	httpResponse.setHeader("WWW-Authenticate", "Basic realm=BrilaBex");
                } 
            }

			// Calling sendError on a committed response throws IllegalStateException, so it is
			// skipped in that case.
			if (!httpResponse.isCommitted()) {
                //then try and send them an error response
                httpResponse.sendError(exceptionStatusCode.httpCode(), exceptionStatusCode.getStatusMessage());
            }
            return;

		} catch (AuthenticatorException ae) {
			currentAuthType = ae.getAuthenticationType();
			Throwable t = ae.getCause();

			if (t instanceof InvalidRequestException) {
				InvalidRequestException ire = (InvalidRequestException) t;
				_securityLogger.error(ire.getMessage(), ire);

				if (httpSession != null) {
					invalidateHttpSessionAndCache(httpRequest);
				}
				if (ire.getStatusCode() == STATUS_UNAUTHORIZED) {
					if (currentAuthType == AuthenticationType.AUTH_HTTP_BASIC) {
						httpResponse.setHeader("WWW-Authenticate", "Basic realm=BrilaBex");
						// After a failed Basic login, the cookie's session id is recorded as
						// expired. The next Basic request carrying it is then treated as
						// SESSION_RENEW by getCurrentSessionState.
						if (ire.getMessage().contains(AUTHENTICATION_FAILED)) {
							Cookie sessionCookie = AuthenticationUtilities.getSessionCookie(httpRequest, "JSESSIONID");
							if (sessionCookie != null) {
								String jSessionId = sessionCookie.getValue();
								boolean jSessionIdFound = isExpiredSessionId(jSessionId);
								if (!jSessionIdFound) {
									addExpiredSessionId(jSessionId);
								}
							}
						}
					} else if (currentAuthType == AuthenticationType.AUTH_BRILABEX_FORM) {
						httpResponse.setHeader("WWW-Authenticate", "Basic realm=BrilaBex");
					}
				}
				httpResponse.sendError(ire.getStatusCode().httpCode(), STATUS_UNAUTHORIZED.getStatusMessage());
			} else {
				// Any cause other than InvalidRequestException is answered with a 500.
				httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.getStatusMessage());
			}
			return;

        } catch (Throwable t) {

            _securityLogger.error(t.getMessage(), t);
            _applicationLogger.error(t.getMessage(), t);

			if (httpSession != null) {
				invalidateHttpSessionAndCache(httpRequest);
			}
            httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.getStatusMessage());
            return;

        } finally {
            // be sure no logging context is left on the thread
            LogUtilities.clearLoggingContext();
            ThreadLocalContext.cleanupContext();
			ThreadLocalContext.clearRemainingStatisticStartTimes();
        }
    }
	
	/**
	 * Get the session from the cache whether it has expired and invalidate them.
	 * @param httpRequest
	 */
	private void invalidateExpiredOrCreateBrilabexSession(HttpServletRequest httpRequest) {
		HttpSession httpSession = httpRequest.getSession(false);
		if (httpSession != null) {
			// A live HTTP session takes priority. Otherwise the id the client asked for is
			// checked, which lets a session survive a platform reload.
			getSessionAndInvalidateIfExpired(httpRequest, httpSession.getId());
		} else if (httpRequest.getRequestedSessionId() != null) {
			// no http session; check the requested session id against the cache.
			getSessionAndInvalidateIfExpired(httpRequest, httpRequest.getRequestedSessionId());
		}
	}

	/**
	 * Invalidates an expired cached session, restores a cached session into a new http session,
	 * or syncs the http session with the cache.
	 * @param httpRequest
	 * @param sessionId
	 */
	private void getSessionAndInvalidateIfExpired(HttpServletRequest httpRequest, String sessionId) {
		// Everything up to and including the first '~' is dropped. For example, "a~b" becomes "b".
		// A leading '~' (index 0) is kept.
		if (sessionId != null && sessionId.indexOf('~') > 0) {
			sessionId = sessionId.substring(sessionId.indexOf('~') + 1);
		}
		BrilabexSession brilabexSession = BrilabexSessionManager.getInstance().findSession(sessionId);
		if (brilabexSession != null && brilabexSession.hasExpired()) {
			invalidateHttpSessionAndCache(httpRequest);
		} else if (brilabexSession != null && httpRequest.getSession(false) == null) {
			/*
			 * If there was a Platform reload the currently stored session on the client may still be valid and persisted
			 * and needs to be validated.
			 *
			 */
			//If it is a logout do nothing.  Logout code will handle invalidation of the brilabex session
			if (AuthenticationUtilities.matchesLogoutRequest(httpRequest)) {
				return;
			}

			// The session is rebuilt from the cache: a new HTTP session is created, given the
			// cached timeout and attributes, and the cache entry is then moved from the old id to
			// the new one.
			HttpSession httpSession = httpRequest.getSession(true);
			httpSession.setMaxInactiveInterval(brilabexSession.getMaxInactiveInterval());
			
			Enumeration<String> attrs = brilabexSession.getAttributeNames();
			while (attrs.hasMoreElements()) {
				String attrName = attrs.nextElement();
				Object value = brilabexSession.getAttribute(attrName);
				httpSession.setAttribute(attrName, value);
			}
			// The username is read from the local copy, which still holds its attributes after the
			// cache entry is removed.
			BrilabexSessionManager.getInstance().removeSession(brilabexSession.getId(), (String)brilabexSession.getAttribute(USERNAME_ATTRIBUTE));
			
			boolean saved = BrilabexSessionManager.getInstance().saveNewSession(brilabexSession.withId(httpSession.getId()));
			if(saved) {
				// The flag marks this session as backed by the cache. If the entry later
				// disappears, the session is invalidated.
				httpSession.setAttribute(CACHED_SESSION_ATTRIBUTE, true);
			}
		} else if (brilabexSession == null && httpRequest.getSession(false) != null) {
			HttpSession httpSession = httpRequest.getSession(false);
			
			// A session marked as cached that is no longer in the cache is invalidated; otherwise it is cached now.
			if(httpSession.getAttribute(CACHED_SESSION_ATTRIBUTE) != null && (Boolean) httpSession.getAttribute(CACHED_SESSION_ATTRIBUTE)) {
				BrilabexSessionManager.getInstance().removeSession(httpSession.getId(), (String)httpSession.getAttribute(USERNAME_ATTRIBUTE));
				if (httpRequest.isRequestedSessionIdValid()) {
					httpSession.invalidate();
				}
			}
			else {
				// Sessions without a username are not saved, because saveSessionInCache ignores
				// them.
				saveSessionInCache(httpSession, (String) httpSession.getAttribute(USERNAME_ATTRIBUTE));
			}
		}
	}
	

	private static void invalidateHttpSessionAndCache(HttpServletRequest httpRequest) {
		HttpSession session = httpRequest.getSession(false);
		if (session != null) {
			removeSessionFromCache(session.getId());
			session.invalidate();
		} else if (httpRequest.getRequestedSessionId() != null) {
			// Even with no live session, the cache entry for the requested id is removed so it
			// cannot be restored later.
			removeSessionFromCache(httpRequest.getRequestedSessionId());
		}
	}

	private static void removeSessionFromCache(String sessionId) {
		BrilabexSession brilabexSession = BrilabexSessionManager.getInstance().findSession(sessionId);
		if (brilabexSession != null) {
			BrilabexSessionManager.getInstance().removeSession(brilabexSession.getId(), (String)brilabexSession.getAttribute(USERNAME_ATTRIBUTE));
		}
	}

    /*
     * Check the request for an appKey url parameter and log when a new or changed appKey is used in a REST call.  This
     * appKey parameter could be either valid and mapped or one that isn't in the database at all.  This does not
     * constitute successful authentication and is part of audit logging as this would be an anomaly
     *
     * @param httpRequest
     */
    void logApplicationKeyUsage(HttpServletRequest httpRequest) {

    	// Only the log is affected. The key is not authenticated here.
    	String appKeyParameterValue = BrilabexAppKeyAuthenticator.getAppKeyFromURL(httpRequest);

    	if(appKeyParameterValue != null) {

    		ApplicationKey applicationKey = ApplicationKeyManager.getInstance().getApplicationKeyByKeyID(appKeyParameterValue, false);

			// The cache makes each key log only once per change. An unknown key is stored as ""
			// and logged on first use. A known key is logged whenever its name differs from the
			// cached value, including its first use.
			String cachedApplicationKeyName = _applicationKeyWriteCacheByKeyId.get(appKeyParameterValue);
    		/*
    		 * If the appKey from the URL is not found then note it once so we can track that an invalid appKey was used
    		 * Note that we don't log on every REST call that builds up the audit logs.
    		 */
    		if (applicationKey == null && cachedApplicationKeyName == null) {
    			_applicationKeyWriteCacheByKeyId.put(appKeyParameterValue, "");
    			_applicationLogger.warn("The REST API was accessed using an appKey url parameter with an invalid keyId.");
    		}
    		/*
    		 * If the appKey is found and it's not in the cache then log that a new appKey was used.
    		 */
    		else if (applicationKey != null && !applicationKey.getName().equals(cachedApplicationKeyName)) {
    			_applicationKeyWriteCacheByKeyId.put(appKeyParameterValue, applicationKey.getName());
    			_applicationLogger.warn("The REST API was accessed using an appKey url parameter with a valid keyId [name: {}]", applicationKey.getName());
    		}
    	}
    }

    /*
     * Authenticate to Brilabex via one of the configured Authentication mechanisms.
     */
    private AuthenticationResult authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws Exception
    {
	    AuthenticationResult result = new AuthenticationResult();
		BrilabexSessionState currentSessionState = getCurrentSessionState(httpRequest);

	    // Compared against the raw request URI. Only POST is accepted for the login action.
	    if (httpRequest.getRequestURI().equals("/Brilabex/action-login") && !isPostMethod(httpRequest)) {
	        throw new InvalidRequestException("Invalid HTTP method", STATUS_METHOD_NOT_ALLOWED);
	    }

	    /*
	     * Find a usable Authenticator for how this request was made...
	     */
	    Authenticator authenticator = AuthenticationUtilities.validateAuthenticationRequest(httpRequest, httpResponse, currentSessionState);
	    // No authenticator recognized the request, so it is answered with 401.
	    if (authenticator == null){
			throw new InvalidRequestException("Could not handle request", STATUS_UNAUTHORIZED);
	    }
	    result.currentAuthType = authenticator.getAuthenticationType();
	    
		boolean resetPasswordBasedRequest = false;
		if (AuthenticationType.isBrilabexFormAuthentication(result.currentAuthType)) {
			// any additional request from the login screen should just take the user there
			resetPasswordBasedRequest = BrilabexFormAuthenticator.isPasswordRelatedRequest(httpRequest);
		}
		/*
		 * Finally, are we ready to propagate this request?
		 */
	    if (resetPasswordBasedRequest) {
	    	// Prepare the user context and run the request
	        User userInstance = null;
	        // The user may stay null when the credentials carry no username. propagateRequest
	        // accepts a null user.
	        String userName = authenticator.getCredentials().getUser();
	        if (StringUtilities.isNonEmpty(userName)) {
	        	userInstance = UserManager.getInstance().getEntityDirect(userName);
	        }
	        propagateRequest(userInstance, httpRequest, httpResponse, chain);
	    } else if (!authenticator.getRequiresChallenge()) {

	    	// prepare the user context and run the request
           	String userName = authenticator.getCredentials().getUser();
			/*
			 * Automatically create a session for authenticated api requests
			 */
			if (authenticator.getSupportsSession()) {
				// createSession saves the session to the cache before the username attribute is
				// set. It is saved again further down once the attribute is present.
				createSession(httpRequest, userName);
           	}
           	
           	LogUtilities.setLoggingContext(new LoggingContext(userName));

           	User user = UserManager.getInstance().getEntityDirect(userName);
			// Read after createSession, so it reflects any session that was just created.
			result.httpSession = httpRequest.getSession(false);
			if (PlatformSettings.getInstance().isSSOEnabled() && result.httpSession != null) {
				//Set MaxInactiveInterval for SSO sessions
				result.httpSession.setMaxInactiveInterval(_sessionTimeout);
			}

			if(user != null) {
     			user.setLastConnectionTime(DateTime.now());

                if (result.httpSession != null) {
                    result.httpSession.setAttribute(USERNAME_ATTRIBUTE, user.getName());
					// Saving after setting the username attribute puts the name into the cached
					// attribute snapshot.
					saveSessionInCache(result.httpSession, user.getName());

					// If the subsystem is set to remove other sessions, do so.
					UserManagementSubsystem subsystem = (UserManagementSubsystem) SubsystemManager.getInstance().getEntityDirect(UserManagementSubsystem.class.getSimpleName());
					if (subsystem.GetRestrictConcurrentUserSessions()) {
						// Ends every other session of this user and keeps only the current session
						// id.
						ApplicationContext.getInstance().terminateUserSessions(userName, result.httpSession.getId());
						UtilizationStatistics.AUTHENTICATION.endStatistic(STATS_AUTH_SESSION_TERM);
					}
                }

           		if(result.httpSession != null && PlatformSettings.getInstance().getOrchestrationSettings().isEnabled()) {
           			FlowDelegatedOAuthFilter.initializeSessionAttributes(user, httpRequest, result.httpSession);

           			// When the session holds a flow providers queue, the client is redirected
           			// instead of continuing down the chain.
           			if(result.httpSession.getAttribute("__flow_providers_queue") != null) {
           				if(!httpResponse.isCommitted()) {
               				//If we are going through the FlowDelegatedOAuthFilter then we don't need to propagate as we will
               				//redirect to the flow redirect.
           					ESAPI.httpUtilities().sendRedirect(httpResponse, "/Brilabex/Providers_Flow_redirect");
           				} else {
           					_securityLogger.warn("Can't redirect to the /Brilabex/Providers_Flow_redirect from path: " + httpRequest.getRequestURI());
           				}
           			} else {
                		propagateRequest(user, httpRequest, httpResponse, chain);
           			}
           		} else {
             		propagateRequest(user, httpRequest, httpResponse, chain);
           		}
           } else {
           		// The request is not propagated, and no error is sent for an unknown user.
           		_securityLogger.info("Authenticator did not provide a username to validate against the Brilabex known users. Authenticator = " + authenticator.getName());
           }
 
	    } else {
	        // this means that it is a managed authentication scenario such as O Auth, SSO etc...
	        // make sure we don't account for a user that was logged in.
	        if (authenticator instanceof BrilabexFormAuthenticator) {
	        	// When a challenge is required, form authentication drops any session the caller
	        	// already had.
	        	AuthenticationUtilities.invalidateSession(httpRequest, httpResponse);
	        }
	    }
	    return result;
    }
    
    /**
     * Creates a session if needed, removes the cache entry of any session that does not match the
     * current id, and caches the result.
     */
    private static void createSession(HttpServletRequest httpRequest, String userName) {
        HttpSession oldHttpSession = httpRequest.getSession(false);
        HttpSession newHttpSession = httpRequest.getSession(true);
        if (oldHttpSession != null) {
            if(!newHttpSession.getId().equals(oldHttpSession.getId())) {
            	String oldSessionId = oldHttpSession.getId();
            	/*
            	 * If a session id exists that does not match what is generated then it
            	 * is old and needs to be removed.
            	 */
            	oldHttpSession.invalidate();
            	if (oldSessionId != null) {
            		removeSessionFromCache(oldSessionId);
            	}
            }
        }
 
        saveSessionInCache(newHttpSession, userName);
     }
	
	/**
	 * Every session attribute must be Serializable, or the cast throws ClassCastException. The
	 * cached timeout is always _sessionTimeout, whatever the session's own interval is.
	 */
	private static void saveSessionInCache(HttpSession httpSession, String userName) {
		if (httpSession != null && !StringUtilities.isNullOrEmpty(userName)) {
			Map<String, Serializable> attrs = new HashMap<>();
			Enumeration<String> attrNames = httpSession.getAttributeNames();
			while (attrNames != null && attrNames.hasMoreElements()) {
				String name = attrNames.nextElement();
				attrs.put(name, (Serializable)httpSession.getAttribute(name));
			}
			BrilabexSession brilabexSession = new BrilabexSession().withAccessTime(System.currentTimeMillis())
					.withMaxInactiveInterval(_sessionTimeout)
					.withId(httpSession.getId())
					.withValid(true)
					.withAttributes(attrs);
	
			boolean success = BrilabexSessionManager.getInstance().saveNewSession(brilabexSession);
			if (success) {
				// The flag is set after the snapshot is taken, so on a first save it is not part
				// of the cached attributes.
				httpSession.setAttribute(CACHED_SESSION_ATTRIBUTE, true);
			}
		}
 	}

    /**
     * Validate the user passed in against the user repository.
     * Throws an exception if the user cannot be found, is not enabled or is locked.
     * @throws InvalidRequestException
     */
    protected void validateUser(String userName) throws InvalidRequestException {

        User user = getUser(userName);
        if (user == null || !user.isEnabled() || user.isLocked()) {
            throw new InvalidRequestException("Authentication failed. Please make sure the credentials are correct.", STATUS_UNAUTHORIZED);
        }
    }

    /**
     * Propagate the ServletRequest and ServletResponse objects down the filter chain after inspecting the session,
     * or redirect if a redirect URI is present.
     * 
     * @param user
     * @param request
     * @param response
     * @param chain
     * @throws Exception 
     */
    private void propagateRequest(User user, ServletRequest request, ServletResponse response, FilterChain chain) throws Exception {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
		// Once the response is committed, neither a redirect nor the chain can be used, so the
		// request ends here.
		if (httpResponse.isCommitted()) {
			_securityLogger.warn("Can't redirect from the " + httpRequest.getRequestURI());
			return;
        }

		//Update the access time of the session.
		HttpSession httpSession = httpRequest.getSession(false);
		if (httpSession != null) {
			// Refreshes the access time of the cached entry for this session or requested id.
			BrilabexSessionManager.getInstance().updateAccessTime(httpSession.getId());
		} else if (httpRequest.getRequestedSessionId() != null) {
			//No http session, so update the access time of the requested session id.
			BrilabexSessionManager.getInstance().updateAccessTime(httpRequest.getRequestedSessionId());
		}
		
		// The session attribute takes priority over the request parameter. Without a session, no
		// redirect happens.
		String redirectUri = getRedirectUri(httpRequest);
        if (StringUtilities.isNonEmpty(redirectUri)) {
			_securityLogger.debug("request is being redirected...");
            if (httpSession != null) {
                httpSession.removeAttribute(REDIRECT_URI);
				// The redirect target is removed from both the session and the cache, so it is
				// followed only once.
				BrilabexSessionManager.getInstance().removeAttribute(httpSession.getId(), REDIRECT_URI);
                if (httpRequest.getRequestURI().equals("/Brilabex/action-confirm-creds") 
                	|| httpRequest.getRequestURI().equals("/Brilabex/action-change-password")) {
					// invalidate the session after a credential or password change
                    httpSession.invalidate();
                }
            }
            ESAPI.httpUtilities().sendRedirect(httpResponse, redirectUri);
        }
        // otherwise, we can go ahead and propagate the Request
        else {
        	// apply the user's security context
            if(user != null) {
                ThreadLocalContext.setSecurityContext(user.getSecurityContext());
            }
            ThreadLocalContext.setClientIP(getClientIpAddress(httpRequest));

			if (_securityLogger.isDebugEnabled()) {
				_securityLogger.debug("executing request for URI: {}", httpRequest.getRequestURI());
			}
            // Matches the raw, non-normalized request URI.
            switch (httpRequest.getRequestURI()) {
                case "/Brilabex/action-login":

                    ESAPI.httpUtilities().sendRedirect(httpResponse, actionLoginRedirectTo(httpRequest));
                    break;

                case "/Brilabex/action-confirm-creds":
                case "/Brilabex/action-change-password":

                    StringBuilder redirectTo = new StringBuilder("/Brilabex/FormLogin/");
                    String orgName = httpRequest.getParameter("OrganizationName");
                    if ( StringUtilities.isNonEmpty(orgName) ) {
                        redirectTo.append(orgName);
                    }

                    // If it's a request to reset, just set response code
                    httpResponse.setStatus(STATUS_SUCCESS.httpCode());
                    break;

                case "/Brilabex/action-authenticate":

                    // Always set this to 200/success.
                    httpResponse.setStatus(STATUS_SUCCESS.httpCode());
                    break;
				case "/Brilabex/Metrics":
					// Only the MetricsUser or an administrative account may access metrics
					if (user != null && user.getSecurityContext() != null && (user.getName().equals("MetricsUser") || user.getSecurityContext().isAdministrativeAccount())) {
						// Downstream IOExceptions are swallowed. Other exceptions are rethrown as
						// a plain Exception, which doFilter answers with 500.
						try {
							//propagate metrics requests
							chain.doFilter(request, response);
						} catch (IOException ex) {
							// Do nothing
						} catch (Exception ex) {
							throw new Exception(ex.getMessage());
						}
					} else {
						// Caught in doFilter and answered with 401.
						throw new InvalidRequestException("Authorization failed. User does not have permission to access the /Brilabex/Metrics URL.", STATUS_UNAUTHORIZED);
					}
					break;
                default:

                	try {
                		//propagate other requests
						chain.doFilter(request, response);
                	} catch (IOException ex) {
                		// Do nothing
                	} catch (Exception ex) {
                		throw new Exception(ex.getMessage());
                	}
                	break;
            }
        }
    }

    /**
     * Builds the post-login target. For example, OrganizationName "Sales" gives
     * "/Brilabex/Home?OrganizationName=Sales". Any method other than POST gets 405.
     */
    public static String actionLoginRedirectTo(HttpServletRequest httpRequest) throws InvalidRequestException {
        if (!isPostMethod(httpRequest)) {
            throw new InvalidRequestException("Invalid HTTP method", STATUS_METHOD_NOT_ALLOWED);
        }

        StringBuilder redirectTo = new StringBuilder("/Brilabex/Home");
        String orgName = httpRequest.getParameter("OrganizationName");
        if (StringUtilities.isNonEmpty(orgName) ) {
            redirectTo.append("?");
            redirectTo.append("OrganizationName");
            redirectTo.append("=");
            redirectTo.append(orgName);
        }

        return redirectTo.toString();
    }

    private static boolean isPostMethod(HttpServletRequest httpRequest) {
        // The method name is compared case-sensitively, so only "POST" matches.
        return HttpMethod.POST.name().equals(httpRequest.getMethod());
    }

    /*
     * This call is used to abort all requests if requests were made before the webapp is done loading properly within the servlet container.
     */
    public void abortRequest(HttpServletResponse httpResponse) {

        String msg = "The current request has been aborted because there was a critial error during BrilaBex web application startup.";
        msg += "  Please review the Web Server logs and BrilaBex application logs to determine what happened.";

        try {
            httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode(), msg);
        } catch (IOException e) {
            System.err.println("Unable to send error response to client: " + e.getMessage());
        } finally {
            if (_applicationLogger != null) {
                _applicationLogger.error(msg);
            } else {
                System.err.println(msg);
            }
        }
    }
    
    /**
     * Only HTTP Basic requests without a live session leave SESSION_CREATE. A cookie id seen for
     * the first time gives SESSION_TIMEOUT and is recorded. The next request with the same id
     * gives SESSION_RENEW and clears the record.
     */
    private BrilabexSessionState getCurrentSessionState(HttpServletRequest request) {
        BrilabexSessionState currentState = BrilabexSessionState.SESSION_CREATE;
		if (request.getSession(false) == null && BrilabexHttpBasicAuthenticator.internalMatchesAuthRequest(request)) {
			Cookie sessionCookie = AuthenticationUtilities.getSessionCookie(request, "JSESSIONID");
			if(sessionCookie != null) {
				String id = sessionCookie.getValue();
				if(isExpiredSessionId(id)) {
                    currentState = BrilabexSessionState.SESSION_RENEW;
                    removeExpiredSessionId(id);
				} else {	
                    currentState = BrilabexSessionState.SESSION_TIMEOUT;
                    addExpiredSessionId(id);
                }
            }
        }
        return currentState;
    }
    
    private static boolean isExpiredSessionId(String id) {
        return _expiredSessionIds.contains(id);
    }
    
    private static void addExpiredSessionId(String id) {
    	_expiredSessionIds.add(id);
    }
    
    private static void removeExpiredSessionId(String id) {
    	_expiredSessionIds.remove(id);
    }
    
	public boolean hasSessionCookie(HttpServletRequest httpRequest, String cookieName) {
        boolean hasCookie = false;
        if (AuthenticationUtilities.getSessionCookie(httpRequest, cookieName) != null) {
            hasCookie = true;
        }
        return hasCookie;
    }

    public User getUser(String userName) {
        return UserUtilities.findUserDirect(userName);
    }    

	/**
	 * Returns "" when there is no session. Otherwise it returns the session value, or the request
	 * parameter when the session value is empty.
	 */
	private String getRedirectUri(HttpServletRequest req) {
		String redirectUri = "";
		HttpSession session = req.getSession(false);
		if (session != null) {
			redirectUri = (String) session.getAttribute(REDIRECT_URI);
			if (StringUtilities.isNullOrEmpty(redirectUri)) {
				redirectUri = req.getParameter(REDIRECT_URI);
			}
		}
		return redirectUri;
	}
	
	/**
	 * The value is in seconds and affects every instance, because the field is static.
	 */
	public static void setSessionTimeout(int timeOut) {
		_sessionTimeout = timeOut;
	}
	
	public static int getSessionTimeout() {
		return _sessionTimeout;
	}
}
