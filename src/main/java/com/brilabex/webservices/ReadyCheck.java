/*
 * Answers a readiness probe with 200 when the server reports itself ready and 503 otherwise,
 * including when the check itself throws.
 */
package com.brilabex.webservices;

import com.brilabex.system.BrilaBexServer;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReadyCheck extends BaseService {
  private static final Logger LOG = LoggerFactory.getLogger(ReadyCheck.class);

  public ReadyCheck() {}

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // A placeholder context is built first so the finally block can call commitResponse even if
    // building the request-bound context throws.
    HttpExecutionContext ctx = new HttpExecutionContext();
    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
    ThreadLocalContext.setSession(request.getSession(false)); // ensures the session is never new

    try {
      ctx = new HttpExecutionContext(request, response);

      if(BrilaBexServer.getInstance().isReady()) {
        response.setStatus(HttpServletResponse.SC_OK);
      } else {
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      }
    } catch (Exception e) {
      LOG.error("Error checking server readiness status", e);
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    } finally {
      // Committing the response and clearing the thread-local context happen on every path.
      ctx.commitResponse();
      ThreadLocalContext.cleanupContext();
    }
  }
}
