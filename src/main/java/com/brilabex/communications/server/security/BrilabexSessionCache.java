package com.brilabex.communications.server.security;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.security.NotAuthorizedException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a mechanism for sharing context information between requests from different connections using the same session ID.
 *
 */
public final class BrilabexSessionCache {

    private static Logger _logger = LoggerFactory.getLogger(BrilabexSessionCache.class);
    
    /**
     * Creates a new session cache
     */
    public BrilabexSessionCache() {
        // Sessions are keyed by session id. The map is per instance, but the id generator is
        // static, so ids are unique across all caches in the process until they wrap.
        _sessionCache = new SimplifiedConcurrentHashMap<Integer, BrilabexSessionCacheEntry>();
    }
    
    private SimplifiedConcurrentHashMap<Integer, BrilabexSessionCacheEntry> _sessionCache = null;
    private SimplifiedConcurrentHashMap<Integer, BrilabexSessionCacheEntry> getSessionCache() {
        return _sessionCache;
    }
    
    private static AtomicInteger _idGenerator = new AtomicInteger();
    /**
     * Synchronized so the rollover check and the increment act as one step. The counter starts at
     * 0, so the first id is 1. Once it reaches Integer.MAX_VALUE it is reset to 1, and the next id
     * is 2. Ids never go zero or negative.
     */
    private synchronized static int generateSessionId() {
        // integer rollover
        _idGenerator.compareAndSet(Integer.MAX_VALUE, 1);

        // increments and gets the generated id
        int generatedID = _idGenerator.incrementAndGet();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Generating Brilabex Session ID [{}]", generatedID);
        }
        return generatedID;
    }
    
    /**
     * Creates a new session entry for the specified endpoint and BrilaBex user.
     * @param endpointId the server endpoint ID associated with the session
     * @param userId the BrilaBex user that created the session
     * @return a representation of the newly established session
     */
    public BrilabexSessionCacheEntry createNewSessionEntry(Integer endpointId, String userId) {
        BrilabexSessionCacheEntry entry = new BrilabexSessionCacheEntry(generateSessionId(),
                endpointId, userId);
        addSession(entry);
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("Creating new Brilabex Session: {}", entry);
        }
        
        return entry;
    }

    /**
     * Add a BrilabexSession to the cached session map.
     * 
     * @param entry The BrilabexSession to add to the map.
     */
    private void addSession(BrilabexSessionCacheEntry entry) {
        // An existing entry with the same id is replaced.
        this.getSessionCache().put(entry.getSessionId(), entry);
    }
    
    /**
     * Removes an entry from the cache using the specified session ID.
     * @param sessionId the ID of the session to remove
     * @return true if the session was found and removed, otherwise false
     */
    public boolean removeSession(Integer sessionId) {
        boolean removed = false;
        // Returns false for an unknown id, so removing twice is harmless.
        if (getSessionCache().remove(sessionId) != null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Brilabex Session removed [id: {}]", sessionId);
            }
            removed = true;
        }
        return removed;
    }
    
    /**
     * A session counts only if it exists and belongs to the given endpoint. A valid id used from a
     * different endpoint is treated as absent.
     */
    private boolean sessionIsValid(Integer sessionId, Integer endpointId) {
        boolean isValid = false;
        
        BrilabexSessionCacheEntry session = getSessionCache().get(sessionId);
        if (session != null) {
            if (session.getEndpointId().equals(endpointId)) {
                isValid = true;
            }
        }
        return isValid;
    }
    
    /**
     * Looks-up a session by its ID for the specified server endpoint.
     * @param sessionId the ID of the session to look up
     * @param endpointId the ID of the server endpoint the session must belong to
     * @return the cached session info, or null if no valid session exists for the endpoint
     */
    public BrilabexSessionCacheEntry lookupSession(Integer sessionId, Integer endpointId) {
        BrilabexSessionCacheEntry session = null;
        
        // Returns null both for an unknown session and for one owned by another endpoint; callers
        // cannot tell which.
        if (sessionIsValid(sessionId, endpointId) == true) {
            session = getSessionCache().get(sessionId);
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("Found Brilabex Session: {}", session);
            }
        }
        return session;
    }

    /**
     * Looks-up a security context associated with specified {@link RequestMessage}
     * @param request the request message that contains part of the context information necessary to build and validate the requestor's security context
     * @param endpointId the ID of the server endpoint that received the request
     * @throws NotAuthorizedException if the session is invalid or its user no longer exists
     * @return the security context of the user associated with the request's session
     */
    public SecurityContext lookupSecurityContext(RequestMessage request, Integer endpointId) throws NotAuthorizedException {
        SecurityContext securityContext = null;
        
        Integer sessionId = request.getContext().getSessionId();
        // Both failure paths throw STATUS_INVALID_SESSION instead of returning null.
        if (sessionIsValid(sessionId, endpointId) == true) {
            BrilabexSessionCacheEntry session = getSessionCache().get(sessionId);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Resolving SecurityContext for Brilabex Session: {}", session);
            }
            // we only store the user id so we need to lookup the user. the user may no longer exist ...
            String userId = session.getUserId();
            // The user is resolved on every call, so a deleted user is rejected even while its
            // session is still cached.
            User user = UserUtilities.findUserDirect(userId);

            if (user != null) {
                securityContext = user.getSecurityContext();
            } else {
                String errorMsg = String.format("Unable to lookup security context for User [%s] because user no longer exists!", userId);
                throw new NotAuthorizedException(request, RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
            }
        } else {
            // the session is no longer valid
            String errorMsg = String.format("Unable to lookup security context because BrilaBex Session ID [%s] is no longer valid!", sessionId);
            throw new NotAuthorizedException(request, RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
        }
        
        return securityContext;
    }
}
