package com.brilabex.exceptions;

/**
 * Checked exception with no fields of its own, so callers needing detail must put it in the
 * message or the cause. It is not final and may be subclassed. The Throwable constructor copies
 * the cause's toString into the message.
 */
public class TriggerInvocationException  extends Exception {
    
    /**
     * Creates a new instance with <tt>null</tt> as its detail message.
     */
    public TriggerInvocationException() {
        super();
    }

    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param message
     *        the detail message, saved for later retrieval by the {@link #getMessage()} method.
     */
    public TriggerInvocationException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message of <tt>(cause==null ? null : cause.toString())</tt> (which typically
     * contains the class and detail message of <tt>cause</tt>).
     *
     * @param cause
     *        the cause (which is saved for later retrieval by the {@link #getCause()} method).
     */
    public TriggerInvocationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param message
     *        the detail message, saved for later retrieval by the {@link #getMessage()} method.
     * @param cause
     *        the cause (which is saved for later retrieval by the {@link #getCause()} method).
     */
    public TriggerInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
