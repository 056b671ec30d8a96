package com.brilabex.system.ha;

/**
 * Used for Objects which need to be notified of changes in the state of Leadership.
 */
public interface IHALeadershipCoordinatorListener {
	/**
	 * Fired when Leadership is acquired.
	 */
	public void leadershipAcquired();

	/**
	 * Fired when Leadership is lost.
	 */
	public void leadershipLost();

	/**
	 * Fired when Leadership is suspended.
	 */
	public void leadershipSuspended();

	/**
	 * Fired when Leadership is resumed.
	 */
	public void leadershipResumed();
}
