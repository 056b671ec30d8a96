/*
 * Represents one software delivery target as a copy of a table row held in a ValueCollection, with
 * the table name acting as its source. Each typed getter and setter goes through the default
 * ISCMEntry methods, keyed by a SCMDeliveryTargetFieldDefinition. Getters return null for missing
 * or unconvertible values. Setters change only fields already present in the row and ignore null
 * values. Building from a row copies the collection and coerces the ID field to its declared type.
 * toValueCollection builds a fresh collection from the getters, leaving out every field whose
 * value is null.
 */
package com.brilabex.persistence.scm;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.scm.SCMEnums.SCMDeliveryTargetFieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 *  Represents a Software Delivery Target Entry which can be used to store a single delivery target's
 *  properties (e.g. scmTableName, id, definitionID, etc.) and exposes a getter and setter for these
 * property fields.
 */
public class SCMDeliveryTargetEntry implements ISCMEntry
{
    private static final Logger APPLICATION_LOGGER = LogUtilities.getInstance().getApplicationLogger(SCMDeliveryTargetEntry.class);

    /**
     * Stays null when the entry is built with the table-name-only constructor. In that case
     * getters return null, because the resulting exception is caught in the interface default.
     * setName and the other unguarded setters throw to the caller, while setID and setTimestamp
     * only log.
     */
    private ValueCollection entryValues;
    private String scmTableName;

    @Override
    public ValueCollection getEntryValues()
    {
        return entryValues;
    }

    private void setEntryValues(ValueCollection valueCollection) throws Exception
    {
        // Works on a clone rather than the caller's row. The clone is assigned before the ID is
        // adjusted, so if the adjustment throws, the entry keeps the copy with its unconverted ID.
        this.entryValues = valueCollection.clone();
        ISCMEntry.adjustValueByBaseType(this.entryValues, SCMDeliveryTargetFieldDefinition.ID);
    }

    @Override
    public void fromValueCollection(ValueCollection valueCollection)
    {
        // Any failure is logged at debug level and swallowed, so the constructor always completes
        // even when the row could not be loaded.
        try {
            this.setEntryValues(valueCollection);
        } catch (Exception e) {
            APPLICATION_LOGGER.debug("Error in getting values {}", e.getMessage());
        }
    }

    public SCMDeliveryTargetEntry(ValueCollection valueCollectionRow, String tableName)
    {
        // The source is set before the values load, so it is present even when loading fails.
        this.scmTableName = tableName;
        this.fromValueCollection(valueCollectionRow);
    }

    public SCMDeliveryTargetEntry(String tableName)
    {
        scmTableName = tableName;
    }

