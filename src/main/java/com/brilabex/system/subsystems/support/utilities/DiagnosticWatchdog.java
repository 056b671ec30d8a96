/*
 * Runs a background thread that checks a marker file in the SupportRepository file repository on
 * each pass and, while that file exists, has the support subsystem dump all threads under a
 * per-platform file name. The loop keeps going while the keepRunning flag (cleared by
 * stopWatchdogThread) stays set and the subsystem reports the watchdog enabled. Both the enabled
 * state and the interval are read again from the subsystem on every pass. Static helpers create or
 * delete the marker through the repository, and a separate check looks for it directly on disk.
 */
package com.brilabex.system.subsystems.support.utilities;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.io.SafeFile;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.support.SupportSubsystem;
import com.brilabex.things.repository.FileRepositoryThing;

import org.slf4j.Logger;

public class DiagnosticWatchdog extends Thread
{
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(DiagnosticWatchdog.class);
	private static final String RUN_STACKTRACE_FILEPATH = "/runstacktrace";
	private static final String FILE_DATA = "Diagnostic Watchdog will collect and record diagnostic information as long as this file exists. "
		+ "Deleting this file will not disable Diagnostic Watchdog, but it will prevent it from collecting and recording additional diagnostic information "
		+ "until a file named runwatchdog is recreated in SupportRepository.";
	private static final String THREAD_NAME = "DiagnosticWatchdog-";
	private static final String TD_FILE_NAME_PREFIX = "watchdog_stacktrace_";

	/**
	 * Each constructor call takes and increments this counter, so instances are named
	 * DiagnosticWatchdog-0, DiagnosticWatchdog-1 and so on.
	 */
	private static int THREAD_NUM = 0;
	/**
	 * Filled lazily by getStacktraceFileName and then reused by every instance.
	 */
	private static String STACKTRACE_FILE_NAME;

	private FileRepositoryThing fileRepo;
	private boolean keepRunning = true;

	public DiagnosticWatchdog()
	{
		super(THREAD_NAME + THREAD_NUM++);
		// Looked up once here; run uses this instance for every marker check.
		this.fileRepo = (FileRepositoryThing) ThingManager.getInstance().getEntityDirect("SupportRepository");
	}

