package com.brilabex.communications.client.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.net.URI;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client endpoint that keeps up to pipeCount authenticated connections, all bound to one server
 * session and connection group.
 */
public abstract class ClientCommunicationEndpoint extends CommunicationEndpoint
{
	/**
	 * SLF4J Logger instance for this class.
	 */
	private static Logger _logger = LoggerFactory.getLogger(ClientCommunicationEndpoint.class);

	/**
	 * Group ID used to bind connections to the same Brilabex session
	 */
	private Integer _connectionGroupId = null;
	
	/**
	 * Primary Connection Factory
	 */
	private IClientConnectionFactory	connectionFactory = null;

	/**
	 * Creates a client endpoint with the given id and configuration. A generated name is assigned
	 * if the configuration does not specify one.
	 * 
	 * @param id endpoint id
	 * @param config contains all of the information required to open a connection to a Brilabex Server
	 * @throws Exception
	 */
	protected ClientCommunicationEndpoint(int id, ClientConfigurator config) throws Exception
	{
		super();
		_config = config;
		// The id must be set before the name is generated from it; for example, id 7 with no
		// configured name yields "EP_7" on the passed configuration itself.
		setId(id);
		
		// assign a generated name if not specified
		if(StringUtilities.isNullOrEmpty(getClientConfigurator().getName()))
		{
			getClientConfigurator().setName(String.format("EP_%d", getId()));
		}
	}


	/**
	 * Creates a client endpoint with a generated id and the given configuration.
	 * 
	 * @param config contains all of the information required to open a connection to a Brilabex Server
	 * @throws Exception
	 */
	protected ClientCommunicationEndpoint(ClientConfigurator config) throws Exception {
		this(CommunicationEndpoint.generateID(), config);
	}

	/**
	 * Get the active configuration
	 * 
	 * @return a reference to the active configuration -- the object should not be changed while the connection is active.
	 */
	public ClientConfigurator getClientConfigurator()
	{
		return _config;
	}
	private ClientConfigurator _config;
	
	/**
	 * Generate a copy of the active configuration.
	 * 
	 * @return a copy of the active configuration
	 */
	public ClientConfigurator generateClientConfigurator()
	{
		return getClientConfigurator().copyConfiguration();
	}
	
	/**
	 * Connect to a Brilabex Server.
	 * 
	 * @throws Exception
	 */
	public void connect() throws Exception
	{
		// Everything is closed and the authentication cleared first, so the refill starts from
		// zero and the first connection asks for a new session.
		close();
		clearAuthentication();
		refillConnections();
	}
	
	@Override
	public void close() {
		super.close();
		// Clearing after super.close means the next connection is not bound to the old session or
		// group.
		clearAuthentication();
	}

	private void clearAuthentication()
	{
		if(_logger.isDebugEnabled())
		{
			_logger.debug("Clearing endpoint authentication data [id: {}]", getId());
		}
		setConnectionGroupId(null);
		setBrilabexSessionId(null);
	}
	
