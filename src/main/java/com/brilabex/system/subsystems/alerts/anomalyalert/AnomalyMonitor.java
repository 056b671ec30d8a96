package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.ccc.apipojos.TimedValue;
import com.brilabex.analytics.thingwatcher.ThingWatcherState;
import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherTimingException;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.things.Thing;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * This Class monitors Anomaly data by routing the Subscription data.
 */
public class AnomalyMonitor implements IAnomalyMonitor {

	/**
	 * The logger for this class
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AnomalyMonitor.class);

	private static AnomalyMonitor _currentInstance;

	private AnomalyMonitor() {
	}

	/**
	 * Returns the AnomalyMonitor instance, creating it on first use
	 * 
	 * @return AnomalyMonitor - The instance
	 */
	public static AnomalyMonitor getInstance() {
		// Created on the first call; every later call returns this same instance.
		if (_currentInstance == null)
			_currentInstance = new AnomalyMonitor();
		return _currentInstance;
	}

	/**
	 * Creates or Updated the ThingWatcher for the identified thing(s)
	 * 
	 * @param entity
	 * @param propertyName
	 * @param alertDefinition
	 */
	public void createOrUpdateAnomalyWatcher(IAlertProvider entity, String propertyName,
			AlertDefinition alertDefinition) {
		createOrUpdateAnomalyWatcher(entity, propertyName, alertDefinition, ContextType.NONE);
	}

	/**
	 * Creates or updates the ThingWatcher for the identified thing(s), sets the
	 * global watcher to the value of isOnThing
	 * 
	 * @param entity - The IAlertProvider entity
	 * @param propertyName - The property name
	 * @param alertDefinition - The alertDefinition
	 * @param contextType - The context Type
	 */
	@Override
	public void createOrUpdateAnomalyWatcher(IAlertProvider entity, String propertyName, AlertDefinition alertDefinition,
			ContextType contextType) {
		// True only when the entity is itself a Thing with a local definition for this property
		// and alert name. Any other provider gives false for every Thing reached below.
		boolean isOnthing = (entity instanceof Thing) && entity.hasLocalAlertDefinition(propertyName, alertDefinition.getName()) ? true : false;
		// For a non-Thing provider, this list skips Things that define their own alert of the same
		// name on this property.
		List<Thing> things = getEffectiveThings(entity, propertyName, alertDefinition.getName());
		for (Thing thing : things) {
			createOrUpdateAnomalyWatcherForThing(propertyName, alertDefinition, contextType, thing, isOnthing);
		}
	}

	/**
	 * Handles Anomaly Monitoring
	 *
	 * @param entity - The Thing
	 * @param propertyName - The property name
	 * @param alertDefinition - The alertDefinition
	 * @param value - The value
	 * @param timestamp - The timestamp
	 */
	@Override
	public void monitor(Thing entity, String propertyName, AlertDefinition alertDefinition, Double value,
			Long timestamp) {
		monitorForThing(propertyName, alertDefinition, value, timestamp, entity.getName());
	}

	/**
	 * Retrains the anomaly model that is associated with the Anomaly Alert. Rebuilds the
	 * thing watcher instance to do the retraining.
	 *
	 * @param thingName
	 * @param propertyName
	 * @param alertName
	 * @throws Exception
	 */
	@Override
	public void retrainAnomalyWatcher(String thingName, String propertyName, String alertName) throws Exception {
		
		ThingWatcherId thingWatcherId = new ThingWatcherId(thingName, propertyName, alertName);
		if(AnomalyFactory.contains(thingWatcherId)) {
			Anomaly anomaly = AnomalyFactory.get(thingWatcherId);

			// sanity checks
			if(!anomaly.getThingWatcherState().equalsIgnoreCase(ThingWatcherState.MONITORING.name())
					&& !anomaly.getThingWatcherState().equalsIgnoreCase(ThingWatcherState.BUFFERING.name())){
				// Retraining is allowed only from MONITORING or BUFFERING, compared by name
				// ignoring case. Any other state aborts before the model ID is touched.
				throw new Exception(String.format("Attempted to retrain ThingWatcher [%s] that is in an unsupported state [%s]", thingWatcherId, anomaly.getThingWatcherState()));
			}
			
			// update alert definition attribute
			Thing theThing = ThingManager.getInstance().getEntityDirect(thingName);
			AlertDefinition theAlertDefinition = AlertDefinitionHelper.getLocalAlertDefinition(theThing, propertyName, alertName);
			// The current enabled flag and priority are passed back unchanged, so only the model
			// ID differs.
			Alert theAlert = theThing.getAlerts().get(propertyName).get(alertName);
			// Nulling the model ID must come before AddOrUpdateAlert. A MODEL_ID change to a null
			// value is one of the cases that makes createOrUpdateAnomalyWatcherForThing delete and
			// recreate the watcher.
			theAlertDefinition.getAttribute(AlertConstants.MODEL_ID).setValue(null);

			// Update the alert so that it will notify the monitor for changes
			theThing.AddOrUpdateAlert(propertyName, theAlertDefinition.getAlertType().name(), alertName, 
					theAlertDefinition.getDescription(), theAlert.isEnabled(), theAlert.getPriority(), 
					theAlertDefinition.getAttributes(), true);
		}else{
			throw new Exception(String.format("Attempted to retrain ThingWatcher [%s] but ThingWatcher does not exist.", thingWatcherId));
		}
	}

