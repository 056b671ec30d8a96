/*
 * Base class for message headers. Like AbstractMessage, it classifies the header by passing
 * getMessageType to MessageTypes, and it adds readAndReset, which parses the header without
 * consuming it from the buffer.
 */
package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;

public abstract class AbstractMessageHeader implements MessageHeader {

    @Override
    public boolean isAuth() {
        return MessageTypes.isAuth(getMessageType());
    }

    @Override
    public boolean isClearAuth() {
        return MessageTypes.isClearAuth(getMessageType());
    }

    @Override
    public boolean isBind() {
        return MessageTypes.isBind(getMessageType());
    }

    @Override
    public boolean isUnbind() {
        return MessageTypes.isUnbind(getMessageType());
    }

    @Override
    public boolean isRequest() {
        return MessageTypes.isRequest(getMessageType());
    }

    @Override
    public boolean isResponse() {
        return MessageTypes.isResponse(getMessageType());
    }

    @Override
    public boolean isApiRequest() {
        return MessageTypes.isApiRequest(getMessageType());
    }

    @Override
    public boolean isGetRequest() {
        return MessageTypes.isGetRequest(getMessageType());
    }

    @Override
    public boolean isPutRequest() {
        return MessageTypes.isPutRequest(getMessageType());
    }

    @Override
    public boolean isPostRequest() {
        return MessageTypes.isPostRequest(getMessageType());
    }

    @Override
    public boolean isDeleteRequest() {
        return MessageTypes.isDeleteRequest(getMessageType());
    }

    @Override
    public void readAndReset(ByteBuffer buffer) {
        // The position is saved before the subclass read and restored after it, so the same bytes
        // can be decoded again. For example, if read moves the position from 0 to 12, it is set
        // back to 0.
        int originalPosition = buffer.position();
        read(buffer);
        buffer.position(originalPosition);
    }

}
