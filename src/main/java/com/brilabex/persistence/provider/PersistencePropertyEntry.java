/*
 * Holds one persisted property reading: a value, a time as a long, and a quality status. All three
 * are set only by the constructor and are read through getters.
 */
package com.brilabex.persistence.provider;

import com.brilabex.types.constants.QualityStatus;

/**
 * Structure class for representing a Persistence Property Entry
 */
public class PersistencePropertyEntry {

	private Object value;
	private long time;
	private QualityStatus quality;
	
	public PersistencePropertyEntry(Object propertyValue,
									long propertyTime,
									QualityStatus propertyQuality) {
		value = propertyValue;
		time = propertyTime;
		quality = propertyQuality;
	}

	public Object getValue() {
		return value;
	}

	public long getTime() {
		return time;
	}

	public QualityStatus getQuality() {
		return quality;
	}
}
