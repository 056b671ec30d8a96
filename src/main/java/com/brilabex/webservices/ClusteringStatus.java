/*
 * Serves a plain-text cluster status over HTTP. service sets UTF-8 on the request and response and
 * binds any existing session to the thread-local context. It then writes whether this server is
 * leader and how many servers the cluster has. The finally block commits the response and clears
 * the thread-local context, whether or not an exception was caught.
 */
package com.brilabex.webservices;

import com.brilabex.system.BrilaBexServer;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ClusteringStatus extends BaseService
{

    public ClusteringStatus()
    {

    }

    /**
     * Returns the name of the servlet. For services, this should be the executable relationship type (<What>.<To>.<Name>)
     */
    @Override
    public String getServletName()
    {
        return "";
    }

    /**
     * Actual implementation of the service
     * 
     * @param request - HTTP request
     * @param response - HTTP response
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Built before the try so the finally block has an object to commit even if the
        // two-argument constructor throws.
        HttpExecutionContext ctx = new HttpExecutionContext();

        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        // getSession(false) returns null instead of creating a session when the request has none.
        ThreadLocalContext.setSession(request.getSession(false));

        try
        {
            ctx = new HttpExecutionContext(request, response);
            response.setStatus(200);
            PrintWriter writer = ctx.getWriter();
            if(writer != null)
            {
                // The server count is the peer count plus one for this node; on a leader with two
                // peers the text is "ServerRunMode = [true, Servers = 3]".
                writer.write("ServerRunMode = [" + BrilaBexServer.getInstance().isLeader() + ", Servers = " + (BrilaBexServer.getInstance().getPeers().size() + 1) + "]");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ctx.commitResponse();
            ThreadLocalContext.cleanupContext();
        }
    }

}
