package com.brilabex.things.connected;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.annotations.BrilabexSharedConfigurationTableDefinitions;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

/**
 * A remote thing that gives access to a database on the remote side. SQL query and command
 * services are handled by the connected query and command handlers; table and column metadata
 * is fetched through remote services.
 *
 */
@BrilabexSharedConfigurationTableDefinitions(tables= {
        @BrilabexConfigurationTableDefinition(name = "SharedSettings", description = "Shared settings", isMultiRow = false, dataShape =
                @BrilabexDataShapeDefinition( fields = {
                        @BrilabexFieldDefinition(name = "defaultMaxItems", description = "Default number of rows in a query result", baseType = "NUMBER", aspects = { "defaultValue:1000" })
                }))    
})
@BrilabexHandlerDefinitions (handlers={
		@BrilabexHandlerDefinition(name="SQLQuery", description="Connected SQL query handler", isUserDefinable=true, className="com.brilabex.things.connected.RemoteQueryHandler"),
		@BrilabexHandlerDefinition(name="SQLCommand", description="Connected SQL command handler", isUserDefinable=true, className="com.brilabex.things.connected.RemoteCommandHandler")
})
@BrilabexBaseTemplateDefinition(name="RemoteThing")
public class RemoteDatabase extends RemoteThing {

   // Application logger shared by all instances of this class.
   private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RemoteDatabase.class);


   /**
    * Gets the tables within the database
    * @param tableNameMask - A string to match table names.  Use % for wildcard searching.  IE: 'T%' would return all tables begining with 'T'.  Null returns all tables.
    * @return <b>InfoTable</b> - An InfoTable containing a list of tables in the DB.
    * @throws Exception
    */
   @BrilabexServiceDefinition( 
         name="GetTables", 
         description="Get tables", 
         isPrivate=true,
         category = "Metadata",
         aspects={"{isRemote:true}", 
      }
   )
   @BrilabexServiceResult( 
         name="result", 
         description="Result", 
         baseType="INFOTABLE", 
         aspects={"dataShape:DatabaseTable"}
   )
   public InfoTable GetTables(
         @BrilabexServiceParameter( 
               name="tableNameMask", 
               description="Name mask", 
               baseType="STRING" 
         ) String tableNameMask
         ) throws Exception {

      // Stays null only if the remote execution itself returns null.
      InfoTable result = null;

      // A null mask is sent as an empty string, so the remote side never gets a null mask value.
      String mask = (tableNameMask != null ? tableNameMask : "");

      ValueCollection serviceParams = new ValueCollection();
      serviceParams.put("tableNameMask", new StringPrimitive(mask));

      // Both metadata services run through the instance definition of the same name, not through
      // callService.
      ServiceDefinition serviceDefinition = this.getInstanceServiceDefinition("GetTables");
      result = this.executeRemoteService(serviceDefinition, serviceParams, false);

      return result;
   }

   /**
    * Gets the columns in a specific table within the database
    * @param tableName - The name of the table
    * @param columnNameMask - A string to match column names.  Use % for wildcard searching.  IE: 'T%' would return all columns begining with 'T'.  Null returns all columns.
    * @return <b>InfoTable</b> - An InfoTable containing a list of columns in the specified table
    * @throws Exception
    */
   @BrilabexServiceDefinition( 
         name="GetColumns", 
         description="Get columns", 
         isPrivate=true,
         category = "Metadata",
         aspects={"{isRemote:true}", 
      }
   )
   @BrilabexServiceResult( 
         name="result", 
         description="Result", 
         baseType="INFOTABLE", 
         aspects={"dataShape:DatabaseColumn"}
   )
   public InfoTable GetColumns(
         @BrilabexServiceParameter( 
               name="tableName", 
               description="Table name", 
               baseType="STRING" 
         ) String tableName,
         @BrilabexServiceParameter( 
               name="columnNameMask", 
               description="Name mask", 
               baseType="STRING" 
         ) String columnNameMask
         ) throws Exception {

      // Returned as null, with no remote call, when tableName is null or empty.
      InfoTable result = null;

      // A table name is required. Without one, nothing is sent and the caller gets null, not an
      // empty table.
      if((tableName != null) && (tableName.length() > 0)) {
         // A null column mask becomes an empty string, as in GetTables.
         String mask = (columnNameMask != null ? columnNameMask : "");

         ValueCollection serviceParams = new ValueCollection();
         serviceParams.put("tableName", new StringPrimitive(tableName));
         serviceParams.put("columnNameMask", new StringPrimitive(mask));

         ServiceDefinition serviceDefinition = this.getInstanceServiceDefinition("GetColumns");
         result = this.executeRemoteService(serviceDefinition, serviceParams, false);
      }

      return result;
   }

}
