/*
 * Turns exceptions from the property store into PropertyAccessException through one shared
 * instance. An exception that is already of that type is rethrown as is, and any other is wrapped
 * with a derived error code. Once the server is running, the raw message is replaced with a
 * formatted generic one. The result is logged and then thrown.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.PropertyAccessException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.BrilaBexServer;

public class PostgresPropertyExceptionTranslator extends PostgresExceptionTranslator {
    private static PostgresPropertyExceptionTranslator INSTANCE = new PostgresPropertyExceptionTranslator();

    public static PostgresPropertyExceptionTranslator getInstance() {
        return INSTANCE;
    }

    /**
     * Translates the given exception into a PropertyAccessException and throws it.
     */
    public void rethrowTranslated(Exception originalException) throws PropertyAccessException {

        // Passed through unchanged and without logging, so an exception that has already been
        // translated is not wrapped or logged a second time.
        if (originalException instanceof PropertyAccessException) {
            throw (PropertyAccessException) originalException;
        }

        // The original message is kept only while the server is not running; afterwards it is
        // replaced with the formatted generic text.
        String message = originalException.getMessage();
        ErrorCode errorCode = getErrorCode(originalException);

        // Check if the system is running
        if (BrilaBexServer.getInstance().isRunning()) {
            message = getErrorMessage(errorCode);
        }

        PropertyAccessException exception = new PropertyAccessException(errorCode, message, originalException);

        // Always log exception details at this level
        LogUtilities.logExceptionDetails(this.getClass(), exception);
        throw exception;

    }

    /**
     * A null code yields the literal text "null". Otherwise the code's message format is applied
     * to the code and the default sentence, and if formatting fails that default sentence is
     * returned unchanged.
     */
    public String getErrorMessage(ErrorCode errorCode) {
        if (errorCode == null) {
            return "null";
        }
        String message = "Error occurred while accessing the property provider.";
        Object[] errorMessageArgs = {errorCode.errorCode(), message};
        try {
            message = errorCode.messageFormat().format(errorMessageArgs);
        } catch (Exception e) {
        }

        return message;
    }
}
