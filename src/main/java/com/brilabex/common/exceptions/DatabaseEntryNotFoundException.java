package com.brilabex.common.exceptions;

/**
 * Raised when an entry that should be in the database is not found there, e.g. an entity that is
 * still in memory while its delete is under way.
 */
public class DatabaseEntryNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception that takes no cause, so an underlying failure is not chained to
     * it.
     */
    public DatabaseEntryNotFoundException(String message) {
        super(message);
    }
}
