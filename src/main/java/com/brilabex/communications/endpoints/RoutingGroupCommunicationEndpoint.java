package com.brilabex.communications.endpoints;

import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of CommunicationEndpoint
 *
 * The RoutingGroup communication endpoint is a container that aggregates the endpoints that are associated with
 * a single routing group, each wrapped as a connection of this endpoint
 */
public class RoutingGroupCommunicationEndpoint extends CommunicationEndpoint {
    private static final Logger LOG = LoggerFactory.getLogger(RoutingGroupCommunicationEndpoint.class);

    /**
     * Class member variable that holds the endpoint observers and offers facilities for dispatching
     * events to the listeners for the observer events
     */
    private final DispatchingCommunicationEndpointObserver endpointObserverDispatcher;

    public RoutingGroupCommunicationEndpoint(String routingGroupName, UUID globalId) {
        super(CommunicationEndpoint.generateID(), globalId);

        this.endpointObserverDispatcher = new DispatchingCommunicationEndpointObserver();
        // The base method is called directly because this class overrides registerEndpointObserver
        // to add into the dispatcher; the override would add the dispatcher to itself. The base
        // endpoint's events therefore reach every observer registered through the override.
        super.registerEndpointObserver(this.endpointObserverDispatcher);

        // The check runs after super and the dispatcher setup, so a null globalId has already been
        // passed to the base constructor before it is rejected.
        if(globalId == null) {
            throw new IllegalArgumentException("globalId cannot be null");
        }

        this.setName(routingGroupName);
    }

    public boolean isClientEndpoint() {
        return false;
    }

    @Override
    public void messageReceived(BrilabexMessage message) throws Exception {
        // This endpoint only sends; anything routed to it for receiving throws.
        throw new UnsupportedOperationException("RoutingGroup endpoints should only be used to send messages, not receive messages");
    }

    /**
     * Adds an endpoint to the group of endpoints for this routing group. This will wrap the endpoint in an
     * {@link CommunicationEndpointConnectionAdapter} and register that adapter as a connection to this endpoint
     * @param endpoint - the endpoint to add to the routing group
     */
    public synchronized void addEndpointToGroup(CommunicationEndpoint endpoint) throws Exception {
        // The method is synchronized so that two concurrent adds of the same endpoint cannot both
        // pass this check. Duplicates are detected with equals on the wrapped endpoint.
        final boolean alreadyInList = this.getConnections().stream().filter((connection -> connection instanceof CommunicationEndpointConnectionAdapter))
                .map((connection -> CommunicationEndpointConnectionAdapter.class.cast(connection)))
                .anyMatch(connection -> connection.isWrapperFor(endpoint));
        if(!alreadyInList) {// Not already adapted / added
            // The adapter unregisters itself from this group when the endpoint closes.
            final CommunicationEndpointConnectionAdapter adapter = new CommunicationEndpointConnectionAdapter(this,endpoint);
            this.registerConnection(adapter);
            LOG.info("Registered endpoint {} as member of routing group {}", endpoint, this.getName());
        } else {
            LOG.info("Tried to add endpoint {} as member of routing group {}, but it was already a member", endpoint, this.getName());
        }

    }

    @Override
    public boolean isConnected() {
        // The group counts as connected while at least one member connection is open.
        return this.getOpenConnectionCount() > 0;
    }

    /**
     * Forwards the registration of endpoint observers to the endpoint observer dispatch
     * @param value - the observer to register with this endpoint's set of observers
     */
    @Override
    public void registerEndpointObserver(ICommunicationEndpointObserver value) {
        // Observers go to the dispatcher, which receives the base endpoint's events, rather than
        // to the base endpoint.
        this.endpointObserverDispatcher.registerEndpointObserver(value);
    }

    /**
     * Forwards the clearing of endpoint observers to the endpoint observer dispatch
     */
    public void unregisterEndpointObserver() {
        // Removes every observer added through registerEndpointObserver; the dispatcher itself
        // stays registered.
        this.endpointObserverDispatcher.clearEndpointObservers();
    }

