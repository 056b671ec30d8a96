package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

/**
 * Distinct returns distinct values from the table.  Columns can be specified for the distinct
 * projection.
 */
public final class Distinct 
{
	private Distinct() { }		

	/**
	 * Accepts a table and returns the distinct result.
	 * @param t		  - The table to distinct
	 * @param columnList - The columns to distinct on, as a list string
	 * @return The distinct result
	 */
	public static InfoTable distinct(InfoTable t, String columnList)
	{
		// First split the string into the column names
		String[] columns = StringUtilities.stringToList(columnList);
		return distinct(t,columns);				
	}
	
	/**
	 * Accepts a table and returns the distinct result.
	 * @param t		  - The table to distinct
	 * @param columns - The columns to distinct
	 * @return The distinct result
	 */
	public static InfoTable distinct(InfoTable t, String[] columns)
	{
		// Perform the distinct operation on the table using the columns
		InfoTable result = new InfoTable();
		
		// Check for a subset of the columns, use only those that are in both
		for(final String col : columns)
		{
			final FieldDefinition field = t.getField(col);
			// Columns absent from the source table are left out of the result's field list.
			if(field != null)
			{
				final FieldDefinition newField = field.clone();
				result.addField(newField);
			}
		}
		
		// For each entry in the table, match/compare the value to the table provide list. When non-
		// matching add it to the list.
		final ValueCollection valuesToMatch = new ValueCollection();	
		for(final ValueCollection row : t.getRows())
		{
			for(final String col : columns)
			{
				valuesToMatch.put(col,row.get(col));
			}
			final ValueCollection match = result.find(valuesToMatch);
			// Result rows keep the order in which each distinct combination is first seen.
			if(match == null)
			{
				// Cloned because valuesToMatch is overwritten on the next row. Adding it directly
				// would make every result row the same object.
				final ValueCollection newRow = valuesToMatch.clone();
				result.addRow(newRow);
			}				
		}		
		return result;
	}
	
	
}
