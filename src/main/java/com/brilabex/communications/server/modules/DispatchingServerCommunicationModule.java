package com.brilabex.communications.server.modules;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointBindingRegistry;
import com.brilabex.communications.common.endpoints.IEndpointBindingObserver;
import com.brilabex.communications.common.endpoints.IEndpointBindingRegistryObserver;
import com.brilabex.communications.common.endpoints.IMessageProcessor;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ClearAuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.security.NotAuthorizedException;
import com.brilabex.communications.server.endpoints.DispatchingServerEndpoint;
import com.brilabex.communications.server.security.BrilabexSessionCache;
import com.brilabex.communications.server.security.BrilabexSessionCacheEntry;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.security.authentication.AuthenticatorException;
import com.brilabex.security.authentication.BrilabexUserNamePasswordCredentials;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.wsexecution.WSExecutionProcessingSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.context.WSExecutionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;

/**
 * 
 * Concrete implementation of a "Dispatching Server".   The Dispatching Server
 * Communications Module creates <em>Server Endpoints</em> and processes the
 * messages (authentication, bind/unbind and API requests) received on them.
 * 
 */
final public class DispatchingServerCommunicationModule extends ServerCommunicationModuleBase 
	implements IMessageProcessor, IEndpointBindingRegistryObserver {

	/**
	 * Local reference to the Application Logger
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DispatchingServerCommunicationModule.class);
	
	@SuppressWarnings("unused")
	private static final boolean USE_ASYNC = true;

	//the BrilabexSessionCache instance, which is responsible for
	//coordinating the caching of security contexts
	private BrilabexSessionCache _brilabexSessionCache = null;
	private BrilabexSessionCache getBrilabexSessionCache() { return _brilabexSessionCache; }
	
	/** 
	 * Default constructor
	 */
	public DispatchingServerCommunicationModule() {
		super();			
	}

	
	/** {@inheritDoc}
	 * @throws Exception */
	@Override
	protected void initializeModule() throws Exception {
		//------------------------------------------------------------
		// Create a BrilabexSessionCache, which will hold the SecurityContexts
		// for connected entities.
		//------------------------------------------------------------
		super.initializeModule();
		_brilabexSessionCache = new BrilabexSessionCache();
	}

	
	/**
	 * Starts this module and binds it to the Endpoint Binding Registry.  When observable
	 * events occur on the EndpointBindingProvider (such as when an Endpoint is bound 
	 * to a "Thing Id"), these changes a broadcast back to all observers.
	 */
	@Override
	protected void startModule() throws Exception {
		// Register to receive Endpoint Binding Changes via Observer Pattern
		if(_logger.isInfoEnabled()) {
			_logger.info("Registering as EndpointBinding Registry Observer");
		}
		this.registerObserver(this);
	}

	
	/**
	 * Stops this module and removes observation of the Endpoint Binding Registry.
	 */
	@Override
	protected void stopModule() throws Exception {
		
		//-----------------------------------------------------------------
		// Stop any observation of the Binding Registry by this module
		//-----------------------------------------------------------------
        if(_logger.isInfoEnabled()) {
        	_logger.info("Un-registering as EndpointBinding Registry Observer");
        }
        this.unregisterObserver(this);
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CommunicationEndpoint createNewEndpoint(Integer endpointId){
		
		CommunicationEndpoint serverEndpoint = new DispatchingServerEndpoint(endpointId);
		
		//---------------------------------------------------------------------------------------------------
		// Set the Message Processor, which will receive all messages from the endpoint for processing.
		//---------------------------------------------------------------------------------------------------
		serverEndpoint.setMessageProcessor(this);
		
		//-----------------------------------------------------------------
		// Add this container as an observer of the new endpoint events
		//-----------------------------------------------------------------
		serverEndpoint.registerContainer(this);
		return serverEndpoint;
	}

	
	/**
	 * {@inheritDoc}
	 * @throws NotAuthorizedException 
	 */
	@Override
	protected ResponseMessage authenticateConnection(AuthRequestMessage authRequest, Integer authenticatingEndpointId) throws NotAuthorizedException {
		
		//--------------------------------------------------------------
		// First, authenticate the user so that we can get a session.
		//--------------------------------------------------------------
		BrilabexSessionCacheEntry session = 
			this.processAuthenticateMessage(authRequest,authenticatingEndpointId);

		//--------------------------------------------------------------
		// Create the new Response
		//--------------------------------------------------------------
		ResponseMessage response = 
			new ResponseMessage(authRequest.getRequestContext().getRequestId(),
								authenticatingEndpointId,
								session.getSessionId(),
								RESTAPIConstants.StatusCode.STATUS_SUCCESS,
								null,
								null);
		
		//-----------------------------------------------------------------
		// Return the response from the AuthRequest
		//-----------------------------------------------------------------
		return response;
	}

	/**
	 * Invoked from a Dispatching Server Endpoint to process a BrilabexMessage
	 * @throws Exception 
	 */
	public void process(BrilabexMessage message, CommunicationEndpoint remoteEndpoint) throws Exception {
		
		//  **************************  AuthRequest ****************************
		
		if(message instanceof AuthRequestMessage) {
			
			AuthRequestMessage authRequest = null;
			// Process the Authentication Request
		    try {
		    	//------------------------------------------------------------
				// Initialize the AuthRequest from its binary content
				//------------------------------------------------------------
		    	authRequest = (AuthRequestMessage)message;
				try {
					authRequest.getRequestContext().initializeFromBinary(authRequest.getContent());
				}
				catch(Exception x) {
					throw new NotAuthorizedException(authRequest,
													 RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST,
													 "DispatchingServerCommunicationModule: Could not initialize AuthRequest from data");
				}
		    	
		    	//----------------------------------------------------------------
		    	// Authenticate the user, which will create a new session
		    	//----------------------------------------------------------------
		    	Integer authenticatingEndpointId = remoteEndpoint.getId();
		    	BrilabexSessionCacheEntry session = 
		    		this.processAuthenticateMessage(authRequest,authenticatingEndpointId);
		    	
		    	//----------------------------------------------------------------
		    	// Generate a success Response
		    	//----------------------------------------------------------------
		    	ResponseMessage response = 
					this.generateAuthResponseMessage(authRequest.getRequestContext().getRequestId(), 
					   								 authRequest.getContext().getEndpointId(),
					   								 session.getSessionId(),
					   								 RESTAPIConstants.StatusCode.STATUS_SUCCESS);
			    //----------------------------------------------------------------
		    	// Send the response
		    	//----------------------------------------------------------------
			   remoteEndpoint.sendResponse(response);
				
		    } catch (NotAuthorizedException x) {
				_logger.error("Authentication request failed: {}", x.getMessage());
				// Generate a response from the exception
				ResponseMessage errorResponse = x.getErrorResponse();
				remoteEndpoint.sendResponse(errorResponse);
	       
			}
		    catch(InvalidRequestException ivr) {
			_logger.error("Authentication request failed: {}", ivr.getMessage());
				ResponseMessage errorResponse = this.generateAuthResponseMessage(authRequest.getRequestContext().getRequestId(), 
																				 authRequest.getContext().getEndpointId(),
																				 -1,
																				 ivr.getStatusCode());
				remoteEndpoint.sendResponse(errorResponse);
		    }

		}
		
	    //  **************************  ClearAuthRequest **************************

		else if(message instanceof ClearAuthRequestMessage) {

			//------------------------------------------------------------
			// Initialize the ClearAuthRequestContext from its binary
			// content
			//------------------------------------------------------------
	    	ClearAuthRequestMessage clearAuthRequest = (ClearAuthRequestMessage)message;
			clearAuthRequest.getRequestContext().initializeFromBinary(clearAuthRequest.getContent());
			Integer brilabexSessionId = message.getContext().getSessionId();
			//------------------------------------------------------------
			// Remove the session
			//------------------------------------------------------------
			boolean removed = getBrilabexSessionCache().lookupSession(brilabexSessionId, remoteEndpoint.getId()) != null
				&& getBrilabexSessionCache().removeSession(brilabexSessionId);
			RESTAPIConstants.StatusCode rc = 
				removed ? RESTAPIConstants.StatusCode.STATUS_SUCCESS : RESTAPIConstants.StatusCode.STATUS_NOT_FOUND;
			//------------------------------------------------------------
			// Generate the response.  The Session created by the AuthRequest
			// will be invalid after this command.
			//------------------------------------------------------------
			ResponseMessage response = 
				new ResponseMessage(message.getContext().getRequestId(),
									message.getContext().getEndpointId(),
									brilabexSessionId,
									rc,
									null,
									null);
			//------------------------------------------------------------
			// Associate the response with the current session and write
			// it out.
			//------------------------------------------------------------
			remoteEndpoint.sendResponse(response);
		}

        //  **************************  Bind Request **************************

		else if(message instanceof BindRequestMessage) {

			BindRequestMessage bind = (BindRequestMessage) message;
			ResponseMessage response = null;
			//------------------------------------------------------------
			// Initialize the BindRequestContext from its binary
			// content
			//------------------------------------------------------------
			bind.getRequestContext().initializeFromBinary(bind.getContent());
			//------------------------------------------------------------
			// Bind and unbind requests are only accepted on an endpoint
			// that holds an authenticated session
			//------------------------------------------------------------
			BrilabexSessionCacheEntry bindSession =
				getBrilabexSessionCache().lookupSession(bind.getContext().getSessionId(), remoteEndpoint.getId());
			if(bindSession == null) {
				_logger.error("Rejecting Bind request on endpoint [endpoint id: {}] without an authenticated session", remoteEndpoint.getId());
				response = new ResponseMessage(bind.getRequestContext().getRequestId(),
											   bind.getContext().getEndpointId(),
											   bind.getContext().getSessionId(),
											   RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED,
											   "endpoint has not been authenticated",
											   null);
			}
			else if(bind.getRequestContext().getMethod() == RESTAPIConstants.Method.BINDREQUEST) {
		    	//------------------------------------------------------------
				// Process the bind
				//------------------------------------------------------------
		    	response = this.processBindMessage(bind,remoteEndpoint);
	    	}
	    	else if(bind.getRequestContext().getMethod() == RESTAPIConstants.Method.UNBINDREQUEST) {
		    	//------------------------------------------------------------
				// Process the unbind
				//------------------------------------------------------------
		    	response = this.processUnbindMessage(bind,remoteEndpoint);
	    	}
	    	else {
	    		String errorMsg = String.format("invalid method for BindRequestMessage [method: %s]",bind.getRequestContext().getMethod().toString());
	    		throw new Exception(errorMsg);   		
	    	}
			
			//------------------------------------------------------------
			// Associate the response with the current session and write
			// it out.
			//------------------------------------------------------------
	    	if(_logger.isTraceEnabled()) {
	    		_logger.trace("[msg id: {}] sending Bind response back to Remote Endpoint [endpoint id: {}]",bind.getRequestContext().getRequestId(),remoteEndpoint.getId());
	    	}
			remoteEndpoint.sendResponse(response);
		}

        //  **************************  ApiRequestMessage **************************
		
		else if(message instanceof APIRequestMessage) {
			
			//------------------------------------------------------------
			// This is an actual REST-Based request sent by the
			// connected client
			//------------------------------------------------------------
			
			//---------------------------------------------------------------------------------------------------------------------------------------
			// Create a SecurityContext from the Received Message or retrieve one if it exists in our BrilabexSessionCacheEntry
			//  this version of the container will match the session from the request and request(endpoint id) with cached sessions
			//  it should not be mistaken for sessionless, weakly authenticated entities; it involves sending the same authorization
			//  data that a sessionless authentication message would
			//---------------------------------------------------------------------------------------------------------------------------------------
			
			Integer authenticatedEndpointId = remoteEndpoint.getId();
			
			try {
				APIRequestMessage request = (APIRequestMessage) message;
				SecurityContext securityContext = getBrilabexSessionCache().lookupSecurityContext(request, authenticatedEndpointId);
				WSExecutionContext context = new WSExecutionContext(remoteEndpoint);
				try {
					//--------------------------------------------------------------------
					// Attempt to initialize the WSExecutionContext
					//--------------------------------------------------------------------
					context.getRequestContext().initializeFromBinary(message.getContent());
					//--------------------------------------------------------------------
					// Force writes for this request
					//--------------------------------------------------------------------
					context.getRequestContext().setForceWrites(true);
					//--------------------------------------------------------------------
					// Initialize the ResponseContext from the RequestContext.  This
					// will make sure we have the right Endpoint ID and Request ID
					//--------------------------------------------------------------------
					context.getResponseContext().setRequestId(context.getRequestContext().getRequestId());
					context.getResponseContext().setEndpointId(context.getRequestContext().getEndpointId());
					//--------------------------------------------------------------------
					// Queue up the request
					//--------------------------------------------------------------------
					WSExecutionProcessingSubsystem.getSubsystemInstance().addExecutionRequest(context, securityContext);			
				}
				catch(Exception ex) {
					_logger.error("Error executing APIRequest Message: {}, sending ERROR ResponseMessage to caller!",ex.getMessage(),ex);
					context.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
					context.getResponseContext().setResultMessage(ex.getMessage());
					context.commitResponse();				
				}
			}
			catch (NotAuthorizedException x) {
				 // Generate a response from the exception
				ResponseMessage errorResponse = x.getErrorResponse();
				remoteEndpoint.sendResponse(errorResponse);
			}
		}
		else {
			//------------------------------------------------------------
			// A server will only accept request messages from connected
			// clients.
			//------------------------------------------------------------
			String errorMsg = String.format("Rejecting message [%s] because it was not a Request, attempting to send error response.", message);
			_logger.error(errorMsg);
			//------------------------------------------------------------
			// Generate an error response.  Having a session id is optional.
			// We send this so that the remote side can potentially have
			// their session destroyed
			//------------------------------------------------------------
			ResponseMessage errorResponse =
				new ResponseMessage(message.getContext().getRequestId(),
							  	  message.getContext().getEndpointId(),
							  	  message.getContext().getSessionId(),
							  	  RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST,
							  	  errorMsg,
							  	  null);
			remoteEndpoint.sendResponse(errorResponse);
		}
	}

	/**
	 * Processes a Bind Message request
	 * @param message
	 * @param remoteEndpoint
	 * @return the response message for the Bind Request
	 * @throws Exception
	 */
	private ResponseMessage processBindMessage(BindRequestMessage message, CommunicationEndpoint remoteEndpoint) throws Exception {

    	if(_logger.isTraceEnabled()) {
    		_logger.trace("[msg id: {}] Processing Bind admin message", message.getRequestContext().getRequestId());
    	}

		ResponseMessage response = new ResponseMessage();
		response.getResponseContext().setRequestId(message.getRequestContext().getRequestId());
		response.getResponseContext().setEndpointId(message.getRequestContext().getEndpointId());
		
		//------------------------------------------
		// Establish the SuperUser Security Context
		//------------------------------------------
    	if(_logger.isTraceEnabled()) {
    		_logger.trace("[msg id: {}] setting SUPERUSER security context for Bind",message.getRequestContext().getRequestId());
    	}
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());	
		try {
			TransactionFactory.beginTransactionRequired();
	    	if(_logger.isTraceEnabled()) {
	    		_logger.trace("[msg id: {}] starting TX for Bind",message.getRequestContext().getRequestId());
	    	}
			List<String> bindings = message.getRequestContext().getNames();
			//---------------------------------------------------------------------
			// Add each name as a binding to the Endpoint Binding Provider
			//---------------------------------------------------------------------
			String gatewayName = message.getRequestContext().getGatewayName();
			String gatewayType = message.getRequestContext().getGatewayType();
			if (StringUtilities.isNonEmpty(gatewayName) && StringUtilities.isNonEmpty(gatewayType)) {
				remoteEndpoint.setName(gatewayName);
				if (!ThingManager.getInstance().hasEntity(gatewayName)) {
			    	if(_logger.isTraceEnabled()) {
			    		_logger.trace("[msg id: {}] setting SUPERUSER security context for Gateway Bind",message.getRequestContext().getRequestId());
			    	}
					ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
					try {						
						ThingTemplate gatewayTemplate = ThingTemplateManager.getInstance().getEntityDirect(gatewayType);
						if (gatewayTemplate == null) {
							throw new InvalidRequestException("Gateway Template [" + gatewayType + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
						if (!gatewayTemplate.implementsShape("Gateway")) {
							throw new InvalidRequestException("Gateway Template [" + gatewayType + "] Is Not A Valid Gateway Type", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
				    	if(_logger.isTraceEnabled()) {
				    		Object[] logParams = { message.getRequestContext().getRequestId(), gatewayName, gatewayType };
				    		_logger.trace("[msg id: {}] Binding as Gateway [name: {}, type: {}]", logParams);
				    	}
						Thing gatewayThing = ThingTemplateUtilities.createThingFromTemplate(gatewayType, gatewayName, gatewayName, false);
						gatewayThing.setEnabled(true);
						gatewayThing.activate();						
					} catch (Exception e) {
						throw new NotAuthorizedException(message, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, e.getMessage(), e);
					} finally {
				    	if(_logger.isTraceEnabled()) {
				    		_logger.trace("[msg id: {}] clearing SUPERUSER security context for Gateway Bind",message.getRequestContext().getRequestId());
				    	}
						ThreadLocalContext.clearSecurityContext();						
					}					
				} else {
					
					//-------------------------------------------------
					// if the thing already exists, the type should match
					//-------------------------------------------------
					ThingManager tMgr = ThingManager.getInstance();
					Thing existingThing = tMgr.getEntityDirect(gatewayName);
					String existingTemplate = existingThing.getThingTemplateName();
					
					if(!existingThing.IsDerivedFromTemplate(gatewayType)) {
						String errorMsg = String.format("unable to add binding for pre-existing Gateway Thing because existing Thing Template does not derive or match [existing: %s, provided: %s]",existingTemplate,gatewayType);
						throw new Exception(errorMsg);
					}				
					
				}

		    	if(_logger.isTraceEnabled()) {
		    		_logger.trace("[msg id: {}] checking Bind request to see if it already contains gateway [{}]", message.getRequestContext().getRequestId(), gatewayName);
		    	}
		    	if(!bindings.contains(gatewayName)) {
		    		if(_logger.isTraceEnabled()) {
		    			_logger.trace("[msg id: {}] adding gateway [{}] to bindings collection being added", message.getRequestContext().getRequestId(), gatewayName);
		    		}
					bindings.add(gatewayName);
		    	}

			}
	    	if(_logger.isTraceEnabled()) {
	    		_logger.trace("[msg id: {}] adding Binding registry entries for remote endpoint [endpoint id: {}]",message.getRequestContext().getRequestId(),remoteEndpoint.getId());
	    	}
			this.addEndpointRegistryBindings(bindings, remoteEndpoint);
			response.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS);
	    	if(_logger.isTraceEnabled()) {
	    		_logger.trace("[msg id: {}] setting Bind TX successful",message.getRequestContext().getRequestId(),remoteEndpoint.getId());
	    	}
			ThreadLocalContext.setTransactionSuccess(true);
		}
		catch (Exception e) {
			TransactionFactory.failure();
		    _logger.error("Bind request failed: [message: {}, error:{}]",message,e);
		    response.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		    response.getResponseContext().setResultMessage(e.getMessage());
			return response;
		}
		finally {
			//--------------------------------------------------------------
			// Because we potentially just performed a database modification
			// commit changes and transform the state!
			//--------------------------------------------------------------
	    	if(_logger.isTraceEnabled()) {
	    		_logger.trace("[msg id: {}] committing TX for Bind",message.getRequestContext().getRequestId());
	    	}
			TransactionFactory.endTransactionRequired();
			if(ThreadLocalContext.getTransactionSuccessStatus()) {
				try {
			    	if(_logger.isTraceEnabled()) {
			    		_logger.trace("[msg id: {}] post Bind dispatching of possible queued events",message.getRequestContext().getRequestId(),remoteEndpoint.getId());
			    	}
					ThreadLocalContext.dispatchQueuedEvents();
				}
				catch(Exception ePostProcessEvents) {
					_logger.error("Unable to post-process events after database commit",ePostProcessEvents);
				}
			}
			//--------------------------------------------------------------
			// Clean resources
			//--------------------------------------------------------------
	    	if(_logger.isTraceEnabled()) {
	    		_logger.trace("[msg id: {}] clearing SUPERUSER security context for Bind",message.getRequestContext().getRequestId());
	    	}
			ThreadLocalContext.cleanupContext();
		}
		return response;
	}

	/**
	 * Processes a Unbind Message request
	 * @param message
	 * @param remoteEndpoint
	 * @return ResponseMessage for the Unbind Request
	 * @throws Exception
	 */
	private ResponseMessage processUnbindMessage(BindRequestMessage message, CommunicationEndpoint remoteEndpoint) throws Exception {

		if(_logger.isTraceEnabled()) {
			_logger.trace("Processing Unbind admin message [msg id: {}]",message.getRequestContext().getRequestId());
		}

		ResponseMessage response = null;
		//------------------------------------------
		// Establish the SuperUser Security Context
		//------------------------------------------
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());	
		try {
			TransactionFactory.beginTransactionRequired();
			List<String> bindings = message.getRequestContext().getNames();
			//---------------------------------------------------------------------
			// Remove each name bound to this endpoint from the Endpoint Binding Provider
			//---------------------------------------------------------------------
			EndpointBindingRegistry registry = getEndpointBindingRegistry();
			for(String binding: bindings) {
				CommunicationEndpoint current = (CommunicationEndpoint)registry.getBindingToEndpointMap().get(binding);
				if(current == remoteEndpoint) {
					this.removeEndpointBinding(binding);
				}
				else {
					_logger.warn("Unbind request received on endpoint {} for thing {}, but thing already bound to endpoint {}",
							     new Object[]{remoteEndpoint,binding,current});
				}
			}
			//------------------------------------------------------------------------
			// If we are here, the unbind request has been processed for all the Ids
			//------------------------------------------------------------------------
			response = new ResponseMessage(message.getRequestContext().getRequestId(),
										   message.getContext().getEndpointId(),
										   message.getContext().getSessionId(),
										   RESTAPIConstants.StatusCode.STATUS_SUCCESS);
			ThreadLocalContext.setTransactionSuccess(true);
		}
		catch (Exception e) {
			TransactionFactory.failure();
			response = new ResponseMessage(message.getRequestContext().getRequestId(),
										   message.getContext().getEndpointId(),
										   message.getContext().getSessionId(),
										   RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
										   e.getMessage(),
										   null);
			return response;
		}
		finally {
			//--------------------------------------------------------------
			// Commit the transaction
			//--------------------------------------------------------------
			TransactionFactory.endTransactionRequired();
			if(ThreadLocalContext.getTransactionSuccessStatus()) {
				try {
					ThreadLocalContext.dispatchQueuedEvents();
				}
				catch(Exception ePostProcessEvents) {
					_logger.error("Unable to post-process events after database commit",ePostProcessEvents);
				}
			}
			//--------------------------------------------------------------
			// Clean resources
			//--------------------------------------------------------------
			ThreadLocalContext.cleanupContext();
		}
		return response;
	
	}
	/**
	 * Processes an Auth Request Message.
	 * @param authRequest
	 * @param authenticatingEndpointId
	 * @return the Session associated with the requesting user
	 * @throws NotAuthorizedException
	 */
	private BrilabexSessionCacheEntry processAuthenticateMessage(AuthRequestMessage authRequest, Integer authenticatingEndpointId) throws NotAuthorizedException {

		BrilabexSessionCacheEntry session = null;
		if(_logger.isTraceEnabled()) {
			_logger.trace("Processing Authenticate admin message [msg id: {}]", authRequest.getRequestContext().getRequestId());
		}
		try {
			String userId = null;
			SecurityClaims claims = authRequest.getRequestContext().getSecurityClaims();
			if(claims != null) {
				
				//---------------------------------------
				// See if we were sent a Username/Password combination
				//---------------------------------------
				HashMap<String,String> claimsMap = claims.getClaims();
				if(claimsMap.containsKey("userid")) {
					userId = claimsMap.get("userid");
					String password = "";
					if(claimsMap.containsKey("password")) {
						password = claimsMap.get("password");
					}
					//---------------------------------------
					// Valid and authenticate the credentials
					//---------------------------------------
					AuthenticationUtilities.validateCredentials(userId, password);
				}
				else if(claimsMap.containsKey("appKey")) {
					String appKeyId = claimsMap.get("appKey");
					ApplicationKey appKey = ApplicationKeyManager.getInstance().getApplicationKeyByID(appKeyId);
					if(appKey != null) {
						BrilabexUserNamePasswordCredentials credentials = new BrilabexUserNamePasswordCredentials(appKey.getUserNameReference());
						userId = credentials.getUser();
					}
					else {
						RESTAPIConstants.StatusCode rc = RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED;
						throw new NotAuthorizedException(authRequest, rc, "invalid AppKey SecurityClaim provided");			
					}
				}
				else {
					//---------------------------------------
					// Send back an error "Invalid Claim Options Provided"
					//---------------------------------------
					RESTAPIConstants.StatusCode rc = RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED;
					throw new NotAuthorizedException(authRequest, rc, "invalid SecurityClaims provided, must be Username/Password or AppKey");									
				}
			}
			else {
				//---------------------------------------
				// Send back an error "Invalid Claims Provided"
				//---------------------------------------
				RESTAPIConstants.StatusCode rc = RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED;
				throw new NotAuthorizedException(authRequest, rc, "missing SecurityClaims, must provide Username/Password or AppKey");
			}

			//----------------------------------------------------------
			// See if there is an existing session and if not create and
			// return a new session.
			//----------------------------------------------------------
			Integer existingSessionId = authRequest.getContext().getSessionId();
			session = getBrilabexSessionCache().lookupSession(existingSessionId,authenticatingEndpointId);
			if(session == null) {
				session = getBrilabexSessionCache().createNewSessionEntry(authenticatingEndpointId,userId);
			}
			return session;		
		}
		catch(AuthenticatorException x) {
			RESTAPIConstants.StatusCode rc = RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED;
			throw new NotAuthorizedException(authRequest, rc, x.getMessage(), x);			
		}
	}

	/**
	 * Helper method that generates an Authentication Response Message
	 * @param msgId is the requestId of the AuthRequest
	 * @param endpointId is the endointId of the AuthRequest
	 * @param sessionId is the ID of the new or existing session
	 * @param code is the HTTP Status Code used to indicate the response
	 * @return the Authentication Response
	 */
	private ResponseMessage generateAuthResponseMessage(Integer msgId, Integer endpointId, Integer sessionId, RESTAPIConstants.StatusCode code) {
		
		ResponseMessage response = new ResponseMessage(msgId,
													   endpointId,
													   sessionId,
													   code,
													   null,
													   null);
		return response;
	}
	
	/**
	 * Invoked when a new binding is added to the EndpointBindingProvider
	 * @param bindingId
	 * @param endpoint
	 */
	public void endpointBindingAdded(String bindingId, CommunicationEndpoint endpoint) {
		try {
			//--------------------------------------------------------------------
			// See if the bindingId corresponds to an actual ConnectedThing or if 
			// if it is a Gateway which contains an embedded thing name.  We need 
			// to handle this because Listeners are only installed on Things, 
			// not gateways.
			//--------------------------------------------------------------------
			String name = ThingUtilities.getActualThingName(bindingId);
			if (name != null) {
				//--------------------------------------------------------------------
				// Find the Thing directly instead of using utilities lookups because we have to cast to IEndpointBindingObserver
				// turning on all the flags that allow us to lookup ANYTHING
				//--------------------------------------------------------------------
				Thing thing = ThingUtilities.findThingDirect(name);
				if(thing != null) {
					if(thing instanceof IEndpointBindingObserver) {
						if(_logger.isInfoEnabled()) {
							_logger.info("Dynamically binding observer [name: {}]",bindingId);
						}
						IEndpointBindingObserver observer = (IEndpointBindingObserver)thing;
						observer.bindEndpoint(endpoint);
					}
					else {
						_logger.warn("Thing [" + name + "] is not a ConnectedThing");
					}
				}
			}
			else {
				if(_logger.isInfoEnabled()) {				
					_logger.info("No bound thing was found for [" + bindingId + "]");
				}
			}
		}
		catch(Exception x) {
			_logger.warn("Unable to activate the IEndpointBindingObserver [observer: {}, endpoint: {}]",bindingId,endpoint.getId(),x);
		}
	}

	/**
	 * Invoked when a binding is removed from the EndpointBindingProvider
	 */
	public void endpointBindingRemoved(String bindingId) {
		try {
			//--------------------------------------------------------------------
			// See if the bindingId corresponds to an actual ConnectedThing or if 
			// if it is a Gateway which contains an embedded thing name.  We need 
			// to handle this because Listeners are only installed on Things, 
			// not gateways.
			//--------------------------------------------------------------------
			String name = ThingUtilities.getActualThingName(bindingId);
			if(name != null) {
				//--------------------------------------------------------------------
				// Find the Thing directly instead of using utilities lookups because we have to cast to IEndpointBindingObserver
				// turning on all the flags that allow us to lookup ANYTHING
				//--------------------------------------------------------------------
				Thing thing = ThingUtilities.findThingDirect(name);
				if(thing != null) {
					if(thing instanceof IEndpointBindingObserver) {
						if(_logger.isInfoEnabled()) {
							_logger.info("Dynamically de-activing observer [name: {}]",bindingId);
						}
						//--------------------------------------------------------------------
						// Clear any existing endpoint bindings
						//--------------------------------------------------------------------
						IEndpointBindingObserver observer = (IEndpointBindingObserver)thing;
						observer.unbindEndpoint();
						//--------------------------------------------------------------------
						// If the thing is transient, remove it from the Transient Things cache
						//--------------------------------------------------------------------
						if(thing.isTransient()) {
							if(_logger.isInfoEnabled()) {
								_logger.info("Removing transient thing [name: {}]",name);
							}
							ThingManager.getInstance().removeTransientThing(thing);
						}
					}
					else {
						_logger.warn("Thing [" + name + "] is not a ConnectedThing");
					}
				}
				else {
					_logger.info("No Remote Thing was found for [" + name + "]");
				}
			}
			else {
				_logger.info("No Remote Thing was found for [" + bindingId + "]");
			}
		}
		catch(Exception x) {
			_logger.warn("Unable to de-activate the IEndpointBindingObserver [observer: {}]",bindingId,x);
		}	
	}

	/**
	 * Removes all bindings of the given endpoint from the Endpoint Binding Registry.
	 */
	@Override
	protected void removeEndpointFromBindingRegistry(CommunicationEndpoint removedEndpoint) throws Exception {
		try {
			TransactionFactory.beginTransactionRequired();
			HashSet<String> bindingsToRemove = this.getEndpointBindingRegistry().getEndpointBindings(removedEndpoint);
			if(bindingsToRemove != null && bindingsToRemove.size() > 0) {
				HashSet<String> bindingList = new HashSet<String>(bindingsToRemove);
				for(String binding: bindingList) {
					//---------------------------------------------------------------------------------------------
					// Remove the Endpoint Binding local to the Container, and remove this connected Thing ->
					// Endpoint Binding.
					//---------------------------------------------------------------------------------------------
					this.removeEndpointBinding(binding);
				}
			}
			ThreadLocalContext.setTransactionSuccess(true);
		}
		catch (Exception e) {
			//------------------------------------------
			// Handle any exceptions during the 
			// update.
			//------------------------------------------
			TransactionFactory.failure();
			throw e;
		} 
		finally {
			TransactionFactory.endTransactionRequired();
			if(ThreadLocalContext.getTransactionSuccessStatus()) {
				try {
					ThreadLocalContext.dispatchQueuedEvents();
				}
				catch(Exception ePostProcessEvents) {
					_logger.error("Unable to post-process events after database commit",ePostProcessEvents);
				}
			}
			ThreadLocalContext.cleanupContext();
		}
	}

}
