package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.utils.ImageUtilities;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * 
 * Servlet that serves the avatar image of an entity.
 * The request path is /Brilabex/Avatar/[Optional Entity Type]/[Optional Entity Name];
 * without a type the Organizations manager is used, and without a name the manager's own avatar is sent.
 * 
 */
public final class AvatarViewer extends HttpServlet {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			AvatarViewer.class);

	/**
	 * Builds the not-found message. For example, "Pump1" gives "Entity Not Found : [Pump1]".
	 */
	private static final String buildComposerRegexKeyMessageForEntityNotFound(String entityName) {
		return new StringBuilder("Entity Not Found : [").append(entityName).append(']').toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		// Requests are refused outright while the server is not running, before any transaction is
		// opened.
		if (!BrilaBexServer.getInstance().isRunning()) {
			throw new ServletException("Brilabex Is Not Running");
		}

		try {
			// Every request runs inside a transaction. The catch block marks it failed and the
			// finally block always ends it.
			TransactionFactory.beginTransactionRequired();

			// have to populate the response header with a status code
			response.setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
			// set up output stream writer
			BufferedOutputStream _outputStream = new BufferedOutputStream(
					response.getOutputStream());

			ImagePrimitive imagePrimitive = null;

			// default the type to organizations
			String entityType = RelationshipTypes.BrilabexRelationshipTypes.Organizations.name();
			// default the name to *
			String entityName = "*";
			String[] sRequestInfo = RESTAPIConstants.splitURI(request.getRequestURI());
			// Segment 3 is the entity type and segment 4 the entity name. Any other segment count
			// keeps both defaults: the Organizations manager and "*".
			switch (sRequestInfo.length) {
				case 4:
					// /Brilabex/Avatar/[entity type]
					entityType = sRequestInfo[3];
					break;
				case 5:
					// /Brilabex/Avatar/[entity type]/[entity name]
					entityType = sRequestInfo[3];
					entityName = sRequestInfo[4];
					break;
				default:
					break;
			}
			
			// get the entity manager that should contain the object whose name was specified
			BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(entityType);
			
			// if no entity name was given, use the manager's own avatar
			if (entityName.equals("*")) {
				imagePrimitive = new ImagePrimitive(manager.getAvatarContent());
			} else {
				// get the avatar provider
				IAvatar avatarProvider = (IAvatar)manager.getEntityDirect(entityName);
				// if we couldn't find the avatar provider, throw an exception
				if(avatarProvider == null) {
					// entity not found
					String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
					throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				imagePrimitive = avatarProvider.GetAvatar();
			}
			
			// if the image exists, set contentype to MimeType and send the image 
			if (imagePrimitive != null) {
				String mimeType = imagePrimitive.getMimeType();
				
				// The content type is set before the image bytes are written, because headers
				// cannot change once the body is committed.
				response.setContentType(mimeType);
			
	            // Format the image according to MIME type and write it to the response
	            byte[] tempImagePrimitive = ImageUtilities.formatImage(imagePrimitive.getValue(), mimeType);
				_outputStream.write(tempImagePrimitive);
			}

			_outputStream.flush();
			_outputStream.close();
		} catch (Throwable t) {
			// A failure while marking the transaction failed is swallowed, so the original error
			// is still the one logged and rethrown.
			try {
				TransactionFactory.failure();
			} catch (Exception internalEx) {
			}
			
			_logger.error("Error sending response: {}", t.toString()); 
			throw new ServletException(t);
		} finally {
			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception internalEx) {
				_logger.error("Error commiting transaction", internalEx);
			}
		}
	}
}
