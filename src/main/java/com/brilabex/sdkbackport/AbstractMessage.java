/*
 * Base class for messages. It answers every type check by passing the header's message type byte
 * to MessageTypes, and it reads the type, request id and session id from the header. Subclasses
 * therefore supply getMessageHeader and serialization, and getMessageHeader must not return null
 * when these methods are called. It also provides the default chunking strategy, a random affinity
 * hash and a checked downcast.
 */
package com.brilabex.sdkbackport;

import com.brilabex.sdk.api.protocol.ChunkingStrategy;

import java.security.SecureRandom;
import java.util.Random;

public abstract class AbstractMessage implements StreamSerializableMessage {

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
    public int getAffinityHash() {
        // A new SecureRandom is created on each call, so repeated calls on the same message return
        // different values. The hash cannot group related messages together.
        Random rand = new SecureRandom();
        return rand.nextInt();
    }

    /**
     * Messages are split into frames of the protocol's default block size.
     */
    @Override
    public ChunkingStrategy getChunkingStrategy() {
        return ChunkingStrategy.DEFAULT;
    }

    @Override
    public byte getMessageType() {
        return getMessageHeader().getMessageType();
    }

    @Override
    public int getRequestId() {
        return getMessageHeader().getRequestId();
    }

    @Override
    public int getSessionId() {
        return getMessageHeader().getSessionId();
    }

    @Override
    public <T> T as(Class<T> type) {
        // Returns this object cast to the given type when its class is that type or a subtype, and
        // null otherwise rather than throwing. For example, as(AuthRequest.class) on a bind
        // message returns null.
        if (type.isAssignableFrom(getClass())) {
            return type.cast(this);
        }
        else {
            return null;
        }
    }
}
