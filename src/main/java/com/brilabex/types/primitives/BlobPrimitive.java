package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * BlobPrimitive.java
 * Primitive for blobs
 */
public final class BlobPrimitive implements IPrimitiveType<BlobPrimitive, byte[]>, Cloneable {
	
	/** The binary content. */
	private byte[] _content = new byte[0];
	
	/**
	 * Constructors
	 */
	public BlobPrimitive() {
		
	}

	/**
	 * Instantiates a new blob primitive.
	 *
	 * @param encodedData the encoded data
	 */
	public BlobPrimitive(String encodedData) {
		try {
			// Input that fails to decode yields an empty blob instead of an exception.
			_content = new Base64Decoder(encodedData).processBytes();
		}
		catch (Exception exe) {
			_content = new byte[0];
		}
	}
	
	/**
	 * Instantiates a new blob primitive.
	 *
	 * @param bytes the bytes
	 */
	public BlobPrimitive(byte[] bytes) {
		// Keeps the caller's array, so later changes to that array show through this primitive.
		_content = bytes;
	}
	
	/**
	 * Instantiates a new blob primitive.
	 *
	 * @param byteStream the byte stream
	 */
	public BlobPrimitive(ByteArrayInputStream byteStream) {
		try {
			// For a ByteArrayInputStream, available() is the count of unread bytes, so this takes
			// the rest of the stream in one read.
			_content = new byte[byteStream.available()];
			byteStream.read(_content);
		}
		catch (IOException ioe) {
			_content = new byte[0];			
			ioe.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getBaseType()
	 */
	public BaseTypes getBaseType() {
		return BaseTypes.BLOB;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getValue()
	 */
	public byte[] getValue() {
		return _content;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#setValue(java.lang.Object)
	 */
	public void setValue(byte[] value) {
		_content = value;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getSerializedValue()
	 */
	public Object getSerializedValue() {
		return getStringValue();
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getJSONSerializedValue()
	 */
	@Override
	public Object getJSONSerializedValue() {
		return getStringValue();	// Blobs are returned as base64 strings
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToGenerator(com.fasterxml.jackson.core.JsonGenerator)
	 */
	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeString(getStringValue());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object value) {
		return -1;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(BlobPrimitive v1, BlobPrimitive v2) {
		// Orders blobs by length only. Contents are never compared, so equal-length blobs compare
		// as 0.
		return new Integer(v1.getValue().length).compareTo(v2.getValue().length);
	}
	
	/**
	 * Create a new Blob instance from a primitive object instance.
	 *
	 * @param data the data
	 * @return the new Blob instance
	 */
	public static BlobPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof byte[]) {
			return new BlobPrimitive((byte[])data);
		}
		else if (data instanceof String) {
			return new BlobPrimitive((String)data);
		}
		else if (data instanceof Document) {
			return convertFromXML(((Document) data).getDocumentElement());
		}
		BaseTypes.generateConversionException(data, BaseTypes.IMAGE);
		return null;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public BlobPrimitive clone() {
		// Copies the array so the clone and this instance never share bytes.
		return new BlobPrimitive(Arrays.copyOf(_content, _content.length));
	}
	
	/**
	 * Create a new Blob instance from a property element.
	 *
	 * @param content the parsed XML node
	 * @return the new Blob instance
	 */
	public static BlobPrimitive convertFromXML(Element content) {
		return new BlobPrimitive(XMLUtilities.getNodeValue(content));
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getStringValue()
	 */
	public String getStringValue() {
		// Base64 text is the form used for serialized, JSON and XML output alike.
		return new Base64Encoder(_content).processString();
	}

	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#convertToXML(org.w3c.dom.Element)
	 */
	public Node convertToXML(Element parent) {
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}
	
	/**
	 * Create a new Blob value from a stream of data.
	 *
	 * @param dis the input stream
	 * @return the new Blob instance
	 */
	public static BlobPrimitive readFromStream(EnhancedDataInputStream dis)	throws Exception {
		int byteCount = dis.readInt();
		// A negative length is rejected before any buffer is sized from it.
		if (byteCount < 0) {
			throw new IOException("Invalid blob length: " + byteCount);
		}
		byte[] content = readBytes(dis, byteCount);
		return new BlobPrimitive(content);
	}
	
	/**
	 * Reads the given number of bytes in chunks, so memory grows only with the data actually received.
	 *
	 * @param dis the input stream
	 * @param byteCount the number of bytes to read
	 * @return the bytes read
	 */
	private static byte[] readBytes(EnhancedDataInputStream dis, int byteCount) throws Exception {
		// Memory grows with the bytes actually read, so a large declared length reserves at most
		// one chunk up front. For example, 20000 bytes are read as 8192, 8192 and 3616. A count of
		// zero skips the loop and returns an empty array.
		final int chunkSize = 8192;
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(byteCount, chunkSize));
		int remaining = byteCount;
		while (remaining > 0) {
			byte[] chunk = new byte[Math.min(remaining, chunkSize)];
			dis.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#writeToStream(com.brilabex.common.utils.EnhancedDataOutputStream)
	 */
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		int byteCount = getValue().length;
		// Int length prefix, then the raw bytes. readFromStream expects exactly this layout.
		dos.writeInt(byteCount);
		dos.write(getValue());
	}
}
