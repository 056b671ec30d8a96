/*
 * Adapts a histogram snapshot to the statistic snapshot interface. Long readings (count, min, max)
 * go through the value function, and double readings (mean, standard deviation, percentiles) go
 * through the quantile function. The count is passed in separately because it comes from the
 * histogram, not from the snapshot.
 */
package com.brilabex.metrics.impl;

import com.codahale.metrics.Snapshot;
import com.brilabex.metrics.IStatisticSnapshot;

import java.util.function.Function;

class MetricSnapshotWrapper<V, Q> implements IStatisticSnapshot<V, Q> {

    private final Snapshot snapshot;
    /**
     * Total number of updates the histogram has recorded, which can exceed the number of values
     * the snapshot holds.
     */
    private final long count;
    private final Function<Long, V> valueFunc;
    private Function<Double, Q> quantileFunc;

    MetricSnapshotWrapper(Snapshot originalSnapshot, long count, Function<Long, V> valueConverter, Function<Double, Q> quantileConverter) {
        this.snapshot = originalSnapshot;
        this.count = count;
        this.valueFunc = valueConverter;
        this.quantileFunc = quantileConverter;
    }

    @Override
    public V count() {
        return valueFunc.apply(count);
    }

    @Override
    public V min() {
        return valueFunc.apply(snapshot.getMin());
    }

    @Override
    public Q mean() {
        return quantileFunc.apply(snapshot.getMean());
    }

    @Override
    public V max() {
        return valueFunc.apply(snapshot.getMax());
    }

    @Override
    public Q percentile50() {
        // The median: getValue takes a quantile between 0 and 1, so 0.50 is the 50th percentile.
        return quantileFunc.apply(snapshot.getValue(0.50));
    }

    @Override
    public Q percentile75() {
        return quantileFunc.apply(snapshot.get75thPercentile());
    }

    @Override
    public Q percentile80() {
        return quantileFunc.apply(snapshot.getValue(0.80));
    }

    @Override
    public Q percentile90() {
        return quantileFunc.apply(snapshot.getValue(0.90));
    }

    @Override
    public Q percentile95() {
        return quantileFunc.apply(snapshot.get95thPercentile());
    }

    @Override
    public Q percentile99() {
        return quantileFunc.apply(snapshot.get99thPercentile());
    }

    @Override
    public Q percentile99_9() {
        // get999thPercentile is the 0.999 quantile.
        return quantileFunc.apply(snapshot.get999thPercentile());
    }

    @Override
    public Q stddev() {
        return quantileFunc.apply(snapshot.getStdDev());
    }
}
