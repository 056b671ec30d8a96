/*
 * Wraps a library ThingWatcher for a single anomaly alert. The constructor builds the watcher with
 * a callback, monitor passes each value to that watcher, and the watcher reports states back
 * through anomalyConsumer, which writes anomaly status to the entity through ThingManager. The
 * Anomaly that AnomalyFactory returns for the id holds the state shared between callbacks: the
 * last recorded watcher state name, a buffer of anomalous-value counts, and the thing, property
 * and alert names. Each callback first handles any state change, then, while monitoring, flushes
 * the buffer once it expires and counts the current value.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.ccc.apipojos.TimedValue;
import com.brilabex.analytics.thingwatcher.DurationUnit;
import com.brilabex.analytics.thingwatcher.ThingState;
import com.brilabex.analytics.thingwatcher.ThingWatcher;
import com.brilabex.analytics.thingwatcher.ThingWatcherBuilder;
import com.brilabex.analytics.thingwatcher.ThingWatcherServiceFunctions;
import com.brilabex.analytics.thingwatcher.ThingWatcherState;
import com.brilabex.analytics.thingwatcher.errorhandling.ThingWatcherMessage;
import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherConfigurationException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.managers.ThingManager;

import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Thingwatcher Wrapper class providing an Interface to call thingwatcher methods.
 *
 */
