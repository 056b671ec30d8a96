/*
 * Streams a file from a named file repository into an HTTP response, optionally limited to one
 * byte range. Subclasses call writeFileToResponse, which gets the repository and runs an
 * authorization check through getFileRepository. It then takes the last path segment as the file
 * name to choose the MIME type and headers, and copies the stream in chunks of STREAM_CHUNK_SIZE
 * bytes. When a Range header is sent without a cookie header, validateByteRange checks its form,
 * the start and end offsets are worked out, and the copy is cut to that span under a
 * partial-content status. Errors during the copy are logged, not rethrown.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.DataInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/*
 *  Abstract class contains common functionality for FileRepositoryDownloader
 */
abstract class FileRepositoryDownloadHttpServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Size of the copy buffer; each read asks for at most this many bytes, and fewer when a range
     * has less than this left.
     */
    private static final int STREAM_CHUNK_SIZE = 8192;
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FileRepositoryDownloadHttpServlet.class);
    /**
     * The catch block in writeFileToResponse compares exception messages against this text to
     * decide whether to log it as well.
     */
    private static final String errorMessage = "byte range passed is not in an expected format. Expected format: bytes=startIndex-endIndex";
    
    /**
     * findThing's result is cast to FileRepositoryThing; a null result becomes an
     * InvalidRequestException with a bad-request status. The repository is returned only if the
     * GetFileListing authorization check for the current thread's security context does not throw.
     */
    private FileRepositoryThing getFileRepository(String fileRepositoryName) throws InvalidRequestException, Exception
    {
        FileRepositoryThing fileRepository = (FileRepositoryThing)ThingUtilities.findThing(fileRepositoryName);
        
        if (fileRepository == null)
        {
            throw new InvalidRequestException("File Repository [" + fileRepositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        // Perform security check
        fileRepository.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "GetFileListing", ThreadLocalContext.getSecurityContext(), false);
        
        return fileRepository;
    }
    
    protected void writeFileToResponse(HttpServletRequest request, HttpServletResponse response, String fileRepositoryName, String fileRepositoryFilePath, boolean directRender) throws IOException, Exception
    {
        FileRepositoryThing fileRepository = getFileRepository(fileRepositoryName);
        
        // Backslashes become slashes so lastIndexOf finds the last segment of Windows-style paths
        // too; for example "docs\\a\\report.pdf" gives "report.pdf". A path with no slash gives -1
        // + 1 = 0, so the whole string is the name. The unaltered path is still the one used to
        // read the file.
        String normalizedPath = fileRepositoryFilePath.replace("\\", "/");
        
        String fileName = normalizedPath.substring(normalizedPath.lastIndexOf("/") + 1, normalizedPath.length());
        
        RESTAPIConstants.checkResponseString(fileName);
        response.setContentType(getMimeType(fileName));
        
        if(!directRender) {
	        // Download mode: encodeForURL turns spaces into '+', which is replaced with %20 so "my
	        // file.pdf" is sent as "my%20file.pdf" in both filename and filename*.
	        ESAPIUtilities.getHttpUtilities().setHeader(response, "Content-Disposition", "attachment;filename=\"" + ESAPIUtilities.getEncoder().encodeForURL(fileName).replace("+", "%20") + "\"" + "; filename*= utf-8''" + ESAPIUtilities.getEncoder().encodeForURL(fileName).replace("+", "%20"));  
        } else {
        	// Inline mode sends no Content-Disposition and restricts scripts through the
        	// content-security headers instead.
        	ESAPIUtilities.getHttpUtilities().setHeader(response, "Content-Security-Policy", "script-src 'none'");   
        	ESAPIUtilities.getHttpUtilities().setHeader(response, "X-Content-Security-Policy", "sandbox");
        }
        
        
        int contentLength = 0;
        byte[] buffer = new byte[STREAM_CHUNK_SIZE];

        // try-with-resources closes the repository stream on every path, including errors raised
        // while parsing the range.
        try(DataInputStream inputStream = new DataInputStream(fileRepository.openFileForRead(fileRepositoryFilePath))) {
        
	        // Set byte range in response headers
	        response.setHeader("Accept-Ranges", "bytes");
	    
	        long fileLength = fileRepository.getFileSize(fileRepositoryFilePath);
	        // Despite its name, this holds the raw Range header, such as "bytes=0-99", or null
	        // when absent.
	        String content_length = request.getHeader("Range");
	    
	        try {
	            String cookie = request.getHeader("cookie");
	            // Long.MAX_VALUE lets a full download copy until end of stream; a range request
	            // replaces it with the span size.
	            long remaining = Long.MAX_VALUE;
	    
	            // the Range header is only honoured when no cookie header is sent
	            if (!StringUtilities.isNullOrEmpty(content_length) && StringUtilities.isNullOrEmpty(cookie)) {
	                String[] rangeValue = content_length.split("=");
	                
	                if (rangeValue.length != 2) {
	                    throw new Exception(errorMessage);
	                }
	    
	                String rangeBytes = validateByteRange(rangeValue);
	                long start;
	                long end;
	                
	                // Suffix form "-N" means the last N bytes: with fileLength 1000 and "-100",
	                // split gives ["", "100"], so start is 900 and end is 999.
	                if (rangeBytes.startsWith("-")) {
	                    end = fileLength - 1;
	                    String[] range = rangeBytes.split("-");
	                    start = fileLength - Long.parseLong(range[1].trim());
	                    inputStream.skip(start);    // skip the file stream to start byte index
	                } else {
	                    // "500-" splits to ["500"] because split drops trailing empty strings, so
	                    // end defaults to fileLength - 1; "200-299" gives start 200 and end 299.
	                    String[] range = rangeBytes.split("-");
	                    start = Long.parseLong(range[0].trim());	
	                    end = range.length > 1 ? Long.parseLong(range[1].trim()) : fileLength - 1;	
	                    inputStream.skip(start);    // skip the file stream to start byte index
	                }
	    
	                // An end past the file is clamped, not rejected; the start checks below throw
	                // into the catch further down.
	                if (end > fileLength - 1) {
	                    end = fileLength - 1;
	                    _logger.warn("value passed for end byte position exceedes the size of file");
	                }
	    
	                if (start > fileLength - 1) {
	                    _logger.error("Start byte position cannot be greater than file length");
	                    throw new Exception("Start byte position cannot be greater than file length");
	                }
	                if (start > end) {
	                    _logger.error("The start byte Index can never be greater than the end byte Index");
	                    throw new Exception("The start byte Index can never be greater than the end byte Index");
	                }
	    
	                // Both ends are inclusive: 200-299 on a 1000-byte file gives size 100 and
	                // "bytes 200-299/1000".
	                long size = (end - start) + 1;
	                remaining = size;
	                response.setHeader("Content-Length", size + "");
	                response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
	                response.setStatus(RESTAPIConstants.StatusCode.STATUS_PARTIAL_CONTENT.httpCode());
	            } else {
	                response.setHeader("Content-Length", String.valueOf(fileLength));
	            }
	        
	            // transfer bytes from input stream to output stream object
	            ServletOutputStream outputStream = response.getOutputStream();
	            int length = 0;
	            
	            // The int cast holds because Math.min never exceeds buffer.length; the loop stops
	            // once the range is sent or the stream ends.
	            while (remaining > 0 && (length = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
	                outputStream.write(buffer, 0, length);
	                contentLength = contentLength + length;
	                remaining -= length;
	            }
	            response.setContentLength(contentLength);
	    
	        } catch (Exception e1) {
	            // An exception without a message is reported with errorMessage; one whose message
	            // differs from it is also logged under errorMessage before the general failure
	            // log.
	            if (StringUtilities.isNullOrEmpty(e1.getMessage())) {
	                e1 = new Exception(errorMessage);
	            } else if (!e1.getMessage().contains(errorMessage)) {
	                _logger.error(errorMessage, e1);
	            }
	            _logger.error("Failed to download file ", e1);
	            // The range-not-supported status is set only when a Range header was sent;
	            // otherwise the failure is just logged.
	            if (!StringUtilities.isNullOrEmpty(content_length)) {
	                response.setStatus(RESTAPIConstants.StatusCode.STATUS_REQUESTED_RANGE_NOT_SUPPORTED.httpCode());
	            }
	        }
        }
    }

    /**
     * Gets the header split on "=", e.g. ["bytes", "0-99"]. Comma lists such as "0-99,200-299" are
     * rejected, the unit must be "bytes" and the spec must contain a dash, and specs with two or
     * more dashes such as "5--10" are rejected. Returns the trimmed single spec.
     */
    protected String validateByteRange(String[] rangeValue) throws Exception {
         String[] multipartRanges = rangeValue[1].trim().split(",");
         if(multipartRanges.length > 1) {
            _logger.error("Multipart Range is not supported");
            throw new Exception("Multipart Range is not supported");
         }
        if (rangeValue[0].trim().equals("bytes") && rangeValue[1].contains("-")) {
        if(StringUtils.countMatches(multipartRanges[0], "-") >= 2)
        {
        _logger.error("Negative Range values are not acceptable");
        throw new Exception("Negative Range values are not acceptable");
                }
            return multipartRanges[0].trim();
        } else {
            _logger.error(errorMessage);
            throw new Exception(errorMessage);
        }
    }

    
    /**
     * Looks up the type by the servlet context's mapping for the file name, falling back to
     * application/octet-stream when none is known.
     */
    private String getMimeType(String fileName)
    {
        String mimeType = getServletConfig().getServletContext().getMimeType(fileName);
        
        if(StringUtilities.isNullOrEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        
        return mimeType;
    }
}
