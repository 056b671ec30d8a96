/*
 * Runs the server side of always-on connections: it authenticates endpoints into sessions,
 * executes API requests under each session's security context, and maps binding names to endpoints
 * in the binding registry. Binding names can be thing names, '*'-prefixed unbound names or gateway
 * names. Auth, clear-auth and API requests either go to the WS execution subsystem or run on the
 * calling thread, depending on useAsync; bind and unbind always run inline, inside a superuser
 * context and a required transaction. A single-threaded scheduler, started by startModule and
 * stopped by stopModule, refreshes a liveness cache, unbinds endpoints silent for over two minutes
 * on the singleton server, and maintains routing groups. The routing group service is told of
 * every endpoint add, removal, bind and unbind, so that multi-bind and federated things can be
 * bound to a group endpoint instead of one connection.
 */
package com.brilabex.communications.platform.modules;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.values.Tuple3;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IEndpointBindingObserver;
import com.brilabex.communications.common.endpoints.IMessageProcessor;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.platform.security.BrilabexSessionCache;
import com.brilabex.communications.platform.security.BrilabexSessionCacheEntry;
import com.brilabex.communications.server.endpoints.ClaimsValidator;
import com.brilabex.communications.server.endpoints.DispatchingServerEndpoint;
import com.brilabex.communications.server.endpoints.EndpointBindingRegistry;
import com.brilabex.communications.server.endpoints.PlatformAlwaysOnEndpoint;
import com.brilabex.communications.server.endpoints.RoutingGroupService;
import com.brilabex.communications.server.endpoints.RoutingGroupServiceImpl;
import com.brilabex.communications.server.endpoints.ServerCommunicationEndpoint;
import com.brilabex.communications.server.modules.ServerCommunicationModuleBase;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.sdk.api.protocol.message.Request;
import com.brilabex.sdkbackport.Response;
import com.brilabex.sdk.impl.protocol.v1.V1AuthMessage;
import com.brilabex.sdk.impl.protocol.v1.V1BindMessage;
import com.brilabex.sdkbackport.V1ResponseMessage;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.applicationkeys.NonceKey;
import com.brilabex.security.authentication.AuthenticationType;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.security.authentication.AuthenticatorException;
import com.brilabex.security.authentication.AuthenticatorManager;
import com.brilabex.security.authentication.ISecurityClaimsAuthenticator;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.NonceKeyManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.websockets.BindProtectionPolicy;
import com.brilabex.system.subsystems.wsexecution.WSExecutionProcessingSubsystem;
import com.brilabex.system.subsystems.wsexecution.processor.RequestMessageHandler;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.context.WSExecutionContext;
import com.brilabex.webservices.processors.APIProcessor;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.cache.Cache;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Acts as the IMessageProcessor of every endpoint it creates, so API messages come back through
 * process, and as the PlatformAlwaysOnRequestHandler for auth, clear-auth, bind and unbind
 * requests.
 */
