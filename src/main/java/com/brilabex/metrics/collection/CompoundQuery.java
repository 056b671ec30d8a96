package com.brilabex.metrics.collection;

import com.brilabex.metrics.mapper.DefaultMetricMapper;
import com.brilabex.metrics.mapper.MetricMapper;

/**
 * This class represents each individual metric prefix in the {@link MetricCollector#getMetrics(java.util.List)} method.
 */
public class CompoundQuery {
    /**
     * Matched with startsWith against full registered metric names, so "a.b" also matches "a.bc".
     */
    private String prefix;
    private MetricMapper metricMapper;
    /**
     * Initializer for the CompoundQuery object.
     * @param prefix - the prefix of the metric
     * @param metricMapper - the mapper to use when converting the metric info to an InfoTable
     */
    public CompoundQuery(String prefix, MetricMapper metricMapper) {
        this.prefix = prefix;
        this.metricMapper = metricMapper;
    }

    /**
     * Initializer for the CompoundQuery object. This constructor instantiates a default {@link MetricMapper} for use.
     * @param prefix - the prefix of the metric
     */
    public CompoundQuery(String prefix) {
        this.prefix = prefix;
        // Each query gets its own mapper, so the results for different prefixes never mix.
        this.metricMapper = new DefaultMetricMapper();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public MetricMapper getMetricMapper() {
        return metricMapper;
    }

    public void setMetricMapper(MetricMapper metricMapper) {
        this.metricMapper = metricMapper;
    }
}
