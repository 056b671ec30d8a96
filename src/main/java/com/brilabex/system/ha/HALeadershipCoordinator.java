/*
 * Runs leader election among platform nodes through ZooKeeper, using Curator's LeaderSelector, and
 * passes leadership changes on to listeners. getInstance builds a unique coordinator ID and an
 * unstarted Curator client. The private constructor registers an internal listener that tracks the
 * leadership flags, then the caller's listener, and wires a selector whose callbacks go to
 * handleConnectionStateChange and handleTakeLeadership. start connects and enters the election,
 * and close releases the selector and then the client; start calls close itself on failure. The
 * _isLeader and _isSuspended flags are read and written by Curator callback threads and by
 * callers, and they gate every notification.
 */
package com.brilabex.system.ha;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.leader.CancelLeadershipException;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.recipes.leader.Participant;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.RetryNTimes;
import org.slf4j.Logger;

public final class HALeadershipCoordinator {
	private static final Logger _logger = LogUtilities.getInstance()
			.getApplicationLogger(HALeadershipCoordinator.class);

	public static final HALeadershipCoordinator getInstance(PlatformSettings.HASettings haSettings,
			IHALeadershipCoordinatorListener listener) {
		// The client is created but not started here; start connects it.
		String coordinatorID = createCoordinatorID();
		CuratorFramework curatorFramework = createCuratorFramework(haSettings);

		return new HALeadershipCoordinator(coordinatorID, curatorFramework, haSettings, listener);
	}

	private static final CuratorFramework createCuratorFramework(PlatformSettings.HASettings haSettings) {
		if (_logger.isInfoEnabled()) {
			_logger.info("Initializing CuratorFramework client.");
		}

		int coordinatorMaxRetries = haSettings.getCoordinatorMaxRetries();
		int coordinatorRetryTimeout = haSettings.getCoordinatorRetryTimeout();
		// Curator's RetryNTimes retries a failed operation up to the configured count, sleeping
		// the configured milliseconds between tries. Every RetryLoopExecutor call in this class
		// goes through this policy.
		RetryPolicy retryPolicy = new RetryNTimes(coordinatorMaxRetries, coordinatorRetryTimeout);

		String coordinatorHosts = haSettings.getCoordinatorHosts();
		int coordinatorSessionTimeout = haSettings.getCoordinatorSessionTimeout();
		int coordinatorConnectionTimeout = haSettings.getCoordinatorConnectionTimeout();
		// The client takes the hosts as a ZooKeeper connect string, and the session and connection
		// timeouts in milliseconds.
		CuratorFramework curatorFramework = CuratorFrameworkFactory.newClient(coordinatorHosts, coordinatorSessionTimeout,
				coordinatorConnectionTimeout, retryPolicy);
		if (_logger.isInfoEnabled()) {
			_logger.info("Connected to ZooKeeper hosts.");
		}

		return curatorFramework;
	}

	private static final LeaderSelector createLeaderSelector(CuratorFramework curatorFramework, String coordinatorID,
			String coordinatorZNode, LeaderSelectorListener listener) {
		if (_logger.isInfoEnabled()) {
			_logger.info("Initializing LeaderSelector on Coordinator ZNode [" + coordinatorZNode + "].");
		}

		// Curator calls takeLeadership on its own thread when this node wins, and leadership lasts
		// until that method returns; stateChanged receives connection changes.
		LeaderSelector leaderSelector = new LeaderSelector(curatorFramework, coordinatorZNode, listener);
		leaderSelector.setId(coordinatorID);
		// autoRequeue puts the node back into the election each time it gives up leadership, so it
		// competes again without further calls.
		leaderSelector.autoRequeue();

		if (_logger.isInfoEnabled()) {
			_logger.info("LeaderSelector initialized.");
		}

		return leaderSelector;
	}

