package com.brilabex.communications.endpoints;

import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A dispatching endpoint observer is an endpoint observer that receives events from an endpoint and passes those events on to the set of listening observers. The
 * intended use is to be set on an endpoint when the implementation of the endpoint wants to allow for multiple entities to listen to events from that endpoint.
 */
public class DispatchingCommunicationEndpointObserver implements ICommunicationEndpointObserver {

    /**
     * Observers are notified in the order they were registered. Duplicates are kept and notified
     * once per registration.
     */
    private List<ICommunicationEndpointObserver> observers = new ArrayList<>(2);

    /*
     * {@inheritDoc}
     */
    @Override
    public synchronized void endpointOpened(CommunicationEndpoint endpoint) {
        // The list is read under this object's lock. An observer that registers or clears
        // observers from inside a callback on the same thread changes the list during iteration,
        // and ArrayList then throws ConcurrentModificationException.
        for(ICommunicationEndpointObserver observer : this.observers) {
            observer.endpointOpened(endpoint);
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public synchronized void endpointClosed(CommunicationEndpoint endpoint) {
        for(ICommunicationEndpointObserver observer : this.observers) {
            observer.endpointClosed(endpoint);
        }
    }

    /**
     * Register an {@link ICommunicationEndpointObserver} to be notified when a event occurs in the
     * {@link CommunicationEndpoint}
     *
     * @param value ICommunicationEndpointObserver to add as an observer
     */
    public synchronized void registerEndpointObserver(ICommunicationEndpointObserver value) {
        this.observers.add(value);
    }

    /**
     * Clears the current set of endpoint observers
     */
    public synchronized void clearEndpointObservers() {
        // There is no way to remove a single observer; all are dropped at once.
        this.observers.clear();
    }
}
