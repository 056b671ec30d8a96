package com.brilabex.system.subsystems.alerts.history;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertEvent;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

/*
 * The AlertHistoryManager stores historical data for Alerts in the AlertHistoryStream.
 */
public final class AlertHistoryManager {
	
	public static final String ALERT_HISTORY_STREAM = "AlertHistoryStream";
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AlertHistoryManager.class);
	
	private static volatile AlertHistoryManager singleton = null;

	private AlertHistoryManager() {
	}
	
	/**
	 * Double-checked locking; the volatile field makes sure other threads only see a fully built
	 * instance.
	 */
	public static AlertHistoryManager getInstance() {
		if(singleton == null) {
			synchronized(AlertHistoryManager.class) {
				if(singleton == null) {
					singleton = new AlertHistoryManager();
				}
			}
		}
		
		return singleton;
	}
	
	public StreamThing getAlertHistoryStream() {
		// Throws ClassCastException if the thing with this name is not a StreamThing;
		// recordAlertHistoryEvent catches it.
		return (StreamThing) ThingUtilities.findThingDirect(ALERT_HISTORY_STREAM);
	}
	
	/*
	 * Used to keep track of historical data for a given Alert.
	 */
	public void recordAlertHistoryEvent(AlertEvent event) {
		try {
			StreamThing historyStream = getAlertHistoryStream();
			
			ValueCollection values = new ValueCollection();
			// The event data's first row goes in first, so eventName and sourceProperty below
			// replace any fields of the same name in it.
			values.putAll(event.getEventData().getFirstRow());
			values.put("eventName", new StringPrimitive(event.getEventName()));			
			values.put("sourceProperty", new StringPrimitive(event.getSourceProperty()));
			
			/*
			 * If we have an Alert reference for the given Alert we can determine what type of Alert
			 * this is and then store the data in our History Stream accordingly.
			 */
			Alert alertReference = event.getAlertRecord().getAlertReference();
			// Anomaly alerts are written with addStreamEntry, and every other alert type, or an
			// event with no alert reference, with addStreamEntryImmediately.
			if(alertReference != null && alertReference.getAlertDefinition().getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
				historyStream.addStreamEntry(event.getEventTime(), 
						null, 
						event.getSource(), 
						null, 
						null, 
						values);
			}else {
				historyStream.addStreamEntryImmediately(event.getEventTime(), 
						null, 
						event.getSource(), 
						null, 
						null, 
						values);				
			}
			
		} catch(Exception eLog) {
			// Any exception while building or writing the entry is logged here and not rethrown,
			// so callers never see it. The exception itself is not logged.
			_logger.error("Unable to write alert history event for " + event.getSource() + " : " + event.getEventName());
		}
	}
}
