package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.things.Thing;

/**
 * Contract between alerts and anomaly watchers. Watchers are addressed by thing or provider,
 * property name and alert name.
 */
public interface IAnomalyMonitor {

   /**
    * Used to create or update the thingWatcher
    * @param alertProvider
    * @param propertyName
    * @param alertDefinition
    * @param contextType
    */
   public void createOrUpdateAnomalyWatcher(IAlertProvider alertProvider, String propertyName, AlertDefinition alertDefinition, ContextType contextType);

   /**
    * Used to delete the thingWatcher
    * @param alertProvider
    * @param propertyName
    * @param alertName
    */
   public void deleteAnomalyWatcher(IAlertProvider alertProvider, String propertyName, String alertName);

   /**
    * Used to receive a new datpoint for the thingWatcher
    * @param thing
    * @param propertyName
    * @param alertDefinition
    * @param value
    * @param timestamp
    */
   public void monitor(Thing thing, String propertyName, AlertDefinition alertDefinition, Double value, Long timestamp);

   /**
    * Used to handle retraining of an anomaly watcher via public service call of the thing
    * @param thingName
    * @param propertyName
    * @param alertName
    * @throws Exception
    */
   void retrainAnomalyWatcher(String thingName, String propertyName, String alertName) throws Exception;

}
