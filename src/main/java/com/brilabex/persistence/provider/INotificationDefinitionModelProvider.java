/*
 * Extends the notification-definition provider with setters keyed by definition name. Applicable
 * events and contents arrive as org.json arrays, while recipients arrive as a single JSON object.
 */
package com.brilabex.persistence.provider;

import com.brilabex.notificationdefinitions.NotificationDefinition;

import org.json.JSONArray;
import org.json.JSONObject;

public interface INotificationDefinitionModelProvider extends IRootEntityModelProvider<NotificationDefinition> {
	
	public void setApplicableEvents(String notificationDefinitionName, JSONArray value) throws Exception;
	public void setRecipients(String notificationDefinitionName, JSONObject value) throws Exception;
	public void setNotificationContents(String notificationDefinitionName, JSONArray value) throws Exception;
}
