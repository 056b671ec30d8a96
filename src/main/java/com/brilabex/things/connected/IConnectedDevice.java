/*
 * Contract for a device that reports whether it is currently connected and when it last connected,
 * as a joda DateTime.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since={6,6})
public interface IConnectedDevice {
	
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isConnected();
	
	@BrilabexExtensionApiMethod(since={6,6})
	public DateTime getLastConnectionTime();

}
