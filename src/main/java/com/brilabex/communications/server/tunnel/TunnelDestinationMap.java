/*
 * Keeps tunnel entries keyed by tunnel name and exports them as InfoTables. One table holds only
 * the names, built from the "EntityList" data shape. The other holds every entry's full fields,
 * built from the "TunnelEndpoint" shape. Both walk the map directly, so row order follows HashMap
 * iteration order, not insertion order.
 */
package com.brilabex.communications.server.tunnel;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TunnelDestinationMap extends HashMap<String, TunnelEntry>  {
	
    /**
     * Returns the list of tunnel names
     * 
     * @return the tunnel names
     */
    private List<String> getTunnelNames() {
        // Only the keys are collected; the order comes from the HashMap and is not specified.
        List<String> tunnelNames = new ArrayList<String>();
        for (Map.Entry<String, TunnelEntry> entry : this.entrySet()) {
            tunnelNames.add(entry.getKey());
        }
        return (tunnelNames);
    }
    
    /**
     * Get all tunnel names as an EntityList info table
     * @return the tunnel names, one row per tunnel
     * @throws Exception
     */
    public InfoTable getTunnelNamesAsInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        
        for (String name: getTunnelNames()) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(name));
            // The description column is always blank here, even though entries carry their own
            // description; the full entry data is only exported by getTunnelsAsInfoTable.
            values.put("description", new StringPrimitive(""));
            result.addRow(values);
        }
        return(result);
    }
    
    public InfoTable getTunnelsAsInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelEndpoint");
        
        for (TunnelEntry entry: this.values()) {
            // Each entry builds its own row, keyed by the column constants in TunnelEntry.
            result.addRow(entry.toValueCollection());
        }
        return(result);
    }
}
