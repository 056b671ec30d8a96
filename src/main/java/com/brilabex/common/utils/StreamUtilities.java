package com.brilabex.common.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Provides methods for working with streams of binary data */
public final class StreamUtilities 
{   
    /**  Creates a new <code>StreamUtilities</code> instance. */
    private StreamUtilities()
    {}
    
    /** Convert a byte array to an input stream. */
    public static ByteArrayInputStream byteArrayToStream(byte[] data)
    {
        return new ByteArrayInputStream(data);
    }
    
    /** Convert an integer to a byte array. */
    public static byte[] integerToBytes( int value )
    {
        // ByteBuffer is big-endian by default. Example: 1 becomes {0, 0, 0, 1}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** Convert a long to a byte array. */
    public static byte[] longToBytes( long value )
    {
        return ByteBuffer.allocate( 8 ).putLong( value ).array();
    }
    
    /** Convert a double to a byte array. */
    public static byte[] doubleToBytes( double value )
    {
        // Writes the IEEE 754 bits of the double in big-endian order, 8 bytes.
        return ByteBuffer.allocate( 8 ).putDouble( value ).array();
    }
    
    /** Convert a boolean to a byte array. */
    public static byte[] booleanToBytes( boolean value )
    {
        if ( value )
            return ByteBuffer.allocate( 1 ).put((byte)1).array();
        
        return ByteBuffer.allocate( 1 ).put((byte)0).array();
    }
    
    /** Convert a string to a byte array. */
    public static byte[] stringToBytes( String value )
    {
        // Uses the platform default charset, the same one readStreamToString decodes with, so the
        // two only match on the same default.
        return value.getBytes();
    }
    
    
    /** Read an input stream into a byte array. */
    public static byte[] readStreamToByteArray( InputStream stream ) throws Exception
    {
        // An empty stream yields a zero-length array, not null.
        byte[] data = new byte[0];
        
        int bufferSize = 65536;
        byte[] buffer = new byte[bufferSize];
        int totalBytesRead = 0;
        int bytesRead = 0;
        // Reads until end of stream but does not close it; the caller keeps ownership.
        while((bytesRead = stream.read(buffer)) != -1)
        {
            totalBytesRead += bytesRead;
            // Only bytesRead bytes are copied, so leftover bytes from an earlier, longer read are
            // never appended.
            data = StreamUtilities.appendArray( data, buffer, bytesRead );
        }
        
        return data;
    }
    
    /** Read an input stream into a string. */
    public static String readStreamToString( InputStream stream ) throws Exception
    {
        byte[] bytes = readStreamToByteArray(stream);
        
        return new String( bytes );
    }
    
    
    /** Append a partial byte array onto a byte array. */
    protected static byte[] appendArray( byte[] array, byte[] arrayToAppend, int lengthToAppend )
    {
        // lengthToAppend must not exceed arrayToAppend.length, or arraycopy throws.
        byte[] temp = new byte[array.length + lengthToAppend];
        
        System.arraycopy( array, 0, temp, 0, array.length );
        
        System.arraycopy( arrayToAppend, 0, temp, array.length, lengthToAppend );
        
        return temp;
    }
}
