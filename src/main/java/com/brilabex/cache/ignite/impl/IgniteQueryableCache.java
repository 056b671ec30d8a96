/*
 * Searches a cache with one {operation, field name, operand} criteria by scanning every entry in
 * binary form. The filter reads only the criteria field, and only the matching values are
 * deserialized into the returned list.
 */
package com.brilabex.cache.ignite.impl;

import com.brilabex.cache.QueryCriteriaProcessor;
import com.brilabex.cache.QueryableCache;

import java.util.ArrayList;
import java.util.List;

import javax.cache.Cache;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.lang.IgniteBiPredicate;

/**
 * Searches an Ignite cache by scanning its entries in binary form, so only the criteria field of
 * each value is read and only the matches are deserialized.
 */
public class IgniteQueryableCache<K, V> implements QueryableCache<K, V> {
	private final IgniteCache<K, V> cache;

	public IgniteQueryableCache(IgniteCache<K, V> cache) {
		this.cache = cache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<V> queryByCriteria(Object[] criteria) {
		final QueryCriteriaProcessor processor = new QueryCriteriaProcessor(criteria);
		final String fieldName = processor.getFieldName();
		// With keepBinary, user objects reach the filter as BinaryObject, so their classes need
		// not be loaded to test a field.
		IgniteCache<Object, Object> binaryCache = cache.withKeepBinary();
		// Values that are not BinaryObject, such as strings or boxed numbers, are tested as a null
		// field; they match CONTAINS only if the operand collection holds null.
		IgniteBiPredicate<Object, Object> filter = (key, value) -> processor.matches(value instanceof BinaryObject ? ((BinaryObject) value).field(fieldName) : null);

		List<V> results = new ArrayList<>();
		// try-with-resources closes the cursor and ends the scan even if deserializing a match
		// throws.
		try (QueryCursor<Cache.Entry<Object, Object>> cursor = binaryCache.query(new ScanQuery<>(filter))) {
			for (Cache.Entry<Object, Object> entry : cursor) {
				Object value = entry.getValue();
				results.add((V) (value instanceof BinaryObject ? ((BinaryObject) value).deserialize() : value));
			}
		}
		return results;
	}
}
