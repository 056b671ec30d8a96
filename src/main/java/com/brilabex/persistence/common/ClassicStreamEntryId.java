package com.brilabex.persistence.common;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 *  ID for Classic Stream Entry
 */
public class ClassicStreamEntryId extends EntryId {
    private static final long serialVersionUID = 1L;
    private String sourceId;
    private String sourceType;
    private DateTime timeStamp;

    /**
     * Constructs a Classic Stream Entry Id without a timestamp
     */
    public ClassicStreamEntryId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType,
                                String entityId, String sourceId) {
        // The source id also serves as this entry's id.
        setEntryId(sourceId);
        // Looks up the source entity to record its type. A null or unresolved source gets the
        // Unknown type.
        setSourceIdAndSourceType(sourceId);
        setTenantId(tenantId);
        setEntityId(entityId);
        setEntityType(entityType);
    }

    /**
     *  Given an EntryId and timestamp, constructs a Classic Stream Entry Id
     */
    public ClassicStreamEntryId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType,
                                String entityId, String sourceId, DateTime timeStamp) {
        setEntryId(sourceId);
        setSourceIdAndSourceType(sourceId);
        setTenantId(tenantId);
        setEntityId(entityId);
        setEntityType(entityType);
        setTimeStamp(timeStamp);
    }

    /**
     *  Accessor for sourceId
     */
    public String getSourceId() {
        return this.sourceId;
    }

    /**
     * Accessor for timeStamp
     * @return DateTime time stamp
     */
    public DateTime getTimeStamp() {
        return this.timeStamp;
    }

    /**
     * Sets the time stamp of the source entry
     * @param timeStamp of the source entry
     */
    public void setTimeStamp(final DateTime timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     *  Turns the entry id back into a Classic Stream Entry Id
     *
     *  @param id the id
     *  @return a Classic Stream Entry Id
     */
    public static ClassicStreamEntryId fromIdString(String id) {
        // Expects '#'-separated parts: tenant id, entity type name, entity id, source id, and
        // optionally a timestamp. Fewer than four parts throws ArrayIndexOutOfBoundsException, and
        // an unknown type name makes valueOf throw IllegalArgumentException. A '#' inside any part
        // shifts the fields.
        String[] parts = id.split("#");
        RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(parts[1]);
        ClassicStreamEntryId classicStreamEntryId;
        if(parts.length > 4) {
            classicStreamEntryId = new ClassicStreamEntryId(parts[0], entityType, parts[2], parts[3], DateTime.parse(parts[4]));
        } else {
            classicStreamEntryId = new ClassicStreamEntryId(parts[0], entityType, parts[2], parts[3]);
        }
        return classicStreamEntryId;
    }

    /**
     * String representation of this Classic Stream Entry Id
     *
     * @return the String representation
     */
    @Override
    public String toIdString() {
        if(this.timeStamp != null) {
            // The timestamp goes last, as the fifth part that fromIdString parses back with
            // DateTime.parse.
            return super.toIdString() + "#" + this.timeStamp.toString();
        } else {
            return super.toIdString();
        }
    }

    /**
     * Overrides the Equals method
     *
     * @param o the object to compare to this comparable object
     * @return true, if the comparable fields match; otherwise false
     */
    @Override
    public boolean equals (Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (o.getClass() != this.getClass()) {
            return false;
        }

        ClassicStreamEntryId seid = null;
        seid = (ClassicStreamEntryId) o;

        // Entry id and timestamp are compared besides the base fields, so the same source with
        // different timestamps gives unequal ids.
        return super.equals(o) && Objects.equals(seid.getEntryId(), this.getEntryId())
                && (seid.getTimeStamp() == null ? this.timeStamp == null
                        : this.timeStamp != null && seid.getTimeStamp().isEqual(this.timeStamp));
    }

    @Override
    public int hashCode() {
        // Uses the fields that equals compares, keeping equal ids at equal hash codes.
        return Objects.hash(this.getTenantId(), this.getEntityType(), this.getEntityId(), this.getEntryId(),
                this.getTimeStamp() == null ? null : this.getTimeStamp().getMillis());
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public void setSourceIdAndSourceType(String source) {
        RootEntity sourceEntity = null;
        this.sourceId = source;
        if( this.sourceId != null) {
            sourceEntity = ContributionUtilities.findSource(source);
        }
        if( sourceEntity != null) {
            this.sourceType = new EntityReference(sourceEntity).getType().toString();
        } else {
            this.sourceType = RelationshipTypes.BrilabexRelationshipTypes.Unknown.toString();
        }

    }
}
