/*
 * Exposes remote tunneling as platform services: starting a tunnel session to a target Thing,
 * listing active tunnels, fetching one, and cancelling one. A TunnelTracker created in
 * startSubsystem holds the sessions and a cache of tunnel info that every service reads.
 * StartTunnel inserts a session, checks the target, the caller's permission and the tunneling
 * flag, then has TunnelUtilities contact the remote side, cancelling through the tracker on any
 * failure. Timeouts and the public host and port are read once at start. Edge commands are stored
 * in the tracker and queued as an entity event, and process() later executes them.
 */
package com.brilabex.system.subsystems.tunneling;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.interfaces.IEntityCustomProcessEvent;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.tunneling.engine.TunnelEdgeCommand;
import com.brilabex.system.subsystems.tunneling.engine.TunnelException;
import com.brilabex.system.subsystems.tunneling.engine.TunnelInfo;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession;
import com.brilabex.system.subsystems.tunneling.engine.TunnelTracker;
import com.brilabex.system.subsystems.tunneling.engine.TunnelUtilities;
import com.brilabex.things.Thing;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collections;

/**
 * Declares one single-row settings table with four fields. Idle and startup timeouts are entered
 * in seconds (defaults 30 and 90), and the port defaults to 443; startSubsystem reads all four by
 * the Settings key names.
 */
@BrilabexConfigurationTableDefinitions(tables = {

        @BrilabexConfigurationTableDefinition(name = TunnelSubsystem.TUNNEL_SETTINGS, description = "Tunnel settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = TunnelSubsystem.Settings.TUNNEL_HOST, description = "Public host name used for tunnels", baseType = "STRING", aspects = {"defaultValue:", "friendlyName:Public host name used for tunnels"}, ordinal = 1),
                @BrilabexFieldDefinition(name = TunnelSubsystem.Settings.TUNNEL_PORT, description = "Maximum file size to transfer in bytes", baseType = "INTEGER", aspects = {"defaultValue:443", "friendlyName:Public port used for tunnels"}, ordinal = 2),
                @BrilabexFieldDefinition(name = TunnelSubsystem.Settings.IDLE_TIMEOUT, description = "Idle tunnel timeout", baseType = "INTEGER", aspects = {"defaultValue:30", "friendlyName:Idle tunnel timeout (sec)"}, ordinal = 3),
                @BrilabexFieldDefinition(name = TunnelSubsystem.Settings.STARTUP_TIMEOUT, description = "Startup tunnel timeout", baseType = "INTEGER", aspects = {"defaultValue:90", "friendlyName:Startup tunnel timeout (sec)"}, ordinal = 4),
        })),
})

public class TunnelSubsystem extends Subsystem implements IEntityCustomProcessEvent {

    // Used by GetActiveTunnels for its trace message and by CancelTunnel when it marks a tunnel
    // for close in the cache.
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(TunnelSubsystem.class);
    static final String TUNNEL_SETTINGS = "TunnelSettings";
    // Returned unchanged by getWSURL; BASE_JWS_URL below is likewise returned by getJWSURL.
    private static final String BASE_WS_URL = "Brilabex/WSTunnelClient";
    private static final String BASE_JWS_URL = "/tunnel/wsadapter.jsp";
    // NOT_FOUND and TUNNEL are joined around a tid, so tid "abc" gives "Tunnel abc not found."
    private static final String NOT_FOUND = " not found.";
    private static final String TUNNEL = "Tunnel ";

    // Assigned only in startSubsystem, so every service, stopSubsystem, IsLocalRunning, the metric
    // gauges and the metrics reset dereference it and depend on startSubsystem having run first.
    TunnelTracker tunnels;
    // Held in milliseconds after startSubsystem multiplies the configured seconds by 1000;
    // startupTimeout is handled the same way.
    private int idleTimeout;
    private String tunnelHost;
    private int tunnelPort;
    private int startupTimeout;

