/*
 * Keeps one lazily opened RabbitMQ connection per settings object and role, and hands out channels
 * from ThreadResourcePool instances registered per connection. getChannel first obtains or creates
 * the connection through connectToServer, then takes a channel from the pool stored under that
 * connection's generated id; the release methods find the pool the same way, through the channel's
 * connection. Shutdown listeners drop dead channels from their pools, and consumer teardown
 * listeners receive a replacement channel after an unexpected channel close. All state lives in
 * the single shared instance.
 */
package com.brilabex.queue.rabbit;

import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.pools.reservation.ThreadResourcePool;
import com.brilabex.queue.QueueAbstractSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;

public final class RabbitUtilities {
  /**
   * Connections are cached per settings key, so QueueAbstractSettings equality decides whether
   * callers share one; the two roles never share a connection.
   */
  private final Map<QueueAbstractSettings, Connection> publishConnections = new ConcurrentHashMap<>();
  private final Map<QueueAbstractSettings, Connection> consumerConnections = new ConcurrentHashMap<>();
  /**
   * Pools are keyed by the UUID string set as the connection id rather than by settings, so any
   * channel leads back to its pool via getConnection().getId().
   */
  private final Map<String, ThreadResourcePool<Channel>> publishChannels = new ConcurrentHashMap<>();
  private final Map<String, ThreadResourcePool<Channel>> consumerChannels = new ConcurrentHashMap<>();
  private final Set<Consumer<Channel>> consumerTeardownListeners = ConcurrentHashMap.newKeySet();

  /**
   * Retry window for opening a connection: 1000 * 60 * 7 = 420,000 ms, seven minutes.
   */
  private static final long CONNECTION_TIMEOUT = 1000 * 60 * 7;
  private static final byte PUBLISHING_CHANNEL_POOL_SIZE = 5;
  private static final byte CONSUMER_CHANNEL_POOL_SIZE = 1;
  private static final RabbitUtilities INSTANCE = new RabbitUtilities();
  private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(RabbitUtilities.class);

  private RabbitUtilities() {
    // private to disallow instantiation
  }

  public static RabbitUtilities getInstance() {
    return INSTANCE;
  }

  public Channel getPublishChannel(final QueueAbstractSettings settings) {
    return getChannel(settings, ConnectionType.PUBLISHER);
  }

  public Channel getConsumerChannel(final QueueAbstractSettings settings) {
    return getChannel(settings, ConnectionType.CONSUMER);
  }

  /**
   * The pool of the channel's connection must still be registered; closeConnections removes it for
   * the settings it closes.
   */
  public void releasePublishChannel(final Channel channel) {
    Connection conn = channel.getConnection();
    publishChannels.get(conn.getId())
        .release(channel);
  }

  public void releaseConsumerChannel(final Channel channel) {
    Connection conn = channel.getConnection();
    consumerChannels.get(conn.getId())
        .release(channel);
  }

  public void registerConsumerTeardownListener(final Consumer<Channel> listener) {
    ArgumentValidator.validateNotNull(listener,"Consumer teardown listener cannot be null.");
    consumerTeardownListeners.add(listener);
  }

  public void unregisterConsumerTeardownListener(final Consumer<Channel> listener) {
    consumerTeardownListeners.remove(listener);
  }

  /**
   * Handles both connection and channel shutdowns of publisher resources; only shutdowns not
   * started by the application are logged as errors.
   */
  private void handlePublisherShutdown(final ShutdownSignalException cause) {
    if(!cause.isInitiatedByApplication()) {
      LOG.error("Unexpected shutdown signal received from publisher channel: " + cause.getMessage(), cause);
      LogUtilities.logExceptionDetails(this.getClass(), cause);
    }

    // A soft error means one channel closed, so only that channel leaves its pool; a hard error
    // means the connection itself went down, the reference is the Connection, and its whole pool
    // is torn down.
    if(!cause.isHardError()) { // If channel issue
      Channel deadChannel = (Channel) cause.getReference();
      Connection conn = deadChannel.getConnection();
      publishChannels.get(conn.getId())
          .destroy(deadChannel);
    } else { // Connection issue
      Connection conn = (Connection) cause.getReference();
      publishChannels.get(conn.getId()).teardown();
    }
  }

