package com.brilabex.exceptions;

/**
 * An entity's definition (e.g. one of its subscriptions) failed validation.
 */
public class EntityValidationException extends ValidationException {

    /**
     * Fixed so serialized instances stay compatible while this class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public EntityValidationException(String message) {
        super(message);
    }
}
