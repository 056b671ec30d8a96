/*
 * Creates Smile marshallers and unmarshallers for a file path or an open stream, each method
 * passing its arguments straight to the matching constructor.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Concrete factory class for creating Smile entity marshaller objects.
 */
public class SmileEntityMarshallerFactory implements IEntityMarshallerFactory
{
    @Override
    public IEntityMarshaller getEntityMarshaller(String exportFilePath, SerializationOptions options) throws Exception
    {
        return new SmileEntityMarshaller(exportFilePath, options);
    }

    @Override
    public IEntityMarshaller getEntityMarshaller(OutputStream outputStream, SerializationOptions options) throws Exception
    {
        return new SmileEntityMarshaller(outputStream, options);
    }
    
    @Override
    public IEntityUnmarshaller getEntityUnmarshaller(String importFilePath) throws Exception
    {
        // The unmarshaller reads and decompresses the whole input in its constructor, so an
        // unreadable file fails here.
        return new SmileEntityUnmarshaller(importFilePath);
    }

    @Override
    public IEntityUnmarshaller getEntityUnmarshaller(InputStream inputStream) throws Exception 
	{
		return new SmileEntityUnmarshaller(inputStream);
	}
}
