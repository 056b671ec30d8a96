package com.brilabex.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/*
 * Enhanced input stream with native support for UTF-8.
 */
public final class EnhancedDataInputStream extends DataInputStream 
{		
	private Charset UTF8 = Charset.forName("UTF-8");	
	
    public EnhancedDataInputStream(InputStream in) 
    {
    	super(in);
    }
	
	public String readUTF8() throws IOException 
	{
		// Length prefix: a first byte with the high bit clear is the whole length, 0 to 127.
		// Otherwise that byte starts a 4-byte big-endian int whose top bit is a flag, e.g.
		// 0x8000012C means 300 bytes.
		byte byteLength = this.readByte();
	    int length;
	    if ((byteLength & 128) == 0) {
	        length = (byteLength);
	    } else {
	    	// The flag byte is the int's high byte: read the three other bytes and drop the flag bit.
	    	length = (byteLength << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
	    	length &= 0x7FFFFFFF;
	    }

	    // Reads in chunks of at most 8192 bytes and loops because read may return fewer bytes than
	    // asked. A zero length yields an empty string.
	    int chunkSize = Math.min(length, 8192);
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
	    byte[] chunk = new byte[chunkSize];
	    int remaining = length;
	    while (remaining > 0) {
	    	int count = this.read(chunk, 0, Math.min(remaining, chunk.length));
	    	if (count < 0) {
	    		throw new EOFException();
	    	}
	    	bytes.write(chunk, 0, count);
	    	remaining -= count;
	    }
	    return new String(bytes.toByteArray(), UTF8);
	}	
}
