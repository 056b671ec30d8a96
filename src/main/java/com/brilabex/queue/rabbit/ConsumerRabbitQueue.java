/*
 * Consumes messages from one RabbitMQ queue and routes each to registered callbacks, either with
 * automatic acknowledgement or with an ack function that the callback calls itself. listen,
 * correlatedListen and listenWithManualAck each add a callback and, on first use of their mode,
 * start a broker consumer whose tag is kept in a field, while stopListening cancels both
 * consumers. Each delivery is first checked for an error status header and then deserialized
 * separately for each callback. Consumer tags and the teardown listener change only under
 * consumerLock, and the teardown listener re-subscribes when RabbitUtilities hands it a new
 * channel.
 */
package com.brilabex.queue.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.exceptions.WrappedNodeException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.queue.Deserializer;
import com.brilabex.queue.IConsumerQueue;
import com.brilabex.queue.QueueAbstractSettings;
import com.brilabex.queue.RabbitMQService;
import com.brilabex.queue.TriConsumer;
import com.brilabex.queue.WorkflowQueueManager;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class ConsumerRabbitQueue extends AbstractRabbitQueue implements IConsumerQueue<RabbitMQService> {

    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ConsumerRabbitQueue.class);

    /**
     * Handlers keyed by correlation ID. A message whose ID is found here goes only to that handler,
     * which is then removed, and skips the standard listeners.
     */
    private Map<String, Pair<Deserializer<?>, BiConsumer<?, Throwable>>> correlations = 
                                                                            new ConcurrentHashMap<String, Pair<Deserializer<?>,BiConsumer<?,Throwable>>>();
    /**
     * Tag of the auto-ack broker consumer that serves both standard and correlated handlers; null
     * means that consumer is not running.
     */
    private String consumerTagAck;
    /**
     * Tag of the manual-ack broker consumer that serves ackListeners; null means that consumer is
     * not running.
     */
    private String consumerTagNoAck;
    /**
     * Copy-on-write lets deliveries iterate without locking while new listeners are added, and
     * nothing in this class removes entries, so a later listen call after stopListening resumes
     * delivery to earlier listeners too.
     */
    private List<Pair<Deserializer<?>, BiConsumer<?, Throwable>>> standardListeners = 
                                            new CopyOnWriteArrayList<Pair<Deserializer<?>, BiConsumer<?, Throwable>>>();
    /**
     * Callbacks for the manual-ack consumer; each receives the payload or error plus a function
     * that acknowledges that one delivery.
     */
    private List<Pair<Deserializer<?>, TriConsumer<?, Throwable, Consumer<Void>>>> ackListeners = 
                                            new CopyOnWriteArrayList<Pair<Deserializer<?>, TriConsumer<?, Throwable, Consumer<Void>>>>();

    /**
     * Created and registered with RabbitUtilities at most once while any consumer runs, and
     * unregistered and cleared by stopListening.
     */
    private Consumer<Channel> teardownListener;
    /**
     * Guards the two consumer tags and the teardown listener, so concurrent listen calls start at
     * most one consumer per mode and channel replacement cannot interleave with them.
     */
    private ReentrantLock consumerLock = new ReentrantLock();

    private ConsumerRabbitQueue(QueueAbstractSettings settings, String name, boolean durable, boolean autoDestroy, boolean exclusive) {
        super(settings, name, durable, autoDestroy, exclusive);
    }

    /**
     * Adds the callback first and then, if no auto-ack consumer exists yet, starts one and
     * registers the teardown listener. Later calls only add to the list, which the running
     * consumer reads on every delivery. The channel is borrowed before the lock is taken and
     * returned after it is released.
     */
    public <RT> void listen(Deserializer<RT> deserializer, BiConsumer<RT, Throwable> listener) {
        Channel channel = getChannel();
        try {
            consumerLock.lock();
            this.standardListeners.add(ImmutablePair.of(deserializer, listener));
            if (this.consumerTagAck == null) {
                com.rabbitmq.client.Consumer consumer = createConsumer(channel);
                // With autoAck true the broker counts each message as acknowledged on delivery, so
                // a failing callback never causes redelivery.
                this.consumerTagAck = channel.basicConsume(this.name, true, consumer);

                if (this.teardownListener == null) {
                    this.teardownListener = getTeardownListener();
                    RabbitUtilities.getInstance().registerConsumerTeardownListener(teardownListener);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
        	consumerLock.unlock();
            releaseChannel(channel);
        }
    }
    
    /**
     * Runs under the same lock as listen and stopListening and re-subscribes on the new channel
     * only for modes whose tags are set, storing the new tags. A failure is only logged, and the
     * tags then keep their old values.
     */
    private Consumer<Channel> getTeardownListener() {
        return new Consumer<Channel>() {
            @Override
            public void accept(Channel newChannel) {
                try {
                    consumerLock.lock();
                    if (consumerTagAck != null) {
                        consumerTagAck = newChannel.basicConsume(name, true, createConsumer(newChannel));
                    }
                    if (consumerTagNoAck != null) {
                        consumerTagNoAck = newChannel.basicConsume(name, false, createNoAckConsumer(newChannel));
                    }
                } catch (IOException e) {
                    LOG.error("Could not register message consumer on reestablished RabbitMQ channel: {}", e.getMessage(), e);
                    LOG.error("This may cause queue-dependent functionality, such as workflows, to fail. " + 
                              "Restart the PlatformSubsystem to restore communications.");
                    LogUtilities.logExceptionDetails(this.getClass(), e);
                } finally {
                    consumerLock.unlock();
                }
            }
        };
    }
    
    /**
     * Serves the auto-ack subscription: each delivery goes to the matching correlated handler if
     * there is one, otherwise to every standard listener.
     */
    private com.rabbitmq.client.Consumer createConsumer(Channel channel) {
        return new DefaultConsumer(channel) {
            
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                    throws IOException {
                
                // Computed once per delivery and shared by all callbacks, so an error reply
                // reaches handlers as the throwable and its body is never deserialized.
                Throwable t = checkStatus(body, properties);
                String correlationId = properties.getCorrelationId();
                
                String queueName = WorkflowQueueManager.getInstance().getConsumerQueue(WorkflowQueueManager.ConsumerQueueType.FLOW_IMPORT_RESPONSE).getName();
                // Only deliveries on the flow-import response queue whose routing key equals that
                // queue's name run with a superuser security context on this thread. The finally
                // block resets it to null so the next delivery on the thread does not inherit it.
                boolean superUserContext = name.equals(queueName) && envelope.getRoutingKey().equals(queueName);
                if(superUserContext) {
                    ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                }
                try {
                    dispatch(envelope, body, t, correlationId);
                } finally {
                    if (superUserContext) {
                        ThreadLocalContext.setSecurityContext(null);
                    }
                }
            }

            private void dispatch(Envelope envelope, byte[] body, Throwable t, String correlationId) {
                // If our correlation ID is present in the map, deliver the message only to the handler for that correlation ID.
                // Otherwise, attempt to deliver to all the standard listeners.
                
                if (StringUtils.isNotBlank(correlationId) && correlations.containsKey(correlationId)) {
                    // remove both fetches and unregisters the handler, so each correlation ID is
                    // answered once, and a second message with the same ID falls through to the
                    // standard listeners.
                    Pair<Deserializer<?>, BiConsumer<?, Throwable>> listener = correlations.remove(correlationId);
                    try {
                        deliverMessage(body, t, listener);
                    } catch (Exception e) {
                        LOG.error("Could not deliver message {} to its consumer: {}", envelope.getDeliveryTag(), e.getMessage(), e);
                        LogUtilities.logExceptionDetails(this.getClass(), e);
                    }
                } else {
                    // success records whether at least one deliverMessage call finished without
                    // throwing; a failure counts the same whether it came from deserializing or
                    // from the listener itself.
                    boolean success = false;
                    for (Pair<Deserializer<?>, BiConsumer<?, Throwable>> listener : standardListeners) {
                        try {
                            deliverMessage(body, t, listener);
                            success = true;
                        } catch (Exception e) {
                            LOG.debug("Could not deserialize message: {}", e.getMessage(), e);
                            LogUtilities.logExceptionDetails(this.getClass(), e);
                        }
                    }

                    // With no standard listeners registered, success stays false and the message
                    // is logged as undeliverable, although auto-ack has already removed it from
                    // the queue.
                    if (!success) {
                        LOG.error("Could not deliver message {} to any consumers, as none were able to deserialize the content",
                                envelope.getDeliveryTag());
                    }
                }
            }
        };
    }
    
    /**
     * Serves the manual-ack subscription, where the broker keeps each message unacknowledged until
     * a listener calls the supplied ack function or the message is rejected below.
     */
    private com.rabbitmq.client.Consumer createNoAckConsumer(Channel channel) {
        return new DefaultConsumer(channel) {
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                    throws IOException {

                // Acknowledges only this delivery tag, with multiple set to false, on the channel
                // the consumer was created with, and an IOException reaches the calling listener
                // as UncheckedIOException.
                Consumer<Void> ackFunction = new Consumer<Void>() {
                    public void accept(Void v) {
                        try {
                            channel.basicAck(envelope.getDeliveryTag(), false);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                };
                
                Throwable t = checkStatus(body, properties);
                // A listener that returns normally counts as success even if it never calls the
                // ack function, leaving the message unacknowledged on the broker.
                boolean success = false;
                for (Pair<Deserializer<?>, TriConsumer<?, Throwable, Consumer<Void>>> listener : ackListeners) {
                    try {
                        deliverMessage(body, t, ackFunction, listener);
                        success = true;
                    } catch (Exception e) {
                        LOG.debug("Could not deserialize message: {}", e.getMessage(), e);
                        LogUtilities.logExceptionDetails(this.getClass(), e);
                    }
                }
                // When no listener accepted the message, it is negatively acknowledged without
                // requeue, so the broker drops or dead-letters it instead of redelivering it in a
                // loop.
                if (!success) {
                    LOG.error("Could not deliver message {} to any consumers, as none were able to deserialize the content", envelope.getDeliveryTag());
                    channel.basicNack(envelope.getDeliveryTag(), false, false);
                }
            }
        };
    }
    
    /**
     * The casts are consistent because each pair was stored by one generic call with matching
     * deserializer and listener types. With an error the listener gets null plus the throwable and
     * the body is skipped; otherwise it gets the deserialized value and a null throwable.
     */
    private void deliverMessage(byte[] body, Throwable t, Pair<Deserializer<?>,BiConsumer<?,Throwable>> tuple) throws Exception {
        @SuppressWarnings("unchecked")
        Deserializer<Object> deserializer = (Deserializer<Object>)tuple.getLeft();
        @SuppressWarnings("unchecked")
        BiConsumer<Object, Throwable> listener = (BiConsumer<Object, Throwable>)tuple.getRight();
        if (t != null) {
            listener.accept(null, t);
        } else {
            Object deserialized = deserializer.deserialize(body);
            listener.accept(deserialized, null);
        }
    }

    /**
     * Same error-or-value split as the two-argument version, with the ack function passed through
     * unchanged.
     */
    private void deliverMessage(byte[] body, Throwable t, Consumer<Void> ackFunction, Pair<Deserializer<?>,TriConsumer<?,Throwable,Consumer<Void>>> tuple) throws Exception {
        @SuppressWarnings("unchecked")
        Deserializer<Object> deserializer = (Deserializer<Object>)tuple.getLeft();
        @SuppressWarnings("unchecked")
        TriConsumer<Object, Throwable, Consumer<Void>> listener = (TriConsumer<Object, Throwable, Consumer<Void>>)tuple.getRight();
        if (t != null) {
            listener.accept(null, t, ackFunction);
        } else {
            Object deserialized = deserializer.deserialize(body);
            listener.accept(deserialized, null, ackFunction);
        }
    }

    /**
     * Stores the handler under its correlation ID, replacing any earlier handler for the same ID,
     * and starts the shared auto-ack consumer if it is not running.
     */
    @Override
    public <RT> void correlatedListen(String correlationId, Deserializer<RT> deserializer, BiConsumer<RT, Throwable> listener) {
        
        Channel channel = getChannel();
        try {
        	consumerLock.lock();
            this.correlations.put(correlationId, ImmutablePair.of(deserializer, listener));
            if (this.consumerTagAck == null) {
                com.rabbitmq.client.Consumer consumer = createConsumer(channel);
                this.consumerTagAck = channel.basicConsume(this.name, true, consumer);

                if (this.teardownListener == null) {
                    this.teardownListener = getTeardownListener();
                    RabbitUtilities.getInstance().registerConsumerTeardownListener(teardownListener);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
        	consumerLock.unlock();
            releaseChannel(channel);
        }
    }
    
    /**
     * Starts the manual-ack consumer on first use, separate from the auto-ack one on the same
     * queue, so when both run the broker spreads messages between them.
     */
    public <RT> void listenWithManualAck(Deserializer<RT> deserializer, TriConsumer<RT, Throwable, Consumer<Void>> listener) {
        Channel channel = getChannel();
        try {
        	consumerLock.lock();
            this.ackListeners.add(ImmutablePair.of(deserializer, listener));
            if (this.consumerTagNoAck == null) {
                com.rabbitmq.client.Consumer consumer = createNoAckConsumer(channel);
                // Listeners acknowledge deliveries themselves, so auto-ack stays off.
                this.consumerTagNoAck = channel.basicConsume(this.name, false, consumer);

                if (this.teardownListener == null) {
                    this.teardownListener = getTeardownListener();
                    RabbitUtilities.getInstance().registerConsumerTeardownListener(teardownListener);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
        	consumerLock.unlock();
            releaseChannel(channel);
        }
    }
    
    /**
     * Cancels whichever consumers are running and drops the teardown listener, but keeps all
     * registered listeners and correlated handlers.
     */
    public void stopListening() {
        Channel channel = getChannel();
        try {
        	consumerLock.lock();
            if (this.consumerTagAck != null) {
                channel.basicCancel(this.consumerTagAck);
                this.consumerTagAck = null;
            }
            if (this.consumerTagNoAck != null) {
                channel.basicCancel(this.consumerTagNoAck);
                this.consumerTagNoAck = null;
            }
            // Unregistering stops a later channel replacement from restarting the consumers just
            // cancelled.
            RabbitUtilities.getInstance().unregisterConsumerTeardownListener(teardownListener);
            this.teardownListener = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
        	consumerLock.unlock();
            releaseChannel(channel);
        }
    }
    
    @Override
    protected Channel getChannel() {
        return RabbitUtilities.getInstance().getConsumerChannel(settings);
    }
    
    @Override
    protected void releaseChannel(Channel channel) {
        RabbitUtilities.getInstance().releaseConsumerChannel(channel);
    }
    
    /**
     * Returns an error only when the headers hold a numeric statusCode that maps to an error
     * status; missing headers, a missing statusCode or a non-numeric value such as the string
     * "500" all mean success. For an error the body must be a JSON object, which becomes the
     * exception's detail, and a non-JSON body makes the JSONObject constructor throw.
     */
    private WrappedNodeException checkStatus(byte[] potentialError, AMQP.BasicProperties properties) {
        Map<String, Object> headers = properties.getHeaders();
        if (headers == null) {
            return null;
        }
        
        Object statusCode = headers.get("statusCode");
        if (statusCode == null || !(statusCode instanceof Number)) {
            return null;
        }
        
        // shortValue truncates, so values outside the short range wrap before the lookup, while
        // HTTP codes such as 500 pass unchanged.
        RESTAPIConstants.StatusCode code = RESTAPIConstants.StatusCode.fromHttpCode(((Number)statusCode).shortValue());
        if (code.isError()) {
            JSONObject errorObject = new JSONObject(new String(potentialError));
            return new WrappedNodeException(code, errorObject);
        } else {
            return null;
        }
    }
    
    /**
     * Queues are created only through this builder, whose build rejects a null or empty name
     * before calling the private constructor.
     */
    public static class ConsumerQueueBuilder extends AbstractQueueBuilder<ConsumerRabbitQueue> {
        public ConsumerQueueBuilder(QueueAbstractSettings settings) {
            super(settings);
        }
        
        public ConsumerRabbitQueue build() {
            ArgumentValidator.validateNotNullOrEmpty(this.name, "Cannot create a queue without a name specified.");
            return new ConsumerRabbitQueue(
                    this.settings,
                    this.name,
                    this.durable,
                    this.autoDestroy,
                    this.exclusive);
        }
    }
}
