/*
 * Maps the marshaller factory interface onto the Smile classes. File exports go through
 * SplittingSmileDataMarshaller with the prefix data and the given file size limit, while stream
 * exports and both import forms use the single-stream Smile marshaller and unmarshaller. The
 * relationship type is passed on as its enum constant name.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.relationships.RelationshipTypes;

import java.io.InputStream;
import java.io.OutputStream;

public class SmileDataMarshallerFactory implements IDataMarshallerFactory
{

    @Override
    public IEntityDataMarshaller getEntityMarshaller(String exportFilePath, RelationshipTypes.BrilabexRelationshipTypes type, String entityName, int fileSize, SerializationOptions options) throws Exception
    {
        return new SplittingSmileDataMarshaller(exportFilePath, "data", type.name(), entityName, fileSize, options);
    }

    @Override
    public IEntityDataMarshaller getEntityMarshaller(OutputStream stream, RelationshipTypes.BrilabexRelationshipTypes type, String entityName, SerializationOptions options) throws Exception
    {
        // Stream exports have no size limit, so output goes into a single stream with the default
        // block size.
        return new SmileDataMarshaller(stream, type.name(), entityName, options);
    }

    @Override
    public IEntityDataUnmarshaller getEntityUnmarshaller(String importFilePath) throws Exception
    {
        return new SmileDataUnmarshaller(importFilePath);
    }

    @Override
    public IEntityDataUnmarshaller getEntityUnmarshaller(InputStream stream) throws Exception
    {
        return new SmileDataUnmarshaller(stream);
    }

}
