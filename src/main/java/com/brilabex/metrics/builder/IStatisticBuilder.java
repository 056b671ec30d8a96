package com.brilabex.metrics.builder;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metrics.IStatistic;

/**
 * The {@link IStatisticBuilder} allows a developer to track statistical information about a list of metric values.
 *
 * @param <V> The type of the tracked values.
 * @param <Q> A quantile class. This must be a floating point number and is currently fixed at Double
 */
@BrilabexExtensionApiClass(since = { 8, 1, 1 })
public interface IStatisticBuilder<V, Q> {

    /**
     * Adds a metric to the registry to read and track statistical information about it using uniform sampling.
     *
     * @param name The name of the statistic.
     * @return the statistic
     */
    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IStatistic<V, Q> uniform(String name);

    /**
     * Adds a metric to the registry to read and track statistical information about it using exponential decay.
     *
     * @param name The name of the statistic.
     * @return the statistic
     */
    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IStatistic<V, Q> expDecay(String name);

    /**
     * Adds a metric to the registry to read and track statistical information about its last n values.
     *
     * @param name The name of the statistic.
     * @param n The number of values to include
     * @return the statistic
     */
    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IStatistic<V, Q> lastN(String name, int n);

}