    /**
     * Unregisters any and all {@link CommunicationEndpointConnectionAdapter} connections that wrap the given endpoint and
     * unregisters them from this routing group
     *
     * @param endpoint - the endpoint to remove
     * @return true if any connections were removed
     */
    public boolean unregisterEndpoint(CommunicationEndpoint endpoint) throws Exception {
        LOG.info("Attempting to unregister endpoint {} from routing group {}", endpoint, this.getName());

        // Matches are collected first so removal starts only after the stream over the connections
        // has finished.
        final List<IConnection> toRemove = this.getConnections().stream().filter((connection -> connection instanceof CommunicationEndpointConnectionAdapter))
                .map((connection -> CommunicationEndpointConnectionAdapter.class.cast(connection)))
                .filter(connection -> connection.isWrapperFor(endpoint))
                .collect(Collectors.toList());

        for (final IConnection connection : toRemove) {
            LOG.info("Unregistering endpoint {} from routing group {} via wrapper {}", endpoint, this.getName(), connection);
            this.unregisterConnection(connection);
        }

        // Returns true when any wrapper matched, whether or not unregisterConnection actually
        // removed it.
        return !toRemove.isEmpty();
    }

    @Override
    public void unregisterConnection(IConnection connection) throws Exception {
        // With no open connections the call does nothing. This also applies to removals triggered
        // by an adapter's close observer.
        if(this.getOpenConnectionCount() > 0) {
            super.unregisterConnection(connection);
        }
    }

    /**
     * Forwards the request to the endpoint wrapped by the current connection
     * @param message - the request
     * @return - the response of the wrapped endpoint
     */
    @Override
    public ResponseMessage sendRequest(RequestMessage message) throws TimeoutException, Exception {
        // Which member gets the request depends on the connection chosen by getConnection.
        return this.getEndpoint().sendRequest(message);
    }

    /**
     * Forwards the request to the endpoint wrapped by the current connection
     * @param message - the request
     * @param timeoutMilliseconds - the timeout
     * @return - the response of the wrapped endpoint
     */
    @Override
    public ResponseMessage sendRequest(RequestMessage message, int timeoutMilliseconds) throws TimeoutException, Exception {
        return this.getEndpoint().sendRequest(message, timeoutMilliseconds);
    }

    /**
     * Forwards the request to the endpoint wrapped by the current connection
     * @param message - the request
     * @param timeoutMilliseconds - the timeout
     * @param syncContext - the context for the sync
     * @return - the response of the wrapped endpoint
     */
    @Override
    public ResponseMessage sendRequest(RequestMessage message, int timeoutMilliseconds, long syncContext) throws TimeoutException, Exception {
        return this.getEndpoint().sendRequest(message, timeoutMilliseconds, syncContext);
    }

    public boolean containsEndpoint(CommunicationEndpoint endpoint) {
        // Matches by global id, unlike addEndpointToGroup and unregisterEndpoint, which use equals
        // on the endpoint.
        return this.getConnections().stream().filter((connection -> connection instanceof CommunicationEndpointConnectionAdapter))
                .map((connection -> CommunicationEndpointConnectionAdapter.class.cast(connection)))
                .anyMatch(connection -> endpoint.getGlobalId().equals(connection.getEndpoint().getGlobalId()));
    }



    public List<CommunicationEndpoint> getEndpoints() {
        // Connections that are not adapters are left out.
        return this.getConnections().stream().filter((connection -> connection instanceof CommunicationEndpointConnectionAdapter))
                .map((connection -> CommunicationEndpointConnectionAdapter.class.cast(connection)))
                .map((connection -> connection.getEndpoint())).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        ObjectToString buf = new ObjectToString(this.getClass().getSimpleName());
        buf.append("name",this.getName());
        buf.append("id",this.getId());
        buf.append("globalId",this.getGlobalId());
        buf.append("isConnected",this.isConnected());
        buf.append("open connections",this.getOpenConnectionCount());
        // Members are listed by global id, so each member needs a non-null global id for toString
        // to succeed.
        buf.append("children",this.getEndpointsGlobalIds());

        return buf.toString();
    }

    private CommunicationEndpoint getEndpoint() throws Exception {
        // Throws ClassCastException if the selected connection is not an adapter.
        return CommunicationEndpointConnectionAdapter.class.cast(this.getConnection()).getEndpoint();
    }

    private List<String> getEndpointsGlobalIds() {
        final List<String> childIds = new ArrayList<>();
        for(CommunicationEndpoint endpoint : this.getEndpoints()) {
            childIds.add(endpoint.getGlobalId().toString());
        }
        return childIds;
    }
}