    // Holds the column names of the TunnelSettings table, shared by the annotation above and the
    // reads in startSubsystem; the private constructor keeps it from being instantiated.
    public class Settings {

        public static final String STARTUP_TIMEOUT = "startupTimeout";
        public static final String IDLE_TIMEOUT = "idleTimeout";
        public static final String TUNNEL_HOST = "tunnelHost";
        public static final String TUNNEL_PORT = "tunnelPort";

        private Settings() {
        }
    }

    private static final SubsystemSingleton<TunnelSubsystem> singleton = new SubsystemSingleton<>(TunnelSubsystem.class);

    public static TunnelSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    public String getWSURL() {
        return BASE_WS_URL;
    }

    public String getJWSURL() {
        return BASE_JWS_URL;
    }

    // The gauges are registered here, before startSubsystem creates the tracker they read.
    @Override
    protected void initializeSubsystem() throws Exception {
        super.initializeSubsystem();
        registerMetrics();
    }

    @Override
    public void startSubsystem(ContextType contextType) throws Exception {
        // A fresh tracker is created on each start, so a restart begins with no sessions from the
        // previous run.
        tunnels = new TunnelTracker();
        // Seconds become milliseconds here: the default 30 gives 30000, which StartTunnel uses
        // when no timeout is passed.
        this.idleTimeout = getIntegerConfigurationSetting(TUNNEL_SETTINGS, Settings.IDLE_TIMEOUT) * 1000;
        this.startupTimeout = getIntegerConfigurationSetting(TUNNEL_SETTINGS, Settings.STARTUP_TIMEOUT) * 1000;
        this.tunnelHost = getStringConfigurationSetting(TUNNEL_SETTINGS, Settings.TUNNEL_HOST);
        // The port is stored as configured, with no scaling, and returned by getPublicTunnelPort.
        this.tunnelPort = getIntegerConfigurationSetting(TUNNEL_SETTINGS, Settings.TUNNEL_PORT);
    }

    @Override
    public void stopSubsystem(ContextType contextType) throws Exception {
        // Stops the tracker but leaves the field set; IsLocalRunning then sees its monitor shut
        // down.
        this.tunnels.stop();
    }

    @Override
    public Boolean IsLocalRunning() throws Exception {
        // Reports running only when the base subsystem does and the tracker's monitor has not been
        // shut down.
        return super.IsLocalRunning() && !this.tunnels.getMonitor().isShutdown();
    }

    private void registerMetrics() {
        // Each gauge looks up the singleton at sampling time rather than capturing this, so it
        // reads whatever tracker the current instance holds. The active count is the size of the
        // tracker's tunnel list; the total count comes from the tracker.
        MetricsStateManager.registerGauge(MetricInfo.TUNNEL_ACTIVE_TUNNEL_COUNT, () -> getSubsystemInstance().tunnels.getTunnels().size());
        MetricsStateManager.registerGauge(MetricInfo.TUNNEL_TOTAL_TUNNEL_COUNT, () -> getSubsystemInstance().tunnels.getTotalTunnelCount());
    }

    @Override
    protected void resetSubsystemPerformanceMetrics() {
        // Clears only the tracker's local total count; the active-tunnel gauge is unaffected.
        tunnels.resetLocalTotalTunnelCount();
    }

