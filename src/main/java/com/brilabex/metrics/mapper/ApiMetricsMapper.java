/*
 * Turns each API metric into a name/value row. The metric is cloned through the
 * MetricsStateManager singleton, converted to a primitive, and added as a two-field row to the
 * table set up by initialize. Metrics that clone or convert to null are skipped, and any exception
 * is logged at debug level so that one bad metric does not stop the rest.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Metric;
import com.brilabex.metrics.IMetric;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.reporter.PhoneHomeReporter;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

public class ApiMetricsMapper extends DefaultMetricMapper {

    @Override
    void initialize() {
        // Rows use the phone-home report shape of name/value pairs, not the BrilabexMetric shape
        // built by the base class.
        resultInfoTable = new InfoTable(PhoneHomeReporter.getReportDataShape());
    }

    @Override
    public void handle(MetricInfo metricInfo, Metric metric) {
        String metricName = metricInfo.getName();
        logger.debug("Handling API Metric: {}", metricName);

        try {
            IMetric clonedMetric = MetricsStateManager.getInstance().cloneMetric(metricName, metric);
            // A null from either cloneMetric or toPrimitive leaves the table unchanged for this
            // metric.
            IPrimitiveType converted = clonedMetric != null ? clonedMetric.toPrimitive() : null;
            if (converted != null) {
                ValueCollection metricRow = new ValueCollection(2);
                metricRow.put("name", new StringPrimitive(metricName));
                metricRow.put("value", new VariantPrimitive(converted));
                getResultInfoTable().addRow(metricRow);
            }
        } catch (Exception e) {
            logger.debug("Failed to collect metric: {}", metricInfo.getRegisteredName(), e);
        }
    }
}
