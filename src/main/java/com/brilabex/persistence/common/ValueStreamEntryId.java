/*
 * Identifies one value-stream entry by tenant, entity type, entity id, source and property name,
 * with an optional timestamp. Each constructor joins source, property and, if given, the timestamp
 * into a '#'-separated entry id string. It stores the other keys through the inherited setters.
 * fromIdString splits a longer '#'-joined string back into these pieces, and equals and hashCode
 * rest on the inherited fields plus that entry id string.
 */
package com.brilabex.persistence.common;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.util.Objects;

import org.joda.time.DateTime;

public class ValueStreamEntryId extends EntryId {
    private static final long serialVersionUID = 1L;
    
    private String sourceId;
    private String propertyName;
    private DateTime timeStamp;
    
    /**
     * Builds the entry id without a time part, so timeStamp stays null; for source "pump1" and
     * property "temp" the entry id is "pump1#temp".
     */
    public ValueStreamEntryId(String tenantId, BrilabexRelationshipTypes entityType, String entityId, String sourceId, String propertyName ) {
        StringBuilder entryIdBuilder = new StringBuilder();
        entryIdBuilder.append(sourceId);
        entryIdBuilder.append("#");
        entryIdBuilder.append(propertyName);
        setEntryId(entryIdBuilder.toString());
        this.propertyName = propertyName;
        this.sourceId = sourceId;
        setTenantId(tenantId);
        setEntityId(entityId);
        setEntityType(entityType);
    }
    
    /**
     * Adds the timestamp's toString text as a third segment ("pump1#temp#" followed by that text),
     * so two entries that differ only in time get different entry ids.
     */
    public ValueStreamEntryId(String tenantId, BrilabexRelationshipTypes entityType, String entityId, String sourceId, String propertyName, DateTime timeStamp) {
        StringBuilder entryIdBuilder = new StringBuilder();
        entryIdBuilder.append(sourceId);
        entryIdBuilder.append("#");
        entryIdBuilder.append(propertyName);
        entryIdBuilder.append("#");
        entryIdBuilder.append(timeStamp.toString());
        setEntryId(entryIdBuilder.toString());
        this.propertyName = propertyName;
        this.sourceId = sourceId;
        setTenantId(tenantId);
        setEntityId(entityId);
        setEntityType(entityType);
        setTimeStamp(timeStamp);
    }
    
    
    public String getSourceId() {
        return sourceId;
    }
    /**
     * Only the field changes; the entry id string built by the constructor is left as it was.
     */
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
    public String getPropertyName() {
        return propertyName;
    }
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
    
    public DateTime getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(DateTime timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Expects '#'-separated parts in the order tenant, entity type name, entity id, source,
     * property, with an optional sixth timestamp part read by DateTime.parse. Parts beyond the
     * sixth are ignored. Fewer than five parts end in ArrayIndexOutOfBoundsException, and an
     * unknown type name makes valueOf throw IllegalArgumentException.
     */
    public static ValueStreamEntryId fromIdString(String id) {
        String[] parts = id.split("#");
        BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.valueOf(parts[1]);
        ValueStreamEntryId streamEntryId;
        if(parts.length > 5) {
            streamEntryId = new ValueStreamEntryId(parts[0], entityType, parts[2], parts[3], parts[4], DateTime.parse(parts[5]));
        }else {
            streamEntryId = new ValueStreamEntryId(parts[0],entityType, parts[2], parts[3], parts[4]);
        }
        return streamEntryId; 
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o.getClass() != this.getClass()) {
            return false;
        }
        ValueStreamEntryId seid = null;
        seid = (ValueStreamEntryId) o;
        
        // The timestamp takes part only through the entry id text it was joined into.
        return super.equals(o) &&  Objects.equals(seid.getEntryId(), this.getEntryId());
     
    }
    
    @Override 
    public int hashCode() {
        // Hashes tenant, entity type, entity id and the entry id string, the last of which also
        // carries any timestamp.
        return Objects.hash(this.getTenantId(), this.getEntityType(), this.getEntityId(), this.getEntryId());
    }
    
}
