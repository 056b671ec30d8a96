/*
 * Callback that the notification manager calls once per dispatched event, passing the event's
 * context.
 */
package com.brilabex.notifications;

import com.brilabex.things.events.BrilabexEvent;

public interface IEventNotificationListener
{
    void
    handleEvent(BrilabexEvent event, EventNotificationContext context);
}
