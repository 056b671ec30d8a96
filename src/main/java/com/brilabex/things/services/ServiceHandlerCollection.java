package com.brilabex.things.services;

import com.brilabex.handlers.IServiceHandler;

import java.util.HashMap;

/**
 * A collection of service handlers keyed by name
 *
 */
public final class ServiceHandlerCollection extends HashMap<String, IServiceHandler> {

    /**
     * Instantiate new ServiceHandlerCollection with the default initial capacity
     * (16) and the default load factor (0.75)
     */
    public ServiceHandlerCollection() {
        super();
    }

    /**
     * Instantiate new ServiceHandlerCollection with the specified initial capacity
     * and the default load factor (0.75)
     *
     * @param initialCapacity Initial capacity
     */
    public ServiceHandlerCollection(int initialCapacity) {
        // The capacity is passed straight to HashMap, which throws IllegalArgumentException for a
        // negative value.
        super(initialCapacity);
    }

}
