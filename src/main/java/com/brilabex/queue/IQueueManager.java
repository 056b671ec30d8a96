package com.brilabex.queue;

/**
 * Hands out the queues of one queue service by type.
 *
 * @param <S> the queue service
 */
public interface IQueueManager<S extends IQueueService> {
  /**
   * An implementation may build a new publisher on every call rather than cache one.
   */
  IPublisherQueue<S> getPublisherQueue(IQueueType type);

  IConsumerQueue<S> getConsumerQueue(IQueueType type);
}
