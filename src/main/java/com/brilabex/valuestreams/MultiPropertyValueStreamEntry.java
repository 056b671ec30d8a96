/*
 * Holds one row of a multi-property stream: a timestamp and source plus a ValueCollection keyed by
 * property name and other columns, with an id, entry id, name and add flag carried alongside.
 * ValueStreamCombiner builds these rows, using the copy constructor to carry the previous row's
 * values forward before overlaying the next timestamp's values.
 */
package com.brilabex.valuestreams;

import com.brilabex.datastorage.IEntry;
import com.brilabex.persistence.common.IPersistableObject;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;

public final class MultiPropertyValueStreamEntry implements IPersistableObject<String>, IEntry
{
    private String _id;
    private DateTime _timestamp;
    private String _source;
    /**
     * Starts empty rather than null, so the combiner can call getValueCollection().size() on a
     * fresh instance.
     */
    private ValueCollection _valueCollection = new ValueCollection();
    private String _entryId;
    private String _name;
    private boolean _add = true;

    public MultiPropertyValueStreamEntry()
    {
    }

    /**
     * Copies the values into this instance's own collection with putAll, so later puts on the copy
     * leave the source's collection unchanged. The add flag is not copied, so a copy always starts
     * with add set to true.
     */
    public MultiPropertyValueStreamEntry(MultiPropertyValueStreamEntry multiPropertyValueStreamEntry)
    {
        _valueCollection.putAll(multiPropertyValueStreamEntry.getValueCollection());
        _timestamp = multiPropertyValueStreamEntry.getTimestamp();
        _source = multiPropertyValueStreamEntry.getSource();
        _name = multiPropertyValueStreamEntry.getName();
        _id = multiPropertyValueStreamEntry.getID();
        _entryId = multiPropertyValueStreamEntry.getEntryId();
    }

    @Override
    public String getSource()
    {
        return _source;
    }

    public void setSource(String value)
    {
        _source = value;
    }

    @Override
    public String getID()
    {
        return _id;
    }

    @Override
    public void setID(String value)
    {
        _id = value;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public DateTime getTimestamp()
    {
        return _timestamp;
    }

    @Override
    public void setTimestamp(DateTime value)
    {
        _timestamp = value;
    }

    /**
     * Returns the live collection, not a copy; the combiner adds to it directly through this
     * getter.
     */
    public ValueCollection getValueCollection()
    {
        return _valueCollection;
    }

    public void setValueCollection(ValueCollection valueCollection)
    {
        _valueCollection = valueCollection;
    }

    public String getEntryId() {
        return _entryId;
    }

    public void setEntryId(String _entryId) {
        this._entryId = _entryId;
    }

    public void setAdd(boolean add)
    {
        this._add = add;
    }
    
    public boolean getAdd()
    {
        return _add;
    }
}
