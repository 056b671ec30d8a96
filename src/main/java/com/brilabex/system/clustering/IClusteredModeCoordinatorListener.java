package com.brilabex.system.clustering;

/**
 * Provides the capability for BrilaBex Platform-hosted componentry to
 * register themselves for notifications regarding Coordinator State.
 */

public interface IClusteredModeCoordinatorListener {

	/**
	 * Invoked when the Singleton Server Role is acquired.
	 */
	public void singletonRoleAcquired();

	/**
	 * Invoked when the Singleton Server Role is lost (relinquishing participation)
	 */
	public void singletonRoleLost();
	
	/**
	 * Invoked when the Singleton Server Role is suspended.
	 */
	public void singletonRoleSuspended();

	/**
	 * Invoked when the Singleton Server Role is resumed.
	 */
	public void singletonRoleResumed();
}
