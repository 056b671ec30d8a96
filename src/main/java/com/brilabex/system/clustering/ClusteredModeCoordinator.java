package com.brilabex.system.clustering;

import com.brilabex.discovery.util.AddressResolver;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.clustering.ClusteringSubsystem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.recipes.leader.Participant;
import org.apache.curator.framework.state.ConnectionState;
import org.slf4j.Logger;

/**
 * This bean serves as the BrilaBex Cluster Mode Coordinator.  This bean
 * will beget a LeaderSelector for Platform Instances participating as 
 * a Cluster Node, that is, whenever there is a Singleton Server Role
 * to be inherited, Cluster Nodes participating in the election will
 * be notified, and the winner will take the role.  This role may be held
 * indefinitely, and when a Platform Instance acquires this role, it is
 * incumbent upon the Instance to relinquish that role if the connection
 * to the coordination mechanism becomes SUSPENDED.
 * <p />
 * Any interest in Coordination State Changes must be registered with the
 * Cluster Mode Coordinator.
 * 
 */
public final class ClusteredModeCoordinator {

	static private final Logger _logger = LogUtilities.getInstance().getApplicationLogger(ClusteredModeCoordinator.class);
	
	/**
	 * Static method to get an instance of the Clustered Mode Coordinator.
	 */
	static public final ClusteredModeCoordinator getInstance(PlatformSettings.ClusteredModeSettings clusteredModeSettings, IClusteredModeCoordinatorListener listener) {
		
		// Each call creates a new coordinator with a fresh ID, so callers must keep the returned
		// instance.
		String id = createCoordinatorID();
		// This is the shared Curator client. It is null when clustered mode is disabled or
		// ZookeeperHelper failed to initialize.
		CuratorFramework zkClient = ZookeeperHelper.getInstance().getCurator();

		return new ClusteredModeCoordinator(id, zkClient, clusteredModeSettings, listener);
	}

	/**
	 * Attempts to generate a "Globally Unique" CoordinatorID.
	 */
	static private final String createCoordinatorID() {

		String id;

		try {
			id = AddressResolver.getLocalHostLANAddress().getHostAddress();
		} catch (Exception ex) {

			if (_logger.isErrorEnabled()) {
				_logger.error("Unable to obtain host name: "+ex.getMessage());
				_logger.info("Generating alternate (albeit, less unique) CoordinatorID.");
			}
			
			// With this fallback prefix, IDs from different hosts differ only in the random
			// suffix.
			id = ClusteredModeCoordinator.class.getSimpleName();
		}
		
		SecureRandom secureRandom = new SecureRandom();
		byte seed[] = new byte[128];
		secureRandom.nextBytes(seed);
		
		// The suffix is a signed int and may be negative, e.g. "<LAN address>.-1834519" or
		// "ClusteredModeCoordinator.72201".
		id += "."+secureRandom.nextInt();
		
		_logger.info("Generated CoordinatorID [{}].", id);

		return id;
	}

	private String coordinatorID;
	private final List<IClusteredModeCoordinatorListener> _coordinatorListeners = new ArrayList<IClusteredModeCoordinatorListener>();

	private boolean _isSingletonServer = false;
	private boolean _wasStarted = false;
	private boolean _isSuspended = false;

	private LeaderSelector _singletonServerSelector;
	
	private CuratorFramework curatorFramework ;

	/** 
	 * Instance constructor, private, must be created using public static getInstance() passing a 
	 * CuratorFramework with the Zookeeper client.
	 */
	private ClusteredModeCoordinator(String coordinatorID, CuratorFramework zkClient, PlatformSettings.ClusteredModeSettings clusteredModeSettings, 
			IClusteredModeCoordinatorListener listener) {
		curatorFramework = zkClient;
		this.coordinatorID = coordinatorID;
		// This is the same path ZookeeperHelper.start sets ACLs on. With an empty namespace it is
		// "/coordinator".
		this.coordinatorZnode = ZookeeperHelper.getInstance().getZKNamespace() + "/coordinator";
		_logger.info("Singleton server selector zookeeper node is {}", this.coordinatorZnode);
		
		// This listener is registered first, and notifications run in list order. The flags are
		// therefore updated before any external listener runs, so isSingletonServer() is already
		// current inside those callbacks.
		addListener(new IClusteredModeCoordinatorListener() {

			@Override
			public void singletonRoleAcquired() {
				_logger.info("Server acquired singleton role");
				_isSingletonServer = true;
			}

			@Override
			public void singletonRoleLost() {
				_logger.info("Server lost singleton role");
				_isSingletonServer = false;
			}

			@Override
			public void singletonRoleResumed() {
				_logger.debug("Server resumed singleton role");
				_isSuspended = false;
			}

			@Override
			public void singletonRoleSuspended() {
				_logger.debug("Server suspended singleton role");
				_isSuspended = true;
			}
		});
		
		// A null listener is ignored by addListener.
		addListener(listener);
	}

