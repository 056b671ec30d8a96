package com.brilabex.logging.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.EventArgUtil;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.brilabex.logging.LogUtilities;

import org.slf4j.Marker;

import java.util.Arrays;

/**
 * Redirects errors logged on any non-Error-specific logger to an Error-specific Logger.
 */
public class RedirectLogFilter extends TurboFilter {

    /**
     * Make a filter decision. If the level of the event is ERROR or greater, process
     * it. Otherwise, do nothing.
     *
     * @param marker   the event marker
     * @param logger   the event logger
     * @param level    the event level
     * @param format   the message pattern
     * @param params   the event's message pattern's parameters
     * @param t        the Throwable for the event
     *
     * @return the result of processing the error, otherwise Neutral
     */
    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        // turbo filters start in a disabled state and must be enabled to run
        if (!isStarted()) {
            return FilterReply.NEUTRAL;
        }

        // if the level is ERROR or greater, process it
        if (level.isGreaterOrEqual(Level.ERROR)) {
            return processError(marker, logger, level, format, params, t);
        }

        // let other event handlers continue to process the event if level < ERROR
        return FilterReply.NEUTRAL;
    }

    /**
     * If the Error occurred on a non-error specific log, redirect it to an error-specific log.
     *
     * @param marker   slf4j marker - not used by this implementation
     * @param logger   the event logger
     * @param level    the event level
     * @param format   the message pattern
     * @param params   the event's message pattern's parameters
     * @param t        the throwable for the error
     *
     * @return Neutral if there is no format, parameters or throwable, otherwise Accept
     */
    private FilterReply processError(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {

        // if there is neither a format, parameters nor a throwable then ignore the error.
        if (format == null && params == null && t == null) {
            // These events get no redirect and fall through to the normal level check.
            return FilterReply.NEUTRAL;
        }

        // get the error logger for this error logger
        Logger errorLogger = getErrorLogger(logger);

        /*
         * if the loggers are the same, then the error already occurred on an error specific logger.
         * if not, log the error to the error logger.
         */
        if (errorLogger != logger) {
            // if stackTracing is enabled, log the throwable; unless one is not present.
            if(LogUtilities.stackTracingIsEnabled()) {
                if (t != null) {
                    Object[] withThrowable = params == null ? new Object[1] : Arrays.copyOf(params, params.length + 1);
                    withThrowable[withThrowable.length - 1] = t;
                    errorLogger.error(format, withThrowable);
                } else {
                    errorLogger.error(format, params);
                }
                // if not, make sure the throwables are not included.
            } else {
                // With stack tracing off, a throwable in the last argument slot is dropped, so
                // only the formatted message reaches the error log.
                params = extractThrowable(params);
                errorLogger.error(format, params);
            }
        }
        // ACCEPT makes logback skip its level check. The original event is therefore still logged
        // on its own logger, and the redirected one on its error logger, whatever their configured
        // levels.
        return FilterReply.ACCEPT;
    }

    /**
     * Returns the event arguments without a throwable if the arguments contain one.
     *
     * @param params event arguments
     *
     * @return arguments without a throwable. If there isn't one, then same event arguments.
     */
    private Object[] extractThrowable(Object[] params){
        // Only a Throwable in the last position is extracted, and trimmedCopy drops that last
        // element. Example: ["a", ex] becomes ["a"]. Null or empty params come back unchanged.
        Throwable extractedThrowable = EventArgUtil.extractThrowable(params);
        if(EventArgUtil.successfulExtraction(extractedThrowable)) {
            params = EventArgUtil.trimmedCopy(params);
        }
        return params;
    }

    /**
     * Returns the error-specific logger for the passed in logger. <br/><br/>
     *
     * <b>Note:</b>
     * Since this method can be called multiple times, it must be synchronized to prevent double construction of error loggers.<br/>
     *      <b>context:</b> This method is called for all error logs. If this error log is a ScriptError log, then there is no
     *                      need to create the logger; it already exists. However, if this error is not one of those logs, and
     *                      an ErrorLog exists, no need to create one.
     *
     * @param logger   the event logger
     *
     * @return the error-specific logger.
     */
    private synchronized Logger getErrorLogger(Logger logger){
        // if the context is "ErrorLog" or "ScriptErrorLog", change nothing because there is no need to redirect.
        if(logger.getName().startsWith("ErrorLog") ||
                logger.getName().startsWith("ScriptErrorLog")) {
            // The redirected error call passes through this filter again. Its logger name starts
            // with ErrorLog or ScriptErrorLog, so it returns here unchanged and is not redirected
            // a second time.
            return logger;

            // if not, redirect.
        } else {
            return getOrCreateErrorLogger(logger);
        }
    }

    /**
     * Returns the existent error-specific logger for the passed in logger. If one does not exist, create one.
     *
     * @param logger   the event logger
     *
     * @return the error-specific logger.
     */
    private Logger getOrCreateErrorLogger(Logger logger) {
        // if the context is "ScriptLog", direct the error to the ScriptErrorLog
        if (logger.getName().startsWith("ScriptLog")) {
            // Prefix match: any name beginning with ScriptLog goes to the script error logger.
            // ScriptErrorLog names never get here because getErrorLogger returns them first.
            return LogUtilities.getInstance().getScriptErrorLogger(logger.getClass());

            // redirect the error to the ErrorLog
        } else {
            return LogUtilities.getInstance().getErrorLogger(logger.getClass());
        }
    }
}
