package com.brilabex.metrics.mapper;

import com.codahale.metrics.Snapshot;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.metrics.MetricInfo;

/**
 * Maps the value stream query metrics (see ThingManager) to one BrilabexMetric row each. Their
 * histograms (the "average" execution time and row count) are reported by their median, as their
 * descriptions say, so the rows line up with the subsystem's other single-value rows.
 */
public class ValueStreamProcessingSubsystemMetricMapper extends DefaultMetricMapper {

    @Override
    void addStatisticValue(long count, Snapshot snapshot, MetricInfo metricInfo) {
        // The count argument is ignored. There is no try block, so a failure here propagates out
        // of handle.
        getResultInfoTable().addRow(BrilabexMetric.create(metricInfo.getName(), metricInfo.getDescription(), snapshot.getMedian()));
    }
}
