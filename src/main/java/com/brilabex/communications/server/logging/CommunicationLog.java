package com.brilabex.communications.server.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.brilabex.common.utils.StringUtilities;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * CommunicationLog SLF4J Wrapper for Logback
 */
public final class CommunicationLog {
    /**
     * The simple class name becomes the root logger name, so every sub-logger handed out below is
     * a child of it in Logback's dotted hierarchy.
     */
    private static class Constants {
        private static final String LOG_NAME = CommunicationLog.class.getSimpleName();;
    }

    private Logger _logger = null;

    static private CommunicationLog _INSTANCE = null;

    /**
     * @return An instance of an Object on which to log or return log data. Should NEVER be null.
     */
    static public synchronized CommunicationLog getInstance() {
        // Shall we create an instance?
        if (CommunicationLog._INSTANCE == null) {
            CommunicationLog created = new CommunicationLog();
            // The cast assumes SLF4J is bound to Logback; with another binding this throws
            // ClassCastException.
            created._logger = (Logger) LoggerFactory.getLogger(Constants.LOG_NAME);
            
            // Published only after the logger is set, so callers never see an instance with a null
            // logger.
            CommunicationLog._INSTANCE = created;
        }
        return CommunicationLog._INSTANCE;
    }

    /**
     * @param value the logger backing this instance
     */
    private void setLogger(Logger value) {
        this._logger = value;
    }

    /**
     * @return an initialized org.slf4j.Logger instance wrapping a Logback implementation
     */
    public Logger getLogger() {
       // An empty sub-section returns the root communication logger itself rather than a child.
       return getLogger("");
    }

     /**
      * @param clazz A class within which to append the class package information
      * @return an initialized org.slf4j.Logger instance wrapping a Logback implementation
      */
     public Logger getLogger(Class<?> clazz) {
        // A null class throws NullPointerException here.
        return getLogger(clazz.getName());
     }
     
     /**
      * @param subSection The sub-section of the logger to append to the logger (to get a " branch" off the logger
      * @return an initialized org.slf4j.Logger instance wrapping a Logback implementation
      */
     public Logger getLogger(String subSection) {
         String loggerName = Constants.LOG_NAME;
         Logger logger = _logger;
         // Null or empty sub-sections fall back to the root logger; otherwise the result is a
         // child such as "CommunicationLog.foo" that inherits its level and appenders.
         if (StringUtilities.isNonEmpty(subSection)) {
             loggerName = Constants.LOG_NAME + "." + subSection;
             logger = (Logger) LoggerFactory.getLogger(loggerName);
         }
         return logger;
     }
     
  	 public static void create(LoggerContext loggerContext, String filePattern, String logDir, int maxFileHistory) throws Exception {
  		// The appender must be started before it is attached, or Logback drops events sent to it.
  		RollingFileAppender<ILoggingEvent> appender = LogbackUtilities.createRollingFileAppender(loggerContext, filePattern, logDir, Constants.LOG_NAME, maxFileHistory);
		appender.start();
		
  		Logger logger = (Logger) LoggerFactory.getLogger(Constants.LOG_NAME);
        // Non-additive, so communication events go only to this file and not also to the root
        // logger's appenders.
        logger.setAdditive(false);
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        
        CommunicationLog log = new CommunicationLog();
        log.setLogger(logger);
        
        // Replaces any existing instance without the lock getInstance uses, so callers holding the
        // previous instance keep its logger.
        CommunicationLog._INSTANCE = log;
	}
    
    /**
     * Stops every appender attached to this log's logger.
     */
    public void close() {
        // Only appenders on the root communication logger are stopped; appenders added directly to
        // child loggers are left running.
        Logger logger = getLogger();
        Iterator<Appender<ILoggingEvent>> ai = logger.iteratorForAppenders();
        while (ai.hasNext()) {
        	Appender<ILoggingEvent> a = ai.next();
            try {
                // One appender failing to stop is reported and the loop continues with the rest.
                a.stop();
            } catch (Exception eStop) {
                String msg = "Error stopping appenders for " + Constants.LOG_NAME + " : " + eStop.getMessage();
                System.err.println(msg);
            }
        }
    }
}