	/**
	 * Sends a connection authentication and/or connection registration message to the previously connected
	 * BrilaBex server.  The initial request validates the security claims.  Secondary connections
	 * are forced into the same connection group, so that the session can be shared.
	 * 
	 * @throws TimeoutException 
	 * @throws Exception 
	 */
	private void authenticateConnection(IClientConnection connection) throws TimeoutException, Exception
	{
		AuthRequestMessage authRequest = null;
		
		if(isAuthenticated())
		{
			//--------------------- Bind the new connection into the primary session
			
			authRequest = new AuthRequestMessage();
			authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
			authRequest.getRequestContext().setSecurityClaims(getClientConfigurator().getSecurityClaims());
			authRequest.getRequestContext().setSessionId(getBrilabexSessionId());
			
			// The group id is sent only when an earlier successful response returned one.
			if(useConnectionGroup())
			{
				authRequest.assignEndpointId(getConnectionGroupId());				
			}
			
			if(_logger.isInfoEnabled())
			{
				_logger.info("Preparing additional Connection Authentication Request [connection group id: {}] {}", getConnectionGroupId(), this);
			}
		}
		else
		{
			//--------------------- First new connection - Get a new SESSION ID
			
			authRequest = new AuthRequestMessage();
			authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
			authRequest.getRequestContext().setSecurityClaims(getClientConfigurator().getSecurityClaims());
			
			if(_logger.isInfoEnabled())
			{
				_logger.info("Preparing new Connection Authentication Request: {}", this);
			}
		}

		// send the authentication request and wait for the response
		int requestId = UniqueID.globalCounter();
		authRequest.getRequestContext().setRequestId(requestId);
		// Blocks for up to getTimeout() waiting for the server's reply on this connection.
		ResponseMessage authResponse = sendConnectionAuthRequest(connection, authRequest, getTimeout());
		RESTAPIConstants.StatusCode rc = authResponse.getResponseContext().getResultCode();
		if(rc == RESTAPIConstants.StatusCode.STATUS_SUCCESS)
		{
			Integer sessionId = authResponse.getContext().getSessionId();
			Integer connectionGroupId = authResponse.getContext().getEndpointId();
			
			// Session and group ids are overwritten by every successful response, including those
			// for secondary connections.
			setBrilabexSessionId(sessionId);
			setConnectionGroupId(connectionGroupId);
			
			if(_logger.isInfoEnabled())
			{
				_logger.info("Authentication Request was SUCCESSFUL [tworx session id: {}, connection group id: {}]", sessionId, connectionGroupId);
			}
		}
		else
		{
			String errorMsg = String.format("Connection authentication/registration FAILED [code: %s]", rc.name());
			String reason = authResponse.getResponseContext().getResultMessage();
			if(StringUtilities.isNullOrEmpty(reason) == false)
			{
				errorMsg = String.format("Connection authentication/registration FAILED [code: %s, reason: %s]", rc.name(), reason);
			}
			// A failure throws, so the caller never registers this connection.
			throw new Exception(errorMsg);
		}
	}
	
