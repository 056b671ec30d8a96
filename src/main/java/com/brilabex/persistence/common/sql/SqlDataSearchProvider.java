/*
 * Adapts a searchable data provider to the data search interface. Both queryDataElements overloads
 * pass their filters unchanged to the provider's queryEntries and return its ordered set as is.
 */
package com.brilabex.persistence.common.sql;

import com.brilabex.persistence.common.SearchableDataServiceProvider;
import com.brilabex.persistence.provider.IDataSearchProvider;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.types.TagCollection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;

public class SqlDataSearchProvider implements IDataSearchProvider {

	/**
	 * Returns a new empty list on every call, whatever the tags, including null.
	 */
	public List<IDataElement> searchData(TagCollection tags) {
		return new ArrayList<IDataElement>();
	}
	
	public LinkedHashSet<IDataElement> queryDataElements(SearchableDataServiceProvider provider,
			int maxItems,
			String textTerm,
			TagCollection dataTags, 
			LinkedHashSet<String> sources,
			TagCollection sourceTags,
			DateTime startTime,
			DateTime endTime) throws Exception{
		return provider.queryEntries(maxItems, textTerm, dataTags, sources, sourceTags, startTime, endTime);
		
	}
	
	/**
	 * Same as the overload above but without a text term, so the provider filters only by tags,
	 * sources and time range.
	 */
	public LinkedHashSet<IDataElement> queryDataElements(
			SearchableDataServiceProvider provider, int maxItems, TagCollection dataTags,
			LinkedHashSet<String> sources, TagCollection sourceTags,
			DateTime startTime, DateTime endTime) throws Exception {
		return provider.queryEntries(maxItems, dataTags, sources, sourceTags, startTime, endTime);
	}
	

	
}
