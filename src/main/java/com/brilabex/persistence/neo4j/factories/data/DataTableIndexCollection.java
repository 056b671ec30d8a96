/*
 * A plain, unsynchronized HashMap of DataTableIndex entries keyed by string.
 */
package com.brilabex.persistence.neo4j.factories.data;

import java.util.HashMap;

public class DataTableIndexCollection extends HashMap<String, DataTableIndex> {

	public DataTableIndexCollection() {
		super();
	}
}
