/*
 * Turns an exception into a thrown ModelAccessException that carries the ErrorCode from the
 * inherited SQLState mapping, logging it before throwing. getInstance hands every caller the same
 * eagerly built instance.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.BrilaBexServer;

/**
 * Converts exceptions thrown by JDBC into ModelAccessExceptions. Decisions about how to convert are
 * based on the SQLState value.
 */
public class PostgresModelExceptionTranslator extends PostgresExceptionTranslator {
  private static PostgresModelExceptionTranslator INSTANCE = new PostgresModelExceptionTranslator();

  public static PostgresModelExceptionTranslator getInstance() {
    return PostgresModelExceptionTranslator.INSTANCE;
  }

  public void rethrowTranslated(final Exception originalException) throws ModelAccessException {
    // Already-translated exceptions are rethrown unchanged, so they are neither wrapped twice nor
    // logged again.
    if (originalException instanceof ModelAccessException) {
      throw ((ModelAccessException) originalException);
    }

    String message = originalException.getMessage();
    final ErrorCode errorCode = this.getErrorCode(originalException);
    // While the server runs, the driver's message is replaced by the generic text from
    // getErrorMessage; otherwise the original message is kept.
    if (BrilaBexServer.getInstance().isRunning() == true) {
      message = this.getErrorMessage(errorCode);
    }

    final ModelAccessException exception = new ModelAccessException(errorCode, message,
        originalException);

    LogUtilities.logExceptionDetails(this.getClass(), exception);

    throw exception;
  }

  public String getErrorMessage(final ErrorCode errorCode) {
    if (errorCode == null) {
      return "null";
    }

    final String message = "Error occurred while accessing the model provider.";

    final Object[] errorMessageArgs = new Object[] {errorCode.errorCode(), message};

    String msg;
    // Any failure while formatting falls back to the fixed sentence without the code.
    try {
      msg = errorCode.messageFormat().format(errorMessageArgs);
    } catch (final Exception ignore) {
      msg = message;
    }

    return msg;
  }
}
