package com.brilabex.common.exceptions;

/**
 * Raised when content from an origin server has a content type that may not be passed on to the
 * client.
 */
public class ContentTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, so callers must catch it or declare it.
     */
    public ContentTypeException(String message) {
        super(message);
    }
}
