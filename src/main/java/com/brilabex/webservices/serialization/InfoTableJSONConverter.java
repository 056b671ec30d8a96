/*
 * Serializes an InfoTable as JSON by delegating to JSONUtilities.writeInfoTableToWriter with the
 * given options. The properties map is part of the interface but is not read. toStream only wraps
 * the byte stream in a UTF-8 writer and calls toWriter.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.InfoTable;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Thread Safe InfoTableJSONConverter
 * 
 */
public final class InfoTableJSONConverter implements IInfoTableSerializer
{

	public InfoTableJSONConverter()
	{
	}

	@Override
	public final void toStream(OutputStream stream, InfoTable it, NamedValueCollection properties, SerializationOptions options) throws Exception
	{
		OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
		toWriter(writer, it, properties, options);
	}

	@Override
	public final void toWriter(Writer writer, InfoTable it, NamedValueCollection properties, SerializationOptions options) throws Exception
	{
		JSONUtilities.writeInfoTableToWriter(writer, it, options);
	}

}
