/*
 * Holds a serializable web session made of an id, a last access time in milliseconds, a validity
 * flag, a maximum inactive interval in seconds and a map of serializable attributes. The with*
 * methods return this, so a session can be built in one chain, as the session manager does from
 * cached values. Attribute reads and writes, withAttributes and getLastAccessedTime call
 * checkValid and throw IllegalStateException once the session is marked invalid. Equality and hash
 * codes cover every field, not only the id.
 */
package com.brilabex.system.session;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Internal representation of BrilaBex representation for the {@code javax.servlet.http.HttpSession}. {@code session}
 * object is used to manage the user sessions to access BrilaBex web application.
 */
public class BrilabexSession implements Serializable {

  private String id;
  private long accessTime;
  private boolean isValid = true;
  /**
   * Held in seconds. A negative value means hasExpired never reports expiry.
   */
  private int maxInactiveInterval;

  private Map<String, Serializable> sessionAttributes = new HashMap<>();

  public BrilabexSession withId(String id) {
    this.id = id;
    return this;
  }

  public BrilabexSession withAccessTime(long time) {
    this.accessTime = time;
    return this;
  }

  public BrilabexSession withValid(boolean valid) {
    isValid = valid;
    return this;
  }

  public BrilabexSession withMaxInactiveInterval(int interval) {
    this.maxInactiveInterval = interval;
    return this;
  }

  /**
   * Replaces the whole map with the given reference. It checks validity first, so in a chain a
   * withValid(false) placed before this call makes it throw.
   */
  public BrilabexSession withAttributes(Map<String, Serializable> attributes) {
    checkValid();
    sessionAttributes = attributes;
    return this;
  }

  public BrilabexSession withAttribute(String key, Serializable value) {
    setAttribute(key, value);
    return this;
  }

  public boolean isValid() {
    return isValid;
  }

  public boolean hasExpired() {
    // The 1000L factor makes the product a long, so large intervals cannot overflow int. With an
    // interval of 1800 and a last access 600000 ms ago, 600000 < 1800000 gives false. An interval
    // of 0 expires at once.
    return (maxInactiveInterval >= 0 && (System.currentTimeMillis() - accessTime) >= (maxInactiveInterval * 1000L));
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  protected void setId(String id) {
    this.id = id;
  }

  /**
   * @return the lastAccessedTime
   */
  public long getLastAccessedTime() {
    checkValid();
    return accessTime;
  }

  /**
   * @param accessTime the last access time to set
   */
  public void setAccessTime(long accessTime) {
    this.accessTime = accessTime;
  }

  /**
   * @return the maxInactiveInterval
   */
  public int getMaxInactiveInterval() {
    return maxInactiveInterval;
  }

  /**
   * @param interval the maxInactiveInterval to set
   */
  public void setMaxInactiveInterval(int interval) {
    this.maxInactiveInterval = interval;
  }

  public Object getAttribute(String name) {
    checkValid();
    return sessionAttributes.get(name);
  }

  public Enumeration<String> getAttributeNames() {
    checkValid();
    return Collections.enumeration(sessionAttributes.keySet());
  }

  public void setAttribute(String name, Object value) {
    checkValid();
    // An attribute equal to the stored one is left as is. A null value throws NullPointerException
    // on this call, and a value that is not serializable fails the cast below with
    // ClassCastException.
    if (value.equals(sessionAttributes.get(name))) {
      return;
    }

    sessionAttributes.put(name, (Serializable) value);
  }

  public void removeAttribute(String name) {
    checkValid();
    sessionAttributes.remove(name);
  }

  private void checkValid() {
    if (!this.isValid) {
      throw new IllegalStateException("Call on invalidated session!");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final BrilabexSession that = (BrilabexSession) o;
    return isValid == that.isValid &&
           accessTime == that.accessTime &&
           maxInactiveInterval == that.maxInactiveInterval &&
           Objects.equals(id, that.id) &&
           Objects.equals(sessionAttributes, that.sessionAttributes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(isValid, id, accessTime, maxInactiveInterval, sessionAttributes);
  }
}