	@Override
	public void run()
	{

		try
		{
			logger.warn("Diagnostic Watchdog starting at interval {}/second. Files can be found in {}.", getWatchdogInterval(),
				"SupportRepository");
			logger.warn("Disable Watchdog in SupportSubsystem configurations to end Watchdog process.");
			logger.warn("For Collect stack traces, create {} file in {} if not exist.", RUN_STACKTRACE_FILEPATH, "SupportRepository");
			logger.warn("For Stop collecting stack traces, delete {} file in {} if exists.", RUN_STACKTRACE_FILEPATH,
				"SupportRepository");
			// Both conditions are tested before each pass, so disabling the setting ends the
			// thread after its current sleep.
			while (keepRunning && isWatchdogEnabled())
			{
				if (fileRepo.fileExists(RUN_STACKTRACE_FILEPATH))
				{
					String stackDumpMessage = dumpAllThreads();
					logger.info("Watchdog interval processed: {}", stackDumpMessage);
				}

				// Checked again after the dump, so a stop requested during a slow dump returns
				// without sleeping another interval.
				if (!keepRunning)
				{
					return;
				}

				try
				{
					// The interval is in seconds; 30 gives a 30000 ms sleep. An interrupt only
					// cuts the sleep short and the loop continues, so interrupting never stops
					// this thread.
					Thread.sleep(getWatchdogInterval() * 1000L);
				} // Restart if Thread.sleep() is interrupted
				catch (InterruptedException e)
				{
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Terminating Watchdog thread on platform with platform id {} due to error."
					, PlatformSettings.getInstance().getPlatformId(), e);
		}
		finally
		{
			// Runs on every exit path, so isKeepRunning reports false once run has ended, whether
			// it stopped normally or through an exception.
			keepRunning = false;
		}
	}

	public void stopWatchdogThread()
	{
		keepRunning = false;
	}

	public boolean isKeepRunning()
	{
		return keepRunning;
	}

	private static boolean isWatchdogEnabled()
	{
		return SupportSubsystem.getSubsystemInstance().isWatchdogEnabled();
	}

	private static int getWatchdogInterval()
	{
		return SupportSubsystem.getSubsystemInstance().getWatchdogInterval();
	}

	private static String dumpAllThreads()
	{
		String fileName = getStacktraceFileName();
		return SupportSubsystem.getSubsystemInstance().dumpAllThreads(fileName);
	}

	private static String getStacktraceFileName()
	{
		if (STACKTRACE_FILE_NAME == null)
		{
			// A platform id of P1 gives watchdog_stacktrace_P1.
			STACKTRACE_FILE_NAME =  TD_FILE_NAME_PREFIX + PlatformSettings.getInstance().getPlatformId();
		}
		return STACKTRACE_FILE_NAME;
	}

	/**
	 * Service to allow Thread Dump (TD) to run diagnostic watchdog in background
	 *
	 * @return true if the file has been created
	 */
	public static Boolean createRunStackTraceFile()
	{
		try
		{
			FileRepositoryThing fileRepo = (FileRepositoryThing) ThingManager.getInstance().getEntityDirect("SupportRepository");
			// Any exception from the lookup or the creation is logged and reported as FALSE.
			fileRepo.CreateTextFile(RUN_STACKTRACE_FILEPATH, FILE_DATA, true);
		}
		catch (Exception e)
		{
			logger.error("Could not create Watchdog \"{}\" file in {}", RUN_STACKTRACE_FILEPATH, "SupportRepository", e);

			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * Service to stop Thread Dump (TD)
	 *
	 * @return true if file exists and delete or if file does not exist
	 */
	public static Boolean removeRunStackTraceFile()
	{
		FileRepositoryThing fileRepo = (FileRepositoryThing) ThingManager.getInstance().getEntityDirect("SupportRepository");
		// No repository means nothing can be deleted; FALSE is returned without logging.
		if (fileRepo == null)
		{
			return Boolean.FALSE;
		}

		try
		{
			if (fileRepo.fileExists(RUN_STACKTRACE_FILEPATH))
			{
				boolean result = fileRepo.DeleteFile(RUN_STACKTRACE_FILEPATH);
				// One retry when the first delete reports false; the retry's result is returned as
				// is.
				if (result == false)
				{
					result = fileRepo.DeleteFile(RUN_STACKTRACE_FILEPATH);
				}

				return result;
			}
		}
		catch(Exception ex)
		{
			// After an exception the outcome depends on whether the file remains: present gives
			// FALSE with a log, absent falls through to TRUE, and a failing check gives FALSE.
			try
			{
				if (fileRepo.fileExists(RUN_STACKTRACE_FILEPATH))
				{
					logger.error("Could not delete Watchdog \"{}\" file in {} .", RUN_STACKTRACE_FILEPATH, "SupportRepository", ex);

					return Boolean.FALSE;
				}
			}
			catch (Exception ex2)
			{
				return Boolean.FALSE;
			}
		}

		// Reached when the file was absent from the start or is gone despite an exception.
		return Boolean.TRUE;
	}


	/**
	 * Gets the file path on the file system
	 *
	 * @return path in the file system
	 */
	private static String getRunStackTraceFilePath()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(ApplicationContext.getInstance().getRepositoryDirectory());
		builder.append("/");
		builder.append("SupportRepository");
		// RUN_STACKTRACE_FILEPATH already starts with a slash, giving <repository
		// directory>/SupportRepository/runstacktrace.
		builder.append(RUN_STACKTRACE_FILEPATH);
		return builder.toString();
	}

	/**
	 * Check the file existence
	 *
	 * @return true if file exists
	 */
	public static boolean runStackTraceFileExists() {
		try {
			// Checks the file system directly instead of the repository object; any failure is
			// logged and treated as the file being absent.
			String filepath = getRunStackTraceFilePath();
			SafeFile safeFile = new SafeFile(filepath);
			return safeFile.exists();
		}
		catch (Exception e)
		{
			logger.error("Failed to check {} file availability.", RUN_STACKTRACE_FILEPATH, e);
			return false;
		}
	}
}
