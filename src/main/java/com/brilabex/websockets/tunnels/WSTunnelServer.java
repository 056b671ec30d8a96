package com.brilabex.websockets.tunnels;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.tunneling.TunnelSubsystem;
import com.brilabex.system.subsystems.tunneling.engine.TunnelException;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSink;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;

/**
 * The server-side of the WebSocket tunnel implementation.
 */
@ServerEndpoint (value="/WSTunnelServer/{tid}")
public final class WSTunnelServer implements TunnelSink {

    /**
     * Private constants.
     */
    private static final boolean USE_ASYNC = false;
    
    /**
     * Member variables
     */
    private boolean _pingAfterSend = false;

    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(WSTunnelServer.class);
    private static final Logger COMMUNICATION_LOG = LogUtilities.getInstance().getCommunicationLogger(WSTunnelServer.class);
    // Caps the buffered size of an incoming text message at 24 × 1024 = 24576 characters. onOpen
    // applies it to each session.
    private static final int DEFAULT_BUFFER_SIZE = 24 * 1024; // 24K


    /**
     * Private fields.
     */
    private Session session;
    private TunnelSession tunnel;
    // Milliseconds that onMessage sleeps before forwarding the first message to the client sink.
    // This side's write has no such delay.
    private int initialWait = 1000; // 1 second delay before the first forwarded message
    // Holds seconds: onOpen stores the subsystem value divided by 1000 for waitForReady.
    private int startupTimeout;
    // Filled lazily by getBasicRemoteEndpoint and cleared by closeWebSocket, so after an error the
    // next fetch checks again that the session is open.
    private RemoteEndpoint.Basic _basicEndpoint;
    private RemoteEndpoint.Async _asyncEndpoint;

    /**
     * Default constructor
     */
    public WSTunnelServer() {
        
        // get the configured ping behavior from the WSCommunicationsSubsystem
        try {
            // If the subsystem, the table, its first row or the pingAfterSend field is missing,
            // _pingAfterSend stays false. A value that is not a BooleanPrimitive throws
            // ClassCastException; the catch below logs it and the flag also stays false.
            WSCommunicationsSubsystem configSubsystem = WSCommunicationsSubsystem.getSubsystemInstance();
            if (configSubsystem != null) {
                InfoTable table = configSubsystem.GetConfigurationTable("CommonConfigTable");
                if (table != null) {
                    ValueCollection row = table.getRow(0);
                    if (row != null) {
                        IPrimitiveType value = row.getPrimitive("pingAfterSend");
                        if (value != null) {
                            BooleanPrimitive pingAfterSendPrim = (BooleanPrimitive) value;
                            this._pingAfterSend = pingAfterSendPrim.getValue();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            LOG.error("An unexpected error has occurred while trying to determine the {}. {}",
                    "CommonConfigTable",
                    e.getMessage());
        }
    }

    /**
     * Called when WebSocket connection is established.
     * @param session The session.
     * @param config The config.
     * @param tid The tunnel identifier.
     * @throws Exception 
     */
    @OnOpen
    public void onOpen(Session session,
                       EndpointConfig config,
                       @PathParam("tid") String tid) throws Exception {

        // These three checks run before any field is set, so a failed open leaves session and
        // tunnel null.
        TunnelSubsystem factory = TunnelSubsystem.getSubsystemInstance();
            
        if (factory == null) {
            throw new Exception("Tunneling is not available.");
        }
            
        if (!factory.isRunning()) {
            throw new Exception("Tunneling subsystem is not running.");
        }
            
        if (!factory.isEnabled()) {
            throw new Exception("Tunneling subsystem is not enabled.");
        }
    
        // Integer division turns milliseconds into whole seconds and truncates. For example 30000
        // becomes 30, 1500 becomes 1, and anything under 1000 becomes 0.
        this.startupTimeout = factory.getStartupTimeout() / 1000;
       
        if (LOG.isDebugEnabled()) {
            LOG.debug("TunnelServer websocket opened [ws sid: {}, tid: {}]", session.getId(), tid);
        }
       
        this.session = session;
        this.session.setMaxTextMessageBufferSize(DEFAULT_BUFFER_SIZE);

        this.tunnel = factory.getTunnel(tid);
        // An unknown tid fails the open with STATUS_NOT_FOUND, and this endpoint is never
        // registered as the server sink.
        if (this.tunnel == null) {
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, "Could not find tunnel " + tid);
        }

        // Register this endpoint as the tunnel's server sink.
        this.tunnel.setServerSink(this);
        
        // local logging, only prints if trace is enabled
        if (COMMUNICATION_LOG.isTraceEnabled()) {
            COMMUNICATION_LOG.trace("[ws sid: {}, tid: {}] configured {}to send a ping after each message",
                    session.getId(),
                    tid,
                    (this._pingAfterSend ? "" : "not "));
            
        }
    }

    /**
     * Called when WebSocket connection throws an error.
     * @param session The session
     * @param t The throwable
     */
    @OnError
    public void onError(Session session, Throwable t) {
        LOG.error("Error occurred in web socket: {}", t.getMessage());
    }

    /**
     * Called when WebSocket connection closes.
     * @param session The session
     * @param reason The reason for closing the connection.
     */
    @OnClose
    public void onClose(Session session, CloseReason reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Closing TunnelServer websocket [onClose reason: {}]", reason);
        }

        // Only NORMAL_CLOSURE ends the tunnel cleanly. Every other close code cancels it with
        // STATUS_COMM_ERROR and the peer's reason phrase.
        if (reason.getCloseCode() == CloseReason.CloseCodes.NORMAL_CLOSURE) {
            this.tunnel.close();
        }
        else {
            this.tunnel.cancel(RESTAPIConstants.StatusCode.STATUS_COMM_ERROR, reason.getReasonPhrase());
        }
    }

    /**
     * Called when a message is received from the server.
     * @param message The message.
     * @throws Exception 
     */
    public void onMessage(String message) throws Exception {
        onMessage(message, true);
    }
    
    // Receives each message in parts. isLastPart is passed through unchanged so the client sink
    // keeps the same message boundaries.
    @OnMessage
    public void onMessage(String message, boolean isLastPart) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Received {} chars from server.\n    Base64 encoded message: {}", message.length(), message);
        }

        // Wait for the tunnel to come up... ensures that we only send to the
        // client when the client-server tunnel is ready for data.
        if (!this.tunnel.waitForReady(this.startupTimeout)) {
            // Blocks up to startupTimeout seconds for the tunnel. If it is still not ready, the
            // message is rejected rather than forwarded.
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_COMM_TIMEOUT,
                    "Tunnel was not established within " + this.startupTimeout + " seconds.");
        }
        
