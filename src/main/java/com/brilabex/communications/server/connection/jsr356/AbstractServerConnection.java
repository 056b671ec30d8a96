/*
 * Serves one binary WebSocket connection on the server side. It configures timeouts when the
 * socket opens and accepts only an AUTH frame until a ServerCommunicationEndpoint has been set.
 * After that, ordinary frames go to that endpoint, while auth, clear-auth, bind and unbind frames
 * go through the V1 decoder and the endpoint's handleRequest. The closed flag, session, cached
 * basic remote and endpoint reference are shared by the receive, error and close callbacks. Every
 * outgoing text, binary, ping or serialized message goes out under one ReentrantLock. Failures
 * pass through processException, which may send an error response and then either closes the
 * socket or only logs.
 */
package com.brilabex.communications.server.connection.jsr356;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.lambda.Lambda;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.server.endpoints.ClaimsValidator;
import com.brilabex.communications.server.endpoints.IServerEndpointContainer;
import com.brilabex.communications.server.endpoints.PlatformAlwaysOnEndpoint;
import com.brilabex.communications.server.endpoints.PlatformAlwaysOnEndpointImpl;
import com.brilabex.communications.server.endpoints.ServerCommunicationEndpoint;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.sdk.api.callback.NoOpReceiveCallback;
import com.brilabex.sdk.api.exception.TransportException;
import com.brilabex.sdk.api.protocol.ChunkingStrategy;
import com.brilabex.sdkbackport.Message;
import com.brilabex.sdk.api.protocol.message.Request;
import com.brilabex.sdkbackport.Response;
import com.brilabex.sdk.api.transport.SerializationException;
import com.brilabex.sdkbackport.StreamSerializable;
import com.brilabex.sdk.impl.io.MultiPartMessageByteBuffersOutputStream;
import com.brilabex.sdk.impl.protocol.common.DefaultMessageEncoder;
import com.brilabex.sdkbackport.MessageTypes;
import com.brilabex.sdk.impl.protocol.v1.DefaultV1MessageHeader;
import com.brilabex.sdk.impl.protocol.v1.V1AuthMessage;
import com.brilabex.sdkbackport.V1Message;
import com.brilabex.sdkbackport.V1MessageDecoder;
import com.brilabex.sdkbackport.V1MessageHeader;
import com.brilabex.sdk.server.BinaryEndpoint;
import com.brilabex.sdk.server.impl.V1ProtocolServerRawRequestFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.slf4j.Logger;

public abstract class AbstractServerConnection implements IServerConnection {

    /**
     * Tomcat user-property keys that onOpen fills in. The send timeout is stored as an Integer and
     * the read idle timeout as a Long, each in milliseconds.
     */
    private static final String TOMCAT_SEND_TIMEOUT_PROPERTY = "org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT";
    private static final String TOMCAT_READ_IDLE_TIMEOUT = "org.apache.tomcat.websocket.READ_IDLE_TIMEOUT_MS";

    /**
     * Volatile because container callbacks on other threads set and read it. Once it is true, any
     * further binary frame sends onMessage down the forceClose path.
     */
    private volatile boolean closed = false;
    private String id = null;
    private Session session = null;
    /**
     * Rebuilt on every setCommunicationEndpoint call and null whenever the endpoint is null. It is
     * passed to handleRequest for auth and bind style requests.
     */
    private PlatformAlwaysOnEndpoint alwaysOnEndpoint;

    /**
     * Registration means only that a non-null endpoint is currently set. unregisterConnection
     * clears it again.
     */
    private boolean connectionIsRegistered() {
        return (getCommunicationEndpoint() != null);
    }

    /**
     * One-byte payload used for every ping.
     */
    private static byte[] SMALL_MESSAGE = {0};

    /**
     * Fetched lazily from the session by getBasicRemoteEndpoint. closeWebSocket resets it so the
     * next send checks the session again.
     */
    private RemoteEndpoint.Basic basicEndpoint = null;

    private ServerCommunicationEndpoint communicationEndpoint = null;

    private Logger logger;
    private Logger communicationLogger;
    private ServerConnectionSettings settings;
    private ClaimsValidator claimsValidator;

