package com.brilabex.cache;

import java.util.List;

/**
 * A cache whose values can be searched by a field of the stored value.
 */
public interface QueryableCache<K, V> {
	/**
	 * Returns the values that match the criteria, given as {operation, field name, operand} (see
	 * {@link QueryCriteriaProcessor}).
	 */
	List<V> queryByCriteria(Object[] criteria);
}
