/*
 * Accepts multipart POST uploads and writes each file part into a named file repository. Parts are
 * read as a stream in arrival order: form fields pick the target repository, after a lookup and
 * authorization check, and the folder path, and each file part is copied to the path joined with
 * its file name in 1024-byte chunks. Because fields are used as they arrive, the repository field
 * must come before any file part and the path field before the files it should apply to. Failures
 * set a status code and write its status message as the body, and the writer and thread-local
 * context are released afterward.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Servlet to Upload files to a file repository
 */
public final class FileRepositoryUploader extends HttpServlet {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FileRepositoryUploader.class);
    private static final String SERVLET_NAME = "FileRepositoryUploader";
    private static final int STREAM_CHUNK_SIZE = 1024;
    private static final String QUERY_PARAM_REPO_NAME = "upload-repository";
    private static final String QUERY_PARAM_PATH = "upload-path";
    
    @Override
    public String getServletName() {
        return SERVLET_NAME;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Taken before anything else so the error handlers can write to it and the finally block
        // can flush and close it.
        PrintWriter sw = response.getWriter();
        
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        
        // Prevent content from being cached
        response.setHeader("Expires", "0"); 
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate"); // HTTP 1.1
        // addHeader appends a second Cache-Control value rather than replacing the one set just
        // above.
        response.addHeader("Cache-Control", "post-check=0, pre-check=0"); // HTTP 1.1
        response.setHeader("Pragma", "no-cache"); // HTTP 1.0

        try {
            FileRepositoryThing fileRepository = null;
            String path = "";

            // The streaming API keeps no temporary copies, so each part must be fully read before
            // the iterator moves on.
            ServletFileUpload upload = new ServletFileUpload();
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if (!isMultipart) {
                throw new InvalidRequestException("Invalid format: BrilaBex TXP files must be uploaded as multi-part files",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
                        
            FileItemIterator iter = upload.getItemIterator(request);
            
            String fileName = null;
            
            while (iter.hasNext()) {
                FileItemStream item = iter.next();
                String name = item.getFieldName();
                

                // Each part's stream is closed once that part is handled, before the next one is
                // opened.
                try (InputStream inStream = item.openStream()){
                    if (item.isFormField()) {
                        String value = Streams.asString(inStream);
                        // indexOf matching means any field name containing the parameter name
                        // counts, e.g. "my-upload-repository".
                        if (name.indexOf(QUERY_PARAM_REPO_NAME) >= 0) {
                            fileRepository = (FileRepositoryThing)ThingUtilities.findThing(value);
                            
                            if (fileRepository == null) {
                                throw new InvalidRequestException("File Repository [" + value + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                            }
                            
                            // Perform security check
                            fileRepository.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "CreateFolder", ThreadLocalContext.getSecurityContext(), false);
                            
                        } else if (name.indexOf(QUERY_PARAM_PATH) >= 0) {
                            // Applies only to file parts that come later; before it the path is
                            // "", so "a.txt" is written to File.separator + "a.txt".
                            path = value;
                        }
                    } else {
                        // getName strips any directory part the client sent, so "C:\\tmp\\a.txt"
                        // becomes "a.txt"; a missing name gives null and fails the check below.
                        fileName = FilenameUtils.getName(item.getName());
                        
                        // A file part before any repository field is rejected, even if a
                        // repository field follows.
                        if (fileRepository == null) {
                            throw new InvalidRequestException("No File Repository was specified.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                        }
                        
                        // Perform security check
                        fileRepository.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "CreateFolder", ThreadLocalContext.getSecurityContext(), false);
                        
                        if (StringUtilities.isNullOrEmpty(fileName) || inStream == null) {
                            throw new InvalidRequestException("No File was specified.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                        }
                        
                        // Write the stream to disk
                        try (FileOutputStream outStream = fileRepository.openFileForWrite(path + File.separator + fileName, FileRepositoryThing.FileMode.WRITE)) {
                            byte[] streamBytes = new byte[STREAM_CHUNK_SIZE];

                            int bytesRead = 0;
                            // Copies until read returns -1 at end of stream, or 0; each part gets
                            // its own output stream, closed by the enclosing try.
                            while ((bytesRead = inStream.read(streamBytes, 0, STREAM_CHUNK_SIZE)) > 0) {
                                outStream.write(streamBytes, 0, bytesRead);
                            }
                        }
                    }
                }
            }
        } catch (InvalidRequestException ire) {
            try {
                LogUtilities.logExceptionDetails(FileRepositoryUploader.class, ire, "Invalid Request Exception: ", true);
                _logger.error("Invalid Request Exception: " + ire.getMessage());
                // The client gets the exception's status code with its standard status message as
                // the body.
                response.setStatus(ire.getStatusCode().httpCode());
                sw.write(ire.getStatusCode().getStatusMessage());
            } catch (Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString());
            }
        } catch (Throwable e) {
            try {
                LogUtilities.logExceptionDetails(FileRepositoryUploader.class, e, "Internal Error: ", true);
                _logger.error("Internal Error: " + e.getMessage());
                response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
                sw.write(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.getStatusMessage());
            } catch (Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString());
            }
        } finally {
            // clear thread local context
            ThreadLocalContext.cleanupContext();
            // Flushing in finally sends any status message written by the handlers above.
            if (sw != null) {
                sw.flush();
                sw.close();
            }
        }
    }
}
