/*
 * Turns authentication failures into a response: service reads three request attributes and takes
 * one of three paths. A stored Spring Security exception is logged in full, answered with a fixed
 * HTML error page and followed by cleanUp. A request with no servlet error status code gets a 404
 * naming its URI. Any other request takes the SSO path, which acts only when SSO is enabled in the
 * platform settings. The page is built by three writer methods called in a fixed order (top,
 * message, bottom), and cleanUp clears the SSO request attributes and invalidates the session.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.sso.SSOUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Catch SAML exceptions for error display.
 *
 */
public final class AuthenticatorExceptionHandler extends HttpServlet {

	private static final long serialVersionUID = 6506225796051840973L;
	/**
	 * Each logging call in this servlet goes to this security logger, including the full message
	 * stack of caught exceptions.
	 */
	private Logger _seclogger = LogUtilities.getInstance().getSecurityLogger(AuthenticatorExceptionHandler.class);

	/**
	 * Its value is cast to RuntimeException in service, so any other type stored under this
	 * attribute would fail the cast there.
	 */
	private static final String AUTHENTICATION_EXCEPTION = "SPRING_SECURITY_LAST_EXCEPTION";
	/**
	 * Always printed first in the page heading; message 2 or message 3 follows, depending on the
	 * recoverable flag.
	 */
	private static final String GENERIC_ERROR_MESSAGE_1 = "The system is currently encountering an authentication configuration error.";
	private static final String GENERIC_ERROR_MESSAGE_2 = "Try to login at a later time. If the problem persists, contact your system administrator.";
	private static final String GENERIC_ERROR_MESSAGE_3 = "Close the browser and try to login again. If the problem persists, contact your system administrator.";

	/**
	 * Handles request.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	protected void service(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
			throws IOException, ServletException {
		RuntimeException samlEx = (RuntimeException) httpRequest.getAttribute(AUTHENTICATION_EXCEPTION);
		// Set by the servlet container when it forwards a request here as an error page; absent
		// when the URL is requested directly.
		Integer statusCode = (Integer) httpRequest.getAttribute("javax.servlet.error.status_code");
		String errorMessage = (String) httpRequest.getAttribute("javax.servlet.error.message");
		// The order of checks matters: a security exception wins even when a servlet error status
		// is also present, and only with neither is the request treated as direct access.
		if (samlEx != null) {
			handleSpringSecurityError(httpRequest, httpResponse, samlEx);
		} else if (statusCode == null) {
			handleDirectAccess(httpRequest, httpResponse);
		} else {
			handleSSOAuthenticatorError(httpRequest, httpResponse, statusCode, errorMessage);
		}
	}

	/**
	 * Handle Spring Security Error.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 * @param samlEx
	 * @throws IOException
	 */
	private void handleSpringSecurityError(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
			final RuntimeException samlEx) throws IOException {
		// The full stack goes only to the log; the page always shows the non-recoverable text
		// because FALSE is passed.
		_seclogger.error(SSOUtilities.buildThrowableFullMessageStack(samlEx));
		writeResponsePage(httpRequest, httpResponse, Boolean.FALSE);
		// Runs after the page is written, clearing the SSO attributes and invalidating the
		// session.
		cleanUp(httpRequest, httpResponse);
	}

	/**
	 * Handle direct access.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 * @throws IOException
	 */
	private void handleDirectAccess(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
			throws IOException {
		// Direct hits on this endpoint are answered as not found, with the request URI as the
		// error message.
		httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND.httpCode(), httpRequest.getRequestURI());
	}

	/**
	 * Handle SSO Authenticator errors.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 * @param statusCode
	 * @param errorMessage
	 */
	private void handleSSOAuthenticatorError(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
			final Integer statusCode, final String errorMessage) {
		// Every throwable, including an IOException from writing the page, is caught and logged
		// here, so this method never passes a failure on to the container.
		try {

			// With SSO disabled this method neither logs nor writes anything.
			if (PlatformSettings.getInstance().isSSOEnabled()) {

				_seclogger.error("errorMessage: [{}], statusCode: [{}]", errorMessage, statusCode);

				// Same attribute key that cleanUp nulls along with the recoverable flag.
				Exception ssoException = (Exception) httpRequest.getAttribute("__Brilabex_sso_authenticator_exception");

				if (ssoException != null) {
					// May be null; Boolean.TRUE.equals treats null as not recoverable, so the page
					// then shows message 3 without a login link.
					Boolean recoverable = (Boolean) httpRequest.getAttribute("__Brilabex_sso_authenticator_exception_recoverable");

					if (_seclogger.isDebugEnabled()) {
						_seclogger.debug("ssoException exists: [{}], recoverable: [{}]"
								, ssoException != null, Boolean.TRUE.equals(recoverable));
					}

					_seclogger.error(SSOUtilities.buildThrowableFullMessageStack(ssoException));
					writeResponsePage(httpRequest, httpResponse,recoverable);
					cleanUp(httpRequest, httpResponse);
				} else if (StringUtils.isBlank(errorMessage)) {
					// Reached only with no SSO exception and a blank container message; a
					// non-blank message leaves the response untouched here.
					httpResponse.sendError(statusCode, "");
				}
			}
		} catch (Throwable t) {
			_seclogger.error("Failure to handle error", t);
		}
	}

