/*
 * Parses the JSON query against the table's shape and passes its filters and the given values to
 * updateRowsToNewTable; a null definition returns the input table unchanged.
 */
package com.brilabex.types.data.projections;

import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;

import org.json.JSONObject;

public final class UpdateQuery {

	private UpdateQuery(){}

	public static InfoTable update(InfoTable t, JSONObject queryDefinition, ValueCollection values) throws Exception {

		if (queryDefinition == null)
			return t;
		
		Query query = new Query(queryDefinition);

		query.parseQuery(t.getDataShape());

		return t.updateRowsToNewTable(query.getFilters(), values);
	}
}
