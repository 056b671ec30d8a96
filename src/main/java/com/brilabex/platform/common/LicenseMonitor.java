package com.brilabex.platform.common;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.ISystemInformationModelProvider;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Monitors the Platform's License info to ensure current validity.
 */
public class LicenseMonitor {
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(LicenseMonitor.class);

	/**
	 * Loading this class triggers LicenseInfo loading, so a bad license shuts down the platform at
	 * this point.
	 */
	private static final LicenseMonitor singleton = new LicenseMonitor(LicenseInfo.getInstance());

	public static final LicenseMonitor getInstance() {
		return singleton;
	}

	/**
	 * This field is read and written only inside synchronized (this) in start and stop. The public
	 * isAlive call is unsynchronized and may see a stale value.
	 */
	private boolean alive = false;

	/**
	 * The license info to monitor.
	 */
	private final LicenseInfo licenseInfo;

	/**
	 * The timestamp (in milliseconds) indicating the intial installation time of the system.
	 */
	private long systemInstallationDate = Long.MIN_VALUE;

	/**
	 * The thread periodically checking the license expiry, if the license requires active monitoring.
	 */
	private Thread thread = null;

	/**
	 * Creates a new license monitor monitoring the specified license info.
	 * <p>
	 * Note: Private to ensure only singleton access to this class.
	 * 
	 * @param licenseInfo
	 *            the license info for which to monitor days remaining / lifespan validity.
	 * @throws IllegalArgumentException
	 *             if the specified license is <code>null</code>.
	 */
	private LicenseMonitor(final LicenseInfo licenseInfo) {
		super();

		if (null == licenseInfo) {
			throw new IllegalArgumentException("Parameter [licenseInfo] can not be null.");
		}

		this.licenseInfo = licenseInfo;
	}

	/**
	 * Indicates whether the current license type manages active monitoring thread.
	 * <p>
	 * Note: This is only used to determine whether a thread should or should not be created. This is NOT a validity check.
	 * 
	 * @return true if the current license requires an active thread to be monitored; false otherwise.
	 */
	private final boolean doesLicenseRequireActiveMonitoring() {
		// The flag starts false and is OR-ed, so other license kinds can be added as extra
		// conditions.
		boolean requiresActiveMonitoring = false;

		requiresActiveMonitoring |= this.licenseInfo.isEvaluation();

		return requiresActiveMonitoring;
	}

	/**
	 * Indicates whether this monitor has been started (and not yet stopped).
	 * 
	 * @return true if the monitor is currently alive; false otherwise.
	 */
	public final boolean isAlive() {
		return this.alive;
	}

	/**
	 * Starts this monitor.
	 * 
	 * @throws Exception
	 *             if the system installation date (persisted upon system's initial startup) can not be found.
	 */
	public final void start() throws Exception {
		synchronized (this) {
			// Repeated start calls are no-ops while alive, so at most one monitor thread exists.
			if (this.isAlive()) {
				return;
			}
			if (logger.isInfoEnabled())
				logger.info("Starting [" + LicenseMonitorThread.buildThreadName() + "].");
			// Non-evaluation licenses are marked alive without a thread, so stop must handle a
			// null thread.
			if (this.doesLicenseRequireActiveMonitoring()) {
				// The installation date is read from persistence before the thread starts. If it
				// cannot be found, start throws and alive stays false.
				this.thread = new LicenseMonitorThread(this.licenseInfo, this.getSystemInstallationDate());
				this.thread.start();
			}
			this.alive = true;
		}
	}

	/**
	 * Stops this monitor.
	 */
	public final void stop() {
		synchronized (this) {
			if (!this.isAlive()) {
				return;
			}
			if (logger.isWarnEnabled())
				logger.warn("Stopping [" + LicenseMonitorThread.buildThreadName() + "].");
			if (null != this.thread) {
				// Interrupting ends the run loop, either at its check or through the interrupted
				// sleep.
				this.thread.interrupt();
			}
			this.thread = null;
			this.alive = false;
		}
	}

	/**
	 * Returns the system installation date (i.e. the date during which the system was first installed and started).
	 * 
	 * @return the timestamp (in milliseconds) indicating the system installation time.
	 * @throws Exception
	 *             if the system installation date (persisted upon system's initial startup) can not be found.
	 */
	public final long getSystemInstallationDate() throws Exception {
		// The value is loaded lazily and cached. Concurrent first calls may each hit persistence,
		// which is harmless since the value is the same.
		if (Long.MIN_VALUE == this.systemInstallationDate) {
			this.systemInstallationDate = this.loadSystemInstallationDate();
		}
		return this.systemInstallationDate;
	}

