/*
 * Delivers the notifications for one event. It finds the handler entry registered under the
 * handler ID for the content's handler entity. Content with token services gets per-recipient
 * email or SMS, with tokens filled in for each user's language. Other content gets one call to the
 * entry's service with the raw event and configuration. Recipients come from the definition's
 * GetUserRecipientsForDispatchedEvent service, and the templates come from the content's Content
 * configuration table.
 */
package com.brilabex.notifications;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class NotificationDeliveryAdapter {
	private static final String CLASSNAME = NotificationDeliveryAdapter.class.getSimpleName();
	private static Logger _logger = LogUtilities.getInstance()
			.getApplicationLogger(NotificationDeliveryAdapter.class);
	private NotificationDefinition definition;
	private BrilabexEvent event;
	private NotificationContent content;
	private NotificationHandler handler;
	/**
	 * Handler type identifier, used both to look up registered entries and as the handler
	 * parameter of the recipient query.
	 */
	private String handlerID;
	
	
	public NotificationDeliveryAdapter(NotificationDefinition definition, BrilabexEvent event, NotificationContent content, NotificationHandler handler, String hID) {
		this.definition = definition;
		this.event = event;
		this.content = content;
		this.handler = handler;
		this.handlerID = hID;
	}
	
	/**
	 * The checks run in field order, so the first missing value decides which exception is thrown.
	 * Content with token services goes through per-recipient delivery, and all other content goes
	 * through the single legacy service call.
	 */
	public void sendNotifications() throws Exception {
		_logger.trace("Entered sendNotifications in " + CLASSNAME + " for Notification Definition " + this.definition);
		if (this.definition == null) {
			throw new Exception("Cannot send notifications without the Notification Definition Name");
		}

		if (this.event == null) {
			throw new Exception("Cannot send notifications without event details");
		}

		if (this.content == null) {
			throw new Exception("Cannot send notifications without the message content");
		}
		
		if (this.handler == null) {
			throw new Exception("Cannot send notifications without the handler");
		}
		
		if (StringUtils.isBlank(this.handlerID)) {
			throw new Exception("Cannot send notifications without the handlerID");
		}
		
		// The lookup throws when nothing matches, so the get calls below always find a value.
		Optional<NotificationHandlerEntry> entry = this.getNotificationHandlerEntry(this.content.getHandlerEntity());
		
		if (content.hasTokenServices()) {
			this.notifyWithCustomContent(entry.get());
		} else {
			this.notifyLegacy(entry.get());
		}
		
	}
	
	/**
	 * Filters the entries registered under handlerID down to those whose handler reference equals
	 * the given entity, and keeps the first one. The absent case throws with the content, handler
	 * ID and entity named in the message, so the returned Optional is never empty.
	 */
	private Optional<NotificationHandlerEntry> getNotificationHandlerEntry(EntityReference entityRef) throws Exception {
		Optional<NotificationHandlerEntry> entry = NotificationUtilities
				.getNotificationHandlerEntriesWithID(this.handlerID).stream()
				.filter(handlerEntry -> handlerEntry.getNotificationHandler().equals(entityRef)).findFirst();
		
		if (!entry.isPresent()) {
			throw new Exception(String.format(
					"NotificationContent [ %s ] references handler [ %s ] on %s [ %s ], but handler was not found", this.content.getName(),
					this.handlerID, entityRef.getType(), entityRef.getEntityName()));
		}
		
		return entry;
	}
	
	/**
	 * Calls the entry's configured service on the handler with three parameters: the definition
	 * name, the whole event as an infotable, and the Content configuration table. None of the
	 * recipient lookup or token replacement below happens on this path.
	 */
	private void notifyLegacy(NotificationHandlerEntry entry) throws Exception {
		ValueCollection params = new ValueCollection();
		params.put("definition", StringPrimitive.convertFromObject(this.definition.getName(), new SerializationOptions(new SerializationOption[0])));
		params.put("event", new InfoTablePrimitive(this.event.toInfoTable()));
		params.put("config", new InfoTablePrimitive(this.content.getConfigurationTable("Content")));
		
		_logger.debug("Calling service" + entry.getServiceName() + " for Notification Handler " + this.handler.getName() + " from Notification Definition " + this.definition.getName());
		this.handler.processServiceRequest(entry.getServiceName(), params);
	}
	
	
	/**
	 * Loads the data shape named by the handler entry and rejects a Content table whose data shape
	 * does not match it.
	 */
	private void checkIfDatashapesMatch(ConfigurationTable config, String dsName) throws Exception
    {
        DataShape ds = (DataShape)EntityUtilities.findEntity(dsName,RelationshipTypes.BrilabexRelationshipTypes.DataShape);
	    DataShapeDefinition def = ds.getDataShape();
	    if(!config.getDataShape().matches(def))
	    {
	        throw new Exception("Incorrect datashape for the config table");
	    }
    }
	
	/**
	 * Returns the number of recipients, or 0 when the query returns no rows. The shape check runs
	 * before the recipient query, so a mismatch fails even when nobody would be notified.
	 */
	private int notifyWithCustomContent(NotificationHandlerEntry entry) throws Exception {
		String dsName = entry.getConfigurationDataShapeName();
		ConfigurationTable config = this.content.getConfigurationTable("Content");
		
		checkIfDatashapesMatch(config, dsName);

		InfoTable usersTable = this.getUsersTable();
		
		ValueCollectionList recipients = usersTable.getRows();
		if (recipients.isEmpty()) {
			_logger.debug("There are no recipients for Notification Definition " + this.definition.getName() + " and event " + this.event.getEventDescriptor());
			return 0;
		}

		
		// The entry's configuration data shape name picks the channel: EmailContent sends email
		// and SMSContent sends SMS. Any other name throws, but only after the recipient query has
		// already run.
		switch (dsName) {
			case "EmailContent": {
				this.notifyRecipientsByEmail(config, recipients);
				break;
			}
			case "SMSContent": {
				this.notifyRecipientsBySMS(config, recipients);
				break;
			}
			default:
				throw new Exception("Found unsupported notification content data shape [" + dsName + "]");
		}

		// Counts every returned row, including recipients whose send failed and was only logged.
		return recipients.size();
	}
	
	/**
	 * Reads the name field from the first row of the event data. It returns an empty string when
	 * there is no data, no name field, no row, or a null name.
	 */
	private String getAlertName() {
		InfoTable eventData = this.event.getEventData();
		
		String alertName = "";
		if (eventData != null && eventData.hasField("name") && eventData.getFirstRow() != null && eventData.getFirstRow().getStringValue("name") != null) {
			alertName = eventData.getFirstRow().getStringValue("name");
		}
		
		return alertName;
	}
	
	/**
	 * Source and event name are required and throw when null or empty. The source property, the
	 * alert name and the handler ID are passed to the definition's recipient query as they are.
	 */
	private InfoTable getUsersTable() throws Exception {
		String entityName = this.event.getSource();
		
		if (entityName == null || entityName.isEmpty()) {
			throw new Exception("The event source is missing");
		}

		String eventName = this.event.getEventName();
		
		if (eventName == null || eventName.isEmpty()) {
			throw new Exception("The event name is missing");
		}
		
		String alertName = this.getAlertName();
		
		String propertyName = this.event.getSourceProperty();
		

		ValueCollection params = new ValueCollection();
		params.put("entityName", new StringPrimitive(entityName));
		params.put("eventName", new StringPrimitive(eventName));
		params.put("propertyName", new StringPrimitive(propertyName));
		params.put("alertName", new StringPrimitive(alertName));
		params.put("handler", new StringPrimitive(handlerID));
		
		return this.definition.processServiceRequest("GetUserRecipientsForDispatchedEvent", params);
	}
	
	/**
	 * Looks up each recipient by its name column and builds the subject and body in that user's
	 * language. An unknown user or a missing address throws and ends the loop, so later recipients
	 * get nothing. A failed send is only logged, and the loop goes on.
	 */
	private void notifyRecipientsByEmail(ConfigurationTable config, ValueCollectionList recipients) throws Exception {
		_logger.trace("Entered notifyRecipientsByEmail in " + CLASSNAME + " for Notification Definition " + this.definition);
		for (ValueCollection recipient : recipients) {
			String userName = recipient.getStringValue("name");
			User user = UserUtilities.findUser(userName);
			if (user != null) {
				String language = user.getLanguage(); 
				InfoTable propertyValues = user.getPropertyValuesAsInfoTable();
				
				String email = this.getEmail(userName, user);
				String subject = this.createEmailSubject(config, propertyValues, language);
				String body = this.createEmailBody(config, propertyValues, language);
				
				_logger.debug("Sending email to " + email + " with subject " + subject + " and body " + body);
				this.sendEmail(email, subject, body, userName);
			} else {
				throw new Exception("Could not retrieve user with user name " + userName);
			}
		}
	}

	/**
	 * Calls the handler's SendMessage service with the to, subject and body fields. Any exception
	 * is caught and logged with the user name, so one failed delivery does not end the batch.
	 */
	private void sendEmail(String email, String subject, String body, String userName) throws Exception {
		ValueCollection sendMessageParams = new ValueCollection();
		sendMessageParams.put("to", new StringPrimitive(email));
		sendMessageParams.put("subject", new StringPrimitive(subject));
		sendMessageParams.put("body", new StringPrimitive(body));

		try {
			this.handler.processServiceRequest("SendMessage", sendMessageParams);
		} catch (Exception e) {
			_logger.error("Error sending email notification to user " + userName + " {}", e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the emailAddress property and casts it to a string primitive. A null value throws with
	 * the user name.
	 */
	private String getEmail(String userName, User user) throws Exception {
		StringPrimitive emailValue = (StringPrimitive) user.getPropertyValue("emailAddress");
		if (emailValue == null) {
			throw new Exception("No email address registered for " + userName);
		} else {
			return emailValue.getStringValue();
		}
	}
	
	/**
	 * Takes the body template from the first row of the Content table. It replaces tokens using
	 * the event as an infotable, the user's property values, the content and the user's language.
	 */
	private String createEmailBody(ConfigurationTable config, InfoTable propertyValues, String language) throws Exception {
		String body = config.getFirstRow().getStringValue("body");
		_logger.info("Replacing tokens for email body  in language [" + language + "]");
		body = NotificationUtilities.replaceTokensInString(body, this.event.toInfoTable(), propertyValues,
				this.content, language);
		return body;
	}
	
	/**
	 * Same as the body but uses the subject column, and the raw template is logged at info level
	 * before replacement.
	 */
	private String createEmailSubject(ConfigurationTable config, InfoTable propertyValues, String language) throws Exception {
		String subject = config.getFirstRow().getStringValue("subject");
		_logger.info("Replacing tokens for email subject [" + subject + "] in language [" + language + "]");
		subject = NotificationUtilities.replaceTokensInString(subject, this.event.toInfoTable(), propertyValues,
				this.content, language);
		return subject;
	}

	/**
	 * Follows the email flow with the mobilePhone property and a single text body. A missing user
	 * or number stops the remaining recipients, but a failed send does not.
	 */
	private void notifyRecipientsBySMS(ConfigurationTable config, ValueCollectionList recipients) throws Exception {
		_logger.trace("Entered notifyRecipientsBySMS in " + CLASSNAME + " for Notification Definition " + this.definition);
		for (ValueCollection recipient : recipients) {
			String userName = recipient.getStringValue("name");
			User user = UserUtilities.findUser(userName);
			if (user != null) {
				String language = user.getLanguage(); 
				InfoTable propertyValues = user.getPropertyValuesAsInfoTable();
				
				String mobileNumber = this.getMobileNumber(userName, user);
				String body = this.createSMSBody(config, propertyValues, language);
				
				_logger.debug("Sending SMS to " + mobileNumber + " with content " + body);
				this.sendSMS(mobileNumber, body, userName);
			} else {
				throw new Exception("Could not retrieve user with user name " + userName);
			}
		}

	}
	
	/**
	 * Calls SendSMSMessage with the to and text fields, and logs and swallows failures as the
	 * email path does.
	 */
	private void sendSMS(String mobileNumber, String body, String userName) throws Exception {
		ValueCollection sendMessageParams = new ValueCollection();
		sendMessageParams.put("to", new StringPrimitive(mobileNumber));
		sendMessageParams.put("text", new StringPrimitive(body));

		try {
			this.handler.processServiceRequest("SendSMSMessage", sendMessageParams);
		} catch (Exception e) {
			_logger.error("Error sending SMS notification to user " + userName + " {}", e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the same body column as the email path and uses the same token sources.
	 */
	private String createSMSBody(ConfigurationTable config, InfoTable propertyValues, String language) throws Exception {
		String body = config.getFirstRow().getStringValue("body");
		_logger.info("Replacing tokens for SMS content in language [" + language + "]");
		body = NotificationUtilities.replaceTokensInString(body, this.event.toInfoTable(), propertyValues,
				this.content, language);
		return body;
	}

	/**
	 * Mirrors getEmail, but for the mobilePhone property.
	 */
	private String getMobileNumber(String userName, User user) throws Exception {
		StringPrimitive smsValue = (StringPrimitive) user.getPropertyValue("mobilePhone");
		if (smsValue == null) {
			throw new Exception("No Mobile Phone number registered for " + userName);
		} else {
			return smsValue.getStringValue();
		}
	}

}
