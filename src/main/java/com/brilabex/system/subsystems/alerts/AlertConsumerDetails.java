/*
 * Mutable holder that pairs an Alert with the Thing that triggered it, a message, whether it fired
 * and when; the constructor fills every field, and each setter later replaces one field without
 * validating or copying it.
 */
package com.brilabex.system.subsystems.alerts;

import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.things.Thing;

import org.joda.time.DateTime;

public class AlertConsumerDetails {
    private Alert alert;
    private Thing triggerSource;
    private String message;
    private boolean isAlerted;
    private DateTime alertedTime;

    /**
     * Parameter order is alert, trigger source, flag, message, time, which differs from the field
     * order above, so callers must follow this signature rather than the declarations.
     */
    public AlertConsumerDetails(Alert alert,Thing triggerSource, boolean isAlerted,String message,DateTime alertedTime){

        this.alert=alert;
        this.triggerSource=triggerSource;
        this.isAlerted=isAlerted;
        this.message=message;
        this.alertedTime=alertedTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Alert getAlert() {
        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    public boolean isAlerted() {
        return isAlerted;
    }

    public void setAlerted(boolean alerted) {
        isAlerted = alerted;
    }

    public DateTime getAlertedTime() {
        return alertedTime;
    }

    public void setAlertedTime(DateTime alertedTime) {
        this.alertedTime = alertedTime;
    }

    public Thing getTriggerSource() {
        return triggerSource;
    }

    public void setTriggerSource(Thing triggerSource) {
        this.triggerSource = triggerSource;
    }
}
