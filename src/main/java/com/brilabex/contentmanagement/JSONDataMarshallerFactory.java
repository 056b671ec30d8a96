/*
 * Creates JSON data marshallers and unmarshallers; reading works from a file path or an input
 * stream, writing only to a file path.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.relationships.RelationshipTypes;

import java.io.InputStream;
import java.io.OutputStream;

public class JSONDataMarshallerFactory implements IDataMarshallerFactory {

	@Override
	public IEntityDataMarshaller getEntityMarshaller(String exportFilePath, RelationshipTypes.BrilabexRelationshipTypes type,
			String name, int fileSize, SerializationOptions options) throws Exception {
		// The fileSize argument is not used; the type's enum name goes into the entity header.
		return new JSONDataMarshaller(exportFilePath, type.name(), name, options);
	}

	@Override
	public IEntityDataMarshaller getEntityMarshaller(OutputStream stream, RelationshipTypes.BrilabexRelationshipTypes type,
			String entityName, SerializationOptions options) throws Exception {
		// Writing to a stream always throws NotImplementedException.
		throw new NotImplementedException();
	}

	@Override
	public IEntityDataUnmarshaller getEntityUnmarshaller(String importFilePath) throws Exception {
		return new JSONDataUnmarshaller(importFilePath);
	}

	@Override
	public IEntityDataUnmarshaller getEntityUnmarshaller(InputStream stream) throws Exception {
		return new JSONDataUnmarshaller(stream);
	}

}
