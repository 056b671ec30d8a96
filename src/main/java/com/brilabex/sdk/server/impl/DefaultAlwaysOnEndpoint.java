/*
 * Sends an always-on endpoint's responses by handing each Response directly to one BinaryEndpoint.
 * Serialization and write failures therefore arrive in the returned future rather than as thrown
 * exceptions.
 */
package com.brilabex.sdk.server.impl;

import com.brilabex.sdk.impl.client.RawRequestFactory;
import com.brilabex.sdk.server.AlwaysOnEndpoint;
import com.brilabex.sdk.server.BinaryEndpoint;
import com.brilabex.sdkbackport.Response;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Always-on endpoint over one binary connection: responses are written to that connection.
 */
public class DefaultAlwaysOnEndpoint implements AlwaysOnEndpoint {

    private final RawRequestFactory rawRequestFactory;
    /**
     * Every response is written to this one connection, which is set once in the constructor.
     */
    private final BinaryEndpoint binaryEndpoint;
    private final Duration defaultRequestTimeout;

    public DefaultAlwaysOnEndpoint(final RawRequestFactory rawRequestFactory,
                                   final BinaryEndpoint binaryEndpoint,
                                   final Duration defaultRequestTimeout) {
        this.rawRequestFactory = rawRequestFactory;
        this.binaryEndpoint = binaryEndpoint;
        this.defaultRequestTimeout = defaultRequestTimeout;
    }

    @Override
    public CompletableFuture<Void> sendResponse(Response response) {
        // The caller gets the binary endpoint's own future unchanged, so its completion and any
        // failure pass through as they are.
        return binaryEndpoint.sendMessage(response);
    }
}