  /**
   * Same split as the publisher handler, except that a hard error on a consumer connection leaves
   * its pool untouched.
   */
  private void handleConsumerShutdown(final ShutdownSignalException cause) {
    if(!cause.isInitiatedByApplication()) {
      LOG.error("Unexpected shutdown signal received from consumer channel: " + cause.getMessage(), cause);
      LogUtilities.logExceptionDetails(this.getClass(), cause);
    }

    if(!cause.isHardError()) { // Channel issue
      Channel deadChannel = (Channel) cause.getReference();
      Connection conn = deadChannel.getConnection();
      consumerChannels.get(conn.getId())
          .destroy(deadChannel);

      // Alert consumers that channel has changed
      if(!cause.isInitiatedByApplication() && !consumerTeardownListeners.isEmpty()) {
        // Only for an unexpected channel close with listeners registered: one channel is taken
        // from the pool, passed to every listener in turn, then returned, so all listeners see the
        // same replacement.
        Channel newChannel = consumerChannels.get(conn.getId()).acquire();
        for(Consumer<Channel> listener : consumerTeardownListeners) {
          listener.accept(newChannel);
        }
        consumerChannels.get(conn.getId()).release(newChannel);
      }
    }
  }

  private Channel getChannel(final QueueAbstractSettings settings, final ConnectionType type) {
    Connection conn = connectToServer(settings, type);
    Map<String, ThreadResourcePool<Channel>> channelMap = getChannelMap(type);
    ThreadResourcePool<Channel> pool = channelMap.get(conn.getId());
    return pool.acquire();
  }

  private Map<String, ThreadResourcePool<Channel>> getChannelMap(final ConnectionType type) {
    switch(type) {
      case PUBLISHER:
        return publishChannels;
      case CONSUMER:
        return consumerChannels;
      default:
        throw new RuntimeException("Unknown connection type for channels");
    }
  }

  private Connection connectToServer(final QueueAbstractSettings settings, ConnectionType type) {
    Map<QueueAbstractSettings, Connection> container = getConnectionMap(type);
    // computeIfAbsent makes each settings and role pair connect once; while the retry loop runs,
    // other threads asking for the same key wait, and if the lambda throws, nothing is stored and
    // the next call starts over.
    return container.computeIfAbsent(settings, queueSettings -> {
      ConnectionFactory factory = new ConnectionFactory();
      factory.setHost(settings.getQueueHostName());
      factory.setPort(settings.getQueueHostPort());
      factory.setUsername(settings.getQueueHostUsername());
      factory.setPassword(settings.getQueueHostPassword());
      factory.setVirtualHost(settings.getQueueVHostName());
      // With automatic recovery the factory returns an AutorecoveringConnection, which the cast
      // used to add the recovery listener relies on.
      factory.setAutomaticRecoveryEnabled(true);

      Exception lastTimeout = null;
      long expectedtime = System.currentTimeMillis() + CONNECTION_TIMEOUT;
      LOG.info("Attempting to establish RabbitMQ connection.");

      // Each failed attempt is followed by a 5 s wait, so a host that refuses at once gets roughly
      // 420 / 5 = 84 attempts before the window closes.
      while (System.currentTimeMillis() < expectedtime) {
        try {
          Connection conn = factory.newConnection();
          // The random id ties the connection to its channel pools; both pool maps and the release
          // methods look it up by this string.
          UUID connectionId = UUID.randomUUID();
          conn.setId(connectionId.toString());

          if(type == ConnectionType.CONSUMER) {
            conn.addShutdownListener(this::handleConsumerShutdown);
          } else {
            conn.addShutdownListener(this::handlePublisherShutdown);
          }

          ((AutorecoveringConnection) conn).addRecoveryListener(new RecoveryListener() {
            @Override
            public void handleRecoveryStarted(final Recoverable recoverable) {
              // Nothing to do here
            }

            @Override
            public void handleRecovery(final Recoverable recoverable) {
              LOG.warn("Queue connection {} has been recovered.", settings.getQueueHostName());
              Connection newConn = (Connection) recoverable;
              newConn.setId(connectionId.toString());
              container.put(queueSettings, newConn);
            }
          });

          // A publisher pool and a consumer pool are registered for every new connection,
          // whichever role opened it; each channel a pool creates gets the shutdown handler of
          // that pool's role and is closed when the pool disposes of it.
          publishChannels.put(
              conn.getId(),
              new ThreadResourcePool<>(
                  PUBLISHING_CHANNEL_POOL_SIZE,
                  () -> {
                    Channel newChannel = conn.createChannel();
                    newChannel.addShutdownListener(this::handlePublisherShutdown);
                    return newChannel;
                  },
                  (channel) -> channel.close()
              )
          );

          consumerChannels.put(
              conn.getId(),
              new ThreadResourcePool<>(
                  CONSUMER_CHANNEL_POOL_SIZE,
                  () -> {
                    Channel newChannel = conn.createChannel();
                    newChannel.addShutdownListener(this::handleConsumerShutdown);
                    return newChannel;
                  },
                  (channel) -> channel.close()
              )
          );

          LOG.info("Connection to RabbitMQ host {} established.", settings.getQueueHostName());
          LOG.debug("RabbitMQ URL: {}, ID: {}", conn.toString(), connectionId.toString());
          return conn;
        } catch (Exception e) {
          try {
            // The failure is recorded only after the wait; an interrupt during the sleep ends the
            // loop with a RuntimeException wrapping the connection failure, not the interrupt.
            TimeUnit.SECONDS.sleep(5);
            LOG.info("Could not connect to RabbitMQ, Retry");
            lastTimeout = e;
          } catch (InterruptedException ee) {
            throw new RuntimeException(e);
          }
        }
      }

      // Reached once the window runs out; the last connection failure is logged before the timeout
      // exception leaves computeIfAbsent.
      LogUtilities.logExceptionDetails(this.getClass(), lastTimeout);
      throw new UncheckedTimeoutException("Could not connect to RabbitMQ: Connection timed out.");
    });
  }

