/*
 * Immutable holder for characteristic searches, bundling a filter, a sort and whether only
 * distinct results are wanted; values are kept as given, null included.
 */
package com.brilabex.persistence.search;

import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;

public class ModelSearchCriteria {
	private final IFilter filters;
	private final ISort sorters;
	private final boolean distinct;

	public ModelSearchCriteria(IFilter filters, ISort sorters, boolean distinctResultsOnly) {
		this.filters = filters;
		this.sorters = sorters;
		this.distinct = distinctResultsOnly;
	}

	public IFilter filters() {
		return this.filters;
	}

	public ISort sorters() {
		return this.sorters;
	}

	public boolean returnOnlyUnique() {
		return this.distinct;
	}
}
