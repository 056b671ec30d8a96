package com.brilabex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.Loader;
import ch.qos.logback.core.util.StatusPrinter;

import com.brilabex.common.utils.PathUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Static helpers that load logback configuration and build appender parts. The private constructor
 * keeps it from being instantiated.
 */
public final class LogbackUtilities {

    /**
     * Class containing constants related to the configuration of logback
     */
    class Constants {

        /**
         * Name of the ROOT logger
         */
        private static final String ROOT_LOGGER = "ROOT"; // logback's root logger
        /**
         * Configuration file used by logback
         */
        private static final String LOGBACK_CONFIG_FILE = "logback.xml";
        /**
         * Internal configuration file used by logback when no external one exists
         */
        private static final String INTERNAL_LOGBACK_CONFIG_FILE = "internal-logback.xml";
        /**
         * Extension for log files
         */
        private static final String LOG_EXTENSION = ".log";
        /**
         * Directory for all archive files is <logging directory>/archives
         */
        private static final String LOG_ARCHIVE_DIR = "archives";
        /**
         * Date pattern used by logback to name older (archive) files
         */
        private static final String ROLLING_PATTERN = ".%d{yyyy-MM-dd}.%i";
    }

    private LogbackUtilities() {
    }

    /**
     * Returns the external logback configuration file used to initialize logging.
     *
     * @param logbackConfigDirectory Directory containing configuration file
     * @return external logback configuration file used to initialize logging
     */
    public static File getExternalLogbackFile(String logbackConfigDirectory) {
        // The file is only resolved, not checked for existence. Example: directory "/opt/conf"
        // gives "/opt/conf/logback.xml".
        return new File(logbackConfigDirectory, Constants.LOGBACK_CONFIG_FILE);
    }

