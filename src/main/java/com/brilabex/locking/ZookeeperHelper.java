/*
 * Holds one process-wide ZooKeeper client built with Curator, plus the namespace used to build the
 * cluster znode paths. The eager static instance is built during class initialization. Only when
 * platform settings enable clustered mode does it take the namespace from those settings and
 * create, start and wait on the client; otherwise the default namespace stays and no client
 * exists. The path constants are derived from the namespace once the instance is built, and
 * callers reach the client through getCurator.
 */
package com.brilabex.locking;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.slf4j.Logger;

public class ZookeeperHelper {
	
	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(ZookeeperHelper.class);
	/**
	 * Static fields initialize in text order, so LOGGER must exist before the constructor logs and
	 * INSTANCE must exist before NAMESPACE reads from it.
	 */
	private static final ZookeeperHelper INSTANCE = new ZookeeperHelper();

	public static final String NAMESPACE = INSTANCE.getZKNamespace();
	/**
	 * With the default namespace this is /Brilabex/ClusterSingletonCoordinator.
	 */
	public static final String COORDINATOR_ZNODE = "/" + NAMESPACE + "/ClusterSingletonCoordinator";
	public static final String SERVICES_REGISTRAR = "/" + NAMESPACE + "/Services";
	public static final String BRILABEX_PLATFORM = "Platform";

	
	/**
	 * Kept when clustered mode is off or settings fail before the namespace is read.
	 */
	private String namespace = "Brilabex";
	private CuratorFramework curator;
	
	public static ZookeeperHelper getInstance() {
		return INSTANCE;
	}
	
	private ZookeeperHelper() {
		try {
			PlatformSettings settings = PlatformSettings.getInstance();
			if (settings.isClusteredModeEnabled()) {
				// when in cluster mode - take the namespace from settings & instantiate curator framework for zookeeper
				namespace = settings.getClusteredModeSettings().getZKNamespace();
				LOGGER.debug("Running in cluster mode, initialize curator framework for zookeeper");
				curator = createCuratorFramework(settings.getClusteredModeSettings());
				curator.start();
				// Curator's blockUntilConnected without a timeout waits until a connection is
				// made, so class initialization stalls while ZooKeeper is unreachable.
				curator.blockUntilConnected();
			}
		} catch (Exception e) {
			LOGGER.error("Unable to instantiate curator framework for zookeeper", e);
		}
		LOGGER.info("Zookeeper namespace set to {}", namespace);
	}
	
	public String getZKNamespace(){
		return namespace;
	}
	
	public CuratorFramework getCurator() throws Exception {
		// In non-clustered mode this always throws, so callers must expect an exception rather
		// than a null.
		if (curator == null)
			throw new Exception("Zookeeper is not initialized, can not return a curator instance");
		return curator;
	}
	
	private CuratorFramework createCuratorFramework(PlatformSettings.ClusteredModeSettings clusteredModeSettings) {
		// Create the retry policy and curator framework.
		LOGGER.info("Initializing CuratorFramework client.");
		final int  coordinatorMaxRetries = clusteredModeSettings.getCoordinatorMaxRetries();
		final int coordinatorRetryTimeout = clusteredModeSettings.getCoordinatorRetryTimeout();
		// Retries a failed operation up to the configured count, sleeping the timeout in
		// milliseconds between attempts.
		RetryPolicy retryPolicy = new RetryNTimes(coordinatorMaxRetries, coordinatorRetryTimeout);
		String coordinatorHosts = clusteredModeSettings.getCoordinatorHosts();
		int coordinatorSessionTimeout = clusteredModeSettings.getCoordinatorSessionTimeout();
		int coordinatorConnectionTimeout = clusteredModeSettings.getCoordinatorConnectionTimeout();
		CuratorFramework curatorFramework = CuratorFrameworkFactory.newClient(coordinatorHosts,
																																					coordinatorSessionTimeout,
																																					coordinatorConnectionTimeout,
																																					retryPolicy);
		// Every connection state change, such as a suspended or lost session, is logged as a
		// warning.
		curatorFramework.getConnectionStateListenable().addListener((client, newState) -> LOGGER.warn("ZOOKEEPER STATE CHANGED TO : {}", newState));

		LOGGER.info("Connected to ZooKeeper hosts.");
		// Returned unstarted; the constructor starts it.
		return curatorFramework;
	}
	
}
