/*
 * Holds a single string value together with an ID and a timestamp as an IEntry; each field is only
 * read and written through its accessor, with no checks or copying.
 */
package com.brilabex.persistence.common;

import com.brilabex.datastorage.IEntry;

import org.joda.time.DateTime;

public class SingleInformationEntry implements IEntry{
	private String _id;
	private String _value;
	/**
	 * Stays null until setTimestamp is called, since no constructor sets it.
	 */
	private DateTime _timestamp;
	
	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	@Override
	public DateTime getTimestamp() {
		return _timestamp;
	}

	@Override
	public void setTimestamp(DateTime _timestamp) {
		this._timestamp = _timestamp;
	}

	@Override
	public String getSource() {
		return "";
	}

	@Override
	public String getID() {
		return _id;
	}

	@Override
	public void setID(String id) {
		_id = id;
	}

}
