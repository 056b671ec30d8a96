/*
 * Binds the root-entity model provider to notification content, adding no methods.
 */
package com.brilabex.persistence.provider;

import com.brilabex.notificationcontent.NotificationContent;

public interface INotificationContentModelProvider extends IRootEntityModelProvider<NotificationContent> {
	
}
