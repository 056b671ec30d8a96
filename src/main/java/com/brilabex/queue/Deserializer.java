package com.brilabex.queue;

/**
 * Turns the bytes received from a queue into a message.
 */
@FunctionalInterface
public interface Deserializer<T> {
  /**
   * Called with the raw bytes of each received message.
   */
  T deserialize(byte[] content);
}