    // A null timeout falls back to the configured idle timeout, already in milliseconds; otherwise
    // seconds are scaled, so 60 becomes 60000. The caller's security context name is recorded as
    // the session's user. Once insert succeeds, the three checks run in order (target exists,
    // permission, tunneling enabled), and the first failure is reported with 404, 401 or 403.
    @BrilabexServiceDefinition(name = "StartTunnel", description = "Start a tunnel", category = "Transfers")
    @BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE", aspects = {"dataShape:TunnelSession"})
    public InfoTable StartTunnel(@BrilabexServiceParameter(name = "thing", description = "Name of the target Thing", baseType = "THINGNAME", aspects = {"thingShape:Tunneling"}) String thing, @BrilabexServiceParameter(name = "tunnel", description = "Name of the tunnel to open", baseType = "STRING") String tunnel, @BrilabexServiceParameter(name = "timeout", description = "How long the tunnel will remain idle (sec)", baseType = "INTEGER") Integer timeout) throws Exception {

        // Convert timeout from sec to msec
        Integer actualIdleTimeout = (timeout == null) ? getIdleTimeout() : timeout * 1000;

        // Create new tunnel session object
        TunnelSession ts = new TunnelSession(thing, tunnel, ThreadLocalContext.getSecurityContext().getName());
        // The session carries the idle timeout in milliseconds; the tunnel info gets the startup
        // timeout separately below.
        ts.setTimeout(actualIdleTimeout);

        // Metadata passed to client
        TunnelInfo tunnelInfo = ts.getTunnelInfo();
        tunnelInfo.setStartupTimeout(this.getStartupTimeout());

        // Make sure that no tunnel already exists
        if (this.tunnels.insert(ts)) {

            // The target is resolved from the tunnel info rather than the thing parameter, so
            // every later check uses the same name the session recorded.
            Thing tunnelThing = ThingManager.getInstance().getEntity(tunnelInfo.getTarget());

            // Target must be a valid Thing
            if (tunnelThing == null) {
                // The session is already in the tracker after insert, so each rejection cancels it
                // through the tracker before throwing; otherwise a failed start would stay listed
                // as active.
                ts.setState(TunnelSession.TunnelState.ERROR);
                String reason = "Could not find target thing: " + tunnelInfo.getTarget();
                this.tunnels.cancelTunnelSession(ts, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, reason);
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, reason);

            }

            // Check permissions
            else if (!TunnelUtilities.checkTunnelServicePermission(tunnelThing, "StartTunnel")) {
                ts.setState(TunnelSession.TunnelState.ERROR);
                String reason = ThreadLocalContext.getSecurityContext().getName() + " has insufficient privileges to invoke services on " + tunnelThing.getName();
                this.tunnels.cancelTunnelSession(ts, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, reason);
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, reason);
            }

