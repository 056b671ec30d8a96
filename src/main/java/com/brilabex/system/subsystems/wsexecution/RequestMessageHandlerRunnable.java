/*
 * Runs one request through its handler on a pool thread. If processing throws, it logs the
 * failure, builds an internal-error response from that same request, and sends it back on the
 * endpoint. A failure to send that response is also logged.
 */
package com.brilabex.system.subsystems.wsexecution;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.server.endpoints.PlatformAlwaysOnEndpoint;
import com.brilabex.sdk.api.protocol.message.Request;
import com.brilabex.sdkbackport.Response;
import com.brilabex.system.subsystems.wsexecution.processor.RequestMessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runnable wrapper object tied to a specific request, handing it to its request handler and sending an
 * error response back to the endpoint if processing fails.
 *
 * @param <T> the type of request
 */
class RequestMessageHandlerRunnable<T extends Request>
        implements Runnable
{
    private static final Logger LOG = LoggerFactory.getLogger(RequestMessageHandlerRunnable.class);

    private final T request;
    private final PlatformAlwaysOnEndpoint endpoint;
    private final RequestMessageHandler<T> requestHandler;

    public RequestMessageHandlerRunnable(T request,
                                         PlatformAlwaysOnEndpoint endpoint,
                                         RequestMessageHandler<T> requestHandler)
    {
        this.request = request;
        this.endpoint = endpoint;
        this.requestHandler = requestHandler;
    }

    @Override
    public void run()
    {
        // Any Exception from the handler is caught so the failure becomes an error reply to the
        // caller.
        try
        {
            this.requestHandler.process(request, endpoint);
        }
        catch (Exception e)
        {
            // The exception text and the request go into one message, so the log line and the
            // reply carry the same detail.
            final String errorMsg = String.format("Error trying to process message: %s %s", e.getMessage(), request);
            LOG.error(errorMsg, e);
            Response response = request.createResponse(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg);
            // The send finishes asynchronously, and run does not wait on it; a failed send is only
            // logged.
            this.endpoint.sendResponse(response).whenComplete((val, error) -> {
                if (error != null)
                {
                    LOG.error("Unable to send ERROR response back to caller: {}", error.getMessage(), error);
                }
            });
        }
    }
}
