package com.brilabex.connections;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A Map of Connection lists keyed by property names
 */
public final class ConnectionMap extends ConcurrentHashMap<String,ConnectionCollection> {
    /**
     * Null keys and values are rejected.
     */
    public ConnectionMap() {
        super();
    }
}
