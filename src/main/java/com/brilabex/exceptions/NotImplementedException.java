/*
 * Final checked exception whose no-argument form falls back to the fixed NOT_IMPLEMENTED_MESSAGE
 * text.
 */
package com.brilabex.exceptions;

public final class NotImplementedException extends Exception {

    private static final String NOT_IMPLEMENTED_MESSAGE = "Not Implemented";

    public NotImplementedException() {
        super(NOT_IMPLEMENTED_MESSAGE);
    }

    public NotImplementedException(String msg) {
        super(msg);
    }
}
