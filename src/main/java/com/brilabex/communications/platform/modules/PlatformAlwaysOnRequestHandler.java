/*
 * Callback contract for processing one incoming request on an always-on platform endpoint, with a
 * claims validator passed alongside.
 */
package com.brilabex.communications.platform.modules;

import com.brilabex.communications.server.endpoints.ClaimsValidator;
import com.brilabex.communications.server.endpoints.PlatformAlwaysOnEndpoint;
import com.brilabex.sdk.api.protocol.message.Request;

public interface PlatformAlwaysOnRequestHandler {
    void handleRequest(Request request, PlatformAlwaysOnEndpoint endpoint, ClaimsValidator claimsValidator);
}
