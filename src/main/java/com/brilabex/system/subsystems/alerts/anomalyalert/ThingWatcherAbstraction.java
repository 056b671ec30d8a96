/*
 * Base class for anomaly watchers. It holds an outbound rate and a certainty whose setters
 * subclasses may override to push changes elsewhere, and it leaves monitoring, deletion and model
 * naming to the subclasses.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.ccc.apipojos.TimedValue;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;

public abstract class ThingWatcherAbstraction {

   private long anomalyOutboundRate;

   private double certainty;

   public abstract void monitor(TimedValue timedValue);

   public abstract void deleteThingWatcher();

   public abstract void setModelName(String modelName);

   public abstract String getModelName();

   public long getAnomalyOutboundRate() {
      return anomalyOutboundRate;
   }

   public void setAnomalyOutboundRate(long anomalyOutboundRate) {
      this.anomalyOutboundRate = anomalyOutboundRate;
   }

   public void setCertainty(double newCertainty) {
      this.certainty = newCertainty;
   }

   public double getCertainty() {
      return this.certainty;
   }

   /**
    * Package-private. For a non-anomalous property named Temp it returns "Property Temp is not
    * Anomalous"; for an anomalous one it returns the shared anomaly message.
    */
   String getAlertMessage(boolean isAnomalous, String propertyName) {
      if (isAnomalous) {
         return AlertConstants.ANOMALY_ALERT_MESSAGE;
      } else {
         return "Property " + propertyName + " is not Anomalous";
      }
   }
}
