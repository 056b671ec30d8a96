package com.brilabex.analytics.ccc.io.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for an anomaly-detection library that is not available: turns message objects into
 * bytes and back.
 */
public interface Serializer {

	/**
	 * Writes the message, read as the given type, to the stream.
	 */
	void serialize(Object message, Class<?> type, OutputStream out) throws IOException;

	/**
	 * Reads one message of the given type from the stream.
	 */
	<T> T deserialize(InputStream in, Class<T> type) throws IOException;
}
