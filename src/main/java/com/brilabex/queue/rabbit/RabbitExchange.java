/*
 * Holds an immutable exchange definition for the RabbitMQ queue service: a name, a
 * RabbitExchangeType and three flags read through the IExchange getters. The constructor is
 * private, so instances come only from the shared BLANK constant or from the nested builder, whose
 * chained setters collect values that build() copies into a new exchange.
 */
package com.brilabex.queue.rabbit;

import com.brilabex.queue.IExchange;
import com.brilabex.queue.RabbitMQService;

public final class RabbitExchange implements IExchange<RabbitMQService> {

  private final String name;
  private final RabbitExchangeType type;
  private final boolean durable;
  private final boolean exclusive;
  private final boolean autoDestroy;

  /**
   * Shared preset with an empty name, Direct type, neither durable nor exclusive, and
   * destroy-on-close set; durable and autoDestroy are the opposite of the builder defaults.
   */
  public static final RabbitExchange BLANK =
      new RabbitExchange("", RabbitExchangeType.Direct, false, false, true);

  private RabbitExchange(String name, RabbitExchangeType type, boolean durable, boolean exclusive, boolean autoDestroy) {
    this.name = name;
    this.type = type;
    this.durable = durable;
    this.exclusive = exclusive;
    this.autoDestroy = autoDestroy;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public RabbitExchangeType getExchangeType() {
    return type;
  }

  @Override
  public boolean isDurable() {
    return durable;
  }

  @Override
  public boolean isExclusive() {
    return exclusive;
  }

  @Override
  public boolean isDestroyOnClose() {
    return autoDestroy;
  }

  /**
   * Starts as Direct, durable, non-exclusive and kept on close; the name is stored unchecked, and
   * each build() call gives a separate exchange from the current values.
   */
  public static class RabbitExchangeBuilder {
    private String name;
    private RabbitExchangeType type = RabbitExchangeType.Direct;
    private boolean durable = true;
    private boolean exclusive = false;
    private boolean autoDestroy = false;

    public RabbitExchangeBuilder(final String name) {
      this.name = name;
    }

    public RabbitExchangeBuilder type(final RabbitExchangeType type) {
      this.type = type;
      return this;
    }

    public RabbitExchangeBuilder durable(final boolean enabled) {
      this.durable = enabled;
      return this;
    }

    public RabbitExchangeBuilder exclusive(final boolean enabled) {
      this.exclusive = enabled;
      return this;
    }

    public RabbitExchangeBuilder destroyOnClose(final boolean enabled) {
      this.autoDestroy = enabled;
      return this;
    }

    public RabbitExchange build() {
      return new RabbitExchange(this.name, this.type, this.durable, this.exclusive, this.autoDestroy);
    }
  }
}
