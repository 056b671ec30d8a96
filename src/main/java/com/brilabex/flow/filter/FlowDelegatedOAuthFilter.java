/*
 * A servlet filter that walks a signed-in user through delegated OAuth approval for several flow
 * providers, one browser redirect at a time. initializeSessionAttributes runs at sign-in. It skips
 * AJAX and non-browser requests, asks the workflow subsystem for providers that still need
 * approval, and stores that queue in the session together with the URL to return to. On each later
 * request, doFilter takes one provider from the queue and redirects to the flow service's
 * delegated OAuth endpoint for it. Once the queue is empty it redirects back to the saved URL and
 * deletes both attributes. Requests with no session or no queue go down the chain unchanged.
 */
package com.brilabex.flow.filter;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.authentication.AuthenticationFilter;
import com.brilabex.security.users.User;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.flow.FlowUtilities;
import com.brilabex.system.subsystems.flow.WorkflowException;
import com.brilabex.system.subsystems.flow.WorkflowSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Queue;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.utils.URIBuilder;
import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;

/**
 * Monitors requests after authentication to see if there are any flow provider scopes that need approval. If so, then
 * intercept the request, to force navigation to flow service . The interception is implemented by tracking any requests
 * which results in having <code>FlowDelegatedOAuthFilter.FLOW_PROVIDERS_QUEUE</code> session attribute.
 */
public class FlowDelegatedOAuthFilter implements Filter {

    /**
     * Session key of the provider queue. Its presence, not its contents, decides whether doFilter
     * intercepts a request.
     */
    public static final String FLOW_PROVIDERS_QUEUE = "__flow_providers_queue";
    /**
     * Session key of the URL that the user returns to after the last provider is handled.
     */
    public static final String ORIGINAL_REQUESTED_URL = "__original_requested_url";
    /**
     * Path under the context path that the flow service redirects back to after each OAuth step.
     */
    public static final String PROVIDERS_FLOW_REDIRECT_URI = "/Providers_Flow_redirect";

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(FlowDelegatedOAuthFilter.class);

    /**
     * Reads no filter configuration; the filter keeps no per-instance state.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, final FilterChain chain )
        throws IOException, ServletException {

        // These casts assume an HTTP container; a non-HTTP request fails here with
        // ClassCastException.
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Do not create session, if there is none
        final HttpSession session = httpRequest.getSession( false );

        // With no session there can be no queue, so nothing is set up in the thread-local context
        // and the request goes straight on.
        if (session == null) {
            chain.doFilter( httpRequest, httpResponse );
            return;
        }

        // Stays false whenever a redirect was sent or an exception was caught, so the chain runs
        // only for sessions without a queue. The chain is called after the finally block, so the
        // request object is already cleared from the thread-local context by then.
        boolean passThrough = false;
        try {
            ThreadLocalContext.setRequestObject( httpRequest );

            // The attribute is stored by initializeSessionAttributes as the Queue returned by the
            // workflow subsystem.
            @SuppressWarnings("unchecked")
            final Queue<String> providersQueue = (Queue<String>) session.getAttribute( FLOW_PROVIDERS_QUEUE );

            // Example: a queue of [A, B]. Request 1 removes A and redirects to OAuth for A.
            // Request 2 does the same for B. Request 3 finds the queue empty, redirects to the
            // saved URL and clears the attributes. Request 4 passes through.
            if ( providersQueue != null ) {
                if ( !providersQueue.isEmpty() ) {

                    // Redirect to perform oauth step for next provider in the flow providers queue
                    httpResponse.sendRedirect( buildDelegatedOAuthURL( FlowUtilities.buildFlowServiceURL( FlowUtilities.FLOW_SERVICE.OAUTH, false ),
                                                                       providersQueue.remove(),
                                                                       session, httpRequest ) );
                }
                else {
                    // Last provider in the flow providers queue. Redirect to final destination
                    ESAPI.httpUtilities().sendRedirect(httpResponse, (String) session.getAttribute( ORIGINAL_REQUESTED_URL ));

                    // The attributes are removed only after the final redirect has been issued.
                    // The next request then finds no queue and passes through.
                    removeDelegatedOAuthAttributes( session );
                }
            } else {
                passThrough = true;
            }
        } catch (Exception exp) {
            // The exception is logged and the request stops here: no redirect of its own and no
            // chain call. If the URL could not be built, buildDelegatedOAuthURL has already
            // cleared the attributes, so the next request passes through.
            logger.error( "Unable to redirect to flow delegated OAuth endpoints", exp );
        } finally {
            ThreadLocalContext.clearRequest();
        }

        if ( passThrough ) {
            chain.doFilter( httpRequest, httpResponse );
        }

    }


    /**
     * Clears both keys together, so a queue never remains without its return URL.
     */
    private void removeDelegatedOAuthAttributes( HttpSession session ) {
        session.removeAttribute( FLOW_PROVIDERS_QUEUE );
        session.removeAttribute( ORIGINAL_REQUESTED_URL );
    }

