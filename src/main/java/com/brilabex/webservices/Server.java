/*
 * Lists entity counts per entity type as a linked table and handles the logout service call.
 * Logout either redirects to a caller-supplied URL or writes an empty JSON reply.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.webservices.context.HttpExecutionContext;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;

public final class Server extends BaseService {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Server.class);

	private static final String SERVLET_NAME = "Server";

	private static final String REDIRECT_URL = "_redirectURL";

	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}

	/**
	 * Handles listing entity counts
	 * @param context HttpExecutionContext
	 */
	@Override
	protected void handleList(HttpExecutionContext context) throws Exception {
		// Columns name and count appear under the headers Entity Type and Count, and the name
		// column becomes a link built on the base URL.
		processInfoTableOutputWithColumnsAndLinks(
				context, 
				BrilaBexEntityManager.getInstance().getAllEntityCounts(context.getSearchTags()), 
				RESTAPIConstants.buildBaseURL(null), 
				"Entity Listing", 
				"name;count",
				"Entity Type;Count", 
				"name"
				);
	}

	@Override
	protected void handleInvoke(HttpExecutionContext context) throws Exception {

		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();

		// Only the Services characteristic with target Logout does anything; any other invoke
		// returns without writing a body here.
		if(			characteristic.equals(RESTAPIConstants.Characteristic.Services.name()) 
				&& 	target.equals("Logout")) {

			try {
				AuthenticationUtilities.handleLogout(context.getRequest());
				String redirectURL = context.getRequest().getParameter(REDIRECT_URL);
				if (!StringUtilities.isNullOrEmpty(redirectURL)) {
					// The redirect flag is set before ESAPI sends the redirect.
					context.setWasRedirected(true);
					ESAPI.httpUtilities().sendRedirect(context.getResponse(), redirectURL);
				}else {
					addEmptyJsonToResponseIfNeeded(context);
				}
			} catch(Exception ioe) {
				// Failures during logout or redirect are logged, not rethrown.
				_logger.error("Error sending response: {}",ioe.toString(),context.toString());
			}
		}
	}
}
