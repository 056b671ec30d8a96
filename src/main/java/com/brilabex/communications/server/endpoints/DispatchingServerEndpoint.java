/*
 * Routes each incoming message on one endpoint by its type. Responses complete the waiting
 * outbound request. API, auth, clear-auth and bind requests go to the message processor, and any
 * other type is answered with a bad-request response. Multipart API requests are collected part by
 * part in a pending-inbound context, handed on only once complete, and then dropped from the
 * pending map. Both entry points refresh the endpoint's last-used time first. Failures during
 * dispatch are logged and, for request types, answered with an internal-error response.
 */
package com.brilabex.communications.server.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ClearAuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.sdk.api.protocol.message.Request;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for server endpoint with dispatcher functionality
 */
public final class DispatchingServerEndpoint extends ServerCommunicationEndpoint {
    private static Logger _logger = LoggerFactory.getLogger(DispatchingServerEndpoint.class);

    /**
     * Creates new instance of {@link DispatchingServerEndpoint}
     *
     * @param id          Internal integer identifier for this endpoint
     * @param globalId    The global ID of this endpoint
     */
    public DispatchingServerEndpoint(int id, UUID globalId) {
        super(id, globalId);
    }

    /**
     * Refreshes the last-used time before delegating, so activity on this path counts as use; the
     * message processor must already be set, since it is called here without a null check.
     */
    @Override
    public void handleRequest(Request request, PlatformAlwaysOnEndpoint endpoint, ClaimsValidator claimsValidator) {
        this.updateLastUsedTime();
        getMessageProcessor().handleRequest(request, endpoint, claimsValidator);
    }

    @Override
    public void messageReceived(BrilabexMessage message) {
        this.updateLastUsedTime();
        // Runs the endpoint's dead-request cleanup on every message, before any pending-request
        // lookup below.
        this.cleanupDeadRequests();
        try {
            if (message instanceof ResponseMessage) {
                // The int request id is widened to long and boxed as a Long for the
                // pending-outbound lookup; a boxed Integer would never equal a Long key.
                Long standardSyncContextKey = (long) message.getContext().getRequestId();
                ResponseSynchronizationContext sync = getPendingOutboundRequests().get(standardSyncContextKey);
                if (sync != null) {
                    sync.processResponse((ResponseMessage) message);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("RESPONSE received [endpoint id: {}, duration: {}], {}", this.getId(), sync.getDuration(), message);
                    }
                } else {
                    // No waiting context means the response is only logged; nothing is sent back.
                    _logger.warn("NULL MessageSynchronizationContext! Request either timed-out waiting for this response, or it was received by mistake: {}", message);
                }
            } else if (message instanceof APIRequestMessage) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("API REQUEST received [endpoint id: {}] {}", this.getId(), message);
                }
                // Multipart requests are accumulated: each part is added to the context for this
                // request, and processing waits until the context reports completion.
                if (message.isMultipart()) {
                    int requestId = message.getContext().getRequestId();
                    RequestSynchronizationContext sync = checkPendingInboundRequest((APIRequestMessage) message);
                    sync.processRequest((APIRequestMessage) message);
                    if (sync.isCompleted()) {
                        try {
                            if (getMessageProcessor() != null) {
                                getMessageProcessor().process(sync.getRequest(), this);
                            } else {
                                String errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
                                _logger.warn(errorMsg);
                                ResponseMessage errorResponse = new ResponseMessage(requestId, message.getContext().getEndpointId(), message.getContext().getSessionId(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);
                                this.sendResponse(errorResponse);
                            }
                        } finally {
                            // This sits in finally, so the context is removed by compound id even
                            // when processing or the error reply throws; without it a finished
                            // multipart request would stay in the pending map.
                            RequestSynchronizationContext removedContext = getPendingInboundRequests().remove(message.getContext().getCompoundId());
                            if (removedContext == null) {
                                _logger.warn("RequestSynchronizationContext [request id: {}] was not found during cleanup.", requestId);
                            }
                        }
                    }
                } else {
                    // Single-part requests go straight to the processor; if no processor is
                    // configured, the sender gets an internal-error response instead of no reply.
                    if (getMessageProcessor() != null) {
                        getMessageProcessor().process(message, this);
                    } else {
                        String errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
                        _logger.warn(errorMsg);
                        ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext().getSessionId(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);
                        this.sendResponse(errorResponse);
                    }
                }
            } else if (message instanceof BindRequestMessage) {
                if (_logger.isDebugEnabled()) {
                    // These checks only choose the debug label; every BindRequestMessage reaches
                    // the processor the same way.
                    if (message instanceof AuthRequestMessage) {
                        _logger.debug("AUTH REQUEST received [endpoint id: {}] {}", this.getId(), message);
                    } else if (message instanceof ClearAuthRequestMessage) {
                        _logger.debug("CLEAR AUTH REQUEST received [endpoint id: {}] {}", this.getId(), message);
                    } else if (message instanceof BindRequestMessage) {
                        _logger.debug("BIND REQUEST received [endpoint id: {}] {}", this.getId(), message);
                    }
                }

                if (getMessageProcessor() != null) {
                    getMessageProcessor().process(message, this);
                } else {
                    String errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
                    _logger.warn(errorMsg);
                    ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext().getSessionId(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);
                    this.sendResponse(errorResponse);
                }
            } else {
                // Any other message type is rejected with a bad-request status that echoes the
                // request, endpoint and session ids from its context.
                String errorMsg = String.format("Unsupported message type received, message has been rejected: %s", message);
                _logger.warn(errorMsg);
                ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext().getSessionId(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, errorMsg, null);
                this.sendResponse(errorResponse);
            }
        } catch (Exception e) {
            // Any Exception thrown by the branches above ends here and is not rethrown, so one bad
            // message does not propagate out of messageReceived.
            String errorMsg = String.format("Error trying to process message: %s %s", e.getMessage(), message);
            _logger.error(errorMsg, e);
            // attempt to send this error back, but do not throw if it fails
            if (message instanceof APIRequestMessage || (message instanceof AuthRequestMessage || message instanceof ClearAuthRequestMessage || message instanceof BindRequestMessage)) {
                try {
                    ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext().getSessionId(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);
                    this.sendResponse(errorResponse);
                } catch (Exception x) {
                    _logger.error("Unable to send ERROR response back to caller: {}", x.getMessage(), x);
                }
            }
        }
    }
}