    /**
     * Reloads the specified logger context using logback configuration. Prints out configuration loaded and any problems
     * encountered.
     *
     * @param loggerContext the logger context to reload.
     */
    public static void loadLogbackConfiguration(LoggerContext loggerContext) {
        // Declared outside the try so the error banner can name the source that failed to parse.
        String configSource = "INTERNAL";
        try {
            // Reset the configuration.
            loggerContext.reset();

            // Setup the configuration.
            JoranConfigurator configurator = new JoranConfigurator();
            // The configurator must be bound to the context that was just reset, or doConfigure
            // would populate some other context.
            configurator.setContext(loggerContext);

            // First try to load the external logback config file, if it does not exist, try to load the
            // internal logback config file
            String logbackConfigDirectory = PlatformSettings.getInstance().getConfigurationLocation();
            File externalLogbackFile = getExternalLogbackFile(logbackConfigDirectory);

            // An external logback.xml always takes precedence. The bundled internal-logback.xml is
            // read only when no external file exists.
            if (externalLogbackFile.exists()) {
                configSource = "EXTERNAL";
                configurator.doConfigure(externalLogbackFile.getAbsoluteFile());
            } else {
                // The bundled resource is looked up through the class loader of the context's
                // class.
                ClassLoader myClassLoader = Loader.getClassLoaderOfObject(loggerContext);
                URL defaultLogbackConfigUrl = Loader.getResource(Constants.INTERNAL_LOGBACK_CONFIG_FILE, myClassLoader);
                configurator.doConfigure(defaultLogbackConfigUrl);
            }

            System.out.println("*****************************************************************************************");
            System.out.println("*                       " + configSource + " LOGBACK CONFIGURATION LOADED                           *");

            // Print out all the configured loggers, for instrumenting logging.
            System.out.println();
            System.out.println("\tcurrent loggers that are defined:\n");

            List<Logger> loggers = loggerContext.getLoggerList();
            for (Logger l : loggers) {
                String loggerName = l.getName();
                // Lists only loggers with an explicit level. Loggers that inherit their level
                // return null from getLevel() and are skipped, as is ROOT.
                if (!loggerName.equals(Constants.ROOT_LOGGER) && l.getLevel() != null) {
                    System.out.println("\tlogger[ name: " + l.getName() + ", level: " + l.getLevel().toString() + "]");
                }
            }

            System.out.println();
            System.out.println("*****************************************************************************************");
        } catch (JoranException je) {
            System.out.println("*****************************************************************************************");
            System.out.println("*                   ERROR LOADING " + configSource + " LOGBACK CONFIGURATION!!!                     *");
            System.out.println("*****************************************************************************************");
        }
        // Runs after both success and failure, so logback's own status warnings and errors still
        // reach stdout.
        StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext);
    }

    /**
     * Initializes the passed in rolling log file appender with a {@link SizeAndTimeBasedRollingPolicy} rollover policy.
     * If the appender already has such a policy, its max history, max file size and total size cap are updated;
     * otherwise a new policy is created and assigned to the appender.
     *
     * @param appender             The rolling file appender to update. If null, no changes are made.
     * @param loggerContext        The context to use if no rolling policy was defined on the appender.
     * @param rootLoggingDirectory location where new log files will be created.
     * @param logName              the name of the log file.
     * @param maxFileSize          the maximum size allowed for any given log file.
     * @param maxFileHistory       the maximum number of archive periods to keep.
     * @param totalSizeCap         the maximum space allocated for log file storage. This is used to roll off (delete)
     *                             excess log files
     */
    public static void initializeRollingPolicy(RollingFileAppender<ILoggingEvent> appender, LoggerContext loggerContext,
                                               String rootLoggingDirectory, String logName, String maxFileSize,
                                               Integer maxFileHistory, String totalSizeCap) throws Exception {
        // If we were passed in a null appender there is nothing to do
        if (appender == null) {
            return;
        }

        boolean wasAppenderStarted;
        boolean wasTimeBasedPolicyStarted;
        // Only a SizeAndTimeBasedRollingPolicy is updated in place. Any other policy type, or no
        // policy, is replaced by a new one.
        RollingPolicy existingPolicy = appender.getRollingPolicy();
        if (existingPolicy instanceof SizeAndTimeBasedRollingPolicy) {
            // Update the existing size and time based policy with the new values.
            SizeAndTimeBasedRollingPolicy<ILoggingEvent> sizeAndTimeBasedPolicy =
                    (SizeAndTimeBasedRollingPolicy) existingPolicy;

            // Cache the started state before making any updates, then stop the policy followed by its parent
            // in order to apply the new values.
            wasAppenderStarted = appender.isStarted();
            // Started states are captured before stopping, so the restart brings back only what
            // was running before. A stopped component stays stopped.
            wasTimeBasedPolicyStarted = sizeAndTimeBasedPolicy.isStarted();

            // Stop the policy and the appender
            sizeAndTimeBasedPolicy.stop();
            // The policy reads these limits when it starts, so both are stopped here and the new
            // values take effect on restart.
            appender.stop();

            // Apply the new max history, max size and total size values
            sizeAndTimeBasedPolicy.setMaxHistory(maxFileHistory);
            // FileSize.valueOf parses strings such as "10MB" or "1GB". A string it cannot parse
            // throws here, after both components were stopped. maxFileHistory is unboxed to int
            // above, so it must not be null.
            sizeAndTimeBasedPolicy.setMaxFileSize(FileSize.valueOf(maxFileSize));
            sizeAndTimeBasedPolicy.setTotalSizeCap(FileSize.valueOf(totalSizeCap));

            // Restart the policy and the appender
            if (wasTimeBasedPolicyStarted) {
                sizeAndTimeBasedPolicy.start();
            }
            if (wasAppenderStarted) {
                appender.start();
            }
        } else {
            // There is no existing size and time based rolling policy, so create a new one with the given limits.
            SizeAndTimeBasedRollingPolicy<ILoggingEvent> policy = new SizeAndTimeBasedRollingPolicy();
            // Context and parent are set before start(), which is when the policy reads its
            // settings.
            policy.setContext(loggerContext);
            policy.setFileNamePattern(getArchiveFileNamePattern(rootLoggingDirectory, logName));
            policy.setMaxHistory(maxFileHistory);
            policy.setMaxFileSize(FileSize.valueOf(maxFileSize));
            policy.setTotalSizeCap(FileSize.valueOf(totalSizeCap));
            policy.setParent(appender);
            policy.start();
            // The policy is attached only after it has been started.
            appender.setRollingPolicy(policy);
        }
    }

    /**
     * Creates a level only filter for the specified level.
     *
     * @param level the level to filter
     *
     * @return the new Level filter
     */
    public static LevelFilter createLevelFilter(Level level) {
        // Matches one exact level: that level is accepted and every other level, higher or lower,
        // is denied. Example: a WARN filter also drops ERROR events.
        LevelFilter filter = new LevelFilter();
        filter.setLevel(level);
        filter.setOnMatch(FilterReply.ACCEPT);
        filter.setOnMismatch(FilterReply.DENY);
        // An unstarted LevelFilter answers NEUTRAL for every event, so it is started before being
        // returned.
        filter.start();
        return filter;
    }

    /**
     * Builds "<dir><separator><name>.log" and passes it through PathUtilities.scrub. Example:
     * "/logs" and "ApplicationLog" give "/logs/ApplicationLog.log" before scrubbing.
     */
    public static String getLogFilePath(String rootLoggingDirectory, String name) throws Exception {
        StringBuilder buffer = new StringBuilder();
        buffer.append(rootLoggingDirectory);
        buffer.append(java.io.File.separator);
        buffer.append(name);
        buffer.append(Constants.LOG_EXTENSION);

        return PathUtilities.scrub(buffer.toString());
    }

    /**
     * Example: "/logs" gives "/logs/archives" with the platform separator.
     */
    public static String getArchiveDirectory(String rootLoggingDirectory) throws Exception {
        StringBuilder buffer = new StringBuilder();
        buffer.append(rootLoggingDirectory);
        buffer.append(java.io.File.separator);
        buffer.append(Constants.LOG_ARCHIVE_DIR);

        return buffer.toString();
    }

    /**
     * Example: "/logs" and "ErrorLog" give "/logs/archives/ErrorLog.%d{yyyy-MM-dd}.%i.log". %d
     * becomes the day and %i the size-roll index within that day, starting at 0.
     */
    private static String getArchiveFileNamePattern(String rootLoggingDirectory, String name) throws Exception {
        StringBuilder buffer = new StringBuilder(getArchiveDirectory(rootLoggingDirectory));
        buffer.append(java.io.File.separator);
        buffer.append(name);
        buffer.append(Constants.ROLLING_PATTERN);
        buffer.append(Constants.LOG_EXTENSION);

        return PathUtilities.scrub(buffer.toString());
    }
}
