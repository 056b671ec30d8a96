/*
 * Holds one handler row: its handler type, display name, legacy service, configuration data shape,
 * and the handler thing that supplies it. No setter changes it after construction. Instances live
 * in sets inside the shared handler map, so equality and hashing compare all five fields.
 */
package com.brilabex.notifications;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.types.collections.ValueCollection;

public class NotificationHandlerEntry {

	private String _handlerID;
	private String _localizedName;
	private String _serviceName;
	private String _configurationDataShapeName;
	private EntityReference _notificationHandler;
	
	/**
	 * The four string arguments go through the validator, whose messages say null or blank is
	 * refused. The handler reference is stored as given.
	 */
	public NotificationHandlerEntry(String id, String name, String service, String configDS, EntityReference handlerEntity) {
		ArgumentValidator.validateNotNullOrEmpty(id, "ID cannot be null or blank");
		ArgumentValidator.validateNotNullOrEmpty(name, "Name cannot be null or blank");
		ArgumentValidator.validateNotNullOrEmpty(service, "Service name cannot be null or blank");
		ArgumentValidator.validateNotNullOrEmpty(configDS, "Configuration cannot be null or blank");
		ArgumentValidator.validateNotNullOrEmpty(name, "Handler name cannot be null or blank");
		this._handlerID = id;
		this._localizedName = name;
		this._serviceName = service;
		this._configurationDataShapeName = configDS;
		this._notificationHandler = handlerEntity;
	}
	
	public String getHandlerID() {
		return this._handlerID;
	}
	
	public String getLocalizedName() {
		return this._localizedName;
	}
	
	public String getServiceName() {
		return this._serviceName;
	}
	
	public String getConfigurationDataShapeName() {
		return this._configurationDataShapeName;
	}
	
	public EntityReference getNotificationHandler() {
		return this._notificationHandler;
	}
	
	/**
	 * Reads the four columns by name and wraps the handler in a new reference. A row that lacks a
	 * column reaches the constructor checks with that value.
	 */
	public static NotificationHandlerEntry fromValueCollection(ValueCollection row, RootEntity handler) {
		String id = row.getStringValue("handlerID");
		String name = row.getStringValue("localizedName");
		String service = row.getStringValue("serviceName");
		String configDS = row.getStringValue("configuration");
		EntityReference reference = new EntityReference(handler);

		return new NotificationHandlerEntry(id,name,service,configDS,reference);
	}
	
	/**
	 * Mixes each field's hash in with a different bit twist, so equal strings in two fields are
	 * unlikely to cancel under XOR. For example, 0x000000FF rotated left by 8 gives 0x0000FF00,
	 * and Integer.reverse(1) gives 0x80000000.
	 */
	@Override
	public int hashCode() {
		int hash = this._notificationHandler.hashCode();
		hash ^= Integer.reverse(this._handlerID.hashCode());
		hash ^= Integer.rotateLeft(this._localizedName.hashCode(), 8);
		hash ^= Integer.rotateRight(Integer.reverse(this._serviceName.hashCode()), 8);
		hash ^= Integer.rotateLeft(this._configurationDataShapeName.hashCode(), 24);
		return hash;
	}
	
	@Override
	public boolean equals(Object object) {
		// Two entries are equal only when their handler reference and all four strings match.
		if (object instanceof NotificationHandlerEntry) {
			NotificationHandlerEntry that = (NotificationHandlerEntry) object;
			return this._notificationHandler.equals(that._notificationHandler)
					&& this._handlerID.equals(that._handlerID)
					&& this._localizedName.equals(that._localizedName)
					&& this._serviceName.equals(that._serviceName)
					&& this._configurationDataShapeName.equals(that._configurationDataShapeName);
		} else {
			return false;
		}
	}
	
}
