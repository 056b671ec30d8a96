package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class StringCodingHelper {
    private static Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The prefix counts UTF-8 bytes, not characters. Up to 127 bytes gets one length byte. Longer
     * strings get a 4-byte int with the top bit set, so 200 bytes gives 0x800000C8. The buffer
     * needs room for the prefix plus the bytes.
     */
    public static void writeUTF8(ByteBuffer buffer, String value) {
        byte[] bytes = value.getBytes(UTF8);
        if (bytes.length <= 127) {
            buffer.put((byte) (bytes.length));
        } else {
            int length = bytes.length;
            length |= 0x80000000; //set first bit in int to 1
            buffer.putInt(length);
        }
        buffer.put(bytes);
    }

    public static String readUTF8(ByteBuffer buffer) {
        // Peeks at the length without moving the position. A 4-byte prefix is only ever written
        // for lengths over 127, so the length alone tells the prefix width.
        int length = getUTF8StringSize(buffer, buffer.position());

        // Advance Position past the length bytes so position is at the beginning of the string's actual data
        int advanceSizeBytes = length > 127 ? 4 : 1;
        buffer.position(buffer.position() + advanceSizeBytes);

        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, UTF8);
    }
    
    /**
     * Returns the size of the UTF string at the given index
     * @param buffer
     * @param indexToUTFSize index to start looking for the UTF string's size
     * @return Size of the UTF string at the given index.
     */
    private static int getUTF8StringSize(ByteBuffer buffer,int indexToUTFSize){
    	int entityNameLength = 0;
    	byte byteLength = buffer.get(indexToUTFSize); //either the whole length or the first byte of a four-byte length
    	if ((byteLength & 0x80) == 0) { //high bit clear: single-byte length
    		// High bit clear means 0-127, so the signed byte cannot be negative here.
    		entityNameLength = byteLength;
    	} else {
    		entityNameLength = buffer.getInt(indexToUTFSize); //high bit set: re-read the length as an int
    		//clear the marker bit set by writeUTF8() to get the real length
    		entityNameLength &= 0x7FFFFFFF;
    	}
    	return entityNameLength;
    }
    
    /**
     * Returns the size of the UTF string at the given index plus the size of the length bytes for the string 
     * @param buffer
     * @param indexToUTFSize	index to start looking for the UTF string's size
     * @return	total size of the string.
     */
    public static int getUTF8TotalSize(ByteBuffer buffer,int indexToUTFSize){
    	int stringSize = getUTF8StringSize(buffer, indexToUTFSize);
    	// Same rule as writeUTF8. A 200-byte string totals 204 and a 5-byte string totals 6.
    	int sizeOfSizeBytes = stringSize > 127 ? 4 : 1; //add sizeof int if bigger than 127 or a byte otherwise
    	return stringSize+sizeOfSizeBytes;
    }
}
