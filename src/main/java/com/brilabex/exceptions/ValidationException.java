package com.brilabex.exceptions;

/**
 * A value or definition failed validation. Unchecked, so it can leave lambdas (e.g. forEach).
 */
public class ValidationException extends RuntimeException {

    /**
     * Fixed so serialized instances stay compatible while this class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
