package com.brilabex.persistence.provider;

import com.brilabex.datastorage.BasicEntry;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.search.IDataElement;

import java.util.LinkedHashSet;

/**
 *	Defines the functionality of data provider supporting searching
 * 
 * 
 *
 * @param <T>
 */
public interface ISearchableDataProvider<T extends BasicEntry> extends IDataProvider<T, String> {

	/**
	 * Queries the search provider for data elements based on provised criteria
	 */
	LinkedHashSet<IDataElement> queryEntries(SearchProviderQueryCriteria criteria, ExecutionContext context) throws Exception;
}