            // Ensure that the TunnelableThing has enabled tunneling
            else if (!TunnelUtilities.checkTunnelingEnabled(tunnelThing)) {
                ts.setState(TunnelSession.TunnelState.ERROR);
                String reason = "Remote tunneling is not enabled for Thing " + tunnelThing.getName();
                this.tunnels.cancelTunnelSession(ts, RESTAPIConstants.StatusCode.STATUS_FORBIDDEN, reason);
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN, reason);
            }

            // info runs before start, so the remote side gets the request only after the session
            // metadata is stored. Any exception from either call becomes a 500 carrying the
            // exception's message, after the session is cancelled in the tracker.
            try {
                // Store session and request metadata
                TunnelUtilities.info(ts, thing);

                // Make initial request to remote client
                TunnelUtilities.start(ts, thing);
            } catch (Exception ex) {
                String reason = ex.getMessage();
                ts.setState(TunnelSession.TunnelState.ERROR);
                this.tunnels.cancelTunnelSession(ts, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, reason);
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, reason);
            }
        } else {
            // A duplicate tid is not thrown. The caller still gets the session row back, with
            // state ERROR, from the return below.
            // The tracker entries for this tid belong to the tunnel that already holds it.
            ts.setState(TunnelSession.TunnelState.ERROR);
            // The cancel goes to the local session object with a 409 status instead of the
            // tracker, so the existing tunnel with this tid is not cancelled.
            ts.cancel(RESTAPIConstants.StatusCode.STATUS_CONFLICT, "Tunnel with tid " + ts.getTid() + " already exists");
        }

        // Return the new session to caller
        return ts.toInfoTable();
    }

    // Lists every tunnel the tracker reports, skipping any whose target Thing lookup returns null.
    // The flag limits the trace message to one per call, however many tunnels are skipped.
    @BrilabexServiceDefinition(name = "GetActiveTunnels", description = "Get a list of tunnels that are active", category = "Transfers")
    @BrilabexServiceResult(name = "result", description = "A list of active tunnels for a single server in single-server mode, or across a cluster of servers.", baseType = "INFOTABLE", aspects = {"dataShape:TunnelSession"})
    public InfoTable GetActiveTunnels() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelSession");
        boolean loggedUnpermittedTunnel = false;

        // Return the list of currently active tunnels
        for (TunnelInfo tunnel : this.tunnels.getTunnels()) {
            Thing tun = ThingManager.getInstance().getEntity(tunnel.getTarget());
            if (tun != null) {
                it.addRow(tunnel.toValueCollection());
            } else if (!loggedUnpermittedTunnel) {
                LOG.trace("Not all tunnels were returned from GetActiveTunnels service call");
                loggedUnpermittedTunnel = true;
            }
        }
        return it;
    }

    // Throws the same 404 message whether the tid is missing from the cache or its target Thing
    // cannot be resolved, so callers cannot tell the two cases apart.
    @BrilabexServiceDefinition(name = "GetActiveTunnel", description = "Get a list of active tunnels", category = "Transfers")
    @BrilabexServiceResult(name = "result", description = "A list of active tunnels", baseType = "INFOTABLE", aspects = {"dataShape:TunnelSession"})
    public InfoTable GetActiveTunnel(@BrilabexServiceParameter(name = "tid", description = "Tunnel Id", baseType = "STRING") String tid) throws Exception {

        //Store InfoTable Row
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelSession");

        // Fetch tunnel
        TunnelInfo tunnel = this.tunnels.getTunnelInfoFromCache(tid);
        if(tunnel==null){
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, TUNNEL + tid + NOT_FOUND);
        }

        Thing tun = ThingManager.getInstance().getEntity(tunnel.getTarget());
        if(tun!=null){
            it.addRow(tunnel.toValueCollection());
        } else{
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, TUNNEL + tid + NOT_FOUND);
        }

        // Return the list of currently active tunnel
        return it;

    }

    // The cache entry is preferred, and the local session supplies the info only when the cache
    // has none; only when both are missing is the tid unknown. Permission is checked against the
    // CompleteTunnel service on the target Thing.
    @BrilabexServiceDefinition(name = "CancelTunnel", description = "Cancels an active tunnel session, removing it from the list of active tunnels", category = "Transfers")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    public void CancelTunnel(@BrilabexServiceParameter(name = "tid", description = "Tunnel Id", baseType = "STRING") String tid, @BrilabexServiceParameter(name = "reason", description = "Reason for cancelling", baseType = "STRING", aspects = {"defaultValue:Cancelled by service call"}) String reason) throws Exception {

        // Get tunnel info from cache instead of local
        TunnelInfo tunnelInfoShared = this.tunnels.getTunnelInfoFromCache(tid);
        // Local session, only present if the tunnel lives on this server
        TunnelSession tunnelSessionLocal = this.tunnels.getTunnelSession(tid);
        // A tunnel present only locally still resolves here, so it can be cancelled even when the
        // cache holds no entry for it.
        if(tunnelInfoShared == null) {
            if(tunnelSessionLocal == null) {
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, TUNNEL + tid + NOT_FOUND);
            }
            tunnelInfoShared = tunnelSessionLocal.getTunnelInfo();
        }

        Thing tunnelableThing = ThingManager.getInstance().getEntity(tunnelInfoShared.getTarget());
        if(tunnelableThing == null) {
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, TUNNEL + tid + NOT_FOUND);
        }

        // Checks the CompleteTunnel permission, not StartTunnel, so a user allowed to close
        // tunnels can cancel one they could not open.
        if(!TunnelUtilities.checkTunnelServicePermission(tunnelableThing, "CompleteTunnel")) {
            String user = ThreadLocalContext.getSecurityContext().getName();
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, user + " has insufficient privileges to invoke services on " + tunnelableThing.getName());
        }

        // Handles cases where the local lookup returns null because it's on a different server in the cluster
        if(tunnelSessionLocal == null) {
            // In clustered mode a tunnel owned by another server is only flagged in the cache and
            // the call returns without error. In single-server mode no other owner exists, so the
            // missing local session is a 404.
            if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
                // Mark the tunnel for close in the shared cache
                this.tunnels.cancelTunnelInCache(tid, reason);
                LOG.info("Marking tunnel [{}] for close. Reason: [{}]", tid, reason);
                return;
                // Normal singleserver mode
            } else {
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, TUNNEL + tid + " not found local to this server.");
            }
        }

        // Reject requests to cancel an already cancelled tunnel
        if (tunnelSessionLocal.getTunnelInfo().getState() == TunnelSession.TunnelState.CANCELLED) {
            // A second cancel of a local session already in CANCELLED state is rejected with 400
            // instead of being cancelled again.
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, TUNNEL + tid + " has already been cancelled.");
        }

        // Cancel the tunnel for any reason _except_ normal closure
        this.tunnels.cancelTunnelSession(tunnelSessionLocal, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, reason);
    }

    // Looks only at sessions local to this server, unlike the cache lookups the services use.
    public TunnelSession getTunnel(String tid) {
        return this.tunnels.getTunnelSession(tid);
    }

    // Closes a local session with a success status and the reason "Normal close.", in contrast to
    // CancelTunnel's 500 status.
    public void removeTunnel(String tid) {
        this.tunnels.cancelTunnelSession(this.tunnels.getTunnelSession(tid), RESTAPIConstants.StatusCode.STATUS_SUCCESS, "Normal close.");
    }

    // Returns the configured host as read at start; its default aspect is empty.
    public String getPublicTunnelHost() {
        return this.tunnelHost;
    }

    public int getPublicTunnelPort() {
        return this.tunnelPort;
    }

    // In milliseconds: the default 90 seconds gives 90000, which StartTunnel copies into the
    // tunnel info sent to the client.
    public int getStartupTimeout() {
        return this.startupTimeout;
    }

    // In milliseconds, as stored by startSubsystem.
    public int getIdleTimeout() {
        return this.idleTimeout;
    }

    // Accepts a command only for a tid found in the cache and stores it in the tracker as the
    // latest for that tid. It then queues an entity event rather than acting on the command; the
    // stored commands are executed later in process().
    public void saveLatestTunnelCommandFromEdge(String tid, TunnelEdgeCommand command) throws TunnelException {
        if (this.tunnels.getTunnelInfoFromCache(tid) == null) {
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND, TUNNEL + tid + " not found");
        }
        this.tunnels.saveLatestTunnelCommandFromEdge(tid, command);
        // The event name pairs this subsystem's name with the interface that process() implements;
        // a subsystem named "TunnelSubsystem" would give
        // "TunnelSubsystem:IEntityCustomProcessEvent".
        String eventName = getName() + ":" + IEntityCustomProcessEvent.class.getSimpleName();
        EntityEventProcessor.getInstance().addEntityEventToCache(Collections.singletonList(eventName));
    }

    @Override
    public void process() throws Exception {
        // Runs the commands stored by saveLatestTunnelCommandFromEdge; the tracker keeps only the
        // latest command saved for each tid.
        this.tunnels.executeLatestTunnelCommandsFromEdge();
    }

    @Override
    public String toString() {
        // Only the running flag is included, so no tunnel or setting details appear in the output.
        ObjectToString buf = new ObjectToString(this);
        buf.append("isRunning", this.isRunning());
        return buf.toString();
    }

    @Override
    public void migrateHomeMashup(boolean persist) throws Exception {
        // Delegates with the fixed mashup name "MonitoringTunnelSubsystem", passing the persist
        // flag through unchanged.
        migrateHomeMashup(persist, "MonitoringTunnelSubsystem");
    }
}
