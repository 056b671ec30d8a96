/*
 * Serves an organization's login image, or the default avatar, inside a transaction that is marked
 * failed on error and ended on every path. The organization name comes from the request URI, is
 * URL-decoded and looked up directly. The image bytes are reformatted for their MIME type before
 * being written. Requests while the server is not running are refused with a ServletException.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.organizations.Organization;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.utils.ImageUtilities;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public final class OrganizationLogoViewer extends HttpServlet {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OrganizationLogoViewer.class);
	
	// Writes the login image of the requested organization, or the default avatar for "*"
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");	
		BufferedOutputStream _outputStream;

		if (BrilaBexServer.getInstance().isRunning()) {
			try {
				TransactionFactory.beginTransactionRequired();
				// The success status is set before the image is looked up.
				response.setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
				_outputStream = new BufferedOutputStream(response.getOutputStream());
				ImagePrimitive imagePrimitive = null;

				String entityName = "*";
				String[] sRequestInfo = RESTAPIConstants.splitURI(request.getRequestURI());
				// Only URIs that split into four or five segments name an organization, taken from
				// index 3; any other length keeps "*" and serves the default avatar.
				switch (sRequestInfo.length) {
				case 4:
				case 5:
					entityName = sRequestInfo[3];
					break;
				}

				if (entityName.equals("*")) {
					imagePrimitive = new ImagePrimitive(OrganizationManager.getInstance().getAvatarContent());
				} else {
					// The name is decoded as UTF-8 before lookup, so an encoded %20 matches a
					// stored space.
					Organization organization = OrganizationManager.getInstance().getEntityDirect(URLDecoder.decode(entityName, "UTF-8"));

					if (organization == null) {
						// This not-found exception is caught below and rethrown wrapped in a
						// ServletException, like every other failure.
						throw new InvalidRequestException("Organization Not Found : [" + entityName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
					}

					imagePrimitive = new ImagePrimitive(organization.getLoginImage());
				}
				
				if(imagePrimitive != null) {
					final String mimeType = imagePrimitive.getMimeType();
					response.setContentType(mimeType);
					byte[] tempImagePrimitive = ImageUtilities.formatImage(imagePrimitive.getValue(),mimeType);
					_outputStream.write(tempImagePrimitive);
				}
				// Flush and close the output stream
				_outputStream.flush();
				_outputStream.close();

			} catch (Throwable t) {
				try {
					// Marking the transaction failed is best effort, so the original error is
					// still logged and rethrown.
					TransactionFactory.failure();
				} catch (Exception e) {
					// best effort, swallow the exception
				}
				LogUtilities.logExceptionDetails(this.getClass(), t, true);
				_logger.error("Error sending response: {}", t.toString());
				throw new ServletException(t);
			} finally {
				try {
					// Ending the transaction runs whether the request succeeded or failed.
					TransactionFactory.endTransactionRequired();
				} catch (Exception e) {
					_logger.error("Error commiting transaction", e);
				}
			}
		}else {
			throw new ServletException("Brilabex Is Not Running");
		}
	}
}
