/*
 * Acts as a gateway thing for a peer server in a federation, with three services.
 * GetPublishedThings checks the connection and then forwards a call of the same name to the remote
 * side. GetUnboundThings scans the endpoint binding registry for federated client names tied to
 * this server that have no local thing. GetBoundThings has EntityUtilities fill a DeviceStatus
 * table for this server's name. The thing's own name is the only state the services read.
 */
package com.brilabex.things.connected;

import com.brilabex.communications.server.endpoints.EndpointBindingRegistry;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

@BrilabexBaseTemplateDefinition(name="RemoteThing")
@BrilabexImplementedShapeDefinitions
(
    shapes = @BrilabexImplementedShapeDefinition(name="Gateway")
)

/**
 * Represents another BrilaBex server, one end of a federation.
 */
public class BrilabexServer extends GenericGatewayThing
{
    @BrilabexServiceDefinition
    (
        name="GetPublishedThings",
        description="Return a list of published things from this publisher"
    )
    @BrilabexServiceResult
    (
        name="result",
        description = "Published things",
        baseType ="INFOTABLE",
        aspects={"dataShape:EntityList"}
    )
    public InfoTable GetPublishedThings() throws Exception
    {
        // The connection is checked before the remote call is made; the remote service takes no
        // parameters, so null is passed and the result is read back as an infotable.
        checkConnection();
        return callService("GetPublishedThings",null, BaseTypes.INFOTABLE);
    }

    @BrilabexServiceDefinition(name = "GetUnboundThings", description = "Get unbound federated things", category = "Federation")
    @BrilabexServiceResult(name = "result", description = "Unbound federated things", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetUnboundThings(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems) throws Exception
    {
        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        ThingManager thingManager = ThingManager.getInstance();

        // Federated names end in "@" plus the server thing's name, so for a thing named "ServerA"
        // the suffix is "@ServerA" and a bound name such as "*Pump1@ServerA" can match.
        String suffix = "@" + this.getName();
        WSCommunicationsSubsystem subsystem = WSCommunicationsSubsystem.getSubsystemInstance();
        EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();

        // Every bound name in the registry is checked against the three conditions below, and each
        // name that passes adds one row.
        for (String boundName : registry.getBoundNames())
        {
            // Check if this is a federated client name that is not bound to a thing
            if ((boundName.charAt(0) == '*') && (boundName.endsWith(suffix)) && thingManager.getEntityDirect(boundName) == null)
            {
                ValueCollection infoTable = new ValueCollection();
                // substring(1) drops the leading '*', so "*Pump1@ServerA" is listed as
                // "Pump1@ServerA", while the thing lookup above used the full starred name.
                infoTable.put("name", new StringPrimitive(boundName.substring(1)));
                resultTable.addRow(infoTable);
            }
        }

        return resultTable;
    }

    @BrilabexServiceDefinition(name = "GetBoundThings", description = "Get bound federated things", category = "Federation")
    @BrilabexServiceResult(name = "result", description = "Bound federated things", baseType = "INFOTABLE", aspects = { "dataShape:DeviceStatus" })
    public InfoTable GetBoundThings(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems) throws Exception
    {
        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");
        ThingManager thingManager = ThingManager.getInstance();
        // Rows are chosen by this thing's name; the table must already have the DeviceStatus
        // shape, which matches the result aspect declared above.
        EntityUtilities.populateInfoTableForServerName(this.getName(), resultTable, thingManager);
        return resultTable;
    }


}
