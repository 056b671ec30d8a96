/*
 * Checked exception that holds a map from entry ids to the Throwable recorded for each.
 */
package com.brilabex.common.exceptions;

import com.brilabex.persistence.common.EntryId;

import java.util.Map;

public class BulkInsertException extends Exception {
    private Map<? extends EntryId, Throwable> _errors;

    public BulkInsertException(Map<? extends EntryId, Throwable> errors) {
        _errors = errors;
    }

    public BulkInsertException(String msg, Map<? extends EntryId, Throwable> errors) {
        super(msg);
        _errors = errors;
    }

    /**
     * Returns the same map reference the constructor received, with its type widened to Map<?, ?>.
     */
    public Map<?, ?> getErrors() {
        return _errors;
    }
}
