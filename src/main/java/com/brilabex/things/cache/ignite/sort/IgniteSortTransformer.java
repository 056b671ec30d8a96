package com.brilabex.things.cache.ignite.sort;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortTransformer;

import java.util.Collection;

/**
 * Turns generic sort descriptions into Ignite sorts. Use the shared instance from getInstance.
 */
public class IgniteSortTransformer implements SortTransformer<IgniteSort> {

	// region Fields

	private static IgniteSortTransformer instance = new IgniteSortTransformer();

	// endregion

	// region Getters

	public static IgniteSortTransformer getInstance(){
		return instance;
	}

	// endregion

	// region Interface Methods

	/**
	 * Creates the sort from a collection of sorts.
	 * @param sorts The collection of sorts
	 * @return The ignite sort
	 */
	@Override
	public IgniteSort collection(Collection<IgniteSort> sorts) {
		ArgumentValidator.validateNotNull(sorts, "Argument [sorts] cannot be null.");

		return new IgniteSortCollection(sorts);
	}

	/**
	 * Creates a generic ignite sort.
	 * @param fieldName The name of the field being sorted.
	 * @param ascending True for ascending sort, false for descending.
	 * @param caseSensitive Whether to compare strings a case sensitive manner or not.
	 * @return The ignite sort.
	 */
	@Override
	public IgniteSort generic(String fieldName, boolean ascending, boolean caseSensitive) {
		// Rejects a null name here, because IgniteGenericSort.compare dereferences fieldName.
		ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");

		return new IgniteGenericSort(fieldName, ascending, caseSensitive);
	}

	/**
	 * Creates an ignite sort which wraps an unknown sort.
	 * @param sort The sort.
	 * @return A sort which wraps the given sort.
	 */
	@Override
	public IgniteSort unknown(ISort sort) {
		// Any sort type without an Ignite form is wrapped, so it still works on cached rows.
		ArgumentValidator.validateNotNull(sort, "Argument [sort] cannot be null.");

		return new IgniteUnknownSort(sort);
	}

	// endregion
}
