/*
 * Holds a RabbitMQ queue's name and declaration flags and performs declare, existence check and
 * exchange binding. Each operation runs on a channel that the subclass lends through getChannel
 * and takes back through releaseChannel. The channel is returned in a finally block even on
 * failure, and any IOException is rethrown as UncheckedIOException.
 */
package com.brilabex.queue.rabbit;

import com.rabbitmq.client.Channel;
import com.brilabex.queue.IExchange;
import com.brilabex.queue.IQueue;
import com.brilabex.queue.QueueAbstractSettings;
import com.brilabex.queue.RabbitMQService;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class AbstractRabbitQueue implements IQueue<RabbitMQService> {
    protected final String name;
    
    protected final QueueAbstractSettings settings;
    
    private final boolean durable;
    private final boolean autoDestroy;
    private final boolean exclusive;
    
    /**
     * Replaced only by bind, and publishers use its name as the target exchange, so an unbound
     * queue publishes through RabbitExchange.BLANK.
     */
    private RabbitExchange exchange = RabbitExchange.BLANK;
    
    protected AbstractRabbitQueue(QueueAbstractSettings settings, String name, boolean durable, boolean autoDestroy, boolean exclusive) {
        this.name = name;
        this.settings = settings;
        this.durable = durable;
        this.autoDestroy = autoDestroy;
        this.exclusive = exclusive;
    }
    
    protected abstract Channel getChannel();
    protected abstract void releaseChannel(Channel channel);
    
    public String getName() {
        return this.name;
    }
    
    public RabbitExchange getExchange() {
        return exchange;
    }
    
    public boolean isDurable() {
        return this.durable;
    }
    
    public boolean isDestroyOnClose() {
        return this.autoDestroy;
    }
    
    public boolean isExclusive() {
        return this.exclusive;
    }
    
    public void declare() {
        Channel channel = getChannel();
        try {
            // The client's argument order is name, durable, exclusive, autoDelete, arguments,
            // which differs from the constructor's order, and no extra queue arguments are passed.
            channel.queueDeclare(name, durable, exclusive, autoDestroy, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            releaseChannel(channel);
        }
    }
    
    public void verifyExists() {
        Channel channel = getChannel();
        try {
            // A passive declare creates nothing and fails with IOException when the queue is
            // absent, which surfaces here as UncheckedIOException.
            channel.queueDeclarePassive(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            releaseChannel(channel);
        }
    }
    
    public <E extends IExchange<RabbitMQService>> void bind(E exchange, String routingKey) {
        // The cast means only RabbitExchange instances can be bound, and any other IExchange
        // implementation fails with ClassCastException.
        this.exchange = (RabbitExchange)exchange;
        
        Channel channel = getChannel();
        try {
            // Declares the exchange as non-internal with no arguments before binding, because
            // binding to an exchange that does not exist fails.
            channel.exchangeDeclare(exchange.getName(), 
                                    this.exchange.getExchangeType().getType(), 
                                    exchange.isDurable(), 
                                    exchange.isDestroyOnClose(), 
                                    false, 
                                    null);
            channel.queueBind(name, exchange.getName(), routingKey);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            releaseChannel(channel);
        }
    }
}
