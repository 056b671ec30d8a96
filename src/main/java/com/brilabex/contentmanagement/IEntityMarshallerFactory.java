package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface definition for factories that create marshaller objects based off of serialized content
 */
public interface IEntityMarshallerFactory
{
    /** Creates a document marshaller for the provided output path */
    IEntityMarshaller getEntityMarshaller(String outputPath, SerializationOptions options) throws Exception;

    /** Creates a document marshaller for the provided output stream */
    public IEntityMarshaller getEntityMarshaller(OutputStream outputStream, SerializationOptions options) throws Exception;

    /** Creates a document unmarshaller for the provided input path */
    public IEntityUnmarshaller getEntityUnmarshaller(String inputPath) throws Exception;

    /** Creates a document unmarshaller for the provided input stream */
    public IEntityUnmarshaller getEntityUnmarshaller(InputStream inputPath) throws Exception;

}
