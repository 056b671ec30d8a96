/*
 * Unchecked exception that carries an optional ErrorCode, a StatusCode and a separate message for
 * web responses, alongside the usual message and cause. Each constructor sets only the fields it
 * takes, and the rest stay null. getWebStatusMessage falls back to the exception message when no
 * web message was given. validateNotNull gives callers a one-line null guard that throws this
 * type.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants.StatusCode;

public class BrilabexRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private ErrorCode ERROR_CODE = null;
    private StatusCode _status;
    private String _webStatusMessage = null;

    /**
     * With no message or cause here, getMessage returns null, and so does getWebStatusMessage.
     */
    public BrilabexRuntimeException(ErrorCode errorCode) {

        ERROR_CODE = errorCode;
    }

    /**
     * The constructors without an ErrorCode leave the error code, the web message and the status
     * null.
     */
    public BrilabexRuntimeException(String errorMessage) {

        super(errorMessage);
    }

    public BrilabexRuntimeException(String errorMessage, Throwable cause) {

        super(errorMessage, cause);
    }

    /**
     * super(cause) makes getMessage return cause.toString() for a non-null cause, so that text is
     * what getWebStatusMessage falls back to.
     */
    public BrilabexRuntimeException(Throwable cause) {

        super(cause);
    }

    public BrilabexRuntimeException(ErrorCode errorCode, String errorMessage) {

        super(errorMessage);
        ERROR_CODE = errorCode;
    }

    public BrilabexRuntimeException(ErrorCode errorCode, String errorMessage, Throwable cause) {

        super(errorMessage, cause);
        ERROR_CODE = errorCode;
    }

    public BrilabexRuntimeException(ErrorCode errorCode, String errorMessage, String webStatusMessage, StatusCode status) {
        super(errorMessage);
        ERROR_CODE = errorCode;
        _webStatusMessage = webStatusMessage;
        _status = status;
    }

    public BrilabexRuntimeException(ErrorCode errorCode, String errorMessage, String webStatusMessage, StatusCode status, Throwable cause) {
        super(errorMessage, cause);
        ERROR_CODE = errorCode;
        _webStatusMessage = webStatusMessage;
        _status = status;
    }

    /**
     * Throws a BrilabexRuntimeException with the given message, and no error code, if the value is
     * null.
     */
    public static void validateNotNull(Object value, String message) {
        if (value == null) {
            throw new BrilabexRuntimeException(message);
        }
    }

    public ErrorCode getErrorCode() {

        return ERROR_CODE;
    }

    public StatusCode getStatusCode() {
        return _status;
    }

    /**
     * For example, new BrilabexRuntimeException(code, "db down") gives "db down" here, because the
     * web message is null.
     */
    public String getWebStatusMessage() {
        if (_webStatusMessage != null) {
            return _webStatusMessage;
        }
        return this.getMessage();
    }

}
