package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;

/**
 * Aggregator performs aggregate calculations.  It accepts a group by clause.  The
 * resultant table will have one entry per unique set of column values.
 *
 */
public final class Aggregator 
{
	/**
	 * Function names are compared ignoring case. An unknown name gets a result field but is never
	 * seeded or updated.
	 */
	private static final String AGGREGATE_COUNT 	= "COUNT";
	private static final String AGGREGATE_MAX 		= "MAX";
	private static final String AGGREGATE_MIN 		= "MIN";
	private static final String AGGREGATE_SUM 		= "SUM";	
	private static final String AGGREGATE_AVERAGE 	= "AVERAGE";
	private Aggregator() { }		

	/**
	 * Accepts a table and returns the aggregation result.
	 * @param t		  - The table to aggregate
	 * @param columns - The columns to aggregate
	 * @param aggregates - The aggregates to apply per column
	 * @param groupBy - Fields to group the result by
	 * @return The aggregation result
	 */
	public static InfoTable aggregate(InfoTable t, String columns, String aggregates, String groupBy)
	{
		// Setup the column arrays
		final String[] groupByColumns = StringUtilities.stringToList(groupBy);
		final String[] aggregateColumns = StringUtilities.stringToList(columns);
		final String[] aggregateFunctions = StringUtilities.stringToList(aggregates);
		// createResults fills this with names such as "SUM_temp" for SUM on temp. processRow reads
		// them back, so its position must match aggregateColumns.
		final String[] aggregateFieldNames = new String[aggregateColumns.length];
	
		// Create the results table, all effort will be limited to seeking it out and running through with a single pass
		final InfoTable result = createResults(t,groupByColumns,aggregateColumns,aggregateFunctions,aggregateFieldNames);		
		
		// For each row find our group position and aggregate it. Note that we assume the result table is correctly formatted,
		// we will test for it as necessary
		for(final ValueCollection row : t.getRows())
		{
			// Groups come from Distinct over the groupBy columns. Each source row is folded into
			// its group's result row in a single pass.
			processRow(result,row,groupByColumns,aggregateColumns,aggregateFunctions,aggregateFieldNames);
		}		
		return result;
	}
	
