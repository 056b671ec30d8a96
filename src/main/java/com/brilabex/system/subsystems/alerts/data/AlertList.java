package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.system.subsystems.alerts.AlertConsumerDetails;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.things.Thing;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * Alerts are keyed by alert name, and each name maps to one Alert.
 */
@BrilabexExtensionApiClass(since = {
        6, 6
}, canInstantiate = true)
public final class AlertList extends HashMap<String, Alert> {

    private static final long serialVersionUID = 1L;
    // The manager singleton is captured once, when the class is initialised.
    private static AlertManager alertManager = AlertManager.getInstance();

    /**
     * A method used to set the anomaly value. This method is intended to be used when evaluation is
     * performed outside of the Alert/Condition Engine and the result needs to be handled internally
     * 
     * @param alertName
     *            The name of the alert
     * @param anomaly
     *            The anomaly value
     * @param message
     *            The alert message
     * @param date
     *            The anomaly date
     * @param sourceThing
     *            The source of the anomaly
     * @throws Exception
     *             if the alertName is not found or is not an Anomaly alert type
     */
    public void setAnomaly(String alertName, boolean anomaly, String message, DateTime date, Thing sourceThing) throws Exception {
        if (!this.containsKey(alertName)) {
            // An unknown name fails with not-found, and a non-anomaly alert fails with
            // bad-request.
            throw new InvalidRequestException("Anomaly Alert [" + alertName + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        Alert alert = this.get(alertName);
        if (!alert.getAlertDefinition().getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
            throw new InvalidRequestException("Alert [" + alertName + "] for Property [" + alert.getPropertyName() + "] on [" + alert.getEntityReference().getName() + "] is not an Anomaly Alert Type",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        // If the definition is disabled, the call returns without error and without changing any
        // record.
        if (alert.getAlertDefinition().isEnabled()) {
            AlertConsumerDetails alertConsumerDetails = new AlertConsumerDetails(alert, sourceThing, anomaly, message, date);
            AlertRecord alertRecord = alertManager.getAlertRecord(
                    alertManager.getCompositeAlertRecordId(alertConsumerDetails.getAlert(), alertConsumerDetails.getTriggerSource()));
            // Raising only when no record exists keeps a repeated anomaly from creating a second
            // record. Clearing does nothing if no record is active.
            if (alertConsumerDetails.isAlerted()) {
                if (alertRecord == null) {
                    alertManager.handleEvaluation(alertConsumerDetails);
                }
            } else {
                if (alertRecord != null) {
                    // The message is stored before the reset so that the reset handling sees the
                    // clearing message.
                    alertRecord.setMessage(alertConsumerDetails.getMessage());
                    alertManager.handleResetAlerts(alertConsumerDetails.getTriggerSource(), Collections.singleton(alertRecord));
                }
            }
        }
    }

    /**
     * A method to set the model id for an anomaly alert. This method is intended to be used when
     * evaluation is performed outside of the Alert/Condition Engine and the result needs to be
     * handled internally and a model id needs to be set.
     * 
     * @param alertName
     *            The name of the alert
     * @param modelID
     *            The model id used by the anomaly detection engine
     * @throws Exception
     *             if the alertName is not found or is not an Anomaly alert type
     */
    public void setAnomalyAlertModel(String alertName, String modelID) throws Exception {
        if (!this.containsKey(alertName)) {
            throw new InvalidRequestException("Anomaly Alert [" + alertName + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        Alert alert = this.get(alertName);
        if (!alert.getAlertDefinition().getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
            throw new InvalidRequestException("Alert [" + alertName + "] for Property [" + alert.getPropertyName() + "] on [" + alert.getEntityReference().getName() + "] is not an Anomaly Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        AlertDefinition alertDef = alert.getAlertDefinition();
        IAlertProvider thingReference = alert.getEntityReference();
        // save the new model id if it has changed
        if (StringUtilities.isNonEmpty(modelID) && (alertDef.getAttribute(AlertConstants.MODEL_ID) == null
                || !modelID.equals(alertDef.getAttribute(AlertConstants.MODEL_ID).toString()))) {
            // The attribute is changed on the live definition before createOrUpdateAlert persists
            // the full attribute set.
            alertDef.setAttribute(AlertConstants.MODEL_ID, new StringPrimitive(modelID));
            AlertManager.getInstance().createOrUpdateAlert(thingReference, alert.getPropertyName(), alert.getAlertDefinition().getAlertType().name(), alertName, alertDef.getDescription(),
                    alert.isEnabled(), alert.getPriority(), alertDef.getAttributes(), true);
        }
    }

    // Existing entries win, and only names absent here are added. A null list is a no-op.
    public void mergeAlertList(AlertList newAlertList) {
        if (newAlertList == null) {
            return;
        }
        for (String alertName : newAlertList.keySet()) {
            if (!this.containsKey(alertName)) {
                this.put(alertName, newAlertList.get(alertName));
            }
        }
    }

    // This is a shallow copy, so both lists share the same Alert instances.
    public AlertList cloneAlertList() {
        AlertList clonedList = new AlertList();
        for (String alertName : keySet()) {
            clonedList.put(alertName, this.get(alertName));
        }
        return clonedList;
    }
}
