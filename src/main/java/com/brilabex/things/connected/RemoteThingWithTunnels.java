/*
 * Exposes a remote thing's tunnel setup as platform services, so that tunnels can be listed,
 * added, removed and opened on the edge device. Tunnel destinations come from two configuration
 * tables of seven matching fields: a shared table on the thing template and a per-thing table.
 * getTunnelMap merges them into one name-keyed map for the read services and for the duplicate
 * check in AddTunnel. Edge-side services repackage their arguments and forward them to the
 * same-named remote service, or hand an edge command to the tunnel subsystem. initializeThing must
 * run first, because it fills the cached enabled flag that isTunnelingEnabled and GetTunnelStatus
 * read.
 */
package com.brilabex.things.connected;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.platform.tunnel.TunnelDestinationMap;
import com.brilabex.communications.platform.tunnel.TunnelEntry;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.annotations.BrilabexSharedConfigurationTableDefinitions;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.tunneling.TunnelSubsystem;
import com.brilabex.system.subsystems.tunneling.engine.TunnelEdgeCommand;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

@BrilabexSharedConfigurationTableDefinitions(tables = {
	@BrilabexConfigurationTableDefinition(name = "SharedTunnelSettings", description = "Shared Remote Tunneling Settings", category = "Tunneling", isMultiRow = false, ordinal = 0,
			dataShape = @BrilabexDataShapeDefinition(fields = {
					@BrilabexFieldDefinition(name = RemoteThingWithTunnels.Constants.TunnelingEnabled, description = "Enable tunneling", baseType = "BOOLEAN", aspects = { "defaultValue:false", "friendlyName:Enable Tunneling" })
			})),	
	@BrilabexConfigurationTableDefinition(name = "SharedTunnels", description = "Shared Tunneling Destinations", category = "Tunneling", isMultiRow = true, ordinal = 1, 
			dataShape = @BrilabexDataShapeDefinition(fields = {
					@BrilabexFieldDefinition(ordinal=0, name = "name", description = "Name of the tunnel", baseType = "STRING", aspects = {"friendlyName:Name"}),
					@BrilabexFieldDefinition(ordinal=1, name = "host", description = "Host or IP that this tunnel will connect to at the edge", baseType = "STRING", aspects = {"friendlyName:Host"}),
					@BrilabexFieldDefinition(ordinal=2, name = "port", description = "Port that this tunnel will connect to at the edge", baseType = "NUMBER", aspects = {"friendlyName:Port"}), 
					@BrilabexFieldDefinition(ordinal=3, name = "description", description = "A description of the tunnel", baseType = "STRING", aspects = {"friendlyName:Description"}),
					@BrilabexFieldDefinition(ordinal=4, name = "numConnects", description = "The number of connections required to establish this tunnel", baseType = "NUMBER", aspects = {"friendlyName:Number of Connects"}),
					@BrilabexFieldDefinition(ordinal=5, name = "appUri", description = "Location of the client app that will use this tunnel", baseType = "STRING", aspects = {"friendlyName:Application Path" } ),
					@BrilabexFieldDefinition(ordinal=6, name = "proto", description = "The protocol used over this tunnel", baseType = "STRING", aspects = {"friendlyName:Protocol"})
			}))
	})
