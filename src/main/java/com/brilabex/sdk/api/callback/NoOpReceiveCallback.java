package com.brilabex.sdk.api.callback;

import com.brilabex.sdkbackport.ReceiveCallback;

/**
 * Receive callback for callers that need no notice when a message has been received in full.
 */
public final class NoOpReceiveCallback implements ReceiveCallback {

    public static final NoOpReceiveCallback INSTANCE = new NoOpReceiveCallback();

    /**
     * Private, so INSTANCE is the only instance; it holds no state and can be shared by any number
     * of callers.
     */
    private NoOpReceiveCallback() {
    }

    @Override
    public void receiveComplete() {
        // nothing to do
    }
}
