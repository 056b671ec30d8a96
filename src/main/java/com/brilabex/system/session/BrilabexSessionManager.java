package com.brilabex.system.session;

import com.brilabex.cache.CacheKeyBuilder;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValueList;
import com.brilabex.cache.values.Tuple4;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.security.authentication.AuthenticationFilter;
import com.brilabex.security.users.User;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.cache.Cache;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * <p>Manages web session of BrilaBex. Used to keep top track of the currently active sessions and provides
 * capability to track sessions of particular user.</p>
 */
public class BrilabexSessionManager {

  /**
   * Created eagerly when the class loads; there is no lazy initialization.
   */
  private static final BrilabexSessionManager INSTANCE = new BrilabexSessionManager();

  private static final Logger secLogger = LogUtilities.getInstance().getSecurityLogger(BrilabexSessionManager.class);
  private static final String USERS_KEY_NAME = "_sessionIdsPerUser";

  private static final CacheProvider cacheProvider = CacheProvider.getInstance();

  /**
   * Keyed by session id. The tuple holds last access in ms, max inactive interval, valid flag, and
   * the attribute map. Per-user id lists live separately in shared value lists under
   * USERS_KEY_NAME.
   */
  private static final Cache<String, Tuple4<Long, Integer, Boolean, Map<String, Serializable>>> _activeSessionCache =
      cacheProvider.getCache(BrilabexSessionManager.class.getName() + "--activeSessions");

  private static final org.slf4j.Logger logger = LogUtilities.getInstance()
                                                            .getApplicationLogger(BrilabexSessionManager.class);

  private BrilabexSessionManager() {
  }

  public static BrilabexSessionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Terminate all user sessions exclude some reserve one that specified by {@code sessionIdToNotInvalidate} parameter
   *
   * @param username Name of the current user
   * @param sessionIdToNotInvalidate Id of the session to exclude from termination
   */
  public void terminateUserSessions(String username, String sessionIdToNotInvalidate) {
    secLogger.debug("Terminating user sessions for user {}", username);
    if (StringUtilities.isNonEmpty(username)) {
      SharedValueList<String, ArrayList<String>> usersSessionIds =
          this.getUsersSessionIdList(username);

      if (usersSessionIds != null && usersSessionIds.size() > 0) {
        // Every listed session except the kept one is dropped from the active cache. With a null
        // kept id, every non-null id is removed.
        for (int i = 0; i < usersSessionIds.size(); i++) {
          String key = usersSessionIds.get(i); // cached name,time,validity with key of sessionId
          if (!Objects.equals(key, sessionIdToNotInvalidate)) {
            _activeSessionCache.remove(key);
            secLogger.debug("Session for user {} was terminated", username);
          }
        }
        // Prunes the user's list only after the cache entries are gone.
        usersSessionIds.removeAllBut(sessionIdToNotInvalidate);
      }
    }
  }

  public SharedValueList<String, ArrayList<String>> getUsersSessionIdList(final String userName) {
    return cacheProvider.getSharedValueList(BrilabexSessionManager.class, userName, USERS_KEY_NAME);
  }

  /**
   * Add session to the user's session's bucket so that we can keep list of active returned sessions.
   *
   * @param userName Name of the user
   * @param sessionId Id of the user's session
   * @return {@code true} if the session id was added to the user's bucket
   */
  public boolean addSessionToUserNameBucket(final String userName, String sessionId) {
    // A null user name is rejected before the cache is touched.
    BrilabexRuntimeException.validateNotNull(userName, "userName was null");

    boolean result = getUsersSessionIdList(userName).add(sessionId);

    // The size is read again after the add, so under concurrent use it may include other sessions'
    // changes.
    logger.debug("session added to activeSessionsByUserName for user {}; incremented to {} total session(s)", userName,
        getUsersSessionIdList(userName).size());
    return result;
  }

  /**
   * <p>Performs addition of active session that provided through parameters into data store.</p>
   *
   * @param session Valid session object to be stored in data store
   * @return {@code true} if the session was stored and added to the user's bucket
   */

