/*
 * Creates an instrumentation object when the web application starts; shutdown does nothing.
 */
package com.brilabex.instrumentation;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class BrilaBexServerMBeanContextListener implements ServletContextListener
{
    public void contextDestroyed(ServletContextEvent event) {}

    public void contextInitialized(ServletContextEvent event)
    {
    	// The object is not kept, so only its constructor's work matters.
    	new BrilaBexServerInstrumentation();
    }
}
