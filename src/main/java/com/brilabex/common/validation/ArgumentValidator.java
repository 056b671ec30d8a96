package com.brilabex.common.validation;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Checks on method arguments. The validate... and throwIllegalArgumentException... methods throw
 * IllegalArgumentException; checkNotNull throws NullPointerException, like the JDK's
 * Objects.requireNonNull. The check... methods return the argument they were given.
 */
public final class ArgumentValidator {

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private ArgumentValidator() {
    }

    /**
     * @throws IllegalArgumentException with the given message if the value is null
     */
    public static void validateNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Rejects null and an empty String (or other CharSequence), Collection, Map or array.
     *
     * @throws IllegalArgumentException with the given message
     */
    public static void validateNotNullOrEmpty(Object value, String message) {
        // isEmpty runs only after the null check, so it never receives null. A non-null value of
        // any other type, such as an Integer, always passes.
        if (value == null || isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Rejects null, empty and whitespace-only strings.
     *
     * @throws IllegalArgumentException with the given message
     */
    public static void validateNotBlank(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Requires min &lt;= value &lt;= max.
     *
     * @throws IllegalArgumentException with the given message
     */
    public static void validateRange(long value, long min, long max, String message) {
        // Both bounds are inclusive: validateRange(5, 1, 5, m) passes and validateRange(6, 1, 5,
        // m) throws. If min is greater than max, no value passes.
        if (value < min || value > max) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @return the value, when it is not null
     * @throws NullPointerException with the given message if the value is null
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            // This throws NullPointerException, unlike the IllegalArgumentException thrown by the
            // validate methods.
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * @return the value, when it is neither null, empty nor whitespace only
     * @throws IllegalArgumentException with the given message otherwise
     */
    public static String checkNotBlank(String value, String message) {
        validateNotBlank(value, message);
        return value;
    }

    /**
     * @throws IllegalArgumentException naming the argument if its value is null
     */
    public static void throwIllegalArgumentExceptionIfNull(String argumentName, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument [" + argumentName + "] can not be null.");
        }
    }

    /**
     * @throws IllegalArgumentException naming the argument if its value is null or empty
     */
    public static void throwIllegalArgumentExceptionIfNullOrEmpty(String argumentName, String value) {
        // A whitespace-only string such as " " passes here, unlike in validateNotBlank.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Argument [" + argumentName + "] can not be null or empty.");
        }
    }

    private static boolean isBlank(String value) {
        // String.trim strips characters up to U+0020, so tabs and newlines count as blank but a
        // no-break space does not.
        return value == null || value.trim().isEmpty();
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Array.getLength also accepts primitive arrays such as int[].
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // A value of any other type is never treated as empty.
        return false;
    }
}
