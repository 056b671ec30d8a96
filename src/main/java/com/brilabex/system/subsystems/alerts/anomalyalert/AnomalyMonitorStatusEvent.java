/*
 * Builds a platform event that announces a monitor's status. The state's values become the single
 * row of an info table shaped by the AnomalyMonitorStatusEvent data shape, and the event names the
 * state's thing and property as its source.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class AnomalyMonitorStatusEvent {
   
   public static final String ANOMALY_MONITOR_STATUS_EVENT = "AnomalyMonitorStatus";
   public static final String ANOMALY_MONITOR_STATUS_EVENT_DATASHAPE = "AnomalyMonitorStatusEvent";
   
   private AnomalyMonitorStatusEvent() { }

   public static BrilabexEvent createAnomalyMonitorStatusEvent(AnomalyMonitorState anomalyMonitorState) throws Exception {
      InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(ANOMALY_MONITOR_STATUS_EVENT_DATASHAPE);
      ValueCollection vcValues = new ValueCollection();
      // Passes false to toBasicValueCollection, while the any-status variant passes true; in
      // building the row, that flag is the only difference between the two events.
      vcValues.putAll(anomalyMonitorState.toBasicValueCollection(false));
      data.addRow(vcValues);
      
      BrilabexEvent event = new BrilabexEvent();
      event.setSource(anomalyMonitorState.getThingName());
      event.setSourceProperty(anomalyMonitorState.getPropertyName());
      event.setEventName(ANOMALY_MONITOR_STATUS_EVENT);
      event.setEventData(data);
      
      return event;
   }
   
}
