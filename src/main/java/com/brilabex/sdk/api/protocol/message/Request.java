package com.brilabex.sdk.api.protocol.message;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.sdkbackport.Message;
import com.brilabex.sdkbackport.Response;

/**
 * A message that is answered with a response. The response created here carries the request's
 * request, endpoint and session ids.
 */
public interface Request extends Message {

    /**
     * The response takes the status and result text and carries this request's request, endpoint
     * and session ids.
     */
    Response createResponse(RESTAPIConstants.StatusCode statusCode, String resultMessage);

    Response createResponse(RESTAPIConstants.StatusCode statusCode);

    /**
     * A response with status STATUS_SUCCESS and no result.
     */
    Response createSuccessResponse();
}
