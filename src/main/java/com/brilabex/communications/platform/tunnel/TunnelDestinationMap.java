/*
 * Maps tunnel names to TunnelEntry objects and renders the map as InfoTables. One table holds just
 * the names with an empty description under the EntityList data shape. The other holds every
 * entry's full fields under the TunnelEndpoint data shape.
 */
package com.brilabex.communications.platform.tunnel;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TunnelDestinationMap extends HashMap<String, TunnelEntry> {
	
	/**
	 * Collects the keys in HashMap iteration order, which is not insertion order, so row order in
	 * the name table is unspecified.
	 */
	private List<String> getTunnelNames() {
		List<String> tunnelNames = new ArrayList<String>();
		
		for (Map.Entry<String, TunnelEntry> entry : entrySet()) {
			tunnelNames.add(entry.getKey());
		}
		return tunnelNames;
	}

	public InfoTable getTunnelNamesAsInfoTable() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
	
		for (String name : getTunnelNames()) {
            ValueCollection values = new ValueCollection();
            values.put(TunnelEntry.NAME, new StringPrimitive(name));
            // The name-only table has no description source here, so every row gets an empty
            // string.
            values.put(TunnelEntry.DESC, new StringPrimitive(""));
            result.addRow(values);
		}
		return result;
	}
	
	public InfoTable getTunnelsAsInfoTable() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelEndpoint");
		
		for (TunnelEntry entry : values()) {
            result.addRow(entry.toValueCollection());
		}
		return result;
	}
}
