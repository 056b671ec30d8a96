package com.brilabex.queue;

/**
 * The routing type of an exchange (direct, fanout, ...).
 */
public interface IExchangeType {
}