	private static final String createCoordinatorID() {
		String coordinatorID;
		try {
			// The host address makes IDs recognisable per node. When it cannot be read, the simple
			// class name is used instead, and uniqueness then rests only on the random suffix.
			coordinatorID = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception consume) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Unable to obtain host name: " + consume.getMessage());
				_logger.info("Generating alternate (albeit, less unique) CoordinatorID.");
			}
			coordinatorID = HALeadershipCoordinator.class.getSimpleName();
		}

		SecureRandom random = new SecureRandom();
		byte[] values = new byte[128];
		random.nextBytes(values);
		coordinatorID += ("." + random.nextInt());

		if (_logger.isInfoEnabled()) {
			_logger.info("Generated CoordinatorID [" + coordinatorID + "].");
		}

		return coordinatorID;
	}

	// Supports the ability to inform others when Leadership circumstances change.
	private final List<IHALeadershipCoordinatorListener> _coordinatorListeners = new ArrayList<>();
	// Communicates with ZooKeeper via the Curator library.
	private CuratorFramework _curatorFramework;
	// Flag is true only while this Coordinator is Leader.
	private boolean _isLeader = false;
	// Flag is set true when the Coordinator is observed to start.
	private boolean _wasStarted = false;
	// Flag is true only while Leadership is suspended.
	private boolean _isSuspended = false;
	// Identifies the Leader and determines which Coordinator becomes Leader.
	private LeaderSelector _leaderSelector;

	// Identifies this Coordinator on ZooKeeper.
	private String _coordinatorID;

	/**
	 * The internal listener is added before the caller's, so in each notification loop the flags
	 * are already updated when the caller's listener runs. addListener ignores null, so the
	 * caller's listener may be null.
	 */
	private HALeadershipCoordinator(String coordinatorID, CuratorFramework curatorFramework,
			PlatformSettings.HASettings haSettings, IHALeadershipCoordinatorListener listener) {
		// This Class is a listener of itself; it tracks whether this Coordinator is
		// Leader.
		addListener(new IHALeadershipCoordinatorListener() {
			@Override
			public void leadershipAcquired() {
				_isLeader = true;
			}

			@Override
			public void leadershipLost() {
				// Loss also clears suspension, so a later acquisition starts out unsuspended.
				_isLeader = false;
				_isSuspended = false;
			}

			@Override
			public void leadershipResumed() {
				_isSuspended = false;
			}

			@Override
			public void leadershipSuspended() {
				_isSuspended = true;
			}
		});

		addListener(listener);

		_coordinatorID = coordinatorID;
		_curatorFramework = curatorFramework;
		_leaderSelector = createLeaderSelector(_curatorFramework, _coordinatorID, haSettings.getCoordinatorZNode(),
				new LeaderSelectorListener() {
					@Override
					public final void stateChanged(CuratorFramework client, ConnectionState newState) {
						// Runs on Curator's thread. An exception thrown here reaches Curator,
						// which is how a lost connection cancels leadership.
						handleConnectionStateChange(newState);
					}

					@Override
					public final void takeLeadership(CuratorFramework client) throws Exception {
						handleTakeLeadership();
					}
				});
	}

	/**
	 * <strong>This method may or may not leave Coordinator in Running state!</strong>
	 * <p>
	 * 
	 * While this method attempts to <strong>Start</strong> the Coordinator, the state
	 * of the Coordinator MAY be <strong>STOPPED</strong> when this method exits. Callers
	 * should interrogate the state of the Coordinator after a call to this method.
	 * </p>
	 * 
	 * @throws Exception
	 */
	public final synchronized void start() throws Exception {
		// _wasStarted is set before the connection attempt, so after a failed start (which also
		// closes the client) a second call only logs a warning and a new instance is needed.
		if (_wasStarted) {
			_logger.warn("LeadershipCoordinator has already been started.");
			return;
		}

		if (_logger.isInfoEnabled()) {
			_logger.info("Starting LeadershipCoordinator.");
		}

		_wasStarted = true;

		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting LeaderSelector.");
		}

		try {
			// Connection-loss errors are retried under the client's policy.
			// blockUntilConnectedOrTimedOut waits up to the connection timeout, and isConnected
			// then reports false if it timed out, which becomes the IllegalStateException below.
			boolean isConnected = RetryLoopExecutor.execute(_curatorFramework, new RetryLoopExecutor.Action<Boolean>() {
				@Override
				public Boolean execute() throws Exception {
					_curatorFramework.start();
					_curatorFramework.getZookeeperClient().blockUntilConnectedOrTimedOut();

					return _curatorFramework.getZookeeperClient().isConnected();
				}
			});
			if (!isConnected) {
				String msg = "Unable to connect to ZooKeeper.";
				{
					_logger.error("Unable to connect to ZooKeeper.");
				}
				throw new IllegalStateException(msg);
			}
		} catch (Exception e) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Failed starting CuratorFramework client: " + e.getMessage());
			}

			// Closing before rethrowing means a failed start leaves no client or selector open.
			close();

			throw e;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting LeaderSelector.");
		}

		try {
			_leaderSelector.autoRequeue();
			RetryLoopExecutor.execute(_curatorFramework, new RetryLoopExecutor.Action<Object>() {
				@Override
				public Object execute() throws Exception {
					// LeaderSelector.start only enters the election and returns; leadership
					// arrives later through takeLeadership on Curator's thread.
					_leaderSelector.start();

					return null;
				}

			});
		} catch (Exception e) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Failed starting LeaderSelector: " + e.getMessage());
			}

			close();

			throw e;
		}
	}

	private final void addListener(IHALeadershipCoordinatorListener listener) {
		if (null != listener) {
			synchronized (_coordinatorListeners) {
				if (!_coordinatorListeners.contains(listener)) {
					_coordinatorListeners.add(listener);
				}
			}
		}
	}

	/**
	 * <p>
	 * If Leadership Coordination is Started successfully, it must be Closed by
	 * invoking this method.
	 * </p>
	 */
	public final synchronized void close() {
		if (_logger.isInfoEnabled()) {
			_logger.info("Closing LeaderSelector.");
		}
		// The selector is closed before the client, because it works through that client. Each
		// field is nulled even when closing fails, so a repeated close only logs.
		if (null != _leaderSelector) {
			try {
				RetryLoopExecutor.execute(_curatorFramework, new RetryLoopExecutor.Action<Object>() {
					@Override
					public Object execute() throws Exception {
						_leaderSelector.close();

						return null;
					}
				});
			} catch (Exception consume) {
				if (_logger.isErrorEnabled()) {
					_logger.error("Error closing LeaderSelector: " + consume.getMessage());
				}
			}

			_leaderSelector = null;
		}

		if (_logger.isInfoEnabled()) {
			_logger.info("Closing CuratorFramework client.");
		}
		if (null != _curatorFramework) {
			try {
				RetryLoopExecutor.execute(_curatorFramework, new RetryLoopExecutor.Action<Object>() {
					@Override
					public Object execute() throws Exception {
						_curatorFramework.close();

						return null;
					}
				});
			} catch (Exception consume) {
				if (_logger.isErrorEnabled()) {
					_logger.error("Error closing CuratorFramework: " + consume.getMessage());
				}
			}

			_curatorFramework = null;
		}
	}

	public final String getCoordinatorID() {
		return _coordinatorID;
	}

	/**
	 * Queries ZooKeeper through the selector. Returns null after close, when no participant leads,
	 * or when the query fails.
	 */
	public final String getLeaderCoordinatorID() {
		String coordinatorID = null;

		if (null != _leaderSelector) {
			try {
				Participant leader = _leaderSelector.getLeader();
				if (null != leader) {
					coordinatorID = leader.getId();
				}
			} catch (Exception consume) {
				_logger.error("Error getting Coordination ID of Leader: " + consume.getMessage());
			}
		}

		if (_logger.isWarnEnabled() && (null == coordinatorID)) {
			_logger.warn("Could not determine Coordination ID of Leader.");
		}

		return coordinatorID;
	}

	/**
	 * Lists the IDs of every election participant except this coordinator. A participant whose ID
	 * cannot be read is skipped. Any other failure, including a null selector after close, is
	 * swallowed, and the IDs gathered so far are returned.
	 */
	public final List<String> getPeerCoordinatorIDs() {
		List<String> coordinatorIDs = new ArrayList<String>();

		try {
			Collection<Participant> nodes = _leaderSelector.getParticipants();
			for (Participant node : nodes) {
				try {
					String peerCoordinatorID = node.getId();

					if (!peerCoordinatorID.equals(_coordinatorID)) {
						coordinatorIDs.add(peerCoordinatorID);
					}
				} catch (Exception consume) {
				}
			}
		} catch (Exception consume) {
		}

		return coordinatorIDs;
	}

	private final void handleConnectionStateChange(ConnectionState newConnectionState) {
		if (_logger.isInfoEnabled()) {
			String leaderCoordinatorID;
			// Reading the leader needs a live connection, so it is queried only for connected
			// states.
			if ((null != newConnectionState) && newConnectionState.isConnected()) {
				leaderCoordinatorID = getLeaderCoordinatorID();
			}
			else {
				leaderCoordinatorID = "<unable-to-retrieve-due-to-suspended-or-lost-connection>";
			}

			_logger.info("handleConnectionStateChange: isLeader [" + _isLeader + "]; connectionState ["
					+ newConnectionState + "]; coordinatorID [" + _coordinatorID + "]; leaderCoordinatorID ["
					+ leaderCoordinatorID + "].");
		}

		// Only the leader reacts. A non-leader's selector handles its own place in the election.
		if (_isLeader) {
			switch (newConnectionState) {
				case LOST:
					// When stateChanged throws CancelLeadershipException, Curator interrupts the
					// thread in takeLeadership. That ends the sleep loop below, and its finally
					// block then notifies loss.
					throw new CancelLeadershipException(
							"Connection with ZooKeeper has been lost. Relinquishing Leadership.");
				// Suspension and reconnection pause and resume leadership without giving it up.
				// For example, SUSPENDED, SUSPENDED, RECONNECTED fires leadershipSuspended once
				// and then leadershipResumed, because the second SUSPENDED finds _isSuspended
				// already true.
				case SUSPENDED:
					notifyLeadershipCoordinatorListenersOfLeadershipSuspended();
					break;
				case RECONNECTED:
					notifyLeadershipCoordinatorListenersOfLeadershipResumed();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs on Curator's leadership thread; returning from this method gives up leadership.
	 */
	private final void handleTakeLeadership() throws Exception {
		if (_logger.isInfoEnabled()) {
			_logger.info("handleTakeLeadership: Received Leadership.");
		}

		try {
			notifyLeadershipCoordinatorListenersOfLeadershipAcquired();

			// Never ends normally. Leadership ends only when the thread is interrupted;
			// Thread.sleep then throws InterruptedException, which is logged and rethrown.
			while (true) {
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Unexpected exception: " + e.getMessage());

				if (_logger.isDebugEnabled()) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stackTrace = sw.toString();
					_logger.debug(stackTrace);
				}
			}

			throw e;
		} finally {
			if (_logger.isInfoEnabled()) {
				_logger.info("handleTakeLeadership: Relinquishing Leadership.");
			}
			// finally runs on every exit, so every acquisition is followed by a loss notification.
			notifyLeadershipCoordinatorListenersOfLeadershipLoss();
		}

	}

	public final boolean isLeader() {
		return _isLeader;
	}

	/**
	 * The !_isLeader guard stops a repeated acquisition. The internal listener runs first and sets
	 * _isLeader, so later listeners already see isLeader() as true.
	 */
	private final void notifyLeadershipCoordinatorListenersOfLeadershipAcquired() {
		if (_logger.isWarnEnabled() && _isLeader) {
			_logger.warn("Request to notify listeners of Leadership Acquired being consumed because not Leader.");
		}

		if (!_isLeader) {
			if (_logger.isInfoEnabled()) {
				_logger.info("Notifying listeners of Leadership Acquisition.");
			}

			// Each listener's exception is logged and swallowed, so one failing listener does not
			// stop the rest from being notified. The list is iterated without its lock; the
			// constructor is the only caller of addListener.
			for (IHALeadershipCoordinatorListener listener : _coordinatorListeners) {
				try {
					listener.leadershipAcquired();
				} catch (Exception consume) {
					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String stackTrace = sw.toString();
							_logger.debug(stackTrace);
						}
					}
				}
			}
		}
	}

	/**
	 * Notifies only while leader. The internal listener clears _isLeader and _isSuspended first,
	 * so later listeners see isLeader() as false.
	 */
	private final void notifyLeadershipCoordinatorListenersOfLeadershipLoss() {
		if (_logger.isWarnEnabled() && !_isLeader) {
			_logger.warn("Request to notify listeners of Leadership Loss being consumed because not Leader.");
		}

		if (_isLeader) {
			if (_logger.isInfoEnabled()) {
				_logger.info("Notifying listeners of Leadership Loss.");
			}

			for (IHALeadershipCoordinatorListener listener : _coordinatorListeners) {
				try {
					listener.leadershipLost();
				} catch (Exception consume) {
					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String stackTrace = sw.toString();
							_logger.debug(stackTrace);
						}
					}
				}
			}
		}
	}

	/**
	 * Needs the node to be both leader and suspended; the internal listener clears _isSuspended
	 * before the other listeners run.
	 */
	private final void notifyLeadershipCoordinatorListenersOfLeadershipResumed() {
		if (_logger.isWarnEnabled()) {
			if (!_isLeader) {
				_logger.warn("Request to notify listeners of Leadership Resumed being consumed because not Leader.");
			}
			else if (!_isSuspended) {
				_logger.warn("Request to notify listeners of Leadership Resumed being consumed because Leader not Suspended.");
			}
		}

		if (_isLeader && _isSuspended) {
			if (_logger.isInfoEnabled()) {
				_logger.info("Notifying listeners of Leadership Resumed.");
			}

			for (IHALeadershipCoordinatorListener listener : _coordinatorListeners) {
				try {
					listener.leadershipResumed();
				} catch (Exception consume) {
					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String stackTrace = sw.toString();
							_logger.debug(stackTrace);
						}
					}
				}
			}
		}
	}

	/**
	 * Needs leader and not already suspended, so repeated SUSPENDED events notify only once until
	 * a resume or a loss.
	 */
	private final void notifyLeadershipCoordinatorListenersOfLeadershipSuspended() {
		if (_logger.isWarnEnabled()) {
			if (!_isLeader) {
				_logger.warn("Request to notify listeners of Leadership Suspended being consumed because not Leader.");
			}
			else if (_isSuspended) {
				_logger.warn("Request to notify listeners of Leadership Suspended being consumed because Leader already Suspended.");
			}
		}

		if (_isLeader && !_isSuspended) {
			if (_logger.isInfoEnabled()) {
				_logger.info("Notifying listeners of Leadership Suspended.");
			}

			for (IHALeadershipCoordinatorListener listener : _coordinatorListeners) {
				try {
					listener.leadershipSuspended();
				} catch (Exception consume) {
					if (_logger.isWarnEnabled()) {
						_logger.warn("Consuming exception thrown by [" + listener + "]: " + consume.getMessage());

						if (_logger.isDebugEnabled()) {
							StringWriter sw = new StringWriter();
							consume.printStackTrace(new PrintWriter(sw));
							String stackTrace = sw.toString();
							_logger.debug(stackTrace);
						}
					}
				}
			}
		}
	}
}