    @Override
    public ValueCollection toValueCollection() throws Exception
    {

        // Every getter that returns null is skipped by setValueInValueCollection, so an entry with
        // no row produces an empty collection. The ID is passed as its String form and stored
        // using the field's declared type.
        ValueCollection valueCollectionEntry = new ValueCollection();

        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.ID, this.getID());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.CAMPAIGN_ID, this.getCampaignID());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.NAME, this.getName());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.STATUS, this.getStatus());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.DEFINITION_ID, this.getDefinitionID());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.STATUS_MESSAGE, this.getStatusMessage());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.RESERVATION_ID, this.getReservationId());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.TRANSFER_ID, this.getTransferId());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.STATUS_UPDATED, this.getStatusUpdated());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.PARAMETERS, this.getParameters());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.AUTO_RETRIES_REMAINING, this.getAutoRetriesRemaining());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.TIMESTAMP, this.getTimestamp());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.MAX_NUM_AUTO_RETRIES, this.getMaxNumAutoRetries());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.DOWNLOAD_DATE, this.getDownloadDate());
        ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeliveryTargetFieldDefinition.INSTALL_DATE, this.getInstallDate());

        return valueCollectionEntry;
    }

    @Override
    public String getSource() { return scmTableName; }

    @Override
    public void setSource(String tableName) { scmTableName = tableName; }

    @Override
    public String getID()
    {
        // A stored ID of 42 is read as Long 42 and returned as "42". An absent or unconvertible ID
        // gives null.
        Long val = this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.ID, Long.class);
        return val != null ? val.toString() : null;
    }

    @Override
    public void setID(String value)
    {
        // Long.valueOf runs before the guarded overload is entered. A null or non-numeric string
        // such as "abc" therefore throws NumberFormatException to the caller instead of being
        // logged.
        this.setID(Long.valueOf(value));
    }

    public void setID(Long value)
    {
        try {
            // Failures are logged and swallowed, and an ID key missing from the row leaves the
            // entry unchanged.
            this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.ID, value);
        } catch (Exception ex) {
            APPLICATION_LOGGER.debug("Error in setting Id {}", ex.getMessage());
        }
    }

    @Override
    public DateTime getTimestamp()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.TIMESTAMP, DateTime.class);
    }

    @Override
    public void setTimestamp(DateTime timestamp)
    {
        try {
            // Like setID, this logs errors instead of throwing, unlike the other setters, which
            // declare and propagate exceptions.
            this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.TIMESTAMP, timestamp);
        } catch (Exception ex) {
            APPLICATION_LOGGER.debug("Error in setting timestamp {}", ex.getMessage());
        }
    }

    public String getName()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.NAME, String.class);
    }

    public void setName(String name) throws SCMDataValueException, Exception
    {
        // Passing null leaves the current name in place, because null values are skipped rather
        // than written.
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.NAME, name);
    }

    public Long getCampaignID()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.CAMPAIGN_ID, Long.class);
    }

    public void setCampaignID(Long campaignID) throws SCMDataValueException, Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.CAMPAIGN_ID, campaignID);
    }

    public String getStatus()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.STATUS, String.class);
    }

    public void setStatus(String status) throws SCMDataValueException, Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.STATUS, status);
    }

    public String getDefinitionID()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.DEFINITION_ID, String.class);
    }

    public void setDefinitionID(String definitionID) throws SCMDataValueException,Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.DEFINITION_ID, definitionID);
    }

    public String getStatusMessage()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.STATUS_MESSAGE, String.class);
    }

    public void setStatusMessage(String statusMessage) throws SCMDataValueException,Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.STATUS_MESSAGE, statusMessage);
    }

    public String getReservationId()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.RESERVATION_ID, String.class);
    }

    public void setReservationId(String reservationId) throws SCMDataValueException,Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.RESERVATION_ID, reservationId);
    }

    public String getTransferId()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.TRANSFER_ID, String.class);
    }

    public void setTransferId(String transferId) throws SCMDataValueException, Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.TRANSFER_ID, transferId);
    }

    public DateTime getDownloadDate()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.DOWNLOAD_DATE, DateTime.class);
    }

    public void setDownloadDate(DateTime downloadDate) throws SCMDataValueException, Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.DOWNLOAD_DATE, downloadDate);
    }

    public DateTime getInstallDate()
    {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.INSTALL_DATE, DateTime.class);
    }

    public void setInstallDate(DateTime installDate) throws SCMDataValueException, Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.INSTALL_DATE, installDate);
    }

    public DateTime getStatusUpdated() {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.STATUS_UPDATED, DateTime.class);
    }

    public void setStatusUpdated(DateTime statusUpdated) throws SCMDataValueException, Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.STATUS_UPDATED, statusUpdated);
    }

    public InfoTable getParameters() {
        // The parameters come back as the stored InfoTable object itself, not a copy, so changes
        // to it affect this entry's values.
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.PARAMETERS, InfoTable.class);
    }

    public void setParameters(InfoTable parameters) throws SCMDataValueException, Exception
    {
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.PARAMETERS, parameters);
    }

    public Long getAutoRetriesRemaining() {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.AUTO_RETRIES_REMAINING, Long.class);
    }

    public void setAutoRetriesRemaining(long autoRetriesRemaining) throws SCMDataValueException, Exception
    {
        // Takes a primitive long, so unlike the other setters a null can never be passed; the
        // value is boxed before storage.
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.AUTO_RETRIES_REMAINING, autoRetriesRemaining);
    }

    public Long getMaxNumAutoRetries() {
        return this.getValueFromEntryValues(SCMDeliveryTargetFieldDefinition.MAX_NUM_AUTO_RETRIES, Long.class);
    }

    public void setMaxNumAutoRetries(long maxNumAutoRetries) throws SCMDataValueException, Exception
    {
        // Like setAutoRetriesRemaining, the boxed value is written only if the
        // MAX_NUM_AUTO_RETRIES key already exists in the row.
        this.setValueInEntryValues(SCMDeliveryTargetFieldDefinition.MAX_NUM_AUTO_RETRIES, maxNumAutoRetries);
    }

}
