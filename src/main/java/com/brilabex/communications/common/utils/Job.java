package com.brilabex.communications.common.utils;

import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.common.ObjectToString;

/**
 * A job with a unique identifier that expires when it has not been touched
 * within its timeout.
 */
public class Job extends TimedLock {

	private String id;
	private long lastTouch;
	private int timeout;

	/**
	 * Initializes a new instance of the <code>Job</code> class.
	 * 
	 * @param timeout
	 *            The timeout value for this job.
	 */
	public Job(int timeout) {
		this(UniqueID.generateGUID(), timeout);
	}

	/**
	 * Initializes a new instance of the <code>Job</code> class with a specified
	 * ID.
	 * 
	 * @param id
	 *            A <code>String</code> value that uniquely identifies this job.
	 * @param timeout
	 *            The timeout value for this job.
	 */
	public Job(String id, int timeout) {
		this.id = id;
		this.timeout = timeout;
		// Starts the clock, so a new job expires timeout milliseconds after creation unless
		// touched again.
		touch();
	}

	/**
	 * Returns this job's unique identifier.
	 * 
	 * @return This job's unique identifier.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Returns the last time this job was touched.
	 * 
	 * @return The last time this job was touched.
	 */
	public long getLastTouch() {
		return this.lastTouch;
	}

	/**
	 * Returns the timeout length of this job in milliseconds.
	 * 
	 * @return The timeout length of this job in milliseconds.
	 */
	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * Sets the time out length for this job.
	 * 
	 * @param timeout
	 *            The timeout value for this job.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Resets the last time this job was touched to the current machine time.
	 */
	public void touch() {
		// Each call pushes the expiry out to a full timeout from now.
		this.lastTouch = System.currentTimeMillis();
	}

	/**
	 * Returns a value indicating whether or not this job instance is expired.
	 * 
	 * @return <code>true</code> if this job is expired; <code>false</code>
	 *         otherwise.
	 */
	public boolean isExpired() {
		// Strict comparison: with lastTouch 1000 and timeout 500, the job is still live at 1500
		// and expired from 1501. Both values are in milliseconds.
		return (this.lastTouch + this.timeout) < System.currentTimeMillis();
	}

	@Override
	public String toString() {
		ObjectToString buf = new ObjectToString("Job");

		buf.append("id", this.id);
		buf.append("lastTouch", this.lastTouch);
		buf.append("timeout", this.timeout);
		buf.append(super.toString());

		return buf.toString();
	}
}
