package com.brilabex.logging;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.google.common.base.Preconditions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.dsl.exceptions.DSLRequestProcessingException;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 *
 * LogUtilities
 * <p>
 * This class will handle anything related to Log library. Ie:
 * Retrieving the log file path for auditting,
 * initialize an appender to the log file
 * initialize the logging file
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class LogUtilities {

    // A single instance is created eagerly when the class loads, and getInstance always returns
    // it.
    private static final LogUtilities INSTANCE = new LogUtilities();

    private static final String ROOT_LOGGER = "ROOT";
    static final String BRILABEX_ROOT_LOGGER = "com.brilabex";

    private static final String ASYNC_APPENDER_PREFIX = "ASYNC_APPENDER_";

    public static final Integer MAX_FILE_HISTORY = 90;
    public static final Integer MAX_FILE_SIZE_IN_KB = 1_000_000; /* 1GB */
    public static final Integer MAX_TOTAL_SIZE_CAP_IN_GB = 10_000; /* 10TB */
    public static final Integer DEFAULT_TOTAL_SIZE_CAP_IN_GB = 10; /* 10GB */

    // MDC keys for structured logging
    private static final String MDC_USER_ID = "userID";
    private static final String MDC_PLATFORM_ID = "platformId";
    private static final String MDC_OBJ_INSTANCE = "objectInstance";
    private static final String MDC_CONFIG_OBJ = "configObject";
    private static final String MDC_JS_ROOT_EXCEPTION = "jsRootException";

    // set via the static enableStackTracing method
    private static boolean _stackTracingIsEnabled = false;
    // set via the static enableScriptStackTracing method
    private static boolean _scriptStackTracingIsEnabled = false;

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static LogUtilities getInstance() {
        return INSTANCE;
    }

    /***************************************************************************
     * Common logging operations
     **************************************************************************/

    /**
     * Helper method to log exception details
     *
     * @param instanceName
     * @param loggerClass
     * @param x
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x) {
        logInstanceExceptionDetails(instanceName, loggerClass, x, "", false);
    }

    /**
     * Helper method to log exception details
     *
     * @param instanceName
     * @param loggerClass
     * @param x
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x, String msg) {
        logInstanceExceptionDetails(instanceName, loggerClass, x, msg, false);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x, boolean dumpStack) {
        logInstanceExceptionDetails(instanceName, loggerClass, x, "", dumpStack);
    }

    /**
     * Log an exception with an message and its stack trace.
     *
     * @param instanceName - the name of the entity that raised the exception
     * @param loggerClass  - class whose application logger is used
     * @param x            - exception to log. Can be null in which case only the message will be logged
     * @param msg          - a message that explains the context of the error. Or to describe the data argument
     * @param dumpStack    - passed on to logExceptionDetails
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x, String msg, boolean dumpStack) {
        Logger logger = LogUtilities.getInstance().getApplicationLogger(loggerClass);
        logInstanceExceptionDetails(instanceName, logger, x, msg, dumpStack, (Object[]) null);
    }

    public static void logInstanceExceptionDetails(String instanceName, Logger logger, Throwable x, String msg, boolean dumpStack,
                                                   Object... params) {
        // MDC values are per thread. Removing the key in finally keeps the instance name off later
        // events on this thread even if logging throws. Any objectInstance value set earlier on
        // the thread is removed as well, not restored.
        try {
            MDC.put(MDC_OBJ_INSTANCE, instanceName);
            logExceptionDetails(logger, x, msg, dumpStack, params);
        } finally {
            MDC.remove(MDC_OBJ_INSTANCE);
        }
    }


    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceError(String instanceName, Logger logger, String msg) {
        logInstanceError(instanceName, logger, msg, (Object[]) null);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceError(String instanceName, Logger logger, String msg, Object... params) {
        logInstanceExceptionDetails(instanceName, logger, null, msg, false, params);
    }

    /**
     * Helper method to log exception details
     *
     * @param loggerClass
     * @param x
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logExceptionDetails(Class<?> loggerClass, Throwable x) {
        logExceptionDetails(loggerClass, x, "", false);
    }

    /**
     * Helper method to log exception details
     *
     * @param loggerClass
     * @param x
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logExceptionDetails(Class<?> loggerClass, Throwable x, String msg) {
        logExceptionDetails(loggerClass, x, msg, false);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logExceptionDetails(Class<?> loggerClass, Throwable x, boolean dumpStack) {
        logExceptionDetails(loggerClass, x, "", dumpStack);
    }

    /**
     * Log an exception with an message and its stack trace.
     *
     * @param loggerClass - class whose application logger is used
     * @param x           - exception to log. Can be null in which case only the message will be logged
     * @param msg         - a message that explains the context of the error. Or to describe the data argument
     * @param dumpStack   - passed on to logExceptionDetails
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logExceptionDetails(Class<?> loggerClass, Throwable x, String msg, boolean dumpStack) {
        Logger logger = LogUtilities.getInstance().getApplicationLogger(loggerClass);
        logExceptionDetails(logger, x, msg, dumpStack, (Object[]) null);
    }

    /**
     * Log an exception with an message and its stack trace.
     *
     * @param logger    - the logger to write to
     * @param x         - exception to log. Can be null in which case only the message will be logged
     * @param msg       - a message that explains the context of the error. Or to describe the data argument
     * @param dumpStack - not used; the stack is logged whenever an exception is given
     */
    public static void logExceptionDetails(Logger logger, Throwable x, String msg, boolean dumpStack,
                                           Object... params) {
        // With an exception and no message, the exception's own message becomes the log text. The
        // exception is passed last so that its stack trace is written.
        if (null != x) {
            if (StringUtils.isEmpty(msg)) {
                msg = x.getMessage();
            }

            if (null != params) {
                Object[] args = new Object[params.length + 1];
                System.arraycopy(params, 0, args, 0, params.length);
                args[params.length] = x;
                logger.error(msg, args);
            } else {
                logger.error(msg, x);
            }
        } else {
            // With no exception, only the message and any parameters are logged, at error level.
            logger.error(msg, params);
        }
    }

    /**
     * Log an exception with an message and its stack trace
     * and put the instance context in the log file as well.
     *
     * @param instanceName - the name of the entity that raised the exception
     * @param loggerClass  - class whose script logger is used
     * @param msg          - a message that explains the context of the error. Or to describe the data argument
     * @param x            - exception to log. Can be null in which case only the message will be logged
     */
    public static void logInstanceScriptExceptionDetails(String instanceName, Class<?> loggerClass, String msg, Throwable x) {
        try {
            Logger logger = LogUtilities.getInstance()
                    .getScriptLogger(loggerClass);
            // The instance key is set only for a non-null name. The JavaScript root stack is set
            // only for a DSLRequestProcessingException that has one. Both keys are removed in
            // finally whether or not they were set.
            if (null != instanceName) {
                MDC.put(MDC_OBJ_INSTANCE, instanceName);
            }
            if (null != x && x instanceof DSLRequestProcessingException && ((DSLRequestProcessingException) x).getRhinoExceptionStack() != null) {
                MDC.put(MDC_JS_ROOT_EXCEPTION, ((DSLRequestProcessingException) x).getRhinoExceptionStack());
            }
            logExceptionDetails(logger, x, msg, false, (Object[]) null);
        } finally {
            MDC.remove(MDC_JS_ROOT_EXCEPTION);
            MDC.remove(MDC_OBJ_INSTANCE);
        }
    }


    /**************************************************************************
     * Logging Level Operations
     *************************************************************************/

    /**
     * Warning level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceWarn(String instanceName, Logger logger, String msg) {
        logInstanceWarn(instanceName, logger, msg, (Object[]) null);
    }

    /**
     * Warning level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceWarn(String instanceName, Logger logger, String msg, Object... params) {
        try {
            MDC.put(MDC_OBJ_INSTANCE, instanceName);
            // A null params array selects the single-argument overload. Each level method below
            // follows the same pattern.
            if (null != params) {
                logger.warn(msg, params);
            } else {
                logger.warn(msg);
            }
        } finally {
            MDC.remove(MDC_OBJ_INSTANCE);
        }
    }


    /**
     * Info level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceInfo(String instanceName, Logger logger, String msg) {
        logInstanceInfo(instanceName, logger, msg, (Object[]) null);
    }

    /**
     * Info level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceInfo(String instanceName, Logger logger, String msg, Object... params) {
        try {
            MDC.put(MDC_OBJ_INSTANCE, instanceName);
            if (null != params) {
                logger.info(msg, params);
            } else {
                logger.info(msg);
            }
        }

        finally {
            MDC.remove(MDC_OBJ_INSTANCE);
        }
    }

    /**
     * Debug level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceDebug(String instanceName, Logger logger, String msg) {
        logInstanceDebug(instanceName, logger, msg, (Object[]) null);
    }


    /**
     * Debug level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceDebug(String instanceName, Logger logger, String msg, Object... params) {
        try {
            MDC.put(MDC_OBJ_INSTANCE, instanceName);
            if (null != params) {
                logger.debug(msg, params);
            } else {
                logger.debug(msg);
            }
        }

        finally {
            MDC.remove(MDC_OBJ_INSTANCE);
        }
    }

    /**
     * Trace level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceTrace(String instanceName, Logger logger, String msg) {
        logInstanceTrace(instanceName, logger, msg, (Object[]) null);
    }

    /**
     * Trace level logging
     *
     * @param logger
     * @param instanceName
     * @param msg
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void logInstanceTrace(String instanceName, Logger logger, String msg, Object... params) {
        try {
            MDC.put(MDC_OBJ_INSTANCE, instanceName);
            if (null != params) {
                logger.trace(msg, params);
            } else {
                logger.trace(msg);
            }
        }

        finally {
            MDC.remove(MDC_OBJ_INSTANCE);
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static void setLoggerLevel(String className, Level logLevel) {
        ch.qos.logback.classic.Logger logger = LogUtilities.getInstance().getApplicationLogger(className);
        logger.setLevel(logLevel);
    }

    /***************************************************************************
     * Definition for Application Logging
     **************************************************************************/

    /**
     * Create or retrieve a sub Logging for the main application root.
     * The class name is used as the name of the child logger.
     *
     * @param subLoggerClass class whose name is the child logger name
     * @return
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getApplicationLogger(Class<?> subLoggerClass) {
        return this.getApplicationLogger(subLoggerClass.getName());
    }

    /**
     * Create or retrieve a sub Logging for the main application root.
     *
     * @param subLoggerName child logger name
     * @return
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getApplicationLogger(String subLoggerName) {
        return this.getNamedLogger(LogType.ApplicationLog, subLoggerName);
    }

    /**
     * Create or retrieve a sub Logging for the main application root.<br>
     * The class name and the sub logger name together form the name of the child logger.
     *
     * @param baseClass     base class reference for namespace reference
     * @param subLoggerName child logger name
     * @return
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getApplicationLogger(Class<?> baseClass, String subLoggerName) {
        // For example, class com.a.B with sub logger name "x" gives the logger "com.a.B.x".
        String effectiveLoggerName = baseClass.getName() + "." + subLoggerName;

        return getApplicationLogger(effectiveLoggerName);
    }

    /***************************************************************************
     * Definition for Configuration Logging
     **************************************************************************/

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getConfigurationLogger(Class<?> subLoggerClass) {
        return this.getConfigurationLogger(subLoggerClass.getName());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getConfigurationLogger(String subLoggerName) {
        return getNamedLogger(LogType.ConfigurationLog, subLoggerName);
    }

    /***************************************************************************
     * Definition for Security Logging
     **************************************************************************/

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getSecurityLogger(Class<?> subLoggerClass) {
        return this.getSecurityLogger(subLoggerClass.getName());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getSecurityLogger(String subLoggerName) {
        return getNamedLogger(LogType.SecurityLog, subLoggerName);
    }


    /***************************************************************************
     * Definition for Communication Logging
     **************************************************************************/

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getCommunicationLogger(Class<?> subLoggerClass) {
        return this.getCommunicationLogger(subLoggerClass.getName());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getCommunicationLogger(String subLoggerName) {
        return getNamedLogger(LogType.CommunicationLog, subLoggerName);
    }

    /***************************************************************************
     * Definition for Script Logging
     **************************************************************************/

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getScriptLogger(Class<?> subLoggerClass) {
        return this.getScriptLogger(subLoggerClass.getName());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ch.qos.logback.classic.Logger getScriptLogger(String subLoggerName) {
        return getNamedLogger(LogType.ScriptLog, subLoggerName);
    }

    public static void enableStackTracing(boolean enable) {
        _stackTracingIsEnabled = enable;
    }

    public static boolean stackTracingIsEnabled() {
        return _stackTracingIsEnabled;
    }

    public static void enableScriptStackTracing(boolean enable) {
        _scriptStackTracingIsEnabled = enable;
    }

    private static boolean scriptStackTracingIsEnabled() {
        return _scriptStackTracingIsEnabled;
    }

    /***************************************************************************
     * Definition for Configuration Change Logging
     **************************************************************************/

    /**
     * Here we use LogInfo
     *
     * @param cc
     */
    public static void logConfigurationInfo(ConfigurationChange cc) {

        // An empty sub logger name gives the bare configuration log name.
        ch.qos.logback.classic.Logger configurationLogger = getInstance().getConfigurationLogger("");

        ConfigurationChangeAction action = cc.getConfigurationChangeAction();

        // if BEGIN / END / ABORT block, the object has no instance, so log the reason and action instead
        if (action == ConfigurationChangeAction.BEGIN_BLOCK_CHANGE || action == ConfigurationChangeAction.END_BLOCK_CHANGE || action == ConfigurationChangeAction.ABORT_BLOCK_CHANGE) {
            MDC.put(MDC_CONFIG_OBJ, cc.getReason());
            MDC.put(MDC_OBJ_INSTANCE, action.name());
        } else {
            // Non-block changes must carry an entity reference, because its type and name fill the
            // two MDC keys.
            String obj = cc.getEntityReference()
                    .getType()
                    .toString();
            String instance = cc.getEntityReference()
                    .getName();
            MDC.put(MDC_CONFIG_OBJ, obj);
            MDC.put(MDC_OBJ_INSTANCE, instance);
        }

        // Keep the current user id so it can be restored after logging
        String currentUserID = MDC.get(MDC_USER_ID);
        try {
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            MDC.put(MDC_USER_ID, securityContext.getName());
            String msg = cc.toString();
            configurationLogger.info(msg);
            MDC.remove(MDC_CONFIG_OBJ);
            MDC.remove(MDC_OBJ_INSTANCE);
            MDC.remove(MDC_USER_ID);
        } finally {
            // Put the original
            if (!StringUtilities.isNullOrEmpty(currentUserID)) {
                MDC.put(MDC_USER_ID, currentUserID);
            }
        }
    }

    /*************************************************************************************
     * *****                                PRIVATE METHODS                            *****
     * ***********************************************************************************/

    /**
     * @param logger
     */
    private void initializeAppendersForLogger(ch.qos.logback.classic.Logger logger, Integer maxFileSizeInKB,
        Integer maxFileHistory, Integer totalSizeCapInGB) {

        if (null == logger) {
            return;
        }

        Iterator<Appender<ILoggingEvent>> appenders = logger.iteratorForAppenders();
        ApplicationContext applicationContext = ApplicationContext.getInstance();
        String rootLoggingDirectory = applicationContext.getLogsDirectory();
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        RollingFileAppender<ILoggingEvent> rollingAppender;
        // Sizes are passed to the rolling policy as logback size strings. For example, 1000
        // becomes "1000KB" and 10 becomes "10GB".
        String maxFileSize = maxFileSizeInKB + "KB";
        String totalSizeCap = totalSizeCapInGB + "GB";

        while (appenders.hasNext()) {
            Appender<ILoggingEvent> appender = appenders.next();
            if (appender instanceof AsyncAppender) {

                AsyncAppender asyncAppender = (AsyncAppender) appender;
                // The wrapped child appender is found by stripping "ASYNC_APPENDER_" from the
                // async appender's name, so an async appender named "ASYNC_APPENDER_X" must wrap a
                // child named "X". String.replace removes every occurrence of the prefix, not only
                // a leading one.
                Appender<ILoggingEvent> asyncAppenderChild =
                        asyncAppender.getAppender(asyncAppender.getName()
                                .replace(ASYNC_APPENDER_PREFIX, ""));
                // Only rolling file children get a new rolling policy. Appenders that are not
                // async, and async appenders wrapping anything else, are left unchanged.
                if (asyncAppenderChild instanceof RollingFileAppender) {
                    rollingAppender = (RollingFileAppender<ILoggingEvent>) asyncAppenderChild;
                    try {
                        LogbackUtilities.initializeRollingPolicy(rollingAppender, loggerContext,
                                rootLoggingDirectory, rollingAppender.getName(), maxFileSize, maxFileHistory, totalSizeCap);
                    } catch (Exception eStop) {
                        String msg = "Error initializing appenders for " + logger.getName() + " : " + eStop.getMessage();
                        System.err.println(msg);
                    }
                }
            }
        }

    }

    /***************************************************************************
     * Misc Operations
     **************************************************************************/

    public synchronized void initializeAppenders(Integer maxFileSizeInKB, int maxFileHistory, int totalSizeCapInGB) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        for (ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
            initializeAppendersForLogger(logger, maxFileSizeInKB, maxFileHistory, totalSizeCapInGB);
        }
    }

    public static void setLoggingContext(LoggingContext newLoggingContext) {
        // The user id is stored in this thread's MDC only. Other threads keep their own value.
        MDC.put(MDC_USER_ID, newLoggingContext.getUser());
    }

    public static LoggingContext getCurrentLoggingContext() {
        // Captures only the user id of the calling thread.
        return new LoggingContext(MDC.get(MDC_USER_ID));
    }

    /**
     * Removes the user id from the MDC
     */
    public static void clearLoggingContext() {
        // Any exception from clearing is swallowed, so this method never throws.
        try {
            MDC.remove(MDC_USER_ID);
        } catch (Exception e) {

        }
    }

    private static boolean started = false;

    /**
     * Loads the logback configuration into the logback context behind SLF4J and marks logging
     * as started.
     */
    public void initializeLoggerContext() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // started becomes true only if loading the configuration returns without throwing.
        LogbackUtilities.loadLogbackConfiguration(loggerContext);

        started = true;
    }


    public ch.qos.logback.classic.Logger getScriptErrorLogger(Class<?> subLoggerClass) {
        return this.getScriptErrorLogger(subLoggerClass.getName());
    }

    public ch.qos.logback.classic.Logger getScriptErrorLogger(String subLoggerName) {
        return getNamedLogger(LogType.ScriptErrorLog, subLoggerName);
    }

    public ch.qos.logback.classic.Logger getErrorLogger(Class<?> subLoggerClass) {
        return this.getErrorLogger(subLoggerClass.getName());
    }

    public ch.qos.logback.classic.Logger getErrorLogger(String subLoggerName) {
        return getNamedLogger(LogType.ErrorLog, subLoggerName);
    }

    public ch.qos.logback.classic.Logger getDatabaseLogger(Class<?> subLoggerClass) {
        return this.getDatabaseLogger(subLoggerClass.getName());

    }

    public ch.qos.logback.classic.Logger getDatabaseLogger(String subLoggerName) {
        return getNamedLogger(LogType.DatabaseLog, subLoggerName);
    }

    public void logBlockConfigurationChange(ConfigurationChangeAction action, String reason) {
        ConfigurationChange change = new ConfigurationChange();
        change.setConfigurationChangeAction(action);
        change.setReason(reason);

        // The BEGIN, END and ABORT markers are buffered like any other change. END therefore logs
        // its own marker together with the buffered changes, and then empties the buffer. ABORT
        // empties the buffer without logging anything, including the earlier BEGIN marker.
        ConfigurationLoggingContext.addChange(change);
        if (action == ConfigurationChangeAction.END_BLOCK_CHANGE) {
            for (ConfigurationChange cc : ConfigurationLoggingContext.getConfigurationChanges()) {
                logConfigurationInfo(cc);
            }
            ConfigurationLoggingContext.clearChanges();
        } else if (action == ConfigurationChangeAction.ABORT_BLOCK_CHANGE) {
            ConfigurationLoggingContext.clearChanges();
        }
    }

    public void logConfigurationChange(ConfigurationChange change) {
        // While a block change is in progress, changes are only buffered and are logged when
        // END_BLOCK_CHANGE arrives. Otherwise each change is logged at once.
        boolean blockChangeInProgress = ConfigurationLoggingContext.isLogging();
        if (blockChangeInProgress) {
            ConfigurationLoggingContext.addChange(change);
        } else {
            LogUtilities.logConfigurationInfo(change);
        }
    }

    public static Level getLoggerLevel(String className) {
        // Returns only the level set directly on the logger. It is null when the level is
        // inherited from a parent.
        return LogUtilities.INSTANCE.getApplicationLogger(className).getLevel();
    }

    // The enum's toString value is used as the file-name prefix.
    public String getLogFilePathFromType(final LogType logType) throws Exception {
        return getLogFilePath(logType.toString());
    }

    /**
     * @param name Name of log file
     * @return String containing the file path
     */
    public String getLogFilePath(final String name) {
        Preconditions.checkArgument(name != null, "invalid name file");
        ApplicationContext applicationContext = ApplicationContext.getInstance();
        // Matches by prefix, so any file whose name starts with the given name is accepted,
        // including rolled files. File.listFiles gives no ordering guarantee, so when several
        // files match, which one is returned is not fixed.
        FilenameFilter fileFilter = ((dir, filename) -> filename.startsWith(name));
        File[] files = Paths.get(applicationContext.getLogsDirectory()).toFile().listFiles(fileFilter);
        // Returns "" when the logs directory cannot be listed or nothing matches.
        return (files != null && files.length > 0) ? files[0].getAbsolutePath() : "";
    }

    /**
     * Helper method to get the named logger from the LogType enum.
     *
     * @param logType
     * @param subLoggerName
     * @return
     */
    public ch.qos.logback.classic.Logger getNamedLogger(LogType logType, String subLoggerName) {
        String effectiveLoggerName = getEffectiveLoggerName(logType, subLoggerName);
        // The cast requires logback to be the SLF4J binding; any other binding would cause a
        // ClassCastException here. Repeated calls with the same name return the same logger.
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(effectiveLoggerName);
    }

    // Builds the logback logger name for a log type. ApplicationLog uses the sub logger name as
    // given, or "com.brilabex" when it is null or empty. Every other type uses its log name from
    // LogType.toLogName, followed by "." and the sub logger name when there is one. For example,
    // ScriptLog with "a.B" gives "<script log name>.a.B", and ScriptLog with "" gives the bare log
    // name.
    private String getEffectiveLoggerName(LogType logType, String subLoggerName) {
        String effectiveLoggerName = ROOT_LOGGER;

        boolean hasSubLogger = !StringUtils.isEmpty(subLoggerName);

        if (logType == LogType.ApplicationLog) {
            // Application loggers default to com.brilabex, or use the sub logger name as is
            effectiveLoggerName = BRILABEX_ROOT_LOGGER;
            if (hasSubLogger) effectiveLoggerName = subLoggerName;
        } else {
            // Other log types prefix the sub logger name with the log name
            effectiveLoggerName = LogType.toLogName(logType);
            if (hasSubLogger) effectiveLoggerName += "." + subLoggerName;
        }

        return effectiveLoggerName;
    }

}
