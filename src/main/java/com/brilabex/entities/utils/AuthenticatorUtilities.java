/*
 * Builds a live Authenticator from a stored definition: it loads the class named in the source by
 * reflection, instantiates it, and copies the definition's entity content, class name, enabled
 * flag, priority and configuration table definitions onto the new object.
 */
package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.authentication.Authenticator;

import org.slf4j.Logger;

public final class AuthenticatorUtilities {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AuthenticatorUtilities.class);

	private AuthenticatorUtilities() {
	}

	public static Authenticator createInstance(Authenticator source) throws Exception {
		Authenticator authenticator = null;
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName(source.getClassName());
			authenticator = (Authenticator)c.newInstance();
			assignAuthenticatorDefinition(source, authenticator);
			return authenticator;
		} catch (Throwable eCreate) {
			_logger.error("Unable To Create Authenticator Instance From Class: " + source.getClassName());
			authenticator = null;
            throw new Exception(eCreate.getMessage());
		}
	}

	private static void assignAuthenticatorDefinition(Authenticator from, Authenticator to) {
		EntityUtilities.transferEntityContent(from, to);
		to.setClassName(from.getClassName());
		to.setEnabled(from.getEnabled());
		to.setPriority(from.getPriority());
		to.setConfigurationTableDefinitions(from.getConfigurationTableDefinitions());
	}
}
