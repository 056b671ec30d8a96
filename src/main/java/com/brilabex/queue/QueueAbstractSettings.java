package com.brilabex.queue;

import java.util.Objects;

/**
 * Where and as whom a queue service is reached. Settings with the same values are equal, so they
 * can key the connections made with them.
 */
public abstract class QueueAbstractSettings {
  public abstract String getQueueHostName();

  public abstract int getQueueHostPort();

  public abstract String getQueueVHostName();

  public abstract String getQueueHostUsername();

  public abstract String getQueueHostPassword();

  /**
   * Every getter is read on each equals and hashCode call, so values must not change while the
   * settings key a map.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof QueueAbstractSettings)) {
      return false;
    }
    QueueAbstractSettings other = (QueueAbstractSettings) obj;
    return Objects.equals(getQueueHostName(), other.getQueueHostName())
        && getQueueHostPort() == other.getQueueHostPort()
        && Objects.equals(getQueueVHostName(), other.getQueueVHostName())
        && Objects.equals(getQueueHostUsername(), other.getQueueHostUsername())
        && Objects.equals(getQueueHostPassword(), other.getQueueHostPassword());
  }

  @Override
  public int hashCode() {
    // The password takes part in hashing, so settings that differ only in password are separate
    // keys.
    return Objects.hash(getQueueHostName(), getQueueHostPort(), getQueueVHostName(), getQueueHostUsername(), getQueueHostPassword());
  }
}
