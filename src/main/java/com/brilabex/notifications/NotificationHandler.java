/*
 * Thing that publishes the notification handlers it provides from its hidden multi-row Handlers
 * table into a process-wide map. The content manager holds that map, keyed by handler ID.
 * Registration runs after the configuration tables are persisted and when the entity is
 * initialized. Disposal removes this thing's entries and drops keys that are left empty. Each row
 * becomes a NotificationHandlerEntry, whose value equality lets a set absorb repeated registration
 * of an unchanged row.
 */
package com.brilabex.notifications;

import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.NotificationContentManager;
import com.brilabex.things.Thing;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Each Handlers row holds a handler ID, a localized name, the service the legacy delivery path
 * calls, and the data shape name that picks email or SMS for token-based content.
 */
@BrilabexConfigurationTableDefinitions ( tables = {
        @BrilabexConfigurationTableDefinition ( 
                name = "Handlers", 
                description = "Configurable options for notification handling", 
                ordinal = 1,
                isMultiRow = true,
                isHidden = true,
                dataShape = @BrilabexDataShapeDefinition ( fields = {
                        @BrilabexFieldDefinition ( 
                                name = "handlerID", 
                                description = "The identifier for the type of supported notification handler", 
                                baseType = "GUID",
                                aspects = "friendlyName:Handler ID",
                                ordinal = 0
                                ),
                        @BrilabexFieldDefinition ( 
                                name = "localizedName", 
                                description = "The localized name for the type of notifications handler", 
                                baseType = "STRING",
                                aspects = "friendlyName:Localized Name",
                                ordinal = 1
                                ),
                        @BrilabexFieldDefinition ( 
                                name="serviceName", 
                                description="The name of the service for sending notifications on the handler", 
                                baseType="STRING", 
                                aspects = "friendlyName:Service Name",
                                ordinal=2
                                ),
                        @BrilabexFieldDefinition ( 
                                name = "configuration", 
                                description = "The name of the data shape representing configuration data for the handler",
                                baseType = "DATASHAPENAME",
                                aspects = "friendlyName:Configuration",
                                ordinal = 3
                                )
                } )
                )
        } )
@BrilabexExtensionApiClass ( since = {7,4}, canInstantiate = true )
public class NotificationHandler extends Thing {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NotificationHandler.class);

	// Registers again after saving, so rows added in an edit reach the shared map. Entries equal
	// to ones already registered are absorbed by the set.
	@Override
	public void persistConfigurationTables() throws Exception {
		super.persistConfigurationTables();
		this.populateNotificationHandlers();
	}

	@Override
	public void initializeEntity(ContextType contextType) throws Exception {
		super.initializeEntity(contextType);
		this.populateNotificationHandlers();
	}

	// Works from the table as it stands at disposal. For each row's handler ID, it removes every
	// entry whose handler reference is this thing, whatever its other fields hold.
	@Override
	public void dispose() throws Exception {
		Map<String,Set<NotificationHandlerEntry>> notificationHandlers = NotificationContentManager.getInstance().getNotificationHandlers();
		EntityReference thisRef = new EntityReference(this);
		ConfigurationTable table = this.getConfigurationTable("Handlers");
		for (ValueCollection row : table.getRows()) {
			String _handlerId = row.getStringValue("handlerID");
			// A row without an ID was never registered; the concurrent map takes no null key.
			if (_handlerId == null) {
				continue;
			}
			Set<NotificationHandlerEntry> handlerEntries = notificationHandlers.get(_handlerId);
			if (handlerEntries != null) {
				handlerEntries.removeIf(entry -> entry.getNotificationHandler().equals(thisRef));
			}
			// computeIfPresent with a null result removes the key, so a later lookup of this ID
			// finds no key rather than an empty set.
			notificationHandlers.computeIfPresent(_handlerId, (key,entries) -> entries.isEmpty() ? null : entries);
		}
		super.dispose();
	}

	// Exposes the Handlers configuration table to callers of the service as an infotable.
	@BrilabexServiceDefinition(name = "GetNotificationHandlers", description = "Returns a list of notification handlers provided by this Thing", category = "Notifications")
	@BrilabexServiceResult(baseType = "INFOTABLE", aspects = "dataShape:NotificationHandlers")
	public InfoTable GetNotificationHandlers() throws Exception{
		return this.GetConfigurationTable("Handlers");
	}

	// A missing or empty table only logs a warning and registers nothing. An empty shared map is
	// just logged, because this call is what fills it.
	private void populateNotificationHandlers() throws Exception {
		ConfigurationTable table = this.getConfigurationTable("Handlers");
		if (table == null || table.getRows().isEmpty()) {
			_logger.warn("The Handlers configuration table for " + this.getName() + " is not populated");
		} else {
			Map<String, Set<NotificationHandlerEntry>> notificationHandlers = NotificationContentManager.getInstance().getNotificationHandlers();
			if (notificationHandlers.isEmpty()) {
				_logger.warn("The notification handlers map for " + this.getName() + " is not populated");
			}

			for (ValueCollection row : table.getRows()) {
				NotificationHandlerEntry entry = NotificationHandlerEntry.fromValueCollection(row, this);
				// putIfAbsent followed by get means two things that register the same ID both add
				// to one shared concurrent set rather than replacing each other's set.
				notificationHandlers.putIfAbsent(entry.getHandlerID(), ConcurrentHashMap.newKeySet());
				Set<NotificationHandlerEntry> entries = notificationHandlers.get(entry.getHandlerID());
				entries.add(entry);
			}
		}	
	} 

	// Scans the Handlers rows in order and returns the handler ID of the first row whose service
	// name equals the argument, compared null-safely. With no match it logs at debug level and
	// returns null.
	@BrilabexExtensionApiMethod(since = {7,4})
	protected String getHandlerIDForService(String serviceName) throws Exception {
		InfoTable table = GetNotificationHandlers();
		for (ValueCollection row : table.getRows()) {
			if (StringUtils.equals(row.getStringValue("serviceName"), serviceName)) {
				return row.getStringValue("handlerID");
			}
		}	
		_logger.debug("Notification Handler " + this.getName() + " does not implement the " + serviceName + " service");
		return null;
	}
}