    /**
     * Only stores its collaborators. settings must be non-null before onOpen runs, because every
     * timeout and buffer size is read from it there.
     */
    public AbstractServerConnection(Logger logger,
                                    Logger communicationLogger,
                                    ServerConnectionSettings serverConnectionSettings,
                                    ClaimsValidator claimsValidator) {
        this.logger = logger;
        this.communicationLogger = communicationLogger;
        this.settings = serverConnectionSettings;
        this.claimsValidator = claimsValidator;
    }

    @Override
    public void setCommunicationEndpoint(CommunicationEndpoint value) {
        // The cast requires a ServerCommunicationEndpoint. Any other type throws
        // ClassCastException before alwaysOnEndpoint is touched, and null clears both fields.
        this.communicationEndpoint = (ServerCommunicationEndpoint)value;

        // The request timeout is passed here as milliseconds. The wrapper is built around this
        // connection and the endpoint assigned just above.
        alwaysOnEndpoint = value == null
                ? null
                : new PlatformAlwaysOnEndpointImpl(V1ProtocolServerRawRequestFactory.INSTANCE,
                                                   this,
                                                   Duration.ofMillis(settings.getRequestTimeout()),
                                                   communicationEndpoint
                );
    }

    @OnOpen
    public void onOpen(Session session) {
        if(this.communicationLogger.isInfoEnabled()) {
            this.communicationLogger.info("(CONNECTION) Server WebSocket OPEN [session id: {}]", session.getId());
        }
        // Settings hold timeouts in seconds and sizes in bytes. The timeouts are multiplied by
        // 1000 below to get the milliseconds the container expects.
        int idleTimeout = settings.getIdleSessionTimeout();
        int authTimeout = settings.getAuthTimeout();
        int maxBinaryMessageSize = settings.getMaxBinaryMessageSize();
        int maxTextMessageSize = settings.getMaxTextMessageSize();
        session.getUserProperties().put(TOMCAT_SEND_TIMEOUT_PROPERTY, (settings.getRequestTimeout() * 1000));
        // The long cast makes the product a long, so it is boxed as a Long. For example, 300
        // seconds becomes 300000L.
        session.getUserProperties().put(TOMCAT_READ_IDLE_TIMEOUT, ((long)idleTimeout * 1000L));
        // Read back from the property map so the debug log shows the value actually placed there.
        int requestTimeout = (Integer) session.getUserProperties().get(TOMCAT_SEND_TIMEOUT_PROPERTY);

        if (logger.isDebugEnabled()) {
            Object[] logParams = {
                    session.getId(),
                    idleTimeout,
                    requestTimeout,
                    authTimeout,
                    maxBinaryMessageSize,
                    maxTextMessageSize
            };

            logger.debug("Server WebSocket opened [session: {}, idle timeout: {} (secs), request timeout: {} (secs)," +
                    "auth timeout: {} (secs), max binary msg: {} (bytes), max text msg: {} (bytes)]", logParams);
        }

        // With an auth timeout of 30, the socket may idle for 30000 ms. onASDKV1Message raises
        // this to the idle session timeout once an AUTH frame arrives.
        session.setMaxIdleTimeout(authTimeout * 1000); // until authenticated, the auth timeout is the idle limit
        session.setMaxBinaryMessageBufferSize(maxBinaryMessageSize);
        session.setMaxTextMessageBufferSize(maxTextMessageSize);
        // Stored last. getSession returns null until this runs, so methods that call
        // getSession().getId() depend on onOpen having completed.
        setSession(session);
    }
    @Override
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Null until setId is called.
     */
    public String getId() {
        return(this.id);
    }
    /**
     * Returns the value of the session property.
     */
    private Session getSession() {
        return session;
    }

    /**
     * Sets the value of the session property.
     */
    private void setSession(Session value) {
        session = value;
    }

    @OnClose
    public void onClose(CloseReason reason) {
        try {
            // Set before any logging or unregistering, so frames that arrive while closing reach
            // the forceClose branch in onMessage.
            closed = true;
            if (communicationLogger.isInfoEnabled()) {
                communicationLogger.info("(CONNECTION) Server WebSocket CLOSED [session id: {}, reason: {}]",
                        getSession().getId(), reason);
            }

            if (logger.isInfoEnabled()) {
                // Only the log text depends on registration. unregisterConnection below handles
                // both cases itself.
                if(getCommunicationEndpoint() != null) {
                    Integer endpointId = getCommunicationEndpoint().getId();
                    String endpointName = getCommunicationEndpoint().getName();
                    Object[] logParams = { getSession().getId(), endpointId, endpointName, reason };
                    logger.info("Server WebSocket closing, unregistering from Server Endpoint [ws session id: {}, endpoint id: {}, endpoint name: {}] {}", logParams);
                }
                else {
                    Object[] logParams = { getSession().getId(), reason };
                    logger.info("Server WebSocket is closing and has already been unregistered from Server Endpoint [ws session id: {}] {}", logParams);
                }
            }

            // Any exception from unregistering is caught below and logged, so the container's
            // close callback never sees it.
            unregisterConnection();

        } catch (Exception x) {
            logger.error("WebSocket onClose problem: {}", x.getMessage(), x);
        }
    }