  public boolean saveNewSession(BrilabexSession session) {
    // This is null if any attribute is not Serializable; the stored tuple then carries a null map.
    Map<String, Serializable> attributes = getBrilabexSessionAttributes(session);
    String userName = (String) session.getAttribute("__userName");
    boolean success = false;
    // Sessions without a __userName attribute are never stored, and the method returns false.
    if (!StringUtilities.isNullOrEmpty(userName)) {
      // putIfAbsent leaves an existing entry for the same id untouched and reports false.
      success = _activeSessionCache.putIfAbsent(session.getId(), new Tuple4<>(
          session.getLastAccessedTime(),
          session.getMaxInactiveInterval(),
          session.isValid(),
          attributes));
      if (success) {
        // Counted once the cache entry is stored, even if the bucket add that follows returns
        // false.
        MetricsStateManager.addOrGetCounter(MetricInfo.USER_MANAGEMENT_USER_SESSIONS).inc();
        success = addSessionToUserNameBucket(userName, session.getId());
        logger.debug("session for user {} was added to activeSessions", userName);
      } else {
        logger.debug("Addition of active session for user {} failed", userName);
      }
    }
    return success;
  }

  /**
   * Copies the session attributes into a {@link Map}, or returns {@code null} if any attribute is not serializable
   */
  private static Map<String, Serializable> getBrilabexSessionAttributes(BrilabexSession session) {
    boolean isSerializable = true;
    Enumeration<String> names = session.getAttributeNames();
    Map<String, Serializable> attributes = new HashMap<>();
    while (names.hasMoreElements()) {
      String attributeName = names.nextElement();
      Object attributeValue = session.getAttribute(attributeName);
      if (attributeValue instanceof Serializable) {
        attributes.put(attributeName, (Serializable) attributeValue);
      } else {
        isSerializable = false;
      }
    }
    if (isSerializable) {
      return attributes;
    }
    return null;
  }

  /**
   * Check is user has active session
   *
   * @param userName Name of the user to check
   * @param sessionId Id of the user session to check
   * @return {@code true} if the user's session list contains the session id
   */
  public boolean hasActiveSession(String userName, String sessionId) {
    return getUsersSessionIdList(userName).contains(sessionId);
  }

  /**
   * <p>Finds user session in data store by the specified session identifier.</p>
   *
   * @param id Unique identifier of the user session
   * @return Data that represented by appropriate {@code BrilabexSession} object or {@code null} if nothing found
   */
  public BrilabexSession findSession(String id) {
    Tuple4<Long, Integer, Boolean, Map<String, Serializable>> activeSession = _activeSessionCache.get(id);
    if (activeSession != null) {
      // Builds a new object from the cached tuple. Cache updates go through updateAccessTime,
      // setAttribute and removeAttribute.
      return new BrilabexSession()
          .withId(id)
          .withAccessTime(activeSession._1)
          .withMaxInactiveInterval(activeSession._2)
          .withValid(activeSession._3)
          .withAttributes(activeSession._4);
    }
    return null;
  }

  /**
   * Update access time of the session by the specified session identifier.
   *
   * @param sessionId Id of the user session that require update
   * @return {@code true} if operation marked as successful
   */
  public boolean updateAccessTime(String sessionId) {
    if (sessionId != null) {
      Tuple4<Long, Integer, Boolean, Map<String, Serializable>> oldSession = _activeSessionCache.get(sessionId);
      if (oldSession != null) {

        // Throttled writes still report success. Example: delay 5000 ms and last access 10,000
        // means calls before 15,000 skip the write.
        if (isSkipsUpdateAccessTime(oldSession)) {
          return true;
        }

        // The interval is also refreshed from the current filter timeout, so a changed timeout
        // reaches existing sessions on their next recorded access.
        Tuple4<Long, Integer, Boolean, Map<String, Serializable>> newSession =
            new Tuple4<>(DateTime.now().getMillis(),
                AuthenticationFilter.getSessionTimeout(),
                oldSession._3,
                oldSession._4);

        return isReplaceSessionSuccess(sessionId, newSession);
      }
    }
    return false;
  }

  private boolean isSkipsUpdateAccessTime(Tuple4<Long, Integer, Boolean, Map<String, Serializable>> oldSession) {
    long curTime = this.getCurrentTimeImMillis();
    Integer sessionUpdateDelay = this.getSessionUpdateDelay();
    return sessionUpdateDelay > 0 && curTime < oldSession._1 + sessionUpdateDelay;
  }

