package com.brilabex.cache.functions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds an empty inner map for {@link com.brilabex.cache.SharedValueMapOfMap#computeIfAbsent}.
 */
public class AutoGenerateInnerMapFunction<M extends Map<String, List<String>>> implements Function<String, M>, Serializable {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	public M apply(String key) {
		return (M) new HashMap<String, List<String>>();
	}
}
