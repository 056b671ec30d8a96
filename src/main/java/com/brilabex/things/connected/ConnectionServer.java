/*
 * Exposes read-only services of a remote connection server as local services that all return
 * InfoTables. Each method follows the same two steps: it calls checkConnection first, then
 * forwards a parameterless call with the same service name to the remote side through callService.
 * The annotations declare the service names and the data shapes of the results, such as
 * SubsystemStatus, BrilabexMetric, EntityList and SystemInformation.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

@BrilabexImplementedShapeDefinitions(shapes = {
		@BrilabexImplementedShapeDefinition(name = "Gateway") })
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
public class ConnectionServer extends GenericGatewayThing
{
	// checkConnection runs before callService, so any failure it raises happens before a remote
	// request is sent.
	@BrilabexServiceDefinition(name = "GetSystemStatus", description = "returns current system status information for the ConnectionServer")	
	@BrilabexServiceResult(name = "result", description = "system status details", baseType = "INFOTABLE", aspects = {"dataShape:SubsystemStatus"})
	public InfoTable GetSystemStatus() throws Exception
	{
		//Ensure we are connected
		checkConnection();
		
		// Passes null as the parameter collection because the service takes no inputs, and asks
		// for the result as an INFOTABLE.
		return callService("GetSystemStatus", null, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "GetPerformanceMetrics", description = "returns current performance metrics for the ConnectionServer")	
	@BrilabexServiceResult(name = "result", description = "performance metrics", baseType = "INFOTABLE", aspects = {"dataShape:BrilabexMetric"})
	public InfoTable GetPerformanceMetrics() throws Exception
	{
		//Ensure we are connected
		checkConnection();
		
		// Uses the same pattern as GetSystemStatus, naming the remote service that matches this
		// method.
		return callService("GetPerformanceMetrics", null, BaseTypes.INFOTABLE);
	}
	
	@BrilabexServiceDefinition(name="GetBoundEntities", description = "returns currently bound entities on this ConnectionServer")
    @BrilabexServiceResult(name = "result", description = "bound entities", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
	public InfoTable GetBoundEntities() throws Exception
	{
		//Ensure we are connected
		checkConnection();
		
		// Returns the table of bound entities exactly as callService delivers it, without changing
		// it.
		return callService("GetBoundEntities", null, BaseTypes.INFOTABLE);
	}
	
	@BrilabexServiceDefinition(name = "GetSystemInformation", description = "returns current system information for the ConnectionServer")	
	@BrilabexServiceResult(name = "result", description = "system information", baseType = "INFOTABLE", aspects = {"dataShape:SystemInformation"})
	public InfoTable GetSystemInformation() throws Exception
	{
		//Ensure we are connected
		checkConnection();
		
		// Returns the remote table unchanged after the connection check has passed.
		return callService("GetSystemInformation", null, BaseTypes.INFOTABLE);
	}
}