  /**
   * Package-private so same-package subclasses can replace the clock and the delay setting.
   */
  long getCurrentTimeImMillis(){
    return DateTime.now().getMillis();
  }

  Integer getSessionUpdateDelay() {
    return PlatformSettings.getInstance().getSessionUpdateDelay();
  }

  /**
   * Puts specified value to the session attributes map under specified key if session valid and has been found
   *
   * @param sessionId Id of the session that require attribute update
   * @param key Key name of the attribute
   * @param value Value that has to be associated with specified key
   * @return {@code true} if session to update attributing exists and updates completed successfully with one first try
   */
  public boolean setAttribute(String sessionId, String key, Serializable value) {
    if ((sessionId != null) && (!StringUtilities.isNullOrEmpty(key))) {
      Tuple4<Long, Integer, Boolean, Map<String, Serializable>> oldSession = _activeSessionCache.get(sessionId);
      if (oldSession != null) {
        // The map is copied and the whole tuple replaced, so the cached value object is never
        // mutated in place.
        Map<String, Serializable> attributes =
            oldSession._4 != null ? new HashMap<>(oldSession._4) : new HashMap<>();
        attributes.put(key, value);
        Tuple4<Long, Integer, Boolean, Map<String, Serializable>> newSession =
            new Tuple4<>(oldSession._1, oldSession._2, oldSession._3, attributes);
        return isReplaceSessionSuccess(sessionId, newSession);
      }
    }
    return false;
  }

  /**
   * Remove value with specified key from the session attributes if exists
   *
   * @param sessionId Id of the session that is going to be update
   * @param key Key name of the attribute
   * @return {@code true} if session to update attributing exists and updates completed successfully with one first try
   */
  public boolean removeAttribute(String sessionId, String key) {
    boolean success = false;
    if (sessionId != null) {
      Tuple4<Long, Integer, Boolean, Map<String, Serializable>> oldSession = _activeSessionCache.get(sessionId);
      if (oldSession != null) {
        Map<String, Serializable> attributes =
            oldSession._4 != null ? new HashMap<>(oldSession._4) : new HashMap<>();
        attributes.remove(key);
        Tuple4<Long, Integer, Boolean, Map<String, Serializable>> newSession =  new Tuple4<>(oldSession._1,
            oldSession._2,
            oldSession._3,
            attributes);
        success = isReplaceSessionSuccess(sessionId, newSession);
      }
    }
    return success;
  }

  private boolean isReplaceSessionSuccess(String sessionId,
      Tuple4<Long, Integer, Boolean, Map<String, Serializable>> newSession) {
    // replace succeeds only while the id is still cached. A session removed between the get and
    // this call yields false.
    boolean success = _activeSessionCache.replace(sessionId, newSession);
    if (!success) {
      logger.warn("Update of active session for user {} failed", newSession._4.get("__userName"));
    }
    return success;
  }

  /**
   * Removes the user session and updates the user's bucket where active user sessions has been counted
   *
   * @param sessionId Id of the user session to remove
   * @param userName Name of the user to update active session bucket
   */
  public void removeSession(String sessionId, String userName) {
    if (sessionId != null && userName != null) {
      // The cache entry is removed only when the id was in the user's list. A session id missing
      // from the list stays cached.
      if (getUsersSessionIdList(userName).remove(sessionId)) {
        boolean success = _activeSessionCache.remove(sessionId);
        if (!success) {
          logger.warn("remove of active session for user {} failed", userName);
        } else {
          logger.debug("session for user {} was removed from activeSessions", userName);
        }
      }
      // Logged whether or not anything was removed.
      secLogger.debug("session removed from activeSessionsByUserName for user {}; decremented to {} total session(s)",
          userName, getUsersSessionIdList(userName).size());
    }
  }

  /**
   * Count the number of user active sessions by user name
   *
   * @param userName Name of the user to count active sessions
   * @return Numeric value that represent active user sessions at moment of invoking this method
   */
  public int getActiveSessionCount(String userName) {
    return getUsersSessionIdList(userName).size();
  }

