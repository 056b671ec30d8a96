package com.brilabex.sdk.server;

import com.brilabex.sdkbackport.Response;

import java.util.concurrent.CompletableFuture;

/**
 * Server side view of a connected edge endpoint, over which requests received from it are
 * answered.
 */
public interface AlwaysOnEndpoint {

    /**
     * Sends a response back to the endpoint. The future completes once it has been written, or
     * exceptionally when serializing or writing fails.
     */
    CompletableFuture<Void> sendResponse(Response response);
}
