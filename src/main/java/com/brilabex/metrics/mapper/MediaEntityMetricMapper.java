/*
 * Builds a table of media usage with one row per pair of entity and content type, using fields
 * defined here instead of a named data shape. handle keys each metric by its category name and
 * first sub category name. The first time a key is seen it adds a row; on later calls it fills a
 * field of that row. The metric's name picks the field, and setValue decides how the metric is
 * read. The set of seen keys and the table live together in this instance and change together.
 */
package com.brilabex.metrics.mapper;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricInfoWithSubCategories;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashSet;

public class MediaEntityMetricMapper extends DefaultMetricMapper {
	
	/**
	 * initialize does not touch this field. initialize runs in the base constructor before this
	 * initializer, so at that point the field would still be null.
	 */
	private HashSet<String> mediaCategories = new HashSet<String>();

    @Override
    void initialize() {
        resultInfoTable = new InfoTable();
        resultInfoTable.addField(new FieldDefinition("entity", BaseTypes.STRING));
        resultInfoTable.addField(new FieldDefinition("contentType", BaseTypes.STRING));
        resultInfoTable.addField(new FieldDefinition("count", BaseTypes.INTEGER));
        resultInfoTable.addField(new FieldDefinition("lastUse", BaseTypes.DATETIME));
        resultInfoTable.addField(new FieldDefinition("size", BaseTypes.INTEGER));
        resultInfoTable.addField(new FieldDefinition("originServerResponseTime", BaseTypes.INTEGER));
        resultInfoTable.addField(new FieldDefinition("proxyTime", BaseTypes.INTEGER));
    }
    
    /**
     * The field name picks how the metric is read. lastUse takes the histogram snapshot's 99.9th
     * percentile as a date-time, count takes a Counter's count, and every other field takes the
     * snapshot mean as an integer. A metric of another type throws ClassCastException, which
     * handle catches.
     */
    private void setValue(ValueCollection vc, String fieldName, Metric metric) throws Exception {
    	if("lastUse".equals(fieldName)) {
    		vc.SetDateTimeValue(fieldName, ((Histogram)metric).getSnapshot().get999thPercentile());
    	} else if("count".equals(fieldName)) {
    		vc.SetIntegerValue(fieldName, ((Counter)metric).getCount());
    	} else {
    		vc.SetIntegerValue(fieldName, ((Histogram)metric).getSnapshot().getMean());
    	}
    }

    /**
     * Collects one row per combination of entity (category) and content type (first sub category). The first
     * metric for a combination adds the row; later metrics for it set their field on the existing row.
     */
    @Override
    public void handle(MetricInfo metricInfo, Metric metric) {	
        try {
            ValueCollection vc = new ValueCollection();
            // metricInfo must be a MetricInfoWithSubCategories with at least one sub category.
            // Otherwise the cast or the index throws, and the metric is only logged.
            vc.SetStringValue("contentType", ((MetricInfoWithSubCategories)metricInfo).getSubCategoryNames()[0]);
            vc.SetStringValue("entity", metricInfo.getCategoryName());
            
            if(mediaCategories.contains(metricInfo.getCategoryName() + ((MetricInfoWithSubCategories)metricInfo).getSubCategoryNames()[0])) {
            	// vc, holding only entity and contentType, is passed to find to locate the row
            	// added earlier for this pair.
            	ValueCollection row = getResultInfoTable().getRows().find(vc);
            	setValue(row, metricInfo.getName(), metric);
            }else {
            	setValue(vc, metricInfo.getName(), metric);
            	// setValue runs before the row is added and the key recorded. If it throws,
            	// neither the row nor the key is kept, so the next metric for this pair adds the
            	// row again.
            	getResultInfoTable().addRow(vc);
            	mediaCategories.add(metricInfo.getCategoryName() + ((MetricInfoWithSubCategories)metricInfo).getSubCategoryNames()[0]);
            }
        }catch (Exception e) {
			logger.debug("Could not handle metric {}", metricInfo.getRegisteredName(), e);
		}
    }
    
    
}