    /**
     * Expected to run on a completed sign-in, with the session that later requests will carry;
     * user may be null. Failures are logged and never thrown, so sign-in is not blocked.
     */
    public static void initializeSessionAttributes( User user, HttpServletRequest httpRequest, HttpSession session ) {
        try {

            // Ignore flow delegated OAuth in AJAX request
            if ( "XMLHttpRequest".equals( httpRequest.getHeader( "X-Requested-With" ) ) ) {
                return;
            }

            // Ignore flow delegated OAuth for non-browser request (e.g. test connection)
            final String userAgent = httpRequest.getHeader( "User-Agent" );
            // A missing User-Agent header is not filtered out. Only a present one lacking
            // "mozilla" in any letter case is, e.g. "curl/8.0" returns here.
            if ((userAgent != null) && !userAgent.toLowerCase().contains( "mozilla" ) ) {
                return;
            }

            // Session, request and, if there is a user, security context are set in the
            // thread-local context for the subsystem calls below. The finally block clears exactly
            // what was set.
            ThreadLocalContext.setSession( session );
            ThreadLocalContext.setRequestObject( httpRequest );
            if (user != null) {
                ThreadLocalContext.setSecurityContext( user.getSecurityContext() );
            }

            final PlatformSettings.OrchestrationSettings orchestrationSettings = PlatformSettings.getInstance().getOrchestrationSettings();

            // The queue is built only when orchestration is on and the scopes-approval popup has
            // not been turned off.
            if (orchestrationSettings.isEnabled() && !orchestrationSettings.isScopesApprovalPopupTurnedOff()) { // Flow is enabled

                // In clustered mode the subsystem is asked to validate with the admin key.
                final boolean validateWithAdminKey = PlatformSettings.getInstance().isClusteredModeEnabled();

                final Queue<String> providers =
                        WorkflowSubsystem.getSubsystemInstance().getDelegatedOAuthProvidersForCurrentUser( validateWithAdminKey );

                // An empty result stores nothing, so doFilter passes every request through for
                // this session.
                if ( !providers.isEmpty() ) {
                    // Save the original request URL

                    if ( httpRequest.getRequestURI().equals( "/Brilabex/action-login" ) ) {
                        // need to approve flow scopes during login, return back to composer
                        session.setAttribute( ORIGINAL_REQUESTED_URL, AuthenticationFilter.actionLoginRedirectTo( httpRequest ) );
                    } else {

                        // Relative path plus query only, e.g. "/Brilabex/Composer?x=1". The
                        // redirect therefore stays on the current host.
                        session.setAttribute( ORIGINAL_REQUESTED_URL, buildFullRequestUrl( httpRequest ) );
                    }

                    // Use session to store the flow providers queue
                    session.setAttribute( FLOW_PROVIDERS_QUEUE, providers );
                }
            }
        } catch (Exception exp) {
            logger.error( "Unable to initialize session attributes", exp );
        } finally {
            ThreadLocalContext.clearSession();
            ThreadLocalContext.clearRequest();
            if (user != null) {
                ThreadLocalContext.clearSecurityContext();
            }
        }
    }



    /**
     * Appends "/oauth/delegated" to the flow service URL's path, e.g. a path "/flow" becomes
     * "/flow/oauth/delegated". It then sets the provider, app host, session user name and return
     * URL as query parameters. URIBuilder.setParameter replaces any parameter of the same name
     * already in oauthUrl.
     */
    private String buildDelegatedOAuthURL( String oauthUrl, String provider, HttpSession session, HttpServletRequest request ) throws Exception {

        String result = "";

        try {

            final URIBuilder builder = new URIBuilder( oauthUrl );

            // Construct redirect URL that has query parameters for provider name, apphost, user and redirect url
            // e.g. redirect http://host:port/../oauth/delegated?provider=<..>&apphost=<..>&twx_user=<..>&twx_redirect_url=<..>
            builder
                    .setPath( builder.getPath() + "/oauth/delegated" )
                    .setParameter( "provider", provider )
                    .setParameter( "apphost", buildAppHostUrl() )
                    .setParameter( "twx_user", (String) session.getAttribute( "__userName" ) )
                    // Flow redirect url, i.e. http://host:port/../Providers_Flow_redirect
                    .setParameter( "twx_redirect_url", buildBrilabexRedirectUrl( request ) );

            // build() encodes the query parameter values, so URLs passed as values reach the flow
            // service intact.
            result = builder.build().toString();
        } catch (Exception exp) {
            // The session attributes are cleared before rethrowing, so the user is not redirected
            // into the same failure on every later request.
            removeDelegatedOAuthAttributes( session );
            logger.error( "Unable to construct flow delegated OAuth URL", exp );
            throw exp;
        }

        return result;
    }

    /**
     * Returns only the path and query, with no scheme or host. "?" is added only when
     * getQueryString is non-null, e.g. "/Brilabex/Composer" and "x=1" give
     * "/Brilabex/Composer?x=1".
     */
    private static String buildFullRequestUrl( HttpServletRequest request ) {
        String requestUri = request.getRequestURI();
        String queryString = request.getQueryString();

        if (queryString != null) {
            requestUri = requestUri + "?" + queryString;
        }

        return requestUri;
    }

    private String buildBrilabexRedirectUrl( HttpServletRequest request ) {

        final String scheme = request.getScheme();
        final String host = request.getServerName();
        final int port = request.getServerPort();
        final String contextPath = request.getContextPath();

        final String redirectUrl =
                scheme
                + "://"
                + host
                + ( ( ( "http".equals( scheme ) && port == 80 ) || ( "https".equals( scheme ) && port == 443 ) )
                    ? ""
                    : ":" + port )
                + contextPath
                + PROVIDERS_FLOW_REDIRECT_URI;

        return redirectUrl;
    }

    /**
     * Keeps the scheme, host and port of FlowUtilities.getRequestURIBuilder and replaces the whole
     * path with the fixed Composer flow app path.
     */
    private String buildAppHostUrl( ) throws URISyntaxException, WorkflowException {
        URIBuilder builder = FlowUtilities.getRequestURIBuilder();
        builder.setPath( "/Brilabex/Composer/apps/flow/" );
        return builder.toString();
    }

    /**
     * Nothing to release, because the filter holds no resources.
     */
    @Override
    public void destroy() {

    }
}
