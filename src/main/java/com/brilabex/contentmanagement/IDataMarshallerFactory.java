package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.relationships.RelationshipTypes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface definition for factories that create entity data marshaller objects to read/write
 * InfoTables to/from streams
 */
public interface IDataMarshallerFactory
{
    /**
     * Creates a stream marshaller for the provided output path
     */
    public IEntityDataMarshaller getEntityMarshaller(String outputPath, RelationshipTypes.BrilabexRelationshipTypes collectionType,
                                                     String absoluteDataPath, int maxRowsPerFile, SerializationOptions options) throws Exception;

    /**
     * Stream variant: unlike the path variant it takes no maxRowsPerFile, so every row written
     * goes to the one caller-supplied stream.
     */
    public IEntityDataMarshaller getEntityMarshaller(OutputStream outputStream, RelationshipTypes.BrilabexRelationshipTypes collectionType,
                                                     String absoluteDataPath, SerializationOptions options) throws Exception;

    /** Creates an Entity unmarshaller that accepts a document source */
    public IEntityDataUnmarshaller getEntityUnmarshaller(String inputPath) throws Exception;

    /** Creates an Entity unmarshaller that accepts an input stream */
    public IEntityDataUnmarshaller getEntityUnmarshaller(InputStream inputPath) throws Exception;

}
