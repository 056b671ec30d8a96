/*
 * String-keyed persistable entry exposing source, ID and timestamp; by default the key is the
 * entry's source, so entries from one source share a key.
 */
package com.brilabex.datastorage;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.persistence.common.IPersistableObject;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since = {6, 6})
public interface IEntry extends IPersistableObject<String>
{
	String getSource();
	String getID();
	void setID(String value);
	
	DateTime getTimestamp();
	void setTimestamp(DateTime value);
	
	public default String getKey() {
		return getSource();
	}
}