public class ThingWatcherStandalone extends ThingWatcherAbstraction{

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingWatcherStandalone.class);
    
    private final ThingWatcher thingwatcher;
    
    /**
     * Constructor Method.
     * 
     * @param thingwatcherId
     * @param certainty
     * @param trainingDataDuration minimum data collection time in milliseconds
     * @param twServiceFunctions
     * @throws ThingWatcherConfigurationException
     */
    public ThingWatcherStandalone(ThingWatcherId thingwatcherId, double certainty, int trainingDataDuration, ThingWatcherServiceFunctions twServiceFunctions)
                    throws ThingWatcherConfigurationException {

        // The consumer lambda captures the id, so each callback fetches its Anomaly by id. The
        // MILLISECOND unit below makes trainingDataDuration a count of milliseconds.
        this.thingwatcher = new ThingWatcherBuilder()
                                    .thingID(thingwatcherId.toString())
                                    .consumer(v -> 
                                                anomalyConsumer(thingwatcherId, v))
                                    .certainty(certainty)
                                    .serviceFunctions(twServiceFunctions)
                                    .minimumDataCollectionTime(trainingDataDuration)
                                    .minimumDataCollectionTimeUnit(DurationUnit.MILLISECOND)
                                    .getThingWatcher();
        // This calls the base setter rather than the override, so the value is not pushed again to
        // the watcher just built with it. If the builder throws, nothing is stored.
        super.setCertainty(certainty);
    }

    @Override
    public void deleteThingWatcher() {
    }

    @Override
    public void setCertainty(double newCertainty) {
        // The base value is stored first, so it changes even when the watcher rejects the new
        // certainty. That failure is only logged, which leaves the two values different.
        super.setCertainty(newCertainty);
        try {
            thingwatcher.setCertainty(newCertainty);
        } catch(ThingWatcherConfigurationException e) {
            _logger.warn("Failed to update the Thingwatcher [{}] with new certatity value [{}].", thingwatcher.getID(), newCertainty, e);
        }
    }

    @Override
    public void monitor(TimedValue incomingValue) {
        thingwatcher.monitor(incomingValue);
    }
    
    /**
     * Alert generation method for anomaly.
     * 
     * @param thingWatcherId
     * @param thingState
     */
    private void anomalyConsumer(ThingWatcherId thingWatcherId, ThingState thingState) {

        Anomaly anomaly = AnomalyFactory.get(thingWatcherId);

        try {
            // React to a change of the ThingWatcher state.
            if (!thingState.getThingWatcherState().name().equalsIgnoreCase(anomaly.getThingWatcherState())) {

                // A move from TRAINING to BUFFERING is the point where the model name is written
                // to the entity.
                if (anomaly.getThingWatcherState().equals(ThingWatcherState.TRAINING.name())
                                && thingState.getThingWatcherState().equals(ThingWatcherState.BUFFERING)) {

                    ThingManager.getInstance().getEntityDirect(anomaly.getThingName()).SetAnomalyAlertModel(anomaly.getPropertyName(),
                                    anomaly.getAlertDefinition().getName(), anomaly.getModelName());
                }

                // This tests the previous, stored state. On leaving MONITORING, for example
                // MONITORING to FAILED, the partly filled buffer is sent as one last status and
                // then cleared.
                if (anomaly.getThingWatcherState().equals(ThingWatcherState.MONITORING.name())) {

                    boolean anomalyAverage = anomaly.isBufferAverageAnomalous();
                    
                    ThingManager.getInstance().getEntityDirect(anomaly.getThingName()).SetAnomaly(anomaly.getPropertyName(),
                                    anomaly.getAlertDefinition().getName(), new DateTime(thingState.getLastTimestamp()), anomalyAverage,
                                    getAlertMessage(anomalyAverage, anomaly.getPropertyName()));
                    anomaly.resetBuffer();
                }

                // A FAILED state removes the watcher through the factory. The first error, if
                // there is one, is appended to the log line.
                if (thingState.getThingWatcherState().equals(ThingWatcherState.FAILED)) {
                    AnomalyFactory.deleteAnomalyWatcher(thingWatcherId, false);

                    if (thingState.hasMessages()) {
                        Optional<ThingWatcherMessage> firstError = thingState.getMessages().getFirstError();
                        String message = String.format("Anomaly Alert [%s] Failed when in [%s] State. ",thingWatcherId, anomaly.getThingWatcherState());
                        if(firstError.isPresent()) {
                            message += String.format("Thingwatcher Error Code :: [%s]  Message :: %s", 
                                                     firstError.get().messageCode, 
                                                     firstError.get().messageText);
                        }
                        _logger.error(message);
                    }
                }

                // The new state is recorded only after the checks above, so they compare against
                // the previous state.
                anomaly.setThingWatcherState(thingState.getThingWatcherState().name());
            }
            
            
            // This uses the current state, so a value that has just caused a move into MONITORING
            // is counted in the same call.
            if (thingState.getThingWatcherState().equals(ThingWatcherState.MONITORING)) {
                // The expired buffer is flushed before the current value is counted, so that value
                // starts the next cycle.
                if (anomaly.isBufferExpired()) {

                    boolean anomalyAverage = anomaly.isBufferAverageAnomalous();
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("ThingWatcher [{}] buffer cycle complete. Sending Anomalous Status: {}", thingWatcherId, anomalyAverage);
                    }
                    
                    ThingManager.getInstance().getEntityDirect(anomaly.getThingName()).SetAnomaly(anomaly.getPropertyName(),
                                    anomaly.getAlertDefinition().getName(), new DateTime(thingState.getLastTimestamp()), anomalyAverage,
                                    getAlertMessage(anomalyAverage, anomaly.getPropertyName()));
                    anomaly.resetBuffer();
                }
                
                anomaly.incrementAnomalyBufferCount(thingState.isAnomalousValue());
            }

        } catch (Exception e) {
           
            // Any exception stops here and is logged, so a failed entity update never leaves the
            // consumer.
            String message = String.format("Exception occured for [%s] while setting anomaly status. Exception :: [%s]", thingWatcherId,
                            e.getMessage());
             _logger.error(message, e);
        }
    }

    @Override
    public void setModelName(String modelName) {
        // The call does nothing, because getModelName reads the name from the watcher.
        return;
    }

    @Override
    public String getModelName() {
        // Returns null when the watcher has no model details.
        return thingwatcher.getModelDetails() == null ? null : thingwatcher.getModelDetails().pmmlModelName;
    }

}
