/*
 * Wraps one RabbitMQ connection and one channel built from a supplied factory, and uses that
 * channel both to publish serialized messages and to start consumers that deserialize deliveries
 * and hand them to a callback. start has to open the connection first: until then isConnected is
 * false, sendMessage returns false and tryStartConsumer throws. close aborts both without waiting.
 */
package com.brilabex.system.subsystems.derivedproperties;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.brilabex.analytics.ccc.io.serialization.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQBroker {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQBroker.class);
    private final ConnectionFactory connectionFactory;
    private Connection connection;
    private Channel channel;

    public RabbitMQBroker(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public void start() {
        try {
            // The boolean from openConnection is dropped; a refused connection is logged inside it
            // and other IO or timeout failures are logged below, so start never throws these.
            openConnection();
        } catch (IOException | TimeoutException e) {
            LOGGER.error("Unexpected exception while starting connection", e);
        }
    }

    private boolean openConnection() throws IOException, TimeoutException {
        try {
            connection = connectionFactory.newConnection();
            channel = connection.createChannel();
            return true;
        } catch (ConnectException e) {
            LOGGER.error("Failed to connect to RabbitMQ. Will retry");
            return false;
        }
    }

    public boolean sendMessage(Object message, Serializer serializer, BrokerConfiguration config) throws IOException {
        LOGGER.info("RabbitMQBroker.sendMessage: isConnected()=" + isConnected() + ", message=" + message.toString());
        //If the connection hasn't been established, do not attempt to send a message.
        if (!isConnected()) {
            return false;
        }
        try {
            ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
            String exchange = config.getExchange();
            String queue = config.getQueue();
            serializer.serialize(message, message.getClass(), messageBytes);

            // An empty exchange name publishes to the AMQP default exchange, which routes by queue
            // name; otherwise the exchange is declared as a durable, auto-deleted fanout, which
            // ignores the queue argument as a routing key.
            if (!exchange.isEmpty()) {
                channel.exchangeDeclare(config.getExchange(), BuiltinExchangeType.FANOUT, true, true, false, null);
            }

            channel.basicPublish(exchange, queue, new AMQP.BasicProperties.Builder().build(), messageBytes.toByteArray());
            return true;
        } catch (AlreadyClosedException e) {
            throw new RuntimeException("Error publishing value for Property Transform: RabbitMQ connection has been closed", e);
        }
    }

    public <T> String tryStartConsumer(final Serializer serializer, BrokerConfiguration config, final Class<T> type, final Consumer<T> consumer) throws IOException {
        if (!isConnected()) {
            LOGGER.error("Unable to connect to the RabbitMQ instance for Property Transform. Make sure RabbitMQ is running and can be reached at the configured location.");
            throw new IOException("Unable to connect to the RabbitMQ.");
        } else {
            String queue = config.getQueue();
            // The queue is declared durable, non-exclusive and auto-deleted, so it is removed once
            // its last consumer is cancelled.
            channel.queueDeclare(queue, true, false, true, null);

            if (!config.getExchange().isEmpty()) {
                channel.exchangeDeclare(config.getExchange(), BuiltinExchangeType.FANOUT, true, true, false, null);
                channel.queueBind(queue, config.getExchange(), "");
            }

            // Auto-acknowledge is on, so a delivery counts as handled on receipt; a message that
            // fails to deserialize, or makes the consumer throw, is only logged. The returned
            // consumer tag is what cancelConsumer takes.
            return channel.basicConsume(queue, true, new DefaultConsumer(channel) {
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    try {
                        T message = serializer.deserialize(new ByteArrayInputStream(body), type);
                        consumer.accept(message);
                    } catch (Exception e) {
                        RabbitMQBroker.LOGGER.error("Error handling message in RabbitMQ consumer", e);
                    }

                }
            });
        }
    }

    /**
     * Cancels a running consumer.
     *
     * @param tag Consumer Tag to be cancelled
     */
    public void cancelConsumer(String tag) {
        // Blank tags, null included, are logged and ignored rather than passed to basicCancel.
        if (StringUtils.isNotBlank(tag)) {
            try {
                channel.basicCancel(tag);
            } catch (IOException ex) {
                LOGGER.error("Error cancelling RabbitMQ consumer", ex);
            }
        } else {
            LOGGER.warn("Warning: trying to cancel with an empty consumer tag.");
        }
    }

    public boolean isConnected() {
        // Both must be non-null and open; a channel that has closed on its own makes the broker
        // report disconnected even while the connection is up.
        if (connection == null || channel == null) {
            return false;
        }
        return connection.isOpen() && channel.isOpen();
    }

    public void close() {
        try {
            if (this.channel != null) {
                this.channel.abort(); //no need to wait for close since we're stopping the instance
            }
        } catch (Exception e) {
            LOGGER.info("Error closing channel, channel is already been closed.");
        }

        try {
            if (this.connection != null) {
                this.connection.abort();
            }
        } catch (Exception e) {
            LOGGER.info("Error closing connection, connection is already been closed.");
        }

    }
}
