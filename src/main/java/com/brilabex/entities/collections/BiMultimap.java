/*
 * Keeps a many-to-many relation between values of one type, indexed both ways, so lookups work
 * from either side. Each instance holds a forward and a reverse HashMultimap, and its inverse view
 * holds the same two maps swapped. Both views lock one shared mutex, so a write through either
 * view updates both directions together. getAllValues walks the forward map depth first, following
 * each value as a new key.
 */
package com.brilabex.entities.collections;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BiMultimap<T> {
    private HashMultimap<T, T> keysToValues;
    private HashMultimap<T, T> valuesToKeys;
    /**
     * The inverse's own inverse field points back here, so inverse().inverse() returns this object
     * and no third view is ever made.
     */
    private BiMultimap<T> inverse;
    private final Object mutex;

    public BiMultimap() {
        this.mutex = new Object();
        this.keysToValues = HashMultimap.create();
        this.valuesToKeys = HashMultimap.create();
        // The mutex must be assigned before this line, since the private constructor copies it
        // from this object.
        this.inverse = new BiMultimap<>(valuesToKeys, keysToValues, this);
    }

    /**
     * Builds the inverse view only; it creates no further inverse, which keeps the pair at two
     * objects.
     */
    private BiMultimap(HashMultimap<T, T> keysToValues, HashMultimap<T, T> valuesToKeys, BiMultimap<T> inverse) {
        this.keysToValues = keysToValues;
        this.valuesToKeys = valuesToKeys;
        this.inverse = inverse;
        this.mutex = inverse.mutex;
    }

    public BiMultimap<T> inverse() {
        return this.inverse;
    }

    /**
     * Returns a copy of the values taken under the lock. An absent key gives an empty set.
     */
    public Set<T> get(T key) {
        synchronized (mutex) {
            return new LinkedHashSet<>(this.keysToValues.get(key));
        }
    }

    public void put(T key, T value) {
        synchronized(mutex) {
            // The reverse entry is written under the same lock, so readers of either view never
            // see one direction without the other.
            this.keysToValues.put(key, value);
            this.valuesToKeys.put(value, key);
        }
    }

    public void remove(T key, T value) {
        synchronized (mutex) {
            this.keysToValues.remove(key, value);
            this.valuesToKeys.remove(value, key);
        }
    }

    public void removeAll(T key) {
        synchronized (mutex) {
            // Drops every value under the key and returns them, so each matching reverse entry can
            // be removed next.
            Set<T> removed = this.keysToValues.removeAll(key);
            for (T elem : removed) {
                // Remove the key entry for the given value.
                this.valuesToKeys.remove(elem, key);
            }
        }
    }

    /**
     * Returns values depth first: with a→b and b→c, getAllValues(a) gives [b, c]. Sibling order
     * follows the hash set.
     */
    public List<T> getAllValues(T key) {
        synchronized (mutex) {
            List<T> result = new ArrayList<>();
            for (T value : this.keysToValues.get(key)) {
                result.add(value);
                // The recursive call enters synchronized on the same mutex again; Java monitors
                // are reentrant, so it does not block.
                result.addAll(getAllValues(value));
            }
            return result;
        }
    }

    /**
     * Takes no lock of its own; each put locks separately, so another thread can see part of the
     * batch.
     */
    public void putAll(T key, Iterable<? extends T> values) {
        for (T value : values) {
            this.put(key, value);
        }
    }

    public void clear() {
        synchronized(mutex) {
            this.keysToValues.clear();
            this.valuesToKeys.clear();
        }
    }
}
