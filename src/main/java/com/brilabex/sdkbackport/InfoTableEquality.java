package com.brilabex.sdkbackport;

import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Content comparison for tables, value collections and primitives, which do not compare their
 * contents in equals. Tables and collections are equal when their JSON forms are similar; a value
 * that cannot be turned into JSON is only equal to itself.
 */
public class InfoTableEquality {

    public static boolean equals(InfoTable first, InfoTable second) {
        // The same reference, including two nulls, is equal without any conversion to JSON.
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        try {
            // similar compares keys and values, not key order. A toJSON failure counts as unequal.
            return first.toJSON().similar(second.toJSON());
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean equals(ValueCollection first, ValueCollection second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        try {
            return first.toJSON().similar(second.toJSON());
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Primitives are equal when they have the same base type and equal values; table values are
     * compared by content.
     */
    public static boolean equals(IPrimitiveType<?, ?> first, IPrimitiveType<?, ?> second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // Different base types are unequal even when their values would compare equal.
        if (first.getBaseType() != second.getBaseType()) {
            return false;
        }
        Object firstValue = first.getValue();
        Object secondValue = second.getValue();
        // Content comparison applies only when both values are tables. A table against a non-table
        // falls through to Objects.equals.
        if (firstValue instanceof InfoTable && secondValue instanceof InfoTable) {
            return equals((InfoTable) firstValue, (InfoTable) secondValue);
        }
        // Only the first value is tested for JSONObject. similar returns false when the second
        // value is of another type.
        if (firstValue instanceof JSONObject) {
            return ((JSONObject) firstValue).similar(secondValue);
        }
        return Objects.equals(firstValue, secondValue);
    }
}
