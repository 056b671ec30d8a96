/*
 * Serves GET downloads from a file repository: the URL segment after the servlet name is decoded
 * as the repository name, and the rest of the path info becomes the file path, both passed to the
 * inherited writeFileToResponse without direct rendering. Failures are logged and reported only
 * through the HTTP status, and the thread's request context is cleared after every request.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * This servlet downloads a file from a file repository
 * GET http://host:port/Brilabex/FileRepositories/FR Media/docs/slides.ppt
 * 
 */
public final class FileRepositories extends FileRepositoryDownloadHttpServlet {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
            FileRepositories.class);

    private static final long serialVersionUID = 1L;
    
    private static final String SERVLET_NAME = "FileRepositories";
    
    @Override
    public String getServletName() {
        return SERVLET_NAME;
    }
    
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
            // The second element of the split URL is URL-decoded as the repository name; its
            // decoded length then cuts the path info, e.g. "/FR Media/docs/slides.ppt" minus 8 + 1
            // characters leaves "/docs/slides.ppt".
            String[] parts = RESTAPIConstants.splitURL(req.getRequestURI(), getServletName());
            
            // Decode the file repository name from URL encoding
            String fileRepositoryName = ESAPIUtilities.getEncoder().decodeFromURL(parts[1]);
            
            // Get everything after the file repo name
            String fileRepositoryPath = req.getPathInfo().substring(fileRepositoryName.length() + 1);
            
			// False means the file is not rendered directly, whatever the request asks.
			boolean directRender = false;
			 writeFileToResponse(req, resp, fileRepositoryName, fileRepositoryPath, directRender);	
		}
        catch(InvalidRequestException ire) {
            try {
                LogUtilities.logExceptionDetails(FileRepositoryDownloadHttpServlet.class, ire, "Invalid Request Exception: ", true);
                _logger.error("Invalid Request Exception: " + ire.getMessage());
                // The status comes from the exception itself, so each invalid-request case keeps
                // its own HTTP code.
                resp.setStatus(ire.getStatusCode().httpCode());
            } catch (Exception ioe) {
                _logger.error("Error sending response: {}" , ioe.toString());                
            }
        }
		catch(Throwable e) {
			try {
				LogUtilities.logExceptionDetails(FileRepositoryDownloadHttpServlet.class, e, "Internal Error: ");
                _logger.error("Internal Error: " + e.getMessage());
                // Every other failure, including Errors, is answered with STATUS_NOT_ACCEPTABLE.
                resp.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
			}
            catch (Exception ioe) {
                _logger.error("Error sending response: {}" , ioe.toString());
			}
		}
		finally {
            // Runs on success and failure alike, so the next request served on this thread does
            // not inherit this request's thread-local context.
            ThreadLocalContext.cleanupContext();
		}
	}
	

}
