package com.brilabex.queue;

/**
 * A marker class for the RabbitMQ queue service.
 */
public final class RabbitMQService implements IQueueService {

  /**
   * Never instantiated; only RabbitMQService.class is used, as the service type.
   */
  private RabbitMQService() {
    // Uninstantiable
  }
}