	/**
	 * Write the basic response page to the response writer.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 * @param recoverable
	 * @throws IOException
	 */
	private void writeResponsePage(final HttpServletRequest httpRequest, HttpServletResponse httpResponse, final Boolean recoverable)
			throws IOException {
		PrintWriter out = httpResponse.getWriter();

		// When the writer is null nothing is written, but both callers still run cleanUp
		// afterward.
		if (out != null) {
			httpResponse.setContentType("text/html");

			// The request's context path is used both for the logo image URL and for the
			// back-to-login link.
			writeResponsePageTop(out, httpRequest.getContextPath());
			writeResponsePageMessageContent(out, httpRequest.getContextPath(), recoverable);
			writeResponsePageBottom(out);
		}
	}

	/**
	 * Write the top of the response page to the response writer.
	 *
	 * @param out
	 * @param contextPath
	 */
	private void writeResponsePageTop(PrintWriter out, final String contextPath) {
		// Writes the head, the inline script that the clickAndDisable link relies on and the logo
		// panel, leaving body open for the message and bottom writers.
		out.println("<!DOCTYPE html>");
		out.println("<html>");
		out.println("  <head>");
		out.println("    <title>Authentication Error</title>");

		// Disables the "Back to login" link after it has been clicked once.
		out.println("    <script>function clickAndDisable(link) {");
		out.println("              link.onclick = function(event) {");
		out.println("                event.preventDefault();");
		out.println("              }");
		out.println("            }");
		out.println("    </script>");

		out.println("  </head>");
		out.println("  <body>");
		out.println("    <div class=\"widget-panel widget-container widget-content\" style=\"overflow: auto;\" id=\"error_Panel-1\">");
		out.println("      <div class=\"widget-content widget-image undefined\"");
		out.println("           id=\"error_Image-1\">");
		// For context path /app the image source becomes /app/images/BrilabexLogo.png.
		out.print("        <img src=\"");
		out.print(contextPath);
		out.println("/images/BrilabexLogo.png\" alt=\"Errors\"/>");
		out.println("      </div>");
		out.println("    </div>");
	}

	/**
	 * Write generic error message to the response writer.
	 *
	 * @param out
	 * @param contextPath
	 * @param recoverable
	 */
	private void writeResponsePageMessageContent(PrintWriter out, final String contextPath, final Boolean recoverable) {
		// The h3 opened here is closed inside whichever branch runs, so each branch must print its
		// own closing tag.
		out.print("      <h3>");
		out.print(GENERIC_ERROR_MESSAGE_1);

		// Recoverable errors add retry advice and a link to the context root, e.g. href="/app" for
		// context path /app.
		if (Boolean.TRUE.equals(recoverable)) {
			out.print("<br/><br/>");
			out.print(GENERIC_ERROR_MESSAGE_2);
			out.println("</h3><br/>");
			out.print("      <a href=\"");
			out.print(contextPath);
			out.print("\" onclick='clickAndDisable(this);'>");
			out.print("Back to login</a>");
		} else {
			// A null or false flag lands here: close-the-browser advice and no link.
			out.print("<br/><br/>");
			out.print(GENERIC_ERROR_MESSAGE_3);
			out.println("</h3>");
		}
	}

	/**
	 * Write the bottom of the response page to the response writer.
	 *
	 * @param out
	 * @throws IOException
	 */
	private void writeResponsePageBottom(PrintWriter out) throws IOException {
		// Closes the body and html opened by writeResponsePageTop; the last tag uses print, so the
		// page ends without a trailing newline.
		out.println("");
		out.println("  </body>");
		out.print("</html>");
	}

	/**
	 * Clean up method.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 */
	private void cleanUp(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {
		// Both attributes are nulled so later reads on this request see no SSO error, then the
		// session is invalidated through AuthenticationUtilities.
		httpRequest.setAttribute("__Brilabex_sso_authenticator_exception", null);
		httpRequest.setAttribute("__Brilabex_sso_authenticator_exception_recoverable", null);

		AuthenticationUtilities.invalidateSession(httpRequest, httpResponse);
	}

}