	/**
	 * This client attempts to establish the optimum active connection count to the Brilabex Server.
	 * 
	 * @throws Exception
	 */
	public void refillConnections() throws Exception
	{
		
		//--------------------- Ensure all known connections are in their proper state - prune connections no longer connected
		
		// find all of the dead connections first, then remove them
		HashSet<IConnection> connectionsToRemove = new HashSet<IConnection>();
		// Dead connections are collected first and unregistered in a second pass, so the
		// collection being iterated is not changed mid-loop.
		for(IConnection connection : getConnections())
		{
			if(!connection.isConnected())
			{
				connectionsToRemove.add(connection);
			}
		}
		
		// remove all the dead connections
		for(IConnection connection : connectionsToRemove)
		{
			if(_logger.isInfoEnabled())
			{
				_logger.info("Connection {} in endpoint {} was no longer valid - unregistering it", connection.getId(), getId());
			}
			unregisterConnection(connection);
		}
		
		int active = getOpenConnectionCount();
		// With no open connection left, the authentication is reset so the next connection opens a
		// new session rather than joining the old group.
		if(active == 0)
		{
			// if there are no open connections, clear the current authentication to reset the connection group
			clearAuthentication();
		}
		
		// When active is already above the maximum, the loop below runs zero times and nothing is
		// closed.
		if(active != getMaxPipeCount())
		{
			//--------------------- Not enough connections, establish the additional required connections
			if(_logger.isInfoEnabled())
			{
				_logger.info("Needed to refill connections on client endpoint [id: {}] : [active: {}, max: {}]", getId(), active, getMaxPipeCount());
			}
			
			boolean ignoreSSLErrors = getClientConfigurator().ignoreSSLErrors();
			IClientConnectionFactory connectionFactory = getClientConnectionFactory();
			String uri = getClientConfigurator().getUri();
			for(int i = active; i < getMaxPipeCount(); i++)
			{
				// Ids are numbered from the current open count; for example, endpoint 3 with 1
				// open connection and pipeCount 3 creates "3-1" and "3-2".
				String connectionId = getId() + "-" + i;
				IClientConnection connection = null;
				try
				{
					connection = connectionFactory.createConnection(connectionId, new URI(uri), getClientConfigurator().getIdlePingRate() , ignoreSSLErrors);
					connection.setCommunicationEndpoint(this);
					// Each connection is authenticated before it is registered, so only
					// authenticated connections join the endpoint.
					authenticateConnection(connection);
					registerConnection(connection);
				}
				catch(Exception eConnect)
				{
					_logger.error("Refilling connections on [endpoint {}, uri: {}] failed : {}", getId(), uri, eConnect.getMessage());
					if(connection != null)
					{
						try
						{
							connection.close();
						}
						catch(Exception eClose)
						{
							_logger.error("Closing connection {} in endpoint {} failed : {}", connectionId, getId(), eClose.getMessage());
						}
					}
					// The first failure stops the refill, leaving fewer than pipeCount connections
					// until the next call.
					break;
				}
			}
		}

		// endpointOpened fires only on the change from zero open connections to at least one;
		// observer errors are logged and not rethrown.
		if((active == 0) && (getOpenConnectionCount() != 0))
		{
			//--------------------- Fire an endpointOpened notification
			if(_logger.isInfoEnabled())
			{
				_logger.info("Successfully reconnected client endpoint [id: {}] : [active: {}, max: {}]", getId(), getOpenConnectionCount(), getMaxPipeCount());
			}
			
			if(hasEndpointObserver())
			{
				try
				{
					getEndpointObserver().endpointOpened(this);
				}
				catch(Exception e)
				{
					if(_logger.isInfoEnabled())
					{
						_logger.info("Error notifying CommunicationEndpoint Observer of Open on Endpoint [id: {}]", getId());
					}
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------
	//-------------- Internal Container Management -----------
	//------------------------------------------------------------------------------

	/**
	 * Direct access to connection group ID
	 * @param value
	 */
	private void setConnectionGroupId(Integer value)
	{
		_connectionGroupId = value;		
	}
	
	private Integer getConnectionGroupId()
	{
		return _connectionGroupId;
	}
	
	private boolean useConnectionGroup()
	{
		return _connectionGroupId != null;
	}
	
	//------------------------------------------------------------------------------
	//-------------- Abstract Communication Endpoint Implementation ---------------
	//------------------------------------------------------------------------------
	
	/**
	 * @return true
	 */
	@Override
	public boolean isClientEndpoint()
	{
		return true;
	}
	
	
	//------------------------------------------------------------------------------
	//-------------- Connection Factory Configuration ---------------
	//------------------------------------------------------------------------------
	
	/**
	 * Assigns a Connection Factory for this endpoint to use.  It will override the default connection
	 * factory.  
	 * 
	 * @param factory A non-null connection factory that implements the IClientConnectionFactory interface.
	 */
	public void setClientConnectionFactory(IClientConnectionFactory factory)
	{
		// Replaces any factory already cached, including a default built earlier.
		connectionFactory = factory;						
	}
	
	/**
	 * Retrieves the active IClientConnectionFactory instance associated with this endpoint.  If none has been specified
	 * then a default netty based client connection factory is provided.
	 * @return IClientConnectionFactory active instance that will be used for this endpoint.
	 */
	public IClientConnectionFactory getClientConnectionFactory()
	{
		// The default factory is built on first use and cached, so later changes to the idle ping
		// rate or connect timeout do not reach it.
		if(connectionFactory == null)
		{
			// the default factory takes connectTimeout and idle ping rate from the client configuration
			_logger.info("Creating NETTY client websocket connection factory");
			
			connectionFactory = new NettyClientConnectionFactory.Builder()
					.setIdlePingRate(getClientConfigurator().getIdlePingRate())
					.setConnectTimeout(getClientConfigurator().getConnectTimeout())
					.build();
		}
		return connectionFactory;
	}
	
	//------------------------------------------------------------------------------
	//-------------- General Endpoint Stuff  ---------------
	//------------------------------------------------------------------------------
	
	/**
	 * Gets the maximum number of pipes that should be opened for this endpoint as defined by the
	 * pipeCount configuration setting
	 * @return the max pipeCount defined by the configuration
	 */
	private int getMaxPipeCount()
	{
		return getClientConfigurator().getPipeCount();
	}

	@Override
	public String toString()
	{

		ObjectToString buf = new ObjectToString(this.getClass().getSimpleName());
		buf.append("id", getId());
		buf.append("isConnected", isConnected());
		buf.append("open connections", getOpenConnectionCount());
		buf.append("max connections", getMaxPipeCount());
		
		return buf.toString();
	}
	
}
