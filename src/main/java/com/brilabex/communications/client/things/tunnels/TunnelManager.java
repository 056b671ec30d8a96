/*
 * Serves the StartTunnel and CompleteTunnel services for a Thing and keeps the live tunnels in a
 * concurrent map keyed by tunnel id. StartTunnel reads the target host, port and connect count
 * from the connection JSON. On first use it starts one scheduled monitor thread, then registers a
 * new Tunnel under its id. The monitor runs two checkers that drop tunnels that have gone idle or
 * are already closed, and CompleteTunnel and shutdown drop tunnels the same way. Every removal
 * goes through the synchronized stopTunnel, so closing and unmapping a tunnel happen together
 * under the manager's lock.
 */
package com.brilabex.communications.client.things.tunnels;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelManager extends VirtualThing
{
    private static final Logger LOG = LoggerFactory.getLogger(TunnelManager.class);

    /** Initial delay for the idle and closed checker threads */
    private static final int INITIAL_DELAY = 1000;

    /** How often to check for idle tunnels */
    private static final int IDLE_CHECK_FREQ = 5000;

    /** How often to check for closed tunnels */
    private static final int CLOSED_CHECK_FREQ = 10000;
    
    /** Constant name of the TunnelManager Thing */
    public static final String ThingName = "_TunnelManager_";
    
    /** Constant value of the Websocket Tunnel Path */
    public static final String PATH = "/Brilabex/WSTunnelServer";

    /** Hold the running tunnels */
    private ConcurrentHashMap<String, Tunnel> tunnels = new ConcurrentHashMap<String, Tunnel>();

    /**
     * Created on the first StartTunnel call under the instance lock; null until then, which
     * shutdown checks before stopping it.
     */
    private ScheduledExecutorService monitor;

    /**
     * Handed unchanged to every Tunnel this manager creates.
     */
    private ClientConfigurator config;

    public TunnelManager(ClientConfigurator config)
    {
        this.config = config;
        super.initializeFromAnnotations();
    }

    @BrilabexServiceDefinition(name = "StartTunnel", description = "Open a tunnel to this Thing", isPrivate = true, category = "Tunneling")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    public void StartTunnel(
        @BrilabexServiceParameter(name = "tid", description = "Id of the tunnel", baseType = "STRING") String tid,
        @BrilabexServiceParameter(name = "type", description = "Type of tunnel, tcp or udp", baseType = "STRING") String type,
        @BrilabexServiceParameter(name = "chunksize", description = "Max size of tunnel data to send", baseType = "INTEGER") Integer chunksize,
        @BrilabexServiceParameter(name = "startup_timeout", description = "How long tunnel can remain initially idle before it will be closed", baseType = "INTEGER") Integer startup_timeout,
        @BrilabexServiceParameter(name = "idle_timeout", description = "How long tunnel can remain idle before it will be closed", baseType = "INTEGER") Integer idle_timeout,
        @BrilabexServiceParameter(name = "read_timeout", description = "Read timout on tunnel socket", baseType = "INTEGER") Integer read_timeout,
        @BrilabexServiceParameter(name = "connection", description = "The connection parameters", baseType = "JSON") JSONObject connection)
        throws Exception
    {
        // These fields are read before the try block, so a missing or mistyped key fails with the
        // JSON library's exception rather than a TunnelException.
        String applicationHost = connection.getString("host");
        int applicationPort = connection.getInt("port");
        int numConnects = connection.getInt("num_connects");

        try
        {
            // Start the monitor threads as needed
            synchronized (this)
            {
                // The null check inside the synchronized block means concurrent first calls create
                // only one executor, so both checkers share its single thread and never run at the
                // same moment.
                if (monitor == null)
                {
                    monitor = Executors.newSingleThreadScheduledExecutor();
                    // Idle checks run every 5 s and closed checks every 10 s, both starting 1 s
                    // after the first tunnel request; the checker classes extend Thread but are
                    // only used here as tasks run on the executor's thread.
                    monitor.scheduleAtFixedRate(new IdleTunnelChecker(), INITIAL_DELAY, IDLE_CHECK_FREQ,
                        TimeUnit.MILLISECONDS);
                    monitor.scheduleAtFixedRate(new ClosedTunnelChecker(), INITIAL_DELAY, CLOSED_CHECK_FREQ,
                        TimeUnit.MILLISECONDS);
                }
            }

            LOG.info("Starting tunnel with tid: " + tid + " to " + applicationHost + ":" + applicationPort);

            // Create the tunnel unless one with this tid already exists
            tunnels.putIfAbsent(tid, new Tunnel(type, applicationHost, applicationPort, PATH, config, tid, startup_timeout, idle_timeout, read_timeout, chunksize,
                numConnects));
        } catch (Exception e)
        {
            LOG.error("Start tunnel Connection interrupted", e);
            // Any failure inside the try, including one from the Tunnel constructor, is logged and
            // rethrown as a TunnelException with the original as its cause.
            throw new TunnelException("Start tunnel Connection interrupted", e);
        }
    }

    @BrilabexServiceDefinition(name = "CompleteTunnel", description = "Stop a tunnel to this Thing", isPrivate = true, category = "Tunneling")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    public void CompleteTunnel(
        @BrilabexServiceParameter(name = "tid", description = "Id of the tunnel", baseType = "STRING") String tid,
        @BrilabexServiceParameter(name = "start_time", description = "Start time of the tunnel", baseType = "DATETIME") DateTime start_time,
        @BrilabexServiceParameter(name = "stop_time", description = "Stop time of the tunnel", baseType = "DATETIME") DateTime stop_time,
        @BrilabexServiceParameter(name = "peer_name", description = "Name of the peer connected to this tunnel", baseType = "STRING") String peer_name,
        @BrilabexServiceParameter(name = "connection", description = "The connection parameters", baseType = "JSON") JSONObject connection)
        throws Exception
    {
        // Only the tid is used; the times, peer name and connection arguments are part of the
        // service signature but are not read.
        stopTunnel(tid);
    }

    /**
     * Synchronized on the manager so the close-then-remove pair cannot interleave with another
     * stop of the same tunnel. An unknown tid only logs. A tunnel already closed is removed
     * without a second close.
     */
    private synchronized void stopTunnel(String tID)
    {
        LOG.info("Stopping tunnel: " + tID);
        if (tunnels.containsKey(tID))
        {
            // Close the tunnel
            if (getTunnel(tID) != null && !getTunnel(tID).isClosed())
            {
                getTunnel(tID).close(true);
            }

            // Remove from our tunnels
            tunnels.remove(tID);
        }
    }

    /**
     * Get the tunnel if it is running
     *
     * @param tID
     *        The tID of the tunnel
     * @return The tunnel. Will return null if the tunnel is not running.
     */
    public Tunnel getTunnel(String tID)
    {
        // Backed by ConcurrentHashMap, so it can be called from any thread without taking the
        // manager's lock.
        return this.tunnels.get(tID);
    }

    @Override
    public synchronized void shutdown()
    {
        LOG.info("Shutting down the TunnelManager");

        // ConcurrentHashMap iterators are weakly consistent, so removing entries through
        // stopTunnel while iterating does not throw ConcurrentModificationException; shutdown
        // already holds the monitor lock and stopTunnel simply reenters it.
        for (Map.Entry<String, Tunnel> tunnel : tunnels.entrySet())
        {
            this.stopTunnel(tunnel.getKey());
        }

        if (monitor != null)
        {
            try
            {
                monitor.shutdown();
                // Waits up to 10 seconds for a checker run in progress to finish, then asks it to
                // stop by interrupting it with shutdownNow.
                if (!monitor.awaitTermination(10, TimeUnit.SECONDS))
                {
                    monitor.shutdownNow();
                }
            } catch (InterruptedException e)
            {
                // An interrupt during the wait is logged and shutdown returns without calling
                // shutdownNow.
                LOG.error("Exception during TunnelManager shutdown.", e);
            }
        }
    }

    /**
     * Drops tunnels whose isClosed already reports true; stopTunnel then only removes them from
     * the map, since it skips the close call for closed tunnels.
     */
    private class ClosedTunnelChecker extends Thread
    {
        @Override
        public void run()
        {
            LOG.debug("Checking for closed tunnels");

            for (Map.Entry<String, Tunnel> tunnel : tunnels.entrySet())
            {
                if (tunnel.getValue().isClosed())
                {
                    LOG.debug("Removing closed tunnel: " + tunnel.getKey());
                    stopTunnel(tunnel.getKey());
                }
            }
        }
    }

    private class IdleTunnelChecker extends Thread
    {
        @Override
        public void run()
        {
            LOG.debug("Checking for idle tunnels");

            for (Map.Entry<String, Tunnel> tunnel : tunnels.entrySet())
            {
                // The time is taken for each tunnel and age is compared directly with
                // getIdleTimeout, so that value is treated as milliseconds. For example, a tunnel
                // last active 6,000 ms ago with an idle timeout of 5,000 is stopped, while one at
                // 4,999 ms survives until a later pass, so a tunnel can outlive its timeout by up
                // to the 5 s check period.
                long now = System.currentTimeMillis();
                long lastActive = tunnel.getValue().getLastActiveTime().get();
                long age = (now - lastActive);
                if (age >= tunnel.getValue().getIdleTimeout())
                {
                    LOG.debug("Closing idle tunnel: " + tunnel.getKey() + " with age: " + age + "ms");
                    stopTunnel(tunnel.getKey());
                }
            }
        }
    }
}
