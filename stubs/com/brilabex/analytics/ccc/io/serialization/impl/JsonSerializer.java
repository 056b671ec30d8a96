package com.brilabex.analytics.ccc.io.serialization.impl;

import com.brilabex.analytics.ccc.io.serialization.Serializer;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for an anomaly-detection library that is not available: JSON through Jackson. Objects
 * are written and read by their fields (getters are not used), so message classes with final
 * fields and a no-argument constructor round-trip; unknown JSON fields are ignored.
 */
public class JsonSerializer implements Serializer {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	@Override
	public void serialize(Object message, Class<?> type, OutputStream out) throws IOException {
		MAPPER.writerFor(type).writeValue(out, message);
	}

	@Override
	public <T> T deserialize(InputStream in, Class<T> type) throws IOException {
		return MAPPER.readValue(in, type);
	}
}
