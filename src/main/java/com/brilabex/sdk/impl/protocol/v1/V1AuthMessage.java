/*
 * Pairs the inherited authentication body with a V1 header and answers the request with
 * V1ResponseMessage objects built from this message, so each response is tied to the request it
 * answers.
 */
package com.brilabex.sdk.impl.protocol.v1;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.sdk.api.protocol.message.Request;
import com.brilabex.sdkbackport.AbstractAuthMessage;
import com.brilabex.sdkbackport.V1Message;
import com.brilabex.sdkbackport.V1MessageHeader;
import com.brilabex.sdkbackport.V1ResponseMessage;

/**
 * V1 authentication or clear-authentication request; the body carries the security claims.
 */
public class V1AuthMessage extends AbstractAuthMessage implements V1Message, Request {

    /**
     * Kept as given and returned by getMessageHeader; toString prints it, so it is the only
     * content the string shows.
     */
    private V1MessageHeader header;

    public V1AuthMessage(V1MessageHeader header) {
        super();
        this.header = header;
    }

    @Override
    public V1MessageHeader getMessageHeader() {
        return header;
    }

    @Override
    public V1ResponseMessage createResponse(RESTAPIConstants.StatusCode statusCode, String resultMessage) {
        return new V1ResponseMessage(this, statusCode, resultMessage);
    }

    @Override
    public V1ResponseMessage createResponse(RESTAPIConstants.StatusCode statusCode) {
        // Same as the two-argument form with a null result message; createSuccessResponse below
        // fixes the status to STATUS_SUCCESS.
        return new V1ResponseMessage(this, statusCode, null);
    }

    @Override
    public V1ResponseMessage createSuccessResponse() {
        return new V1ResponseMessage(this, RESTAPIConstants.StatusCode.STATUS_SUCCESS, null);
    }

    /**
     * Claims are left out, since they may hold credentials.
     */
    @Override
    public String toString() {
        return "V1AuthMessage [header=" + header + "]";
    }
}
