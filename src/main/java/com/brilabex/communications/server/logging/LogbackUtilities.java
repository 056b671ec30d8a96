/*
 * Configures Logback for a given LoggerContext in one of two ways. The first loads an external
 * logback.xml from a directory. The second builds rolling file appenders in code, where the active
 * file is <root>/<name>.log and archives go under <root>/archives, rolling daily or when the file
 * passes the size limit. A level filter can be built and passed in so that an appender writes just
 * one level. The path helpers share one directory layout. The appender is returned unstarted, so
 * the caller starts it and attaches it to a logger.
 */
package com.brilabex.communications.server.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import com.brilabex.common.utils.PathUtilities;
import com.brilabex.logging.BrilaBexPatternLayoutEncoder;

import java.io.File;

public final class LogbackUtilities
{	
	//
	// Constants
	//
	class Constants
	{
		/**
		 * Package-visible, unlike the other constants, so other classes in this package can read
		 * it.
		 */
		static final String LOGGER_DELIM = ".";
		
		private static final String LOG_EXTENSION = ".log";
		private static final String LOG_ARCHIVE_DIR = "archives";
		private static final String LOGBACK_CONFIG_FILE = "logback.xml";

		/**
		 * Parsed by FileSize.valueOf when each appender is built, so it must keep a form that
		 * Logback accepts.
		 */
		private static final String MAX_FILE_SIZE = "100MB";
		/**
		 * %d is replaced by the rolling date and %i by an index that grows when one period fills
		 * more than the size limit. For name "server" the archives are
		 * archives/server.<date>.0.log, then server.<date>.1.log.
		 */
		private static final String ROLLING_PATTERN = ".%d.%i";
	}
	
	//
	// Constructors
	// - Private constructor, static utility class
	//
	private LogbackUtilities()
	{				
	}
				
	/**
	 * Returns true only when the file exists and Joran configures it without a JoranException. A
	 * missing file leaves the context untouched and returns false.
	 */
	public static boolean checkExternalConfiguration(String logbackConfigDirectory, LoggerContext loggerContext)
	{
		boolean externalLoggingLoaded = false;
		
		File loggingConfigFile = new File(logbackConfigDirectory, Constants.LOGBACK_CONFIG_FILE);
		if(loggingConfigFile.exists())
		{			
			try
			{	
				JoranConfigurator configurator = new JoranConfigurator();
				configurator.setContext(loggerContext);					
				configurator.doConfigure(loggingConfigFile.getAbsoluteFile());
				
				externalLoggingLoaded = true;
			}
			catch (JoranException e)
			{
				// Ignored, errors are reported by the status printer below
			}
			
			// Print logging status in case there are any errors
			StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext);
			
			// Inform user of the config file location
			System.out.printf("External logging configuration found [file: %s], loading Logback configuration...\n", loggingConfigFile.getAbsoluteFile());
		}
		
		return externalLoggingLoaded;
	}	
	
	public static RollingFileAppender<ILoggingEvent> createRollingFileAppender(LoggerContext loggerContext, String layoutPattern, String rootLoggingDirectory, String name, int maxHistory)
		throws Exception
	{
		return createRollingFileAppender(loggerContext, null, layoutPattern, rootLoggingDirectory, name, maxHistory);
	}
	
	/**
	 * The filter may be null, in which case every event reaching the appender is written.
	 */
	public static RollingFileAppender<ILoggingEvent> createRollingFileAppender(LoggerContext loggerContext, LevelFilter filter, String layoutPattern, String rootLoggingDirectory, String name, int maxHistory)
		throws Exception
	{
		// Define the pattern layout used by the appender
		PatternLayoutEncoder appenderLayout = new BrilaBexPatternLayoutEncoder();
		appenderLayout.setContext(loggerContext);
		appenderLayout.setPattern(layoutPattern);
		// The encoder is started before it is attached, so the appender gets one that is ready to
		// encode.
		appenderLayout.start();		
		
		// Create the rolling file appender
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
		
		// Define the log file and archive log file paths
		// - Logback will create the directories automatically
		String logFile = LogbackUtilities.getLogFilePath(rootLoggingDirectory, name);
		appender.setContext(loggerContext);
		appender.setName(name);
		appender.setFile(logFile);
		appender.setAppend(true);
		appender.setEncoder(appenderLayout);
		
		//Add a filter if present
		if (filter != null) 
		{
			appender.addFilter(filter);
		}		
		
		// Generate and add the rolling policy
		// -- Archive old log file daily or if it gets larger than 100 MB
		SizeAndTimeBasedFNATP<ILoggingEvent> sizeBasedPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
		sizeBasedPolicy.setMaxFileSize(FileSize.valueOf(Constants.MAX_FILE_SIZE));

		// The size trigger is not started here; it is handed to the time-based policy, which
		// drives it.
		TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<ILoggingEvent>();
		policy.setContext(loggerContext);
		policy.setFileNamePattern(LogbackUtilities.getArchiveFileNamePattern(rootLoggingDirectory, name));
		// The number of rolling periods whose archives are kept; older archives are removed by
		// Logback.
		policy.setMaxHistory(maxHistory);
		policy.setTimeBasedFileNamingAndTriggeringPolicy(sizeBasedPolicy);
		// Links the policy to its appender before start(), so the policy knows which active file
		// it rolls.
		policy.setParent(appender);
		policy.start();

		// Add the rolling policy to the appender
		appender.setRollingPolicy(policy);
		
		return appender;
	}
	
	/**
	 * Accepts events of exactly this level and denies every other level. A WARN filter, for
	 * example, also drops ERROR events.
	 */
	public static LevelFilter createLevelFilter(Level level)
	{
		LevelFilter filter = new LevelFilter();
		filter.setLevel(level);
		filter.setOnMatch(FilterReply.ACCEPT);
		filter.setOnMismatch(FilterReply.DENY);
		filter.start();
		
		return filter;
	}
			
	/**
	 * Root "/var/logs" with name "server" gives "/var/logs/server.log", which is then passed
	 * through PathUtilities.scrub.
	 */
	public static String getLogFilePath(String rootLoggingDirectory, String name)
		throws Exception
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(rootLoggingDirectory);
		buffer.append(File.separator);
		buffer.append(name);
		buffer.append(Constants.LOG_EXTENSION);
		
		return PathUtilities.scrub(buffer.toString());		
	}	
	
	/**
	 * Unlike the two other path builders, this result is not passed through PathUtilities.scrub.
	 */
	public static String getArchiveDirectory(String rootLoggingDirectory)
		throws Exception
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(rootLoggingDirectory);
		buffer.append(File.separator);
		buffer.append(Constants.LOG_ARCHIVE_DIR);
		
		return buffer.toString();
	}
	
	/**
	 * Root "/var/logs" with name "server" gives "/var/logs/archives/server.%d.%i.log" before
	 * scrubbing.
	 */
	private static String getArchiveFileNamePattern(String rootLoggingDirectory, String name)
		throws Exception
	{
		StringBuilder buffer = new StringBuilder(getArchiveDirectory(rootLoggingDirectory));
		buffer.append(File.separator);
		buffer.append(name);
		buffer.append(Constants.ROLLING_PATTERN);
		buffer.append(Constants.LOG_EXTENSION);
		
		return PathUtilities.scrub(buffer.toString());
	}	
}
