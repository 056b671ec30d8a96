package com.brilabex.locking;

/**
 * Raised when a {@link Lock} cannot be acquired, released or inspected.
 */
public class LockingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor, so each instance carries both a message and a cause.
     */
    public LockingException(String message, Throwable cause) {
        super(message, cause);
    }
}
