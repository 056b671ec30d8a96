package com.brilabex.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose text has its keys in sorted order, at every level (objects inside it and
 * inside its arrays too), so equal content always gives the same text.
 */
public class SortedJSONObject extends JSONObject {

	/**
	 * A shallow copy of the given object: the values are shared, not copied.
	 */
	public SortedJSONObject(JSONObject source) {
		super();
		for (String key : source.keySet()) {
			put(key, source.opt(key));
		}
	}

	/**
	 * Writes the object as JSON text with sorted keys; toString() and toString(int) write through
	 * here. With an indentFactor above 0 each member goes on a line of its own.
	 */
	@Override
	public Writer write(Writer writer, int indentFactor, int indent) throws JSONException {
		try {
			writeObject(writer, this, indentFactor, indent);
			return writer;
		} catch (IOException e) {
			// The inherited write signature cannot throw IOException, so it is wrapped in the
			// unchecked JSONException.
			throw new JSONException(e);
		}
	}

	private static void writeObject(Writer writer, JSONObject object, int indentFactor, int indent) throws IOException {
		List<String> keys = new ArrayList<>(object.keySet());
		// Natural String order compares UTF-16 code units, so uppercase sorts first: keys "b",
		// "B", "a" come out as "B", "a", "b".
		Collections.sort(keys);
		int newIndent = indent + indentFactor;
		writer.write('{');
		boolean first = true;
		for (String key : keys) {
			if (!first) {
				writer.write(',');
			}
			newLine(writer, indentFactor, newIndent);
			writer.write(quote(key));
			writer.write(':');
			if (indentFactor > 0) {
				writer.write(' ');
			}
			writeValue(writer, object.opt(key), indentFactor, newIndent);
			first = false;
		}
		// An empty object prints as "{}" with no line break inside.
		if (!first) {
			newLine(writer, indentFactor, indent);
		}
		writer.write('}');
	}

	private static void writeArray(Writer writer, JSONArray array, int indentFactor, int indent) throws IOException {
		int newIndent = indent + indentFactor;
		writer.write('[');
		// Array elements keep their order; only object keys are sorted.
		for (int i = 0; i < array.length(); i++) {
			if (i > 0) {
				writer.write(',');
			}
			newLine(writer, indentFactor, newIndent);
			writeValue(writer, array.opt(i), indentFactor, newIndent);
		}
		if (array.length() > 0) {
			newLine(writer, indentFactor, indent);
		}
		writer.write(']');
	}

	private static void writeValue(Writer writer, Object value, int indentFactor, int indent) throws IOException {
		if (value instanceof JSONObject) {
			writeObject(writer, (JSONObject) value, indentFactor, indent);
		} else if (value instanceof JSONArray) {
			writeArray(writer, (JSONArray) value, indentFactor, indent);
		} else {
			writer.write(JSONObject.valueToString(value));
		}
	}

	private static void newLine(Writer writer, int indentFactor, int indent) throws IOException {
		if (indentFactor > 0) {
			writer.write('\n');
			// With indentFactor 2, a member two levels deep gets 4 spaces.
			for (int i = 0; i < indent; i++) {
				writer.write(' ');
			}
		}
	}
}
