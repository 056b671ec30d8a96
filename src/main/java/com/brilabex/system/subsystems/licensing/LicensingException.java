package com.brilabex.system.subsystems.licensing;

/**
 * Raised when a licence cannot be found, read, validated, acquired or recorded.
 */
public class LicensingException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicensingException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    public LicensingException(String message, Throwable cause) {
        super(message, cause);
    }
}
