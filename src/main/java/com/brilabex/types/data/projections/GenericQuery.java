package com.brilabex.types.data.projections;

import com.brilabex.types.InfoTable;
import com.brilabex.types.data.queries.Query;

import org.json.JSONObject;

/**
 * GenericQuery performs general table projection operations based on a JSON query structure
 */
public final class GenericQuery
{
	private GenericQuery() { }
	
	/**
	 * Query the infotable using the JSON Query specified
	 */
	public static InfoTable query(InfoTable t, JSONObject query) throws Exception
	{
		// A null query returns the input table object itself.
		if(query == null)
		{
			return t;
		}
		
		Query q = new Query(query);
		// The query is parsed against this table's data shape before it runs on the table.
		q.parseQuery(t.getDataShape());						
		return q.processQuery(t);
	}
	
	
}
