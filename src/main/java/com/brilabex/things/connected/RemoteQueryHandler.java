/*
 * Forwards a query service call to the remote database's ExecuteQuery service. Tokens in the raw
 * query are replaced from the call parameters when parameters exist; the parameters also travel as
 * an info table, which is empty when none were given. A row limit goes along too, taken from the
 * template's shared defaultMaxItems setting when the handler has none.
 */
package com.brilabex.things.connected;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.things.database.DBUtilities;
import com.brilabex.things.database.QueryHandlerBase;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public class RemoteQueryHandler extends QueryHandlerBase {
    
    @Override
    public InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
        InfoTable result = null;
        
        // Don't really like the ConnectedThing...
        RemoteDatabase connectedThing = (RemoteDatabase)serviceProvider;
        
        // The cast gives null only when serviceProvider is null; a provider of another type throws
        // ClassCastException at the cast and never reaches this check.
        if(connectedThing != null) {
        	
        	String parsedQuery = new String();
        	if (params != null)
        	{
        		parsedQuery = DBUtilities.replaceQueryTokens(_rawQuery, params);
        	}
        	else
        	{
        		parsedQuery = _rawQuery;
        	}
          
        	// Set the max items on this query from the shared settings unless they have been overridden at the query level
            if(_maxItems == null) {
                // The value is stored in the handler's field, so later calls on this handler reuse
                // it instead of reading the setting again.
                _maxItems = connectedThing.getThingTemplate().getSharedNumberConfigurationSetting("SharedSettings", "defaultMaxItems");
            }
        	
            ValueCollection serviceParams = new ValueCollection();
	        serviceParams.put("query", new StringPrimitive(parsedQuery));
	        if (params != null)
	        {
	        	serviceParams.put("parameters", new InfoTablePrimitive(params.toInfoTable()));
	        }
	        else
	        {
	        	// If there are no parameters we are going to pass a blank infotable
	        	serviceParams.put("parameters", new InfoTablePrimitive(new InfoTable()));
	        }
	        serviceParams.put("maxItems", new NumberPrimitive(_maxItems));
	           
            // The returned table keeps its remote field names.
            result = connectedThing.callService("ExecuteQuery", serviceParams, BaseTypes.INFOTABLE);
        }
        else {
            throw new Exception("Unable to process QUERY service request.  RemoteDatabaseThing is NULL!");
        }
        
        return result;
    }

}
