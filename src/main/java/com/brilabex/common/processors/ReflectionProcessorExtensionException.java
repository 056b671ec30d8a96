package com.brilabex.common.processors;

/**
 * Raised when a service implemented in an extension's Java code fails with an error of the
 * extension itself (e.g. it was built against another platform API). The error code also
 * appears in the application log next to the details.
 */
public class ReflectionProcessorExtensionException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Set only by the constructor and kept apart from the message, so callers can match on it.
     */
    private final String errorCode;

    public ReflectionProcessorExtensionException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
