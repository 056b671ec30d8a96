/*
 * Stores sessions in a named cache keyed by a random positive integer id. Each value is a
 * four-field tuple of endpoint id, user id, app key name and model version. Creation retries on an
 * id collision. lookupSession, security-context resolution, and model-version reads and writes
 * each require the stored endpoint id to equal the caller's, so a mismatch is treated like a
 * missing session. Model-version writes go through BrilabexSessionCacheEntry, which builds a new
 * tuple that is then stored back with put.
 */
package com.brilabex.communications.platform.security;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.values.Tuple4;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.UUID;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrilabexSessionCache {

    private static final Logger LOG = LoggerFactory.getLogger(BrilabexSessionCache.class);

    /**
     * Tuple order is fixed: endpoint id, user id, app key name, model version.
     * BrilabexSessionCacheEntry reads the fields by position.
     */
    private Cache<Integer, Tuple4<UUID, String, String, Integer>> sessionCache = null;

    /**
     * The cache is requested by this class's fully qualified name, so every instance asks
     * CacheProvider for the same cache name.
     */
    public BrilabexSessionCache() {
    	CacheProvider cacheProvider = CacheProvider.getInstance();
    	this.sessionCache = cacheProvider.getCache(getClass().getName());
    }

    public int createNewSessionEntry(UUID endpointId, String userId, String appKeyName, Integer modelVersion) {
        final SecureRandom r = new SecureRandom();
        BrilabexSessionCacheEntry entry = null;
        // putIfAbsent returns false when the id is already taken, so the loop draws new ids until
        // one is free, and an existing session is never overwritten.
        do {
            // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE
            // without overflow, and 0 or negative ids never occur.
            int sessionId = r.nextInt(Integer.MAX_VALUE) + 1;
            entry = new BrilabexSessionCacheEntry(sessionId, endpointId, userId, appKeyName, modelVersion);
        } while(!sessionCache.putIfAbsent(entry.getSessionId(), entry.toCacheable()));
        LOG.debug("Creating new Brilabex Session: {}", entry);
        return entry.getSessionId();
    }

    /**
     * Returns true only if an entry existed for the id; for an unknown id it returns false and
     * logs nothing.
     */
    public boolean removeSession(Integer sessionId) {
    	boolean removed = sessionCache.remove(sessionId);
    	if(removed) {
    		LOG.debug("Brilabex Session removed [id: {}]", sessionId);
    	}
    	return removed;
    }

    /**
     * Reads the tuple straight from the cache; a missing id, or an endpoint id that differs (null
     * versus non-null included), yields false.
     */
    public boolean isSessionValid(Integer sessionId, UUID endpointId) {
        Tuple4<UUID, String, String, Integer> session = sessionCache.get(sessionId);
        return session != null && Objects.equals(session._1 /* endpoint id */, endpointId);
    }

    /**
     * Checks an already-fetched entry without reading the cache, so the result reflects whatever
     * state the caller fetched earlier.
     */
    public boolean isSessionValid(BrilabexSessionCacheEntry sessionCacheEntry, UUID endpointId) {
        return sessionCacheEntry != null && Objects.equals(sessionCacheEntry.getEndpointId(), endpointId);
    }

    /**
     * A null id returns null before the cache is read; otherwise the tuple is wrapped in a new
     * entry object, whose changes reach the cache only through a later put.
     */
    public BrilabexSessionCacheEntry getSession(Integer sessionId) {
        if(sessionId == null) {
            return null;
        }
        Tuple4<UUID,String,String,Integer> session = sessionCache.get(sessionId);
        if(session == null) {
            return null;
        }
        return new BrilabexSessionCacheEntry(sessionId, session);
    }

    /**
     * Applies the same endpoint check as isSessionValid and returns the entry on a match, or null
     * for a missing or mismatched session.
     */
    public BrilabexSessionCacheEntry lookupSession(Integer sessionId, UUID endpointId) {
    	BrilabexSessionCacheEntry session = getSession(sessionId);
        if(session != null && Objects.equals(session.getEndpointId(), endpointId)) {
            LOG.debug("Found Brilabex Session: {}", session);
            return session;
        }
        return null;
    }

    /**
     * The sessionId argument appears only in log and error text, and validity comes from the entry
     * and endpointId. An invalid session and a user that can no longer be found both raise
     * NotAuthorizedException with the invalid-session status.
     */
    public SecurityContext lookupSecurityContext(BrilabexSessionCacheEntry sessionCacheEntry, Integer sessionId, UUID endpointId) throws NotAuthorizedException {
    	SecurityContext securityContext = null;
        if(isSessionValid(sessionCacheEntry, endpointId)) {
        	LOG.debug("Resolving SecurityContext for Brilabex Session: {}", sessionId);

            String userId = sessionCacheEntry.getUserId();
            User user = UserUtilities.findUserDirect(userId);
            if(user != null) {
                securityContext = user.getSecurityContext();
                return securityContext;
            }

        	String errorMsg = String.format("Unable to lookup security context for User [%s] because user no longer exists!", userId);
            throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
        }
        String errorMsg = String.format("Unable to lookup security context because BrilaBex Session ID [%s] is no longer valid!", sessionId);
        throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
    }

    /**
     * Reads fresh from the cache instead of taking an entry, and throws the invalid-session error
     * for a missing or mismatched session.
     */
    public Integer getModelVersion(Integer sessionId, UUID endpointId) throws NotAuthorizedException {
    	BrilabexSessionCacheEntry session = getSession(sessionId);
        if (isSessionValid(session, endpointId)) {
            return session.getModelVersion();
        }
        String errorMsg = String.format("Unable to get model version because BrilaBex Session ID [%s] is no longer valid!", sessionId);
        throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
    }

    public void setModelVersion(Integer modelVersion, Integer sessionId, UUID endpointId) throws NotAuthorizedException {
    	BrilabexSessionCacheEntry session = getSession(sessionId);
        if (isSessionValid(session, endpointId)) {
            session.setModelVersion(modelVersion);
            // The entry swapped in a new tuple, so it must be written back; without this put the
            // cached model version would stay unchanged.
            sessionCache.put(session.getSessionId(), session.toCacheable());
            return;
        }
        String errorMsg = String.format("Unable to set model version because BrilaBex Session ID [%s] is no longer valid!", sessionId);
        throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
    }

}
