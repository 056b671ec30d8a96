package com.brilabex.common.exceptions;

/**
 * Wraps a failure of a property (VTQ) persistence provider, with the error code it was translated
 * to.
 */
public class PropertyAccessException extends Exception {

    private static final long serialVersionUID = 1L;
    private ErrorCode ERROR_CODE = null;

    /**
     * The error code is stored as given, so a null code makes getErrorCode return null; there is
     * no default.
     */
    public PropertyAccessException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        ERROR_CODE = errorCode;
    }

    public ErrorCode getErrorCode() {
        return ERROR_CODE;
    }
}
