/*
 * Hash set of event listeners, so each listener object is held at most once.
 */
package com.brilabex.notifications;

import java.util.HashSet;

public class EventNotificationListenerCollection extends HashSet<IEventNotificationListener>
{
}