	/**
	 * Gets the training statistics for a ThingWatcher which produces the model
	 *
	 * @param thingName
	 * @param propertyName
	 * @param alertName
	 * @return the training statistics
	 * @throws Exception
	 */
	public AnomalyAlertTrainingStatistics getTrainingStatistics(String thingName, String propertyName, String alertName) throws Exception {
		
		// Returned even when no watcher exists, with every statistic left unset.
		AnomalyAlertTrainingStatistics trainingStatistics = new AnomalyAlertTrainingStatistics();
		
		ThingWatcherId thingWatcherId = new ThingWatcherId(thingName, propertyName, alertName);
		Anomaly anomaly = AnomalyFactory.get(thingWatcherId);
		if(anomaly != null){

			// status
			trainingStatistics.setWatcherStatus(anomaly.getThingWatcherState());
			
			// Model ID
			if (anomaly.getAlertDefinition().hasAttribute(AlertConstants.MODEL_ID)) {
				String modelName = anomaly.getAlertDefinition().getAttribute(AlertConstants.MODEL_ID).getStringValue();
				if(modelName != null){
					// Each key is optional. Values are parsed from their string form, so numbers
					// and numeric strings both work. A non-numeric value throws
					// NumberFormatException out of this method.
					HashMap<String, Object> trainingStatisticsMap = ThingWatcherServiceFunctionHelper.getTrainingStatistics(modelName);
					if(trainingStatisticsMap.containsKey("trainingDataCycles")){
						trainingStatistics.setNumberOfTrainingCycles(Double.parseDouble(trainingStatisticsMap.get("trainingDataCycles").toString()));
					}
					if(trainingStatisticsMap.containsKey("validationSetDataCycles")){
						trainingStatistics.setNumberOfValidationCycles(Double.parseDouble(trainingStatisticsMap.get("validationSetDataCycles").toString()));
					}
					if(trainingStatisticsMap.containsKey("validationPearsonsCorrelation")){
						trainingStatistics.setPearsonsCorrelation(Double.parseDouble(trainingStatisticsMap.get("validationPearsonsCorrelation").toString()));
					}
					if(trainingStatisticsMap.containsKey("trainingDataCollectionStartTime")){

						// Read as milliseconds since the epoch, which is what DateTime(long)
						// expects.
						long time = Long.parseLong(trainingStatisticsMap.get("trainingDataCollectionStartTime").toString());
						trainingStatistics.setTrainingDataCollectionStartTime(new DateTime(time));
					}
					if(trainingStatisticsMap.containsKey("trainingDataCollectionEndTime")){

						long time = Long.parseLong(trainingStatisticsMap.get("trainingDataCollectionEndTime").toString());
						trainingStatistics.setTrainingDataCollectionStopTime(new DateTime(time));
					}
				}
			}
		}

		return trainingStatistics;
	}

