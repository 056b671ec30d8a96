/*
 * Holds filter parameters for data table queries on top of the QueryCriteria base: match values,
 * tags, a query, a search expression and a timespan, with maxItems and source stored through the
 * base setters. Each constructor fills a different subset and leaves the rest null, and every
 * field of this class can be changed later through its setter.
 */
package com.brilabex.persistence.provider;

import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.Timespan;

public class DataTableQueryCriteria extends QueryCriteria {
	private Timespan _timespan;

	private ValueCollection _values;
	private TagCollection _dataTags;
	private Query _query;
	private String _searchExpression;

	/**
	 * Sets only values and maxItems; source, tags, query and search expression stay null.
	 */
	public DataTableQueryCriteria(ValueCollection values, int maxItems) {
		this._values = values;
		this.setMaxItems(maxItems);
	}

	/** Construct a simple query with no search expression */
	public DataTableQueryCriteria(ValueCollection values, TagCollection dataTags, String source, Query query,
			int maxItems) {
		this._values = values;
		this._dataTags = dataTags;
		this._query = query;
		this.setMaxItems(maxItems);
		this.setSource(source);
	}

	/** Construct a full query which may use search expression */
	public DataTableQueryCriteria(TagCollection dataTags, String source, Query query, String searchExpression,
			int maxItems) {
		this._dataTags = dataTags;
		this._query = query;
		// Only this constructor sets a search expression, and it leaves values null.
		this._searchExpression = searchExpression;
		this.setMaxItems(maxItems);
		this.setSource(source);
	}

	public Query getQuery() {
		return _query;
	}

	public void setQuery(Query query) {
		this._query = query;
	}

	public TagCollection getDataTags() {
		return _dataTags;
	}

	public void setDataTags(TagCollection dataTags) {
		this._dataTags = dataTags;
	}

	public String getSearchExpression() {
		return _searchExpression;
	}

	public void setSearchExpression(String searchExpression) {
		this._searchExpression = searchExpression;
	}

	public ValueCollection getValues() {
		return _values;
	}

	public void setValues(ValueCollection values) {
		this._values = values;
	}

	public Timespan getTimespan() {
		return _timespan;
	}

	/**
	 * No constructor sets the timespan, so it stays null until this is called.
	 */
	public void setTimespan(Timespan timespan) {
		this._timespan = timespan;
	}
}
