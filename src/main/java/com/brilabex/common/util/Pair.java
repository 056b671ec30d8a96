/*
 * Holds two values of independent types in final fields, set once at construction and returned
 * unchanged by left and right.
 */
package com.brilabex.common.util;

/**
 * Two values kept together.
 */
public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Same as the constructor, with the type arguments inferred from the values.
     */
    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }
}