  private Map<QueueAbstractSettings, Connection> getConnectionMap(final ConnectionType type) {
    switch(type) {
      case PUBLISHER:
        return publishConnections;
      case CONSUMER:
        return consumerConnections;
    }
    throw new RuntimeException("Unknown connection type for connections");
  }

  /**
   * Publisher then consumer connections are closed; an IOException from either is kept, the
   * consumer's replacing the publisher's, and rethrown unchecked after both calls.
   */
  public void closeConnections(final QueueAbstractSettings settings) {
    AtomicReference<IOException> exception = new AtomicReference<>();
    closeConnection(settings, publishConnections, publishChannels, exception);
    closeConnection(settings, consumerConnections, consumerChannels, exception);
    if(exception.get() != null) {
      throw new UncheckedIOException(exception.get());
    }
  }

  private void closeConnection(final QueueAbstractSettings settings,
                               final Map<QueueAbstractSettings, Connection> container,
                               final Map<String, ThreadResourcePool<Channel>> channelPool,
                               final AtomicReference<IOException> exception) {
    // The remapping function returns null on each path, so the cached entry for these settings is
    // removed even when the connection was already closed or closing it failed.
    container.compute(settings, (settings1, conn) -> {
      try {
        // The pool is torn down and unregistered before the connection closes, and only for a
        // connection still open; a closed one leaves its pool entry in the map.
        if(conn != null && conn.isOpen()) {
          channelPool.get(conn.getId())
              .teardown();
          channelPool.remove(conn.getId());
          conn.close();
        }
        return null;
      } catch (IOException e) {
        exception.set(e);
        return null;
      }
    });
  }

  public PublisherRabbitQueue.PublishQueueBuilder buildPublisherQueue(QueueAbstractSettings settings) {
    return new PublisherRabbitQueue.PublishQueueBuilder(settings);
  }

  public ConsumerRabbitQueue.ConsumerQueueBuilder buildConsumerQueue(final QueueAbstractSettings settings) {
    return new ConsumerRabbitQueue.ConsumerQueueBuilder(settings);
  }

  private enum ConnectionType {
    PUBLISHER,
    CONSUMER;
  }
}
