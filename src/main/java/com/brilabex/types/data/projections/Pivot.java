/*
 * Turns long-format rows of timestamp, name and value into one row per distinct timestamp with a
 * column per distinct name. A first pass collects the names to build the fields, all typed like
 * the value column; a second pass groups values by timestamp millis in a TreeMap, so output rows
 * come out in ascending time order whatever the input order.
 */
package com.brilabex.types.data.projections;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashSet;
import java.util.TreeMap;

/**
 *  Groups discrete rows based on timestamps then pivots the row data into columns
 */
public final class Pivot {

	private Pivot() {}

	public static InfoTable pivot(InfoTable data, String timestampColumn, String nameColumn, String valueColumn) throws Exception {

		if(data == null)
			throw new Exception("Invalid InfoTable In Pivot");

		if(StringUtilities.isNullOrEmpty(timestampColumn))
			throw new Exception("Invalid Timestamp Column In Pivot");

		if(StringUtilities.isNullOrEmpty(nameColumn))
			throw new Exception("Invalid Name Column In Pivot");

		if(StringUtilities.isNullOrEmpty(valueColumn))
			throw new Exception("Invalid Value Column In Pivot");

		if(data.getField(timestampColumn) == null)
			throw new Exception("Invalid Timestamp Column In Pivot : [" + timestampColumn + "]");

		if(data.getField(nameColumn) == null)
			throw new Exception("Invalid Name Column In Pivot : [" + nameColumn + "]");

		if(data.getField(valueColumn) == null)
			throw new Exception("Invalid Value Column In Pivot : [" + valueColumn + "]");	    

		InfoTable result = new InfoTable();

		// An empty source gives a table with no fields at all, not even timestamp.
		if(CollectionUtilities.isEmpty(data.getRows()))
			return result;

		HashSet<String> uniqueNames = new HashSet<String>();
		TreeMap<Long, ValueCollection> newRows = new TreeMap<Long, ValueCollection>();		
		BaseTypes baseType = data.getField(valueColumn).getBaseType();

		for(ValueCollection row : data.getRows()) 
			uniqueNames.add((String)row.getValue(nameColumn));

		//Construct the new table based on collected names
		result.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
		// Names come from a HashSet, so column order is unspecified.
		for(String fieldName : uniqueNames)
			result.addField(new FieldDefinition(fieldName, baseType));

		for(ValueCollection row : data.getRows()) {
			DatetimePrimitive timestamp = (DatetimePrimitive)row.getPrimitive(timestampColumn);
			String name = (String)row.getValue(nameColumn);
			IPrimitiveType value = row.getPrimitive(valueColumn);

			long rawTimestamp = timestamp.getValue().getMillis();
			ValueCollection values = newRows.get(rawTimestamp);
			if(values == null) {
				values = new ValueCollection();
				newRows.put(rawTimestamp, values);
				values.put("timestamp", timestamp);
			} 
			// A later row with the same timestamp and name replaces the earlier value, and names
			// absent at a timestamp leave that column empty: (t1,a,1),(t1,b,2),(t2,a,3) gives {t1:
			// a=1, b=2} and {t2: a=3}.
			values.put(name, value);
		}


		for(ValueCollection row : newRows.values()) {
			result.addRow(row);
		}

		return result;
	}
}
