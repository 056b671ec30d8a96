package com.brilabex.common.lambda;

/**
 * Carries a checked exception, as its cause, through code that only lets unchecked ones pass.
 */
public class RuntimeWrappedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Callers unwrap with getCause() to reach the original checked exception.
     */
    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
