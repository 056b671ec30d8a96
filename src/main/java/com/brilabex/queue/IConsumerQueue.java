package com.brilabex.queue;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * A queue whose messages are delivered to listeners. A listener receives either the
 * deserialized message or the error the message carried.
 *
 * @param <S> the queue service
 */
public interface IConsumerQueue<S extends IQueueService> extends IQueue<S> {

  <RT> void listen(Deserializer<RT> deserializer, BiConsumer<RT, Throwable> listener);

  /**
   * Listens for messages that are UTF-8 text.
   */
  default void listen(BiConsumer<String, Throwable> listener) {
    // Always decodes the bytes as UTF-8. The listener gets either the decoded string or the error.
    listen(content -> new String(content, StandardCharsets.UTF_8), listener);
  }

  /**
   * Delivers only the message with the given correlation id to the listener.
   */
  <RT> void correlatedListen(String correlationId, Deserializer<RT> deserializer, BiConsumer<RT, Throwable> listener);
}
