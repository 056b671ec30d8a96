/*
 * Writes anomaly monitor states as entries on a shared stream, which is looked up by name on first
 * use and then cached. Callers get the single instance through getInstance and call
 * recordAnomalyMonitorState once per state.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.types.events.EventDescriptor;

import org.slf4j.Logger;

public class AnomalyMonitorStateManager {

   public static final String ANOMALY_MONITOR_STATE_STREAM = "AnomalyMonitorStateStream";

   private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AnomalyMonitorStateManager.class);

   /**
    * Stays null until a lookup succeeds. A failed lookup leaves it null, so the next call searches
    * again.
    */
   private StreamThing _anomalyMonitorStateStream = null;

   /**
    * Volatile so that the double-checked null test in getInstance sees a fully built instance.
    */
   private static volatile AnomalyMonitorStateManager singleton = null;

   private AnomalyMonitorStateManager() {};

   public static AnomalyMonitorStateManager getInstance() {
      if (singleton == null) {
         synchronized (AnomalyMonitorStateManager.class) {
            if (singleton == null) {
               singleton = new AnomalyMonitorStateManager();
            }
         }
      }
      return singleton;
   }
   
   public StreamThing getAnomalyMonitorStateStream() {
      if (_anomalyMonitorStateStream == null) {
         _anomalyMonitorStateStream = (StreamThing) ThingUtilities.findThingDirect(ANOMALY_MONITOR_STATE_STREAM);
      }
      return _anomalyMonitorStateStream;
   }

   public void recordAnomalyMonitorState(AnomalyMonitorState anomalyMonitorState) {
      try {
         EventDescriptor event = new EventDescriptor();
         event.setSource(anomalyMonitorState.getThingName());
         event.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.Thing);
         event.setEventName(ANOMALY_MONITOR_STATE_STREAM);
         event.setSourceProperty(anomalyMonitorState.getPropertyName());
         event.setAlertName(anomalyMonitorState.getAlertName());
         // The entry takes its timestamp from the state and its values from
         // toBasicValueCollection(true), the same flag the any-status event uses.
         getAnomalyMonitorStateStream().addStreamEntry(anomalyMonitorState.getTime(), null, event.getEventDescriptor(), RelationshipTypes.BrilabexRelationshipTypes.Unknown.toString(), null, anomalyMonitorState.toBasicValueCollection(true));
      } catch (Exception eLog) {
         // Any failure is logged with the thing and alert names and is not rethrown, so callers
         // never see write errors. This includes a stream that cannot be found, which surfaces as
         // an exception on the write.
         _logger.error("Unable to write anomalyMonitorState for " + anomalyMonitorState.getThingName() + " : " + anomalyMonitorState.getAlertName());
      }
   }
}