	public void createSingletonServerSelector() throws Exception {
		
		if (_logger.isInfoEnabled()) {
			_logger.info("Initializing SingletonServerSelector on Coordinator ZNode ["+ coordinatorZnode +"].");
		}
		
		// Curator calls takeLeadership on its own thread, and the role is held only while that
		// call runs.
		_singletonServerSelector = new LeaderSelector(curatorFramework, coordinatorZnode,
				new LeaderSelectorListener() {

					@Override
					public final void stateChanged(CuratorFramework client, ConnectionState newState) {
						
						handleConnectionStateChange(newState);
					}

					@Override
					public final void takeLeadership(CuratorFramework client) throws Exception {
						
						handleTakeSingletonRole();
					}
				}
			);

		// getLeader and getParticipants report these IDs, and getPeerCoordinatorIDs compares
		// against them to exclude this node.
		_singletonServerSelector.setId(this.coordinatorID);
		
		_logger.info("SingletonServerSelector initialized.");
		// After takeLeadership returns, this node rejoins the election, so a relinquished role can
		// be won again.
		_singletonServerSelector.autoRequeue();
		

		// The start is retried under the client's retry policy.
		RetryLoopExecutor.execute(curatorFramework, () -> {
			_singletonServerSelector.start();
			return null;
		});
	}

	/**
	 * Starts the SingletonServerSelector; a repeated call is ignored until
	 * the selector has been shut down.
	 */
	public synchronized void start() {

		if (_wasStarted) {
			_logger.warn("ClusteredModeCoordinator has already been started.");
			return;
		} else {
			_logger.info("Starting ClusteredModeCoordinator.");
		}
		
		// This flag is reset only by shutdownSingletonServerSelector.
		this._wasStarted = true;
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting SingletonServerSelector.");
		}
		
