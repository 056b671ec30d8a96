/*
 * Keeps a fixed name and description next to a counter that starts at zero and moves by exactly
 * one on each increment or decrement call.
 */
package com.brilabex.squeal.facets.containers;

/**
 * One distinct name of a {@link NamedFacetsCollection} and how many items carried it.
 */
public final class NamedFacet {
    private final String _name;
    private final String _description;
    private int _count;

    public NamedFacet(String name, String description) {
        _name = name;
        _description = description;
        _count = 0;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public int getCount() {
        return _count;
    }

    public void incrementCount() {
        _count++;
    }

    /**
     * Nothing bounds the count below, so a decrement without an earlier increment leaves it
     * negative.
     */
    public void decrementCount() {
        _count--;
    }
}
