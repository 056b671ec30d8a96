package com.brilabex.communications.server.modules;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.modules.CommunicationModuleBase;
import com.brilabex.communications.server.connection.jsr356.IServerConnection;
import com.brilabex.communications.server.connection.jsr356.Jsr356ServerConnection;
import com.brilabex.communications.server.connection.jsr356.ServerConnectionSettings;
import com.brilabex.communications.server.connection.jsr356.TempWebSocketConnection;
import com.brilabex.communications.server.endpoints.ClaimsValidator;
import com.brilabex.communications.server.endpoints.EndpointBindingRegistry;
import com.brilabex.communications.server.endpoints.IServerEndpointContainer;
import com.brilabex.communications.server.endpoints.ServerCommunicationEndpoint;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.sdk.impl.protocol.v1.V1AuthMessage;
import com.brilabex.sdkbackport.V1ResponseMessage;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Base for server modules. Subclasses supply authentication and endpoint creation; this class
 * registers connections against endpoints and keeps the binding registry.
 */
public abstract class ServerCommunicationModuleBase extends CommunicationModuleBase implements IServerEndpointContainer
{
	//-------------------------------------------------------------------------
	// STATICS

	// Dedicated communication logger for this module
	private static final Logger CommunicationLogger = LogUtilities.getInstance().getCommunicationLogger(ServerCommunicationModuleBase.class);	

	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(ServerCommunicationModuleBase.class);

	//-------------------------------------------------------------------------
	// CONSTANTS
	protected static final String GLOBAL_ENDPOINT_ID = "globalEndpointId";

	
	//-------------------------------------------------------------------------
	// MEMBER VARS / FIELDS 
	private EndpointBindingRegistry _bindingRegistry = new EndpointBindingRegistry(gid -> this.getEndpointsByGlobalId().get(gid));
	
	
	//-------------------------------------------------------------------------
	// PROPERTIES	
	public EndpointBindingRegistry getEndpointBindingRegistry() {return this._bindingRegistry;}

	
	//-------------------------------------------------------------------------
	// PUBLIC METHODS	
    @Override
    protected void initializeModule() throws Exception
    {
		// The defaults apply when the common table has no value. The casts require the stored
		// values to be Integers, and authTimeout and requestTimeout are unboxed to int.
		Integer serverIdleSessionTimeout = (Integer) this.getConfiguration().getValueWithDefault("CommonConfigTable", "idleSessionTimeout", 600);
		
		int authTimeout = (Integer) this.getConfiguration().getValueWithDefault("CommonConfigTable", "authTimeout", 3);
		int requestTimeout = (Integer) this.getConfiguration().getValueWithDefault("CommonConfigTable", "requestTimeout", 30);
		ServerConnectionSettings serverConnectionSettings = new ServerConnectionSettings().setServerEndpointContainer(this).setIdleSessionTimeout(serverIdleSessionTimeout)
				.setAuthTimeout(authTimeout)
				.setMaxBinaryMessageSize(getMaxBinaryMessageSize())
				.setMaxTextMessageSize(getMaxTextMessageSize())
				.setRequestTimeout(requestTimeout);

    	
    	// Both connection types are initialised from the same settings object.
    	Jsr356ServerConnection.initializeServerConnection(serverConnectionSettings);
    	TempWebSocketConnection.initializeServerConnection(serverConnectionSettings);
    }

	//-------------------------------------------------------------------------
    protected abstract V1ResponseMessage authenticateConnection(V1AuthMessage authRequest, Integer tempId, UUID globalEndpointId, ClaimsValidator claimsValidator) throws NotAuthorizedException;

	//-------------------------------------------------------------------------
    protected abstract CommunicationEndpoint createNewEndpoint(int localId, UUID globalId);
   

