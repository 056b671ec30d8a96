package com.brilabex.queue;

/**
 * A kind of queue known to a queue manager.
 */
public interface IQueueType {
  /**
   * May be computed on every call, so repeated calls can return different names.
   */
  String getQueueName();
}
