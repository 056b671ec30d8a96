/*
 * Builds the Netty pipeline for each websocket connection a Tunnel opens to the platform. The
 * constructor copies the tunnel's scheme, host, port, chunk size, credentials and SSL setting, and
 * builds the target URI once from the tunnel path plus its id. initChannel then runs for each new
 * channel. It adds login headers from the credentials, a TLS handler for wss, HTTP decoding and
 * aggregation, and the websocket handshake and frame aggregation. Last comes the one
 * PlatformDataHandler built for the tunnel.
 */
package com.brilabex.communications.client.things.tunnels;

import com.brilabex.communications.common.SecurityClaims;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketInitializer extends ChannelInitializer<SocketChannel>
{

    private static final Logger logger = LoggerFactory.getLogger(WebsocketInitializer.class);

    /**
     * Built once in the constructor and used by every channel this initializer sets up.
     */
    private URI uri;

    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
    {
        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
        {
        }
    } };

    private String path;
    private SecurityClaims securityClaims;
    private String protocol;
    private String host;
    private int port;
    private int chunksize;
    private boolean ignoreSSLErrors;
    /**
     * A single instance created in the constructor; the same object is added as the last handler
     * of every pipeline that initChannel builds.
     */
    private PlatformDataHandler platformHandler;

    public WebsocketInitializer(Tunnel tunnel) throws URISyntaxException
    {
        this.protocol = tunnel.getURI().getScheme();
        this.host = tunnel.getURI().getHost();
        this.port = tunnel.getURI().getPort();
        this.chunksize = tunnel.getChunkSize();
        this.securityClaims = tunnel.getSecurityClaims();
        this.ignoreSSLErrors = tunnel.isIgnoreSSLErrors();
        // For example, a path of /Brilabex/WSTunnelServer and tid abc123 give
        // /Brilabex/WSTunnelServer/abc123, so each tunnel connects to its own endpoint.
        this.path = tunnel.getPath() + "/" + tunnel.gettID();
        // The multi-argument URI constructor quotes illegal characters in the path, and a port of
        // -1 from the tunnel URI leaves the port undefined.
        this.uri = new URI(this.protocol, null, this.host, this.port, this.path, null, null);
        logger.info("Building WebsocketInitializer with URI: " + uri);

        this.platformHandler = new PlatformDataHandler(tunnel);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception
    {
        logger.info("Initializing channel for " + this.protocol + "://" + this.host + ":" + this.port + "/" + path);
        ChannelPipeline pipeline = ch.pipeline();

        // Create headers for the connection
        HttpHeaders headers = new DefaultHttpHeaders();
        // An appKey claim takes precedence over userid and password; if neither is present in
        // full, the handshake is sent with no credential headers.
        if (this.securityClaims.getClaims().containsKey("appKey"))
        {
            headers.add("appKey", this.securityClaims.getClaims().get("appKey"));
        }
        else if (this.securityClaims.getClaims().containsKey("userid") && this.securityClaims.getClaims().containsKey("password"))
        {
            headers.add("userid", this.securityClaims.getClaims().get("userid"));
            headers.add("password", this.securityClaims.getClaims().get("password"));
        }

        // Build the handshaker for this connection
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(this.uri, WebSocketVersion.V13, null, false, headers, chunksize);
        // The handshaker uses protocol version 13, no subprotocol, no extensions, the credential
        // headers, and chunksize as the largest frame payload it accepts; passing true makes the
        // protocol handler handle close frames itself instead of passing them on.
        WebSocketClientProtocolHandler websocketHandler = new WebSocketClientProtocolHandler(handshaker, true);

        // Add the SSL Handler if this is for a TLS connection
        if (uri.getScheme().toLowerCase().startsWith("wss"))
        {
            // The scheme check ignores case, so WSS also gets TLS; the SSL handler is added first
            // so every later handler sees decrypted bytes.
            SSLEngine sslEngine = null;
            if (this.ignoreSSLErrors)
            {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());
                sslEngine = sslContext.createSSLEngine();
            }
            else
            {
                // Using the default context with the peer host and port, plus the HTTPS endpoint
                // identification algorithm, makes the handshake check the server certificate
                // against the host name.
                sslEngine = SSLContext.getDefault().createSSLEngine(this.host, this.port);
                SSLParameters sslParams = sslEngine.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                sslEngine.setSSLParameters(sslParams);
            }
            // Client mode makes the engine send the TLS ClientHello instead of waiting for one.
            sslEngine.setUseClientMode(true);

            pipeline.addLast("client-ssl-handler", new SslHandler(sslEngine));
        }

        // Add the rest of our pipeline handlers
        pipeline.addLast("http-client-codec", new HttpClientCodec());
        // HTTP aggregation sits before the protocol handler so the handshake response reaches it
        // as one full response; both aggregators cap content at chunksize bytes.
        pipeline.addLast("http-aggregator", new HttpObjectAggregator(this.chunksize));
        pipeline.addLast("websocket-protocol-handler", websocketHandler);
        // Joins fragmented websocket messages into one frame before the data handler sees them.
        pipeline.addLast("websocket-aggregator", new WebSocketFrameAggregator(this.chunksize));
        pipeline.addLast("data-handler", this.platformHandler);

        logger.info("Finished initializing channel for " + this.protocol + "://" + this.host + ":" + this.port + "/" + path);

    }

}
