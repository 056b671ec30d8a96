/*
 * Keeps track of the tunnel sessions hosted on this server and mirrors their state into shared
 * caches, so other cluster members can list and cancel them. insert registers a session locally,
 * claims its TID in the shared cancel map, then publishes its TunnelInfo; removeTid clears the TID
 * from all four maps together. A single-thread scheduled Inspector runs every 250 ms after a
 * one-second delay. On each run it applies cancel flags set through cancelTunnelInCache when
 * clustering is on, cancels idle sessions, pushes recently touched TunnelInfo to the shared cache,
 * and on a singleton server periodically purges shared entries nobody has touched. Edge commands
 * are stored per TID and run only when executeLatestTunnelCommandsFromEdge is called.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession.TunnelState;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TunnelTracker {
	private static Logger LOG = LoggerFactory.getLogger(TunnelTracker.class);
	
	// The caches
	private static final String ACTIVE_TUNNELS = "activeTunnels";
	private static final String ACTIVE_TUNNELS_CANCEL = "activeTunnels_cancel";
	private static final String TUNNEL_COMMAND_FROM_EDGE = "tunnelCommandFromEdge_latestCommand";
	
	// Monitor timing
	private static final int INITIAL_DELAY = 1000;
	private static final int FREQUENCY = 250;
	/**
	 * Milliseconds between orphan-reaping passes, taken from the default tunnel timeout.
	 */
	private static final int REAP_CHECK_FREQUENCY = TunnelConstants.Defaults.Timeout;
	
	// Caches
	private static CacheProvider cacheProvider = CacheProvider.getInstance();
	private static ConcurrentHashMap<String, TunnelSession> activeLocalTunnels;
	private ScheduledExecutorService monitor;
	private Cache<String, TunnelInfo> sharedActiveTunnelInfo;
	/**
	 * The value is (cancel requested, message). The key set also serves as the cluster-wide
	 * registry of TIDs that getTunnels reads.
	 */
	private SharedValueMap<String, Tuple2<Boolean, String>> sharedMapOfTidsWithCancel;
	private AtomicLong localTotalTunnelCount;
	private SharedValueMap<String, TunnelEdgeCommand> sharedEdgeCommands;
	
	public TunnelTracker() {
		LOG.info("Creating new Tunnel Tracker");
		activeLocalTunnels = new ConcurrentHashMap<>();
		sharedActiveTunnelInfo = cacheProvider.getCache(this.getClass() + ACTIVE_TUNNELS);
		sharedMapOfTidsWithCancel = cacheProvider.getSharedValueMap(this.getClass(), ACTIVE_TUNNELS_CANCEL, ACTIVE_TUNNELS_CANCEL);
		sharedEdgeCommands = cacheProvider.getSharedValueMap(this.getClass(), TUNNEL_COMMAND_FROM_EDGE, TUNNEL_COMMAND_FROM_EDGE);
		localTotalTunnelCount = new AtomicLong();
		monitor = Executors.newSingleThreadScheduledExecutor();
		// Inspector.run is synchronized and the executor has one thread, so inspection passes
		// never overlap.
		monitor.scheduleAtFixedRate(new Inspector(), INITIAL_DELAY, FREQUENCY, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * The TID is removed even when cancelTunnelSession skipped an already cancelled session or
	 * failed to cancel it. The monitor is then shut down, so no further passes run.
	 */
	public void stop() {
		activeLocalTunnels.forEach((tid, session) -> {
			cancelTunnelSession(session, StatusCode.STATUS_SUCCESS, "Stopping TunnelSubsystem, removing all active tunnels.");
			removeTid(tid);
		});
		
		if (null != monitor) {
			ExecutorServiceUtilities.attemptShutdown(monitor).logDefaultMessages(LOG, "TunnelTracker");
		}		
	}
	
	public TunnelInfo getTunnelInfoFromCache(String tid) {
		return sharedActiveTunnelInfo.get(tid);
	}
	
	public TunnelSession getTunnelSession(String tid) {
		return activeLocalTunnels.get(tid);
	}

	public long getTotalTunnelCount() {
		return localTotalTunnelCount.get();
	}

	public int getActiveLocalTunnelCount() {
		return activeLocalTunnels.size();
	}
	
	public ScheduledExecutorService getMonitor() {
		return monitor;
	}
	
	/**
	 * Keys of the cancel map pick the entries from the TunnelInfo cache. A TID whose info is
	 * missing is left out, because getAll returns only the entries it finds.
	 */
	public List<TunnelInfo> getTunnels() {
		return Collections.unmodifiableList(sharedActiveTunnelInfo
				.getAll(sharedMapOfTidsWithCancel.toMap().keySet())
				.entrySet()
				.stream()
				.map(Map.Entry::getValue)
				.collect(Collectors.toList()));
	}
	
	/**
	 * Only raises the flag. The owning node cancels the session on its next Inspector pass, and
	 * only when clustered mode is enabled.
	 */
	public void cancelTunnelInCache(String tid, String message) {
		sharedMapOfTidsWithCancel.put(tid, new Tuple2<>(true, message));
	}
	
	public void cancelTunnelSession(TunnelSession tunnelSession, StatusCode statusCode, String reason) {
		if (null == tunnelSession) {
			return;
		}
		
		// A session already in CANCELLED is left alone, so repeated calls do not cancel it twice.
		// If cancel throws, removeTid is not reached and the TID stays in every map.
		if (tunnelSession.getTunnelInfo().getState() != TunnelState.CANCELLED) {
			try {
				tunnelSession.cancel(statusCode, reason);
				removeTid(tunnelSession.getTid());
			}
			catch (Exception ex) {
				LOG.error("Failed to cancel the tunnel session with TID [{}]. Exception [{}]", 
						tunnelSession.getTid(), ex.getMessage());
			}
		}
	}
	
	public boolean insert(TunnelSession tunnelSession) throws Exception {
		if (tunnelSession == null) {
			return false;
		}
		
		String tid = tunnelSession.getTid();
		
		// The local map is claimed first, so a second insert of the same TID on this node fails
		// before touching the shared caches.
		if (activeLocalTunnels.putIfAbsent(tid, tunnelSession) != null) {
			return false;
		}
		// If another node already owns the TID, the local claim is undone. The two-argument remove
		// drops only this session.
		if (sharedMapOfTidsWithCancel.putIfAbsent(tid, new Tuple2<>(false, "")) != null) {
			LOG.error("TID [{}] already exists in the shared cache for another tunnel. "
					+ "Use CancelTunnel on that TID if that tunnel should be cleaned up.", tid);
			activeLocalTunnels.remove(tid, tunnelSession);
			return false;
		}
		// TunnelInfo is published only after both claims succeed, so getTunnels never lists a TID
		// that failed to register.
		sharedActiveTunnelInfo.put(tid, tunnelSession.getTunnelInfo());
		
		localTotalTunnelCount.incrementAndGet();
		return true;
	}
	
	public void resetLocalTotalTunnelCount() {
		localTotalTunnelCount.set(0);
	}
	
	public void saveLatestTunnelCommandFromEdge(String tid, TunnelEdgeCommand command) {
		sharedEdgeCommands.put(tid, command);
	}
	
	public void executeLatestTunnelCommandsFromEdge() {
		for (String key: activeLocalTunnels.keySet()) {
			// Removing the command before running it means each stored command runs at most once.
			// Commands for TIDs not hosted here stay stored for the node that owns them.
			TunnelEdgeCommand command = sharedEdgeCommands.remove(key);
			if (command != null) {
				command.execute(activeLocalTunnels.get(key));
			}
		}
	}
	
	// Remove from all caches that store tid or the respective session
	private void removeTid(String tid) {
		sharedActiveTunnelInfo.remove(tid);
		sharedMapOfTidsWithCancel.remove(tid);
		activeLocalTunnels.remove(tid);
		sharedEdgeCommands.remove(tid);
	}
	
	private class Inspector implements Runnable {
		/**
		 * Wall-clock time in ms after which the next reap pass may run.
		 */
		private long nextReapTime;
		
		public Inspector() {
			nextReapTime = System.currentTimeMillis() + REAP_CHECK_FREQUENCY;
		}
		
		@Override
		public synchronized void run() {
			try {
				if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
					removeTunnelsMarkedForClosure();
				}
				removeExpiredLocalTunnels();
				syncTunnelInfoToSharedCache();
				
				long currentTime = System.currentTimeMillis();
				// Only the server reporting itself as singleton reaps, at most once every
				// REAP_CHECK_FREQUENCY ms.
				if (BrilaBexServer.getInstance().isSingletonServer() && currentTime > nextReapTime) {
					reapOrphanedSharedTunnelData(currentTime);
					nextReapTime = currentTime + REAP_CHECK_FREQUENCY;
				}
			}
			// An exception escaping here stops the scheduled monitor, so log it before rethrowing.
			catch (Exception e) {
				LOG.error("Shutting down TunnelSubsystem's tunnel tracker due to unexpected exception. Tunnels may not work "
						+ "properly until TunnelSubsystem is restarted. "
						+ "Unexpected exception: [{}]",  e.getMessage(), e);
				throw e;
			}
		}
		
		private void removeTunnelsMarkedForClosure() {
			// Cancellation runs under a superuser context. The finally block clears it so the
			// scheduler thread does not keep it for later passes.
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
			try {
				List<TunnelSession> markedForClose = getActiveTunnelsMarkedForClosed();
				markedForClose.forEach(tunnelSession -> cancelTunnelSession(
						tunnelSession, StatusCode.STATUS_SUCCESS, tunnelSession.getTunnelInfo().getMessage()));
			} finally {
				ThreadLocalContext.clearSecurityContext();
			}
		}
		
		private List<TunnelSession> getActiveTunnelsMarkedForClosed() {
			List<TunnelSession> closures = new ArrayList<>();
			
			activeLocalTunnels.keySet().forEach(tid -> {
				Tuple2<Boolean, String> cancelMessage = sharedMapOfTidsWithCancel.get(tid);
				if (null != cancelMessage && cancelMessage._1) {
					TunnelSession activeTunnel = activeLocalTunnels.get(tid);
					if (null == activeTunnel) {
						return;
					}
					activeTunnel.setMessage(cancelMessage._2);
					closures.add(activeTunnel);
					// The flag is reset while the message is kept, so a later pass does not
					// collect the same TID again if it is still present.
					sharedMapOfTidsWithCancel.put(tid, new Tuple2<>(false, cancelMessage._2));
				}
			});
			
			return closures;
		}
		
		private void removeExpiredLocalTunnels() {
			Set<String> tunnelsToRemove = new HashSet<>();
			for (TunnelSession tunnel: activeLocalTunnels.values()) {
				// The session is marked ERROR before it is cancelled. The second loop removes the
				// TID even when cancelTunnelSession threw and skipped its own removal.
				if (tunnel.getTunnelInfo().getState() != TunnelState.CANCELLED && tunnel.isExpired()) {
					tunnel.setState(TunnelState.ERROR);
					cancelTunnelSession(tunnel, StatusCode.STATUS_GATEWAY_TIMEOUT, 
							"Tunnel has been idle for longer than " + tunnel.getTimeout() + " ms");
					tunnelsToRemove.add(tunnel.getTid());
				}
			}
			
			for (String tid: tunnelsToRemove) {
				removeTid(tid);
			}
		}
		
		private void syncTunnelInfoToSharedCache() {
			for (TunnelSession tunnel: activeLocalTunnels.values()) {
				if (tunnel != null && tunnelHasUpdatedRecently(tunnel)) {
					try {
						sharedActiveTunnelInfo.put(tunnel.getTid(), tunnel.getTunnelInfo());
					}
					catch (Exception ex) {
						LOG.warn("Failed to update Tunnel [{}]'s information. Exception: [{}]", 
								tunnel.getTid(), ex.getMessage());
					}
				}
			}
		}
		
		private boolean tunnelHasUpdatedRecently(TunnelSession tunnel) {
			// For example, with lastTouchTime 10,000, a pass at 10,200 pushes the info (10,200 <
			// 10,250) but a pass at 10,300 does not. Because passes run every 250 ms, each touch
			// is usually pushed about once.
			return System.currentTimeMillis() < (tunnel.getTunnelInfo().getLastTouchTime() + FREQUENCY);
		}
		
		private void reapOrphanedSharedTunnelData(long currentTime) {
			for (TunnelInfo info: getTunnels()) {
				// Works on shared info, so it covers tunnels owned by any node. For example, with
				// a timeout of 30,000 ms and a last touch at 0, the entry is removed once
				// currentTime exceeds 90,000.
				if (currentTime > (info.getLastTouchTime() + info.getTimeout() * 3)) {
					removeTid(info.getTid());
				}
			}
		}
	}
}