		// slight delay before the first forwarded message
        if (this.initialWait > 0) {
            try {
                // Runs only after the tunnel is ready. If the client sink is a WSTunnelClient, its
                // own first write sleeps another 1000 ms, so the first message can take about 2 s.
                // An interrupted sleep leaves initialWait positive, and the next message waits
                // again.
                Thread.sleep(this.initialWait);
                this.initialWait = 0;
            }
            catch (InterruptedException e) {
            	// ignored
            }
        }  
        
        // Forward the message to the client sink
        if (tunnel.getClientSink() != null) {
           // Reached only when a client sink is registered; otherwise the message is dropped
           // without error.
           tunnel.getClientSink().write(message, isLastPart);
        }
    }

    /**
     * Writes data to the server.
     * @param data The Base64-encoded data.
     * @throws IOException 
     */
    @Override
    public synchronized void write(String data) throws IOException {
        write(data, true);
    }
    
    @Override
    public void write(String data, boolean isLastPart) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Writing {} chars to server.\n    Base64 encoded message: {}", data.length(), data);
        }
        
        // On a closed session the write does nothing: no text is sent, no ping is made and nothing
        // is counted.
        if (this.session.isOpen()) {
            this.session.getBasicRemote().sendText(data, isLastPart);
            // The ping follows the text frame. If it fails, ping closes the session and rethrows,
            // so the bytes below are not counted.
            if (_pingAfterSend) {
                this.ping();
            }
            // Counts the UTF-8 bytes of the encoded text. Base64 is ASCII, so this equals the
            // character count: "QUJD" adds 4.
            this.tunnel.incrementBytesTransferred(data.getBytes(StandardCharsets.UTF_8).length);
        }       	
    }
    
    /**
     * Binary data is ignored.
     * @param data The data.
     * @throws IOException 
     */
    @Override
    public void write(byte[] data) throws IOException {
    }

    /**
     * Closes the connection to the server.
     * @param code The status code.
     * @param reason The reason.
     */
    @Override
    public void close(RESTAPIConstants.StatusCode code, String reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Closing TunnelServer websocket [close reason: {}]", reason);
        }

        if (this.session.isOpen()) {
            try {
                // STATUS_SUCCESS maps to NORMAL_CLOSURE; every other status code maps to
                // CLOSED_ABNORMALLY.
                if (code == RESTAPIConstants.StatusCode.STATUS_SUCCESS) {
                    this.session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, reason));
                }
                else {
                    this.session.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, reason));
                }
            }
            catch (IOException e) {
                LOG.warn("Could not close WebSocket.");
                LogUtilities.logExceptionDetails(LOG.getClass(), e, "Could not close WebSocket", true);
            }
        }
    }
    
    // Pings are sent to check that a connection is still alive and to detect connection failures;
    // if sending the PING fails, the session is closed.

    /**
     * We will wait this many seconds for any underlying sockets writes to complete.
     * If writes are taking this long, something is wrong.
     */
    private int _lockWaitTime = 120;

    /**
     * This lock protects against contention between sending ping messages.
     */
    private ReentrantLock _sendLock = new ReentrantLock ();


    /*
     * Helper - Waits up to _lockWaitTime seconds for the lock.
     * Throws if lock cannot be acquired in _lockWaitTime seconds.
     */
    private void lock () throws TimeoutException, InterruptedException {
        // Waits at most _lockWaitTime (120) seconds. tryLock also throws InterruptedException if
        // the thread is interrupted while waiting.
        boolean locked = _sendLock.tryLock (_lockWaitTime, TimeUnit.SECONDS );
        if ( !locked ) {
            String errorMsg = String.format ( "Server Connection CONTENTION, failed to acquire lock after [%d seconds]", _lockWaitTime);
            throw new TimeoutException ( errorMsg );
        }
    }

    /*
     * Helper - Unlocks the lock.
     */
    private void unlock () {
        // Must follow a successful lock(). Unlocking a ReentrantLock that this thread does not
        // hold throws IllegalMonitorStateException.
        _sendLock.unlock();
    }

    //
    // PING stuff for client keep-alive
    //

    /**
     * Pings the endpoint with the stock payload.
     * Any IO exception from the ping closes the session.
     */
    public void ping () throws IOException {

        try {
            // lock() sits outside the try whose finally unlocks, so a failed acquire never reaches
            // unlock(). Timeout and interrupt both surface as IOException.
            this.lock();
        }
        catch (TimeoutException | InterruptedException e) {
            throw new IOException("Failed to acquire lock for ping", e);
        }

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sending ping [session id: {}]", this.session.getId());
            }

            // Throws IOException if the session closed before the endpoint was first cached. That
            // exception is caught below, and it closes the session as well.
            RemoteEndpoint endpoint = getBasicRemoteEndpoint();
            endpoint.sendPing(ByteBuffer.wrap(SMALL_MESSAGE));
        }
        catch ( IOException x ) {
            // Closes the session with UNEXPECTED_CONDITION and drops the cached endpoints, then
            // rethrows the original exception.
            closeWebSocket ( "Sending websocket PING", x );
            throw x;
        }
        finally {
            this.unlock();
        }
    }

    /**
     * Helper - gets basic endpoint, creating it if needed.
     * Note we are thread-safe as callers of this have locked.
     * @throws IOException Exception that occurred while trying to get the remote endpoint (because the web socket is closed)
     */
    private RemoteEndpoint.Basic getBasicRemoteEndpoint () throws IOException {
        // The endpoint is fetched once per open session. After closeWebSocket clears it, the
        // isOpen check runs again before the next fetch.
        if ( _basicEndpoint == null ) {
            if ( ! session.isOpen() ) {
                throw new IOException ( "WebSocket session is not open, cannot get Basic RemoteEndpoint" );
            }

            _basicEndpoint = session.getBasicRemote();
        }

        return _basicEndpoint;
    }

    /**
     * Helper  - gets the async endpoint, creating it if needed.
     * @throws IOException Exception that occurred while trying to get the remote endpoint (because the web socket is closed)
     */
    private RemoteEndpoint.Async getAsyncRemoteEndpoint () throws IOException {
        if (_asyncEndpoint == null ) {
            if ( !session.isOpen() ) {
                throw new IOException ( "WebSocket session is not open, cannot get Async RemoteEndpoint" );
            }

            _asyncEndpoint = session.getAsyncRemote();
        }

        return _asyncEndpoint;
    }

    /*
     * Closes WebSocket session due to error.
     */
    private void closeWebSocket(String errorContext, Throwable cause) {
        try {
            // Cleared first, so no later call reuses an endpoint of the session being closed.
            _basicEndpoint = null;
            _asyncEndpoint = null;
            String errorMsg = String.format("Error [%s], Server websocket will be closed.", errorContext);
            if (cause != null) {
                LOG.error("{}  cause: {}", errorMsg, cause.getMessage());
            }
            else {
                LOG.error("{}", errorMsg);
            }

            // A failure while closing is logged and not rethrown, so this method never throws and
            // ping's rethrow carries the original error.
            session.close(new CloseReason( CloseReason.CloseCodes.UNEXPECTED_CONDITION, errorMsg));
        }
        catch (IOException e) {
            LOG.error("Exception trying to close server websocket:  {}", e.getMessage(), e);
        }
    }
}
