package com.brilabex.common.exceptions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Helpers for reporting exceptions.
 */
public final class ExceptionUtilities {

    private ExceptionUtilities() {
    }

    /**
     * The throwable and each of its causes on one line each, as "Class: message", the outermost
     * first, e.g. "x.SSOException: login failed" then "Caused by: java.io.IOException: refused".
     * A cause chain that loops is followed only once. A null throwable gives "null".
     */
    public static String buildThrowableFullMessageStack(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // Identity, not equals(), decides what has been seen. Two distinct causes that compare
        // equal are both listed, and a loop stops at the repeated object.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = throwable;
        while (current != null && seen.add(current)) {
            if (sb.length() > 0) {
                sb.append(System.lineSeparator()).append("Caused by: ");
            }
            // A null message is appended as the word "null".
            sb.append(current.getClass().getName()).append(": ").append(current.getMessage());
            current = current.getCause();
        }
        return sb.toString();
    }
}
