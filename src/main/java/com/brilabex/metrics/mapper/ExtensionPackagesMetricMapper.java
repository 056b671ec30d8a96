/*
 * Copies extension package rows straight into an ExtensionPackage-shaped table. Each metric is
 * taken as a gauge whose value is an InfoTable, and all of that table's rows are appended.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.types.InfoTable;

public class ExtensionPackagesMetricMapper extends DefaultMetricMapper {

    @Override
    void initialize() {
        try {
            resultInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionPackage");
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new BrilabexRuntimeException("Error creating an infoTable to package ExtensionPackage metrics", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handle(MetricInfo metricInfo, Metric metric) {
        // No exception is caught here, so a non-gauge metric or a value that is not an InfoTable
        // throws ClassCastException to the caller.
        getResultInfoTable().addRowsFrom(((Gauge<InfoTable>)metric).getValue(), true);
    }

}
