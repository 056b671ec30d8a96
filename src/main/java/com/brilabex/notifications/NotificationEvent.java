/*
 * Builds the event raised when a notification is sent or fails. The notification definition is the
 * event's source, and a one-row payload names the content and embeds the triggering event. Only
 * static members are offered. The event also takes the current thread's security context and trace
 * flag, so it carries the caller's identity and tracing state.
 */
package com.brilabex.notifications;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;

public class NotificationEvent 
{
    public static final String NOTIFICATION_EVENT_DATA_SHAPE = "NotificationEvent";

    private
    NotificationEvent()
    {
        //Class only contains static methods, hide constructor
    }    
    
    /**
     * Maps each outcome to the event name set on the generated event: SENT becomes
     * NotificationSent and FAILED becomes NotificationFailed.
     */
    public enum NotificationEventType
    {
        SENT("NotificationSent"),
        FAILED("NotificationFailed");

        private String eventName; 
        
        NotificationEventType(String eventName)
        {
            this.eventName = eventName;
        }
    }
    
    /**
     * The event time is set to the moment this event is built, not the time of the trigger. The
     * trigger's own data stays inside the payload row.
     */
    public static BrilabexEvent
    createNotificationEvent(NotificationEventType notificationEventType, 
                            NotificationDefinition notificationDefinition,
                            String notificationContentName,
                            BrilabexEvent triggerEvent) throws Exception
    {
        BrilabexEvent notificationEvent = new BrilabexEvent();
        notificationEvent.setEventName(notificationEventType.eventName);
        notificationEvent.setSource(notificationDefinition.getName());
        notificationEvent.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinition);
        notificationEvent.setEventTime(DateTime.now());
        notificationEvent.setEventData(getNotificationEventInfoTable(notificationContentName, triggerEvent));
        notificationEvent.setSecurityContext(ThreadLocalContext.getSecurityContext());
        notificationEvent.setTraceActive(ThreadLocalContext.isTraceActive());
        return notificationEvent;
    }
    
    /**
     * Creates an empty table from the NotificationEvent data shape and adds one row. The row holds
     * contentName and the trigger event converted to an infotable.
     */
    private static InfoTable
    getNotificationEventInfoTable(String notificationContentName, BrilabexEvent triggerEvent) throws Exception
    {
        InfoTable notificationEventInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(NOTIFICATION_EVENT_DATA_SHAPE);
        ValueCollection vc = new ValueCollection();
        vc.put("contentName", new StringPrimitive(notificationContentName));
        vc.put("triggerEvent", new InfoTablePrimitive(triggerEvent.toInfoTable()));
        notificationEventInfoTable.addRow(vc);
        return notificationEventInfoTable;
    }
}
