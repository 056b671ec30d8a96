/*
 * Checked exception for data store errors that pairs an ErrorCode with an optional StatusCode and
 * a separate message for web output. Every constructor takes an ErrorCode. Only the two that take
 * a StatusCode set the status and the web message; otherwise both stay null.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants.StatusCode;

/**
 * Wraps all data access exceptions.
 */
public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;
    private ErrorCode ERROR_CODE = null;
    private StatusCode _status;
    private String _webStatusMessage = null;

    /**
     * This constructor sets no message, so getMessage returns null and getWebStatusMessage does
     * too.
     */
    public DataAccessException(ErrorCode errorCode) {

        ERROR_CODE = errorCode;
    }

    public DataAccessException(ErrorCode errorCode, String errorMessage) {

        super(errorMessage);
        ERROR_CODE = errorCode;
    }

    public DataAccessException(ErrorCode errorCode, String errorMessage, String webStatusMessage, StatusCode status) {
        super(errorMessage);
        ERROR_CODE = errorCode;
        _webStatusMessage = webStatusMessage;
        _status = status;
    }

    public DataAccessException(ErrorCode errorCode, String errorMessage, Throwable cause) {

        super(errorMessage, cause);
        ERROR_CODE = errorCode;
    }

    public DataAccessException(ErrorCode errorCode, String errorMessage, String webStatusMessage, StatusCode status, Throwable cause) {
        super(errorMessage, cause);
        ERROR_CODE = errorCode;
        _webStatusMessage = webStatusMessage;
        _status = status;
    }

    public ErrorCode getErrorCode() {

        return ERROR_CODE;
    }

    public StatusCode getStatusCode() {
        return _status;
    }

    /**
     * Prefers the web message and otherwise uses the exception message, which can itself be null.
     */
    public String getWebStatusMessage() {
        if (_webStatusMessage != null) {
            return _webStatusMessage;
        }
        return getMessage();
    }

}
