/*
 * Base class for a received message part. It holds an optional receive callback and notifies it
 * when complete is called.
 */
package com.brilabex.sdkbackport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessagePart implements MessagePart {

    private final static Logger LOG = LoggerFactory.getLogger(AbstractMessagePart.class);
    private ReceiveCallback callback = null;

    public AbstractMessagePart(ReceiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void complete() {
        // A null callback makes complete do nothing. Any exception thrown by the callback is
        // logged and swallowed, so complete never throws to its caller.
        try {
            if (callback != null)
                callback.receiveComplete();
        } catch (Exception e) {
            LOG.error("Failure while notifying of receive complete: " + e.getMessage(), e);
        }
    }

}
