package com.brilabex.queue;

/**
 * An exchange that queues of the service are bound to.
 *
 * @param <S> the queue service
 */
public interface IExchange<S extends IQueueService> {
  String getName();

  /**
   * IExchangeType declares no members, so it only marks the routing type.
   */
  IExchangeType getExchangeType();

  boolean isDurable();

  boolean isExclusive();

  boolean isDestroyOnClose();
}
