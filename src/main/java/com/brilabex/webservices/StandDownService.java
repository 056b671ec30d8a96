/*
 * Defines a servlet that reports an empty servlet name and ignores every request, writing nothing
 * to the response.
 */
package com.brilabex.webservices;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class StandDownService extends BaseService {

    @Override
    public String getServletName() {
        return("");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        
    }

}
