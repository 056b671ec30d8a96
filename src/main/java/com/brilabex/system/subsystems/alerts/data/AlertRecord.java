package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.cache.values.Tuple3;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryEntry;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryManager;
import com.brilabex.things.Thing;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * This class represents an alert entry in the alert summary. The entry has information about the
 * alert such as its {@link #getAlertId()}, the {@link #getPropertyName()} and
 * {@link #getAlertName()}, its active time, and other data.
 * 
 * @see AlertSummaryEntry
 * @see AlertSummaryManager
 */
public class AlertRecord implements Serializable {

    private static final long serialVersionUID = -2989204534299372279L;
    // name of the thing that triggered the alert
    private String triggerSourceName;
    // ID of the thing that triggered the alert
    private String triggerSourceId;

    /**
     * _1 is the alert definition owner, _2 the property name and _3 the alert name.
     */
    private Tuple3<String, String, String> alertId;
    private String alertIdAsString;
    private boolean isAcknowledged;
    private String acknowledgedBy = "";
    private DateTime acknowledgedTime;
    private boolean isActive;
    private DateTime activeTime;
    private String message = "";
    // flag is set to true once entry is added to alert history
    private boolean isAddedToAlertHistory;

    /**
     * The constructor
     * 
     * @param triggerSource
     *            The thing triggering the alert
     * @param message
     *            The alert message
     * @param date
     *            The date
     * @param associatedAlert
     *            The alert
     */
    public AlertRecord(Thing triggerSource, String message, DateTime date, Alert associatedAlert) {
        // triggerSource and associatedAlert are dereferenced here, so neither may be null.
        this.triggerSourceName = triggerSource.getName();
        this.triggerSourceId = triggerSource.getID();
        this.message = message;
        this.alertId = associatedAlert.getAlertId();
        // The string form is cached once. alertId has no setter, so the cache cannot drift from
        // the tuple.
        this.alertIdAsString = AlertManager.convertToString(this.alertId);
        // A new record starts active at the given date and is not yet recorded in alert history.
        setActive(true);
        setActiveTime(date);
        setAddedToAlertHistory(false);
    }

    /**
     * An accessor for the alertRecordId
     * 
     * @return the alertRecordId
     */
    public String getAlertRecordId() {
        // This holds the trigger thing's ID only, the same value as constructAlertRecordId.
        // Several alerts on one thing share it, and getCompositeAlertRecordId tells them apart.
        return triggerSourceId;
    }

    /**
     * An accessor for the triggerSourceName
     * 
     * @return the triggerSourceName
     */
    public String getTriggerSourceName() {
        return triggerSourceName;
    }

    /**
     * An accessor for alert ID
     * 
     * @return The alert ID
     */
    public Tuple3<String, String, String> getAlertId() {
        return alertId;
    }

    public String getAlertIdAsString() {
        return alertIdAsString;
    }

    /**
     * Convenience method to get the alert definition owner from the alert ID.
     * 
     * @return The alert definition owner
     */
    public String getAlertDefinitionOwner() {
        return getAlertId()._1;
    }

    /**
     * Convenience method to get the alert property name from the alert ID.
     * 
     * @return The alert property name
     */
    public String getPropertyName() {
        return getAlertId()._2;
    }

    /**
     * Convenience method to get the alert name from the alert ID.
     * 
     * @return The alert name
     */
    public String getAlertName() {
        return getAlertId()._3;
    }

    /**
     * Convenience method to get the reference to the associated alert.
     * 
     * @return The associated alert
     */
    public Alert getAlertReference() {
        // The alert is looked up in the store on every call rather than held, so it can be absent.
        // Callers in this class check for null.
        return AlertManager.getInstance().getAlertFromStore(alertId._1, alertId._2, alertId._3);
    }

    /**
     * An accessor to get the acknowledged state
     * 
     * @return the isAcknowledged
     */
    public boolean isAcknowledged() {
        return isAcknowledged;
    }

    /**
     * An accessor to set the acknowledged state
     * 
     * @param isAcknowledged
     *            The isAcknowledged to set
     */
    public void setAcknowledged(boolean isAcknowledged) {
        this.isAcknowledged = isAcknowledged;
    }

    /**
     * An accessor for acknowledged by user
     * 
     * @return the acknowledgedBy
     */
    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    /**
     * An accessor to set the acknowledged by user
     * 
     * @param acknowledgedBy
     *            The acknowledgedBy user to set
     */
    public void setAcknowledgedBy(String acknowledgedBy) {
        this.acknowledgedBy = acknowledgedBy;
    }

    /**
     * An accessor for the acknowledged time
     * 
     * @return the acknowledgedTime
     */
    public DateTime getAcknowledgedTime() {
        return acknowledgedTime;
    }

    /**
     * An accessor to set the acknowledged time
     * 
     * @param acknowledgedTime
     *            The acknowledgedTime to set
     */
    public void setAcknowledgedTime(DateTime acknowledgedTime) {
        this.acknowledgedTime = acknowledgedTime;
    }

    /**
     * An accessor to get the active state
     * 
     * @return the isActive
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * An accessor to set the active state
     * 
     * @param isActive
     *            The isActive to set
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * An accessor for the active time
     * 
     * @return the activeTime
     */
    public DateTime getActiveTime() {
        return activeTime;
    }

    /**
     * An accessor to set the active time
     * 
     * @param activeTime
     *            The activeTime to set
     */
    public void setActiveTime(DateTime activeTime) {
        this.activeTime = activeTime;
    }

    /**
     * An accessor for the message
     * 
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * An accessor to set the message
     * 
     * @param message
     *            The message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getIsAddedToAlertHistory() {
        return isAddedToAlertHistory;
    }

    public void setAddedToAlertHistory(boolean isAddedToHistory) {
        this.isAddedToAlertHistory = isAddedToHistory;
    }

    /**
     * A convenience method that constructs a {@link ValueCollection} from the alert entry data
     * excluding the enabled, active and duration fields.
     * 
     * @return The value collection
     */
    public ValueCollection toBasicValueCollection() {
        // If the alert is no longer in the store, the type, name, description and priority columns
        // are left out. Consumers must tolerate missing columns.
        ValueCollection values = new ValueCollection();
        Alert alertReference = getAlertReference();
        if (alertReference != null) {
            values.put("alertType", new StringPrimitive(alertReference.getAlertDefinition().getAlertType().name()));
            values.put("name", new StringPrimitive(alertReference.getAlertDefinition().getName()));
            values.put("description", new StringPrimitive(alertReference.getAlertDefinition().getDescription()));
            values.put("priority", new IntegerPrimitive(alertReference.getAlertDefinition().getPriority()));
        }
        values.put("message", new StringPrimitive(getMessage()));
        values.put("ack", new BooleanPrimitive(isAcknowledged()));
        values.put("ackBy", new StringPrimitive(getAcknowledgedBy()));
        // A null ackTimestamp or timestamp is omitted rather than stored as a null value.
        if (null != getAcknowledgedTime()) {
            values.put("ackTimestamp", new DatetimePrimitive(getAcknowledgedTime()));
        }
        if (null != getActiveTime()) {
            values.put("timestamp", new DatetimePrimitive(getActiveTime()));
        }
        return values;
    }

    /**
     * Constructs a {@link ValueCollection} from the alert entry data.
     * 
     * @param relativeTo
     *            The time in milliseconds to use for calculating the active duration
     * @return The value collection
     */
    public ValueCollection toValueCollection(long relativeTo) {
        ValueCollection values = toBasicValueCollection();
        Alert alertReference = getAlertReference();
        if (alertReference != null) {
            values.put("enabled", new BooleanPrimitive(alertReference.getAlertDefinition().isEnabled()));
        }
        values.put("active", new BooleanPrimitive(isActive()));

        // Duration is in milliseconds. For example, relativeTo 10000 with activeTime 4000 gives
        // 6000. It stays 0 without an active time and is negative if relativeTo is earlier than
        // activeTime.
        double duration = 0;
        if (getActiveTime() != null) {
            duration = relativeTo - getActiveTime().getMillis();
        }
        values.put("duration", new NumberPrimitive(duration));
        return values;
    }

    /**
     * Sets the acknowledged state information to the initial state
     * 
     * @param message
     *            A message set in the alert record if it is not blank
     */
    public void resetAcknowledgeState(String message) {
        // The new message is applied only when it is not blank. Otherwise the current message stays
        // as it is.
        if (StringUtilities.isNotBlank(message)) {
            setMessage(message);
        }
        setAcknowledged(false);
        // The value is reset to "", not null, which matches the field's initial value.
        setAcknowledgedBy("");
        setAcknowledgedTime(null);
    }

    /**
     * A convenience method that removes an alert entry from the summary.
     */
    public void removeSummaryEntry() {
        // A temporary event is built only so that AlertSummaryEntry can identify the entry.
        // Building it also looks up the alert and builds event data.
        AlertEvent deleteEvent = new AlertEvent(this);
        AlertSummaryEntry entry = new AlertSummaryEntry(deleteEvent);
        AlertSummaryManager.getInstance().removeEntry(entry);
    }

    public static String constructAlertRecordId(Thing triggerSource) {
        return triggerSource.getID();
    }

    // used to uniquely identify alert record for a ThingID
    public Tuple2<Tuple3<String, String, String>, String> getCompositeAlertRecordId() {
        // This pairs the alert id (owner, property, name) with the trigger thing's ID, giving one
        // key per alert per thing.
        return new Tuple2<Tuple3<String, String, String>, String>(getAlertId(), triggerSourceId);
    }
}
