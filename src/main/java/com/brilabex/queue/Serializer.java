package com.brilabex.queue;

/**
 * Turns a message into the bytes sent through a queue.
 */
@FunctionalInterface
public interface Serializer<T> {
  /**
   * Its output is what a Deserializer receives on the other side.
   */
  byte[] serialize(T value);
}
