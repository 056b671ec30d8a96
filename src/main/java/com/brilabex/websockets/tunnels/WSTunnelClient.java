package com.brilabex.websockets.tunnels;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.tunneling.TunnelSubsystem;
import com.brilabex.system.subsystems.tunneling.engine.TunnelException;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSink;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.webservices.context.ThreadLocalContext;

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
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;

/**
 * The client-side of the WebSocket tunnel implementation.
 */
@ServerEndpoint (value="/WSTunnelClient/{tid}", subprotocols="base64")
public final class WSTunnelClient implements TunnelSink {

    /**
     * Member variables
     */
    private boolean _pingAfterSend = false;

    /**
     * Private constants.
     */
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(WSTunnelClient.class);
    private static final Logger COMMUNICATION_LOG = LogUtilities.getInstance().getCommunicationLogger(WSTunnelClient.class);
    // Caps the buffered size of an incoming text message at 24 × 1024 = 24576 characters. onOpen
    // applies it to each session.
    private static final int DEFAULT_BUFFER_SIZE = 24576;  // 24K
    

    /**
     * Private fields.
     */
    private Session session;
    private TunnelSession tunnel;
    // Milliseconds to sleep before the first outgoing write. It is set to 0 only after that sleep
    // completes, so later writes go out at once.
    private int initialWait = 1000; // 1 second delay before the first write
    // Holds seconds, not milliseconds. onOpen stores the subsystem value divided by 1000, and
    // onMessage passes it to waitForReady.
    private int startupTimeout;

    /**
     * Default constructor
     */
    public WSTunnelClient() {
        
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
        TunnelSubsystem subsystem = TunnelSubsystem.getSubsystemInstance();
            
        if (subsystem == null) {
            throw new Exception("Tunneling is not available.");
        }
            
        if (!subsystem.isRunning()) {
            throw new Exception("Tunneling subsystem is not running.");
        }
            
        if (!subsystem.isEnabled()) {
            throw new Exception("Tunneling subsystem is not enabled.");
        }
    
        // Integer division turns milliseconds into whole seconds and truncates. For example 30000
        // becomes 30, 1500 becomes 1, and anything under 1000 becomes 0.
        this.startupTimeout = subsystem.getStartupTimeout() / 1000;
       
        if (LOG.isDebugEnabled()) {
            LOG.debug("TunnelClient websocket opened [ws sid: {}, tid: {}]", session.getId(), tid);
        }
        
        this.session = session;
        this.session.setMaxTextMessageBufferSize(DEFAULT_BUFFER_SIZE);

        // Initialize the local tunnel field from the factory
        this.tunnel = subsystem.getTunnel(tid);
        // An unknown tid fails the open with STATUS_NOT_FOUND, and this endpoint is never
        // registered as the client sink.
        if (this.tunnel == null) {
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, "Could not find tunnel " + tid);
        }

        // Register this endpoint as the tunnel's client sink.
        this.tunnel.setClientSink(this);
        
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
            LOG.debug("Closing TunnelClient websocket [onClose reason: {}]", reason);
        }
        // Close or cancel the tunnel under a super user context
        try {
            	// Close and cancel run under a super user context. Clearing it in finally keeps
            	// that context from staying on this container thread, even when close or cancel
            	// throws.
            	ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
    	        // Only NORMAL_CLOSURE ends the tunnel cleanly. Every other close code cancels it
    	        // with STATUS_COMM_ERROR and the peer's reason phrase.
    	        if (reason.getCloseCode() == CloseReason.CloseCodes.NORMAL_CLOSURE) {
    	            tunnel.close();
    	        }
    	        else {
    	            tunnel.cancel(RESTAPIConstants.StatusCode.STATUS_COMM_ERROR, reason.getReasonPhrase());
    	        }
        }
        finally
        {
        	ThreadLocalContext.clearSecurityContext();
        }
    }

    /**
     * Called when a message is received from the client.
     * @param message The message.
     * @throws Exception 
     */
    public void onMessage(String message) throws Exception {
        onMessage(message, true);
    }
    
    // Receives each message in parts. isLastPart is passed through unchanged so the server sink
    // keeps the same message boundaries.
    @OnMessage 
    public void onMessage(String message, boolean isLastPart) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Received {} chars from client.\n    Base64 encoded message: {}", message.length(), message);
        }

        // Wait for the tunnel to come up... ensures that we only send to the
        // server when the client-server tunnel is ready for data.
        if (!this.tunnel.waitForReady(this.startupTimeout)) {
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_COMM_TIMEOUT,
                    "Tunnel was not established within " + this.startupTimeout + " seconds.");
        }

        // Forward the message to the server sink
        if (this.tunnel.getServerSink() != null) {
           // Reached only when a server sink is registered; otherwise the message is dropped
           // without error.
           this.tunnel.getServerSink().write(message, isLastPart);
        }
    }

    /**
     * Writes data to the client.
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
            LOG.debug("Writing {} chars to client.\n    Base64 encoded message: {}", data.length(), data);
        }
        // slight delay before the first write
        if (this.initialWait > 0) {
            try {
                // Only the first write sleeps here. If the sleep is interrupted, initialWait stays
                // positive and the next write waits again.
                Thread.sleep(this.initialWait);
                this.initialWait = 0;
            }
            catch (InterruptedException e) {
                // ignored
            }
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
            // Counts the UTF-8 bytes of the encoded text. Base64 uses only ASCII characters, so
            // this equals the character count: "QUJD" adds 4.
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
     * Closes the connection to the client.
     * @param code The status code.
     * @param reason The reason.
     */
    @Override
    public void close(RESTAPIConstants.StatusCode code, String reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Closing TunnelClient websocket [close reason: {}]", reason);
        }

        // The close is skipped when the session is no longer open, so a second call does nothing.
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
                LogUtilities.logExceptionDetails(LOG.getClass(), e, "Could not close WebSocket");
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
            // unlock(). Timeout and interrupt both surface as IOException to match the method
            // signature.
            this.lock();
        }
        catch (TimeoutException | InterruptedException e) {
            throw new IOException("Failed to acquire lock for ping", e);
        }

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sending ping [session id: {}]", this.session.getId());
            }

            // Only ping takes _sendLock. sendText in write runs without it, so the lock orders
            // pings only among themselves.
            this.session.getBasicRemote().sendPing(ByteBuffer.wrap(SMALL_MESSAGE));
        }
        catch ( IOException x ) {
            // Closes the session with UNEXPECTED_CONDITION, then rethrows the original exception
            // to the caller.
            closeWebSocket ( "Sending websocket PING", x );
            throw x;
        }
        finally {
            this.unlock();
        }
    }

    /*
     * Closes WebSocket session due to error.
     */
    private void closeWebSocket(String errorContext, Throwable cause) {
        try {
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
