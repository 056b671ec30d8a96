package com.brilabex.system;

import ch.qos.logback.classic.servlet.LogbackServletContextListener;

import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.LoggingContext;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This class wraps the {@link LogbackServletContextListener} so that whenever container starts/stops, these events 
 * are delegated to Logback utility. This is configured as a {@link ServletContextListener} and is called by  
 * the web container to which platform is deployed. 
 *
 */
public class BrilabexLogbackListener extends LogbackServletContextListener implements ServletContextListener {
	
    /* (non-Javadoc)
     * @see ch.qos.logback.classic.servlet.LogbackServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
    	// Logback must set itself up first, before the platform's logging context is initialized
    	// on top of it.
    	super.contextInitialized(sce);
		
    	// Initialize logging context
		LogUtilities.setLoggingContext(new LoggingContext("SuperUser"));
		LogUtilities logUtility = LogUtilities.getInstance();
		logUtility.initializeLoggerContext();
    }

    /* (non-Javadoc)
     * @see ch.qos.logback.classic.servlet.LogbackServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    	// Only delegates; shutting down Logback is left to the parent listener.
    	super.contextDestroyed(sce);
    }
}
