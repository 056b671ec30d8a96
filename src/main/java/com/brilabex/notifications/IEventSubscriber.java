/*
 * Receiver of notification messages. Its getId value is the key for it in the manager's subscriber
 * map and subscription maps.
 */
package com.brilabex.notifications;

import com.brilabex.security.context.SecurityContext;

public interface IEventSubscriber {
	public void handleNotification(String message);
	public SecurityContext getSecurityContext();
	public boolean isLiteFormat();
	public int getId();
}
