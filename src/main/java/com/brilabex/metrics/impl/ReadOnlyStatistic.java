/*
 * Wraps a stored Dropwizard Snapshot and its count as a statistic that can be read but not updated
 * or persisted. snapshot() builds a MetricSnapshotWrapper from the held snapshot and count,
 * passing longPassthrough and Number::doubleValue as the two converters. Both update methods and
 * both JSON methods throw UnsupportedOperationException.
 */
package com.brilabex.metrics.impl;

import com.codahale.metrics.Snapshot;
import com.brilabex.metrics.IStatisticSnapshot;
import com.brilabex.types.BaseTypes;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadOnlyStatistic<V extends Number> extends AbstractStatistic<V, Double> {
    private final Snapshot snapshot;
    private final long count;

    /**
     * Initializes data for a Read Only Statistic
     *
     * @param key      Key of metric
     * @param type     Type of data in table to use
     * @param snapshot UtilizationStatistics data for metric
     */
    public ReadOnlyStatistic(String key, BaseTypes type, Snapshot snapshot, long count) {
        // Passes NUMBER as the second base type, paired with the Double second type parameter this
        // class fixes.
        super(key, type, BaseTypes.NUMBER, false);
        this.snapshot = snapshot;
        this.count = count;
    }

    @Override
    public void update(V value) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public void update(V value, boolean persist) {
        throw new UnsupportedOperationException("metric is read-only");
    }

    @Override
    public IStatisticSnapshot<V, Double> snapshot() {
        // Each call builds a new wrapper over the same snapshot and count that were fixed at
        // construction.
        return new MetricSnapshotWrapper<V, Double>(
                this.snapshot,
                this.count,
                this::longPassthrough,
                Number::doubleValue
        );
    }

    @Override
    public boolean equals(Object that) {
        // Only the snapshots are compared, through Objects.equals. The count and key are ignored,
        // so statistics with equal snapshots but different counts are equal.
        if (that instanceof ReadOnlyStatistic) {
            return Objects.equals(this.snapshot, ((ReadOnlyStatistic) that).snapshot);
        }
        return false;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException("metric persistence is not supported");
    }

    @Override
    public Object getJSONSerializedValue() throws Exception {
        throw new UnsupportedOperationException("metric persistence is not supported");
    }
}
