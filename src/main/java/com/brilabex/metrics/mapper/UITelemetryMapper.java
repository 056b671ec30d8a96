/*
 * Turns UI telemetry metrics into rows of a table built from the UtilizationStatistics data shape,
 * each row named by the metric's registered name minus the UI telemetry prefix. Counters give a
 * row with the name and count only. Histograms and timers go to the parent's handling, and this
 * class's addStatisticValue adds a row with the count plus snapshot statistics. Other metric
 * types, and any metric whose conversion throws, are logged at debug level and skipped, so one bad
 * metric does not stop the rest.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Maps the UI telemetry statistics ("twx.stats.ui.*") to one UtilizationStatistics row per
 * statistic, named without that prefix. Counters give a row with only the count; other metric
 * types are skipped.
 */
public class UITelemetryMapper extends DefaultMetricMapper {
    /**
     * MetricRegistry.name joins the parts with dots; the trailing dot added here means stripping
     * the prefix leaves no leading dot.
     */
    private static final String UI_TELEMETRY_PREFIX = MetricRegistry.name("twx.stats",
            MetricInfo.MetricConstants.UTILIZATION_STATISTICS_UI_TELEMETRY_PREFIX) + ".";

    @Override
    void initialize() {
        try {
            resultInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("UtilizationStatistics");
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Rethrown after logging, so the failure to create the table reaches the caller.
            throw new BrilabexRuntimeException("Error creating an infoTable to package UI telemetry", e);
        }
    }

    @Override
    public void handle(MetricInfo metricInfo, Metric metric) {
        try {
            if (metric instanceof Counter) {
                ValueCollection row = createRow(metricInfo, ((Counter) metric).getCount());
                getResultInfoTable().addRow(row);
            } else if (metric instanceof Histogram || metric instanceof Timer) {
                super.handle(metricInfo, metric);
            } else {
                logger.debug("Found unhandled UI telemetry metric type. {}", metric.getClass());
            }
        } catch (Exception e) {
            logger.debug("Failed to convert UI telemetry metric. Metric key: {}", metricInfo.getRegisteredName(), e);
        }
    }

    @Override
    void addStatisticValue(long count, Snapshot snapshot, MetricInfo metricInfo) {
        try {
            ValueCollection row = createRow(metricInfo, count);
            // updateStatistics fills the snapshot figures into the row before it is added.
            updateStatistics(snapshot, row);
            getResultInfoTable().addRow(row);
        } catch (Exception e) {
            logger.debug("Failed to convert UI telemetry metric. Metric key: {}", metricInfo.getRegisteredName(), e);
        }
    }

    private static ValueCollection createRow(MetricInfo metricInfo, long count) throws Exception {
        String name = metricInfo.getRegisteredName();
        // Names without the prefix are kept whole; with it, twx.stats.<UI prefix>.clicks becomes
        // clicks.
        if (name.startsWith(UI_TELEMETRY_PREFIX)) {
            name = name.substring(UI_TELEMETRY_PREFIX.length());
        }
        ValueCollection row = new ValueCollection();
        row.put("statisticName", new StringPrimitive(name));
        row.put("count", BaseTypes.ConvertToPrimitive(count, BaseTypes.LONG));
        return row;
    }
}
