package com.brilabex.communications.common.protocol;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.relationships.RelationshipTypes;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This internal class is used to receive and send multi-part Brilabex
 * Messages.
 */
public final class PacketCollection {
	private static Logger _logger = LoggerFactory.getLogger(PacketCollection.class);

	/**
	 * Upper bound on one part on the wire, header included.
	 */
	private static final short blockSize = 8192; // maximum physical payload size
	/**
	 * Packet index, packet count and block size, two bytes each, which a single-part header lacks
	 * but every sent part carries.
	 */
	private static final short MULTIPART_HEADER_OFFSET = 6; // added if multi-part is enabled for single packet

	private Packet[] _packets;
	private long _lastPacketReceiveTime = 0L;
	private byte _type = 0;
	private int _requestId = 0;
	private int _endpointId = -1;
	private int _sessionId = -1;
	private boolean _isAPIRequest = false;
	private boolean _adjust4MultiPart = false;
	private RelationshipTypes.BrilabexEntityTypes _entityType;
	private String _entityName;
	private short _headerSize = 0;
	private short _blockSize = 0;
	private short _receivedPacketCount = 0;
	private short _packetCount = 0;

	public PacketCollection() {

	}

	/**
	 * Splits a message into packets for sending. The content's header is measured once and
	 * rewritten in front of every part by sendMessages, so each part's data share is the block
	 * size minus that header.
	 */
	public PacketCollection(BrilabexMessage message) throws Exception {

		// first we need to determine if this is an APIRequestMessage
		if (message instanceof APIRequestMessage) {
			_isAPIRequest = true;
		} else {
			_isAPIRequest = false;
		}

		byte[] data = message.getContent();

		// determine how large the header will be
		_headerSize = calculateHeaderSize(data);

		int dataSize = data.length - _headerSize;
		int effectiveBlockSize = (short) (blockSize - _headerSize);

		// adjust for the multi-part header if the original message was not
		// multi-part
		if (adjust4MultiPart()) {
			// Example: a single-part, non-API header is 1+1+4+4+4+1 = 15 bytes, so each part
			// carries 8192 - 15 - 6 = 8171 data bytes. With the 21-byte multi-part header, every
			// sent part is then at most 8192 bytes.
			effectiveBlockSize -= MULTIPART_HEADER_OFFSET;
		}

		// NOTE: this will account for all packets UP TO the last packet
		short packetCount = (short) (dataSize / effectiveBlockSize);
		// determine with a little more accuracy if remaining bytes can be sent
		// in a single packet
		int remainingBytes = dataSize - (packetCount * effectiveBlockSize);

		// we have a packet for all but the last, which we need to determine...
		if (remainingBytes > 0) {
			packetCount++;
		}

		short packetIndex = 0;

		// starting position relative to the message content
		int sourcePosition = _headerSize;

		// full size of the actual data we need to send (used for segmenting)
		int remainingSize = dataSize;

		setRequestId(message.getContext().getRequestId());
		setEndpointId(message.getContext().getEndpointId());
		setSessionId(message.getContext().getSessionId());
		setType(message.getContext().getType());

		// set entity type and name
		if (isAPIRequest()) {
			// Entity fields are only read for API requests; sendMessages writes them into each
			// part only in that case.
			setEntityType(((APIRequestMessage) message).getRequestContext().getEntityType());
			setEntityName(((APIRequestMessage) message).getRequestContext().getEntityName());
		}

		setPacketCount(packetCount);

		// set new list of packets
		_packets = new Packet[_packetCount];

		// we'll use the same block size even though the block size is never sent
		// over the wire for non-multi-part messages
		setBlockSize(blockSize);

		// create collection of "packets"
		for (packetIndex = 1; packetIndex <= packetCount; packetIndex++) {

			// the packet containing the data
			Packet packet = new Packet();
			int bytesCopied = effectiveBlockSize;

			// if remaining bytes to be sent is less the size of the block,
			// compute for only the remaining bytes
			if (remainingSize < effectiveBlockSize) {
				bytesCopied = remainingSize;
			}

			byte[] packetData = new byte[bytesCopied];

			System.arraycopy(data, // source array
					sourcePosition, // the original position index
					packetData, 0, bytesCopied);

			packet.setData(packetData);

			// set the source position for the next copy
			sourcePosition += bytesCopied;
			remainingSize -= bytesCopied;

			_packets[packetIndex - 1] = packet;
		}

		if (_logger.isTraceEnabled()) {
			Object[] logParams = new Object[] { message.getMessageSize(), packetCount, _headerSize, dataSize, effectiveBlockSize };
			_logger.trace("Created new multi-part message [original length: {}, total packets: {}, header size: {}, data size: {}, effective block size: {}]", logParams);
		}
	}

