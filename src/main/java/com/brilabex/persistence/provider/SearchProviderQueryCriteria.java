/*
 * Holds the constraints of one search query (time span, source names, data and source tags, an
 * item cap and an optional search expression) as a mutable object whose setters replace each value
 * without checks.
 */
package com.brilabex.persistence.provider;

import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.LinkedHashSet;

/**
 * SearchProviderQueryCriteria is just a structure to bind common search query constraints
 */

public class SearchProviderQueryCriteria
{
    private Timespan _timespan;
    /**
     * LinkedHashSet keeps the source names in the order they were added and drops duplicates.
     */
    private LinkedHashSet<String> _sources;
    private TagCollection _dataTags;
    private TagCollection _sourceTags;
    /**
     * Stored as given, so zero or negative values are not rejected here.
     */
    private int _maxItems;
    private String _searchExpression;

    /**
     * Leaves the search expression null, since this constructor takes no value for it.
     */
    public SearchProviderQueryCriteria(Timespan timespan, LinkedHashSet<String> sources, TagCollection dataTags, TagCollection sourceTags, int maxItems)
    {
        this._timespan = timespan;
        this._dataTags = dataTags;
        this._sourceTags = sourceTags;
        this._maxItems = maxItems;
        this._sources = sources;
    }

    /**
     * Takes each argument as is, without null checks or copies, so a later change to the passed
     * set shows through getSources.
     */
    public SearchProviderQueryCriteria(Timespan timespan, LinkedHashSet<String> sources, TagCollection dataTags, TagCollection sourceTags, int maxItems, String searchExpression)
    {
        this._timespan = timespan;
        this._dataTags = dataTags;
        this._sourceTags = sourceTags;
        this._maxItems = maxItems;
        this._searchExpression = searchExpression;
        this._sources = sources;
    }

    public Timespan getTimespan()
    {
        return _timespan;
    }

    public void setTimespan(Timespan timespan)
    {
        this._timespan = timespan;
    }
    
    public TagCollection getDataTags()
    {
        return _dataTags;
    }

    public void setDataTags(TagCollection dataTags)
    {
        this._dataTags = dataTags;
    }
    
    public TagCollection getSourceTags()
    {
        return _sourceTags;
    }

    public void setSourceTags(TagCollection sourceTags)
    {
        this._sourceTags = sourceTags;
    }

    /**
     * Returns the stored set itself, so changes a caller makes to it alter these criteria.
     */
    public LinkedHashSet<String> getSources() {
        return _sources;
    }

    public void setSources(LinkedHashSet<String> sources) {
        this._sources = sources;
    }

    public int getMaxItems()
    {
        return _maxItems;
    }

    public void setMaxItems(int maxItems)
    {
        this._maxItems = maxItems;
    }

    public String getSearchExpression()
    {
        return _searchExpression;
    }

    public void setSearchExpression(String searchExpression)
    {
        this._searchExpression = searchExpression;
    }
}
