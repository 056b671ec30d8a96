package com.brilabex.metrics.mapper;

import com.codahale.metrics.Metric;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.types.InfoTable;

/**
 * Collects metrics into a result table: handle is called once per metric, then the table is read.
 */
public interface MetricMapper {
    /**
     * Called once per metric. DefaultMetricMapper adds at most one row per call.
     */
    void handle(MetricInfo metricInfo, Metric metric);

    InfoTable getResultInfoTable();
}
