/*
 * Keeps named caches of endpoint definitions in a static registry, each with an expiry time
 * derived from a refresh interval given in minutes. getConnectorCacheInstance is the entry point.
 * It returns the registered cache for a key, emptying it and restarting its expiry once the time
 * has passed, or creates and registers a new one. The instance methods act on the cache passed as
 * their argument, not on the receiver.
 */
package com.brilabex.connectors;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.json.JSONException;

public class ConnectorCache {
  private DateTime expirationDate = null;
  private long refreshInterval = 60;

  private static HashMap<String, ConnectorCache> connectorCacheList = new HashMap<String, ConnectorCache>();

  private ConcurrentHashMap<String, EndpointDefinition> connectorEndpointListCache = new ConcurrentHashMap<String, EndpointDefinition>();

  protected ConnectorCache()
  {
  }

  public ConnectorCache(String cacheKey, long refreshInterval) {
    // The interval arrives in minutes and is stored in milliseconds: 5 becomes 300000.
    this.refreshInterval = refreshInterval * 60000L;
  }
  
  public static ConnectorCache getConnectorCacheInstance(String cacheKey, long refreshInterval)  {
    ConnectorCache connectorCache = null;
    if (connectorCacheList.containsKey(cacheKey)) {
      connectorCache = connectorCacheList.get(cacheKey);
      // For an existing cache, a new interval only takes effect at its next expiry reset; the
      // current expiration date is left as is.
      connectorCache.refreshInterval = (refreshInterval * 60000L);
      if (isExpired(connectorCache) ) {
        connectorCache.clear(connectorCache);
      }
    }
    else {
      connectorCache = new ConnectorCache(cacheKey, refreshInterval);
      setExpirationDate(connectorCache);
      connectorCacheList.put(cacheKey, connectorCache);
    }
    return connectorCache;
  }
  
  public ConcurrentHashMap<String, EndpointDefinition> getConnectorEndpointListCache(ConnectorCache connectorCacheInstance) {
    return connectorCacheInstance.connectorEndpointListCache;
  }
  
  public void addEndpointDefinitionsToCache(List<EndpointDefinition> endpointDefinitions, ConnectorCache connectorCacheInstance) 
      throws JSONException
  {
    if (endpointDefinitions != null) {
        for (EndpointDefinition endpointDefinition : endpointDefinitions) {
          addEndpointDefinitionToCache(endpointDefinition, connectorCacheInstance);
        }
    }
  }
  
  public void addEndpointDefinitionToCache(EndpointDefinition endpointDefinition, ConnectorCache connectorCacheInstance) 
                throws JSONException
  {
      // Definitions are keyed by their id string and the first one stored for an id stays; later
      // definitions with the same id, and null entries, are ignored.
      if((endpointDefinition != null) && 
         (!connectorCacheInstance.connectorEndpointListCache.containsKey(endpointDefinition.getId().toString()))) {
        connectorCacheInstance.connectorEndpointListCache.put(endpointDefinition.getId().toString(), endpointDefinition);
      }
  }
  
  public void clear(ConnectorCache connectorCacheInstance) {
    getConnectorEndpointListCache(connectorCacheInstance).clear();
    // setExpirationDate only assigns a date when none is set, so the old date must be cleared
    // first for the new expiry to become now plus the interval.
    connectorCacheInstance.expirationDate = null;
    setExpirationDate(connectorCacheInstance);
  }
  
  public static boolean isExpired(ConnectorCache connectorCacheInstance) {
    // A cache with no expiration date is never considered expired.
    if(connectorCacheInstance.expirationDate == null) {
      return false;
    }
    
    boolean isExpired = false;
    long currentTimeMillis = System.currentTimeMillis();
    long expirationTimeMillis = connectorCacheInstance.expirationDate.getMillis();
    // A cache counts as expired only once the current time is strictly past the expiration date.
    if(currentTimeMillis > expirationTimeMillis) {
      isExpired = true;
    }
    else if(connectorCacheInstance.refreshInterval > (expirationTimeMillis - currentTimeMillis)) {
      isExpired = false;
    }
    
    return isExpired;
  }
  
  public static void setExpirationDate(ConnectorCache connectorCacheInstance) {
    if(connectorCacheInstance.expirationDate == null) {
      long expirationTimeMillis = System.currentTimeMillis() + connectorCacheInstance.refreshInterval;
      setExpirationDate(connectorCacheInstance, expirationTimeMillis);
    }
  }
  
  public static void setExpirationDate(ConnectorCache connectorCacheInstance, long expirationTimeMillis) {
    connectorCacheInstance.expirationDate = new DateTime(expirationTimeMillis);
  }
  
  public DateTime getExpirationDate(ConnectorCache connectorCache) {
    return connectorCache.expirationDate;
  }
}
