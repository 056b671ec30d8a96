/*
 * Wraps one property value, with its definition and the source it came from, as a datastorage
 * entry bound for a backing store. The constructor rejects a null source, id, definition or value,
 * stamps the entry with the current time and records whether the write is forced to overwrite.
 * After construction only the timestamp can change, and setID always throws. The storage key joins
 * the id and the property name, so entries for the same id and property share a key.
 */
package com.brilabex.things;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.IEntry;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.primitives.structs.VTQ;

import org.joda.time.DateTime;

/**
 * <p>A datastorage entry that persists a property value into a backing store.</p>
 */
public class PersistentPropertyEntry implements IEntry
{
    private final String source;
    private final String id;
    private final PropertyDefinition propertyDefinition;
    private final VTQ propertyVTQ;
    /**
     * Not final because setTimestamp may replace the construction-time stamp.
     */
    private DateTime timestamp;
    private final boolean forceOverwrite;

    public PersistentPropertyEntry(String source, String id, PropertyDefinition propertyDefinition, VTQ propertyVTQ, boolean forceOverwrite)
    {
        ArgumentValidator.validateNotNull(source, "Argument [source] can not be null.");
        ArgumentValidator.validateNotNull(id, "Argument [id] can not be null.");
        ArgumentValidator.validateNotNull(propertyDefinition, "Argument [propertyDefinition] can not be null.");
        ArgumentValidator.validateNotNull(propertyVTQ, "Argument [propertyVTQ] can not be null.");

        this.source = source;
        this.id = id;
        this.propertyDefinition = propertyDefinition;
        this.propertyVTQ = propertyVTQ;
        // Defaults to creation time in the default time zone, until setTimestamp overrides it.
        this.timestamp = DateTime.now();
        this.forceOverwrite = forceOverwrite;
    }

    @Override
    public String getSource()
    {
        return source;
    }

    @Override
    public String getID()
    {
        return id;
    }

    @Override
    public void setID(String s)
    {
        // The id is fixed at construction because the key is derived from it.
        throw new UnsupportedOperationException();
    }

    @Override
    public DateTime getTimestamp()
    {
        return timestamp;
    }

    @Override
    public void setTimestamp(DateTime dateTime)
    {
        // Unlike the constructor arguments, this value is stored without a null check.
        this.timestamp = dateTime;
    }

    public String getPropertyName()
    {
        return propertyDefinition.getName();
    }

    public PropertyDefinition getPropertyDefinition()
    {
        return propertyDefinition;
    }

    public VTQ getPropertyVTQ()
    {
        return propertyVTQ;
    }

    @Override
    public String getKey()
    {
        // For example, id "pump1" with property "Temp" gives the key "pump1_Temp".
        return this.id + "_" + getPropertyName();
    }

    public boolean isForceOverwrite()
    {
        return forceOverwrite;
    }

    @Override
    public String toString()
    {
        // The source is left out of this text even though it is stored.
        return "PersistentPropertyEntry ["
                 + "id=" + id 
                 + ", propertyName=" + getPropertyName() 
                 + ", propertyValue=" + propertyVTQ 
                 + ", timestamp=" + timestamp 
                 + ", forceOverwrite=" + forceOverwrite
             + "]";
    }
}
