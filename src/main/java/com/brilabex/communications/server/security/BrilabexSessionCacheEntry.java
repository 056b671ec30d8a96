/*
 * Holds one cached session's identifiers (session, server endpoint and user) and the time the
 * entry was made, with no setters after construction; its getters feed session lookups and its
 * toString builds a labelled debug string.
 */
package com.brilabex.communications.server.security;

import com.brilabex.communications.common.ObjectToString;

import org.joda.time.DateTime;

/**
 * Contains information pertaining to a cached BrilaBex session.
 *
 */
public final class BrilabexSessionCacheEntry {
    
    /* constructor */
    BrilabexSessionCacheEntry(Integer sessionId, Integer endpointId, String userId) {
        // Package-private, so entries are only created inside this package, e.g. by
        // BrilabexSessionCache.
        _sessionId = sessionId;
        _endpointId = endpointId;
        _userId = userId;
        // This is the only assignment of the last-used time, so it records when the entry was
        // created and is never null, which toString relies on.
        _lastUsed = DateTime.now();
    }
    
    private Integer _sessionId = null;
    public Integer getSessionId() {
        return _sessionId;
    }
    
    private Integer _endpointId = null;
    /**
     * Package-private, so endpoint and user ID are readable only inside this package, while
     * outside callers see just the session ID.
     */
    Integer getEndpointId() {
        return _endpointId;
    }
    
    private String _userId = null;
    String getUserId() {
        return _userId;
    }
    
    private DateTime _lastUsed = null;
    private DateTime getLastUsedTime() {
        return _lastUsed;
    }
    
    @Override
    public String toString() {
        ObjectToString buf = new ObjectToString(this);
        
        buf.append("tworx session id", getSessionId());
        buf.append("server endpoint id", getEndpointId());
        buf.append("user id", getUserId());
        buf.append("last used", getLastUsedTime().toString());
        
        return buf.toString();
    }
}
