package com.brilabex.system;

import java.util.EventListener;

import javax.servlet.ServletContextEvent;

/**
 * Unlike the standard servlet listener, both callbacks may throw checked exceptions.
 */
public interface IBrilabexServletContextListener extends EventListener
{
	/**
	 * contextInitialized, is called when the servlet context is initialized
	 * 
	 * @param sce
	 *            Servlet/App context
	 */
	public void contextInitialized(ServletContextEvent sce) throws Exception;

	/**
	 * contextDestroyed, is called when the servlet context is destroyed
	 * 
	 * @param sce
	 *            Servlet/App context
	 */
	public void contextDestroyed(ServletContextEvent sce) throws Exception;
}