  /**
   * Count number of active users and active sessions in the session store
   */
  public ActiveUserAndSessionCount getActiveUserAndSessionCount() {
    Set<String> users = new HashSet<>();
    int counter = 0;
    // Walks the whole cache. Entries without a String __userName count toward neither figure.
    for (Cache.Entry<String, Tuple4<Long, Integer, Boolean, Map<String, Serializable>>> entry : _activeSessionCache) {
      String username = getUserNameFromCache(entry.getValue()._4);
      if (username != null) {
        users.add(username);
        counter += 1;
      }
    }
    ActiveUserAndSessionCount counts = new ActiveUserAndSessionCount();
    counts.setActiveUsers(users.size());
    counts.setActiveSessions(counter);
    return counts;
  }

  /**
   * Returns user name from cache if exists else {@code null} value
   */
  private String getUserNameFromCache(Map<String, Serializable> attributes) {
    if (attributes != null && attributes.containsKey("__userName")) {
      Serializable value = attributes.get("__userName");
      return value instanceof String ? (String) value : null;
    }
    return null;
  }

  public InfoTable getActiveUserStatus(int nMaxItems) throws Exception {
    InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("UserStatus");
    UserManager userManager = UserManager.getInstance();

    for (Cache.Entry<String, Tuple4<Long, Integer, Boolean, Map<String, Serializable>>> entry : _activeSessionCache) {
      try {
        Tuple4<Long, Integer, Boolean, Map<String, Serializable>> session = entry.getValue();
        String userName = getUserNameFromCache(session._4);
        if (StringUtilities.isNonEmpty(userName)) {
          ValueCollection values = new ValueCollection();
          // If the lookup or the row build throws, the catch below skips only that entry.
          User user = userManager.getEntityDirect(userName);
          values.put("name", new StringPrimitive(userName));
          values.put("description", new StringPrimitive(user.getDescription()));
          values.put("isConnected", new BooleanPrimitive(true));
          values.put("lastConnection", new DatetimePrimitive(session._1));
          it.addRow(values);
        }

        // The check runs after the add, so the table can hold nMaxItems + 1 rows; for example, 10
        // stops at 11.
        if (it.getRowCount() > nMaxItems) {
          break;
        }
      } catch (Exception e) {
        /* ignore additional info */
      }
    }
    return it;
  }

  /**
   * Provides all active session from cache
   *
   * @return {@link Set<BrilabexSession>} of active sessions
   */
  public Set<BrilabexSession> getActiveSessions() {
    // The set relies on BrilabexSession.equals, which compares every field, not only the id.
    Set<BrilabexSession> result = new HashSet<>();
    for (Cache.Entry<String, Tuple4<Long, Integer, Boolean, Map<String, Serializable>>> entry : _activeSessionCache) {
      Tuple4<Long, Integer, Boolean, Map<String, Serializable>> activeSession = entry.getValue();
      result.add(new BrilabexSession()
          .withId(entry.getKey())
          .withAccessTime(activeSession._1)
          .withMaxInactiveInterval(activeSession._2)
          .withValid(activeSession._3)
          .withAttributes(activeSession._4));
    }
    return result;
  }

  /**
   * Provides the ids of all active sessions of the provided user
   *
   * @return {@link Set<String>} of active session ids
   */
  public Set<String> getActiveSessions(String userName) {
    Cache<String, List<String>> cache = getUserCache();
    // Copied into a new set, so callers' changes do not reach the cache.
    List<String> sessionIds = cache.get(userName);
    return sessionIds != null ? new HashSet<>(sessionIds) : new HashSet<>();
  }

  /**
   * Cache of session id lists keyed by user name
   */
  private Cache<String, List<String>> getUserCache() {
    // Built from the same class name and USERS_KEY_NAME passed to getSharedValueList above.
    String cacheKey = CacheKeyBuilder.getCacheKey(BrilabexSessionManager.class.getName(), USERS_KEY_NAME);
    return CacheProvider.getInstance().getCache(cacheKey);
  }

  /**
   * Non-static inner class. Setters are package-private, so only this package fills in the counts.
   */
  public class ActiveUserAndSessionCount {

    private int activeUsers;
    private int activeSessions;

    public int getActiveUsers() {
      return activeUsers;
    }

    void setActiveUsers(int activeUsers) {
      this.activeUsers = activeUsers;
    }

    public int getActiveSessions() {
      return activeSessions;
    }

    void setActiveSessions(int activeSessions) {
      this.activeSessions = activeSessions;
    }
  }
}
