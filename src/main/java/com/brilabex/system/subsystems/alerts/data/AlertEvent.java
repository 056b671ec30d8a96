package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

import org.slf4j.Logger;

/**
 * A class used for handling alert event types.
 * 
 * @see AlertRecord
 */
public final class AlertEvent extends BrilabexEvent implements Serializable {

    private static final long serialVersionUID = -6677021166708253559L;

    private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(AlertEvent.class);

    private static final String ALERT_EVENT_SHAPE = "AlertEvent";
    private static final char NAME_START = '[';
    private static final char NAME_END = ']';

    private AlertRecord alertRecord;

    /**
     * The constructor
     * 
     * @param alertRecord
     *            The alert record containing the data related to the alert event
     */
    public AlertEvent(AlertRecord alertRecord) {
        this.alertRecord = alertRecord;
        // Event data is built before the source and names are set, so a failed data build still
        // yields an event with a null payload rather than throwing.
        setEventData(getAlertEventData(alertRecord));
        setSource(alertRecord.getTriggerSourceName());
        setSourceProperty(alertRecord.getPropertyName());
        // No event name has been set by this class yet, so this check sees the name BrilabexEvent
        // starts with. The factory methods set the real name only after construction.
        if (!getEventName().startsWith("Any")) {
            setAlertName(alertRecord.getAlertId()._3);
        }
    }

    /**
     * Returns null if the data shape cannot be created or the row cannot be added. Every caller
     * checks getEventData() for null before writing into the first row.
     */
    private InfoTable getAlertEventData(AlertRecord alertRecord) {
        InfoTable it = null;
        try {
            it = InfoTableInstanceFactory.createInfoTableFromDataShape(ALERT_EVENT_SHAPE);
            it.addRow(alertRecord.toBasicValueCollection());
        } catch (Exception e) {
            LOGGER.error("Error creating alert event data!", e);
        }
        return it;
    }

    /**
     * Creates an alert event instance.
     * 
     * @param eventType
     *            The event type
     * @param alertRecord
     *            The alert record instance
     * @return The alert event instance
     */
    public static AlertEvent createAlertEvent(String eventType, AlertRecord alertRecord) {
        AlertEvent event = new AlertEvent(alertRecord);
        event.setSource(alertRecord.getTriggerSourceName());
        event.setSourceProperty(alertRecord.getPropertyName());
        // The name is set after the constructor runs, so the constructor's "Any" check never sees
        // eventType.
        event.setEventName(eventType);
        event.setAlertName(alertRecord.getAlertName());
        return event;
    }

    /**
     * Creates an alert acknowledge event instance. The ack message in the event data is the
     * acknowledging user in brackets, followed by the message if it is not empty.
     * 
     * @param eventType
     *            The event type
     * @param alertRecord
     *            The alert record instance
     * @param ackBy
     *            The username who acknowledged the alert
     * @param message
     *            The ack message
     * @return The alert event instance
     */
    public static AlertEvent createAlertAckEvent(String eventType, AlertRecord alertRecord, String ackBy, String message) {
        AlertEvent event = createAlertEvent(eventType, alertRecord);
        // For example, ackBy "admin" and message "done" give "[admin] done". An empty message
        // gives "[admin]", and a null ackBy is appended as "null".
        StringBuilder sb = new StringBuilder().append(NAME_START).append(ackBy).append(NAME_END);
        if (StringUtilities.isNonEmpty(message)) {
            sb.append(' ').append(message);
        }

        InfoTable eventData = event.getEventData();
        if (eventData != null) {
            // This overwrites the "message" value that toBasicValueCollection put into the single
            // data row.
            eventData.getFirstRow().put("message", new StringPrimitive(sb.toString()));
        }
        return event;
    }

    /**
     * Creates an any-alert event instance. The property name is stored in the sourceProperty
     * field of the event data.
     * 
     * @param eventType
     *            The event type
     * @param alertRecord
     *            The alert record instance
     * @return The alert event instance
     */
    public static AlertEvent createAnyAlertEvent(String eventType, AlertRecord alertRecord) {

        // Unlike createAlertEvent, the event's own source property and alert name are not set
        // here. The property name travels only in the event data.
        AlertEvent event = new AlertEvent(alertRecord);
        event.setSource(alertRecord.getTriggerSourceName());
        event.setEventName(eventType);
        InfoTable eventData = event.getEventData();
        if (eventData != null) {
            event.getEventData().getFirstRow().put("sourceProperty", new StringPrimitive(alertRecord.getPropertyName()));
        }
        return event;
    }

    /**
     * Creates an event for any-alert acknowledge. The ack message in the event data is the
     * acknowledging user in brackets, followed by the message if it is not empty.
     * 
     * @param eventType
     *            The event type
     * @param alertRecord
     *            The alert record instance
     * @param ackBy
     *            The username who acknowledged the alert
     * @param message
     *            The ack message
     * @return The alert event instance
     */
    public static AlertEvent createAnyAlertAckEvent(String eventType, AlertRecord alertRecord, String ackBy, String message) {

        AlertEvent event = createAnyAlertEvent(eventType, alertRecord);
        StringBuilder sb = new StringBuilder().append(NAME_START).append(ackBy).append(NAME_END);
        if (StringUtilities.isNonEmpty(message)) {
            sb.append(' ').append(message);
        }

        InfoTable eventData = event.getEventData();
        if (eventData != null) {
            eventData.getFirstRow().put("message", new StringPrimitive(sb.toString()));
        }
        return event;
    }

    /**
     * An accessor used to get the {@link AlertRecord} instance related to the event.
     * 
     * @return The alert record
     */
    public AlertRecord getAlertRecord() {
        return alertRecord;
    }
}
