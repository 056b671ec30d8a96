/*
 * Runs anomaly detection for one thing, property and alert over a RabbitMQ broker. The constructor
 * announces the watcher with a metadata message and registers a consumer on the thing's results
 * queue. After that, monitor publishes each value, setCertainty and setAnomalyOutboundRate publish
 * changes, and deleteThingWatcher sends a REMOVE and unregisters the consumer. Results come back
 * through thingwatcherAnomalyConsumer, which records watcher states and writes anomaly flags,
 * trained model names or failures onto the thing. The mutable metadata object is reused by every
 * later metadata message.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.ccc.apipojos.TimedValue;
import com.brilabex.analytics.ccc.io.serialization.impl.JsonSerializer;
import com.brilabex.analytics.thingwatcher.DurationUnit;
import com.brilabex.analytics.thingwatcher.ThingState;
import com.brilabex.analytics.thingwatcher.ThingStateResult;
import com.brilabex.analytics.thingwatcher.ThingWatcherBuilder;
import com.brilabex.analytics.thingwatcher.ThingWatcherCertainty;
import com.brilabex.analytics.thingwatcher.ThingWatcherState;
import com.brilabex.analytics.thingwatcher.TimedThingWatcherState;
import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherConfigurationException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.derivedproperties.BrokerConfiguration;
import com.brilabex.system.subsystems.derivedproperties.BrokerConsumerCollection;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.derivedproperties.MetadataConstants;
import com.brilabex.system.subsystems.derivedproperties.RabbitMQBrokerSingleton;
import com.brilabex.system.subsystems.derivedproperties.StreamArguments;
import com.brilabex.system.subsystems.eventprocessing.ThingPropertyValue;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public class ThingWatcherCluster extends ThingWatcherAbstraction {

   private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingWatcherCluster.class);

   /**
    * A single serializer shared by all instances for value messages. The other sends build a new
    * JsonSerializer each time.
    */
   private static JsonSerializer monitorSerializer = new JsonSerializer();

   /**
    * Name of the results queue, one per thing: the thing Pump1 gives thingwatcher-Pump1-results.
    */
   private static final String RESULT_FORMAT = "thingwatcher-%s-results";

   /**
    * Address for value and certainty messages: thing Pump1 with property Pressure gives
    * anomalydetection-Pump1-Pressure.
    */
   private static final String SOURCE_PROPERTY_FORMAT = "anomalydetection-%s-%s";

   /**
    * Null when the watcher was built for a secondary operation; in that case deletion and rate
    * changes send nothing.
    */
   private JSONObject metadata;

   private String modelName;

   private ThingWatcherId thingwatcherId;

   public ThingWatcherCluster(ThingWatcherId thingwatcherId,
         double certainty,
         int trainingDataDuration,
         ContextType contextType,
         long outboundRateMillis,
         String modelName)
         throws ThingWatcherConfigurationException {
      this.thingwatcherId = thingwatcherId;
      // Creates the shared pool now, under its superuser context, if it does not exist yet.
      ForkJoinPoolSingleton.getInstance();
      // Secondary operations skip the builder and the metadata announcement, but they still
      // register the results consumer below.
      if (!contextType.isSecondaryOperation()) {
         new ThingWatcherBuilder()
               .thingID(thingwatcherId.toString())
               .consumer(v -> anomalyConsumer(thingwatcherId, v))
               .certainty(certainty)
               .serviceFunctions(ThingWatcherServiceFunctionHelper.getSelfTrainingFunctions())
               .minimumDataCollectionTime(trainingDataDuration)
               .minimumDataCollectionTimeUnit(DurationUnit.MILLISECOND)
               .validate(false);

         JSONObject metadata = new JSONObject();
         metadata.put("thing", thingwatcherId.getThingName());
         metadata.put("thingProperty", thingwatcherId.getPropertyName());
         metadata.put("alertName", thingwatcherId.getAlertName());
         metadata.put("action", StreamArguments.Action.UPDATE);
         metadata.put("thingwatcherId", thingwatcherId.toString());
         metadata.put("trainingDataDuration", trainingDataDuration);

         // windowSize carries the outbound rate, and setAnomalyOutboundRate later rewrites this
         // same key.
         metadata.put("windowSize", outboundRateMillis);
         metadata.put("certainty", certainty);

         metadata.put("processorType", MetadataConstants.ProcessorType.ANOMALY_DETECTION.name());
         metadata.put("preTrainedModelName", modelName);
         this.metadata = metadata;
         // The base-class rate and certainty are not set here, so they start at 0 and 0.0. The
         // first setter call with any other value therefore sends an update.
         sendMetadata();
      }

      try {
         // Starts the broker only when it is not connected. A connection failure here is logged,
         // and the constructor still returns without registering a consumer.
         if (!RabbitMQBrokerSingleton.getInstance().isConnected()) {
            RabbitMQBrokerSingleton.safeStartBroker();
         }
         // Registers the consumer under this watcher's ID for the thing. The supplier starts a
         // consumer on the thing's results queue that decodes ThingStateResult messages and passes
         // them to thingwatcherAnomalyConsumer.
         BrokerConsumerCollection.getInstance(BrokerConsumerCollection.AvailableCollections.THINGWATCHER)
               .handleConsumerUpdate(StreamArguments.Action.UPDATE,
                                     thingwatcherId.getThingName(),
                                     thingwatcherId.toString(),
                                     () -> {
            try {
               return RabbitMQBrokerSingleton.getInstance().tryStartConsumer(
                     new JsonSerializer(),
                     new BrokerConfiguration(String.format(RESULT_FORMAT, thingwatcherId.getThingName()), ""),
                     ThingStateResult.class,
                     this::thingwatcherAnomalyConsumer);
            } catch (IOException e) {
               _logger.error(String.format("Failed to create consumer for thing:%s.", thingwatcherId.getThingName()));
               // A failure to start the consumer is logged with the thing name and rethrown
               // unchecked out of the supplier.
               throw new RuntimeException(e);
            }
         });
      } catch (IOException e) {
         _logger.error("Failed to establish the connection to rabbitmq.", e);
      }
   }

   /**
    * Publishes the current metadata to the metadata exchange. Failures are only logged, so a lost
    * announcement is never reported to callers.
    */
   private void sendMetadata() {
      try {
         RabbitMQBrokerSingleton.sendMessage(metadata.toString(), new JsonSerializer(), DerivedPropertyRouter.metadataExchangeConfig);
      } catch (Exception e) {
         _logger.error("Failed to send the metadata for anomaly alert: " + thingwatcherId.toString());
      }
   }

   @Override
   public void deleteThingWatcher() {
      // Does nothing for watchers built as secondary operations, because they never created
      // metadata.
      if (metadata != null) {
         // This changes the shared metadata, which is why a later rate change resets the action to
         // UPDATE before resending.
         metadata.put("action", StreamArguments.Action.REMOVE);
         try {
            RabbitMQBrokerSingleton.sendMessage(metadata.toString(), new JsonSerializer(), DerivedPropertyRouter.metadataExchangeConfig);
         } catch (Exception e) {
            _logger.error("Failed to send the metadata for anomaly alert: " + thingwatcherId.toString());
         }
         // Passes REMOVE with no supplier, under the same key used at registration. This runs even
         // when the REMOVE message failed to send.
         BrokerConsumerCollection.getInstance(BrokerConsumerCollection.AvailableCollections.THINGWATCHER)
               .handleConsumerUpdate(StreamArguments.Action.REMOVE,
                                     thingwatcherId.getThingName(),
                                     thingwatcherId.toString(),
                                     null);
      }
   }

   @Override
   public void setCertainty(double newCertainty) {
      // The comparison is exact: setting 0.95 twice sends one message, and the first call on a new
      // watcher sends unless the value is 0.0.
      if (super.getCertainty() != newCertainty) {
         // The value is stored before the send. A failed send is logged and rethrown unchecked.
         super.setCertainty(newCertainty);
         ThingWatcherCertainty twCertainty = new ThingWatcherCertainty(newCertainty, thingwatcherId.getAlertName());

         // Certainty goes to the same property address as the values, wrapped as a property value
         // stamped with the current time.
         ThingPropertyValue certaintyMessage = new ThingPropertyValue(thingwatcherId.getThingName(),
                                                                     thingwatcherId.getPropertyName(),
                                                                     System.currentTimeMillis(),
                                                                     twCertainty,
                                                                     null);

         try {
            RabbitMQBrokerSingleton.sendMessage(certaintyMessage, new JsonSerializer(),
                                                new BrokerConfiguration("",
                                                                        String.format(SOURCE_PROPERTY_FORMAT,
                                                                                    thingwatcherId.getThingName(),
                                                                                    thingwatcherId.getPropertyName())));
         } catch (Exception e) {
            _logger.error("Failed to send the certainty update for anomaly alert: " + thingwatcherId.toString());
            throw new RuntimeException(e);
         }
      }
   }

   @Override
   public void monitor(TimedValue incomingValue) {
      // The value keeps the timestamp of the incoming TimedValue, not the time of sending.
      ThingPropertyValue newValue = new ThingPropertyValue(thingwatcherId.getThingName(),
                                                           thingwatcherId.getPropertyName(),
                                                           incomingValue.getTimestamp(),
                                                           incomingValue.getValue(),
                                                           null);
      try {
         RabbitMQBrokerSingleton.sendMessage(newValue, monitorSerializer,
                                             new BrokerConfiguration("",
                                                                     String.format(SOURCE_PROPERTY_FORMAT,
                                                                                   thingwatcherId.getThingName(),
                                                                                   thingwatcherId.getPropertyName())));
      } catch (Exception e) {
         _logger.error("Failed to send the incoming value for anomaly alert: " + thingwatcherId.toString());
         // Unlike the metadata sends, a failed value send propagates to the caller as a
         // RuntimeException.
         throw new RuntimeException(e);
      }
   }

   @Override
   public void setAnomalyOutboundRate(long anomalyOutboundRate) {
      // Uses the same change check as setCertainty. The new rate is stored even when there is no
      // metadata to send.
      if (super.getAnomalyOutboundRate() != anomalyOutboundRate) {
         super.setAnomalyOutboundRate(anomalyOutboundRate);
         if (metadata != null) {
            metadata.put("action", StreamArguments.Action.UPDATE);
            metadata.put("windowSize", anomalyOutboundRate);
            sendMetadata();
         }
      }
   }

   /**
    * Runs for each ThingStateResult read from the thing's results queue. The ID uses this
    * watcher's thing name but takes the property and alert names from the result, so it addresses
    * whichever anomaly the result names.
    */
   private void thingwatcherAnomalyConsumer(ThingStateResult thingState) {
      ThingWatcherId thingWatcherId = new ThingWatcherId(thingwatcherId.getThingName(),
                                                         thingState.getPropertyName(),
                                                         thingState.getAlertName());
      try {
         // Superuser context for the entity writes below; it is cleared in the finally on every
         // path.
         ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
         Anomaly anomaly = AnomalyFactory.get(thingWatcherId);

         // Replays each timed state from the result onto the anomaly before acting on the current
         // state.
         for (TimedThingWatcherState state: thingState.getThingWatcherStates()) {
            anomaly.setThingWatcherState(state.getState().name(), new DateTime(state.getTimestamp()));
         }

         // For states other than MONITORING and FAILED, only the state history above is updated.
         switch (thingState.getState().getThingWatcherState()) {
            case MONITORING:
               boolean isAnomaly = thingState.getState().isAnomalousValue();
               _logger.debug("ThingWatcher [{}] received result. Sending Anomalous Status: {}", thingWatcherId, isAnomaly);
               // A model name is stored only when the result carries one and the anomaly has none
               // yet; once it is set, later results skip this block.
               if (anomaly.getModelName() == null && thingState.getModelName() != null) {
                  //we've trained a model, update the anomaly with the model name
                  anomaly.getThingWatcher().setModelName(thingState.getModelName());
                  // Persists the model name on the shared pool inside a required transaction. The
                  // call to get() blocks until the task finishes, so the name is saved before
                  // SetAnomaly below runs. Errors inside the task are logged there and do not stop
                  // SetAnomaly.
                  ForkJoinPoolSingleton.getInstance().submit(() -> {
                     try {
                        TransactionFactory.beginTransactionRequired();
                        ThingManager.getInstance().getEntityDirect(anomaly.getThingName())
                              .SetAnomalyAlertModel(anomaly.getPropertyName(), anomaly.getAlertDefinition().getName(), thingState.getModelName());
                        TransactionFactory.endTransactionRequired();
                     } catch (Exception e) {
                        logError(thingWatcherId, e);
                     }
                  }).get();
               }
               // Writes the anomaly flag with the result's last timestamp and the message from
               // getAlertMessage.
               ThingManager.getInstance().getEntityDirect(anomaly.getThingName()).SetAnomaly(thingState.getPropertyName(), thingState.getAlertName(),
                                                                                             new DateTime(thingState.getState().getLastTimestamp()),
                                                                                             isAnomaly,
                                                                                             getAlertMessage(isAnomaly, thingState.getPropertyName()));
               break;
            case FAILED:
               _logger.warn("Thingwatcher [" + thingWatcherId + "] switched to failed state, terminating now.");
               anomaly.setThingWatcherState(ThingWatcherState.FAILED.name());
               // A failed watcher is first marked FAILED and then removed through the factory.
               AnomalyFactory.deleteAnomalyWatcher(thingWatcherId, false);
               break;
         }
      } catch (Exception e) {
         // Any exception is logged with the ID and is not rethrown to the broker consumer.
         logError(thingWatcherId, e);
      } finally {
         ThreadLocalContext.clearSecurityContext();
      }
   }

   /**
    * Logs the ID and the exception message, plus the full stack trace.
    */
   private void logError(ThingWatcherId thingWatcherId, Exception e) {
      String message = String.format("Exception occured for [%s] while setting anomaly status. Exception :: [%s]", thingWatcherId, e.getMessage());
      _logger.error(message, e);
   }

   private void anomalyConsumer(ThingWatcherId thingwatcherId, ThingState v) {
   }

   @Override
   public void setModelName(String modelName) {
      // Only stores the name locally. Unlike the certainty and rate setters, it sends nothing to
      // the broker.
      this.modelName = modelName;
   }

   @Override
   public String getModelName() {
      return modelName;
   }
}
