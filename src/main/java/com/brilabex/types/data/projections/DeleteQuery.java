package com.brilabex.types.data.projections;

import com.brilabex.types.InfoTable;
import com.brilabex.types.data.queries.Query;

import org.json.JSONObject;

/**
 * DeleteQuery performs table delete operations.
 *
 */
public final class DeleteQuery
{
	private DeleteQuery() { }
	
	/**
	 * Delete the rows that match the criteria specified in the query
	 */
	public static InfoTable delete(InfoTable t, JSONObject query) throws Exception
	{
		// A null query deletes nothing and returns the same table object.
		if(query == null)
		{
			return t;
		}
		
		Query q = new Query(query);
		q.parseQuery(t.getDataShape());						
		return t.deleteRowsToNewTable(q.getFilters());
	}
	
	
}
