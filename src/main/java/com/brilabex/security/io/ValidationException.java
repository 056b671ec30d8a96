package com.brilabex.security.io;

/**
 * Thrown when a path or a value fails validation, e.g. a {@link SafeFile} path that holds
 * characters it may not hold or a child path that leaves its parent directory.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept, with no cause, so the text has to name the value that failed.
     */
    public ValidationException(String message) {
        super(message);
    }
}
