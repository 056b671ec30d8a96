/*
 * Declares the operations a value stream store offers: adding time-stamped entries in three
 * argument shapes, reading or deleting one entry by its table id, querying single-property or
 * multi-property entries over a date range with an item limit, an order flag and JSON filters,
 * purging entries between two dates, and reporting whether the store is enabled. Every method
 * except isEnabled declares a checked Exception.
 */
package com.brilabex.valuestreams;

import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;

import org.joda.time.DateTime;
import org.json.JSONObject;

public interface IValueStream
{
	void addStreamEntry(DateTime timestamp, String source, String name, IPrimitiveType value) throws Exception;
	void addStreamEntry(String stream, String propertyName, VTQ vtq) throws Exception;
	void addStreamEntry(String stream, Property property) throws Exception;
	
	InfoTable getStreamEntry(String streamTableId, BaseTypes type) throws Exception;
	void deleteStreamEntry(String streamTableId) throws Exception;
	
	InfoTable queryStreamEntries(Double maxItems, String source, String name, DateTime startDate, DateTime endDate, Boolean oldestFirst, JSONObject filters, BaseTypes type) throws Exception;
	/**
	 * Unlike queryStreamEntries, this takes a collection of property definitions instead of one
	 * property name and type.
	 */
	InfoTable queryMultiPropertyStreamEntries(Double maxItems, String source, PropertyDefinitionCollection propDefs, DateTime startDate, DateTime endDate, Boolean oldestFirst, JSONObject filters) throws Exception;

	void purgeBetween(String stream, String filter, DateTime minDate, DateTime maxDate, Boolean forceFullScan) throws Exception;
	
	public boolean isEnabled();
}
