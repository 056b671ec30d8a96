package com.brilabex.communications.client.modules;

import com.brilabex.communications.common.modules.CommunicationConfigurationBuilderBase;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * The Client Module Configuration Builder is used to define a set of ClientEndpoints
 * in a custom startup program to allow for the sdk to connect to BrilaBex.
 * In the start up class, the ClientModuleConfigurationBuilder should be instantiated,
 * the addClientEndpointConfiguration() method should be invoked, passing the name, uri, maxConnections,
 * idlePingRate, and appKey for the endpoint, and the object that results from the build()
 * method should be passed to the Client Module.
 *
 */
public final class ClientModuleConfigurationBuilder extends CommunicationConfigurationBuilderBase
{
    private ConfigurationTable _clientEndpointsConfig = new ConfigurationTable();
    private ConfigurationTable getClientEndpointsTable()
    {
        return (_clientEndpointsConfig);
    }
    
    public ClientModuleConfigurationBuilder()
    {
        super();
        
		//create the endpoints table to eventually hold ClientEndpoints added at runtime in custom programs
	    _clientEndpointsConfig.setName("ServerEndpointsConfigTable");
	    // Multi-row, so each addClientEndpointConfiguration call adds one row, and the module
	    // creates one endpoint per row in insertion order.
	    _clientEndpointsConfig.setMultiRow(true);
    }
    
    /*
     * returns the completed configuration tables to be passed to the ClientCommunicationModule
     */
	@Override
	public ConfigurationTableCollection build()
	{
		// The keys must match the names ClientCommunicationModule looks up; the module reads
		// tables by these keys, not by the table's own name.
		ConfigurationTableCollection config = new ConfigurationTableCollection();
		config.put("CommonConfigTable", getCommonTable());
		config.put("ClientEndpointsConfigTable", getClientEndpointsTable());
		return config;
	}

	/*
	 * Call the method to create each ClientEndpoint.  That method takes the parameters to define
	 * the ClientEndpoint, and adds a row to the ClientEndpoints configuration table.
	 * @param name = local name for the endpoint
	 * @param uri = BrilaBex uri
	 * @param max connections for endpoint
	 * @param idle ping rate for endpoint
	 * @param app key for connecting client endpoint
	 */
	public void addClientEndpointConfiguration(String name, String uri, int maxConnections, int idlePingRate, String appKey) {
        // Column names and types must match what initializeClientEndpoints reads; maxConnections
        // and idlePingRate are unboxed there, so they must be integers. Nothing here rejects
        // duplicate names or empty values.
        ValueCollection vc = new ValueCollection();
        vc.put("name", new StringPrimitive(name));
        vc.put("uri", new StringPrimitive(uri));
        vc.put("maxConnections", new IntegerPrimitive(maxConnections));
        vc.put("idlePingRate", new IntegerPrimitive(idlePingRate));
        vc.put("appKey", new StringPrimitive(appKey));
        
        getClientEndpointsTable().addRow(vc);
	}

    public void setClientIOThreads(Integer value)
    {
    	// A null argument leaves the current value in the common table unchanged.
    	if( value != null ) {
			try
			{
				// Writes to the first row only; the common table is read as a single row.
				getCommonTable().getFirstRow().SetIntegerValue("clientIOThreads", value);
			}
			catch (Exception e)
			{
				// A failed write is logged, not thrown, so build() still succeeds with the
				// previous value.
				_logger.warn("Unable to set ClientIOThreads [module: {}] {}", getClass().getSimpleName(), e.getMessage());
			}
    	}
    }

    public void useOIO(Boolean value)
    {
    	if( value != null ) {
			try
			{
				getCommonTable().getFirstRow().SetBooleanValue("useOIO", value) ;
			}
			catch (Exception e)
			{
				_logger.warn("Unable to set UseOIO [module: {}] {}", getClass().getSimpleName(), e.getMessage());
			}
    	}
    }
    
    public void ignoreSSLErrors(Boolean value)
    {
    	if( value != null ) {
			try
			{
				getCommonTable().getFirstRow().SetBooleanValue("ignoreSSLErrors", value) ;
			}
			catch (Exception e)
			{
				_logger.warn("Unable to set IgnoreSSLErrors [module: {}] {}", getClass().getSimpleName(), e.getMessage());
			}
    	}
    }
    
}
