/*
 * Maps each exchange kind used here onto the RabbitMQ client's BuiltinExchangeType, so the
 * matching client constant can be read through getType().
 */
package com.brilabex.queue.rabbit;

import com.rabbitmq.client.BuiltinExchangeType;
import com.brilabex.queue.IExchangeType;

public enum RabbitExchangeType implements IExchangeType {
  Direct(BuiltinExchangeType.DIRECT),
  Fanout(BuiltinExchangeType.FANOUT),
  Headers(BuiltinExchangeType.HEADERS),
  Topic(BuiltinExchangeType.TOPIC);

  private BuiltinExchangeType type;

  RabbitExchangeType(BuiltinExchangeType type) {
    this.type = type;
  }

  public BuiltinExchangeType getType() {
    return type;
  }
}
