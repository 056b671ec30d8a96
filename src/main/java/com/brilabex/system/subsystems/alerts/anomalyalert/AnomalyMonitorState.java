/*
 * Holds a snapshot of one anomaly watcher's status, made of the thing, property and alert names
 * that identify it, its state as text, a readable message and a time. The constructor sets every
 * field, and the setters can change any of them later. toBasicValueCollection turns the snapshot
 * into a keyed ValueCollection, and toString gives a one-line text for logs.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

/**
 * Basic model class to store a report on the status of an individual ThingWatcher and a human friendly message.
 */
public class AnomalyMonitorState {
	
	/**
	 * Together with propertyName and alertName, this names the single watcher being reported on.
	 */
	private String thingName;
	private String propertyName;
	private String alertName;
	/**
	 * The state is kept as plain text, and no check limits it to known state names.
	 */
	private String thingWatcherState;
	private String message;
	private DateTime time;
	
	public AnomalyMonitorState(String thingName, String propertyName, String alertName, String thingWatcherState, String message, DateTime time){
		this.thingName = thingName;
		this.propertyName = propertyName;
		this.alertName = alertName;
		this.thingWatcherState = thingWatcherState;
		this.message = message;
		this.time = time;
	}
	
	public String getThingName() {
		return thingName;
	}
	public void setThingName(String thingName) {
		this.thingName = thingName;
	}
	public String getPropertyName() {
		return propertyName;
	}
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	public String getAlertName() {
		return alertName;
	}
	public void setAlertName(String alertName) {
		this.alertName = alertName;
	}
	public String getThingWatcherState() {
		return thingWatcherState;
	}
	public void setThingWatcherState(String thingWatcherState) {
		this.thingWatcherState = thingWatcherState;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public DateTime getTime() {
		return time;
	}
	public void setTime(DateTime time) {
		this.time = time;
	}
	
	/**
	 * With withProperty false, the propertyName key is left out, so the collection holds five
	 * entries instead of six. Each field is put under a fixed key, wrapped in the matching
	 * primitive type.
	 */
	public ValueCollection toBasicValueCollection(boolean withProperty){

		ValueCollection values = new ValueCollection();
		if(withProperty) values.put("propertyName", new StringPrimitive(this.getPropertyName()));
		values.put(AlertConstants.ALERT_NAME, new StringPrimitive(this.getAlertName()));
		// The alertType entry is always Anomaly and is not read from any field.
		values.put("alertType", new StringPrimitive(AlertTypes.AlertType.Anomaly.name()));
		values.put(AlertConstants.WATCHER_STATUS, new StringPrimitive(this.getThingWatcherState()));
		values.put("timestamp", new DatetimePrimitive(this.getTime()));
		values.put("message", new StringPrimitive(this.getMessage()));
		
		return values;
	}

	@Override
	public String toString() {
		return "AnomalyMonitorState [thingName=" + thingName + ", propertyName=" + propertyName + ", alertName="
				+ alertName + ", thingWatcherState=" + thingWatcherState + ", message=" + message + ", time=" + time
				+ "]";
	}
	
	
	
}
