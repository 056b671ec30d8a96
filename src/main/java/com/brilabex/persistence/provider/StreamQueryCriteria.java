/*
 * Holds the settings for a Stream service data lookup as a mutable bean: a time window, source and
 * tag filters, an optional query, a result limit, and flags for ordering and for which kinds of
 * result to return. Each property except the limit and source is kept in a field here with a plain
 * getter and setter that do no validation, so null values are stored as given.
 */
package com.brilabex.persistence.provider;

import com.brilabex.types.TagCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.Timespan;

/**
 * Contains criteria pertinent to finding specific Stream service data.
 */
public class StreamQueryCriteria extends QueryCriteria {
    private Timespan _timespan;
    private TagCollection _dataTags;
    private TagCollection _sourceTags;
    private Query _query;
    private boolean _oldestFirst;
    /**
     * dataOnly and entriesOnly are independent flags, and nothing in this class stops both from
     * being true at once.
     */
    private boolean _dataOnly;
    private boolean _entriesOnly;
    private boolean _filtered;

    /**
     * Assigns every argument as passed, with no null or range checks on the timespan, tags, query
     * or maxItems.
     */
    public StreamQueryCriteria(Timespan timespan,
                               String source,
                               TagCollection dataTags,
                               TagCollection sourceTags,
                               Query query,
                               int maxItems,
                               boolean oldestFirst,
                               boolean dataOnly,
                               boolean entriesOnly,
                               boolean filtered) {
        this._timespan = timespan;
        this._dataTags = dataTags;
        this._sourceTags = sourceTags;
        this._query = query;
        this._oldestFirst = oldestFirst;
        this._dataOnly = dataOnly;
        this._entriesOnly = entriesOnly;
        this._filtered = filtered;
        // The limit and source are not stored in this class; they go through the inherited
        // setters, so reads of them must use the QueryCriteria getters.
        this.setMaxItems(maxItems);
        this.setSource(source);
    }

    public Timespan getTimespan() {
        return this._timespan;
    }

    public void setTimespan(Timespan timespan) {
        this._timespan = timespan;
    }

    public boolean isOldestFirst() {
        return this._oldestFirst;
    }

    public void setOldestFirst(boolean oldestFirst) {
        this._oldestFirst = oldestFirst;
    }

    public Query getQuery() {
        return this._query;
    }

    public void setQuery(Query query) {
        this._query = query;
    }

    public TagCollection getDataTags() {
        return this._dataTags;
    }

    public void setDataTags(TagCollection dataTags) {
        this._dataTags = dataTags;
    }

    public TagCollection getSourceTags() {
        return this._sourceTags;
    }

    public void setSourceTags(TagCollection sourceTags) {
        this._sourceTags = sourceTags;
    }

    public boolean isDataOnly() {
        return this._dataOnly;
    }

    public void setDataOnly(boolean dataOnly) {
        this._dataOnly = dataOnly;
    }

    public boolean isEntriesOnly() {
        return _entriesOnly;
    }

    public void setEntriesOnly(boolean entriesOnly) {
        this._entriesOnly = entriesOnly;
    }

    public boolean isFiltered() {
        return this._filtered;
    }

    public void setFiltered(boolean filtered) {
        this._filtered = filtered;
    }
}