@BrilabexEventDefinitions( events = {
			@BrilabexEventDefinition(name="TunnelSession", description="Tunnel notification", dataShape="TunnelSession", category="Tunneling", aspects={"auditCategoryKey:audit.AuditCategory.RemoteAccess"})
} )
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = "TunnelSettings", description = "General Settings", category = "Tunneling", isMultiRow = false, ordinal = 0,
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(name = RemoteThingWithTunnels.Constants.TunnelingEnabled, description = "Enable tunneling", baseType = "BOOLEAN", aspects = { "isNullable:true", "friendlyName:Enable Tunneling" })
		})),	
		@BrilabexConfigurationTableDefinition(name = "Tunnels", description = "Tunneling Destinations", category = "Tunneling", isMultiRow = true, ordinal = 1, 
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(ordinal=0, name = "name", description = "Name of the tunnel", baseType = "STRING", aspects = {"friendlyName:Name", "defaultValue:vnc"}),
						@BrilabexFieldDefinition(ordinal=1, name = "host", description = "Host or IP that this tunnel will connect to at the edge", baseType = "STRING", aspects = {"friendlyName:Host", "defaultValue:127.0.0.1"}),
						@BrilabexFieldDefinition(ordinal=2, name = "port", description = "Port that this tunnel will connect to at the edge", baseType = "NUMBER", aspects = {"friendlyName:Port", "defaultValue:5900"}), 
						@BrilabexFieldDefinition(ordinal=3, name = "description", description = "A description of the tunnel", baseType = "STRING", aspects = {"friendlyName:Description", "defaultValue:"}),
						@BrilabexFieldDefinition(ordinal=4, name = "numConnects", description = "The number of connections required to establish this tunnel", baseType = "NUMBER", aspects = {"friendlyName:Number of Connects", "defaultValue:1" }),
						@BrilabexFieldDefinition(ordinal=5, name = "appUri", description = "Location of the client app that will use this tunnel", baseType = "STRING", aspects = {"friendlyName:Application Path", "defaultValue:" } ),
						@BrilabexFieldDefinition(ordinal=6, name = "proto", description = "The protocol used over this tunnel", baseType = "STRING", aspects = {"friendlyName:Protocol", "defaultValue:tcp" } )
		}))
	})
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
@BrilabexImplementedShapeDefinitions(shapes = {@BrilabexImplementedShapeDefinition(name = "Tunneling")})
@BrilabexExtensionApiClass(since={7,4})
public class RemoteThingWithTunnels extends RemoteThing {
    
    // Table names and the enable field name, shared by the annotations above and the lookups
    // below; renaming one here changes both the declared table and the table the code looks up.
    static class Constants {
    	public static final String SharedSettings = "SharedTunnelSettings";
    	public static final String Settings = "TunnelSettings";
		/**
		 * The same field name is used in both the shared and the per-thing settings table, which
		 * is why it is passed twice to the shared-setting lookup.
		 */
		public static final String TunnelingEnabled = "enableTunneling";
    	public static final String SharedTunnels = "SharedTunnels";
    	public static final String Tunnels = "Tunnels";
    	
    	public static final String Service_Tunnel = "Tunnel";
    }
	
	// In the shown code this is assigned only in initializeThing, so later edits to the settings
	// are not seen by readers of this field until the thing is initialized again.
	private Boolean isTunnelingEnabled;
	
    @BrilabexExtensionApiMethod(since={7,4})
	public RemoteThingWithTunnels() {	
	}
    
    @Override
    @BrilabexExtensionApiMethod(since={9,0}, canOverride=true, requiresSuper=true)
    public void initializeThing(ContextType contextType) throws Exception {
    	// The base class is initialized first, so its configuration tables and template are in
    	// place before the setting is read from them.
    	super.initializeThing(contextType);
    	
    	// The lookup gets the field name twice, then the template's shared settings table name,
    	// then the thing's own settings table name.
    	isTunnelingEnabled = ThingUtilities.getSharedBooleanSetting(this, Constants.TunnelingEnabled, Constants.TunnelingEnabled, Constants.SharedSettings, Constants.Settings);
    	// A null result, for example a per-thing value that was left unset and no other value
    	// found, is treated as tunneling disabled, so the field is never null after
    	// initialization.
    	if (isTunnelingEnabled == null) isTunnelingEnabled = false;
    }
    
    // Unboxes the cached flag, so this must not be called before initializeThing has run; before
    // that the field is null and unboxing throws a NullPointerException.
    public boolean isTunnelingEnabled() {
    	return this.isTunnelingEnabled;
    }
    
