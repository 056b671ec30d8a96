/*
 * Turns the bytes of one received message into the matching message object. The header is fixed up
 * to the multipart flag, then has three optional packet shorts, then, for API requests only, an
 * entity type code and a UTF-8 name. The type byte picks the subclass and fills the shared context
 * fields. The whole array is then handed over as content, together with the header length, so the
 * body can be read past the header later.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.contexts.MessageContext;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.sdkbackport.MessageTypes;

/**
 * Builds the message for one received binary message (or message part) from its header. Only the
 * header is read here, plus the entity type and name of an API request; the body stays in the
 * message content until the context is initialized from it.
 */
public final class BrilabexMessageFactory {

	private BrilabexMessageFactory() {
	}

	public static BrilabexMessage fromBinary(byte[] bytes) throws Exception {
		FastByteArrayInputStream bis = new FastByteArrayInputStream(bytes);
		EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);
		try {
			byte version = dis.readByte();
			// Only version 1 is accepted, and it is checked before any other byte is read.
			if (version != 1) {
				throw new InvalidRequestException("Invalid Protocol Version [" + version + "]",
						RESTAPIConstants.StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
			}
			byte type = dis.readByte();
			int requestId = dis.readInt();
			int endpointId = dis.readInt();
			int sessionId = dis.readInt();
			// Any non-zero byte counts as multipart; otherwise the three packet values below stay
			// 0.
			boolean multipart = dis.readByte() != 0;

			short packetIndex = 0;
			short packetCount = 0;
			short blockSize = 0;
			if (multipart) {
				packetIndex = dis.readShort();
				packetCount = dis.readShort();
				blockSize = dis.readShort();
			}

			BrilabexMessage message;
			if (MessageTypes.isApiRequest(type)) {
				APIRequestMessage request = new APIRequestMessage();
				APIRequestContext context = request.getRequestContext();
				// Only API requests carry these two extra fields, so the header length depends on
				// the type.
				context.setEntityType(RelationshipTypes.BrilabexEntityTypes.fromCode(dis.readByte()));
				context.setEntityName(dis.readUTF8());
				message = request;
			} else if (MessageTypes.isBind(type) || MessageTypes.isUnbind(type)) {
				message = new BindRequestMessage();
			} else if (MessageTypes.isAuth(type)) {
				message = new AuthRequestMessage();
			} else if (MessageTypes.isClearAuth(type)) {
				message = new ClearAuthRequestMessage();
			} else if (MessageTypes.isResponse(type)) {
				message = new ResponseMessage();
			} else {
				// An unknown type fails as a bad request, so no message object is returned.
				throw new InvalidRequestException("Unsupported Message Type [" + type + "]",
						RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			MessageContext context = message.getContext();
			context.setType(type);
			context.setRequestId(requestId);
			context.setEndpointId(endpointId);
			context.setSessionId(sessionId);

			message.setContent(bytes);
			// The stream position is the header length. A non-API, non-multipart header is
			// 1+1+4+4+4+1 = 15 bytes; the multipart shorts add 6 more, giving 21.
			message.setPacketInfo(multipart, packetIndex, packetCount, blockSize, (short) bis.position());
			return message;
		}
		finally {
			// Closing in finally also covers the two InvalidRequestException paths and any failed
			// read.
			dis.close();
		}
	}
}
