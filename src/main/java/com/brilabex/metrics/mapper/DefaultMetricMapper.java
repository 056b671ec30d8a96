/*
 * Converts Dropwizard metrics into rows of a result InfoTable, by default one BrilabexMetric row
 * per metric. The constructor calls initialize, which subclasses override to build a table of
 * another shape, so the table exists before the first handle call. handle then dispatches on the
 * metric's type to a counter, gauge or histogram/timer path. Histograms and timers share
 * addStatisticValue, which nests their count and snapshot statistics in a one-row
 * UtilizationStatistics table. Rows accumulate in the one table across calls and are read back
 * through getResultInfoTable.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import org.slf4j.Logger;

public class DefaultMetricMapper implements MetricMapper {
    /**
     * Static and package-private, so subclasses in this package that declare no logger of their
     * own log through this one.
     */
    static final Logger logger = LogUtilities.getInstance().getApplicationLogger(DefaultMetricMapper.class);
    /**
     * Package-private so that initialize overrides can replace it. It is set once by initialize
     * and never reset, so rows from every handle call pile up in it.
     */
    InfoTable resultInfoTable;

    public DefaultMetricMapper() {
        // Because initialize runs inside the base constructor, an override runs before the
        // subclass's own field initializers, and any field of the subclass is still unset at that
        // point.
        initialize();
    }

    void initialize(){
        try {
            resultInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
        } catch (Exception e) {
            // The failure is rethrown as BrilabexRuntimeException, so construction fails instead
            // of leaving a null table for handle to hit.
            logger.error(e.getMessage());
            throw new BrilabexRuntimeException("Error creating an infoTable to package metrics", e);
        }
    }

    @Override
    public void handle(MetricInfo metricInfo, Metric metric) {
        // The checks run in this order and only the first match applies. A metric of any other
        // type adds no row and is only logged.
        if(metric instanceof Counter) {
            getResultInfoTable().addRow(BrilabexMetric.create(metricInfo.getName(), metricInfo.getDescription(), ((Counter)metric).getCount()));
        } else if(metric instanceof Gauge) {
            addGaugeMetricValue((Gauge)metric, metricInfo);
        } else if(metric instanceof Histogram) {
            // A histogram and a timer both supply a count and a Snapshot, so they share one path.
            addStatisticValue(((Histogram)metric).getCount(), ((Histogram)metric).getSnapshot(), metricInfo);
        } else if(metric instanceof Timer) {
            addStatisticValue(((Timer)metric).getCount(), ((Timer)metric).getSnapshot(), metricInfo);
        } else {
            logger.debug("Found unhandled Metric type. {}", metric.getClass());
        }
    }

    /**
     * One row holding the gauge's current value: primitives as they are, numbers as NUMBER and
     * anything else as a variant. A null value or a failed conversion adds no row.
     */
    @SuppressWarnings("rawtypes")
    void addGaugeMetricValue(Gauge gauge, MetricInfo metricInfo) {
        try {
            Object value = gauge.getValue();
            if (value == null) {
                return;
            }
            if (value instanceof IPrimitiveType) {
                getResultInfoTable().addRow(BrilabexMetric.createPrimitive(metricInfo.getName(), metricInfo.getDescription(), (IPrimitiveType) value));
            } else if (value instanceof Number) {
                // For example, an Integer gauge value of 7 is stored as the double 7.0.
                getResultInfoTable().addRow(BrilabexMetric.create(metricInfo.getName(), metricInfo.getDescription(), ((Number) value).doubleValue()));
            } else {
                getResultInfoTable().addRow(BrilabexMetric.createPrimitive(metricInfo.getName(), metricInfo.getDescription(),
                        VariantPrimitive.convertFromObject(value, new SerializationOptions(new SerializationOption[0]))));
            }
        } catch (Exception e) {
            logger.debug("Failed to convert gauge value. Metric key: {}", metricInfo.getRegisteredName(), e);
        }
    }

    /**
     * Adds one row whose value is an InfoTablePrimitive wrapping a one-row UtilizationStatistics
     * table. Any failure is logged at debug level and adds nothing. FlattenMetricMapper overrides
     * this method to spread the same statistics over separate rows.
     */
    void addStatisticValue(long count, Snapshot snapshot, MetricInfo metricInfo) {
        try {
            InfoTablePrimitive info = createInfoTablePrimitive(count, snapshot, metricInfo.getName());
            getResultInfoTable().addRow(BrilabexMetric.create(metricInfo.getName(), metricInfo.getDescription(), info));
        } catch (Exception e) {
            logger.debug("Failed to convert metric value into InfoTable. Metric key: {}", metricInfo.getRegisteredName(), e);
        }
    }

    /**
     * Builds a single row with statisticName, count as LONG, and then the snapshot fields written
     * by updateStatistics.
     */
    private static InfoTablePrimitive createInfoTablePrimitive(long count, Snapshot snapshot, String metricName) throws Exception {
        InfoTable info = InfoTableInstanceFactory.createInfoTableFromDataShape("UtilizationStatistics");
        ValueCollection metric = new ValueCollection();
        metric.put("statisticName", new StringPrimitive(metricName));
        metric.put("count", BaseTypes.ConvertToPrimitive(count, BaseTypes.LONG));
        updateStatistics(snapshot, metric);
        info.addRow(metric);
        return new InfoTablePrimitive(info);
    }


    /**
     * Writes eleven fields from the snapshot, each converted to NUMBER. The 90th and 80th
     * percentiles come from getValue(0.9) and getValue(0.8), because Snapshot has no named getters
     * for them.
     */
    static void updateStatistics(Snapshot snapshot, ValueCollection metric) throws Exception {
        metric.put("minTime", BaseTypes.ConvertToPrimitive(snapshot.getMin(), BaseTypes.NUMBER));
        metric.put("maxTime", BaseTypes.ConvertToPrimitive(snapshot.getMax(), BaseTypes.NUMBER));
        metric.put("meanTime", BaseTypes.ConvertToPrimitive(snapshot.getMean(), BaseTypes.NUMBER));
        metric.put("stddev", BaseTypes.ConvertToPrimitive(snapshot.getStdDev(), BaseTypes.NUMBER));
        metric.put("_999", BaseTypes.ConvertToPrimitive(snapshot.get999thPercentile(), BaseTypes.NUMBER));
        metric.put("_99", BaseTypes.ConvertToPrimitive(snapshot.get99thPercentile(), BaseTypes.NUMBER));
        metric.put("_95", BaseTypes.ConvertToPrimitive(snapshot.get95thPercentile(), BaseTypes.NUMBER));
        metric.put("_90", BaseTypes.ConvertToPrimitive(snapshot.getValue(0.9), BaseTypes.NUMBER));
        metric.put("_80", BaseTypes.ConvertToPrimitive(snapshot.getValue(0.8), BaseTypes.NUMBER));
        metric.put("_75", BaseTypes.ConvertToPrimitive(snapshot.get75thPercentile(), BaseTypes.NUMBER));
        metric.put("_50", BaseTypes.ConvertToPrimitive(snapshot.getMedian(), BaseTypes.NUMBER));
    }

    @Override
    public InfoTable getResultInfoTable() {
        return resultInfoTable;
    }

}
