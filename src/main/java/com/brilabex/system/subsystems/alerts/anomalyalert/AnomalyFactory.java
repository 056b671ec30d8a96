/*
 * Builds Anomaly objects from alert definition attributes and keeps them in a static concurrent
 * registry keyed by ThingWatcherId. Creation reads the detection rate, fills in the anomaly and,
 * for enabled definitions, creates a watcher. The watcher uses pre-trained functions when a model
 * id is given and self-training functions otherwise, and its class depends on whether the server
 * runs standalone. The resulting state is then written to the shared state cache and the thing.
 * Lookups, deletion and the protected put and clean methods all work on the same registry.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.thingwatcher.ThingWatcherServiceFunctions;
import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherConfigurationException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class AnomalyFactory 
{
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AnomalyFactory.class);
    /**
     * Registry shared by all callers. A ConcurrentHashMap allows lookups from several threads
     * without external locking.
     */
    private static final ConcurrentHashMap<ThingWatcherId, Anomaly> _thingWatcherCache = new ConcurrentHashMap<ThingWatcherId, Anomaly>();



    /**
     * Exceptions are logged rather than rethrown. A failed anomaly is never registered, and its
     * state is written as INITIALIZATION-FAILED.
     */
    public static void createAnomalyWatcher(String thingName, String propertyName, 
            ThingWatcherId thingWatcherId, AlertDefinition alertDefinition, ContextType contextType, boolean isOnThing) throws Exception 
    {
        Anomaly anomaly = new Anomaly();
        try {

            ValueCollection attrs = alertDefinition.getAttributeValues();
            Long adrate = LongPrimitive.convertFromObject(
                    attrs.getValue(AlertConstants.ANOMALY_DETECTION_RATE)).getValue();
            anomaly.setAlertDefinition(alertDefinition);
            anomaly.setPropertyName(propertyName);
            anomaly.setThingName(thingName);
            anomaly.setAnomalyOutboundRate(adrate);
            anomaly.setIsOnThing(isOnThing);

            /* Check if anomaly is enabled or not */
            if( alertDefinition.isEnabled()) {//anomaly enabled
                // Only enabled definitions get a watcher and a lock, so getLock stays null for
                // disabled anomalies.
                ThingWatcherAbstraction thingWatcher = createThingWatcher(thingWatcherId, attrs,
                        anomaly, contextType, adrate);
                anomaly.setThingWatcher(thingWatcher);
                anomaly.intializeLock();
                anomaly.setThingWatcherState(Anomaly.AnomalyStatus.INITIALIZED.toString());
            } else {
                anomaly.setThingWatcherState(Anomaly.AnomalyStatus.DISABLED.toString());
            }

            // Reached only after the state write succeeds, and replaces any anomaly already held
            // for this id.
            _thingWatcherCache.put(thingWatcherId, anomaly);

        } catch(Exception e) {
            String message = String.format("Exception occured while creating ThingWatcher instance for ThingWatcherId : [%s]. Exception :: [%s]",
                    thingWatcherId, e.getMessage());
            _logger.error(message, e);
            anomaly.setThingWatcherState(Anomaly.AnomalyStatus.INITIALIZATION_FAILED.toString());
        }
    }



    /**
     * When removeFromCache is false, the anomaly stays registered with no watcher, so get still
     * returns it but its outbound rate reads 0.
     */
    public static void deleteAnomalyWatcher(ThingWatcherId thingWatcherId , boolean removeFromCache)
    {
        _logger.info("Deleting ThingWatcher [" + thingWatcherId + "]");
        Anomaly anomaly = AnomalyFactory.get(thingWatcherId);

        if(anomaly != null) {
            ThingWatcherAbstraction thingwatcher = anomaly.getThingWatcher();
            if(thingwatcher != null) {
                thingwatcher.deleteThingWatcher();
                anomaly.setThingWatcher(null);
            }
            if(removeFromCache) {
                _thingWatcherCache.remove(thingWatcherId);
            }
        } 	
    }	


    public static boolean contains(ThingWatcherId id) {
        return _thingWatcherCache.containsKey(id);
    }

    public static Anomaly get(ThingWatcherId thingWatcherId) {
        return _thingWatcherCache.get(thingWatcherId);
    }

    /**
     * Certainty and training time come from the definition's attributes and must be convertible to
     * numbers.
     */
    private static ThingWatcherAbstraction createThingWatcher(
            ThingWatcherId thingWatcherId, ValueCollection attrs, Anomaly anomaly, ContextType contextType, Long adrate) 
            throws Exception, ThingWatcherConfigurationException, InvalidRequestException 
            {
        double certainty = NumberPrimitive.convertFromObject(
                attrs.getValue(AlertConstants.CERTAINTY)).getValue();
        int trainingTime = IntegerPrimitive.convertFromObject(
                attrs.getValue(AlertConstants.TRAINING_TIME)).getValue();
        Object modelId = attrs.getValue(AlertConstants.MODEL_ID);
        String  modelName = null;
        // The model id is cast to String. A blank value leaves modelName null, which selects
        // self-training functions.
        if(!StringUtilities.isBlank((String)modelId)) {
            modelName =  StringPrimitive.convertFromObject(modelId).getValue();
            _logger.info(String.format("Successfully retrieved model URI with name [%s] for ThingWatcher [%s]", modelName, thingWatcherId));
        }
        ThingWatcherServiceFunctions twsf =     modelName != null ? ThingWatcherServiceFunctionHelper.getPreTrainedFunctions(modelName):
            ThingWatcherServiceFunctionHelper.getSelfTrainingFunctions();

            _logger.info("Creating ThingWatcher [" + thingWatcherId + "]");            

            ThingWatcherAbstraction thingWatcher = createThingWatcherInstance(
                    thingWatcherId, certainty, trainingTime, twsf, contextType, adrate, modelName);

            return thingWatcher;
            }

    private static ThingWatcherAbstraction createThingWatcherInstance(ThingWatcherId thingwatcherId,
            double certainty, int trainingDataDuration, ThingWatcherServiceFunctions twServiceFunctions,
            ContextType contextType, Long adrate, String modelName) throws ThingWatcherConfigurationException, InvalidRequestException {

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format("ThingWatcher instance created for anomalyAlert:: [%s]", thingwatcherId));
        }

        BrilaBexServer server = BrilaBexServer.getInstance();

        // The standalone watcher receives the service functions. The cluster watcher instead
        // receives the context type, detection rate and model name.
        if(server.isStandAloneMode()) {

            return new ThingWatcherStandalone(thingwatcherId, certainty, 
                    trainingDataDuration, twServiceFunctions);
        }

        return new ThingWatcherCluster(thingwatcherId, certainty, 
                trainingDataDuration, contextType, adrate, modelName);

    }

    /**
     * Inserts or replaces a registry entry directly, without creating a watcher or writing any
     * state.
     */
    protected static void put(ThingWatcherId thingwatcherid, Anomaly spyAnomaly) {
        _thingWatcherCache.put(thingwatcherid, spyAnomaly);
    }

    /**
     * Empties the registry only; watchers already attached are not deleted.
     */
    protected static void clean() {
        _thingWatcherCache.clear();
    }

}
