package com.brilabex.communications.client.modules;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.client.endpoints.DispatchingClientEndpoint;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointConnectException;
import com.brilabex.communications.common.modules.CommunicationModuleBase;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one Netty connection factory from CommonConfigTable and shares it with every endpoint,
 * then creates one DispatchingClientEndpoint per row of ClientEndpointsConfigTable.
 */
public class ClientCommunicationModule extends CommunicationModuleBase
{
    /** Client timeout for all requests initiated by this client instance (in seconds). */
    private int _requestTimeout = 30;
    /**
     * @return Get the client request timeout (in seconds).
     */
    private int getRequestTimeout()
    {
        return (_requestTimeout);
    }
    /**
     * Set the client request timeout (in seconds).
     * @param value The request timeout (in seconds). 
     */
    private void setRequestTimeout(int value)
    {
        _requestTimeout = value;
    }

    /** Factory that can/should be shared amongst potentially multiple client endpoints. */
    private NettyClientConnectionFactory _connectionFactory = null;
    
    /** Return the client endpoint connection factory to share amongst endpoints. */
    private NettyClientConnectionFactory getConnectionFactory()
    {
        return (_connectionFactory);
    }
    @Override
    protected void initializeModule() throws Exception
    {
        // wire up physical configuration
        Integer connectTimeout = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable", "connectTimeout", 10000);

        Integer requestTimeout = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable", "requestTimeout", 30);
        Integer idlePingRate = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable", "idlePingRate", 480);
        // clientIOThreads and dispatcherThreads have no default here, so whatever the table holds,
        // null included, goes straight to the builder.
        Integer clientIOThreads = (Integer) getConfiguration().getValue("CommonConfigTable", "clientIOThreads");
        Integer dispatcherThreads = (Integer) getConfiguration().getValue("CommonConfigTable", "dispatcherThreads");
        Boolean useOIO = (Boolean)getConfiguration().getValueWithDefault("CommonConfigTable", "useOIO", false);
        
        // wire up logical configuration 
        setRequestTimeout(requestTimeout);
        
        // need to build the connection factory before we configure/produce the individual client endpoints
        _connectionFactory = new NettyClientConnectionFactory.Builder()
	            .setIdlePingRate(idlePingRate)
	            .setConnectTimeout(connectTimeout)
	            .setIoThreadCount(clientIOThreads)
	            .setDispatchingThreadCount(dispatcherThreads)
	            .setMaxMessageSize(getMaxBinaryMessageSize())
	            .useOIO(useOIO)
	            .build();

        // create client endpoints
        initializeClientEndpoints();
	}

    @Override
    protected void startModule() throws Exception
    {
        // A failed connect on one endpoint is only logged, so the remaining endpoints still get a
        // connection attempt and the module still starts; any other exception type stops the loop.
        for (ClientCommunicationEndpoint clientEndpoint : getClientEndpoints())
        {
            try
            {
                clientEndpoint.connect();
                
                if(_logger.isInfoEnabled())
                	_logger.info("Client Endpoint connected [{}]", clientEndpoint);
            }
            catch (EndpointConnectException x)
            {
                _logger.warn("{}", x.toString(), x);
            }
        }
    }

    @Override
    protected void stopModule() throws Exception
    {
        try
        {
            // Endpoints are closed before the factory they share; if one close throws, the later
            // endpoints are skipped but the finally block still closes the factory.
            for (CommunicationEndpoint endpoint : getEndpoints().values())
            {
                endpoint.close();
            }
        }
        finally
        {
            getConnectionFactory().close();
        }
    }

    @SuppressWarnings("deprecation")
    protected void initializeClientEndpoints() throws Exception
    {
        ConfigurationTable endpointsConfig = getConfiguration().getConfigurationTable("ClientEndpointsConfigTable");
        
        for(ValueCollection vc : endpointsConfig.getRows())
        {
        	String endpointName = vc.getStringValue("name");
        	// The casts unbox, so a row with a null maxConnections or idlePingRate throws
        	// NullPointerException and no later rows become endpoints.
        	int maxConnections = (Integer)vc.getValue("maxConnections");
        	String uri = vc.getStringValue("uri");
        	int idlePingRate = (Integer)vc.getValue("idlePingRate");
        	String appKey = vc.getStringValue("appKey");
        	
            // configure this client's identity using provided app key
	        SecurityClaims claims = new SecurityClaims();
	        // The app key is the only claim this endpoint presents when it connects.
	        claims.addClaim("appKey", appKey);
	
	        // configure client endpoint
	        ClientConfigurator config = new ClientConfigurator();
	        config.setName(endpointName);
	        config.setPipeCount(maxConnections);
	        config.setSecurityClaims(claims);
	        config.setUri(uri);
	        config.setIdlePingRate(idlePingRate);
	        
	        // create endpoint and hand factory
	        DispatchingClientEndpoint endpoint = new DispatchingClientEndpoint(config);
	        endpoint.setMaxBinaryMessageSize(getMaxBinaryMessageSize());
	        endpoint.setMaxTextMessageSize(getMaxTextMessageSize());		        
	        // This relies on initializeModule having built the factory first; before that the
	        // field is null.
	        endpoint.setClientConnectionFactory(_connectionFactory);
	        
	        // add endpoint to collection
	        getEndpoints().put(endpoint.getId(), endpoint);
        }
    }

    
    /**
     * Returns a new list on each call, so changing it does not touch the registered endpoints; the
     * list is empty when no endpoint reports itself as a client endpoint.
     */
    public List<ClientCommunicationEndpoint> getClientEndpoints()
    {
        List<ClientCommunicationEndpoint> clientEndpoints = new ArrayList<ClientCommunicationEndpoint>();

        for (CommunicationEndpoint ep : getEndpoints().values())
        {
            if (ep.isClientEndpoint())
            {
                clientEndpoints.add((ClientCommunicationEndpoint) ep);
            }
        }

        return (clientEndpoints);
    }

    /**
     * Only client endpoints will be returned, since this is the client communication module.
     * 
     * @param boundName The name used to lookup the client endpoint.
     * @return The client endpoint, or null if not found.
     */
    public ClientCommunicationEndpoint lookupClientEndpoint(String boundName) throws Exception
    {
        // Yields null both for a name with no binding and for a binding to an endpoint that is not
        // a client endpoint.
        CommunicationEndpoint endpoint = getLocalEndpointBindingRegistry().findEndpointForBinding(boundName);
        if ((endpoint != null) && (endpoint instanceof ClientCommunicationEndpoint))
        {
            return ((ClientCommunicationEndpoint) endpoint);
        }

        return (null);
    }
}
