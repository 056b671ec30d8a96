/*
 * A gauge whose map comes from a caller-supplied Command and is cached by the Dropwizard
 * CachedGauge base for a fixed time, one minute unless another timeout is given. Command.execute
 * runs again only after the cached map expires.
 */
package com.brilabex.metrics;

import com.codahale.metrics.CachedGauge;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CachedGaugeMap<T> extends CachedGauge<Map<String, T>> {

    Command<T> command;
    private static long TIMEOUT = 1;
    private static TimeUnit TIMEOUT_UNIT = TimeUnit.MINUTES;

    public CachedGaugeMap(Command<T> command) {
        this(command, TIMEOUT, TIMEOUT_UNIT);
    }

    public CachedGaugeMap(Command<T> command, long timeout, TimeUnit timeoutUnit) {
        super(timeout, timeoutUnit);
        this.command = command;
    }

    @Override
    protected Map<String, T> loadValue() {
        return this.command.execute();
    }

    public interface Command<T> {
        Map<String, T> execute();
    }
}