	/**
	 * Retrieves the list of Thing(s)
	 * @param entity The AlertProvider
	 * @param propertyName The property Name
	 * @param alertName The alert Name
	 * 
	 * @return a List<Thing>, The Things that were retrieved
	 */
	private List<Thing> getEffectiveThings(IAlertProvider entity, String propertyName, String alertName) {
		List<Thing> things = new ArrayList<Thing>();
		if (entity instanceof Thing) {
			things.add((Thing)entity);
		} else {
			// Collects the Things linked to this provider through implementation relationships. If
			// none are linked, the list is empty and callers do nothing.
			BrilaBexEntityManager.getInstance().getImplementationRelationships().getEntityReferenceCollection(
					new EntityReference((RootEntity) entity), Optional.of(RelationshipTypes.BrilabexRelationshipTypes.Thing))
					.forEach(thing -> {
						AlertDefinitionCollection alertDefs = ((Thing) thing.getReference())
								.getAlertConfigurations().getAlertDefinitionsForProperty(propertyName);
						// A Thing with a same-named alert on this property keeps its own
						// definition and is left out. A null collection means the property has no
						// alerts there, so the Thing is included.
						if (alertDefs == null || !alertDefs.containsKey(alertName)) {
							things.add((Thing) thing.getReference());
						}
					});
		}
		return things;
	}
	
	/**
	 * Monitors the Anomaly
	 * @param propertyName The property name to monitor
	 * @param alertDefinition The AlertDefinition to monitor
	 * @param value The value of the property at the specified timestamp
	 * @param timestamp The timestamp at which the value was observed
	 * @param thingName The thingName being monitored
	 */
	private void monitorForThing(String propertyName, AlertDefinition alertDefinition, Double value, Long timestamp,
			String thingName) {
		
		ThingWatcherId thingWatcherId = new ThingWatcherId(thingName, propertyName, alertDefinition.getName());
		
		if(_logger.isDebugEnabled()){
			_logger.debug(String.format("Received Value [%s] with timestamp [%s] for ThingWatcher [%s]", value, timestamp, thingWatcherId));
		}

		// check for potential timing exception
		try{
			Anomaly anomaly = AnomalyFactory.get(thingWatcherId);
			if(anomaly != null){
				// The gateway configuration is checked only while training data is being collected
				// and the watcher asks for a check.
				if(anomaly.isCollectingDataForTraining() && anomaly.shouldCheckConfiguration()){
					try {
						// Only IllegalStateException marks the watcher FAILED and removes it. The
						// rethrow is caught by the matching handler below, so it is logged and
						// never reaches the caller.
						checkAnomalyDetectionConfiguration();
 					} catch(IllegalStateException e) {
						anomaly.setThingWatcherState(ThingWatcherState.FAILED.name());
						AnomalyFactory.deleteAnomalyWatcher(thingWatcherId, false);
						throw e;
					}
				}
				// The sample is dropped when the watcher is not eligible for data transfer or when
				// the timestamp is 0.
				if(anomaly.isDataTransferEligible() && timestamp != 0){
					// The per-watcher lock serialises access to the ThingWatcher. The unlock sits
					// in finally so a throwing monitor call does not leave the lock held.
					anomaly.getLock().lock();	// Protect the use of the ThingWatcher
					try{
						anomaly.getThingWatcher().monitor(new TimedValue(timestamp, value));
					}finally{
						anomaly.getLock().unlock();
					}
				}
			}else{
				_logger.warn(String.format("Received Value for ThingWatcher [%s] but ThingWatcher does not exist.", thingWatcherId));
			}

		} catch (ThingWatcherTimingException e) {
			String message = String.format("Timing Exception occurred sending data to ThingWatcherId : [%s]. Exception :: [%s]", thingWatcherId, e.getMessage());
			_logger.error(message, e);
		} catch (IllegalStateException e) {
			String message = String.format("Illegal State Exception occurred sending data to ThingWatcherId : [%s]. Exception :: [%s]", thingWatcherId, e.getMessage());
			_logger.error(message, e);
		} catch (Exception e) {
			String message = String.format("Exception occurred sending data to ThingWatcherId : [%s]. Exception :: [%s]", thingWatcherId, e.getMessage());
			_logger.error(message, e);
		} 
	}
	
	/**
	 * Checks that the analytics gateway is configured. If it is not, an exception
	 * is thrown, which will stop training immediately.
	 */
	public static void checkAnomalyDetectionConfiguration() throws Exception {
		AlertProcessingSubsystem.getSubsystemInstance().checkAnalyticsGatewayConfigured();
	}

