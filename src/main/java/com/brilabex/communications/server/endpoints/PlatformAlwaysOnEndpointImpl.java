/*
 * Adapts a CommunicationEndpoint to the always-on endpoint interface. Request handling comes from
 * DefaultAlwaysOnEndpoint, while the id and name are read from and written to the wrapped
 * endpoint.
 */
package com.brilabex.communications.server.endpoints;

import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.sdk.impl.client.RawRequestFactory;
import com.brilabex.sdk.server.BinaryEndpoint;
import com.brilabex.sdk.server.impl.DefaultAlwaysOnEndpoint;

import java.time.Duration;

/**
 * Implementation of {@link PlatformAlwaysOnEndpoint}
 */
public class PlatformAlwaysOnEndpointImpl extends DefaultAlwaysOnEndpoint implements PlatformAlwaysOnEndpoint {
    /**
     * The id, the name and toString all go through this endpoint, so it must be non-null for those
     * calls to work.
     */
    private final CommunicationEndpoint legacyEndpoint;

    public PlatformAlwaysOnEndpointImpl(final RawRequestFactory rawRequestFactory,
                                        final BinaryEndpoint binaryEndpoint,
                                        final Duration defaultRequestTimeout,
                                        final CommunicationEndpoint legacyEndpoint) {
        super(rawRequestFactory, binaryEndpoint, defaultRequestTimeout);
        this.legacyEndpoint = legacyEndpoint;
    }

    @Override
    public int getId() {
        return legacyEndpoint.getId();
    }

    @Override
    public void setName(final String name) {
        legacyEndpoint.setName(name);
    }

    @Override
    public CommunicationEndpoint getLegacyEndpoint() {
        return legacyEndpoint;
    }

    /**
     * With a wrapped endpoint whose id is 7, this gives "[PlatformAlwaysOnEndpointImpl id=7]".
     */
    @Override
    public String toString() {
        return "[" + PlatformAlwaysOnEndpointImpl.class.getSimpleName() +
                " id=" + getId() +
                ']';
    }
}
