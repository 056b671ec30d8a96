/*
 * Identifies a watcher by its thing, property and alert names, used as a value key through equals
 * and hashCode. Each name stays an empty string unless StringUtilities.isNonEmpty accepts the
 * argument, so equals can compare the fields directly. The thing name is cut at its first '#'.
 * toString joins the three with "-", so ("Pump#2", "Temp", "High") gives "Pump-Temp-High".
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.common.utils.StringUtilities;

public class ThingWatcherId {
	private static final String THINGWATCHER_ID_DELIMITER = "-";
	
	private String thingName = "";
	private String propertyName = "";
	private String alertName = "";
	
	public ThingWatcherId(String thingName, String propertyName, String alertName) {
		
		if(StringUtilities.isNonEmpty(thingName)) {
			this.thingName = cleanHashTag(thingName);
		}
		if(StringUtilities.isNonEmpty(alertName)) {
			this.alertName = alertName;
		}
		if(StringUtilities.isNonEmpty(propertyName)) {
			this.propertyName = propertyName;
		}
	}
	
	/**
	 * Mixes the same three fields that equals compares, so ids that are equal also hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alertName == null) ? 0 : alertName.hashCode());
		result = prime * result + ((propertyName == null) ? 0 : propertyName.hashCode());
		result = prime * result + ((thingName == null) ? 0 : thingName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThingWatcherId other = (ThingWatcherId) obj;
		if(!alertName.equals(other.alertName))
			return false;
		if(!propertyName.equals(other.propertyName))
			return false;
		if(!thingName.equals(other.thingName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder(thingName).append(THINGWATCHER_ID_DELIMITER).append(propertyName).append(THINGWATCHER_ID_DELIMITER)
				.append(alertName).toString();
	}
	
	/**
	 * Keeps only the text before the first '#'. "Pump#2" becomes "Pump", "#x" becomes empty, and a
	 * name without '#' is returned unchanged.
	 */
	private String cleanHashTag(String thingName) {
		thingName = thingName.contains("#")?thingName.substring(0, thingName.indexOf("#")):thingName;
		return thingName;
	}

	String getThingName() {
		return thingName;
	}

	String getPropertyName() {
		return propertyName;
	}

	String getAlertName() {
		return alertName;
	}

}
