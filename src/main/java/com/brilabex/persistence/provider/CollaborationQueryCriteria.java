/*
 * Holds the filters for a collaboration query: a search expression, data and source tag
 * collections, sorts, a Timespan, and two flags for including comments and content. The maximum
 * item count and source are stored through inherited QueryCriteria setters. The object is a plain
 * mutable holder; every setter overwrites its field with no validation.
 */
package com.brilabex.persistence.provider;

import com.brilabex.types.TagCollection;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;

public class CollaborationQueryCriteria extends QueryCriteria {

	private String _searchExpression;

	private TagCollection _dataTags;

	private TagCollection _sourceTags;

	private SortCollection _sorts;

	private Timespan _timespan;

	private boolean _withComments;
	private boolean _withContent;

	/**
	 * Leaves the object references null and both flags false until the setters are called.
	 */
	public CollaborationQueryCriteria() {}
	
	/**
	 * Assigns each argument directly with no null checks, so the tag and sort collections passed
	 * in are the same objects the criteria holds.
	 */
	public CollaborationQueryCriteria(Timespan timespan, String source, TagCollection dataTags, 
			TagCollection sourceTags, String searchExpression, int maxItems, SortCollection sorts,
			boolean withComments, boolean withContent)
	{
		_searchExpression = searchExpression;
		_dataTags = dataTags;
		_sourceTags = sourceTags;
		_sorts = sorts;
		_timespan = timespan;
		_withComments = withComments;
		_withContent = withContent;
		// maxItems and source have no fields here; they are handed to the superclass setters, and
		// the getters for them come from there too.
		setMaxItems(maxItems);
		setSource(source);
	}
	
	public String getSearchExpression() {
		return _searchExpression;
	}
	public void setSearchExpression(String searchExpression) {
		this._searchExpression = searchExpression;
	}
	public TagCollection getDataTags() {
		return _dataTags;
	}
	public void setDataTags(TagCollection dataTags) {
		this._dataTags = dataTags;
	}
	public TagCollection getSourceTags() {
		return _sourceTags;
	}
	public void setSourceTags(TagCollection sourceTags) {
		this._sourceTags = sourceTags;
	}
	public SortCollection getSorts() {
		return _sorts;
	}
	public void setSorts(SortCollection sorts) {
		this._sorts = sorts;
	}

	public Timespan getTimespan() {
		return _timespan;
	}

	public void setTimespan(Timespan timespan) {
		this._timespan = timespan;
	}

	public boolean isWithComments() {
		return _withComments;
	}

	public void setWithComments(boolean withComments) {
		this._withComments = withComments;
	}

	public boolean isWithContent() {
		return _withContent;
	}

	public void setWithContent(boolean withContent) {
		this._withContent = withContent;
	}

}
