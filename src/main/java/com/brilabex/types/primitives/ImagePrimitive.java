package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ImagePrimitive.java
 * Primitive for images: the raw bytes of the picture, base64 text in every string form
 */
public final class ImagePrimitive implements IPrimitiveType<ImagePrimitive, byte[]>, Cloneable {
	
	/** The binary content. */
	private byte[] _content = new byte[0];
	
	/**
	 * Constructors
	 */
	public ImagePrimitive() {
		
	}

	/**
	 * Instantiates a new image primitive.
	 *
	 * @param encodedData the encoded data
	 */
	public ImagePrimitive(String encodedData) {
		try {
			// Input that fails to decode yields an empty image instead of an exception.
			_content = new Base64Decoder(encodedData).processBytes();
		}
		catch (Exception exe) {
			_content = new byte[0];
		}
	}
	
	/**
	 * Instantiates a new image primitive.
	 *
	 * @param bytes the bytes
	 */
	public ImagePrimitive(byte[] bytes) {
		// Keeps the caller's array, so later changes to that array show through this primitive.
		_content = bytes;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.types.primitives.IPrimitiveType#getBaseType()
	 */
	public BaseTypes getBaseType() {
		return BaseTypes.IMAGE;
	}

	/**
	 * The MIME type of the image, told from the first bytes of its content. Content that matches
	 * no known image format gives "image/unknown".
	 *
	 * @return the MIME type
	 */
	public String getMimeType() {
		byte[] b = _content;
		// Checks run in order and the first match wins. The loose four-byte icon check therefore
		// sits below the more specific signatures. Null or short content fails every check and
		// ends at image/unknown.
		if (startsWith(b, 0, 0x89, 'P', 'N', 'G')) return "image/png";
		if (startsWith(b, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
		if (startsWith(b, 0, 'G', 'I', 'F', '8')) return "image/gif";
		if (startsWith(b, 0, 'B', 'M')) return "image/bmp";
		if (startsWith(b, 0, 0, 0, 1, 0)) return "image/x-icon";
		// Needs at least 12 bytes, because the second signature starts at offset 8.
		if (startsWith(b, 0, 'R', 'I', 'F', 'F') && startsWith(b, 8, 'W', 'E', 'B', 'P')) return "image/webp";
		if (startsWith(b, 0, 'I', 'I', 42, 0) || startsWith(b, 0, 'M', 'M', 0, 42)) return "image/tiff";
		if (b != null) {
			// Only the first 256 bytes are decoded, so an svg tag that starts later is not found.
			// trim lets leading whitespace come before the tag.
			String start = new String(b, 0, Math.min(b.length, 256), java.nio.charset.StandardCharsets.UTF_8).trim();
			if (start.startsWith("<svg") || (start.startsWith("<?xml") && start.contains("<svg"))) return "image/svg+xml";
		}
		return "image/unknown";
	}
	
	/**
	 * True when content holds the signature at the offset. Null or too-short content gives false
	 * instead of an index error.
	 */
	private static boolean startsWith(byte[] content, int offset, int... signature) {
		if (content == null || content.length < offset + signature.length) return false;
		for (int i = 0; i < signature.length; i++) {
			// Masking with 0xFF maps the signed byte to 0..255, so signature values above 127,
			// such as 0x89, can match.
			if ((content[offset + i] & 0xFF) != signature[i]) return false;
		}
		return true;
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
		return getStringValue();	// Images are returned as base64 strings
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
		// Images have no order, so this is always -1 whatever the argument.
		return -1;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(ImagePrimitive v1, ImagePrimitive v2) {
		// Orders images by length only. Contents are never compared, so equal-length images compare
		// as 0.
		return new Integer(v1.getValue().length).compareTo(v2.getValue().length);
	}
	
	/**
	 * Create a new Image instance from a primitive object instance.
	 *
	 * @param data the data
	 * @return the new Image instance
	 */
	public static ImagePrimitive convertFromObject(Object data) throws Exception {
		// A null argument matches no branch and reaches the conversion error.
		if (data instanceof byte[]) {
			return new ImagePrimitive((byte[])data);
		}
		else if (data instanceof String) {
			return new ImagePrimitive((String)data);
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
	public ImagePrimitive clone() {
		// Copies the array so the clone and this instance never share bytes.
		return new ImagePrimitive(Arrays.copyOf(_content, _content.length));
	}
	
	/**
	 * Create a new Image instance from a property element.
	 *
	 * @param content the parsed XML node
	 * @return the new Image instance
	 */
	public static ImagePrimitive convertFromXML(Element content) {
		// XML text goes through the String constructor, so text that fails to decode gives an
		// empty image, not an exception.
		return new ImagePrimitive(XMLUtilities.getNodeValue(content));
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
		// Only creates the text node from parent's owner document. The caller appends it.
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}
	
	/**
	 * Create a new Image value from a stream of data.
	 *
	 * @param dis the input stream
	 * @return the new Image instance
	 */
	public static ImagePrimitive readFromStream(EnhancedDataInputStream dis)	throws Exception {
		// Length prefix written by writeToStream.
		int byteCount = dis.readInt();
		// A negative length is rejected before any buffer is sized from it.
		if (byteCount < 0) {
			throw new IOException("Invalid image length: " + byteCount);
		}
		byte[] content = readBytes(dis, byteCount);
		return new ImagePrimitive(content);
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
			// readFully fills the whole chunk or throws, so a stream that ends early never yields
			// a shortened image.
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
		// A null value throws NullPointerException here, before any byte is written.
		int byteCount = getValue().length;
		// Int length prefix, then the raw bytes. readFromStream expects exactly this layout.
		dos.writeInt(byteCount);
		dos.write(getValue());
	}
}
