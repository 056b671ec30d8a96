/*
 * Statistic backed by a registry histogram whose reservoir depends on the statistic type. Updates
 * record the value as a long and persist if asked. snapshot() wraps the histogram's current
 * snapshot and count with converters that map long readings to V and keep doubles unchanged.
 * toJSON adds the settings that describe the statistic, and getJSONSerializedValue serializes the
 * raw sampled values.
 */
package com.brilabex.metrics.impl;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.SlidingWindowReservoir;
import com.codahale.metrics.UniformReservoir;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metrics.IStatisticSnapshot;
import com.brilabex.metrics.StatisticType;
import com.brilabex.types.BaseTypes;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

public class MetricStatisticWrapper<V extends Number> extends AbstractStatistic<V, Double> {

    /**
     * Built per instance because longPassthrough reads this instance's type.
     */
    private final Function<Long, V> V_PASSTHROUGH = this::longPassthrough;
    private final Function<Double, Double> Q_PASSTHROUGH = Number::doubleValue;

    private final StatisticType statisticType;
    private final int n;

    private Histogram metric;

    public MetricStatisticWrapper(String key, BaseTypes constraint, BaseTypes quantileType, StatisticType type) {
        super(key, constraint, quantileType, true);

        this.statisticType = type;
        // Default window size, used only when the type is LastN.
        this.n = 100;

        composeMetric(key, type);
    }

    public MetricStatisticWrapper(String key, BaseTypes constraint, BaseTypes quantileType, StatisticType type, int n) {
        super(key, constraint, quantileType, true);

        this.statisticType = type;
        this.n = n;

        // Accepts 0 through 500; e.g. 501 or -1 throws before any histogram is registered.
        if (n > 500) {
            throw new IllegalArgumentException("N cannot be greater than 500");
        } else if (n < 0) {
            throw new IllegalArgumentException("N must be greater than or equal to 0");
        }

        composeMetric(key, type);
    }

    private void composeMetric(String key, StatisticType type) {
        switch (type) {
            case ExponentialDecay:
                // histogram(key) returns the histogram already stored under the key, or creates
                // one with the registry's default exponentially decaying reservoir.
                this.metric = getRegistry().histogram(key);
                break;
            case Uniform:
                try {
                    // register throws IllegalArgumentException when the key is taken. The fallback
                    // then reuses the existing histogram, whatever reservoir it was built with.
                    this.metric = getRegistry().register(key, new Histogram(new UniformReservoir()));
                } catch (IllegalArgumentException e) {
                    this.metric = getRegistry().histogram(key);
                }
                break;
            case LastN:
                try {
                    this.metric = getRegistry().register(key, new Histogram(new SlidingWindowReservoir(n)));
                } catch (IllegalArgumentException e) {
                    this.metric = getRegistry().histogram(key);
                }
                break;
            default:
                throw new NotImplementedException("Unknown statistic type");
        }
    }

    @Override
    public void update(V value) {
        update(value, true);
    }

    @Override
    public void update(V value, boolean persist) {
        // longValue truncates, e.g. 3.7 records 3.
        this.metric.update(value.longValue());
        if (persist) {
            persistMetric();
        }
    }

    @Override
    public IStatisticSnapshot<V, Double> snapshot() {
        return new MetricSnapshotWrapper<>(metric.getSnapshot(), metric.getCount(), V_PASSTHROUGH, Q_PASSTHROUGH);
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof MetricStatisticWrapper)) {
            return false;
        } else {
            return Objects.equals(metric, ((MetricStatisticWrapper<?>) that).metric);
        }
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject json = super.toJSON();
        json.put("quantileType", quantileType().name());
        json.put("statisticType", statisticType.name());
        // n is written only for LastN, the one type it affects.
        if (StatisticType.LastN.equals(statisticType)) {
            json.put("n", n);
        }

        return json;
    }

    @Override
    public Object getJSONSerializedValue() throws Exception {
        SerializationOptions options = new SerializationOptions(new SerializationOption[]{});
        // Boxes the snapshot's sampled long values into a list and serializes them as a table,
        // with an empty set of serialization options.
        return toValueInfoTablePrimitive(Arrays.asList(ArrayUtils.toObject(metric.getSnapshot().getValues()))).toJSON(options);
    }
}
