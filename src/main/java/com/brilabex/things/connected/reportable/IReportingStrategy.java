/*
 * Declares the contract each reporting strategy implements. ReportingAlgorithm turns one event's
 * name, time, source, source property and data table into a reporting verdict, and getThing looks
 * up another Thing by name.
 */
package com.brilabex.things.connected.reportable;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since = { 8, 4 })
public interface IReportingStrategy {

	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public Boolean ReportingAlgorithm(String eventName, DateTime eventTime, 
			String source, String sourceProperty, InfoTable eventData) throws Exception;

	default Thing getThing(String thingName) {
		return ThingManager.getInstance().getEntity( thingName);
	}
}
