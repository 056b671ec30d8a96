/*
 * Wraps the services of a remote edge micro server (EMS) gateway. Each method checks the
 * connection, packs any arguments into a ValueCollection and forwards a call with the same service
 * name through callService. Some methods turn the remote result into a simpler value: the version
 * becomes a String and the port test becomes a Boolean. GetLogData replaces any null argument with
 * a default before the call is made.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "Gateway") })
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
public class EMSGateway extends GenericGatewayThing
{
	@BrilabexServiceDefinition(name = "GetEdgeThings", description = "Return a list of edge things registered with this thing's gateway")
	@BrilabexServiceResult(name = "result", description = "Edge things", baseType = "INFOTABLE", aspects = { "dataShape:EdgeThingEndpoint" })
	public InfoTable GetEdgeThings() throws Exception
	{
		// Ensure we are connected
		checkConnection();

		return callService("GetEdgeThings", null, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "GetMicroServerVersion", description = "Return the version of the EMS")
	@BrilabexServiceResult(name = "result", description = "EMS version", baseType = "STRING")
	public String GetMicroServerVersion() throws Exception
	{
		// Ensure we are connected
		checkConnection();

		// The version arrives as an InfoTable; only its "result" row value is read from it.
		InfoTable it = callService("GetMicroServerVersion", null, BaseTypes.INFOTABLE);
		// If callService returns null, the default "Unknown" is returned.
		String version = "Unknown";
		if (it != null)
		{
			version = it.getRowValue("result").getStringValue();
		}
		return version;
	}

	@BrilabexServiceDefinition(name = "TestPort", description = "Return the version of the EMS")
	@BrilabexServiceResult(name = "result", description = "Connection result", baseType = "BOOLEAN")
	public Boolean TestPort(
				@BrilabexServiceParameter(name = "host", description = "Host to connect to", baseType = "STRING") String host,
				@BrilabexServiceParameter(name = "port", description = "Port to connect to", baseType = "INTEGER") Integer port
			) throws Exception
	{
		// Ensure we are connected
		checkConnection();

		// Puts host and port into the parameter collection under the names the remote service
		// expects.
		ValueCollection params = new ValueCollection();
		params.put("host", new StringPrimitive(host));
		params.put("port", new IntegerPrimitive(port));

		// The returned table is not inspected, so the method returns true whenever this call
		// completes without throwing.
		callService("TestPort", params, BaseTypes.INFOTABLE);
		
		return true;
	}

	@BrilabexServiceDefinition(name = "Restart", description = "Restart the EMS")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void Restart() throws Exception
	{
		// Ensure we are connected
		checkConnection();

		// Requests a NOTHING result, so no value is passed back to the caller.
		callService("Restart", null, BaseTypes.NOTHING);
	}
	
	@BrilabexServiceDefinition(name = "GetLogData", description = "Get log entries from the EMS")
	@BrilabexServiceResult(name = "result",baseType = "INFOTABLE", aspects = "dataShape:LogEntry")
	public InfoTable GetLogData(
				@BrilabexServiceParameter(name = "startDate", description = "Oldest log entry to retreive", baseType = "DATETIME") DateTime startDate,
				@BrilabexServiceParameter(name = "endDate", description = "Newest log entry to retreive", baseType = "DATETIME") DateTime endDate,
				@BrilabexServiceParameter(name = "maxItems", description = "Max number of entries to retreive", baseType = "INTEGER") Integer maxItems
			) throws Exception
	{
		// Check the connection
		checkConnection();

		// Check arguments
		DateTime actualStartDate = startDate;
		DateTime actualEndDate = endDate;
		Integer actualMaxItems = maxItems;
		// A null startDate becomes new DateTime(0L), the Unix epoch, so the range has no lower
		// limit.
		if (actualStartDate == null)
		{
			actualStartDate = new DateTime(0L);
		}
		// A null endDate becomes the current time.
		if (actualEndDate == null)
		{
			actualEndDate = new DateTime();
		}
		// A null maxItems becomes 100. For example, GetLogData(null, null, null) asks for at most
		// 100 entries between the epoch and now.
		if (actualMaxItems == null)
		{
			actualMaxItems = 100;
		}

		// Issue the service
		ValueCollection params = new ValueCollection();
		// Dates are wrapped as DatetimePrimitive values and the count as an IntegerPrimitive
		// before they are sent.
		params.put("startDate", new DatetimePrimitive(actualStartDate));
		params.put("endDate", new DatetimePrimitive(actualEndDate));
		params.put("maxItems", new IntegerPrimitive(actualMaxItems));

		return callService("GetLogData", params, BaseTypes.INFOTABLE);
	}
}
