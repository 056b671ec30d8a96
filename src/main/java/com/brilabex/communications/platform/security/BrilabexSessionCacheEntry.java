/*
 * Wraps one cached session tuple together with its id, reading endpoint id, user id, app key name
 * and model version by tuple position _1 to _4. Changing the model version replaces the whole
 * tuple instead of editing it, so callers must store toCacheable() back into the cache for the
 * change to persist.
 */
package com.brilabex.communications.platform.security;

import com.brilabex.cache.values.Tuple4;

import java.util.UUID;

public final class BrilabexSessionCacheEntry {
	
    private final Integer sessionId;
    private Tuple4<UUID,String,String,Integer> values;

    BrilabexSessionCacheEntry(Integer sessionId, UUID endpointId, String userId, String appKeyName, Integer modelVersion) {
        this(sessionId, new Tuple4<UUID, String, String, Integer>(endpointId, userId, appKeyName, modelVersion));
    }

    /**
     * Keeps the given tuple itself, so toCacheable returns that same reference until
     * setModelVersion replaces it.
     */
    BrilabexSessionCacheEntry(Integer sessionId, Tuple4<UUID,String, String,Integer> values) {
        this.sessionId = sessionId;
        this.values = values;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    UUID getEndpointId() {
        return values._1;
    }

    public String getUserId() {
        return values._2;
    }

    public String getAppKeyName() {
        return values._3;
    }
    
    public com.brilabex.cache.values.Tuple4<UUID,String,String,Integer> toCacheable() {
    	return values;
    }

    public void setModelVersion(Integer modelVersion){
        com.brilabex.cache.values.Tuple4<UUID, String, String, Integer> newValues = new Tuple4<>(values._1, values._2, values._3, modelVersion);
        values = newValues; //note: modification of the received values
    }

    public Integer getModelVersion() {
        return values._4;
    }

    @Override
    public String toString() {
        return "BrilabexSessionCacheEntry]";
    }

}
