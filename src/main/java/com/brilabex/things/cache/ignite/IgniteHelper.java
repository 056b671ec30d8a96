/*
 * Resolves one named field from a positional value array: the name gives the index, an empty slot
 * falls back to the default at that index, and a NullValue marker becomes null.
 */
package com.brilabex.things.cache.ignite;

import com.brilabex.things.cache.ignite.query.NullValue;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;

public class IgniteHelper {
	public static IPrimitiveType<?, ?> getValue(String fieldName, Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults, IPrimitiveType<?, ?>[] values){
		int index = fieldIndex.get(fieldName);
		IPrimitiveType<?, ?> result = values[index];

		if(result == null){
			return defaults.get(index);
		}

		else if(result instanceof NullValue){
			return null;
		}
		
		return result;
	}
}
