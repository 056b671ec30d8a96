/*
 * Keeps the base mapper's handling of counters and gauges but replaces the nested statistic table
 * for histograms and timers with one top-level row per statistic. Each row is named after the
 * metric, an underscore and the statistic's suffix, and shares the metric's description, so one
 * histogram or timer yields twelve rows.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Snapshot;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

public class FlattenMetricMapper extends DefaultMetricMapper {
    public FlattenMetricMapper() {
        super();
    }

    /* (non-Javadoc)
     * @see com.brilabex.metrics.mapper.DefaultMetricMapper#addStatisticValue(long, com.codahale.metrics.Snapshot, com.brilabex.metrics.MetricInfo)
     */
    @Override
    void  addStatisticValue(long count, Snapshot snapshot, MetricInfo metricInfo) {
        try {
            // For a metric named requestTime the rows are requestTime_count, requestTime_minTime
            // and so on through requestTime_50. The joining underscore turns the bare suffix "999"
            // into requestTime_999.
            addResultRow(metricInfo, "count", BaseTypes.ConvertToPrimitive(count, BaseTypes.LONG));
            addResultRow(metricInfo, "minTime", BaseTypes.ConvertToPrimitive(snapshot.getMin(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "maxTime", BaseTypes.ConvertToPrimitive(snapshot.getMax(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "meanTime", BaseTypes.ConvertToPrimitive(snapshot.getMean(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "stddev", BaseTypes.ConvertToPrimitive(snapshot.getStdDev(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "999", BaseTypes.ConvertToPrimitive(snapshot.get999thPercentile(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "99", BaseTypes.ConvertToPrimitive(snapshot.get99thPercentile(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "95", BaseTypes.ConvertToPrimitive(snapshot.get95thPercentile(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "90", BaseTypes.ConvertToPrimitive(snapshot.getValue(0.9), BaseTypes.NUMBER));
            addResultRow(metricInfo, "80", BaseTypes.ConvertToPrimitive(snapshot.getValue(0.8), BaseTypes.NUMBER));
            addResultRow(metricInfo, "75", BaseTypes.ConvertToPrimitive(snapshot.get75thPercentile(), BaseTypes.NUMBER));
            addResultRow(metricInfo, "50", BaseTypes.ConvertToPrimitive(snapshot.getMedian(), BaseTypes.NUMBER));
        } catch (Exception e) {
            logger.debug("Failed to convert metric value into InfoTable. Metric key: {}", metricInfo.getRegisteredName(), e);
        }
    }

    /**
     * Rows are built through createPrimitive, so each keeps its own primitive: LONG for the count
     * and NUMBER for the rest.
     */
    private void addResultRow(MetricInfo metricInfo, String postfix, IPrimitiveType value) {
        getResultInfoTable().addRow(BrilabexMetric.createPrimitive(metricInfo.getName() + "_" + postfix, metricInfo.getDescription(), value));

    }

}