	/**
	 * Loads the system installation date from persistence.
	 * 
	 * @return the system installation date (i.e. the date during which the system was first installed and started).
	 * @throws Exception
	 *             if the system installation date (persisted upon system's initial startup) can not be found.
	 */
	private final long loadSystemInstallationDate() throws Exception {
		try {
			// The finally block ends the transaction on every path, including the missing-date
			// exception.
			TransactionFactory.beginTransactionRequired();

			final IModelProviderFactory modelProviderFactory = PlatformSubsystem.getModelProvider();
			final ISystemInformationModelProvider systemInformationModelProvider = modelProviderFactory
					.getSystemInformationModelProvider();

			final ValueCollection vcSystemInformation = systemInformationModelProvider.getSystemInformation();
			final DatetimePrimitive datetime = (DatetimePrimitive) vcSystemInformation.getPrimitive("initialStartupDate");
			if (null == datetime) {
				throw new IllegalStateException("Feature Not Supported / System Installation Information not found.");
			}
			// Persisted as a datetime primitive and converted to epoch milliseconds, the unit
			// LicenseInfo expects.
			return datetime.getValue().getMillis();
		} finally {
			TransactionFactory.endTransactionRequired();
		}
	}

	/**
	 * Encapsulates the daemon thread which periodically calculates the expiration of a license and takes necessary action upon expiry.
	 */
	private static final class LicenseMonitorThread extends Thread {
		/**
		 * Builds the name of the license monitor thread.
		 * 
		 * @return the unique thread name for this class.
		 */
		public static final String buildThreadName() {
			return LicenseMonitor.class.getSimpleName();
		}

		/**
		 * The license info to monitor.
		 */
		private final LicenseInfo licenseInfo;

		/**
		 * The timestamp (in milliseconds) indicating the intial installation time of the system.
		 */
		private long systemInstallationDate = Long.MIN_VALUE;

		/**
		 * Creates a new license monitor thread monitoring the specified license.
		 * 
		 * @param licenseInfo
		 *            the license to monitor.
		 * @throws IllegalArgumentException
		 *             if the specified license is <code>null</code>.
		 */
		LicenseMonitorThread(final LicenseInfo licenseInfo, final long systemInstallationDate) {
			super(buildThreadName());

			// As a daemon thread, the monitor never keeps the JVM alive on its own.
			this.setDaemon(true);

			if (null == licenseInfo) {
				throw new IllegalArgumentException("Parameter [licenseInfo] can not be null.");
			}
			this.licenseInfo = licenseInfo;
			// The date is captured once. Later changes to the monitor's cached value do not reach
			// an already running thread.
			this.systemInstallationDate = systemInstallationDate;
		}

		/**
		 * Periodically checks the license validity and shuts down the Platform once the license has expired.
		 */
		@Override
		public final void run() {
			// The loop exits only when this thread's interrupt flag is set, either by stop or by
			// the expiry and sleep paths below.
			while (false == this.isInterrupted()) {
				long sleepDurationInMillis;
				try {
					if (!this.licenseInfo.isLicenseValid(this.systemInstallationDate)) {
						// The thread interrupts itself first so the loop ends after shutdown is
						// requested, and shutdown is triggered only once.
						this.interrupt();

						/* Shut down the Platform. */
						if (logger.isErrorEnabled()) {
							logger.error("=================================================================");
							logger.error("Brilabex Platform License has expired. Shutting down Platform!!!");
							logger.error("=================================================================");
						}
						BrilaBexServer.getInstance().shutDownPlatform(1);
					}

					/*
					 * Sleep for 1 sec before trying to check again.
					 */
					sleepDurationInMillis = TimeUnit.SECONDS.toMillis(1);
				} catch (final Throwable error) {
					/* Retry again after 10 seconds. */
					sleepDurationInMillis = TimeUnit.SECONDS.toMillis(10);

					if (logger.isWarnEnabled())
						logger.warn("License Expiration check error (will retry in [" + TimeUnit.MILLISECONDS.toSeconds(sleepDurationInMillis)
								+ "] seconds): " + error.getMessage());
				}

				try {
					Thread.sleep(sleepDurationInMillis);
				} catch (final InterruptedException interrupted) {
					// Catching InterruptedException clears the flag, so it is set again here to
					// make the loop condition stop.
					this.interrupt();
				}
			}
		}
	}
}
