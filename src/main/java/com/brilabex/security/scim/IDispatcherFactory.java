/*
 * Defines the factory contract used to build the servlet that SCIM requests are forwarded to.
 */
package com.brilabex.security.scim;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public interface IDispatcherFactory {
	public HttpServlet createDispatch(ServletConfig config) throws ServletException;
}
