/*
 * Converts JSONObject values to UTF-8 bytes and back, so one instance can serve as both the
 * serializer and the deserializer for JSON payloads.
 */
package com.brilabex.serialization;

import com.brilabex.logging.LogUtilities;
import com.brilabex.queue.Deserializer;
import com.brilabex.queue.Serializer;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Codec implementation that converts between JSON objects and byte arrays
 */
public final class JSONObjectCodec implements Serializer<JSONObject>, Deserializer<JSONObject> {
	
	private static final Charset UNICODE = Charset.forName("UTF-8");
	
	@Override
	public JSONObject deserialize(byte[] content) {
		// Any failure is logged and rethrown as IllegalArgumentException with the cause kept,
		// whether it is a null array or text that is not a JSON object.
		try {
			String rawJson = new String(content, UNICODE);
			return new JSONObject(rawJson);
		}
		catch(Exception e) {
			LogUtilities.logExceptionDetails(this.getClass(), e);
			throw new IllegalArgumentException("Could not parse the returned JSON object", e);
		}
	}

	@Override
	public byte[] serialize(JSONObject value) {
		try {
			String rawJson = value.toString();
			return rawJson.getBytes(UNICODE);
		}
		catch(Exception e) {
			LogUtilities.logExceptionDetails(this.getClass(), e);
			throw new IllegalArgumentException("Could not serialize the provided JSON object", e);
		}
	}
	
}
