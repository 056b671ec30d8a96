/*
 * Bridges a WebSocket client to a remote tunnel. onOpen reads the dest and target values and
 * builds a RemoteTunnel by reflection, with this object as its sink. It runs the tunnel on the
 * TunnelProcessor thread pool and waits for it to become ready. Incoming text frames are
 * base64-decoded and written to the tunnel. Bytes the tunnel writes back through this sink are
 * base64-encoded and sent as text frames. The session, dest, target and tunnel fields are set in
 * onOpen and read by the later handlers.
 */
package com.brilabex.websockets.xmpp;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSink;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.CRC32;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * <p>
 * <b>RemoteTunnel</b> is a socket service that represents the BrilaBex end of a logical remote tunnel.
 * 
 */
@ServerEndpoint(value = "/RemoteTunnel", subprotocols = { "base64" })
public final class RemoteTunnelService implements TunnelSink
{
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(RemoteTunnelService.class);

    private static final String DEST_PARAM = "dest";
    private static final String TARG_PARAM = "target";
    // Passed to isReady as the wait limit: 15 * 1000 = 15000.
    private static final int DEFAULT_INIT_TIMEOUT = 15 * 1000;
    // Used both as the session's maximum text message size and as the buffer size given to the
    // tunnel's constructor.
    private static final int DEFAULT_BUFFER_SIZE = 512000;

    private Session session;
    private String dest;
    private String target;
    private IRemoteTunnel tunnel;

    // A line length of 0 disables chunking, so each encoded frame is one base64 string without
    // line breaks.
    private final Base64 encoder = new Base64(0);
    private final Base64 decoder = new Base64(0);

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) throws Exception
    {
        // If the AlwaysOn subsystem is absent or stopped, open closes the socket and returns with
        // no tunnel.
        Subsystem alwayson = SubsystemManager.getInstance().getEntityDirect("AlwaysOnSubsystem");
        if(alwayson == null || alwayson.isRunning() == false)
        {
            // The field is set before close because close reads this.session, not the parameter.
            this.session = session;
            close("AlwaysOn subsystem is not running");
            return;
        }

        // The first dest query value wins; otherwise the dest path parameter is used, which is
        // null when absent.
        List<String> destList = session.getRequestParameterMap().get(DEST_PARAM);
        if(CollectionUtilities.isNonEmpty(destList))
            dest = destList.get(0);
        else
            dest = session.getPathParameters().get(DEST_PARAM);

        List<String> targList = session.getRequestParameterMap().get(TARG_PARAM);
        if(CollectionUtilities.isNonEmpty(targList))
            target = targList.get(0);
        else
            target = session.getPathParameters().get(TARG_PARAM);

        // Set before the tunnel starts, so that text frames up to DEFAULT_BUFFER_SIZE characters
        // are accepted.
        session.setMaxTextMessageBufferSize(DEFAULT_BUFFER_SIZE);
        this.session = session;
        // getConstructors()[0] takes the first public constructor returned, which must accept
        // (target, dest, sink, buffer size) or newInstance throws.
        Class<?> rtClass = Class.forName("com.brilabex.xmpp.tunnel.RemoteTunnel");
        Constructor<?> ctr = rtClass.getConstructors()[0];
        tunnel = (IRemoteTunnel) ctr.newInstance(target, dest, this, DEFAULT_BUFFER_SIZE);
        if(tunnel.hasError())
        {
            // Construction errors close the socket with the tunnel's result text as the reason.
            close(tunnel.getResult());
        }
        else
        {
            Class<?> tpClass = Class.forName("com.brilabex.xmpp.tunnel.TunnelProcessor");
            Method m = tpClass.getMethod("getInstance");
            // getInstance is static, so invoke gets null as its target; the returned pool runs the
            // tunnel as a task.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) m.invoke(null);
            executor.execute(tunnel);
            // Blocks this open handler until the tunnel reports ready or the wait limit passes; on
            // failure the socket is closed with the tunnel's result.
            if(tunnel.isReady(DEFAULT_INIT_TIMEOUT) == false)
            {
                close(tunnel.getResult());
            }
            else
            {
                LOG.debug("Opening of Tunneling Websocket complete");
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable t)
    {
        LOG.error("Error occurred in tunnel websocket: " + t.getMessage(), t);
    }

    @OnClose
    public void onClose(Session session, CloseReason reason)
    {
        if(LOG.isDebugEnabled())
            LOG.debug("Close initiated outside of Brilabex");
        // When onOpen returned early because AlwaysOn was not running, tunnel is still null and
        // there is nothing to stop.
        if(tunnel == null)
            return;
        try
        {
            tunnel.stop();
        }
        catch(IOException e)
        {
            LOG.error("Could not stop {}", tunnel);
            LogUtilities.logExceptionDetails(LOG.getClass(), e);
        }
    }

    /**
     * Decodes a base64 text frame from the client and forwards the bytes to the tunnel.
     */
    @OnMessage
    public void onMessage(String message) throws IOException
    {
        // Reverses the client's base64 text; the decoded bytes go to the tunnel unchanged.
        byte[] buf = decoder.decode(message);
        if(LOG.isDebugEnabled())
        {
            LOG.debug("Received {} bytes from client. CRC32: {}\n    Base64 encoded message: ", buf.length, crc(buf), message);
        }
        tunnel.write(buf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] data) throws IOException
    {
        // Each call sends one complete text frame synchronously through the basic remote.
        String msg = encoder.encodeToString(data);
        if(LOG.isDebugEnabled())
        {
            LOG.debug("Writing {} bytes to client. CRC32: {}\n    Base64 encoded message: {}", data.length, crc(data), msg);
        }
        session.getBasicRemote().sendText(msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(String data) throws Exception
    {
        // Delegates to the two-argument overload with isLastPart set to true.
        write(data, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(String data, boolean isLastPart) throws Exception
    {
    }

    @Override
    public void close(RESTAPIConstants.StatusCode code, String reason)
    {
    }

    private void close(String message)
    {
        if(LOG.isDebugEnabled())
            LOG.debug("Closing tunneling Web Socket: {}", message);
        try
        {
            // Every close this class starts uses CLOSED_ABNORMALLY, with the given message as the
            // reason phrase.
            session.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, message));
        }
        catch(IOException e)
        {
            LOG.warn("Could not close WebSocket.");
            LogUtilities.logExceptionDetails(LOG.getClass(), e);
        }
    }

    private long crc(byte[] buf)
    {
        // A fresh CRC32 per call yields the checksum of this buffer alone; it is computed only for
        // debug logging.
        CRC32 crc = new CRC32();
        crc.update(buf);
        return crc.getValue();
    }
}
