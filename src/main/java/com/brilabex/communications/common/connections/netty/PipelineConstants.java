/*
 * Holds fixed string keys naming handler roles in a channel pipeline, with separate client and
 * server entries where both sides have one, plus a nested holder of default settings. All eleven
 * key values differ from one another.
 */
package com.brilabex.communications.common.connections.netty;

public final class PipelineConstants {    
    /**
     * Private and empty, so the class cannot be instantiated; with final, it serves only as a
     * namespace for constants.
     */
    private PipelineConstants() {

    }
    
    public static final String ClientSslHandler = "client-ssl-handler";
    
    public static final String HttpClientCodec = "http-client-codec";
    public static final String HttpServerCodec = "http-server-codec";
    public static final String HttpAggregator = "http-aggregator";
    
    public static final String WebSocketClientProtocolHandler = "websocket-client-protocol-handler";
    public static final String WebSocketServerProtocolHandler = "websocket-server-protocol-handler";
    public static final String WebSocketAggregator = "websocket-aggregator";
    
    public static final String BrilabexMessageCodec = "brilabex-message-codec";
    
    public static final String ClientIdleHandler = "client-idle-handler";
    
    public static final String ClientConnectionHandler = "client-connection-handler";
    public static final String ServerConnectionHandler = "server-connection-handler";
    
    /**
     * Its members are static compile-time constants, so they are read as
     * PipelineConstants.DefaultValues.X without any enclosing instance.
     */
    public class DefaultValues {
        public static final int MaxHttpRequestSize = 64000;
        public static final int IoThreadCount = 0;
        public static final int DispatchingThreadCount = 0;
        public static final boolean UseOIO = false;
    }
}