	/**
	 * Creates or updates the ThingWatcher instances for the Thing
	 * @param propertyName The property Name for which the Anomaly monitor will be created 
	 * @param alertDefinition The AlertDefinition to monitor
	 * @param contextType The contextType of the Monitor
	 * @param thing The Thing or EntityType
	 * @param isOnThing The monitor will run either on the thing or the Platform
	 */
	@SuppressWarnings("unchecked")
	private void createOrUpdateAnomalyWatcherForThing(String propertyName, AlertDefinition alertDefinition,
			ContextType contextType, Thing thing, boolean isOnThing) {
		ThingWatcherId thingWatcherId = new ThingWatcherId(thing.getName(), propertyName, alertDefinition.getName());
		
		try {
			// There are three paths. A missing watcher is created. A platform watcher that now has
			// a local definition is replaced outright. Anything else is updated in place.
			if(!AnomalyFactory.contains(thingWatcherId)){
				AnomalyFactory.createAnomalyWatcher(thing.getName(), propertyName, thingWatcherId, alertDefinition, contextType, isOnThing);
			}else if (!AnomalyFactory.get(thingWatcherId).getIsOnThing() && isOnThing){
				AnomalyFactory.deleteAnomalyWatcher(thingWatcherId, true);
				AnomalyFactory.createAnomalyWatcher(thing.getName(), propertyName, thingWatcherId, alertDefinition, contextType, isOnThing);
			}else{
				Anomaly anomaly = AnomalyFactory.get(thingWatcherId);
				boolean needNewTWInstance = false; 
				if (AnomalyFactory.get(thingWatcherId).getIsOnThing() && !isOnThing) {
					anomaly.setIsOnThing(false);
				}
				// Gather any changes in state or alertDefinition that would reduce the need to stop the ThingWatcher and restart.
				if(anomaly.getThingWatcherState().equalsIgnoreCase(Anomaly.AnomalyStatus.INITIALIZATION_FAILED.toString()) && alertDefinition.isEnabled()) {
					needNewTWInstance = true;
				}  else {
					// Differences run from the stored definition to the incoming one.
					DifferenceCollection alertDefDiff = anomaly.getAlertDefinition().getDifferences(alertDefinition);
	
					for(Difference diff : alertDefDiff) {
						if(diff.getDiffType() == Difference.DiffType.CHANGE) {
							String diffName = diff.getDiffObject().getDescription();
							
							// when alert is re-enabled then restart the TW process
							if(diffName.equals("enabled") ) {
								// Enabling forces a rebuild and stops the scan. Disabling removes
								// the watcher and marks it DISABLED, but the scan continues so
								// later attribute changes still apply.
								if (alertDefinition.isEnabled()) {
									needNewTWInstance = true;
									break;
								} else {
									AnomalyFactory.deleteAnomalyWatcher(thingWatcherId, false);
									anomaly.setThingWatcherState(Anomaly.AnomalyStatus.DISABLED.toString());
								}
							}
							if(diffName.equals("alertAttributes")) {
								DifferenceCollection attrDiffs = (DifferenceCollection) diff.getDiffObject();
								for(Difference attr : attrDiffs) {
									// update when certainty level changes.
									if(attr.getDiffType() == Difference.DiffType.CHANGE)  {
										String attrName = attr.getDiffObject().getName();
										// Certainty is applied live, and only when a ThingWatcher
										// instance exists. The attribute value is cast to Double.
										if(attrName.equals(AlertConstants.CERTAINTY) && anomaly.getThingWatcher() != null) {
											Double newCertainty = (Double) alertDefinition.getAttribute(AlertConstants.CERTAINTY).getValue();
											if(_logger.isDebugEnabled()){
												_logger.debug(String.format("Updating Certainty for [[%s]] from [[%s]] to [[%s]]", thingWatcherId, anomaly.getCertainty(), newCertainty));
											}
											anomaly.setCertainty(newCertainty);
										}
										// restart with new training time.
										if(attrName.equals(AlertConstants.TRAINING_TIME)) {
											needNewTWInstance = true;
										}
										// The detection rate is applied live. The attribute value
										// is cast to Long.
										if(attrName.equals(AlertConstants.ANOMALY_DETECTION_RATE)){
											if(_logger.isDebugEnabled()){
												_logger.debug("Updating Anomaly detection rate for [" + thingWatcherId + "]");
											}
											anomaly.setAnomalyOutboundRate((Long)alertDefinition.getAttribute(AlertConstants.ANOMALY_DETECTION_RATE).getValue());
										}
									}
									// if we need to retrain we need to remove the reference to model id that the thing has
									if(attr.getDiffObject().getName().equals(AlertConstants.MODEL_ID)){
										if(attr.getDiffType() == Difference.DiffType.REMOVE
												|| (attr.getDiffType() == Difference.DiffType.CHANGE 
														&& (isOnThing == false
														|| alertDefinition.getAttribute(AlertConstants.MODEL_ID) == null 
														|| alertDefinition.getAttribute(AlertConstants.MODEL_ID).getValue() == null))
												){
											_logger.debug("Model ID removed for " + thingWatcherId  + ", require update");
											needNewTWInstance = true;
										}
									}
								}
							}							
						}
					}
				}
				
				// A rebuild happens only for an enabled definition. Otherwise the new definition
				// is stored, so in this branch a disabled alert never gets a fresh watcher.
				if(needNewTWInstance && alertDefinition.isEnabled()) {
					_logger.info("Updating ThingWatcher [" + thingWatcherId + "]");
					AnomalyFactory.deleteAnomalyWatcher(thingWatcherId, true);
					AnomalyFactory.createAnomalyWatcher(thing.getName(), propertyName, thingWatcherId, alertDefinition, contextType, isOnThing);
				} else {
					if(_logger.isDebugEnabled()) {
						_logger.debug("Updating the alertDefinition on ThingWatcher [" + thingWatcherId  + "]");
					}
					anomaly.setAlertDefinition(alertDefinition);
				}
			}
		}catch(Exception e) {
			String message = String.format("Error attempting to update Anomaly for ThingWatcherId : [%s]. Exception :: [%s]", thingWatcherId, e.getMessage());
			_logger.error(message, e);
		}
	}
	
