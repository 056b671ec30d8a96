/*
 * Read-only summary of a statistic at one moment. count, min and max share the input type V, while
 * mean, standard deviation and the percentiles from the 50th to the 99.9th share type Q, so the
 * two can differ, for example whole-number inputs with fractional averages.
 */
package com.brilabex.metrics;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {8, 3})
public interface IStatisticSnapshot<V, Q> {
    public V count();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public V min();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q mean();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public V max();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q stddev();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q percentile50();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q percentile75();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q percentile80();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q percentile90();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q percentile95();

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q percentile99();

    // The underscore stands for the decimal point: this is the 99.9th percentile.
    @BrilabexExtensionApiMethod(since = {8, 3})
    public Q percentile99_9();
}
