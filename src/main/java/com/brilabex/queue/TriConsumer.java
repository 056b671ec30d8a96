package com.brilabex.queue;

/**
 * An operation on three arguments that returns nothing.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
  /**
   * Unlike BiConsumer, this offers no andThen composition.
   */
  void accept(A first, B second, C third);
}
