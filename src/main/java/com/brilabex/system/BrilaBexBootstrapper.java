/*
 * Servlet context listener that brings the platform up when the web application starts and shuts
 * it down when it stops. On start it builds the ApplicationContext singleton from the servlet
 * context and registers it as a listener, then asks BrilaBexServer to initialize the platform. Any
 * exception along that path is logged as a critical startup error, the ApplicationContext is
 * marked as in error, and the platform is shut down with code 1; a normal stop shuts it down with
 * code 0. The thread-local context is cleared after startup whether it succeeded or failed.
 */
package com.brilabex.system;

import com.brilabex.logging.LogUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;

/**
 * Sets up an initial servlet context 
 */
public final class BrilaBexBootstrapper implements ServletContextListener {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(BrilaBexBootstrapper.class);

    @Override
	public void contextInitialized(ServletContextEvent sce){
        // The order matters: initializePlatform runs only after the ApplicationContext exists and
        // is registered as a listener.
        try {
	        // The application context is set up before the platform is initialized
	        initializeApplicationContext(sce);

	        BrilaBexServer.getInstance().initializePlatform(sce);
        } catch (Exception e) {
            outputInitializeContextError(e);
            setStatusError();
            BrilaBexServer.getInstance().shutDownPlatform(1,sce);
        } finally {
            // The finally block runs on both success and failure, so the startup thread never
            // keeps leftover thread-local state.
            ThreadLocalContext.cleanupContext();
        }
	    
		
	}
	
    /**
     * Uses the class logger when it exists and otherwise prints to standard error. Any exception
     * thrown while reporting is swallowed, so reporting an error cannot interrupt the shutdown
     * that follows it.
     */
    private void outputInitializeError(String msg, Exception e){
        try {
            if (logger != null) {
                if (e != null) {
                    logger.error(msg,e);    
                } else {
                    logger.error(msg);
                }
            } else {
                System.err.println(msg);
                if (e != null) {
                    e.printStackTrace();
                }
            }    
            
        } catch (Exception ignored) {
            
        }
    }    
    
    /**
     * A failure to mark the context as in error is only logged, never rethrown, so
     * contextInitialized still goes on to call shutDownPlatform.
     */
    private void setStatusError() {
        try {
            ApplicationContext.getInstance().inError();
        } catch (Exception e2) {
            outputInitializeError("Error setting status to error", null);
        }
    }
    
    private void outputInitializeContextError(Exception e) {
        try {

            StringBuilder sb = new StringBuilder();
            sb.append("*** CRITICAL ERROR ON STARTUP: ");
            if (null != e) {
                sb.append(e.getMessage());
            } else {
                sb.append("No detailed message because specified exception is null.");
            }
            outputInitializeError(sb.toString(), e);

            outputInitializeError("*** Web Application STATE is being set to ERROR! ***", null);      
            
        } catch (Exception ignored) {
            
        }
	}

    /**
	 * Initializes the ApplicationContext and registers it as a listener on the servlet context.
	 */
	private void initializeApplicationContext(ServletContextEvent sce) throws Exception {

		ServletContext context = sce.getServletContext();
		ApplicationContext.initializeInstance(context);
		// Runs after initializeInstance, so getInstance returns the context that was just built
		// from this servlet context.
		context.addListener(ApplicationContext.getInstance());
	}
    
    @Override
	public void contextDestroyed(ServletContextEvent sce){
        BrilaBexServer.getInstance().shutDownPlatform(0,sce);       
	}
}
