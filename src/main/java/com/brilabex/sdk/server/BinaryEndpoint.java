package com.brilabex.sdk.server;

import com.brilabex.sdkbackport.StreamSerializable;

import java.util.concurrent.CompletableFuture;

/**
 * One end of a binary transport connection.
 */
public interface BinaryEndpoint {

    /**
     * Serializes the message and writes it to the transport. Failures complete the returned future
     * exceptionally instead of being thrown.
     */
    CompletableFuture<Void> sendMessage(StreamSerializable message);
}
