/*
 * Writes strings as UTF-8 bytes behind a length prefix: one byte for up to 127 bytes, otherwise a
 * four-byte int with its top bit set. For example, 200 bytes give 0x800000C8; its first byte has
 * bit 7 set, which tells the two forms apart.
 */
package com.brilabex.common.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/*
 * Enhanced output stream with support for UTF-8.
 */
public final class EnhancedDataOutputStream extends DataOutputStream 
{		
	private Charset UTF8 = Charset.forName("UTF-8");	
	
    public EnhancedDataOutputStream(OutputStream out) 
    {
    	super(out);
    }
	
	public void writeUTF8(String utf8)  throws IOException   
	{
		byte[] bytes = utf8.getBytes(UTF8);
		if (bytes.length <= 127) {
			writeByte((byte) bytes.length);
        } else {
        	int length = bytes.length;
            length |= 0x80000000;
            writeInt(length);
        }		
		this.write(bytes, 0, bytes.length);		
	}
}
