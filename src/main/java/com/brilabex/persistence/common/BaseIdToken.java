/*
 * Holds a comparable ID value, returns it through token(), and prints it with an "ID:" prefix.
 */
package com.brilabex.persistence.common;

public abstract class BaseIdToken<T extends Comparable<T>> {

    protected T id;

    protected BaseIdToken(T id) {
        this.id = id;
    }

    public T token() {
        return this.id;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if the token was built with a null id.
        return "ID:" + id.toString();
    }
}
