/*
 * Serves repository downloads over GET. doGet reads the repository name, file path and
 * directRender flag from query parameters and passes them to writeFileToResponse. An
 * InvalidRequestException becomes the status it carries, any other throwable becomes a
 * not-acceptable status, and the thread-local context is cleared after each request.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;

/**
 * Servlet to download files from a file repository
 */
public final class FileRepositoryDownloader extends FileRepositoryDownloadHttpServlet {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FileRepositoryDownloader.class);
    private static final long serialVersionUID = 1L;
    private static final String SERVLET_NAME = "FileRepositoryDownloader";
    private static final String QUERY_PARAM_REPO_NAME = "download-repository";
    private static final String QUERY_PARAM_PATH = "download-path";
    private static final String DIRECT_RENDER = "directRender";
    
    @Override
    public String getServletName() {
        return SERVLET_NAME;
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        try {
            String fileRepositoryName = req.getParameter(QUERY_PARAM_REPO_NAME);
            String fileRepositoryPath = req.getParameter(QUERY_PARAM_PATH);
            // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" in any case; a
            // missing parameter gives false, so the file is sent as an attachment.
            boolean directRender = BooleanUtils.toBoolean(req.getParameter(DIRECT_RENDER));
            
            writeFileToResponse(req, resp, fileRepositoryName, fileRepositoryPath, directRender);
        } catch (InvalidRequestException ire) {
            // The nested try keeps a failure while logging or setting the status from escaping
            // doGet; it is only logged.
            try {
                // Details are logged under the base download class rather than this one.
                LogUtilities.logExceptionDetails(FileRepositoryDownloadHttpServlet.class, ire, "Invalid Request Exception: ", true);
                _logger.error("Invalid Request Exception: " + ire.getMessage());
                resp.setStatus(ire.getStatusCode().httpCode());
            } catch (Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString());
            }            
        } catch (Throwable e) {
            try {
                LogUtilities.logExceptionDetails(FileRepositoryDownloadHttpServlet.class, e, "Internal Error: ");
                _logger.error("Internal Error: " + e.getMessage());
                // Every other error, including runtime exceptions and errors, ends with the same
                // not-acceptable status.
                resp.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
            } catch (Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString());
            }            
        } finally {
            // clear threadLocal context
            ThreadLocalContext.cleanupContext();
        }
    }
}
