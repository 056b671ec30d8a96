/*
 * Reports whether the server is running as an HTTP status: OK when the server singleton says it is
 * running, and service-unavailable when it is not or when the check throws. Either way the
 * response is committed through an execution context and the thread-local context is cleared.
 */
package com.brilabex.webservices;

import com.brilabex.system.BrilaBexServer;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to Check Server Health Status
 */
public final class HealthCheck extends BaseService {

    private static final Logger LOG = LoggerFactory.getLogger(HealthCheck.class);

    @Override
    public String getServletName() {
        return "";
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // A default context exists so the finally block can still call commitResponse if the
        // request-bound constructor below throws.
        HttpExecutionContext context = new HttpExecutionContext();
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        // getSession(false) attaches an existing session without creating one for each probe.
        ThreadLocalContext.setSession(request.getSession(false));
        try {
            context = new HttpExecutionContext(request, response);
            // Server Go/nogo Decision
            if (BrilaBexServer.getInstance().isRunning()) {
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } catch (Exception e) {
            LOG.error("Error checking server running status", e);
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } finally {
            context.commitResponse();
            ThreadLocalContext.cleanupContext();
        }
    }

}
