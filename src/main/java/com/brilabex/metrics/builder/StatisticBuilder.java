/*
 * Builds named statistics through the MetricFactory singleton. Each call passes the value type and
 * quantile type, and picks the sampling kind: uniform, exponential decay, or the last n values.
 * Because the constructor is package-private, instances are created inside the builder package,
 * for example by the long builder.
 */
package com.brilabex.metrics.builder;

import com.brilabex.metrics.IStatistic;
import com.brilabex.metrics.StatisticType;
import com.brilabex.metrics.impl.MetricFactory;
import com.brilabex.types.BaseTypes;

public class StatisticBuilder<V extends Number> implements IStatisticBuilder<V, Double> {

    private BaseTypes constraint;
    private BaseTypes quantileType;

    StatisticBuilder(BaseTypes constraint, BaseTypes quantileType) {
        this.constraint = constraint;
        this.quantileType = quantileType;
    }

    @Override
    public IStatistic<V, Double> uniform(String name) {
        return MetricFactory.getInstance().getStatistic(name, constraint, quantileType, StatisticType.Uniform);
    }

    @Override
    public IStatistic<V, Double> expDecay(String name) {
        return MetricFactory.getInstance().getStatistic(name, constraint, quantileType, StatisticType.ExponentialDecay);
    }

    @Override
    public IStatistic<V, Double> lastN(String name, int n) {
        // lastN is the only variant that takes a size, and n goes to the factory without being
        // checked here.
        return MetricFactory.getInstance().getStatistic(name, constraint, quantileType, StatisticType.LastN, n);
    }
}
