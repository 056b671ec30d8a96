package com.brilabex.sdk.server.impl;

import com.brilabex.sdk.impl.client.RawRequestFactory;

/**
 * Request factory of the V1 binary protocol on the server side.
 */
public final class V1ProtocolServerRawRequestFactory implements RawRequestFactory {

    public static final V1ProtocolServerRawRequestFactory INSTANCE = new V1ProtocolServerRawRequestFactory();

    /**
     * Private, so INSTANCE is the only instance of this stateless factory.
     */
    private V1ProtocolServerRawRequestFactory() {
    }
}
