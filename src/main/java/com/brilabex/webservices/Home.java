/*
 * Picks where to send a user on entry and issues the redirect. handleList finds the current user
 * through the thread's security context, tells phones from other clients by the User-Agent header,
 * and picks a home mashup from the user's settings, falling back to an optional organization's. A
 * found mashup becomes a runtime URL; otherwise administrative accounts go to the composer index
 * and others to the default composer path. Any failure is rethrown as a ServletException carrying
 * only the message.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import javax.servlet.ServletException;

import org.owasp.esapi.ESAPI;

/**
 * Class Home entry point for the server
 */
public final class Home extends BaseService {
    private static final String SERVLET_NAME = "Home";

    @Override
    public String getServletName() {
        return SERVLET_NAME;
    }

    @Override
    protected void handleList(HttpExecutionContext context) throws Exception {

        try {
            // Kept when no user record matches the security context, or when no mashup is found
            // for a non-administrative account.
            String redirectURL = "/Brilabex/Composer";

            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            String userName = securityContext.getName();
            User user = UserManager.getInstance().getEntityDirect(userName);

            if (user != null) {
                String userAgent = context.getRequest().getHeader("user-agent");
                // A missing header is treated as empty, so none of the phone checks below match.
                if (userAgent != null) {
                    userAgent = userAgent.toUpperCase();
                } else {
                    userAgent = "";
                }

                boolean useMobile = false;

                // Android agents count as phones only when they also contain MOBILE; IPHONE or
                // WINDOWS PHONE alone is enough.
                if ((userAgent.toUpperCase().indexOf("ANDROID") >= 0) && (userAgent.toUpperCase().indexOf("MOBILE") >= 0)) {
                    useMobile = true;
                } else if ( userAgent.toUpperCase().indexOf("IPHONE") >= 0) {
                    useMobile = true;
                } else if ( userAgent.toUpperCase().indexOf("WINDOWS PHONE") >= 0) {
                    useMobile = true;
                }

                String homeMashup = "";
                Organization org = null;

                // The organization is looked up only when the OrganizationName parameter is
                // present; an unknown name leaves org as whatever the manager returns.
                String orgName = context.getRequest().getParameter("OrganizationName");
                if (StringUtilities.isNonEmpty(orgName)) {
                    OrganizationManager om = OrganizationManager.getInstance();
                    org = om.getEntityDirect(orgName);
                }

                // Phone order is user mobile, organization mobile, user home, organization home:
                // an iPhone user with only a home mashup gets that home mashup.
                if (useMobile) {
                    homeMashup = user.getMobileMashup();
                    if (StringUtilities.isNullOrEmpty(homeMashup)) {
                        if (org != null)
                            homeMashup = org.getMobileMashup();

                        if (StringUtilities.isNullOrEmpty(homeMashup)) {
                            homeMashup = user.getHomeMashup();
                        }
                        if (StringUtilities.isNullOrEmpty(homeMashup) && org != null) {
                            homeMashup = org.getHomeMashup();
                        }
                    }
                } else {
                    // Other clients use only home mashups: the user's first, then the
                    // organization's.
                    homeMashup = user.getHomeMashup();
                    if (StringUtilities.isNullOrEmpty(homeMashup) && org != null) {
                        homeMashup = org.getHomeMashup();
                    }
                }

                if (StringUtilities.isNonEmpty(homeMashup)) {
                    // With SSO enabled the mashup is passed as a query parameter instead of a fragment
                    if(!ThreadLocalContext.getSSOContext().isSSOEnabled()) {
                        // The encoded mashup name is appended after the fragment or query marker
                        // unchanged.
                        redirectURL = "/Brilabex/Runtime/index.html#mashup=" + StringUtilities.encodeString(homeMashup);
                    } else {
                        redirectURL = "/Brilabex/Runtime/index.html?mashup=" + StringUtilities.encodeString(homeMashup);
                    }
                } else {
                    // If no home mashup defined, redirect Administrative accounts
                    // to the composer URL
                    if (securityContext.isAdministrativeAccount()) {
                        redirectURL = "/Brilabex/Composer/index.html";
                    }
                }
            }
            
            // The redirect flag is set before sending, whichever URL was chosen.
            context.setWasRedirected(true);
            RESTAPIConstants.checkResponseString(redirectURL);
            ESAPI.httpUtilities().sendRedirect(context.getResponse(), redirectURL);
        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new ServletException(e.getMessage());
        }
    }
}
