/*
 * Exposes one entry of a map-valued gauge as its own gauge: each read takes the base gauge's
 * current map and returns the value under the fixed key, or null when that key has no entry.
 */
package com.brilabex.metrics;

import com.codahale.metrics.DerivativeGauge;
import com.codahale.metrics.Gauge;

import java.util.Map;

public class DerivativeGaugeMapValue<T> extends DerivativeGauge<Map<String,T>, T> {
    String key;

    public DerivativeGaugeMapValue(Gauge<Map<String,T>> baseGauge, String key) {
        super(baseGauge);
        this.key = key;
    }

    @Override
    protected T transform(Map<String, T> stringTMap) {
        return stringTMap.get(key);
    }
}
