/*
 * Pairs a data table index definition with the Neo4j node index looked up by table name and index
 * name.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.datatables.DataTableIndexDefinition;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;

public class DataTableIndex extends DataTableIndexDefinition {
	private Index<Node> _index = null;
	public DataTableIndex(String dataTableName, DataTableIndexDefinition definition){
		super();
		
		// Name and fields are copied from the definition, which therefore must not be null.
		setName(definition.getName());
		setFields(definition.getFields());
		_index = IndexUtilities.getDataTableIndex(dataTableName, definition.getName());
	}
	public Index<Node> getIndex(){
		return _index;
	}
}