    /**
     * This overload has no WebSocket annotation and always throws.
     */
    public void onClose(Consumer<BinaryEndpoint> closeHandler) {
        throw new UnsupportedOperationException();
    }

    @OnError
    public void onError(Throwable cause) {
        try {
            // Same logging split as onClose, but it catches Throwable so that nothing escapes the
            // error callback.
            if(getCommunicationEndpoint() != null) {
                Integer endpointId = getCommunicationEndpoint().getId();
                String endpointName = getCommunicationEndpoint().getName();
                Object[] logParams = { getSession().getId(), endpointId, endpointName, cause.getMessage() };
                logger.warn("Server WebSocket closed unexpectedly, unregistering from Server Endpoint [ws session id: {}, endpoint id: {}, endpoint name: {}] {}", logParams);
            }
            else {
                Object[] logParams = { getSession().getId(), cause.getMessage() };
                logger.warn("Server WebSocket closed unexpectedly and has already been unregistered from Server Endpoint [ws session id: {}] {}", logParams);
            }
            unregisterConnection();
        } catch (Throwable x) { // SUPPRESS CHECKSTYLE
            logger.error("WebSocket onError problem: ", x);
        }
    }

    /**
     * Package-private and called from both onClose and onError. It unregisters at most once, under
     * the endpoint's lifecycle monitor. If no security context is set, it installs a super-user
     * one for the call. The finally block runs cleanupContext on every path, including when no
     * endpoint was set.
     */
    void unregisterConnection() throws Exception {
        try {
            CommunicationEndpoint ep = getCommunicationEndpoint();
            if (ep != null) {
                //Prevent unregistering an endpoint while in the process of registering (or vice versa).
                synchronized (ep.getEndpointLifecycleSync()){
                    // Re-checked inside the monitor because onClose and onError can both get here.
                    // Whichever thread enters second finds null and does nothing.
                    if(getCommunicationEndpoint() != null) {
                        if(ThreadLocalContext.getSecurityContext() == null) {
                            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                        }
                        try {
                            getCommunicationEndpoint().unregisterConnection(this);
                        } catch (Exception e) {
                            // Only the cause's message is kept. The rethrow skips
                            // setCommunicationEndpoint(null), so the connection still counts as
                            // registered afterwards.
                            throw new Exception("Unable to Unregister Server Connection [" + e.getMessage() + "]");
                        }
                        // Clearing the endpoint also clears alwaysOnEndpoint through the setter.
                        setCommunicationEndpoint(null);
                    }
                }
            }
        }
        finally {
            // if we registered a security context in case we were not authenticated then we need to remove it here.
            ThreadLocalContext.cleanupContext();
        }
    }

    /**
     * get rid of the connection at all costs
     */
    private void forceClose() {
        // Reads the field once into a local so the null check and the reflective access below use
        // the same session.
        Session session = this.session;

        if (session == null) return;

        // use reflection to get to the wsRemoteEndPoint so we can close the socket
        Class<?> wsSessionClass = session.getClass();
        try {
            // This works only if the session's concrete class declares a field named
            // wsRemoteEndpoint whose value has a public no-argument close(). Any reflective or
            // invocation failure is logged and not rethrown.
            Field wsRemoteEndpointField = wsSessionClass.getDeclaredField("wsRemoteEndpoint");
            wsRemoteEndpointField.setAccessible(true);
            Object wsRemoteEndpoint = wsRemoteEndpointField.get(session);

            Class<?> wsRemoteEndpointClass = wsRemoteEndpoint.getClass();
            Method closeMethod = wsRemoteEndpointClass.getMethod("close");
            closeMethod.invoke(wsRemoteEndpoint);
        } catch (Exception e) {
            logger.error("Failed to force close websocket, id: {}. {}", getId(), e.getMessage(), e);
        }
    }

