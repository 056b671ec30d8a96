package com.brilabex.cache.functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Builds the inner map of a new routing group for {@link com.brilabex.cache.SharedValueMapOfMap#computeIfAbsent}:
 * its only key is a generated group endpoint id, with no children yet.
 */
public class AutoGenerateInnerMapFunction<M extends Map<String, List<String>>> implements Function<String, M>, Serializable {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	public M apply(String key) {
		Map<String, List<String>> map = new HashMap<>();
		// A random UUID per call gives each new group a distinct endpoint id; the key argument is
		// not used.
		map.put(UUID.randomUUID().toString(), new ArrayList<>());
		// Unchecked: the HashMap is returned as M, so M must be a type HashMap fits.
		return (M) map;
	}
}
