package com.brilabex.queue;

/**
 * A queue that messages are published to.
 *
 * @param <S> the queue service
 */
public interface IPublisherQueue<S extends IQueueService> extends IQueue<S> {
}
