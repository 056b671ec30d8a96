/*
 * Holds one process-wide Curator client and the ZooKeeper namespace path for the clustering code.
 * The client is created and started only when clustered mode is enabled; otherwise the namespace
 * stays empty and getCurator returns null. start connects through RetryLoopExecutor and, when
 * ZooKeeper settings exist, applies creator-only ACLs to the coordination and locking znodes.
 */
package com.brilabex.system.clustering;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.ZooDefs;
import org.slf4j.Logger;

public class ZookeeperHelper {
	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(ZookeeperHelper.class);

	private static ZookeeperHelper instance = null;

	private String namespace = "";

	private CuratorFramework curator;

	/**
	 * The second null check under the class lock keeps two threads that both saw null from
	 * building two clients.
	 */
	public static ZookeeperHelper getInstance() {
		if (instance == null) {
			synchronized (ZookeeperHelper.class) {
				if (instance == null) {
					instance = new ZookeeperHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Failures, including the RuntimeException from start, are only logged, so getInstance still
	 * returns a helper whose curator may be null or unstarted.
	 */
	private ZookeeperHelper() {
		try {
			PlatformSettings settings = PlatformSettings.getInstance();

			if (settings.isClusteredModeEnabled()) {
				namespace = settings.getClusteredModeSettings().getZKNamespace();
				LOGGER.info("Zookeeper namespace set to {}", namespace);
				LOGGER.debug("Running in cluster mode, initialize curator framework for zookeeper");

				curator = createCuratorFramework(settings.getClusteredModeSettings());
				start();
			}

		} catch (Exception e) {
			LOGGER.error("Unable to initialize zookeeper helper, " + e.getMessage(), e);
		}
	}

	public String getZKNamespace() {
		return namespace;
	}

	public CuratorFramework getCurator() {
		return curator;
	}

	private CuratorFramework createCuratorFramework(PlatformSettings.ClusteredModeSettings clusteredModeSettings) {

		LOGGER.info("Initializing CuratorFramework client.");

		int coordinatorMaxRetries = clusteredModeSettings.getCoordinatorMaxRetries();
		int coordinatorRetryTimeout = clusteredModeSettings.getCoordinatorRetryTimeout();

		// Retries a failed operation up to the maximum count with the timeout in milliseconds
		// between tries; for example, 3 and 1000 allow three retries one second apart.
		RetryPolicy retryPolicy = new RetryNTimes(coordinatorMaxRetries, coordinatorRetryTimeout);

		String coordinatorHosts = clusteredModeSettings.getCoordinatorHosts();
		int coordinatorSessionTimeout = clusteredModeSettings.getCoordinatorSessionTimeout();
		int coordinatorConnectionTimeout = clusteredModeSettings.getCoordinatorConnectionTimeout();

		// Only builds the client; the connection is made when start calls curator.start.
		CuratorFramework implementation = CuratorFrameworkFactory.newClient(coordinatorHosts, coordinatorSessionTimeout, coordinatorConnectionTimeout, retryPolicy);

		implementation.getConnectionStateListenable().addListener((client, newState) -> LOGGER.warn("ZOOKEEPER STATE CHANGED TO : {}", newState));

		LOGGER.info("Connected to ZooKeeper hosts.");

		return implementation;
	}

	public synchronized void start() {

		final CuratorFramework curator = this.curator;

		if (isStarted()) {
			return;
		}

		try {
			// Waits up to the connection timeout and yields whether a connection was made.
			final boolean isConnected = RetryLoopExecutor.execute(curator, () -> {
				curator.start();
				curator.getZookeeperClient().blockUntilConnectedOrTimedOut();
				return curator.getZookeeperClient().isConnected();
			});

			// Each node's ACL failure is only logged, so start continues. An empty namespace skips
			// the base node and roots the other paths at /, as in /coordinator.
			if(PlatformSettings.getInstance().getZookeeperSettingsCollection()!=null && !PlatformSettings.getInstance().getZookeeperSettingsCollection().isEmpty()){
				String baseNode = getZKNamespace();
				if(!StringUtils.isEmpty(baseNode)){
				setOrCreateACLForZNodesIfSASLEnabled(baseNode);
				}
				setOrCreateACLForZNodesIfSASLEnabled(baseNode+ "/coordinator");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode+ "/locking");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/mutex");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/semaphore");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/mutex/loadModelMutex");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/semaphore/BrilaBexServerloadModelSemaphore");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/mutex/loadModelMutex/locks");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/mutex/loadModelMutex/leases");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/semaphore/BrilaBexServerloadModelSemaphore/leases");
				setOrCreateACLForZNodesIfSASLEnabled(baseNode + "/locking/semaphore/BrilaBexServerloadModelSemaphore/locks");

			}

			// Not connecting ends in a RuntimeException for the caller, after the ACL step has
			// run.
			if (!isConnected) {
				LOGGER.error("Unable to connect to ZooKeeper");
				throw new IllegalStateException("Unable to connect to ZooKeeper");
			}

		} catch (Exception ex) {
			LOGGER.error("Failed starting CuratorFramework client: " + ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	public synchronized void close() {

		final CuratorFramework curator = this.curator;

		// Closing errors are logged, not rethrown.
		if (!isStarted()) {
			return;
		}

		LOGGER.info("Closing CuratorFramework client.");

		try {

			RetryLoopExecutor.execute(curator, () -> {
				curator.close();
				return null;
			});

		} catch (Exception ex) {
			LOGGER.error("Error closing CuratorFramework: " + ex.getMessage(), ex);
		}
	}

	public synchronized boolean isStarted() {
		final CuratorFramework curator = this.curator;
		// False before start and after close, since close moves the client out of STARTED.
		return curator != null && curator.getState() == CuratorFrameworkState.STARTED;
	}

	private void setOrCreateACLForZNodesIfSASLEnabled( String zNodePath){
		try {
			// A missing node is created with its parents, and the true flag gives those parents
			// CREATOR_ALL_ACL too; an existing node has its ACL replaced.
			if ( curator.checkExists().forPath(zNodePath) == null ) {
				curator.create().
						creatingParentContainersIfNeeded().
						withACL((ZooDefs.Ids.CREATOR_ALL_ACL),true).
						forPath((zNodePath));
			}else {
				curator.setACL().
						withACL(ZooDefs.Ids.CREATOR_ALL_ACL).forPath(zNodePath);
			}
		}catch(Exception exception){
			LOGGER.error("Exception while setting ACLs" + exception.getMessage(), exception);
		}

	}

}
