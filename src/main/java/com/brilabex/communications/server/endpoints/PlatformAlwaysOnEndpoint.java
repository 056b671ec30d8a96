package com.brilabex.communications.server.endpoints;

import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.sdk.server.AlwaysOnEndpoint;

/**
 * Extension of AlwaysOnEndpoint with specific for Platform methods.
 */

public interface PlatformAlwaysOnEndpoint extends AlwaysOnEndpoint {
    int getId();
    void setName(String name);
    /**
     * PlatformAlwaysOnEndpointImpl delegates getId and setName to this endpoint.
     */
    CommunicationEndpoint getLegacyEndpoint();
}
