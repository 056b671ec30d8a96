package com.brilabex.queue;

/**
 * Marks a queue service type (e.g. {@link RabbitMQService}), which ties queues, exchanges and
 * managers of one service together.
 */
public interface IQueueService {
}
