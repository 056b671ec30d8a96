package com.brilabex.security.filter;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.system.BrilaBexServer;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns 503 on any instance that is not both the leader and running, unless the servlet path
 * matches the configured allowed pattern.
 */
public class ProhibitIfNotLeaderFilter implements Filter {
    /*
     * example initialization parameter: <init-param> <param-name>url-pattern-allowed-if-not-leader</param-name> <param-value>/Brilabex/*</param-value>
     * </init-param>
     */
    private static String urlPatternAllowedIfNotLeader = null;

    static final boolean isProhibited(ServletRequest req) {
        if (BrilaBexServer.getInstance().isLeader() && BrilaBexServer.getInstance().isRunning()) {
            return false;
        }
        /*
         * If the url-pattern-allowed-if-not-leader initialization parameter is set, requests whose servlet path matches it
         * are allowed through on a non-leader.
         * 
         * note that the url-pattern-allowed-if-not-leader must begin with a "/" and end with "/*"
         */
        if (null != urlPatternAllowedIfNotLeader) {
            // the servlet path is only available on HttpServletRequest
            String servletPath = ((HttpServletRequest) req).getServletPath();
            if (null != servletPath && servletPath.concat("/").startsWith(urlPatternAllowedIfNotLeader)) {
                return false;
            }
        }
        return true;
    }

    public final void init(FilterConfig filterConfig) throws ServletException {
        String initParamName = "url-pattern-allowed-if-not-leader";
        urlPatternAllowedIfNotLeader = filterConfig.getInitParameter(initParamName);
        if (null != urlPatternAllowedIfNotLeader) {
            // Rejecting other forms here keeps the prefix match above well defined.
            if (!urlPatternAllowedIfNotLeader.startsWith("/") || !urlPatternAllowedIfNotLeader.endsWith("/*")) {
                throw new IllegalArgumentException("Initialization Parameter [" + initParamName + "] for Servlet Filter [" + getClass().getName() + "] contains invalid value ["
                        + urlPatternAllowedIfNotLeader + "]. It must start with \"/\" and must end with \"/*\".");
            }
            // Drops only the "*", keeping the trailing "/" as a boundary for the prefix test.
            urlPatternAllowedIfNotLeader = urlPatternAllowedIfNotLeader.substring(0, urlPatternAllowedIfNotLeader.length() - 1);
        }
    }

    public final void destroy() {
        // called before the Filter instance is removed from service by the web container
    }

    public final void doFilter(final ServletRequest req, final ServletResponse res, FilterChain chain) throws IOException, ServletException {
        if (!isProhibited(req)) {
            // pass the request along the chain
            chain.doFilter(req, res);
        } else // prohibited
        {
            HttpServletResponse httpResponse = (HttpServletResponse) res;
            httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE.httpCode(), "Service unavailable on non-Leader Platform instance.");
        }
    }
}
