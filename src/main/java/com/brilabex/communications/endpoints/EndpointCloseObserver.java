package com.brilabex.communications.endpoints;

import com.brilabex.common.lambda.ErrorableConsumer;
import com.brilabex.common.lambda.Lambda;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;

/**
 * An ICommunicationEndpointObserver that allows for passing a lambda receiver to
 * have a lambda notified when an endpoint has been closed. Use the
 * registerEndpointObserver method of an endpoint to set this
 * onto the endpoint to listen for the events.
 */
public class EndpointCloseObserver implements ICommunicationEndpointObserver {
    /** The listener to be notified with the endpoint when the endpoint is closed */
    private final ErrorableConsumer<CommunicationEndpoint> listener;

    /**
     * Creates an EndpointCloseObserver instance that will forward on close events
     * to the given listener
     *
     * @param listener - the consumer to notify with the endpoint that was closed
     */
    public EndpointCloseObserver(ErrorableConsumer<CommunicationEndpoint> listener) {
        super();
        this.listener = listener;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void endpointOpened(CommunicationEndpoint endpoint) {
        // no op
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void endpointClosed(CommunicationEndpoint endpoint) {
        // endpointClosed declares no checked exceptions, so the listener call is routed through
        // Lambda.toUnchecked.
        Lambda.toUnchecked(() -> this.listener.accept(endpoint));
    }
}
