/*
 * Turns entity usage gauges into name/description/value rows of the report data shape from
 * PhoneHomeReporter. The ENTITY_USAGE_ENTITIES gauge holds an InfoTable wrapped in an
 * InfoTablePrimitive and yields one row per entity, named after that entity and given the shared
 * description. Any other gauge yields a single row under its own name. Any failure, including a
 * non-gauge metric or an unexpected value type, is logged at debug level and ends the call.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.reporter.PhoneHomeReporter;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import org.slf4j.Logger;

public class EntityUsageMapper extends DefaultMetricMapper {
	/**
	 * This logger hides the base class logger, so messages from this mapper are attributed to this
	 * class.
	 */
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityUsageMapper.class);
	
	@Override
    void initialize() {
        resultInfoTable = new InfoTable(PhoneHomeReporter.getReportDataShape());
    }

    @Override
    public void handle(MetricInfo metricInfo, Metric metric) {
    	logger.debug("Handling Entity Usage Metric: {}", metricInfo.getRegisteredName());
    	try {
			if(metricInfo.equals(MetricInfo.ENTITY_USAGE_ENTITIES)) {		//entity usage infotable
				InfoTable infoTableEntities = ((InfoTablePrimitive)((Gauge)metric).getValue()).getValue();	//value is stored in a primitive so have to unwrap to get to actual infotable
				// An exception part-way through the loop leaves the rows already added in the
				// table.
				for(ValueCollection entityRow : infoTableEntities.getRows()) {
					// The entity row's "name" and "total" fields become the new row's name and
					// value.
					getResultInfoTable().addRow(createRow(entityRow.getStringValue("name"), MetricInfo.ENTITY_USAGE_ENTITIES.getDescription(), entityRow.get("total")));
				}
			}else {	//Entity usage totals are just number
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