		try {
			createSingletonServerSelector();
		} catch (Exception ex) {

			if (_logger.isErrorEnabled()) {
				_logger.error("Failed starting SingletonServerSelector: "+ex.getMessage());
			}
			
			// close() also closes the shared ZooKeeper client, so a failed start disconnects every
			// user of ZookeeperHelper.
			close();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Designed for server-based components to register as 
	 * listeners. The Addition of a listener is idempotent.
	 */
	private final void addListener(IClusteredModeCoordinatorListener listener) {

		// Duplicates are detected with equals(), and null is ignored.
		if (null != listener) {
			synchronized (_coordinatorListeners) {
				if (!_coordinatorListeners.contains(listener)) {
					_coordinatorListeners.add(listener);
				}
			}
		}
	}

	public final synchronized void close() {

		// Relinquishes the Singleton Server Role if held, then closes the Zookeeper client.
		
		shutdownSingletonServerSelector();
		// The selector is closed first, while the client it uses is still open.
		ZookeeperHelper.getInstance().close();
	}

	/**
	 * Safely closes down the SingletonServerSelector (allowed to be restarted).
	 */
	public final synchronized void shutdownSingletonServerSelector() {
		
		if (null != _singletonServerSelector) {
			try {
				RetryLoopExecutor.execute(curatorFramework, () -> {
					_singletonServerSelector.close();
					return null;
				});
				// The loss is reported only after a successful close; the internal listener clears
				// the flag, which also ends the holding loop in handleTakeSingletonRole, which
				// ignores interrupts while sleeping.
				notifyClusterModeCoordinatorListenersOfSingletonRoleLoss();

			} catch (Exception ex) {

				if (_logger.isErrorEnabled()) {
					_logger.error("Error closing SingletonServerSelector: "+ex.getMessage());
				}
			}

			// These are cleared even when close failed, so start() can build a new selector.
			_singletonServerSelector = null;
			_wasStarted = false;
			_logger.info("Closed down SingletonServerSelector.");
		}
	}

	/**
	 * Returns the ID for the ClusterMode Coordinator, used as the Participant ID.
	 */
	public final String getCoordinatorID() {
		return coordinatorID;
	}
	
	/**
	 * This method serves to prevent NPEs.
	 */
	public final String getClusterSingletonServerCoordinatorID() {
		
		// A null result means no selector, no current leader, or a failed lookup.
		String leaderID = null;
		
		if (null != _singletonServerSelector) {
			try {
				Participant leader = _singletonServerSelector.getLeader();
				if (null != leader) {
					leaderID = leader.getId();
				}
			} catch (Exception ex) {
				_logger.error("Error getting Coordination ID of Singleton Server: "+ex.getMessage());
			}
		}
		
		if (_logger.isWarnEnabled() && (null == leaderID)) {
			_logger.warn("Could not determine Coordination ID of Singleton Server.");
		}
		
		return leaderID;
	}
	
	/**
	 * Returns the IDs of all other participants in the election.
	 * This requires a CuratorFramework zkClient to be open.
	 */
	public final List<String> getPeerCoordinatorIDs() {
		
		List<String> ids = new ArrayList<String>();
		
		// When Curator is not active, this may be null, but there is no error
		// thus if that is the case, we simply return an empty collection.
		if(_singletonServerSelector==null){
			return ids;
		}
		
		// Lookup failures are swallowed, so the list may be partial or empty.
		try {
			Collection<Participant> nodes = _singletonServerSelector.getParticipants();
			
			for (Participant node : nodes) {
				try {
					
					String participantID = node.getId();
					
					if (!participantID.equals(coordinatorID)) { // Exclude this node from the listing.
						ids.add(participantID);
					}
					
				} catch (Exception consume) {
				}
				
			}
		} catch (Exception ex) {
		}
		
		return ids;
	}

	
	/**
	 * Returns whether or not this BrilaBex Platform Node holds the
	 * Singleton Server Role. <code>true</code> indicates this Node
	 * holds the Singleton Server Role.
	 */
	public final boolean isSingletonServer() {
		return _isSingletonServer;
	}

	/**
	 * Any handling done here should be tied first to the IClusteredModeCoordinatorListener 
	 * interface to get registered Listeners to handle the state change.
	 * @param newConnectionState
	 */
	private final void handleConnectionStateChange(ConnectionState newConnectionState) {

		if (_logger.isInfoEnabled()) {
			
			String leaderCoordID;
			
			if ((null != newConnectionState) && newConnectionState.isConnected()) {

				// May return null, but this call will prevent NPEs.
				// If it is null, there is no Singleton Server.
				leaderCoordID = this.getClusterSingletonServerCoordinatorID();
			} else {
				leaderCoordID = "<unable-to-retrieve-due-to-suspended-or-lost-connection>";
			}

			_logger.info("handleConnectionStateChange: isSingletonServer ["+ _isSingletonServer + "]; connectionState ["+ newConnectionState + "]; coordinatorID ["+ this.coordinatorID+ "]; singletonServerCoordinatorID ["+ leaderCoordID +"].");
		}
		
		// On LOST the platform is shut down with status 1.
		if (ConnectionState.LOST.name().equalsIgnoreCase(newConnectionState.name())) {
			
			_logger.error("Could not connect to ZK. Shutting down server..");
			// Shutdown BrilaBexServer
			BrilaBexServer.getInstance().shutDownPlatform(1);
			
		} else if(_isSingletonServer && ConnectionState.SUSPENDED.name().equalsIgnoreCase(newConnectionState.name())){
		  // The internal listener clears _isSingletonServer here. That ends the holding loop, so
		  // takeLeadership returns and the role is released.
		  notifyClusterModeCoordinatorListenersOfSingletonRoleLoss();
		}
	}
	
	/**
	 * Method will be invoked each time this Platform
	 * acquires the Singleton Server Role.
	 */
	private final void handleTakeSingletonRole() throws Exception {

		_logger.info("handleTakeSingletonRole: Received Singleton Role.");

		try {
			// This is a no-op with a warning if the flag is already set.
			notifyClusterModeCoordinatorListenersOfSingletonRoleAcquired();

			boolean isToggled = false;
			do {
				
				// Holds the role, checking once a second whether it should be relinquished.

				try {
					// Interrupts are swallowed, so the loop ends only when _isSingletonServer is
					// cleared or a toggle is requested.
					Thread.sleep(1000);
				} catch (Exception consume) {
				}

				if (_isSingletonServer) {
					// The toggle request is cleared before breaking, so it is handled once.
					// Breaking releases the role, and autoRequeue puts this node back into the
					// election.
					isToggled = getIsToggleSingleton();
					if (isToggled) {
						ClusteringSubsystem.getSubsystemInstance().setToggleSingleton(false);
						break;
					}
				}
				
			} while (_isSingletonServer);

		} catch (Exception ex) {

			if (_logger.isErrorEnabled()) {
				_logger.error("Unexpected exception: " + ex.getMessage());

				if (_logger.isDebugEnabled()) {
					StringWriter sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					String exceptionAsString = sw.toString();

					_logger.debug(exceptionAsString);
				}
			}

			// The exception is rethrown so Curator sees the failure. The finally block still
			// reports the loss.
			throw ex;
		} finally {
			
			// As this Instance no longer has Singletoness...
			_logger.info("handleTakeSingletonRole: Relinquishing Singleton Role.");
			// If SUSPENDED handling already reported the loss, the guard in the notify method
			// turns this call into a warning.
			notifyClusterModeCoordinatorListenersOfSingletonRoleLoss();
		}
	}
	
	/**
	 * Asks the ClusteringSubsystem whether the Singleton Role
	 * should be relinquished; false if that cannot be determined.
	 */
	public boolean getIsToggleSingleton() {
		
		try {
			return ClusteringSubsystem.getSubsystemInstance().isToggleSingleton();
		} catch (Exception ex) {
			// Any failure counts as no request, so the role is kept.
			return false;
		}
	}

	/**
	 * Will notify all listeners of the acquisition of the Singleton Server Role,
	 * provided this Instance does not already hold that role.
	 */
	private final void notifyClusterModeCoordinatorListenersOfSingletonRoleAcquired() {

		if (_logger.isWarnEnabled() && _isSingletonServer) {
			_logger.warn("Request to notify listeners of Singleton Server Role Acquired being consumed because not Singleton Server.");
		}
		
		if (!_isSingletonServer) {

			_logger.info("Notifying listeners of Singleton Server Role Acquisition.");

			// Each listener's exception is logged and swallowed so the remaining listeners are
			// still notified.
			for (IClusteredModeCoordinatorListener listener : _coordinatorListeners) {
				try {
					listener.singletonRoleAcquired();
				} catch (Exception consume) {

					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						
						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String exceptionAsString = sw.toString();

							_logger.debug(exceptionAsString);
						}
					}
				}
			}
		}
	}

	/**
	 * Will notify all listeners of the loss of the Singleton Server Role,
	 * provided this Instance was previously notified that the Singleton
	 * Server Role was acquired, or has not subsequently had that role
	 * relinquished.
	 */
	private final void notifyClusterModeCoordinatorListenersOfSingletonRoleLoss() {

		if (_logger.isWarnEnabled() && !_isSingletonServer) {
			_logger.warn("Request to notify listeners of Singleton Role Loss being consumed because not Singleton Server.");
		}

		// This guards against duplicate loss notifications, because the internal listener clears
		// the flag during the first one.
		if (_isSingletonServer) {
			_logger.info("Notifying listeners of Singleton Server Role Loss.");

			for (IClusteredModeCoordinatorListener listener : _coordinatorListeners) {
				try {
					listener.singletonRoleLost();
				} catch (Exception consume) {
					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String exceptionAsString = sw.toString();

							_logger.debug(exceptionAsString);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Will notify all listeners of the resumption of the Singleton Server Role,
	 * provided this Instance holds the Singleton Server Role and it is
	 * currently suspended.
	 */
	private final void notifyClusterModeCoordinatorListenersOfSingletonRoleResumed() {

		if (_logger.isWarnEnabled()) {
			if (!_isSingletonServer) {
				_logger.warn("Request to notify listeners of Singleton Server Role Resumed being consumed because not Singleton Server.");
			} else if (!_isSuspended) {
				_logger.warn("Request to notify listeners of Singleton Server Role Resumed being consumed because Singleton Server not Suspended.");
			}
		}

		// This fires only on the suspended-to-resumed transition, tracked by the _isSuspended flag
		// that the internal listener keeps.
		if (_isSingletonServer && _isSuspended) {
			_logger.info("Notifying listeners of Singleton Role Resumed.");

			for (IClusteredModeCoordinatorListener listener : _coordinatorListeners) {
				try {

					listener.singletonRoleResumed();
				} catch (Exception consume) {

					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String exceptionAsString = sw.toString();

							_logger.debug(exceptionAsString);
						}
					}
				}
			}
		}
	}

	/**
	 * Will notify all listeners of the suspension of the Singleton Server Role,
	 * provided this Instance holds the Singleton Server Role and it is
	 * not already suspended.
	 */
	private final void notifyClusterModeCoordinatorListenersOfSingletonRoleSuspended() {

		if (_logger.isWarnEnabled()) {
			if (!_isSingletonServer) {
				_logger.warn("Request to notify listeners of Singleton Server Mode Suspended being consumed because not Singleton Server.");
			} else if (_isSuspended) {
				_logger.warn("Request to notify listeners of Singleton Server Mode Suspended being consumed because Singleton Server already Suspended.");
			}
		}

		// This fires only on the first suspension of a held role. A repeated request is reduced to
		// a warning.
		if (_isSingletonServer && !_isSuspended) {
			_logger.info("Notifying listeners of Singleton Server Role Suspended.");

			for (IClusteredModeCoordinatorListener listener : _coordinatorListeners) {
				try {
					listener.singletonRoleSuspended();
				} catch (Exception consume) {
					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String exceptionAsString = sw.toString();

							_logger.debug(exceptionAsString);
						}
					}
				}
			}
		}
	}
	
	private String coordinatorZnode;
}
