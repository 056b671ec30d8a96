/*
 * Keeps one process-wide set of event listeners and sends each notified event to every one of
 * them. Adding, removing and copying the set all lock on the class object. Dispatch then runs on
 * the copy, outside the lock.
 */
package com.brilabex.notifications;

import com.brilabex.things.events.BrilabexEvent;

import java.util.ArrayList;
import java.util.List;

public class EventNotificationManager
{
    private static EventNotificationListenerCollection _listeners = new EventNotificationListenerCollection();
    
    public static void
    addListener(IEventNotificationListener listener)
    {
        synchronized (EventNotificationManager.class)
        {
            _listeners.add(listener);
        }
    }
    
    public static void
    removeListener(IEventNotificationListener listener)
    {
        synchronized (EventNotificationManager.class)
        {
            _listeners.remove(listener);
        }
    }
    
    public static void
    notifyListeners(BrilabexEvent event, EventNotificationContext eventContext)
    {
        // Copying first lets a listener add or remove listeners inside handleEvent without
        // touching the set being iterated, and keeps a slow listener from blocking registration.
        List<IEventNotificationListener> snapshot = new ArrayList<IEventNotificationListener>();
        synchronized (EventNotificationManager.class)
        {
            for (IEventNotificationListener listener : EventNotificationManager._listeners)
            {
                snapshot.add(listener);
            }
        }
        // An exception thrown by one listener propagates, and the listeners after it are not
        // called.
        for (IEventNotificationListener listener : snapshot)
        {
            listener.handleEvent(event, eventContext);
        }
    }
    
    public static boolean
    hasSubscribers()
    {
        return !EventNotificationManager._listeners.isEmpty();
    }
}