	//-------------------------------------------------------------------------
    @Override
	public final synchronized void registerServerConnection(IServerConnection conn, V1AuthMessage authRequest, final ClaimsValidator claimsValidator) throws NotAuthorizedException {

		// The method is synchronized so that the lookup, the duplicate globalId check and
		// addEndpoint are atomic across concurrent registrations.
		int localId = authRequest.getMessageHeader().getEndpointId();
		SecurityClaims claims = new SecurityClaims(authRequest.getSecurityClaims().getClaims());

		boolean newEndpoint = true;
		// The endpoint id from the auth header decides the path: a known id adds a connection to
		// that endpoint, and an unknown id creates a new endpoint.
		ServerCommunicationEndpoint endpoint = (ServerCommunicationEndpoint) this.getEndpointsByLocalId().get(localId);
		UUID globalId;

		if (endpoint != null) {
			//This is an existing endpoint making an additional connection.
			//It should already be authenticated, and have its GlobalId in its
			//security claims
			newEndpoint = false;
			globalId = endpoint.getGlobalId();			
		} else {
			// The client's proposed id is replaced by a generated one and written back into the
			// header, so authentication and the response carry the server's id.
			localId = CommunicationEndpoint.generateID();
			globalId = getGlobalId(claims);
			authRequest.getMessageHeader().setEndpointId(localId);
		}

		// Authentication runs before any endpoint is created or connection registered here, so a
		// thrown NotAuthorizedException adds nothing to this module.
		V1ResponseMessage response = authenticateConnection(authRequest, localId, globalId, claimsValidator);
		Integer brilabexSessionId = response.getMessageHeader().getSessionId();

		if (newEndpoint) {
			// getGlobalId generates a random UUID when the claim is absent or malformed, so a
			// clash here normally comes from a client-supplied id. It is rejected with 403.
			if (this.getEndpointsByGlobalId().containsKey(globalId)) {
				//A new endpoint may not reuse a globalId that is already registered
				throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN, "Cannot create a new connection due to the globalEndpointId is already registered");
			}
			
			endpoint = (ServerCommunicationEndpoint) this.createNewEndpoint(localId, globalId);
    		endpoint.setBrilabexSessionId(brilabexSessionId);
			endpoint.setEndpointSecurityClaims(claims);

			if(logger.isTraceEnabled()){
				String moduleName = this.getClass().getSimpleName();
				logger.trace("{} is registering as message processor for [server endpoint id: {}]", moduleName, localId);
			}

			addEndpoint(endpoint);
		} else {
			// Claims must equal the stored claims exactly, and any change is forbidden on later
			// connections.
			if (!claims.equals(endpoint.getEndpointSecurityClaims())) {
				//The claims are different, so the client is trying to change its security claims
				//which is forbidden.
				throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN, "New security claims");
			}
		}

		endpoint.registerConnection(conn);
    	// The count is read after registerConnection. For example, local id 42 with a count of 2
    	// gives "42-2".
    	String connectionId = localId + "-" + endpoint.getOpenConnectionCount();
    	conn.setId(connectionId);
		conn.setCommunicationEndpoint(endpoint);

		if (logger.isDebugEnabled()) {
			String endpointType = endpoint.getClass().getSimpleName();
			if (newEndpoint) {
				logger.debug("Registering Connection with NEW {} Endpoint [{}]", endpointType, endpoint);
			}else{
				logger.debug("Registering Connection with EXISTING {} Endpoint [{}]", endpointType, endpoint);
			}
		}

		CommunicationLogger.debug("(MESSAGE) sending AUTH response: {}", response);
		//Send the auth response back to the caller
		conn.sendMessage(response).whenComplete((val, ex) -> {
			if(ex != null) {
				logger.error("Error sending Authentication SUCCESS response: {}", ex.getMessage(), ex); 
			}
		});
	}

	/**
	 * Never returns null: a missing or unparsable globalEndpointId claim falls back to a random
	 * UUID, and a parse failure is logged.
	 */
	private UUID getGlobalId(SecurityClaims claims) {

		String globalEndpointIdString = claims.getClaims().get(GLOBAL_ENDPOINT_ID);
		UUID globalId = null;

		if (globalEndpointIdString != null) {
			try {
				globalId = UUID.fromString(globalEndpointIdString);
			} catch (Exception e) {
				logger.error("Illegal Global Endpoint ID presented {}. Error: {}", new Object[] { globalEndpointIdString, e.getMessage(), e });
			}
		}

		if (globalId == null) {
			globalId = UUID.randomUUID();
		}

		return globalId;
	}
    
	//-------------------------------------------------------------------------
    /**
     * Registers a Binding for an Endpoint to make it accessible
     * @param binding			unique Binding to use for the Endpoint
     * @param e					reference to the endpoint
     */
	protected void addEndpointRegistryBinding(String binding, CommunicationEndpoint e)
	{	    	   
		logger.trace("Adding endpoint resolver entry [binding: {}, endpoint: {}]", binding, e.getGlobalId());

		// The binding is added before the hook fires, so subclasses see it already present in the
		// registry.
		this.getEndpointBindingRegistry().addBinding(binding, e);
		this.fireEndpointRegistryBindingAdded(binding, e);
	}

	//-------------------------------------------------------------------------
	/**
	 * Registers Bindings for an Endpoint to make it accessible
	 * @param bindings			list of unique Bindings to use
	 * @param e					reference to the endpoint
	 */
    protected void addEndpointRegistryBindings(List<String> bindings, CommunicationEndpoint e)
    {
		// Bindings are added in list order, and each one fires the hook. An empty list does
		// nothing, and a null list throws NullPointerException.
		for (String b : bindings)
		{
			this.addEndpointRegistryBinding(b, e);
		}
    }
    
	//-------------------------------------------------------------------------
    /**
     * Removes a Registered Binding for an Endpoint
     * @param binding			unique Binding to remove
     */
    protected void removeEndpointBinding(String binding)
    {    	
    	if(logger.isTraceEnabled()){
    		logger.trace("Removing endpoint resolver entry [binding: {}]", binding);
    	}
    	
    	// The binding is removed before the hook fires, mirroring the add order.
    	this.getEndpointBindingRegistry().removeBinding(binding);
		this.fireEndpointRegistryBindingRemoved(binding);
    }
    
	//-------------------------------------------------------------------------
    /**
     * Called when a new Endpoint Registry Binding has been added
     * - used to allow subclasses to detect when bindings are added/removed
     * @param binding
     * @param e
     */
    protected void fireEndpointRegistryBindingAdded(String binding, CommunicationEndpoint e)
    {    	
    }
    
	//-------------------------------------------------------------------------
    /**
     * Called when a new Endpoint Registry Binding has been removed
     * - used to allow subclasses to detect when bindings are added/removed
     * @param binding
     */
    protected void fireEndpointRegistryBindingRemoved(String binding)
    {    	
    }
}
