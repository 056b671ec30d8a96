package com.brilabex.queue;

/**
 * A named queue of a queue service.
 *
 * @param <S> the queue service
 */
public interface IQueue<S extends IQueueService> {
  /**
   * Name that identifies the queue within its service.
   */
  String getName();
}
