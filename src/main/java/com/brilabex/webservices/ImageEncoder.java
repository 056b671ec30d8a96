/*
 * Accepts a multipart upload holding one image plus optional text fields, crops and/or resizes the
 * image, and answers with the result either as raw bytes or as Base64 text. The parts are first
 * split into the image bytes and a name-to-value map. The map decides which ImageUtilities call
 * runs, and the asImage field picks the response form. Failures map to a status code and a short
 * message written to the writer. The finally block clears the thread-local context and closes
 * whichever response channel was opened.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.utils.ImageUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;

/**
 * This Servlet processes multipart-form input of a byte array, a flag for whether the output
 * should be a resulting image or not, and a set of cropping and resizing data. It then
 * returns the resultant image either as raw bytes or as a Base64 encoded string.
 */
@MultipartConfig
public final class ImageEncoder extends HttpServlet {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ImageEncoder.class);
	
	private static final String SERVLET_NAME = "ImageEncoder";

	// Request parameter names
	private static final String CROPX_PARAMETER = "cropX";
	private static final String CROPY_PARAMETER = "cropY";
	private static final String CROPWIDTH_PARAMETER = "cropWidth";
	private static final String CROPHEIGHT_PARAMETER = "cropHeight";
	private static final String WIDTH_PARAMETER = "width";
	private static final String HEIGHT_PARAMETER = "height";

	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}

	/**
	 * Process the request
	 * @param request - HttpServletRequest instance
	 * @param response - HttpServletResponse instance
	 *
	 * @exception ServletException
	 * @exception IOException
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		// Both start null so the finally block can tell which of the two response channels was
		// opened and needs flushing and closing.
		PrintWriter writer = null;
		OutputStream outputStream = null;

		// Disable caching
		response.setHeader("Expires",		   	  "0"); 
		response.setHeader("Cache-Control",	  "no-store, no-cache");
		response.addHeader("Cache-Control", 	  "post-check=0, pre-check=0");
		response.setHeader("Pragma",          	"no-cache");

		try {
			HashMap<String, String> params = new HashMap<String, String>();
			byte[] rawImage = null;

			// A part with any content type is taken as the image and read whole, while parts
			// without one are plain fields stored by name; if several parts carry a content type,
			// the last one read wins.
			for (Part part : request.getParts()) {
				InputStream stream = part.getInputStream();
				if (part.getContentType() != null) {
					rawImage = StreamUtilities.readStreamToByteArray(stream);
				}
				else {
					params.put(part.getName(), StreamUtilities.readStreamToString(stream));
				}
			}
		
			// An absent or zero-length image ends the request with a bad-request exception before
			// any numeric field is parsed.
			if (rawImage == null || rawImage.length <= 0) {
				throw new InvalidRequestException("No Content Was Posted", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			Integer cropX = null;
			Integer cropY = null;
			Integer cropWidth = null;
			Integer cropHeight = null;
			Integer width = null;
			Integer height = null;

			// Each field is parsed only if present; a non-numeric value makes Integer.valueOf
			// throw NumberFormatException, which falls to the Throwable handler and yields the
			// not-acceptable status.
			if (params.containsKey(CROPX_PARAMETER)) {
				cropX = Integer.valueOf(params.get(CROPX_PARAMETER));
			}

			if (params.containsKey(CROPY_PARAMETER)) {
				cropY = Integer.valueOf(params.get(CROPY_PARAMETER));
			}

			if (params.containsKey(CROPWIDTH_PARAMETER)) {
				cropWidth = Integer.valueOf(params.get(CROPWIDTH_PARAMETER));
			}

			if (params.containsKey(CROPHEIGHT_PARAMETER)) {
				cropHeight = Integer.valueOf(params.get(CROPHEIGHT_PARAMETER));
			}

			if (params.containsKey(WIDTH_PARAMETER)) {
				width = Integer.valueOf(params.get(WIDTH_PARAMETER));
			}

			if (params.containsKey(HEIGHT_PARAMETER)) {
				height = Integer.valueOf(params.get(HEIGHT_PARAMETER));
			}

			byte[] scaledImage = new byte[0];

			// Resizing needs both width and height present and above zero, so width=100 with
			// height=0 disables it; cropping needs all four crop values present with positive
			// width and height, while cropX and cropY may be any integer.
			final boolean heightParameterValid = height != null && width != null && height > 0 && width > 0;
			final boolean cropParameterValid = cropX != null && cropY != null && cropWidth != null && cropHeight != null && cropWidth > 0 && cropHeight > 0;

			// The combined call is tried first, then each single operation; with neither set valid
			// the image still passes through formatImage rather than being echoed unchanged.
			if (cropParameterValid && heightParameterValid) {
				// Crop and scale
				scaledImage = ImageUtilities.cropAndResizeImage(rawImage, cropX, cropY, cropWidth, cropHeight, width, height);
			}
			else if (heightParameterValid) {
				// Scale only
				scaledImage = ImageUtilities.resizeImage(rawImage, width, height);
			}
			else if (cropParameterValid) {
				// Crop only
				scaledImage = ImageUtilities.cropImage(rawImage, cropX, cropY, cropWidth, cropHeight);
			}
			else {
				scaledImage = ImageUtilities.formatImage(rawImage);
			}

			// Only the presence of an asImage field counts; its value, even "false", is ignored.
			boolean asImage = false;
			if (params.containsKey("asImage")) {
				asImage = true;
			}

			if (asImage) {
				response.setContentType("image/png");
				// Raw bytes go out through the output stream, so the writer stays unopened on this
				// path.
				outputStream = response.getOutputStream();
				outputStream.write(scaledImage);
			}
			else {
				// The Base64 text is sent as text/plain through the character writer.
				writer = response.getWriter();
				Base64Encoder encoder = new Base64Encoder(scaledImage);
				response.setContentType("text/plain");
				writer.print(encoder.processString());
			}
		} catch(InvalidRequestException ire) {
        // The status code and message come from the exception itself, and the writer is reused if
        // the Base64 branch had already opened it.
        LogUtilities.logExceptionDetails(this.getClass(), ire, true);
        _logger.error("Invalid request: {}",ire.toString());
        response.setStatus(ire.getStatusCode().httpCode());
        if(writer ==null) {
        	writer = response.getWriter();
        }
        writer.write(ire.getStatusCode().getStatusMessage());
    } catch(Throwable t) {
        // Any other failure, such as a bad number or an image processing error, is reported as not
        // acceptable; errors while writing that reply are only logged so the finally block still
        // runs.
        try {
            LogUtilities.logExceptionDetails(this.getClass(), t, true);
            _logger.error("Internal error: {}",t.toString() );
            response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
            writer = response.getWriter();
            writer.write(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.getStatusMessage());
        } catch(Exception ioe) {
            _logger.error("Error sending response: {}", ioe.toString());
        }
    } finally {
    	// Clearing the thread-local context here keeps per-request state from carrying over to the
    	// next request served on this thread.
    	ThreadLocalContext.cleanupContext();
    	
    	if (writer != null) {
	        writer.flush();
	        writer.close();
     	}
		
		if (outputStream != null) {
			outputStream.flush();
			outputStream.close();
		}
	}
  }
}
