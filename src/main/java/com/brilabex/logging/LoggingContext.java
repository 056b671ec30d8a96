package com.brilabex.logging;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.context.SecurityContext;

/**
 * Holds the user name attached to log output. It is never null: it starts as "" and setUser
 * ignores null or empty values.
 */
public final class LoggingContext {

    private String user = "";

    /**
     * Constructs a new LoggingContext with a user name. The user name is usually a platform user name or an Entity name.
     * If a user name is null or empty the default value (an empty string) is kept.
     *
     * @param user the user name
     */
    public LoggingContext(String user) {
        super();

        setUser(user);
    }

    public static LoggingContext fromSecurityContext(SecurityContext securityContext) {
        // Construct a new LoggingContext with the user name in the SecurityContext, or "???" if there is none
        if (securityContext != null) {
            // A security context whose name is null or empty yields an empty user, not "???".
            // "???" is used only when the context itself is null.
            return new LoggingContext(securityContext.getName());
        } else {
            return new LoggingContext("???");
        }
    }

    /**
     * Sets the user name. If the user name is null or empty the current value is kept.
     *
     * @param value the user name
     */
    private void setUser(String value) {
        if (!StringUtilities.isNullOrEmpty(value)) {
            this.user = value;
        }
    }

    /**
     * Returns the user name for this loggingContext.
     *
     * @return the user name value
     */
    String getUser() {
        return user;
    }
}
