/*
 * Wraps a V1 message header as an API request and builds the V1ResponseMessage replies to it. Each
 * reply is made from this request, a status code and an optional result message.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.sdk.api.protocol.message.Request;

/**
 * V1 API request (GET, PUT, POST or DELETE on an entity path).
 */
public class V1ApiMessage extends AbstractAPIMessage implements V1Message, Request {

    /**
     * The header is kept here as well as in the superclass, so getMessageHeader can return it
     * typed as V1MessageHeader.
     */
    private V1MessageHeader header;

    public V1ApiMessage(V1MessageHeader header) {
        super(header);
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
        // When no result message is given, the response gets null for it.
        return new V1ResponseMessage(this, statusCode, null);
    }

    @Override
    public V1ResponseMessage createSuccessResponse() {
        // A success response is STATUS_SUCCESS with no result message.
        return new V1ResponseMessage(this, RESTAPIConstants.StatusCode.STATUS_SUCCESS, null);
    }

    @Override
    public String toString() {
        // The URI is included so that a logged request shows its target as well as its header.
        return "V1ApiMessage [header=" + header + ", uri=" + toURI() + "]";
    }
}
