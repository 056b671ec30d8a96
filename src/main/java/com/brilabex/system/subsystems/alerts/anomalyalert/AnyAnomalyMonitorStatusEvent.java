/*
 * Builds the any-status variant of the monitor status event. It follows the same steps as the
 * status event but uses the AnyAnomalyMonitorStatusEvent data shape, the AnyAnomalyMonitorStatus
 * event name, and the state's values taken with toBasicValueCollection(true).
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public final class AnyAnomalyMonitorStatusEvent {

   public static final String ANY_ANOMALY_MONITOR_STATUS_EVENT = "AnyAnomalyMonitorStatus";
   public static final String ANY_ANOMALY_MONITOR_STATUS_EVENT_DATASHAPE = "AnyAnomalyMonitorStatusEvent";

   private AnyAnomalyMonitorStatusEvent() { }

   public static BrilabexEvent createAnomalyMonitorStatusEvent(AnomalyMonitorState anomalyMonitorState) throws Exception {
      InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(ANY_ANOMALY_MONITOR_STATUS_EVENT_DATASHAPE);
      ValueCollection vcValues = new ValueCollection();
      vcValues.putAll(anomalyMonitorState.toBasicValueCollection(true));
      // The table holds exactly one row. Any exception from the data shape lookup or the value
      // conversion propagates, as the method declares throws Exception.
      data.addRow(vcValues);

      BrilabexEvent event = new BrilabexEvent();
      event.setSource(anomalyMonitorState.getThingName());
      event.setSourceProperty(anomalyMonitorState.getPropertyName());
      event.setEventName(ANY_ANOMALY_MONITOR_STATUS_EVENT);
      event.setEventData(data);

      return event;
   }

}