	/**
	 * Returns the packets of this <code>PacketCollection</code>.
	 */
	private Packet[] getPackets() {
		return _packets;
	}

	/**
	 * Sends all messages in this collection to an IConnection instance. A call
	 * to this method should only be used for multipart messages.
	 * 
	 * @param connection
	 *            The <code>IConnection</code> instance to send messages to.
	 * @throws Exception
	 */
	public void sendMessages(IConnection connection) throws Exception {
		// Each part gets its own full header: version 1, the shared ids, multi-part flag 1, its
		// index, the count and the block size, plus the entity fields for API requests.
		short packetIndex = 0;

		if (_logger.isTraceEnabled()) {
			Object[] logParams = new Object[] { getRequestId(), getEndpointId(), getPacketCount() };
			_logger.trace("Preparing to send multi-part message [request id: {}, endpoint id: {}, packets: {}]", logParams);
		}

		for (Packet packet : getPackets()) {
			FastByteArrayOutputStream bos = new FastByteArrayOutputStream(getHeaderSize() + packet.getData().length);
			EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);

			dos.writeByte(1); // 1 byte (version)
			dos.writeByte(getType()); // 1 byte
			dos.writeInt(getRequestId()); // 4 bytes
			dos.writeInt(getEndpointId()); // 4 bytes
			dos.writeInt(getSessionId()); // 4 bytes
			dos.writeByte(1); // 1 byte (multi-part: yes)

			// Incremented before writing, so parts are numbered 1 to packet count in array order;
			// addMessage rejects index 0.
			packetIndex++;
			dos.writeShort(packetIndex); // 2 bytes
			dos.writeShort(getPacketCount()); // 2 bytes
			dos.writeShort(getBlockSize()); // 2 bytes

			if (isAPIRequest()) {
				dos.writeByte(getEntityType().code()); // 1 bytes
				dos.writeUTF8(getEntityName()); // 2 bytes (length) + n bytes (entity name)
			}

			// the actual data that was split up into multiple packets
			dos.write(packet.getData(), 0, packet.getData().length);
			dos.flush();

			connection.sendBinaryMessage(bos);

			dos.close();

			if (_logger.isTraceEnabled()) {
				Object[] logParams = new Object[] { packetIndex, getRequestId(), getEndpointId(), packet.getData().length };
				_logger.trace("Message part [packet: {}, request id: {}, endpoint id: {}, length: {}]", logParams);
			}
		}
	}

	/**
	 * Adds packets to this <code>PacketCollection</code>.
	 * 
	 * @param message
	 *            The message for which packets should be added to this
	 *            <code>PacketCollection</code> container. This can be called
	 *            for only those messages that are recognized as multi-part
	 *            before this action.
	 * @throws Exception
	 */
	public void addMessage(BrilabexMessage message) throws Exception {
		// Request and endpoint ids are checked before the first-part initialization below. The
		// expected values must therefore be set through setRequestId and setEndpointId before the
		// first part arrives, or the defaults 0 and -1 reject it.
		if (message.getContext().getRequestId() != _requestId) {
			String errorMsg = String.format("Multipart Request ID Does Not Match [expected: %d, actual: %d]", _requestId, (message.getContext()).getRequestId());
			throw new Exception(errorMsg);
		}

		if (message.getContext().getEndpointId() != _endpointId) {
			String errorMsg = String.format("Multipart Endpoint ID Does Not Match [expected: %d, actual: %d]", _endpointId, message.getContext().getEndpointId());
			throw new Exception(errorMsg);
		}

		if (!message.isMultipart()) {
			throw new Exception("Not A Multipart Message");
		}

		if (_logger.isTraceEnabled()) {
			_logger.trace("adding message part [{}]", message);
		}

		_lastPacketReceiveTime = System.currentTimeMillis();

		// initialize packet collection upon the 1st packet being received
		if (_receivedPacketCount == 0) {
			short packetCount = message.getPacketCount();
			if (packetCount <= 0) {
				throw new Exception("Invalid Packet Count [" + packetCount + "] Received For Request ID [" + _requestId + "]");
			}
			_type = message.getContext().getType();
			_packetCount = packetCount;
			_blockSize = message.getBlockSize();
			// Every later part is stripped by this same length, so all parts must share the first
			// part's header size.
			_headerSize = message.getHeaderSize();
			_requestId = message.getContext().getRequestId();
			_endpointId = message.getContext().getEndpointId();
			_sessionId = message.getContext().getSessionId();
			_packets = new Packet[_packetCount];
		}

		short packetIndex = message.getPacketIndex();

		// don't process out-of-bounds packets
		if (packetIndex < 1 || packetIndex > _packetCount) {
			throw new Exception("Invalid Packet [" + packetIndex + "] Received For Request ID [" + _requestId + "] - Expected [" + _packetCount + "]");
		}

		// extract the data content from the packet
		Packet newPacket = new Packet();
		byte[] messageData = message.getContent();
		// Keeps the copy below from reading past the content when the header is longer than the
		// message.
		if (getHeaderSize() < 0 || messageData.length < getHeaderSize()) {
			throw new Exception("Invalid Packet [" + packetIndex + "] Received For Request ID [" + _requestId + "] - Header Size [" + getHeaderSize() + "] Exceeds Length [" + messageData.length + "]");
		}
		byte[] data = new byte[messageData.length - getHeaderSize()];
		System.arraycopy(messageData, getHeaderSize(), data, 0, data.length);
		newPacket.setData(data);

		// if current index is not yet set, just assign
		if (_packets[packetIndex - 1] == null) {
			_packets[packetIndex - 1] = newPacket;

			// increment the counter so we know when all the packets have arrived
			_receivedPacketCount++;
		}
		// check for corruption or a duplicate
		else {
			Packet existingPacket = _packets[packetIndex - 1];

			// this shouldn't happen ... check for corruption
			if (!Arrays.equals(existingPacket.getData(), newPacket.getData())) {

				Object[] logParams = new Object[] { message, packetIndex, existingPacket.getData(), newPacket.getData() };
				_logger.error("CORRUPT message packet [message: {}, packet index: {}].  [EXISTING DATA] {} [NEW DATA] {}: ", logParams);
				throw new Exception("Duplicate Packet [" + packetIndex + "] Received For Request ID [" + _requestId + "]");

			} else {

				// duplicate should be ignored, but kept "as-is"
				_logger.warn("DUPLICATE message packet [message: {}, packet index: {}] has been ignored!", message, packetIndex);

			}
		}
	}

	private boolean isAPIRequest() {
		return _isAPIRequest;
	}

	public void setAPIRequest(boolean value) {
		_isAPIRequest = value;
	}

	private boolean adjust4MultiPart() {
		return _adjust4MultiPart;
	}

	private void setAdjust4MultiPart(boolean value) {
		_adjust4MultiPart = value;
	}

	/**
	 * Returns the BrilabexEntityTypes value of the entity for which
	 * <code>PacketCollection</code> is associated.
	 * 
	 * @return The BrilabexEntityTypes value of the entity for which
	 *         <code>PacketCollection</code> is associated.
	 */
	public RelationshipTypes.BrilabexEntityTypes getEntityType() {
		return _entityType;
	}

	/**
	 * Sets the BrilabexEntityTypes value of the entity for which
	 * <code>PacketCollection</code> is associated.
	 * 
	 * @param value
	 *            The BrilabexEntityTypes value of the entity for which
	 *            <code>PacketCollection</code> is associated.
	 */
	public void setEntityType(RelationshipTypes.BrilabexEntityTypes value) {
		_entityType = value;
	}

	/**
	 * Returns the thing/service/property name of the item which this pack is associated.
	 * 
	 * @return The name of the item which this pack is associated.
	 */
	public String getEntityName() {
		return _entityName;
	}

	/**
	 * Sets the thing/service/property name of the item which this pack is associated.
	 * 
	 * @param value
	 *            The name of the item which this pack is associated.
	 */
	public void setEntityName(String value) {
		_entityName = value;
	}

	/**
	 * Returns the ID of the connection endpoint that the messages within the collection are meant to be sent or received on.
	 * 
	 * @return The value of the ID of the connection endpoint that the messages within the collection are meant to be sent or received on.
	 */
	public int getEndpointId() {
		return _endpointId;
	}

	/**
	 * Sets the ID of the connection endpoint that the messages within the collection are meant to be sent or received on.
	 * 
	 * @param value
	 *            The ID of the connection endpoint that the messages within the collection are meant to be sent or received on.
	 */
	public void setEndpointId(int value) {
		_endpointId = value;
	}

	/**
	 * Returns the session id of the packet collection.  This value corresponds to the session id found in the PRIMITIVE message.
	 * 
	 * @return The session id of the packet collection.
	 */
	public int getSessionId() {
		return _sessionId;
	}

	/**
	 * Sets the session Id of the packet collection.  This value corresponds to the session id found in the PRIMITIVE message.
	 * 
	 * @param value
	 *            The session Id of the packet collection.
	 */

	private void setSessionId(int value) {
		_sessionId = value;
	}

	/**
	 * Returns the request Id of the packet collection.  This value corresponds to the request id found in the PRIMITIVE message.
	 * 
	 * @return The request Id of the packet collection.
	 */
	public int getRequestId() {
		return _requestId;
	}

	/**
	 * Sets the request Id of the packet collection.  This value corresponds to the request id found in the PRIMITIVE message.
	 * 
	 * @param id
	 *            The request Id of the packet collection.
	 */
	public void setRequestId(int id) {
		_requestId = id;
	}

	/**
	 * Returns the last tim a packet was received.
	 * 
	 * @return The last tim a packet was received.
	 */
	public long getLastPacketTime() {
		return _lastPacketReceiveTime;
	}

	/**
	 * Sets the type of message for thing packet collection.
	 * 
	 * @param value
	 *            The type of message contained within packet collection
	 */
	public void setType(byte value) {
		_type = value;
	}

	/**
	 * Returns the type of message for thing packet collection.
	 * 
	 * @return The type of message for thing packet collection.
	 */
	public byte getType() {
		return _type;
	}

	/**
	 * Returns the total packet count for this collection.
	 * 
	 * @return The total count for this collection.
	 */
	private short getPacketCount() {
		return _packetCount;
	}

	/**
	 * Sets the total packet count for this collection.
	 * 
	 * @param value
	 *            The new total count for this collection.
	 */
	public void setPacketCount(short value) {
		_packetCount = value;
	}

	/**
	 * Returns the block size for this collection.
	 * 
	 * @return The block size for this collection.
	 */
	private short getBlockSize() {
		return _blockSize;
	}

	/**
	 * Sets the block size for this collection.
	 * 
	 * @param value
	 *            The block size for this collection.
	 */
	public void setBlockSize(short value) {
		_blockSize = value;
	}

	/**
	 * Returns the header size for this collection.
	 * 
	 * @return The header size for this collection.
	 */
	private short getHeaderSize() {
		return _headerSize;
	}

	/**
	 * Sets the header size for this collection.
	 * 
	 * @param value
	 *            The size of the header for this collection.
	 */
	public void setHeaderSize(short value) {
		_headerSize = value;
	}

	/**
	 * Returns a value indicating whether or not all packets have been received.
	 * 
	 * @return <code>true</code> if all packets have been received;
	 *         <code>false</code> otherwise
	 */
	public boolean isCompleted() {
		// A fresh collection has both counts at zero; the first check keeps it from reporting
		// complete.
		return (_packetCount > 0) && (_receivedPacketCount == _packetCount);
	}

	/**
	 * Returns a combined byte array from all received packets.
	 * 
	 * @return A combined byte array from all received packets.
	 */
	public byte[] getCombinedPackets() {
		// Rebuilds one single-part message: the 15 fixed header bytes with the multi-part flag 0
		// and no index, count or block-size fields, then the entity fields for an API request,
		// then each part's data in index order. Call only once isCompleted() is true, since an
		// unfilled slot fails on getData().
		int totalSize = getHeaderSize();
		for (Packet packet : _packets) {
			totalSize += packet.getData().length;
		}

		FastByteArrayOutputStream bos = new FastByteArrayOutputStream(totalSize);
		EnhancedDataOutputStream dos = null;
		try {

			dos = new EnhancedDataOutputStream(bos);

			dos.writeByte(1); // 1 byte (version)
			dos.writeByte(getType()); // 1 byte
			dos.writeInt(getRequestId()); // 4 bytes
			dos.writeInt(getEndpointId()); // 4 bytes
			dos.writeInt(getSessionId()); // 4 bytes
			dos.writeByte(0); // 1 byte (multi-part: no)

			if (isAPIRequest()) {
				dos.writeByte(getEntityType().code()); // 1 byte
				dos.writeUTF8(getEntityName()); // 2 bytes (length) + n bytes (entity name)
			}

			for (Packet packet : _packets) {
				byte[] data = packet.getData();
				dos.write(data, 0, data.length);
			}

			dos.flush();

		} catch (Exception ignore) {

		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception ignore) {

			}
		}

		return bos.toByteArray();
	}

	/**
	 * Skips over the header fields without keeping them and returns how many bytes were consumed.
	 * For a single-part message it also turns on the multi-part adjustment, so it must run before
	 * adjust4MultiPart() is read.
	 */
	private short calculateHeaderSize(byte[] data) throws Exception {
		FastByteArrayInputStream bis = new FastByteArrayInputStream(data);
		EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);

		try {
			// message version, must be: 0x01
			byte version = dis.readByte(); // 1 byte

			// Only version 1 is understood; the byte count below depends on that layout.
			if (version != 1) {
				dis.close();
				throw new InvalidRequestException("Invalid Protocol Version [" + version + "]", RESTAPIConstants.StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
			}

			// code
			byte code = dis.readByte(); // 1 byte

			// request Id
			dis.readInt(); // 4 bytes

			// endpoint Id
			dis.readInt(); // 4 bytes

			// session Id
			dis.readInt(); // 4 bytes

			// multi-part flag
			byte isMultipart = dis.readByte(); // 1 byte

			if (isMultipart != 0) {
				// packet index
				dis.readShort(); // 2 bytes
				// number of message packets
				dis.readShort(); // 2 bytes
				// max block size
				dis.readShort(); // 2 bytes
			} else {
				// we will have to adjust the block size by the multi part
				// headers
				setAdjust4MultiPart(true);
			}

			// Entity type and length-prefixed name exist only for request codes whose method is an
			// API request. For example, a 4-byte name adds 1 + 2 + 4 = 7 bytes.
			if (RESTAPIConstants.isRequest(code)) {
				RESTAPIConstants.Method method = RESTAPIConstants.Method.fromCode(code);

				if (method.isAPIRequest()) {
					// entity type
					dis.readByte(); // 1 byte
					// entity name
					dis.readUTF8(); // 2 bytes (length) + n
					// bytes (entity name)
				}
			}

			// header size = total bytes read
			return (short) bis.position();

		} finally {
			dis.close();
		}
	}
}