	/**
	 * Deletes an Anomaly watcher for the property name and the alert name of the EntityType/Thing
	 * @param alertProvider The alert provider
	 * @param propertyName The property name being monitored
	 * @param alertName The Anomaly Alert name
	 */
	@Override
	public void deleteAnomalyWatcher(IAlertProvider alertProvider, String propertyName, String alertName) {
		// This uses the same selection rule as creation. Things with their own same-named alert
		// keep their watchers when the provider's alert is deleted.
		List<Thing> thingNames = getEffectiveThings(alertProvider, propertyName, alertName);
		for (Thing thingName : thingNames) {
			AnomalyFactory.deleteAnomalyWatcher(new ThingWatcherId(thingName.getName(), propertyName, alertName), true);
		}
	}
	
	/**
	 * Handles changes to the AlertDefinition of a Thing
	 * @param oldThing The IAlertProvider containing the Alert.
	 * @param newThing The IAlertProvider containing the newly defined Alert.
	 */
	public void handleAlertChanges(IAlertProvider oldThing, IAlertProvider newThing) throws Exception {
		// In order to determine if we need to remove an anomaly, we need to be able to see all the 
		// differences in alert configuration of the current thing. Once we can see the 
		// differences, account for all the cases when an anomalyWatcher is not needed 
		// anymore.
		// 	Cases:
		//	1. An alert is removed
		//	2. An alert property has been removed, and all alerts will be removed.
		//	3. An alert is not of type anomaly
		// 	4. Anomaly detection rate is modified.
		_logger.debug("checking for changes to alerts");

		try{
			
			
			// The walk goes property, then alert definition, then definition field, then
			// attribute. A CHANGE entry holds a nested DifferenceCollection; REMOVE marks a whole
			// property or alert.
			DifferenceCollection diffs = oldThing.getAlertConfigurations().getDifferences(newThing.getAlertConfigurations());
			if (_logger.isDebugEnabled() && !diffs.isEmpty()) {
				_logger.debug("Found changes to alerts or properties containing alerts detected");
			}
			for (Difference collDiff : diffs) {
				String propertyName = collDiff.getDiffObject().getName();
				
				// Property, or alert attribute was changed
				if (collDiff.getDiffType() == Difference.DiffType.CHANGE) {
					DifferenceCollection alertDefColDiffs = (DifferenceCollection) collDiff.getDiffObject();
					
					//get the alert definitions for this property
					for (Difference alertDefCol : alertDefColDiffs) {
						String alertName = alertDefCol.getDiffObject().getName();

						// Alert changed...
						if (alertDefCol.getDiffType()	== Difference.DiffType.CHANGE) {
							DifferenceCollection alertDefDiffs = (DifferenceCollection) alertDefCol.getDiffObject();
							
							for (Difference alertDiff : alertDefDiffs) {
								if (alertDiff.getDiffType() == Difference.DiffType.CHANGE
										&& alertDiff.getDiffObject().getDescription()
												.equalsIgnoreCase(AlertConstants.ALERT_ATTRIBUTES)) {
									DifferenceCollection attrDefDiffs = (DifferenceCollection) alertDiff.getDiffObject();
									
									// Here find anomaly alerts
									for (Difference diffattr : attrDefDiffs) {
										// Here we have found an anomaly alert(there is a delta with modelId)
										if (diffattr.getDiffObject().getName().equalsIgnoreCase(AlertConstants.MODEL_ID)) {
											// getting the model ID
											AlertDefinitionCollection configs = oldThing.getAlertConfigurations().getAlertDefinitionsForProperty(propertyName);
											AlertDefinition alertDefOld = configs.getAlertDefinition(alertName);
											// Any MODEL_ID difference copies the old non-empty ID
											// onto the new definition, so an edit does not drop
											// the trained model. This mutates newThing's
											// configuration.
											String modelID = alertDefOld.hasAttributeDefinition(AlertConstants.MODEL_ID) && alertDefOld.getAttribute(AlertConstants.MODEL_ID) != null
													? alertDefOld.getAttribute(AlertConstants.MODEL_ID).getStringValue() : null;
											
											// if modelID is null, forget about it.
											// This means that the alert was modified to be a certain alert type and was lacking a modelId.
											if (StringUtils.isNotEmpty(modelID)) {
												AlertDefinition alertDefNew = newThing.getAlertConfigurations().getAlertDefinitionsForProperty(propertyName).getAlertDefinition(alertName);
												if (_logger.isDebugEnabled()) {
													 _logger.debug("setting model id for " + alertDefNew.getName());
												}
												alertDefNew.setAttribute( AlertConstants.MODEL_ID, (IPrimitiveType) new StringPrimitive(modelID));
											}
										}
										// if anomalyDetectionRate was changed in anomaly alert,
										// delete the thingwatcher
										if (diffattr.getDiffObject().getName().equalsIgnoreCase(AlertConstants.ANOMALY_DETECTION_RATE)) {
											// A detection rate change removes the watcher for this
											// alert.
											removeAnomalyMonitors(oldThing, propertyName, Collections.singleton(alertName));
										}
									}
								}
							}
						}

						// alert removed
						if (alertDefCol.getDiffType() == Difference.DiffType.REMOVE) {
							_logger.debug("alert property was removed");
							removeAnomalyMonitors(oldThing, propertyName, Collections.singleton(alertName));
						}

						
					}
					// Property removed
				} else if (collDiff.getDiffType() == Difference.DiffType.REMOVE) {
					_logger.debug("property of alert was removed");
					// Null alert names means every alert on the removed property.
					removeAnomalyMonitors(oldThing, propertyName, null);
				}
			}

			
			
		}catch(Exception e){			
			_logger.error("Error attempting to update alerts: ", e.getMessage(), e);
			// Rethrown after logging, so the caller sees the failure.
			throw e;
		}

	}
	
