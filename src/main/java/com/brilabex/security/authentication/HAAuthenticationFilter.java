package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Lets a request through only when HA is enabled and its Basic credentials match the load balancer
 * credentials from platform settings.
 */
public final class HAAuthenticationFilter implements Filter {

    // Loggers
    private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(HAAuthenticationFilter.class);
    private static Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(HAAuthenticationFilter.class);

    private String _user;
    private String _password;

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    // Use the Servlet init method to do initialization
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            // Only try to extract the authentication information if the platform is configured as HA Enabled
            if (PlatformSettings.getInstance().isHAEnabled()) {
                // Credentials are read once at init, so a settings change takes effect only after
                // the filter is reinitialized.
                String encodedBase64Credentials = PlatformSettings.getInstance().getHASettings().getHALoadBalancerBase64EncodedCredentials();

                // If no encoded credentials retrieved, throw an Exception to fail fast
                if (encodedBase64Credentials.equalsIgnoreCase("")) {
                    throw new IllegalArgumentException("Credentials could not be verified");
                }

                // Validate decoded credentials, if these fail, catch them in the catch below
                String[] decodedBase64Credentials = BrilabexHttpBasicAuthenticator.getBase64DecodedCredentialsFromString(encodedBase64Credentials);

                // Assumes the decoder returns at least a user and a password element; a shorter
                // array fails init through the catch below.
                _user = decodedBase64Credentials[0];
                _password = decodedBase64Credentials[1];
            }
        } catch (Throwable t) {
            _errorLogger.error("Failed to initialize HA Authentication", t);
            // Wrapping in ServletException makes the container refuse to put the filter into
            // service.
            throw new ServletException(t);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#destroy()
     */
    // called before the Filter instance is removed from service by the web container
    public void destroy() {
        // not needed
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    // The doFilter method of the Filter is called by the container each time a request/response pair is passed through
    // the chain due to a client request for a resource at the end of the chain
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        boolean authenticated = false;

        try {
            if (PlatformSettings.getInstance().isHAEnabled()) {
                // A missing or malformed header throws here and ends in the 401 branch below.
                String[] decodedBase64AuthCredentials = BrilabexHttpBasicAuthenticator.getBase64DecodedCredentialsFromAuthHeader(httpRequest);
                String uid = decodedBase64AuthCredentials[0];
                String pwd = decodedBase64AuthCredentials[1];
                // Constant-time byte comparison so response timing does not reveal how much of the
                // password matched; the null checks cover an unset or missing password.
                boolean passwordMatches = _password != null && pwd != null
                        && MessageDigest.isEqual(pwd.getBytes(StandardCharsets.UTF_8), _password.getBytes(StandardCharsets.UTF_8));
                // The user name is compared case-insensitively, the password exactly.
                if (uid.equalsIgnoreCase(_user) && passwordMatches) {
                    if (_securityLogger.isDebugEnabled()) {
                        String msg = getAuditMessage(httpRequest, "Authentication request succeeded for URI: {} from");
                        _securityLogger.debug(msg, httpRequest.getRequestURI());
                    }
                    authenticated = true;
                } else {
                    throw new Exception("Invalid Credentials provided");
                }
            } else {
                // With HA disabled every request is refused with 503 rather than passed on.
                if (_errorLogger.isErrorEnabled() || _securityLogger.isErrorEnabled()) {
                    String msg = getAuditMessage(httpRequest, "Authentication request failed for URI: {} from");
                    _errorLogger.error(msg, httpRequest.getRequestURI());
                    _securityLogger.error(msg, httpRequest.getRequestURI());
                }
                httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE.httpCode());
            }
        } catch (Throwable t) {
            if (_errorLogger.isErrorEnabled() || _securityLogger.isErrorEnabled()) {
                String msg = getAuditMessage(httpRequest, "Authentication request failed for URI: {} from");
                _errorLogger.error(msg, httpRequest.getRequestURI(), t);
                _securityLogger.error(msg, httpRequest.getRequestURI(), t);
            }
            // Any failure, including invalid credentials, ends as 401.
            httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED.httpCode());
        }
        if (authenticated) {
            // pass the request along the filter chain
            chain.doFilter(httpRequest, httpResponse);
        }
    }

    // Appends the remote address of the request to the given message
    private String getAuditMessage(HttpServletRequest httpRequest, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        sb.append(" ");
        sb.append("RemoteAddress=" + httpRequest.getRemoteAddr());
        return sb.toString();
    }
}
