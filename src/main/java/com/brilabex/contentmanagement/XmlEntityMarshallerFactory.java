/*
 * Supplies the XML form of entity marshalling: each method builds a new XML marshaller or
 * unmarshaller around either a file path or an already open stream. Calls are independent and the
 * factory holds no state.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;

import java.io.InputStream;
import java.io.OutputStream;

public class XmlEntityMarshallerFactory implements IEntityMarshallerFactory
{
    /*
     *  (non-Javadoc)
     * @see com.brilabex.contentmanagement.IEntityMarshallerFactory#getEntityMarshaller(java.lang.String, com.brilabex.common.utils.SerializationOptions)
     */
    @Override
    public IEntityMarshaller getEntityMarshaller(String exportFilePath, SerializationOptions serializationOptions) throws Exception
    {
        // Writing to a path and writing to a stream differ only in the constructor chosen; the
        // same serialization options pass straight through.
        return new XmlEntityMarshaller(exportFilePath, serializationOptions);
    }


    /*
     *  (non-Javadoc)
     * @see com.brilabex.contentmanagement.IEntityMarshallerFactory#getEntityMarshaller(java.io.OutputStream, com.brilabex.common.utils.SerializationOptions)
     */
    @Override
    public IEntityMarshaller getEntityMarshaller(OutputStream outputStream, SerializationOptions serializationOptions) throws Exception
    {
        return new XmlEntityMarshaller(outputStream, serializationOptions);
    }


    /*
     *  (non-Javadoc)
     * @see com.brilabex.contentmanagement.IEntityMarshallerFactory#getEntityUnmarshaller(java.lang.String)
     */
    @Override
    public IEntityUnmarshaller getEntityUnmarshaller(String importFilePath) throws Exception
    {
        // Import needs no serialization options here, unlike export.
        return new XmlEntityUnmarshaller(importFilePath);
    }


    /*
     *  (non-Javadoc)
     * @see com.brilabex.contentmanagement.IEntityMarshallerFactory#getEntityUnmarshaller(java.io.InputStream)
     */
    @Override
    public IEntityUnmarshaller getEntityUnmarshaller(InputStream inputStream) throws Exception
    {
        return new XmlEntityUnmarshaller(inputStream);
    }
}