	/**
	 * Create the aggregate table, and the column names and count array at the same time. Seed some of the aggregate/statistics
	 * as we go through.
	 * @param t              - The source table
	 * @param groupByColumns - The columns to group by
	 * @param aggregateColumns - The columns to aggregate
	 * @param aggregateFunctions - The functions to apply to the columns
	 * @return the aggregated table
	 */
	public static InfoTable createResults(final InfoTable t, final String[] groupByColumns,final String[] aggregateColumns,
										final String[] aggregateFunctions, final String[] aggregateFieldNames)
	{
		// Perform the distinct operation on the table using the grouping columns
		InfoTable result = Distinct.distinct(t, groupByColumns);

		// Add aggregate fields
		int columnNo = 0 ;
		for(columnNo = 0; columnNo < aggregateColumns.length; columnNo++)
		{
			String column = aggregateColumns[columnNo];
			// aggregates needs at least as many entries as columns. Otherwise this index throws
			// ArrayIndexOutOfBoundsException.
			String aggregateFunction = aggregateFunctions[columnNo];
			aggregateFieldNames[columnNo] = aggregateFunction + "_" + column;
			FieldDefinition field = t.getField(column);
			// A column missing from the source table gets no field definition in the result.
			if(field != null)
			{
				FieldDefinition newField = field.clone();
				newField.setName(aggregateFieldNames[columnNo]);
				if(aggregateFunction.equalsIgnoreCase(AGGREGATE_COUNT))
				{
					// COUNT always yields a number, whatever the column's type. The other
					// functions keep the cloned source type.
					newField.setBaseType(BaseTypes.NUMBER);							
				}
				result.addField(newField);
			}
		}

		// Seed the aggregate values: count and sum start at 0, max, min and average start at null (not seen).
		// Average also keeps its running count and sum.
		for(final ValueCollection row : result.getRows())
		{
			for(columnNo = 0; columnNo < aggregateColumns.length; columnNo++)
			{
				String aggregateFieldName = aggregateFieldNames[columnNo];
				String aggregateFunction = aggregateFunctions[columnNo];
				if(aggregateFunction.equalsIgnoreCase(AGGREGATE_COUNT))
				{
					row.put(aggregateFieldName, new NumberPrimitive(0.0));							
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_SUM))
				{
					row.put(aggregateFieldName, new NumberPrimitive(0.0));							
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MAX))
				{
					// Null means no value seen yet. processRow replaces it with the first non-null
					// row value.
					row.put(aggregateFieldName, null);							
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MIN))
				{
					row.put(aggregateFieldName, null);							
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_AVERAGE))
				{
					row.put(aggregateFieldName,null);
					// These two entries are put on the row only. No field definition is added for
					// them.
					row.put(aggregateFieldName + "_COUNT", new NumberPrimitive(0.0));
					row.put(aggregateFieldName + "_SUM", new NumberPrimitive(0.0));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Process the row in the table
	 * @param result 			  - The aggregate table
	 * @param row    			  - The row to aggregate
	 * @param groupByColumns 	  - The group by columns
	 * @param aggregateColumns    - The aggregate columns
	 * @param aggregateFunctions  - The aggregate functions to apply to the columns
	 */
	public static void processRow(final InfoTable result, final ValueCollection row, final String[] groupByColumns,final String[] aggregateColumns,
								final String[] aggregateFunctions, final String[] aggregateFieldNames)
	{
		// Find our matching entry and do the analysis
		final ValueCollection aggregateRow = result.find(row,groupByColumns);
		int columnNo = 0;
		// A row whose group values find no result row is skipped.
		if(aggregateRow != null)
		{
			for(columnNo = 0; columnNo < aggregateColumns.length; columnNo++)
			{
				String column = aggregateColumns[columnNo];
				String aggregateFieldName = aggregateFieldNames[columnNo];
				IPrimitiveType aggregateValue = aggregateRow.get(aggregateFieldName);
				IPrimitiveType rowValue = row.get(column);
				// Null row values are ignored by every function, so COUNT counts non-null values.
				// A group holding only nulls keeps MAX, MIN and AVERAGE at null.
				if(rowValue != null)
				{
					String aggregateFunction = aggregateFunctions[columnNo];
					if(aggregateFunction.equalsIgnoreCase(AGGREGATE_COUNT))
					{
						Object oAggregateValue = aggregateValue.getValue();
						// COUNT and SUM update the seeded primitive in place and rely on its value
						// being a Double.
						aggregateValue.setValue(new Double(((Double)oAggregateValue).doubleValue() + 1));							
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_SUM))
					{
						Object oAggregateValue = aggregateValue.getValue();
						// SUM, MAX, MIN and AVERAGE need a numeric row value. Other types fail on
						// the Number cast.
						Double oRowValue = ((Number)rowValue.getValue()).doubleValue();
						aggregateValue.setValue(new Double(((Double)oAggregateValue).doubleValue() + oRowValue.doubleValue()));							
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MAX))
					{
						Double oRowValue = ((Number)rowValue.getValue()).doubleValue();
						if(aggregateValue != null)
						{
							// Replaced only when strictly greater, so ties keep the stored value.
							if(aggregateValue.compareTo(oRowValue) < 0)
							{
								aggregateValue.setValue(oRowValue);
							}
						}
						else
						{
							aggregateRow.put(aggregateFieldName, new NumberPrimitive(oRowValue));
						}
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MIN))
					{
						Double oRowValue = ((Number)rowValue.getValue()).doubleValue();
						if(aggregateValue != null)
						{
							if(aggregateValue.compareTo(oRowValue) > 0)
							{
								aggregateValue.setValue(oRowValue);
							}
						}
						else
						{
							aggregateRow.put(aggregateFieldName, new NumberPrimitive(oRowValue));
						}
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_AVERAGE))
					{
						//AVERAGE has 3 statistics stored in the row: the (count, sum, average). 
						IPrimitiveType aggregateCounterValue = aggregateRow.get(aggregateFieldName + "_COUNT");
						IPrimitiveType aggregateSumValue = aggregateRow.get(aggregateFieldName + "_SUM");
						Double oAggregateCounterValue = (Double)aggregateCounterValue.getValue();
						Double oAggregateSumValue = (Double)aggregateSumValue.getValue();
						Double oRowValue = ((Number)rowValue.getValue()).doubleValue();
						oAggregateCounterValue = oAggregateCounterValue+1;
						oAggregateSumValue = oAggregateSumValue + oRowValue;
						// Recomputed from the running totals each time. Values 4, 6 and 11 give
						// count 3, sum 21 and average 7.0.
						Double average = oAggregateSumValue / oAggregateCounterValue;
						aggregateRow.put(aggregateFieldName, new NumberPrimitive(average));
						aggregateRow.put(aggregateFieldName + "_COUNT", new NumberPrimitive(oAggregateCounterValue));
						aggregateRow.put(aggregateFieldName + "_SUM", new NumberPrimitive(oAggregateSumValue));
						
					}
				}
			}
		}
	}
}
