package com.brilabex.communications.endpoints;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;

/**
 * This class implements {@link IConnection} by wrapping an
 * {@link CommunicationEndpoint} and delegating method calls to that
 * communication endpoint.
 * 
 * @see CommunicationEndpoint
 * @see IConnection
 */
public class CommunicationEndpointConnectionAdapter implements IConnection {
    
    /** The communication endpoint being wrapped. */
    private CommunicationEndpoint endpoint;

    private String id;
    
    /**
     * Creates an instance of the connection adapter for the given
     * communication endpoint. The adapter unregisters itself from the parent
     * routing group when the endpoint is closed.
     * 
     * @param parent the routing group the adapter belongs to
     * @param endpoint the communication endpoint
     */
    public CommunicationEndpointConnectionAdapter(RoutingGroupCommunicationEndpoint parent, CommunicationEndpoint endpoint) throws Exception {
        super();
        this.endpoint = endpoint;
        // The default id comes from the endpoint's id, so endpoint "42" gives "adapter-42". setId
        // may replace it later.
        this.id = "adapter-" + endpoint.getId();

        // When the wrapped endpoint closes, this adapter removes itself from the parent. The
        // observer stays on the endpoint given here, even if setCommunicationEndpoint later swaps
        // the target.
        this.endpoint.registerEndpointObserver(new EndpointCloseObserver((closedEndpoint) -> parent.unregisterConnection(this)));
    }

    public CommunicationEndpoint getEndpoint() {
        return endpoint;
    }

    public boolean isWrapperFor(CommunicationEndpoint endpoint) {
        // Membership uses the endpoint's equals, not its global id.
        return this.endpoint.equals(endpoint);
    }

    /**
     * Sets the connection id.
     * 
     * @param id the id to assign to the connection
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Returns the id of the connection.
     * 
     * @return the id of the connection
     */
    public String getId() {
        return this.id;
    }

    /**
     * Sets the communication endpoint for the connection.
     * 
     * @param endpoint the communication endpoint
     */
    @Override
    public void setCommunicationEndpoint(CommunicationEndpoint endpoint) {
        // Every later call delegates to the new endpoint, but the close observer is not moved to
        // it.
        this.endpoint = endpoint;
    }    
    
    public boolean isConnected() {
        return this.endpoint.isConnected();
    }

    public void close() throws Exception {
        this.endpoint.close();
    }

    @Override
    public void sendTextMessage(String message) throws Exception {
        // Messages go through the endpoint's current connection, not through the endpoint itself.
        this.endpoint.getConnection().sendTextMessage(message);
    }

    @Override
    public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception {
        this.endpoint.getConnection().sendBinaryMessage(stream);
    }

    @Override
    public void sendBinaryMessage(byte[] message) throws Exception {
        this.endpoint.getConnection().sendBinaryMessage(message);
    }

    public void ping() throws Exception {
        this.endpoint.ping();
    }
}
