/*
 * Turns flow usage gauges into name/description/value rows of the report data shape. A gauge whose
 * value is exactly an InfoTablePrimitive is treated as per-connector data and yields one row per
 * connector. Any other value yields one row under the metric's own name. Every value passes
 * through VariantPrimitive.convertFromObject in createRow, and any exception, including one from a
 * null gauge value, is logged at debug level and ends the call.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.reporter.PhoneHomeReporter;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import org.slf4j.Logger;

public class FlowUsageMapper extends DefaultMetricMapper {
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(FlowUsageMapper.class);
	
	@Override
    void initialize() {
        resultInfoTable = new InfoTable(PhoneHomeReporter.getReportDataShape());
    }

	/**
	 * Connector specific flow metrics arrive as an infotable with one row per connector; "ConnectorName" in the
	 * metric name and description is replaced with the capitalized name of each connector. Other metrics are
	 * added as a single row.
	 */
    @Override
    public void handle(MetricInfo metricInfo, Metric metric) {
    	logger.debug("Handling Flow Usage Metric: {}", metricInfo.getRegisteredName());
    	try {
    		// This is an exact class match, so a subclass of InfoTablePrimitive takes the
    		// single-row branch. A null value throws NullPointerException here, which the catch
    		// below handles.
    		if(((Gauge)metric).getValue().getClass().equals(InfoTablePrimitive.class)) {
    			InfoTable infoTableEntities = ((InfoTablePrimitive)((Gauge)metric).getValue()).getValue();
    			for(ValueCollection connector : infoTableEntities.getRows()) {
    				String connectorName = StringUtilities.capitalize(connector.getStringValue("name"));
    				// String.replace substitutes every occurrence of ConnectorName in both the
    				// name and the description. The connector row's "value" field becomes the
    				// row's value.
    				getResultInfoTable().addRow(createRow(metricInfo.getName().replace("ConnectorName", connectorName), 
    						metricInfo.getDescription().replace("ConnectorName", connectorName), connector.get("value")));
				}
    		} else {	//total metrics
    			getResultInfoTable().addRow(createRow(metricInfo.getName(), metricInfo.getDescription(), ((Gauge)metric).getValue()));
    		}
    	} catch (Exception e) {
			logger.debug("Failed to create InfoTable while handling metric: {}", metricInfo.getRegisteredName(), e);
		}
    }

    /**
     * Builds a row with name, description and value fields. It throws if the value cannot be
     * converted, and handle catches that.
     */
    private ValueCollection createRow(String name, String description, Object value) throws Exception {
        ValueCollection metricCollection = new ValueCollection();
        metricCollection.put("name", new StringPrimitive(name));
        metricCollection.put("description", new StringPrimitive(description));
        metricCollection.put("value",  VariantPrimitive.convertFromObject(value, new SerializationOptions(new SerializationOption[0])));
        return metricCollection;
    }

}
