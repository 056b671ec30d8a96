package com.brilabex.things.connected;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.things.database.DBUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.projections.Renamer;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Runs a SQL command through the remote database's ExecuteCommand. Unlike queries, it sends no
 * maxItems.
 */
public final class RemoteCommandHandler extends RemoteQueryHandler {
   protected static final String MODIFIED_ROWS_FIELD = "modifiedRows";
   
   @Override
   public InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
      InfoTable result = null;
      
      // Don't really like the ConnectedThing...
      RemoteDatabase connectedThing = (RemoteDatabase)serviceProvider;
      
      if(connectedThing != null) {
         ValueCollection serviceParams = new ValueCollection();
         // The same params fill the query tokens and are also sent whole as the "parameters"
         // table.
         String parsedQuery = DBUtilities.replaceQueryTokens(_rawQuery, params);
         
         serviceParams.put("query", new StringPrimitive(parsedQuery));
         serviceParams.put("parameters", new InfoTablePrimitive(params.toInfoTable()));
         
         // The result of ExecuteCommand will be a table with 'modifiedRows' column, with the
         // number of modified rows for each command...  
         result = connectedThing.callService("ExecuteCommand", serviceParams, BaseTypes.INFOTABLE);
         
         // Since a local command defines a single output type field, we need to rename the fields in the specified result table...
         String fieldName = getServiceDefinition().getResultType().getName();
         // Renames "modifiedRows" to the service's declared result field so the output matches the
         // service definition.
         Renamer.rename(result, "modifiedRows", fieldName);
      }
      else {
         // Reached only when the service provider is null. A non-RemoteDatabase provider fails
         // earlier, at the cast.
         throw new Exception("Unable to process COMMAND service request.  ConnectedThing is NULL!");
      }
      
      return result;
   }

}
