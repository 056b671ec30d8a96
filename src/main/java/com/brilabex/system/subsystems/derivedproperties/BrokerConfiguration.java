/*
 * Immutable, serializable pair of a queue name and an exchange name, handed to the broker when
 * sending messages or starting consumers.
 */
package com.brilabex.system.subsystems.derivedproperties;

import java.io.Serializable;

/**
 * Broker exchange and queue configuration
 */
public class BrokerConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
    private final String queue;
    private final String exchange;

    public BrokerConfiguration(String queue, String exchange) {
        this.queue = queue;
        this.exchange = exchange;
    }

    public String getQueue() {
        return queue;
    }

    public String getExchange(){
        return exchange;
    }
}