    @OnMessage
    public void onMessage(String message) throws IOException {
        logger.warn("Reveived text message. Only binary messages are supported.");
        // this is an invalid request so we need to close this connection ASAP.
        closed = true;
        getSession().close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT,
                "Text messages not supported"));
    }

    @OnMessage
    public void onMessage(byte[] rawmessage) {

        // The header is parsed only for the warning. The frame's content is not processed.
        if (closed) {
            V1MessageHeader header = new DefaultV1MessageHeader();
            header.read(ByteBuffer.wrap(rawmessage));
            logger.warn("Connection should be closed but message received anyway. Attempting to force close. Message: {}", header);
            // this is an invalid request so we need to close this connection ASAP.
            forceClose();
            return;
        }

        // Byte 1 of every frame is the message type. Once registered, ordinary frames go to
        // onBrilabexMessage; AUTH, CLEAR_AUTH, BIND and UNBIND always go through the V1 decoder,
        // and so does everything before registration.
        byte messageType = rawmessage[1];
        // For example, a registered connection receiving an AUTH frame takes the else branch and
        // is handled by handleRequest in onASDKV1Message. An unregistered connection sends every
        // frame to the else branch.
        if (connectionIsRegistered() &&
                !MessageTypes.isAuth(messageType) &&
                !MessageTypes.isClearAuth(messageType) &&
                !MessageTypes.isBind(messageType) &&
                !MessageTypes.isUnbind(messageType)) {
            onBrilabexMessage(rawmessage);
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(rawmessage);
            onASDKV1Message(buffer);
        }
    }

    /**
     * Decodes a V1 frame. On an unregistered connection it accepts only a single-part AUTH and
     * starts registration. On a registered one it passes auth, clear-auth, bind and unbind
     * requests to the endpoint. Any exception ends in processException.
     */
    private void onASDKV1Message(ByteBuffer buffer) {
        V1Message message = null;
        try {
            // The type and multi-part flag are read before decoding, so they come from the frame
            // as received.
            byte messageType = buffer.get(1);
            // flag 1 marks a multi-part message
            boolean isMultiPart = V1MessageHeader.isFlagSet(buffer, (byte) 1);
            message = V1MessageDecoder.INSTANCE.decode(buffer, settings.getRequestTimeout(), NoOpReceiveCallback.INSTANCE);
            logMessage(buffer, message);

            // validate we don't have unsupported messages from the client
            if (isMultiPart && (MessageTypes.isAuth(messageType) || MessageTypes.isClearAuth(messageType))) {
                throw new InvalidRequestException("Multi-part auth messages are not supported",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            //this happens if we don't have enough data to decode the entire message.
            if (message == null) {
                return;
            }

            if (!connectionIsRegistered()) {
                // Any non-AUTH first message throws. The catch then closes the socket, because the
                // connection is still unregistered.
                if(!MessageTypes.isAuth(messageType)) {
                    String errorMsg = String.format("INVALID message type [expected: AUTH, received: %s]", message.getClass().getName());
                    throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST,
                                                     errorMsg
                    );
                }

                //need to extend the websocket timeout in case auth takes longer than the idle timeout
                getSession().setMaxIdleTimeout(settings.getIdleSessionTimeout() * 1000);
                // Registration failures that are NotAuthorizedException are handled inside
                // registerConnection. Other exceptions reach the catch below.
                V1AuthMessage authRequest = message.as(V1AuthMessage.class);
                registerConnection(authRequest);
            } else {
                // Other types cannot arrive here, because onMessage routes them to
                // onBrilabexMessage once the connection is registered.
                if(message.isAuth() || message.isClearAuth() || message.isBind() || message.isUnbind()) {
                    getCommunicationEndpoint().handleRequest(message.as(Request.class), alwaysOnEndpoint, claimsValidator);
                } else {
                    throw new IllegalArgumentException("Should never get here. Bind and request processing still handled via other paths");
                }
            }
        } catch (Exception e) {
            // The close decision is made when the exception is caught. If registration had already
            // succeeded, the socket stays open and only an error response is attempted. That
            // response needs a decoded message, since the Request overload skips sending on null.
            processException(true, !connectionIsRegistered(), e, "Error receiving message",
                    RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
                    message != null ? message.as(Request.class) : null
            );
        }
    }

    /**
     * Because of the else-if, the trace line that includes the buffer is written only when debug
     * is reported disabled.
     */
    private void logMessage(ByteBuffer buffer, Message message) {
        if (communicationLogger.isDebugEnabled()) {
            communicationLogger.debug("(MESSAGE) received BINARY message over websocket [ws session id: {}, {}]",
                    getSession().getId(),
                    message
            );
        } else if (communicationLogger.isTraceEnabled()) {
            Object[] logparams = {
                    getSession().getId(),
                    message,
                    buffer
            };
            communicationLogger.trace("(MESSAGE) received BINARY message over websocket [ws session id: {}, {}] data: {}", logparams);
        }
    }

    /**
     * Parses a frame for a registered connection and delivers it to the endpoint. Errors here
     * never close the socket; they try to send an error response built from the parsed message, or
     * with -1 ids if parsing failed.
     */
    private void onBrilabexMessage(byte[] rawmessage) {
        BrilabexMessage message = null;
        try {

            message = BrilabexMessageFactory.fromBinary(rawmessage);
            // Checked again after parsing, since onClose may have run after onMessage's own check.
            if (closed) {
                logger.warn("Connection should be closed but message received anyway. Attempting to force close. Message: {}", message);
                // this is an invalid request so we need to close this connection ASAP.
                forceClose();
                return;
            }

            if (communicationLogger.isDebugEnabled()) {
                communicationLogger.debug("(MESSAGE) received BINARY message over websocket [ws session id: {}, {}]",
                                          getSession().getId(),
                                          message
                );
            }
            else if (communicationLogger.isTraceEnabled()) {
                Object[] logparams = {
                        getSession().getId(),
                        message,
                        message.getContent()
                };
                communicationLogger.trace("(MESSAGE) received BINARY message over websocket [ws session id: {}, {}] data: {}",
                                           logparams
                );
            }

            getCommunicationEndpoint().messageReceived(message);
        }
        catch (Exception e) {
            processException(true, false, e, "Error receiving message",
                             RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, message);
        }
    }

    /**
     * Register the connection with an Endpoint
     *
     * @param authRequest The auth message that contains the necessary information to make the endpoint match.
     *                    If authorization fails, an error response is sent and the websocket is closed.
     */
    private void registerConnection(V1AuthMessage authRequest) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Registering new websocket connection [ws session id: {}] {}", getSession().getId(), authRequest);
            }

            // A missing container is reported as a NotAuthorizedException with internal-error
            // status. The catch below then sends the response and closes the socket.
            IServerEndpointContainer container = settings.getServerEndpointContainer();
            if(container == null) {
                throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
                                                 "Server EndpointContainer was not initialized!  " +
                                                    "Make sure the Communication Subsystem is configured/enabled!");
            }
            // Only NotAuthorizedException is caught here. Any other exception reaches
            // onASDKV1Message's catch, where the socket closes only if registration did not
            // complete.
            container.registerServerConnection(this, authRequest, claimsValidator);
        } catch (NotAuthorizedException x) {
            RESTAPIConstants.StatusCode rc = RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR;
            // The status defaults to internal error unless the exception carries its own code.
            if (x.getStatusCode() != null) {
                rc = x.getStatusCode();
            }
            processException(true, true, x, "authenticating connection", rc, authRequest);
        }
    }

    /**
     * The variant used for parsed BrilabexMessages. When sendErrorResponse is true it always
     * builds a response, even for a null message. Sending happens synchronously, and a failed send
     * is logged without stopping the close. With the context "Error receiving message" and the
     * cause message "boom", the text is "Error [context: Error receiving message][cause: boom]".
     */
    private void processException(boolean sendErrorResponse, boolean closeConnection, Exception cause, String errorContext, RESTAPIConstants.StatusCode code,
                                  BrilabexMessage currentMessage) {
        try {
            StringBuilder errorBuffer = new StringBuilder("Error ");
            if (StringUtilities.isNonEmpty(errorContext)) {
                errorBuffer.append(String.format("[context: %s]", errorContext));
            }
            if (cause != null) {
                errorBuffer.append(String.format("[cause: %s]", cause.getMessage()));
            }
            String errorMsg = errorBuffer.toString();
            try {
                if (sendErrorResponse) {
                    ResponseMessage errorResponse = initializeErrorResponse(currentMessage, code, errorMsg);
                    if (communicationLogger.isDebugEnabled()) {
                        communicationLogger.debug("(MESSAGE) sending ERROR response: {}", errorResponse);
                    }
                    // The response's context writes it out through this connection.
                    errorResponse.getContext().write(this);
                }
            } catch (Exception x) {
                logger.error("Unable to send error ResponseMessage [details: {}, cause: {}]", new Object[] {errorMsg, x.getMessage(), x});
            }
            // When the socket is not closed, the only trace of the error is this log line.
            if (closeConnection) {
                closeWebSocket(errorContext, cause);
            }
            else {
                logger.error("{}", errorMsg);
            }
        }
        catch (Exception x) {
            String unexpectedError = x.getMessage();
            Object[] logParams = {
                                    sendErrorResponse, closeConnection, cause,
                                    errorContext, currentMessage, unexpectedError
                                 };
            logger.error("UNABLE to process WebSocket Server Exception [send error response: {}, close connection: {}, cause: {}, " +
                         "context: {}, message: {}] - UNEXPECTED Error: {}", logParams, x);
        }
    }

    /**
     * The variant for V1 Requests. Nothing is sent when the request is null. The response goes out
     * through sendMessage, whose writes finish before it returns, so the close below follows the
     * send attempt. Send failures are only logged in the completion callback.
     */
    private void processException(boolean sendErrorResponse, boolean closeConnection, Exception cause, String errorContext, RESTAPIConstants.StatusCode code,
                                  Request currentMessage) {
        try {
            StringBuilder errorBuffer = new StringBuilder("Error ");
            if (StringUtilities.isNonEmpty(errorContext)) {
                errorBuffer.append(String.format("[context: %s]", errorContext));
            }
            if (cause != null) {
                errorBuffer.append(String.format("[cause: %s]", cause.getMessage()));
            }
            String errorMsg = errorBuffer.toString();
            if (sendErrorResponse && (currentMessage != null)) {
                Response errorResponse = currentMessage.createResponse(code, errorMsg);
                if (communicationLogger.isDebugEnabled()) {
                    communicationLogger.debug("(MESSAGE) sending ERROR response: {}", errorResponse);
                }
                sendMessage(errorResponse).whenComplete((val, error) -> {
                    if(error != null) {
                        logger.error("Unable to send error ResponseMessage [details: {}, cause: {}]", new Object[] {errorMsg, error.getMessage(), error});
                    }
                });
            }
            if (closeConnection) {
                closeWebSocket(errorContext, cause);
            }
            else {
                logger.error("{}", errorMsg);
            }
        }
        catch (Exception x) {
            String unexpectedError = x.getMessage();
            Object[] logParams = {
                                    sendErrorResponse, closeConnection, cause,
                                    errorContext, currentMessage, unexpectedError
                                 };
            logger.error("UNABLE to process WebSocket Server Exception [send error response: {}, close connection: {}, cause: {}, " +
                         "context: {}, message: {}] - UNEXPECTED Error: {}", logParams, x);
        }
    }

    private ResponseMessage initializeErrorResponse(BrilabexMessage message, RESTAPIConstants.StatusCode code, String errorContext) {
        // The -1 ids are used when there is no message to take them from.
        int msgId = -1;
        int endpointId = -1;
        int brilabexSessionId = -1;
        ResponseMessage errorResponse = null;

        if (message != null) {
            msgId = message.getContext().getRequestId();
            endpointId = message.getContext().getEndpointId();
            brilabexSessionId = message.getContext().getSessionId();
        }
        errorResponse = new ResponseMessage(msgId, endpointId,
                                            brilabexSessionId, code, errorContext, null);

        return (errorResponse);
    }

    /**
     * closeWebSocket - Cleanup the channel and close the WebSocket.
     */
    private void closeWebSocket(String errorContext, Throwable cause) {

        try {
            // Marks the connection closed and drops the cached remote, so later sends re-check the
            // session and fail once it is no longer open. Only an IOException from close is
            // caught.
            closed = true;
            basicEndpoint = null;
            String errorMsg = String.format("Error [%s], Server websocket will be closed.", errorContext);
            if(cause != null) {
                logger.error("{}  cause: {}", errorMsg, cause.getMessage());
            } else {
                logger.error("{}", errorMsg);
            }
            getSession().close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION,
                               errorMsg
                              )
            );
        }
        catch (IOException e) {
            logger.error("Exception trying to close server websocket:  {}", e.getMessage(), e);
        }
    }

    /**
     * Unlike closeWebSocket, this neither sets closed nor clears the cached basic remote.
     */
    public void close() {
        Lambda.toUnchecked(() -> getSession().close());
    }

    /**
     * False before onOpen has stored a session, and false once that session reports it is closed.
     */
    public boolean isConnected() {
        boolean isConnected = false;

        if (getSession() != null) {
            if (getSession().isOpen()) {
                isConnected = true;
            }
        }
        return (isConnected);
    }
    /************************************************************************************
     * ATOMIC SEND CODE
     */

    private int _lockWaitTime = 120; //default 2min
    /**
     * One lock serializes every outgoing text, binary, ping and message-part send on this socket.
     * Every release happens in a finally block right after a successful acquire.
     */
    private ReentrantLock _sendLock = new ReentrantLock();

    /**
     * waits up to 2 minutes for the SendLock
     * @throws TimeoutException if we can't get the LOCK in 2 minutes
     */
    private void aquireSendLock() throws TimeoutException, InterruptedException {

        boolean locked = false;

        // Waits up to _lockWaitTime seconds. Interruption while waiting surfaces as
        // InterruptedException.
        locked = _sendLock.tryLock(_lockWaitTime, TimeUnit.SECONDS);
        if (!locked) {
            // With the default of 120 this reads "failed to acquire lock after [120 seconds]".
            String errorMsg = String.format("Server Connection CONTENTION, failed to acquire lock after [%d seconds]", _lockWaitTime);
            throw new TimeoutException(errorMsg);
        }
    }

    private void releaseSendLock() {
        // Must run only on the thread that holds the lock, so each caller releases only after
        // aquireSendLock returned normally.
        _sendLock.unlock();
    }

    @Override
    public void sendTextMessage(String message) throws Exception {

        try {
            if (this.communicationLogger.isTraceEnabled()) {
                communicationLogger.trace("(MESSAGE) sending TEXT message over websocket [session id: {}, {}]",
                                           getSession().getId(), message
                );
            }

            if(logger.isDebugEnabled()) {
                logger.debug("Sending TEXT message [session id: {}] {}", getSession().getId(), message);
            }

            // A lock timeout is a TimeoutException rather than an IOException, so it propagates
            // without closing the socket.
            aquireSendLock();
            try {
                getBasicRemoteEndpoint().sendText(message);
            }
            finally {
                releaseSendLock();
            }
        } catch (IOException x) {
            // Only an IOException closes the whole socket. It is then rethrown to the caller.
            closeWebSocket("Sending TEXT message", x);
            throw x;
        }
    }

    @Override
    public void sendBinaryMessage(byte[] rawmessage) throws Exception {
        sendBinaryMessage(ByteBuffer.wrap(rawmessage));
    }

    private void sendBinaryMessage(ByteBuffer message) throws Exception {

        if (logger.isTraceEnabled()) {
            logger.trace("attempting to acquire LOCK on Jsr356ServerConnection [name: {}, ws session id: {}]",
                         this.getId(), getSession().getId()
            );
        }

        if (logger.isTraceEnabled()) {
            logger.trace("LOCK acquired on Jsr356ServerConnection [name: {}, ws session id: {}]", this.getId(), getSession().getId());
        }

        try {
            if (communicationLogger.isTraceEnabled()) {
                communicationLogger.trace("(MESSAGE) sending BINARY message over websocket [ws session id: {}] data: {}",
                                           getSession().getId(), message
                );
            }

            if (logger.isTraceEnabled()) {
                logger.trace("sending binary message on Jsr356ServerConnection BasicRemoteEndpint [name: {}, ws session id: {}]",
                             this.getId(), getSession().getId()
                );
            }
            // The lock is taken here, after the trace lines above, and held for this single frame
            // only.
            aquireSendLock();
            try {
                getBasicRemoteEndpoint().sendBinary(message);
            }
            finally {
                releaseSendLock();
            }
        } catch (IOException x) {
            // As with text sends, a failed write closes the socket before rethrowing.
            closeWebSocket("sending BINARY message", x);
            throw x;
        }
    }

    @Override
    public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception {
        // Wraps only the bytes written. For example, a stream with a 1024-byte array and a size of
        // 10 sends 10 bytes.
        sendBinaryMessage(ByteBuffer.wrap(stream.getByteArray(), 0, stream.getSize()));
    }

    public void ping() throws Exception {

        try {
            if (communicationLogger.isDebugEnabled()) {
                communicationLogger.debug("(MESSAGE) sending PING message over websocket [session id: {}]", getSession().getId());
            }
            if(logger.isDebugEnabled()) {
                logger.debug("Sending ping [endpoint id: {}, session id: {}]", getId(), getSession().getId());
            }
            aquireSendLock();
            try {
                // Sends the one-byte SMALL_MESSAGE as the ping payload.
                getBasicRemoteEndpoint().sendPing(ByteBuffer.wrap(SMALL_MESSAGE));
            }
            finally {
                releaseSendLock();
            }
        }
        catch (IOException x) {
            closeWebSocket("Sending websocket PING", x);
            throw x;
        }
    }

    /**
     * Sends a message w/ a CompletableFuture so the caller will know when the message is sent.
     *
     * @param message the message to serialize and send
     *
     * @return CompletableFuture
     */
    @Override
    public CompletableFuture<Void> sendMessage(StreamSerializable message) {
        // Never throws for serialization problems. A SerializationException completes the future
        // as is, and any other Throwable is wrapped in a new SerializationException first.
        ChunkingStrategy chunkingStrategy = message.getChunkingStrategy();
        ByteBuffer[] buffers = null;
        CompletableFuture<Void> sendFuture = new CompletableFuture<>();

        // Get the message serialized into a list of ByteBuffers
        try (MultiPartMessageByteBuffersOutputStream multiPartStream = new MultiPartMessageByteBuffersOutputStream(chunkingStrategy)) {
            DefaultMessageEncoder.INSTANCE.encode(message, multiPartStream);
            buffers = multiPartStream.getByteBuffers();
        } catch (SerializationException e) {
            sendFuture.completeExceptionally(e);
            return sendFuture;
        } catch (Throwable t) {
           SerializationException serializationException = new SerializationException("Failed to serialize message: " + t.getMessage(), t);
           serializationException.fillInStackTrace();
           sendFuture.completeExceptionally(serializationException);
           return sendFuture;
        }

        // a positioned first buffer is sliced so its data starts at index 0
        if(buffers[0].position() > 0) {
            // For example, a buffer at position 4 with limit 20 becomes a slice at position 0 with
            // limit 16, holding the same 16 bytes.
            buffers[0] = buffers[0].slice();
        }

        // send the buffers and complete the future
        sendBuffersSync(buffers, sendFuture);

        return sendFuture;
    }


    /**
     * sendBuffersSync: Sends the ByteBuffers via the websockets binary mechanism.  All exception
     * handling is made in this function and reported through the future.
     *
     * @param buffers The buffers to send
     */
    private void sendBuffersSync(ByteBuffer[] buffers, CompletableFuture<Void> sendFuture) {

        try {
            for (ByteBuffer buffer : buffers) {
                // The lock is taken per buffer, not across the array, so a send from another
                // thread may be written between two parts.
                aquireSendLock();
                try {
                    getBasicRemoteEndpoint().sendBinary(buffer);
                }
                finally {
                    releaseSendLock();
                }
            }
            // Completes only after every buffer has been written. Any failure, including a lock
            // timeout or a closed session, becomes a TransportException on the future, and this
            // path does not call closeWebSocket.
            sendFuture.complete(null);
        }
        catch (Exception e) {
            TransportException transportException =  new TransportException(
                    "Failure writing message to websocket '" + getId() + ". Error: " + e.getMessage(), e);
            transportException.fillInStackTrace();
            sendFuture.completeExceptionally(transportException);
        }
    }

    /**
     * Creates the remote lazily and caches it. It throws when the session is not open, and a
     * cached remote is reused until closeWebSocket clears it.
     */
    private RemoteEndpoint.Basic getBasicRemoteEndpoint() throws Exception {
        //there is very small window here where there could be some race condition creating these
        if(basicEndpoint == null) {
            if (!getSession().isOpen()) {
                throw new Exception("WebSocket session is not open, cannot get Basic RemoteEndpoint");
            }

            basicEndpoint = getSession().getBasicRemote();
        }

        return(basicEndpoint);
    }

    private ServerCommunicationEndpoint getCommunicationEndpoint(){
        return communicationEndpoint;
    }
}
