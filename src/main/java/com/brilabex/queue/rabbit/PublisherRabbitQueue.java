/*
 * Publishes serialized messages to one RabbitMQ queue through the exchange it was bound to, using
 * the queue name as routing key, on a publish channel borrowed and returned for each call.
 * publishWithReply adds request-reply: it registers a correlated handler on a reply queue, sends
 * with that correlation ID and the reply queue's name in replyTo, and returns a future that the
 * handler completes.
 */
package com.brilabex.queue.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.queue.Deserializer;
import com.brilabex.queue.IConsumerQueue;
import com.brilabex.queue.IPublisherQueue;
import com.brilabex.queue.QueueAbstractSettings;
import com.brilabex.queue.RabbitMQService;
import com.brilabex.queue.Serializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.slf4j.Logger;

public final class PublisherRabbitQueue extends AbstractRabbitQueue implements IPublisherQueue<RabbitMQService> {

    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(PublisherRabbitQueue.class);
    
    protected PublisherRabbitQueue(QueueAbstractSettings settings, String name, boolean durable, boolean autoDestroy, boolean exclusive) {
        super(settings, name, durable, autoDestroy, exclusive);
    }
    
    /**
     * Each message gets a new random UUID as correlation ID, which here only feeds trace logging,
     * and no reply handler is registered for it.
     */
    public <MT> void publish(MT message, Serializer<MT> serializer) {
        Channel channel = getChannel();
        try {
            byte[] serializedMessage = serializer.serialize(message);
            //put correlation ID in here
            UUID correlationId = UUID.randomUUID();
            LOG.trace("Queued message correlation ID: {}", correlationId);
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                    .correlationId(correlationId.toString())
                    .build();
            // The queue name doubles as routing key, so the message reaches this queue only if the
            // exchange routes that key here, as when bind used the queue name as its key.
            channel.basicPublish(this.getExchange().getName(), this.name, props, serializedMessage);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            releaseChannel(channel);
        }
    }
    
    /**
     * The caller's correlationId must be unique among outstanding requests on the reply queue,
     * because a second registration with the same ID replaces the first handler.
     */
    public <MT, RT> CompletableFuture<RT> publishWithReply(MT message, Serializer<MT> serializer, String correlationId, IConsumerQueue<RabbitMQService> replyQueue, Deserializer<RT> deserializer) {
        final CompletableFuture<RT> future = new CompletableFuture<RT>();
        Channel channel = getChannel();
        try {
            byte[] serializedMessage = serializer.serialize(message); 
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                    .correlationId(correlationId)
                    .replyTo(replyQueue.getName())
                    .build();
            // Bridges the callback to the future: a throwable completes it exceptionally,
            // otherwise it completes with the value, which may be null.
            BiConsumer<RT, Throwable> handler = new BiConsumer<RT, Throwable>() {
                public void accept(RT value, Throwable t) {
                    if (t != null) {
                        future.completeExceptionally(t);
                    } else {
                        future.complete(value);
                    }
                }
            };
            // Registered before publishing so that a reply arriving quickly still finds its
            // handler.
            replyQueue.correlatedListen(correlationId, deserializer, handler);
            channel.basicPublish(this.getExchange().getName(), this.name, props, serializedMessage);
        } catch (IOException e) {
            // Unlike publish, an IOException is reported through the returned future rather than
            // thrown, while other exceptions, such as UncheckedIOException from correlatedListen,
            // still propagate.
            future.completeExceptionally(e);
        } finally {
            releaseChannel(channel);
        }
        
        return future;
    }
    
    @Override
    protected Channel getChannel() {
        return RabbitUtilities.getInstance().getPublishChannel(settings);
    }
    
    @Override
    protected void releaseChannel(Channel channel) {
        RabbitUtilities.getInstance().releasePublishChannel(channel);
    }
    
    /**
     * Mirrors the consumer builder, rejecting a null or empty name before constructing the
     * publisher queue.
     */
    public static class PublishQueueBuilder extends AbstractQueueBuilder<PublisherRabbitQueue> {
        public PublishQueueBuilder(QueueAbstractSettings settings) {
            super(settings);
        }
        
        public PublisherRabbitQueue build() {
            ArgumentValidator.validateNotNullOrEmpty(this.name, "Cannot create a queue without a name specified.");
            return new PublisherRabbitQueue(
                    this.settings,
                    this.name,
                    this.durable,
                    this.autoDestroy,
                    this.exclusive);
        }
    }
}
