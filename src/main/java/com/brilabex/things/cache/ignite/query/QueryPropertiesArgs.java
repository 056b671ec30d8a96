/*
 * Holds the inputs of one property query: the cache, the things, the properties, and how to
 * filter, sort and page. It has no setters. It is Serializable so the job that keeps it as a field
 * can go to the Ignite node that runs it.
 */
package com.brilabex.things.cache.ignite.query;

import com.brilabex.things.cache.ignite.filter.IgniteFilter;
import com.brilabex.things.cache.ignite.sort.IgniteSort;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The arguments of a {@link QueryPropertiesTask}. fieldIndex gives each property's position in
 * defaults and in the value rows.
 */
public class QueryPropertiesArgs implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String cacheName;
	private final Set<String> thingNames;
	/**
	 * The task gives each row array fieldIndex.size() slots.
	 */
	private final Map<String, Integer> fieldIndex;
	private final List<IPrimitiveType<?, ?>> defaults;
	private final IgniteFilter filter;
	private final IgniteSort sort;
	/**
	 * The task keeps the first limit + offset sorted rows and returns those from offset on. For
	 * example, limit 10 with offset 20 gives sorted rows 20 to 29, and a negative offset returns
	 * all kept rows.
	 */
	private final int limit;
	private final int offset;

	public QueryPropertiesArgs(String cacheName, Set<String> thingNames, Map<String, Integer> fieldIndex,
			List<IPrimitiveType<?, ?>> defaults, IgniteFilter filter, IgniteSort sort, int limit, int offset) {
		this.cacheName = cacheName;
		this.thingNames = thingNames;
		this.fieldIndex = fieldIndex;
		this.defaults = defaults;
		this.filter = filter;
		this.sort = sort;
		this.limit = limit;
		this.offset = offset;
	}

	public String getCacheName() {
		return cacheName;
	}

	public Set<String> getThingNames() {
		return thingNames;
	}

	public Map<String, Integer> getFieldIndex() {
		return fieldIndex;
	}

	public List<IPrimitiveType<?, ?>> getDefaults() {
		return defaults;
	}

	public IgniteFilter getFilter() {
		return filter;
	}

	public IgniteSort getSort() {
		return sort;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}
}
