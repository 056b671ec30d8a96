/*
 * Drives a tunnel's target thing through its tunnel services: GetTunnel, StartTunnel,
 * CompleteTunnel, TunnelCommandToEdge and GetTunnelStatus. Each public String overload resolves
 * the thing by name and throws NOT_FOUND if it is absent. Except for info, each one also checks
 * ServiceInvoke permission for the current thread's security context before delegating to a Thing
 * overload. That overload builds the service parameters from the session and its TunnelInfo. Every
 * String overload touches the session in a finally block, so the idle clock restarts even when the
 * call fails. start and complete also dispatch a TunnelSession background event.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession.TunnelState;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;

public final class TunnelUtilities {
	private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(TunnelUtilities.class);

	private TunnelUtilities() {

	}
	
	public static void info(TunnelSession tunnel, String thing) throws Exception {
		try {
			Thing targetThing = ThingManager.getInstance().getEntity(thing);
			if (targetThing == null) {
				throw new TunnelException(StatusCode.STATUS_NOT_FOUND, "Could not find target thing: " + thing);
			}
			info(tunnel, targetThing);
		} finally {
			tunnel.touch();
		}
	}
	
	/**
	 * Copies the first result row into the TunnelInfo that start(Thing) later reads host, port and
	 * num_connects from. Numeric columns are cast to Double and truncated, so 8080.0 becomes 8080.
	 * A value of any other type makes the cast throw.
	 */
	private static void info(TunnelSession tunnel, Thing thing) throws Exception {
		ValueCollection params = new ValueCollection();
		TunnelInfo tunnelInfo = tunnel.getTunnelInfo();
		params.put("name", new StringPrimitive(tunnelInfo.getDestination()));
		InfoTable result = thing.processServiceRequest("GetTunnel", params);
		ValueCollection row = result.getFirstRow();
		String host = row.getStringValue("host");
		Double port = (Double) row.getValue("port");
		String proto = row.getStringValue("proto");
		Double num = (Double) row.getValue("numConnects");
		tunnelInfo.setHost(host);
		tunnelInfo.setPort(port.intValue());
		tunnelInfo.setNumConnects(num.intValue());
		tunnelInfo.setProto(proto);
	}
	
	public static void start(TunnelSession tunnel, String thing) throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Starting tunnel. thing: {}", thing);
		}
		try {
			Thing targetThing = ThingManager.getInstance().getEntity(thing);
			if (targetThing == null) {
				throw new TunnelException(StatusCode.STATUS_NOT_FOUND, "Could not find target thing: " + thing);
			}
			// A denied check becomes STATUS_UNAUTHORIZED, and the message names the caller taken
			// from the thread-local security context.
			if (!checkTunnelServicePermission(targetThing, "StartTunnel")) {
				String user = ThreadLocalContext.getSecurityContext().getName();
				throw new TunnelException(StatusCode.STATUS_UNAUTHORIZED, 
						user + " has insufficient runtime privileges to invoke services on " + targetThing.getName());
			}
			
			start(tunnel, targetThing);
			
			// ACTIVE is set only after StartTunnel returns without throwing, so the event fired
			// next carries the active state.
			tunnel.setState(TunnelState.ACTIVE);
			tunnel.setMessage("Tunnel is active");
			fireEvent(tunnel, targetThing);
		} finally {
			tunnel.touch();
		}
	}
	
	/**
	 * Performs no lookup, permission check or touch. Idle timeout comes from the session, while
	 * the other timeouts, block size and protocol come from TunnelInfo. Host, port and connect
	 * count travel nested in the connection JSON.
	 */
	public static void start(TunnelSession tunnel, Thing thing) throws Exception {
		JSONObject connection = JSONUtilities.createJSON();
		TunnelInfo tunnelInfo = tunnel.getTunnelInfo();
		connection.put("host", tunnelInfo.getHost());
		connection.put("port", tunnelInfo.getPort());
		connection.put("num_connects", tunnelInfo.getNumConnects());
		
		ValueCollection params = new ValueCollection();
		params.put("tid", new StringPrimitive(tunnel.getTid()));
		params.put("type", new StringPrimitive(tunnelInfo.getProto().toString()));
		params.put("chunksize", new IntegerPrimitive(tunnelInfo.getBlockSize()));
		params.put("idle_timeout", new IntegerPrimitive(tunnel.getIdleTimeout()));
		params.put("read_timeout", new IntegerPrimitive(tunnelInfo.getReadTimeout()));
		params.put("startup_timeout", new IntegerPrimitive(tunnelInfo.getStartupTimeout()));
		params.put("connection", new JSONPrimitive(connection));
		thing.processServiceRequest("StartTunnel", params);
	}
	
	public static void complete(TunnelSession tunnel, String thing, String reason) throws Exception {
		LOG.trace("Completing tunnel. thing: {}", thing);
		try {
			Thing targetThing = ThingManager.getInstance().getEntity(thing);
			if (targetThing == null) {
				throw new TunnelException(StatusCode.STATUS_NOT_FOUND, "Could not find target thing: " + thing);
			}
			if (!checkTunnelServicePermission(targetThing, "CompleteTunnel")) {
				String user = ThreadLocalContext.getSecurityContext().getName();
				throw new TunnelException(StatusCode.STATUS_UNAUTHORIZED, user + " has insufficient runtime privileges to invoke services on " + targetThing.getName());
			}
			
			complete(tunnel, targetThing, reason);
			// The event is fired after CompleteTunnel succeeds. This method does not change the
			// session state.
			fireEvent(tunnel, targetThing);
		} finally {
			tunnel.touch();
		}
	}
	
	/**
	 * The reason travels inside the connection JSON rather than as its own parameter. Start and
	 * stop times and peer_name come from TunnelInfo.
	 */
	private static void complete(TunnelSession tunnel, Thing thing, String reason) throws Exception {
		JSONObject connection = JSONUtilities.createJSON();
		connection.put("reason", reason);

		ValueCollection params = new ValueCollection();
		TunnelInfo tunnelInfo = tunnel.getTunnelInfo();
		params.put("tid", new StringPrimitive(tunnel.getTid()));
		params.put("start_time", new DatetimePrimitive(tunnelInfo.getStartTime()));
		params.put("stop_time", new DatetimePrimitive(tunnelInfo.getEndTime()));
		params.put("peer_name", new StringPrimitive(tunnelInfo.getUser()));
		params.put("connection", new JSONPrimitive(connection));
		thing.processServiceRequest("CompleteTunnel", params);
	}
	
	public static void command(TunnelSession tunnel, String thing, TunnelEdgeCommand command) throws Exception {
		LOG.trace("Sending command to edge. target: {}, command: {}", thing, command.toString());
		try {
			Thing targetThing = ThingManager.getInstance().getEntity(thing);
			if (targetThing == null) {
				throw new TunnelException(StatusCode.STATUS_NOT_FOUND, "Could not find target thing: " + thing);
			}
			if (!checkTunnelServicePermission(targetThing, "TunnelCommandToEdge")) {
				String user = ThreadLocalContext.getSecurityContext().getName();
				throw new TunnelException(StatusCode.STATUS_UNAUTHORIZED, user + " has insufficient runtime privileges to invoke services on " + targetThing.getName());
			}
			
			command(tunnel, targetThing, command);
		} finally {
			tunnel.touch();
		}
	}
	
	/**
	 * The command is sent as its toString text, keyed by the session's TID.
	 */
	private static void command(TunnelSession tunnel, Thing thing, TunnelEdgeCommand command) throws Exception {
		ValueCollection params = new ValueCollection();
		params.put("tid", new StringPrimitive(tunnel.getTid()));
		params.put("command", new StringPrimitive(command.toString()));
		thing.processServiceRequest("TunnelCommandToEdge", params);
	}
	
	private static void fireEvent(TunnelSession tunnel, Thing thing) {
        // The event is built under a superuser context, not the caller's. Any dispatch failure is
        // logged and swallowed, so start and complete still succeed.
        tunnel.touch();
        SecurityContext context = SecurityContext.createSuperUserContext();
        try {
            BrilabexEvent event = new BrilabexEvent();
            event.setEventName("TunnelSession");
            event.setTraceActive(ThreadLocalContext.isTraceActive());
            event.setSecurityContext(context);
            event.setSource(thing.getName());
            event.setEventData(tunnel.toInfoTable());
            thing.dispatchBackgroundEvent(event);
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Unable to dispatch TunnelSession event from thing {} for {}", thing.getName(), tunnel);
            }
        }
	}
	
	/**
	 * Any exception from the authorization check counts as a denial and yields false.
	 */
	public static boolean checkTunnelServicePermission(Thing tunnelThing, String serviceName) throws TunnelException {
		try {
			tunnelThing.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, serviceName, ThreadLocalContext.getSecurityContext(), false);
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	public static boolean checkTunnelingEnabled(Thing tunnelThing) {
		Objects.requireNonNull(tunnelThing, "tunnelThing must not be null");
		try {
			InfoTable status = tunnelThing.processServiceRequest("GetTunnelStatus", null);
			// A missing or null "enabled" column yields false. Any failure, such as an empty
			// result, is logged and also yields false.
			return Optional.ofNullable((Boolean) status.getFirstRow().getValue("enabled")).orElse(Boolean.FALSE);
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Unable to get tunnel status for thing {} : {}", tunnelThing.getName(), e);
			}
			return false;
		}
	}
}
