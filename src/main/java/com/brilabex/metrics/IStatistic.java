/*
 * Statistic metric contract: values of type V are fed in through update, and snapshot returns
 * summary figures whose averages and percentiles are of type Q, the type that quantileType
 * reports. The string constants and DEFAULT_N are exposed for implementations to use.
 */
package com.brilabex.metrics;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;

@BrilabexExtensionApiClass(since = {8, 1, 1})
public interface IStatistic<V, Q> extends IMetric {
    public static final String QUANTILE_TYPE = "quantileType";
    public static final String STATISTIC_TYPE = "statisticType";
    public static final String N = "n";
    public static final int DEFAULT_N = 100;

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    void update(V val);

    @BrilabexExtensionApiMethod(since = {8, 3})
    void update(V val, boolean writeToDB);


    @BrilabexExtensionApiMethod(since = {8, 3})
    public IStatisticSnapshot<V, Q> snapshot();

    public BaseTypes quantileType();
}