public final class DispatchingServerCommunicationModule
		extends ServerCommunicationModuleBase
		implements IMessageProcessor, PlatformAlwaysOnRequestHandler, IDispatchingServerCommunicationModule {

	/**
	 * delay passed when dispatching queued events after a bind; zero dispatches them as soon as possible
	 */
	private static final int BIND_EVENT_DISPATCH_DELAY = 0;

	/**
	 * Multi bind shape
	 */
	private static final String MULTI_BIND_REMOTE_THING_SHAPE = "MultiBindRemoteThing";

    /**
     * General application log for errors and traces of bind, unbind and auth processing.
     */
    private static Logger _logger =
        LogUtilities.getInstance().getApplicationLogger(DispatchingServerCommunicationModule.class);
    
    /**
     * Communication log, used for endpoint configuration traces and the debug dumps in
     * logEndpoints.
     */
    private static Logger _communicationlogger =
        LogUtilities.getInstance().getCommunicationLogger(DispatchingServerCommunicationModule.class);
    
    /**
     * Receives bind-conflict warnings under both bind protection policies. Each use is guarded by
     * isWarnEnabled, because building the endpoint map for the message costs registry lookups.
     */
    private static Logger _securityLogger =
        LogUtilities.getInstance().getSecurityLogger(DispatchingServerCommunicationModule.class);

    /**
     * When true, auth, clear-auth and API requests are handed to the WS execution subsystem; when
     * false they run on the calling thread. The public constructor passes true.
     */
    private final boolean useAsync;

    /**
     * Read once at construction. It decides whether endpoint removal drops bindings immediately
     * and whether routing groups are synced every 100 ms.
     */
    private final boolean clustered;

    /**
     * One minute in milliseconds: 1 * 60 * 1000 = 60000.
     */
    protected static int DEAD_REQUEST_REMOVAL_TIME = 1 * 60 * 1000;

    /**
     * Static, so every instance of this module in the JVM shares it; fairness is off. It is held
     * across validation and registration of a bind's whole binding list.
     */
    private static final ReentrantLock ENDPOINT_BINDING_LOCK = new ReentrantLock(false);
    
    /**
     * Initial delay and period of the routing-group cleanup task.
     */
    private static final Duration CLEANUP_ROUTING_GROUPS_INTERVAL = Duration.ofSeconds(30);
    
    /**
     * Initial delay and period of the routing-group sync task, which is scheduled only in
     * clustered mode.
     */
    private static final Duration SYNC_ROUTING_GROUPS_INTERVAL = Duration.ofMillis(100);

    /**
     * Session entries looked up by session id and checked against an endpoint global id. Used for
     * auth, clear-auth, API request security and endpoint queries.
     */
    private BrilabexSessionCache _brilabexSessionCache = new BrilabexSessionCache();
    /**
     * One worker thread, so the periodic tasks never run at the same time as each other; null
     * before startModule and after stopModule.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Maps an endpoint global id to the epoch milliseconds when it was last seen. Entries more
     * than two minutes old are swept by unbindDisconnectDeadEndpoints.
     */
    private Cache<UUID, Long> endpointLivenessCache;
    /**
     * Handles kept so stopModule can cancel each scheduled task; syncRoutingGroupsFuture stays
     * null when not clustered.
     */
    private ScheduledFuture<?> updateLivenessFuture = null;
    private ScheduledFuture<?> unbindDeadEndpointsFuture = null;
    private ScheduledFuture<?> cleanupRoutingGroupsFuture = null;
    private ScheduledFuture<?> syncRoutingGroupsFuture = null;
    /**
     * Built in the constructor, before startModule schedules its cleanup and sync methods.
     */
    private RoutingGroupService routingGroupService = null;


    /**
     * Defaults to asynchronous request processing.
     */
    public DispatchingServerCommunicationModule() {
        this( true);
    }

    DispatchingServerCommunicationModule(boolean useAsync) {
    	this.endpointLivenessCache = CacheProvider.getInstance().getCache(
    			"dispatchingServerCommunicationModule_endpointLivenessCache");
        this.useAsync = useAsync;

        boolean isClustered = false;
        // Any failure reading the setting leaves the module in non-clustered mode.
        try {
			isClustered = PlatformSettings.getInstance().isClusteredModeEnabled();
		} catch (Exception e) {
		}
        clustered = isClustered;

		// Receives the live endpoint map, the binding registry and this module, so its later calls
		// see endpoints as they are added and removed.
		routingGroupService = new RoutingGroupServiceImpl(clustered, getEndpointsByGlobalId(),
				getEndpointBindingRegistry(), this);
    }
    
    /**
     * The liveness refresh and the dead-endpoint sweep both start after 30 seconds and repeat
     * every 30 seconds. With a single pool thread, a slow run delays the other tasks instead of
     * overlapping them.
     */
    protected void startModule() throws Exception {
        this.executor = new ScheduledThreadPoolExecutor(1);
        updateLivenessFuture = executor.scheduleAtFixedRate(this::updateEndpointLiveness,
                30L, 30L, TimeUnit.SECONDS);
        unbindDeadEndpointsFuture = executor.scheduleAtFixedRate(this::unbindDisconnectDeadEndpoints,
                30L, 30L, TimeUnit.SECONDS);
        // getSeconds() of the 30-second Duration gives 30, matching the SECONDS unit.
        cleanupRoutingGroupsFuture = executor.scheduleAtFixedRate(routingGroupService::cleanupRoutingGroups,
				CLEANUP_ROUTING_GROUPS_INTERVAL.getSeconds(), // initialDelay
				CLEANUP_ROUTING_GROUPS_INTERVAL.getSeconds(), // period
				TimeUnit.SECONDS);
        if (clustered) {
        	// Expressed in milliseconds: toMillis() of the 100 ms Duration gives 100, while
        	// getSeconds() would give 0.
        	syncRoutingGroupsFuture = executor.scheduleAtFixedRate(routingGroupService::syncRoutingGroups,
    				SYNC_ROUTING_GROUPS_INTERVAL.toMillis(), // initialDelay
    				SYNC_ROUTING_GROUPS_INTERVAL.toMillis(), // period
    				TimeUnit.MILLISECONDS);
		}
    }

     /**
      * Each future is cancelled with interruption and cleared before the executor is shut down, so
      * a later startModule can schedule fresh tasks on a new executor.
      */
     protected void stopModule() throws Exception {
         if(updateLivenessFuture != null) {
             updateLivenessFuture.cancel(true);
             updateLivenessFuture = null;
         }
         if(unbindDeadEndpointsFuture != null) {
             unbindDeadEndpointsFuture.cancel(true);
             unbindDeadEndpointsFuture = null;
         }
         if(cleanupRoutingGroupsFuture != null) {
        	 cleanupRoutingGroupsFuture.cancel(true);
        	 cleanupRoutingGroupsFuture = null;
         }
         if(syncRoutingGroupsFuture != null) {
         	 syncRoutingGroupsFuture.cancel(true);
         	 syncRoutingGroupsFuture = null;
         }
         // The shutdown result logs its outcome under this class's simple name.
         ExecutorServiceUtilities.attemptShutdown(executor)
            .logDefaultMessages(_logger, this.getClass().getSimpleName());
         this.executor = null;
    }
     
     /**
      * Stamps every endpoint this module currently holds with the current time. While this runs
      * every 30 seconds, a held endpoint never ages past the two-minute limit of the sweep.
      */
     private void updateEndpointLiveness() {
         for(Map.Entry<UUID, CommunicationEndpoint> endpoint : getEndpointsByGlobalId().entrySet()) {
             endpointLivenessCache.put(endpoint.getKey(), System.currentTimeMillis());
         }
     }
     
     /**
      * Only the singleton server sweeps. An entry more than 120000 ms (2 * 60 * 1000) old has all
      * its bindings removed: last seen at 0 and checked at 125000 gives 125000 > 120000, so it is
      * unbound; checked at 90000, it is kept.
      */
     private void unbindDisconnectDeadEndpoints() {
         if(BrilaBexServer.getInstance().isSingletonServer()) {
             Set<UUID> endpointGlobalIdsRemoved = new HashSet<UUID>();
             // Registry removal, and the observer callbacks it fires, run under a superuser
             // context that the finally block clears.
             ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
             try {
                 endpointLivenessCache.forEach((entry) -> {
                     long currentTime = System.currentTimeMillis();
                     if(currentTime - entry.getValue() > 2 * 60 * 1000) {
                         // A failure on one endpoint is logged and its id is not recorded. Its
                         // liveness entry therefore stays, and the endpoint is tried again on the
                         // next run.
                         try {
                             UUID endpointGlobalId = entry.getKey();
                             removeAllEndpointBindings(endpointGlobalId);
                             endpointGlobalIdsRemoved.add(endpointGlobalId);
                         } catch(Exception e) {
                             _logger.error("Failure while unbinding all for endpoint {}", entry.getKey(), e);
                         }
                     }
                 });
                 // Liveness entries and routing-group children are removed only for endpoints
                 // whose bindings were removed, and only after the iteration over the cache has
                 // finished.
                 if (!endpointGlobalIdsRemoved.isEmpty()) {
					endpointLivenessCache.removeAll(endpointGlobalIdsRemoved);
					routingGroupService.removeExpiredChildren(endpointGlobalIdsRemoved);
                 }
             } finally {
                 _logger.trace("clearing SUPERUSER security context for unbind dead endpoints");
                 ThreadLocalContext.clearSecurityContext();
             }
         }
     }
     
    private BrilabexSessionCache getBrilabexSessionCache() {
        return this._brilabexSessionCache;
    }

    @Override
    protected CommunicationEndpoint createNewEndpoint(int endpointId, UUID globalId) {
        // Each new endpoint sends its incoming messages back to process on this module and
        // registers this module as its container.
        CommunicationEndpoint serverEndpoint = new DispatchingServerEndpoint(endpointId, globalId);

        // set send ping after send
        boolean pingAfterSend =
            (Boolean) getConfiguration().getValueWithDefault("CommonConfigTable", "pingAfterSend", false);
        // pingAfterSend is read from CommonConfigTable on every endpoint creation and defaults to
        // false.
        serverEndpoint.setMessageProcessor(this);
        serverEndpoint.registerContainer(this);
        serverEndpoint.setPingAfterSend(pingAfterSend);

        if (_communicationlogger.isTraceEnabled()) {
            // The placeholder is filled with an empty string or 'not ', so the log reads
            // 'configured to send' or 'configured not to send'.
            _communicationlogger.trace("[endpoint id: {}] endpoint configured {}to send ping after every message",
                    serverEndpoint.getId(), pingAfterSend ? "" : "not ");
        }

        return serverEndpoint;
    }

    @Override
    protected V1ResponseMessage authenticateConnection(V1AuthMessage authRequest, Integer authenticatingEndpointId, UUID globalEndpointId, ClaimsValidator claimsValidator)
            throws NotAuthorizedException {
        // Synchronous auth path: processAuthenticateMessage either returns a session id or throws
        // NotAuthorizedException. The success response carries both the authenticating endpoint id
        // and that session id.
        int sessionId = processAuthenticateMessage(authRequest, globalEndpointId, claimsValidator);
        V1ResponseMessage response = authRequest.createSuccessResponse();
        response.getMessageHeader().setEndpointId(authenticatingEndpointId);
        response.getMessageHeader().setSessionId(sessionId);
        return response;
    }

    @Override
    public void handleRequest(Request request, PlatformAlwaysOnEndpoint endpoint, ClaimsValidator claimsValidator) {
        // Auth and clear-auth go through dispatch, so they may run on the WS execution subsystem;
        // bind and unbind always run on the caller's thread. A NotAuthorizedException escaping a
        // branch becomes a STATUS_UNAUTHORIZED response with its message. Any other exception
        // becomes STATUS_INTERNAL_ERROR, with a message naming the request.
        try {
            if (request.isAuth()) {
                //use asynchronous processing if configured
                dispatch(request.as(V1AuthMessage.class), endpoint, new ProcessAuthRequestMessage(claimsValidator));
            } else if (request.isClearAuth()) {
                dispatch(request.as(V1AuthMessage.class), endpoint, this::processClearAuthRequestMessage);
            } else if (request.isBind()) {
                processBindMessage(request.as(V1BindMessage.class), endpoint);
            } else if (request.isUnbind()) {
                processUnbindMessage(request.as(V1BindMessage.class), endpoint);
            } else {
                // Reached for a request that carries none of the four flags.
                throw new IllegalStateException("Received V1AuthMessage which was not marked as auth or clearauth");
            }
        } catch (NotAuthorizedException e) {
        	_logger.error("Authorization failure while executing message {}, sending error response to caller!",
            		request.getMessageHeader(), e);
            Response response = request.createResponse(StatusCode.STATUS_UNAUTHORIZED, e.getMessage());
            // A failed send of the error response is only logged by the callback.
            endpoint.sendResponse(response).whenComplete(DispatchingServerCommunicationModule::logErrorOnSendFailure);
        } catch (Exception e) {
        	String errorMsg = String.format("Error trying to process message: %s %s", e.getMessage(),
                    request);
        	_logger.error(errorMsg, e);
            Response response = request.createResponse(StatusCode.STATUS_INTERNAL_ERROR, errorMsg);
            endpoint.sendResponse(response).whenComplete(DispatchingServerCommunicationModule::logErrorOnSendFailure);
        }
    }


    /**
     * Entry point for messages from endpoints built by createNewEndpoint; only APIRequestMessage
     * is executed. Any other type is answered with STATUS_BAD_REQUEST, echoing the request id,
     * endpoint id and session id from its context so the caller can match the reply.
     */
    public void process(BrilabexMessage message, CommunicationEndpoint remoteEndpoint)
            throws Exception {
        if (_logger.isTraceEnabled()) {
            _logger.trace("message[{}]", null != message ? message.getClass().getName() : "NULL");
        }

        if (message instanceof APIRequestMessage) {
            processAPIRequestMessage((APIRequestMessage) message, remoteEndpoint);
        } else {

            String errorMsg = String.format("Rejecting message [%s] because it was not a Request, attempting to send error response.", message);
            _logger.error(errorMsg);

            ResponseMessage response = new ResponseMessage(message.getContext().getRequestId(),
                    message.getContext().getEndpointId(), message.getContext().getSessionId(),
                    StatusCode.STATUS_BAD_REQUEST, errorMsg, null);
            remoteEndpoint.sendResponse(response);

        }
    }

    /**
     * Get endpoint for a particular binding name (from the binding registry)
     */
    public CommunicationEndpoint getEndpointForBindingName(String name) {
        return getEndpointBindingRegistry().findEndpointForBinding(name);
    }

    private <T extends Request> void dispatch(T message, PlatformAlwaysOnEndpoint endpoint,
            RequestMessageHandler<T> messageProcessor) throws Exception {
        // Runs the handler either through WSExecutionProcessingSubsystem, which is given the
        // message, endpoint and handler, or directly on this thread. In the direct case exceptions
        // propagate to handleRequest.
        if(useAsync) {
            WSExecutionProcessingSubsystem wsExec = WSExecutionProcessingSubsystem.getSubsystemInstance();
            wsExec.processRequestAsync(message, endpoint, messageProcessor);
        } else {
            messageProcessor.process(message, endpoint);
        }
    }

    /**
     * AUTH handler that carries the endpoint's ClaimsValidator, so dispatch can receive validator
     * and processing as one RequestMessageHandler.
     */
    private class ProcessAuthRequestMessage implements RequestMessageHandler<V1AuthMessage> {
        private ClaimsValidator claimsValidator;

        public ProcessAuthRequestMessage(ClaimsValidator claimsValidator) {
            this.claimsValidator = claimsValidator;
        }

        /**
         * Authentication failures are answered here, with the exception's own status code and
         * session id -1, so they do not reach handleRequest's catch. A failed send is only logged.
         */
        @Override
        public void process(V1AuthMessage message, PlatformAlwaysOnEndpoint endpoint) throws Exception {

            try {
                int sessionId = DispatchingServerCommunicationModule.this.processAuthenticateMessage(message,
                		endpoint.getLegacyEndpoint().getGlobalId(), claimsValidator);
                V1ResponseMessage response = message.createSuccessResponse();
                response.getMessageHeader().setSessionId(sessionId);
                endpoint.sendResponse(response).whenComplete((value,error) -> {
                    if(error != null) {
                        _logger.error("Unable to send response to AUTH back to caller: {}", error.getMessage(), error);
                    }
                });
            } catch(NotAuthorizedException e) {
                _logger.error("Authentication request failed!", e);

                V1ResponseMessage errorResponse = message.createResponse(e.getStatusCode(), e.getMessage());
                errorResponse.getMessageHeader().setSessionId(-1);
                endpoint.sendResponse(errorResponse).whenComplete((value, error) -> {
                   if(error != null) {
                       _logger.error("Unable to send ERROR response back to caller: {}", error.getMessage(), error);
                   }
                });
            }
        }
    }

    /**
     * Handle <code>V1AuthMessage</code> that is flagged as a ClearAuth request
     */
    private void processClearAuthRequestMessage(V1AuthMessage message, PlatformAlwaysOnEndpoint endpoint)
            throws Exception {
        Integer sessionId = message.getMessageHeader().getSessionId();
        UUID callerGlobalId = endpoint.getLegacyEndpoint().getGlobalId();
        // The && short-circuits: removeSession runs only when the session is valid for the
        // caller's global id. An unknown id, or one tied to another endpoint, yields
        // STATUS_NOT_FOUND without touching the cache.
        boolean removed = getBrilabexSessionCache().isSessionValid(sessionId, callerGlobalId)
                && getBrilabexSessionCache().removeSession(sessionId);
        StatusCode rc = removed ? StatusCode.STATUS_SUCCESS : StatusCode.STATUS_NOT_FOUND;
        Response response = message.createResponse(rc);
        endpoint.sendResponse(response).whenComplete((value, error) -> {
            if(error != null) {
                _logger.error("Unable to send response to CLEARAUTH back to caller: {}", error.getMessage(), error);
            }
        });
    }

    /**
     * Handle <code>APIRequestMessage</code> received on an endpoint
     */
    private void processAPIRequestMessage(APIRequestMessage message, CommunicationEndpoint endpoint)
            throws Exception {

        try {
            Integer sessionId = message.getContext().getSessionId();
            UUID globalEndpointId = endpoint.getGlobalId();

            // Session lookup and security-context resolution sit outside the inner try. A
            // NotAuthorizedException from them is answered by the outer catch with a hand-built
            // ResponseMessage, while failures during execution are reported through the execution
            // context.
            BrilabexSessionCacheEntry sessionCacheEntry = getBrilabexSessionCache().getSession(sessionId);

            SecurityContext securityContext =
                getBrilabexSessionCache().lookupSecurityContext(sessionCacheEntry, sessionId, globalEndpointId);

            WSExecutionContext context = new WSExecutionContext(endpoint);

            try {
                context.getRequestContext().initializeFromBinary(message.getContent());
                context.getRequestContext().setForceWrites(true);
                // Request and endpoint ids decoded from the content are copied into the response
                // context so the committed response can be correlated.
                context.getResponseContext().setRequestId(context.getRequestContext().getRequestId());
                context.getResponseContext().setEndpointId(context.getRequestContext().getEndpointId());

                // In async mode the subsystem receives the context, security context, session
                // entry and endpoint id, and nothing is committed here.
                if (useAsync) {
                    WSExecutionProcessingSubsystem.getSubsystemInstance().addExecutionRequest(context, securityContext,
                            sessionCacheEntry, globalEndpointId);
                } else {
                    // Sync mode executes on this thread under the session's security context and
                    // commits a STATUS_SUCCESS response holding the dispatch result.
                    ThreadLocalContext.setSecurityContext(securityContext);
                    context.getResponseContext().setResult(
                            APIProcessor.dispatchRequest(context, sessionCacheEntry, globalEndpointId));
                    context.getResponseContext().setResultCode(StatusCode.STATUS_SUCCESS);
                    context.commitResponse();
                }

            } catch (Exception e) {
                _logger.error("Error executing APIRequest message, sending ERROR ResponseMessage to caller!", e);
                // applyError fills the response context from the exception before the commit, so
                // the caller still gets a reply.
                context.getResponseContext().applyError(e);
                context.commitResponse();
            }
        } catch (NotAuthorizedException e) {
            _logger.error("Error executing API request message, sending error response to caller!", e);
            ResponseMessage response = new ResponseMessage(message.getContext().getRequestId(),
                    message.getContext().getEndpointId(), message.getContext().getSessionId(),
                    e.getStatusCode(), e.getMessage(), null);
            endpoint.sendResponse(response);

        }

    }
    
    /**
     * The whole bind runs in one required transaction: optional gateway setup, validation of all
     * bindings, registration of all bindings, then a success response. On any exception the
     * transaction is marked failed and the exception is rethrown to handleRequest, which replies
     * with an error. Queued events are dispatched only after a successful commit.
     */
    private void processBindMessage(V1BindMessage message, PlatformAlwaysOnEndpoint remoteEndpoint) throws Exception {
        int requestId = message.getMessageHeader().getRequestId();

        _logger.trace("[msg id: {}] Processing bind message", requestId);
        
        // Binding runs under a superuser security context.
        _logger.trace("[msg id: {}] setting SUPERUSER security context for Bind", requestId);
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        try {
            TransactionFactory.beginTransactionRequired();

            _logger.trace("[msg id: {}] starting TX for Bind", requestId);

            ThingManager thingManager = ThingManager.getInstance();
            List<String> bindings = message.getNames();
            String gatewayName = message.getGatewayName();
            String gatewayType = message.getGatewayType();
            String routingGroup = message.getRoutingGroup();
            // Gateway handling needs both a name and a type. The endpoint takes the gateway name,
            // which doActualBinding later compares with the '@' suffix of unbound names.
            if (StringUtilities.isNonEmpty(gatewayName) && StringUtilities.isNonEmpty(gatewayType)) {
            	remoteEndpoint.setName(gatewayName);
                // A missing gateway thing is created from the given template. That template must
                // exist and implement the Gateway shape; otherwise an InvalidRequestException is
                // raised and rewrapped below.
                if (!thingManager.hasEntity(gatewayName)) {

                    // Temporarily elevate to superuser so the gateway thing can be created
                    _logger.trace("[msg id: {}] setting SUPERUSER security context for Gateway Bind", requestId);
                    ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

                    try {

                        ThingTemplate gatewayTemplate = ThingTemplateManager.getInstance().getEntityDirect(gatewayType);
                        if (gatewayTemplate == null) {
                            throw new InvalidRequestException("Gateway Template [" + gatewayType + "] Does Not Exist",
                                    StatusCode.STATUS_BAD_REQUEST);
                        }

                        if (!gatewayTemplate.implementsShape("Gateway")) {
                            throw new InvalidRequestException(
                                    "Gateway Template [" + gatewayType + "] Is Not A Valid Gateway Type",
                                    StatusCode.STATUS_BAD_REQUEST);
                        }

                        if (_logger.isTraceEnabled()) {
                            Object logParams[] = new Object[] { requestId, gatewayName, gatewayType };
                            _logger.trace("[msg id: {}] Binding as Gateway [name: {}, type: {}]", logParams);
                        }

                        // The new thing is recorded as an ephemeral ADD change with its template
                        // and name, then enabled and activated without a save.
                        Thing gatewayThing = ThingTemplateUtilities.createThingFromTemplate(gatewayType, gatewayName,
                                gatewayName, false);
                        // add ephemeral thing change log to gateway thing
                        thingManager.addEphemeralThingChangeLog(Collections.singletonList(new Tuple3(gatewayType, gatewayName, ThingManager.ephemeralThingOperation.ADD.toString())));
                        gatewayThing.setEnabled(true);

                        // Ephemeral thing: activated without being saved
                        gatewayThing.activate();

                    } catch(Exception e) {
                        // Every failure while creating the gateway, a bad template included,
                        // reaches the caller as STATUS_UNAUTHORIZED with the original message.
                        throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, e.getMessage(), e);
                    } finally {
                        _logger.trace("[msg id: {}] clearing SUPERUSER security context for Gateway Bind", requestId);
                        ThreadLocalContext.clearSecurityContext();
                    }

                } else {
                	// An existing gateway thing is reused only if its template matches or derives
                	// from the requested type; otherwise the bind fails with a message naming both
                	// templates.
                	Thing existingThing = thingManager.getEntityDirect(gatewayName);
                	String existingTemplate = existingThing.getThingTemplateName();
                	if (!existingThing.IsDerivedFromTemplate(gatewayType)) {
    					String errorMsg = String.format("unable to add binding for pre-existing Gateway Thing because existing Thing Template does not derive or match [existing: %s, provided: %s]", existingTemplate, gatewayType);
    					throw new Exception(errorMsg);
                	}
                }
                
                _logger.trace("[msg id: {}] checking Bind request to see if it already contains gateway [{}]", requestId, gatewayName);
                // The gateway is bound along with the listed names, and the message's list is
                // changed in place. For names [Sensor1] and gateway GW1 the bindings become
                // [Sensor1, GW1]; if GW1 is already listed, nothing is added.
                if (!bindings.contains(gatewayName)) {
                    _logger.trace("[msg id: {}] adding gateway [{}] to bindings collection being added",
                    		requestId, gatewayName);
                	bindings.add(gatewayName);
                }
            }

            try {
            	// Every binding is validated before any is registered, so a conflict found during
            	// validation rejects the request before any name is added. The lock keeps another
            	// bind from changing the registry between the two passes.
            	ENDPOINT_BINDING_LOCK.lock();
          
                // add the binding(s) to the registry
                _logger.trace("[msg id: {}] adding Binding registry entries for remote endpoint [endpoint id: {}]",
                		requestId, remoteEndpoint);

                _logger.trace("[msg id: {}] Bindings Validation started", requestId);
				bindings.forEach(binding -> validateBindConflicts(binding,
						remoteEndpoint.getLegacyEndpoint(), routingGroup));
				_logger.trace("[msg id: {}] Bindings Validation completed", requestId);
				doActualBinding(message.getRoutingGroup(), bindings, remoteEndpoint.getLegacyEndpoint());
			} finally {
				ENDPOINT_BINDING_LOCK.unlock();
			}

            // mark the transaction successful
            _logger.trace("[msg id: {}] setting Bind TX successful", requestId, remoteEndpoint.getId());
            // Flagging success here lets the finally block commit and then dispatch queued events;
            // a thrown exception skips it.
            ThreadLocalContext.setTransactionSuccess(true);

            // send the bind response back
            Response response = message.createSuccessResponse();
            remoteEndpoint.sendResponse(response).whenComplete(DispatchingServerCommunicationModule::logErrorOnSendSuccess);

        } catch(Exception e) {
        	// Marks the transaction for rollback before endTransactionRequired runs in the finally
        	// block.
        	TransactionFactory.failure();
        	_logger.error("Bind request failed: [message: {}, error:{}]",
        			new Object[] { message, e.getMessage(), e });
        	throw e;
        } finally {
        	_logger.trace("[msg id: {}] committing TX for Bind", requestId);
        	// Guarantee transaction attempts to complete
        	TransactionFactory.endTransactionRequired();

            // Attempt to post-process events if transaction was successfully committed
            if(ThreadLocalContext.getTransactionSuccessStatus()) {
                try {
                    if(_logger.isTraceEnabled()) {
                        _logger.trace("[msg id: {}] post Bind dispatching of possible queued events", requestId, remoteEndpoint.getId());
                    }
                    ThreadLocalContext.dispatchQueuedEventsAsync(BIND_EVENT_DISPATCH_DELAY, TimeUnit.SECONDS);

                } catch(Exception ePostProcessEvents) {
                    _logger.error("Unable to post-process events after database commit", ePostProcessEvents);
                }
            }

            // turn down the security context
            _logger.trace("[msg id: {}] clearing SUPERUSER security context for Bind", requestId);
            // Tears down the ThreadLocalContext state for this request, including the security
            // context.
            ThreadLocalContext.cleanupContext();
       }
    }
    
	/**
	 * Registers each binding, choosing per name between the connecting endpoint and a
	 * routing-group endpoint. A RemoteThing that implements MultiBindRemoteThing, or reports
	 * federated after setFederatedOrContinue, goes to getOrCreateGroup(routingGroup, thingName).
	 * So does an unresolved '*' name ending in '@' plus the endpoint's name when a routing group
	 * is given. With endpoint GW1 and group rg, an unresolved '*Pump@GW1' goes to the group, while
	 * a plain thing binds straight to the endpoint.
	 */
	private void doActualBinding(String routingGroup, Collection<String> bindings, CommunicationEndpoint remoteEndpoint)
			throws Exception {
		for (String binding : bindings) {
			String thingName = binding;
			// '*'-prefixed names are mapped through ThingManager. A null result means no thing
			// matches, yet the binding string is still registered.
			if (binding.startsWith(Character.toString('*'))) {
				// handle unbound thing
				thingName = ThingManager.getInstance().getActualThingName(binding);
			}

			Thing thingToBind = (thingName == null) ? null : ThingManager.getInstance().getEntity(thingName);
			CommunicationEndpoint resolvedEndpoint = remoteEndpoint;
			_logger.info("Bind attempt. Binding: {}, thingName: {}, thing: {}, isRemoteThing: {}, isHS? {} ", binding,
					thingName, thingToBind, thingToBind instanceof RemoteThing,
					(thingToBind != null && thingToBind.implementsShape(MULTI_BIND_REMOTE_THING_SHAPE)));

			boolean groupFederatedUnboundThings = thingName == null && binding.startsWith(Character.toString('*'))
					&& binding.endsWith("@" + remoteEndpoint.getName()) && routingGroup != null;
			boolean isRemoteThing = thingToBind != null && thingToBind instanceof RemoteThing;
			if (isRemoteThing) {
				((RemoteThing)thingToBind).setFederatedOrContinue(resolvedEndpoint);
			}
			if ((isRemoteThing && (thingToBind.implementsShape(MULTI_BIND_REMOTE_THING_SHAPE)
							|| ((RemoteThing)thingToBind).isFederated()))
					|| groupFederatedUnboundThings
					) {
				resolvedEndpoint = routingGroupService.getOrCreateGroup(routingGroup, thingName);
			}

			// The previous holder is captured before cleanup may remove it, so processBind can
			// compare the old and new endpoints.
			CommunicationEndpoint oldBinding = getEndpointBindingRegistry().findEndpointForBinding(binding);
			try {
				cleanUpBindingRegistry(binding, resolvedEndpoint);
			} catch(Exception e) {
				routingGroupService.cleanupEndpointDueToBindConflict(resolvedEndpoint);
				throw e;
			}
			addEndpointRegistryBinding(binding, resolvedEndpoint);
			// Passes the old holder, the endpoint actually bound (possibly a group) and the
			// connecting endpoint.
			routingGroupService.processBind(oldBinding, resolvedEndpoint, remoteEndpoint);
		}
	}
	
	/**
	 * Checks one binding against the bind protection policy and throws RuntimeException to reject
	 * it; it is called for every binding before any is registered. Unresolvable '*' names return
	 * early and are never rejected here. The target is swapped for the routing group just as
	 * doActualBinding does, so the comparisons use the endpoint that would hold the binding.
	 */
	private void validateBindConflicts(String binding, CommunicationEndpoint remoteEndpoint, String routingGroup) {
		String thingName = binding;
		if(binding.startsWith(Character.toString('*'))){
			// handle unbound thing
			thingName = ThingManager.getInstance().getActualThingName(binding);
		}
		if(thingName == null) {
			return;
		}
		Thing thingToBind = ThingManager.getInstance().getEntityDirect(thingName);
		String effectiveIdentifier = (thingToBind == null) ? null : thingToBind.getEffectiveIdentifier();

		boolean 
			groupFederatedUnboundThings = thingName == null && binding.startsWith(Character.toString('*'))
					&& binding.endsWith("@" + remoteEndpoint.getName()) && routingGroup != null,
			isRemoteThing = thingToBind != null && thingToBind instanceof RemoteThing;
		if (isRemoteThing) {
			((RemoteThing)thingToBind).setFederatedOrContinue(remoteEndpoint);
		}
		if (
				(isRemoteThing &&
				(thingToBind.implementsShape(MULTI_BIND_REMOTE_THING_SHAPE) || ((RemoteThing)thingToBind).isFederated()))
			||	groupFederatedUnboundThings
			) {
			remoteEndpoint = routingGroupService.getOrCreateGroup(routingGroup, thingName);
		}

		// check BindingProtectionPolicy
		boolean rejectBinding;
		BindProtectionPolicy bindProtectionPolicy = getBindProtectionStrategy();
		// FIRST_IN_WINS guards only RemoteThings that are currently connected. The binding string,
		// thing name and effective identifier are each looked up. If none is registered, or any is
		// held by the target endpoint (a reconnect), the bind is allowed; otherwise it is
		// rejected. Example: T is connected and 'T' is held by endpoint A; a bind for 'T' from B
		// matches no lookup to B, so it is rejected.
		if (bindProtectionPolicy == BindProtectionPolicy.FIRST_IN_WINS) {

			// if new bind is for a single RemoteThing (already connected), and it is a new connection from an endpoint
			// other than the one the existing bindings using its identifier(s), this bind is rejected
			if (thingToBind != null && thingToBind instanceof RemoteThing && ((RemoteThing)thingToBind).isConnected()) {
				EndpointBindingRegistry endpointBindingRegistry = getEndpointBindingRegistry();

				// check for possible bindings; binding string, thing name and effective identifer
				CommunicationEndpoint communicationEndpointForBinding = endpointBindingRegistry.findEndpointForBinding(binding);
				CommunicationEndpoint communicationEndpointForThingName = endpointBindingRegistry.findEndpointForBinding(thingName);
				CommunicationEndpoint communicationEndpointForEffectiveIdentifier = endpointBindingRegistry.findEndpointForBinding(effectiveIdentifier);
				if (communicationEndpointForBinding == null && communicationEndpointForThingName == null && communicationEndpointForEffectiveIdentifier == null) {
					// remote Thing has no bindings to this endpoint, or any other endpoint,  allow this binding
					rejectBinding = false;
				} else {
					// if any of the possible bindings for this binding is bounded to the given endpoint, allow binding; an existing endpoint is re-connecting
					boolean stillUnbound = communicationEndpointForBinding != remoteEndpoint
							&& communicationEndpointForThingName != remoteEndpoint
							&& communicationEndpointForEffectiveIdentifier != remoteEndpoint;
					rejectBinding = stillUnbound;
				}

				if (rejectBinding) {
					_logger.warn("Endpoint does not contain binding but Thing is already connected. Bind attempted with: [endpoint id: {}, endpoint global id: {}, binding: {}]", remoteEndpoint.getId(), remoteEndpoint.getGlobalId(), binding);
					_logger.warn("Unable to bind endpoint. Thing is already connected but is not bound on the target endpoint and the {} BindingProtectionPolicy is in use. Bind attempted with: [endpoint id: {}, endpoint global id: {}, binding: {}]",
								 BindProtectionPolicy.FIRST_IN_WINS, remoteEndpoint.getId(), remoteEndpoint.getGlobalId(), binding);

					// get possible bindings for logging and lookup purposes
					if (_securityLogger.isWarnEnabled()) {
						// For this log only the binding string and the thing name are looked up.
						Map<String, UUID> foundEndpointGlobalIdMap = getEndpointGlobalIdsForPossibleBindings(binding, thingName);
						_securityLogger.warn("New bind attempt for Thing [{}] is being made on endpoint [endpoint id: {}, endpoint global id: {}]. Existing bindings for Thing are present on endpoints [{}]. Rejecting new binding since the {} BindProtectionPolicy is in use.", thingName, remoteEndpoint.getId(), remoteEndpoint.getGlobalId(), StringUtils.join(foundEndpointGlobalIdMap.values(), ","), bindProtectionPolicy);
					}

					// The exception leaves the forEach in processBindMessage and fails the whole
					// bind; the details stay in the server log.
					throw new RuntimeException("Binding failed, see server log for more information");
				}
			}
		} else if (bindProtectionPolicy != BindProtectionPolicy.LAST_IN_WINS) {
			_logger.error("Bind attempted with unknown bind policy configured: {}", bindProtectionPolicy);

			throw new RuntimeException("Binding failed, see server log for more information");
		}
	}
	
	/**
	 * Under LAST_IN_WINS, removes every registry entry under the binding string, the thing name or
	 * the thing's effective identifier, whichever endpoint holds it, just before doActualBinding
	 * adds the new binding. For 'T' held by endpoint A, a bind from B first removes 'T' from A.
	 * Under other policies, and for unresolved '*' names, it does nothing.
	 */
	private void cleanUpBindingRegistry(String binding, CommunicationEndpoint remoteEndpoint) {
		String thingName = binding;
		if(binding.startsWith(Character.toString('*'))){
			// handle unbound thing
			thingName = ThingManager.getInstance().getActualThingName(binding);
		}
		if(thingName == null) {
			return;
		}
		Thing thingToBind = ThingManager.getInstance().getEntityDirect(thingName);
		String effectiveIdentifier = (thingToBind == null) ? null : thingToBind.getEffectiveIdentifier();
		// check BindingProtectionPolicy
		BindProtectionPolicy bindProtectionPolicy = getBindProtectionStrategy();
		if (bindProtectionPolicy == BindProtectionPolicy.LAST_IN_WINS) {
			// get possible bindings for logging and lookup purposes
			Map<String, UUID> foundEndpointGlobalIdMap = getEndpointGlobalIdsForPossibleBindings(binding, thingName, effectiveIdentifier);

			if (_securityLogger.isWarnEnabled()) {
				_securityLogger.warn("New bind attempt for Thing [{}] is being made on endpoint [endpoint id: {}, endpoint global id: {}]. Existing bindings for Thing are present on endpoints [{}]. Removing existing bindings since the {} BindProtectionPolicy is in use.", thingName, remoteEndpoint.getId(), remoteEndpoint.getGlobalId(), StringUtils.join(foundEndpointGlobalIdMap.values(), ","), bindProtectionPolicy);
			}

			for (Map.Entry<String, UUID> foundBinding : foundEndpointGlobalIdMap.entrySet()) {
				// Removal goes by binding key, so a name passed twice and collapsed in the map is
				// removed once.
				getEndpointBindingRegistry().removeBinding(foundBinding.getKey());
			}
		}
	}

	/**
	 * Get the configured Bind Protection Policy.  Fallback is the default bind protection policy.
	 */
	private BindProtectionPolicy getBindProtectionStrategy() {
		BindProtectionPolicy strategy = BindProtectionPolicy.BIND_PROTECTION_POLICY_DEFAULT_VALUE;
		try {
			// Read from BindProtectionConfigTable on each call, so a configuration change applies
			// to the next bind. A missing value, a non-string value or a name with no matching
			// constant raises an exception and leaves the default.
			strategy = BindProtectionPolicy.valueOf((String) this.getConfiguration().getValue("BindProtectionConfigTable", "BindProtectionPolicy"));
		}
		catch (Exception e) {
			_logger.error("Exception encountered getting {} value, defaulting to {}.", "BindProtectionPolicy", strategy);
		}
		return strategy;
	}

	/**
	 * Returns only the names currently registered, each mapped to the global id of the endpoint
	 * holding it. Null names are skipped, and a name passed twice yields one entry.
	 */
	private Map<String, UUID> getEndpointGlobalIdsForPossibleBindings(String... potentialBindings) {
		Map<String, UUID> foundEndpointGlobalIdMap = new HashMap<>();
		EndpointBindingRegistry endpointBindingRegistry = getEndpointBindingRegistry();

		for (String potentialBinding : potentialBindings) {
			if (potentialBinding != null) {
				UUID endpointGlobalId = endpointBindingRegistry.getEndpointGlobalIdForBinding(potentialBinding);
				if (endpointGlobalId != null) {
					foundEndpointGlobalIdMap.put(potentialBinding, endpointGlobalId);
				}
			}
		}
		return foundEndpointGlobalIdMap;
	}

	/**
	 * Unbinds each listed name inside a superuser context and a required transaction. A name is
	 * removed directly only when the registry holds it for this connection's legacy endpoint. A
	 * name held by a routing-group endpoint goes to processGroupUnbind, and any other holder is
	 * only logged. Unlike bind, queued events are dispatched synchronously after a successful
	 * commit.
	 */
	private void processUnbindMessage(V1BindMessage message, PlatformAlwaysOnEndpoint endpoint) throws Exception {

        if(_logger.isTraceEnabled()) {
            _logger.trace("Processing Unbind admin message [msg id: {}]", message.getMessageHeader().getMessageCorrelationId());
        }

        //this is an admin system operation, elevate to super-user
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        try {

            TransactionFactory.beginTransactionRequired();

            // remove the binding(s) from the registry
            List<String>  bindings = message.getNames();
            for(String binding : bindings) {
                // Bind registers the legacy endpoint, so the same object is compared here by
                // reference.
                CommunicationEndpoint resolvedEndpoint = endpoint.getLegacyEndpoint();
                CommunicationEndpoint current = getEndpointForBindingName(binding);
				if (current == resolvedEndpoint) {
                    removeEndpointBinding(binding);
				} else if (routingGroupService.isRoutingGroupEndpoint(current)) {
                	processGroupUnbind(binding, current, resolvedEndpoint);
				} else {
                    _logger.warn("Unbind request received on endpoint {} for thing {}, but thing already bound to endpoint {}", endpoint, binding, current);
                }
            }
            // mark the transaction successful
            ThreadLocalContext.setTransactionSuccess(true);

            // send the response back
            Response response = message.createSuccessResponse();
            endpoint.sendResponse(response).whenComplete(DispatchingServerCommunicationModule::logErrorOnSendSuccess);

        } catch(Exception e) {
            TransactionFactory.failure();
            throw e;
        } finally {
            TransactionFactory.endTransactionRequired();

            // Attempt to post-process events if transaction was successfully committed
            if(ThreadLocalContext.getTransactionSuccessStatus()) {
                try {
                    ThreadLocalContext.dispatchQueuedEvents();
                } catch(Exception ePostProcessEvents) {
                    _logger.error("Unable to post-process events after database commit", ePostProcessEvents);
                }
            }

            // turn down the security context
            ThreadLocalContext.cleanupContext();

        }
    }
	
	/**
	 * Handles unbind of a name held by a routing group. If the name is not a BrilabexServer thing
	 * and contains '@', the text after the first '@' is looked up as a thing; for example,
	 * "Pump@NodeB" looks up "NodeB". If that thing exists, only this one binding is removed.
	 * Otherwise the group itself processes the unbind.
	 */
	private void processGroupUnbind(String binding, CommunicationEndpoint current, CommunicationEndpoint resolvedEndpoint)
			throws Exception {
		// A binding that itself names a thing with the BrilabexServer template skips the '@' check
		// and goes straight to the group.
		Thing brilabexServer = ThingManager.getInstance().getEntity(binding);
		boolean isBrilabexServer = (brilabexServer != null && "BrilabexServer".equals(brilabexServer.getThingTemplateName()));

		if (!isBrilabexServer && (binding != null && binding.contains("@"))) {
			brilabexServer = ThingManager.getInstance().getEntity(binding.substring(binding.indexOf("@") + 1));
			if (brilabexServer != null) {
				removeEndpointBinding(binding);
				return;
			}
		}

		// The group service receives both the group endpoint holding the name and the endpoint
		// asking for the unbind.
		routingGroupService.processUnbind(current, resolvedEndpoint);
	}
    
    /**
     * Authenticates by the first matching route. That is a userid claim when passwords are
     * supported, else an appKey claim when app or nonce keys are supported, else generic security
     * claims if supported; with none of these the request is refused. It then keeps the header's
     * session id if still valid for this endpoint and the same user and app key, or creates a
     * session. AuthenticatorException becomes STATUS_UNAUTHORIZED.
     */
    private int processAuthenticateMessage(final V1AuthMessage authRequest, UUID globalEndpointId,
            ClaimsValidator claimsValidator) throws NotAuthorizedException {
        int sessionId = -1;
        if(_logger.isTraceEnabled()) {
            _logger.trace("Processing authentication message [msg id: {}]", authRequest.getMessageHeader().getRequestId());
        }
        try {
            String userId = null;
            String appKeyName = null;
            SecurityClaims claims = new SecurityClaims(authRequest.getSecurityClaims().getClaims());
            Map<String, String> claimsMap = claims.getClaims();
            if(claimsValidator.isPasswordSupported() && claimsMap.containsKey("userid")) {
                userId = claimsMap.get("userid");
                // A userid without a password claim is validated with an empty password.
                String password = "";
                if(claimsMap.containsKey("password")) {
                    password = claimsMap.get("password");
                }
                AuthenticationUtilities.validateCredentials(userId, password);
            } else if((claimsValidator.isAppKeySupported() || claimsValidator.isNonceKeySupported()) && claimsMap.containsKey("appKey")) {
                // check both for configured App Keys and configured Nonce Keys.
                String appKeyId = claimsMap.get("appKey");
                // The id is tried as an app key first; only if that yields no user is the same id
                // tried as a nonce key. An id matching both is therefore treated as an app key.
                if(claimsValidator.isAppKeySupported()) {
                    ApplicationKey appKey = ApplicationKeyManager.getInstance().getApplicationKeyByKeyID(appKeyId);
                    if (appKey != null) {
                        validateAppKey(appKey);
                        // appKeyName stays null for password and claims logins, and the re-auth
                        // check below compares it null-safely.
                        appKeyName = appKey.getName();
                        userId = appKey.getUserNameReference();
                    }
                }
                if(claimsValidator.isNonceKeySupported() && userId == null) {
                   NonceKey nonceKey = NonceKeyManager.getInstance().consume(appKeyId);

                   appKeyName = nonceKey.getName();
                   userId = nonceKey.getUserNameReference();
                 }
               if(userId == null) {
                   String errMsg = "Missing application key!";
                   _logger.error(errMsg);
                   throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, errMsg);
               }
            } else if(claimsValidator.isSecurityClaimsSupported()) {
                userId = AuthenticationUtilities.validateCredentials(claims);
            } else {
                throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, "Authentication Failed");
            }

            sessionId =  authRequest.getMessageHeader().getSessionId();
            if(!getBrilabexSessionCache().isSessionValid(sessionId, globalEndpointId)) {
                // A header session id that the cache does not accept for this endpoint leads to a
                // new entry holding the endpoint, user and app key name; its id replaces the
                // header value.
                sessionId = getBrilabexSessionCache().createNewSessionEntry(globalEndpointId, userId, appKeyName, -1);
            } else {
                // if session ID exists, quickly verify that the authentication details are the same
                BrilabexSessionCacheEntry cacheEntry =
                    getBrilabexSessionCache().lookupSession(sessionId, globalEndpointId);
                if(cacheEntry != null) {
                    // Both null counts as equal. A session made by user U without an app key,
                    // re-authenticated by U with a password, passes. Re-authenticated with an app
                    // key whose user is U, it fails, because the stored app key name is null and
                    // the new one is not.
                    BiFunction<String, String, Boolean> nullSafeEquals =
                        (v1, v2) -> (v1 == null && v2 == null) || (v1 != null && v1.equals(v2));

                    if(!nullSafeEquals.apply(userId, cacheEntry.getUserId())
                            || !nullSafeEquals.apply(appKeyName, cacheEntry.getAppKeyName())) {
                        _logger.warn("Attempted re-auth with different credentials; " + "endpointId={}, sessionId={}",
                                globalEndpointId, sessionId);
                        // Thrown as AuthenticatorException so that the catch below turns it into
                        // STATUS_UNAUTHORIZED.
                        throw new AuthenticatorException("Unauthorized");
                    }
                }
            }
        } catch(AuthenticatorException x) {
            StatusCode rc = StatusCode.STATUS_UNAUTHORIZED;
            throw new NotAuthorizedException(rc, x.getMessage(), x);
        }
        return sessionId;
    }

    /**
     * Re-checks a stored session. An entry with an app key name is validated through that key;
     * otherwise an entry with a user id is validated through the user. An entry with neither, or
     * no entry at all, is refused with STATUS_UNAUTHORIZED.
     */
    private void validateSession(Integer sessionId, UUID endpointId) throws NotAuthorizedException {

        BrilabexSessionCacheEntry entry = getBrilabexSessionCache().lookupSession(sessionId, endpointId);
        if(null != entry) {
            if(StringUtils.isNotBlank(entry.getAppKeyName())) {
                String appKeyName = entry.getAppKeyName();
                ApplicationKey appKey = ApplicationKeyManager.getInstance().getEntityDirect(appKeyName);
                validateAppKey(appKey);
            } else if(StringUtils.isNotBlank(entry.getUserId())) {
                validateUser(entry.getUserId());
            } else {
                String errMsg = "Invalid session cache entry";
                _logger.error(errMsg);
                throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, errMsg);
            }
        } else {
            String errMsg = "Missing session cache entry";
            _logger.error(errMsg);
            throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, errMsg);
        }
    }

    /**
     * Refuses an expired key, then a key whose referenced user is missing or disabled. The
     * AuthenticatorException thrown inside the try is caught by the Throwable handler, along with
     * any lookup error, so both surface as one NotAuthorizedException naming the user.
     */
    private void validateAppKey(final ApplicationKey appKey) throws NotAuthorizedException {
        if(appKey.IsExpired()) {
            String errMsg = String.format("Application key '%s' expired!", appKey.getName());
            _logger.error(errMsg);
            throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, errMsg);
        }
        String username = appKey.getUserNameReference();
        // check to see if the user the app key is tied to is enabled
        try {
            User user = UserManager.getInstance().getEntityDirect(username);
            if(user == null || !user.isEnabled()) {
                throw new AuthenticatorException(new InvalidRequestException(
                        "Authentication failed: Please make sure the credentials are correct.",
                        StatusCode.STATUS_UNAUTHORIZED));
            }
        } catch(Throwable t) {
            String errMsg = String.format("User '%s' validation error (missing or disabled)!", username);
            _logger.error(errMsg);
            throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, errMsg, t);
        }
    }

    /**
     * Any failure from the enabled-user check, whatever its type, is rewrapped as
     * STATUS_UNAUTHORIZED with the cause attached.
     */
    private void validateUser(final String username) throws NotAuthorizedException {
        try {
            AuthenticationUtilities.validateEnabledBrilabexUser(username);
        } catch(Throwable t) {
            String errMsg = String.format("User '%s' validation error (missing or disabled)!", username);
            _logger.error(errMsg);
            throw new NotAuthorizedException(StatusCode.STATUS_UNAUTHORIZED, errMsg, t);
        }
    }


    /**
     * Fire the event for an observer going active
     *
     * @param bindingId observer name
     * @param endpoint  endpoint that is now bound
     */
    @Override
    protected void fireEndpointRegistryBindingAdded(String bindingId, CommunicationEndpoint endpoint) {
        try {

            // The binding id is mapped to a thing name. A thing implementing
            // IEndpointBindingObserver is handed the endpoint, and other things are only logged.
            // Exceptions are logged and not passed to the caller.
            String name = ThingUtilities.getActualThingName(bindingId);
            if(name != null) {
                Thing thing = ThingUtilities.findThingDirect(name);
                if(thing != null) {

                    if(thing instanceof IEndpointBindingObserver) {

                        if(_logger.isInfoEnabled()) {
                            _logger.info("Dynamically binding observer [name: {}]", bindingId);
                        }

                        IEndpointBindingObserver observer = (IEndpointBindingObserver) thing;
                        observer.bindEndpoint(endpoint);

                    } else {
                        _logger.warn("Thing [" + name + "] is not a ConnectedThing");
                    }
                }
            } else {
                if(_logger.isInfoEnabled()) {
                    _logger.info("No bound thing was found for [" + name + "]");
                }
            }
        } catch(Exception x) {
            _logger.warn("Unable to activate the IEndpointBindingObserver [observer: {}, endpoint: {}]",
                    new Object[] { bindingId, endpoint.getId(), x });
        }
    }

    /**
     * Fire the event for an observer going inactive
     *
     * @param bindingId observer name
     */
    @Override
    protected void fireEndpointRegistryBindingRemoved(String bindingId) {
        try {

            String name = ThingUtilities.getActualThingName(bindingId);
            if(name != null) {
                Thing thing = ThingUtilities.findThingDirect(name);
                if(thing != null) {

                    if(thing instanceof IEndpointBindingObserver) {

                        if(_logger.isInfoEnabled()) {
                            _logger.info("Dynamically de-activing observer [name: {}]", bindingId);
                        }
                        IEndpointBindingObserver observer = (IEndpointBindingObserver) thing;
                        // Unbinding comes first. A transient thing is then removed from
                        // ThingManager and recorded as an ephemeral REMOVE change whose template
                        // entry is null.
                        observer.unbindEndpoint();
                        
                        // if thing is transient, delete it
                        if(thing.isTransient()) {
                            if(_logger.isInfoEnabled()) {
                                _logger.info("Removing transient thing [name: {}]", name);
                            }
                            ThingManager.getInstance().removeTransientThing(thing);
                            // add ephemeral thing change log to log transient thing removal
                            ThingManager.getInstance().addEphemeralThingChangeLog(Collections.singletonList(new Tuple3(null, name, ThingManager.ephemeralThingOperation.REMOVE.toString())));
                        }

                    } else {
                        _logger.warn("Thing [" + name + "] is not a ConnectedThing");
                    }
                } else {
                    _logger.info("No Remote Thing was found for [" + name + "]");
                }
            } else {
                _logger.info("No Remote Thing was found for [" + name + "]");
            }
        } catch(Exception x) {
            _logger.warn("Unable to de-activate the IEndpointBindingObserver [observer: {}]", bindingId, x);
        }
    }

    /**
    * Fire the event for an endpoint being removed from the registry
    * <p/>
    * When not clustered, all bindings on that endpoint are removed
    *
    * @param endpoint endpoint that was removed
    */
    protected void fireEndpointRemoved(CommunicationEndpoint endpoint) throws Exception {
        _logger.debug("fireEndpointRemoved called on endpoint={}", endpoint);
        // The routing group service is notified whether or not the module is clustered.
        if (!clustered) {
        	removeAllEndpointBindings(endpoint.getGlobalId());
		}
		routingGroupService.processRemoveEndpoint(endpoint);
    }

     @Override
     public void removeAllEndpointBindings(UUID endpointGlobalId) throws Exception {
        // Removes every binding the registry lists for the global id inside its own required
        // transaction; the dead-endpoint sweep and non-clustered endpoint removal call it. A
        // removal failure marks the transaction failed and propagates, and queued events are
        // dispatched only after a successful commit.
        try {
            TransactionFactory.beginTransactionRequired();
            // remove all bindings from the endpoint
            for(String binding : getEndpointBindingRegistry().getEndpointBindings(endpointGlobalId)) {
                removeEndpointBinding(binding);
            }
            ThreadLocalContext.setTransactionSuccess(true);
        } catch(Exception e) {
            TransactionFactory.failure();
            throw e;
        } finally {
            TransactionFactory.endTransactionRequired();

            // Attempt to post-process events if transaction was successfully committed
            if(ThreadLocalContext.getTransactionSuccessStatus()) {
                try {
                    ThreadLocalContext.dispatchQueuedEvents();
                } catch(Exception ePostProcessEvents) {
                    _logger.error("Unable to post-process events after database commit", ePostProcessEvents);
                }
            }
        }
    }

    /**
     * whenComplete callback for error responses; it logs only when the send completed
     * exceptionally.
     */
    private static void logErrorOnSendFailure(Void ignore, Throwable error) {
        if(error != null) {
            _logger.error("Unable to send ERROR response back to caller: {}", error.getMessage(), error);
        }
    }

    /**
     * Same callback for success responses; only the log text differs.
     */
    private static void logErrorOnSendSuccess(Void ignore, Throwable error) {
        if(error != null) {
            _logger.error("Unable to send SUCCESS response back to caller: {}", error.getMessage(), error);
        }
    }
    
    /**
     * Returns the global ids of endpoints matching every non-null criterion; a null argument turns
     * that filter off. An endpoint without a session entry is always excluded. A maxItems above
     * zero limits how many endpoints enter the filters, not how many match: with 10, the result
     * holds at most 10 ids and may hold fewer.
     */
    public Set<UUID> queryEndpoints(String authType, String appKeyName, String userName, DateTime startedBefore,
            DateTime startedAfter, DateTime lastUsedBefore, DateTime lastUsedAfter, Boolean hasBoundThings,
            Boolean hasMultipleConnections, int maxItems) {
        Stream<CommunicationEndpoint> endpointStream = getEndpointsByGlobalId().values().stream();
        if (maxItems > 0) {
            endpointStream = endpointStream.limit(maxItems);
        }
        endpointStream = endpointStream.filter(ep -> {
            BrilabexSessionCacheEntry entry = getBrilabexSessionCache().lookupSession(ep.getBrilabexSessionId(),
                    ep.getGlobalId());
            if (entry == null) {
                return false;
            }
            if (userName != null && !userName.equals(entry.getUserId())) {
                return false;
            }
            if (appKeyName != null && !appKeyName.equals(entry.getAppKeyName())) {
                return false;
            }
            return true;
        });
        if (hasBoundThings != null) {
            // Keeps an endpoint when hasBoundThings differs from 'bindings empty'. True keeps
            // endpoints with at least one binding (true != false), and false keeps those with
            // none.
            endpointStream = endpointStream.filter(ep -> hasBoundThings.booleanValue() != getEndpointBindingRegistry()
                    .getEndpointBindings(ep.getGlobalId()).isEmpty());
        }
        if (hasMultipleConnections != null) {
            // More than one open connection counts as multiple: 2 connections pass for true, 1
            // passes for false.
            endpointStream = endpointStream.filter(
                    ep -> hasMultipleConnections.booleanValue() == (ep.getOpenConnectionCount() > 1));
        }
        if (authType != null) {
            // Compared with the names produced by getEndpointAuthType, such as
            // AUTH_BRILABEX_APPKEY, OTHER or UNKNOWN.
            endpointStream = endpointStream.filter(ep -> authType.equals(getEndpointAuthType(ep)));
        }
        endpointStream = addDateFilter(endpointStream, startedBefore, startedAfter,
                ep -> ((ServerCommunicationEndpoint) ep).getStartTime());
        endpointStream = addDateFilter(endpointStream, lastUsedBefore, lastUsedAfter,
                ep -> ((ServerCommunicationEndpoint) ep).getLastUsedTime());

        return endpointStream.map(CommunicationEndpoint::getGlobalId)
                .collect(Collectors.toSet());
    }
    
    private Stream<CommunicationEndpoint> addDateFilter(Stream<CommunicationEndpoint> stream, DateTime before,
            DateTime after, Function<CommunicationEndpoint, DateTime> dateFunction) {
        // Both bounds are exclusive: with before set to t, an endpoint whose date is exactly t is
        // dropped. With both bounds null, the stream passes through unfiltered and dateFunction is
        // never called.
        if (before == null && after == null) {
            return stream;
        }
        return stream.filter(ep -> {
            DateTime date = dateFunction.apply(ep);
            return (before == null || date.isBefore(before.getMillis()))
                    && (after == null || date.isAfter(after.getMillis()));
        });
    }

    public ValueCollection getEndpointInfoForDisplay(UUID endpointId) throws Exception {
        // Returns null both for an unknown endpoint and for one whose session entry is gone.
        // appKeyName is set only when the session has one, and the bound-thing count comes from
        // the registry for this id.
        ServerCommunicationEndpoint endpoint = (ServerCommunicationEndpoint) getEndpointsByGlobalId().get(endpointId);
        if (endpoint == null) {
            return null;
        }

        ValueCollection data = new ValueCollection();
        data.SetValue("endpointId", endpoint.getGlobalId().toString(), BaseTypes.GUID);
        data.SetIntegerValue("numberConnections", endpoint.getOpenConnectionCount());
        data.SetStringValue("authenticationType", getEndpointAuthType(endpoint));
        data.SetDateTimeValue("startDate", endpoint.getStartTime());
        data.SetDateTimeValue("lastUsedDate", endpoint.getLastUsedTime());

        BrilabexSessionCacheEntry cacheEntry =
                getBrilabexSessionCache().lookupSession(endpoint.getBrilabexSessionId(), endpoint.getGlobalId());
        if (cacheEntry != null) {
            data.SetStringValue("userContext", cacheEntry.getUserId());
            String appKeyName = cacheEntry.getAppKeyName();
            if (appKeyName != null) {
                data.SetStringValue("appKeyName", appKeyName);
            }
            data.SetIntegerValue("numberBoundThings",
                    getEndpointBindingRegistry().getEndpointBindings(endpointId).size());
            return data;
        }

        return null;
    }
    
    public void logEndpoints() {
        // Dumps the local and global endpoint maps, the binding registry and the routing groups,
        // only when communication debug logging is on.
        if(_communicationlogger.isDebugEnabled()) {
            _communicationlogger.debug("endpointsByLocalId={}", getEndpointsByLocalId());
            _communicationlogger.debug("endpointsByGlobalId={}", getEndpointsByGlobalId());
            _communicationlogger.debug("endpointBindingRegistry={}", getEndpointBindingRegistry().getBindingsMap());
            _communicationlogger.debug("routingGroupRegistry={}", routingGroupService.getRoutingGroupRegistryMap());
        }
    }
    
    @Override
    public void addCommunicationEndpoint(CommunicationEndpoint endpoint) {
        // Public entry that runs the full addEndpoint sequence, including liveness seeding and
        // routing-group notification.
        addEndpoint(endpoint);
    }
    
    @Override
    protected void addEndpoint(CommunicationEndpoint endpoint) {
        super.addEndpoint(endpoint);
        // when the endpoint is initially added, the last-heard timestamp used for
        // purging dead endpoints is initially set
        endpointLivenessCache.put(endpoint.getGlobalId(), System.currentTimeMillis());
        
        // Routing groups learn of the endpoint only after it is registered with the base module
        // and has a liveness entry.
        routingGroupService.processAddEndpoint(endpoint);
    }
    
    /**
     * Classifies an endpoint from its stored claims; userid wins over appKey when both are
     * present. Otherwise the result is 'OTHER' when an authenticator is found for the claims, and
     * 'UNKNOWN' when none is found or the lookup throws.
     */
    protected static String getEndpointAuthType(CommunicationEndpoint endpoint) {
        SecurityClaims claims = ((ServerCommunicationEndpoint) endpoint).getEndpointSecurityClaims();
        if (claims.getClaims().containsKey("userid")) {
            return AuthenticationType.AUTH_BRILABEX_BASIC.name();
        }
        if (claims.getClaims().containsKey("appKey")) {
            return AuthenticationType.AUTH_BRILABEX_APPKEY.name();
        }

        try {
            ISecurityClaimsAuthenticator authenticator =
                AuthenticatorManager.getInstance().findSecurityClaimsAuthenticator(claims);
            if (authenticator == null) {
                return "UNKNOWN";
            }
            return "OTHER";
        } catch (AuthenticatorException ae) {
            // fall through to UNKNOWN
        }

        return "UNKNOWN";
    }

}