    @Override
    @BrilabexServiceDefinition(isLocalOnly=true, name="IsDerivedFromTemplate", description="Check to see if a thing is derived from a particular thing template", category="Metadata")
    @BrilabexServiceResult(name="result", description="Is Derived From Template", baseType="BOOLEAN" )
    @BrilabexExtensionApiMethod(since={7,4})
    public Boolean IsDerivedFromTemplate(
        @BrilabexServiceParameter(name="thingTemplateName", description="Thing template name", baseType="THINGTEMPLATENAME") String thingTemplateName
    ) throws Exception
    {
        // The base template declared for this class is RemoteThing, so that name is answered true
        // directly; any other name, null included, falls through to the thing template's own
        // check.
        if (thingTemplateName != null && thingTemplateName.equals("RemoteThing")) {
            return true;
        }
        return super.getThingTemplate().isDerivedFromTemplate(thingTemplateName);
    }
    
    @BrilabexServiceDefinition(name = "GetTunnelNames", description = "Get a list of Tunnels registered at the edge", category = "Tunneling")
    @BrilabexServiceResult(
                            name = "result",
                            description = "Tunnel names",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:EntityList" })
    @BrilabexExtensionApiMethod(since={7,4})
    public InfoTable GetTunnelNames() throws Exception {
    	// True merges shared and per-thing tunnels, so the returned names cover both tables.
    	Boolean getAllTunnels = true;
    	return getTunnelMap(getAllTunnels).getTunnelNamesAsInfoTable();
    }  

    
    @BrilabexServiceDefinition(name = "GetTunnelStatus", description = "Get the tunnel status and access URL", category = "Tunneling")
    @BrilabexServiceResult(
                            name = "result",
                            description = "Tunnel status",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:TunnelStatus" })    
    @BrilabexExtensionApiMethod(since={7,4})
    public InfoTable GetTunnelStatus() throws Exception {
    	// Builds a single row for the TunnelStatus data shape: the enabled flag is the value
    	// cached at initialization, while running state and both URLs are read live from the
    	// tunnel subsystem on each call.
    	ValueCollection values = new ValueCollection();
    	values.put("enabled", new BooleanPrimitive(isTunnelingEnabled));
    	values.put("status", new BooleanPrimitive(TunnelSubsystem.getSubsystemInstance().IsRunning()));
    	values.put("wsUrl", new StringPrimitive(TunnelSubsystem.getSubsystemInstance().getWSURL()));
    	values.put("jwsUrl", new StringPrimitive(TunnelSubsystem.getSubsystemInstance().getJWSURL()));

    	// The data shape name must match the service result aspect above, and the row keys must
    	// match that shape's fields.
    	InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelStatus");
    	it.addRow(values);
    	return it;	
    }
    
    @BrilabexServiceDefinition(name = "GetTunnels", description = "Get a list of Tunnel Endpoints registered at the edge", category = "Tunneling")
    @BrilabexServiceResult(
                            name = "result",
                            description = "List of registered tunnel endpoints",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:TunnelEndpoint" })
    @BrilabexExtensionApiMethod(since={7,4})
    public InfoTable GetTunnels() throws Exception {
    	// Returns every tunnel from the shared and per-thing tables, converted to TunnelEndpoint
    	// rows by the map.
    	Boolean getAllTunnels = true;
    	return getTunnelMap(getAllTunnels).getTunnelsAsInfoTable();
    }  

    @BrilabexServiceDefinition(name = "AddTunnel", description = "Register a new tunnel endpoint at the edge", category = "Tunneling")
    @BrilabexExtensionApiMethod(since={7,4})
    public void AddTunnel(
            @BrilabexServiceParameter(name = "name", description = "Name of the tunnel to add", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "host", description = "Host that the tunnel will connect to", baseType = "STRING", aspects = {"defaultValue:127.0.0.1"}) String host,
            @BrilabexServiceParameter(name = "port", description = "Port that the tunnel will connect to", baseType = "NUMBER", aspects = {"defaultValue:5900"}) Double port,
            @BrilabexServiceParameter(name = "proto", description = "Protocol used by the tunnel", baseType = "STRING", aspects = {"defaultValue:tcp"}) String proto,
            @BrilabexServiceParameter(name = "numConnects", description = "The number of connections required to initilaize the tunnel", baseType = "NUMBER", aspects = {"defaultValue:1"}) Double numConnects,
            @BrilabexServiceParameter(name = "description", description = "Description of the tunnel", baseType = "STRING", aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(name = "appUri", description = "Location of the client app that will use this tunnel", baseType = "STRING", aspects = {"defaultValue:/Brilabex/tunnel/vnc.jsp"}) String appUri
            ) throws Exception {
    	
    	// Validation runs before any table is touched, so a rejected call leaves the configuration
    	// unchanged.
    	if (StringUtilities.isBlank(name)) {
            throw new Exception("Tunnel name must be provided");
    	}
    	// Case-insensitive letters and digits only, with at least one character: "vnc2" and "VNC"
    	// pass, while "my-vnc" and "vnc 1" are rejected.
    	if (!name.matches("^(?i)[a-z0-9]+$")) {
            throw new Exception("Tunnel name must be alphanumeric");
    	}
    	// Bounds are inclusive and the value is a double: 1 and 65535 pass, 0 and 65535.5 fail,
    	// and 1.5 passes but is later read back as 1 by intValue in getTunnelMap.
    	if (!(port >= 1 && port <= 65535)) {
    		throw new Exception("Port number must be numeric between 1 and 65535");
    	}
    	// Only -1 or a value of at least 1 is accepted: 0 and 0.5 fail, while 2.5 passes and is
    	// read back as 2 when the map is built.
    	if (numConnects != -1 && !(numConnects >= 1)) {
    		throw new Exception("# Connections must be either -1 (unlimited) or a positive number");
    	}   	

    	// The duplicate check looks at shared tunnels as well, so a per-thing tunnel cannot take
    	// the name of a shared one.
    	Boolean getAllTunnels = true;
    	if (getTunnelMap(getAllTunnels).get(name) != null) {
    		throw new Exception("Tunnel '" + name + "' already exists");
    	}
    	
    	// Row keys are the seven field names of the Tunnels data shape; getTunnelMap later reads
    	// each of them back.
    	ValueCollection row = new ValueCollection();
    	row.SetStringValue("name", name);
    	row.SetStringValue("host", host);
    	row.SetNumberValue("port", port);
    	row.SetStringValue("description", description);
    	row.SetStringValue("proto", proto);
    	row.SetNumberValue("numConnects", numConnects);
    	row.SetStringValue("appUri", appUri);

        // New tunnels always go into the thing's own table, never into the template's shared
        // table.
        getConfigurationTable(Constants.Tunnels).addRow(row);

    	// Saves the updated tables so that the added row is kept with the thing's configuration.
    	persistConfigurationTables();
    }
    
    @BrilabexServiceDefinition(name = "RemoveTunnel", description = "Remove a tunnel endpoint from the edge", category = "Tunneling")
    @BrilabexExtensionApiMethod(since={7,4})
    public void RemoveTunnel(
            @BrilabexServiceParameter(name = "name", description = "Name of the tunnel to remove", baseType = "STRING") String name
            ) throws Exception {
    	
    	if (StringUtilities.isBlank(name)) {
            throw new Exception("Tunnel name must be provided");
    	}
    	
    	// Only the thing's own table is searched, so the name of a shared tunnel is reported as
    	// not found here and cannot be removed through this service.
    	Boolean getAllTunnels = false;
    	if (getTunnelMap(getAllTunnels).get(name) == null) {
    		throw new Exception("Tunnel '" + name + "' not found");
    	}

    	// The delete call receives a collection holding only the name, so the name is the sole
    	// value used to pick the row to remove.
    	ValueCollection valueCollection = new ValueCollection();
    	valueCollection.SetStringValue("name", name);
        getConfigurationTable(Constants.Tunnels).delete(valueCollection);
        
        persistConfigurationTables();
    }
    
    @BrilabexServiceDefinition(name = "GetTunnel", description = "Get information about a specific tunnel endpoint registered at the edge", category = "Tunneling")
    @BrilabexServiceResult(
                            name = "result",
                            description = "A tunnel endpoint",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:TunnelEndpoint" })    
    @BrilabexExtensionApiMethod(since={7,4})
    public InfoTable GetTunnel(
    		 @BrilabexServiceParameter(name="name", description="Name of the tunnel to query", baseType="STRING") String name
    		) throws Exception {
    	// Shared and per-thing tunnels are both searched; an unknown name raises an exception
    	// instead of returning an empty table.
    	Boolean getAllTunnels = true;
    	TunnelEntry entry = getTunnelMap(getAllTunnels).get(name);
    	if (entry == null) {
    		throw new Exception("Tunnel '" + name + "' not found");
    	}
    	
    	return entry.toInfoTable();
    }

    
    /*
     * Edge-side Services
     */
    @BrilabexServiceDefinition(name = "StartTunnel", description = "Open a tunnel to this Thing", isPrivate=true, category="Tunneling")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    @BrilabexExtensionApiMethod(since={7,4})
    public void StartTunnel(
        @BrilabexServiceParameter(name = "tid",    description = "Id of the tunnel",                baseType = "STRING")    String tid,
        @BrilabexServiceParameter(name = "type",    description = "Type of tunnel, tcp or udp",    baseType = "STRING")    String type,
        @BrilabexServiceParameter(name = "chunksize",    description = "Max size of tunnel data to send",    baseType = "INTEGER")    Integer chunksize,
        @BrilabexServiceParameter(name = "idle_timeout",    description = "How long tunnel can remain idle before it will be closed",    baseType = "INTEGER")    Integer idle_timeout,
        @BrilabexServiceParameter(name = "read_timeout",    description = "Read timout on tunnel socket",    baseType = "INTEGER")    Integer read_timeout,
        @BrilabexServiceParameter(name = "startup_timeout",    description = "Read timout on tunnel socket",    baseType = "INTEGER")    Integer startup_timeout,
        @BrilabexServiceParameter(name = "connection", description = "The connection parameters", baseType = "JSON") JSONObject connection
        ) throws Exception {
        // Each argument is wrapped under its own parameter name so that the collection matches the
        // service definition fetched below.
        ValueCollection params = new ValueCollection();
        params.put("tid", new StringPrimitive(tid));
        params.put("type", new StringPrimitive(type));
        params.put("chunksize", new IntegerPrimitive(chunksize));
        params.put("idle_timeout", new IntegerPrimitive(idle_timeout));
        params.put("read_timeout", new IntegerPrimitive(read_timeout));
        params.put("startup_timeout", new IntegerPrimitive(startup_timeout));
        params.put("connection", new JSONPrimitive(connection));
        
        // The definition of this same service is looked up and executed remotely, so the call is
        // passed through to the edge device with the same parameters.
        ServiceDefinition def = this.getInstanceServiceDefinition("StartTunnel");
		this.executeRemoteService(def, params, true);
    }   
    
    @BrilabexServiceDefinition(name = "CompleteTunnel", description = "Open a tunnel to this Thing", isPrivate=true, category="Tunneling")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    @BrilabexExtensionApiMethod(since={7,4})
    public void CompleteTunnel(
        @BrilabexServiceParameter(name = "tid",    description = "Id of the tunnel",                	baseType = "STRING")    String tid,
        @BrilabexServiceParameter(name = "start_time",    description = "Start time of the tunnel",    baseType = "DATETIME")    DateTime start_time,
        @BrilabexServiceParameter(name = "stop_time",    description = "Stop time of the tunnel",    	baseType = "DATETIME")    DateTime stop_time,
        @BrilabexServiceParameter(name = "peer_name",    description = "Name of the peer connected to this tunnel",    	baseType = "STRING")    String peer_name,
        @BrilabexServiceParameter(name = "connection", description = "The connection parameters", baseType = "JSON") JSONObject connection
        ) throws Exception {
        // Times and the connection JSON are wrapped as platform primitives with the same names as
        // the service parameters, then forwarded to the edge under this service's own definition.
        ValueCollection params = new ValueCollection();
        params.put("tid", new StringPrimitive(tid));
        params.put("start_time", new DatetimePrimitive(start_time));
        params.put("stop_time", new DatetimePrimitive(stop_time));
        params.put("peer_name", new StringPrimitive(peer_name));
        params.put("connection", new JSONPrimitive(connection));
        
        ServiceDefinition def = this.getInstanceServiceDefinition("CompleteTunnel");
		this.executeRemoteService(def, params, true);
    }   
    
    @BrilabexServiceDefinition(name = "TunnelCommandToEdge", description = "Send a tunnel command to this Thing's connected edge device", isPrivate=true, category="Tunneling")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    @BrilabexExtensionApiMethod(since={7,4})
    public void TunnelCommandToEdge(
        @BrilabexServiceParameter(name = "tid",    description = "Id of the tunnel",    baseType = "STRING")    String tid,
        @BrilabexServiceParameter(name = "command",    description = "The command",    baseType = "STRING")    String command
        ) throws Exception {
    	
    	// Same forwarding pattern as the other edge services, except that the command travels
    	// under the key "data" as a blob rather than under "command".
    	ServiceDefinition def = this.getInstanceServiceDefinition("TunnelCommandToEdge");
        ValueCollection params = new ValueCollection();
        params.put("tid", new StringPrimitive(tid));
        params.put("data", new BlobPrimitive(command));
        
		this.executeRemoteService(def, params, true);
    }   
    
    @BrilabexServiceDefinition(name = "TunnelCommandFromEdge", description = "Execute a command on the given tunnel, sent by this Thing's connected edge device", isPrivate=true, category="Tunneling")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    @BrilabexExtensionApiMethod(since={7,4})
    public void TunnelCommandFromEdge(
        @BrilabexServiceParameter(name = "tid",    description = "Id of the tunnel",    baseType = "STRING")    String tid,
        @BrilabexServiceParameter(name = "command",    description = "The command",    baseType = "STRING")    String command
        ) throws Exception {
    	// The command string must exactly match a TunnelEdgeCommand constant name, including case;
    	// any other text makes valueOf throw IllegalArgumentException, and null makes it throw
    	// NullPointerException, so nothing is saved in either case.
    	TunnelSubsystem.getSubsystemInstance().saveLatestTunnelCommandFromEdge(tid, TunnelEdgeCommand.valueOf(command));
    }   
    
    /*
     * Helper methods below
     */
    private TunnelDestinationMap getTunnelMap(Boolean getAllTunnels) throws Exception {
    	// Builds a new map on every call from the current table rows, so results always reflect
    	// the latest configuration.
    	TunnelDestinationMap tunnels = new TunnelDestinationMap();
    	List<ConfigurationTable> tables;
    	// True reads the template's shared tunnels and then the thing's own tunnels; false reads
    	// only the thing's own table, as RemoveTunnel needs.
    	if (getAllTunnels) {
    		tables = Arrays.asList(this.getThingTemplate().getSharedConfigurationTable(RemoteThingWithTunnels.Constants.SharedTunnels), 
    			this.getConfigurationTable(RemoteThingWithTunnels.Constants.Tunnels));
    	} else {
    		tables = Arrays.asList(this.getConfigurationTable(RemoteThingWithTunnels.Constants.Tunnels));
    	}

    	// Rows are put in table order, shared first and then per-thing, keyed by tunnel name, so
    	// the per-thing row is put last when a name appears in both.
    	for (ConfigurationTable table : tables) {
        	for (ValueCollection rows : table.getRows()) {
        		String name = (String)rows.getPrimitive("name").getValue();
        		String host = (String)rows.getPrimitive("host").getValue();
        		// NUMBER fields are read as Double and truncated to int, so a stored port of
        		// 5900.0 becomes 5900 and 1.5 becomes 1.
        		int port = ((Double)rows.getPrimitive("port").getValue()).intValue();
        		String desc = (String)rows.getPrimitive("description").getValue();
        		String proto = (String)rows.getPrimitive("proto").getValue();
        		// The connect count is truncated the same way, so a stored -1 stays -1 and 2.5
        		// becomes 2.
        		int nconn = ((Double)rows.getPrimitive("numConnects").getValue()).intValue();
        		String appUri = (String)rows.getPrimitive("appUri").getValue();
        		
        		TunnelEntry tunnel = new TunnelEntry(name, host, port, desc, proto, nconn, appUri);
        		tunnels.put(name, tunnel);
        	}
    	}

        // The map holds every tunnel read from the chosen tables, and callers use it for lookups,
        // name lists and endpoint tables.
        return tunnels;
    }

}
