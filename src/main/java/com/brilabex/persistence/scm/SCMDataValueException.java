package com.brilabex.persistence.scm;

import com.brilabex.types.collections.ValueCollection;

/**
 * Used when a given value cannot be entered into a ValueCollection
 */
public class SCMDataValueException extends Exception {

    public SCMDataValueException(ValueCollection values, Object value, Exception e)
    {
        // When values is null, the cause's message is replaced by a fixed note. The cause itself
        // is not attached, only its message.
        super("Error setting value: " + value + ", " + (values == null? "ValueCollection is null" : e.getMessage()));
    }
}
