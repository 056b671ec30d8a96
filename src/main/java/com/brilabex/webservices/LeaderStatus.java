package com.brilabex.webservices;

import com.brilabex.system.BrilaBexServer;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LeaderStatus extends BaseService
{

    public LeaderStatus()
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
        // Default context exists before the try so commitResponse in finally never sees null.
        HttpExecutionContext ctx = new HttpExecutionContext();

        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        ThreadLocalContext.setSession(request.getSession(false));

        try
        {
            ctx = new HttpExecutionContext(request, response);

            // The status code alone carries the answer: 200 for the leader, 500 otherwise, so a
            // health check can pick the leader without reading a body.
            if(BrilaBexServer.getInstance().isLeader())
            {
                response.setStatus(200);
            }
            else
            {
                response.setStatus(500);
            }
        }
        catch(Exception e)
        {
            // An exception here means this node cannot answer as leader; the response is still
            // committed below.
            e.printStackTrace();
            response.setStatus(500);
        }
        finally
        {
            ctx.commitResponse();
            ThreadLocalContext.cleanupContext();
        }
    }

}
