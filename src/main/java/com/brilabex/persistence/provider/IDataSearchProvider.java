/*
 * Searches data elements by tags, either directly or through a SearchableDataServiceProvider
 * store. The store-based queries are bounded by maxResults and a start and end DateTime. Their
 * results come back as a LinkedHashSet, which keeps insertion order and drops duplicates.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.SearchableDataServiceProvider;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.types.TagCollection;

import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;

public interface IDataSearchProvider 
{
	public List<IDataElement> searchData(TagCollection tags) throws DataAccessException;
	
	public LinkedHashSet<IDataElement> queryDataElements(SearchableDataServiceProvider store, int maxResults, String source, TagCollection tags, LinkedHashSet<String> embeddedTagNames, TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception;
	
	/**
	 * This overload matches the one above except that it takes no source string.
	 */
	public LinkedHashSet<IDataElement> queryDataElements(SearchableDataServiceProvider store, int maxResults, TagCollection tags, LinkedHashSet<String> embeddedTagNames, TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception;
}
