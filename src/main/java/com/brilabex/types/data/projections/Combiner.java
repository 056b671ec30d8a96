/*
 * Merges several time series, each a table with "timestamp" and "value" columns, into one table
 * with a column per name plus a timestamp column. A first pass collects every row into a map keyed
 * by epoch milliseconds, sorted in ascending order, so rows from different series that share a
 * time share a row. A second pass walks a forward-only cursor through each series and carries its
 * last seen value into later timestamps where that series has no row. The merged rows are then
 * appended in time order.
 */
package com.brilabex.types.data.projections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Combine assumes that each table comes in with timestamp and "value" field
 * The result is an infotable with a common timestamp
 */
public class Combiner 
{
	/**
	 * Combine the tables
	 * @param names      The table names
	 * @param datasets   The tables to combine
	 * @return The combined table
	 * @throws Exception 
	 */
	public static InfoTable combine(ArrayList<String>names, ArrayList<InfoTable>datasets) throws Exception
	{
		if(datasets == null)
		{
			throw new Exception("Invalid InfoTable In Combine");
		}
		InfoTable result = new InfoTable();
		int i;
		int nNames = names.size();
		int nDatasets = datasets.size();
		// One name is needed per dataset; a mismatch throws before any columns are built.
		if(nDatasets != nNames)
		{
			throw new Exception("Datasets and Names Do Not Match");			
		}
		BaseTypes[] baseTypes = new BaseTypes[nNames];
		for(i = 0; i < nNames; i++)
		{
			InfoTable data = datasets.get(i);
			// Each dataset's "value" field sets the base type of its named column.
			FieldDefinition valueField = data.getField("value");
			baseTypes[i] = valueField.getBaseType();
			result.addField(new FieldDefinition(names.get(i),baseTypes[i]));			
		}		
		// If one dataset has two rows with the same millisecond, the later row's value overwrites
		// the earlier one.
		TreeMap<Long,ValueCollection> newRows = new TreeMap<Long,ValueCollection>();
		result.addField(new FieldDefinition("timestamp",BaseTypes.DATETIME));
		for(i = 0; i < nNames; i++)
		{
			InfoTable data = datasets.get(i);
			Iterator<ValueCollection> rowIt = data.getRows().iterator();
			while(rowIt.hasNext())
			{
				ValueCollection row = rowIt.next();
				DatetimePrimitive timestamp = (DatetimePrimitive)row.getPrimitive("timestamp");
				long rawTimestamp = timestamp.getValue().getMillis();
				ValueCollection values = newRows.get(rawTimestamp);
				if(values == null)
				{
					values = new ValueCollection();
					values.put("timestamp",timestamp);
					newRows.put(rawTimestamp,values);
				}
				IPrimitiveType value = row.getPrimitive("value");				
				values.put(names.get(i), value);
			}			
		}
		
		//keep track of last value per dataset as we build the total picture
		IPrimitiveType[] lastValidValues = new IPrimitiveType[nNames];
		// Each cursor only moves forward, which assumes every dataset's rows are sorted by
		// ascending timestamp.
		int[] lastIndex = new int[nNames];
		for(i = 0; i < nDatasets; i++)
		{
			lastIndex[i] = 0;
			lastValidValues[i] = null;
		}
		 
		Iterator<Long> timeIt = newRows.keySet().iterator();
		while(timeIt.hasNext())
		{
			Long timestamp = timeIt.next();
			for(i = 0; i < nDatasets; i++)
			{
				InfoTable data = datasets.get(i);
				int nRows = data.getRowCount();
				// An empty dataset is skipped, so its column stays unset in every row.
				if(nRows > 0)
				{
					DatetimePrimitive lastTimestamp = (DatetimePrimitive)data.getRow(lastIndex[i]).getPrimitive("timestamp");
					Long rawTimestamp;
					rawTimestamp = lastTimestamp.getValue().getMillis();
					// The cursor moves on until its row's time reaches the current timestamp or
					// the last row. For series times 10, 20, 30 and merged times 10, 15, 20, the
					// cursor stops at 20 when the time is 15, so the value from 10 is carried
					// forward.
					while((rawTimestamp < timestamp) && (lastIndex[i] < (nRows-1)))
					{
						lastIndex[i] = lastIndex[i] + 1;
						lastTimestamp = (DatetimePrimitive)data.getRow(lastIndex[i]).getPrimitive("timestamp");
						rawTimestamp = lastTimestamp.getValue().getMillis();
					}
					// Only an exact time match replaces the carried value; before a series' first
					// match the carried value is null and its cell is left unset.
					if(rawTimestamp.equals(timestamp))
					{
						lastValidValues[i] = data.getRow(lastIndex[i]).getPrimitive("value");
					}					
					if(lastValidValues[i] != null)
					{
						ValueCollection values = newRows.get(timestamp);
						values.put(names.get(i), lastValidValues[i]);
					}	
				}				
			}			
		}
		
		Iterator<ValueCollection> rowIt = newRows.values().iterator();
		while(rowIt.hasNext())
		{
			ValueCollection row = rowIt.next();
			result.addRow(row);
		}
		return result;		
	}

}
