/*
 * Redirects GET requests for /Apps/Flows to /Composer/apps/flow/ under the same context path,
 * using ESAPI's HTTP utilities to send the redirect; any other path, or a server singleton that
 * reports it is not running, ends in a ServletException.
 */
package com.brilabex.webservices;

import com.brilabex.system.BrilaBexServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.AccessControlException;

/*
 * A very simple router that redirects app paths to the Composer App Suite (which lives under /Composer/apps/<app>).
 */
public class AppRouter extends HttpServlet {
    
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // This check runs before path matching, so even /Apps/Flows fails while the server is
        // down.
        if (!BrilaBexServer.getInstance().isRunning()) {
            throw new ServletException("Brilabex Is Not Running"); 
        }  
        // The servlet path excludes the context path, so the context path is added back to the
        // redirect target.
        String pathInfo = req.getServletPath();
        
        if ("/Apps/Flows".equals(pathInfo)) {
            String contextPath = req.getContextPath();
            try {
                ESAPI.httpUtilities().sendRedirect(resp, contextPath + "/Composer/apps/flow/");
            } catch (AccessControlException e) {
                // Only the message is kept; the original exception is not chained as a cause.
                throw new ServletException(e.getMessage());
            }
            return;
        }
        
        throw new ServletException("Invalid Request");
        
    }
    
}