	/**
	 * Removes the existing anomaly monitors (thing watchers) for the given alerts of a property.
	 *
	 * @param oldThing
	 * @param propertyName
	 * @param alertNames
	 */
	private void removeAnomalyMonitors(IAlertProvider oldThing, String propertyName, Set<String> alertNames) {
		ArgumentValidator.validateNotNull(oldThing, "Argument [oldThing] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(propertyName, "Argument [propertyName] can not be null or empty.");
		

		/* Delete the anomaly monitors (thing watchers) for the specified alert names,
		 * or for all alerts on the propertyName when no alert names are given. */
		AlertConfigurationCollection existingAlertSettings = oldThing.getEffectiveAlertConfiguration();
		// The old provider's effective configuration is used, so definitions already gone from the
		// new configuration can still be found.
		AlertDefinitionCollection alertDefs = existingAlertSettings.get(propertyName);
		Set<String> alertNameKeys;
		if(alertNames != null){
			alertNameKeys = alertNames;
		}else{
			// With no names given, every alert on the property is considered.
			alertNameKeys = alertDefs.keySet();
		}
		
		for (String alertName : alertNameKeys) {
			try {
				// Only Anomaly alerts have watchers to delete.
				if(alertDefs.get(alertName).getAlertType().equals(AlertTypes.AlertType.Anomaly)){
					deleteAnomalyWatcher(oldThing, propertyName, alertName);
				}
			} catch(Exception e) {
				_logger.error("Unable to remove alert [" + alertName + "] on property [" + propertyName + "]", e);
				// Rethrowing stops the loop, so any remaining alerts in the set are not processed.
				throw e;
			}
		}
	}
}
