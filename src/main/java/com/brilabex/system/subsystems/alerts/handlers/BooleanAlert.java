/*
 * Evaluates a boolean property value against one configured boolean and reports the outcome to a
 * consumer. The alert type in the alert definition chooses between equality and inequality, and
 * that comparison sets the firing state. Each call then hands exactly one AlertConsumerDetails to
 * the consumer, whether or not the alert fired; it carries the state, the message and the new
 * value's timestamp.
 */
package com.brilabex.system.subsystems.alerts.handlers;

import com.brilabex.system.subsystems.alerts.AlertConsumerDetails;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.function.Consumer;

public class BooleanAlert extends Alert {

    /**
     * Shared by every BooleanAlert instance and returned as is by getAlertTypes, so any change a
     * caller makes to the returned list is seen by all instances.
     */
    private static ArrayList<AlertTypes.AlertType> _alertTypes = new ArrayList<>();

    static {
        _alertTypes.add(AlertTypes.AlertType.EqualTo);
        _alertTypes.add(AlertTypes.AlertType.NotEqualTo);
    }

    @Override
    public ArrayList<AlertTypes.AlertType> getAlertTypes() {
        return _alertTypes;
    }

    @Override
    public void evaluateAlarm(VTQ newValue, VTQ previousValue, Consumer<AlertConsumerDetails> resultConsumer, Thing thing) {
        Boolean currentValue = (Boolean) newValue.getValue().getValue();
        Boolean value = getBooleanAttribute(AlertConstants.VALUE_ATTRIBUTE);
        boolean state = false;
        String message = "";    //When the alert fires, the message is either TRUE or FALSE

        // Any other alert type leaves state false and the message empty. Example: a configured
        // value of true and a current value of false under NotEqualTo give state true and message
        // FALSE.
        switch (getAlertDefinition().getAlertType()) {
            case EqualTo:
                state = currentValue.equals(value);
                if (state) {
                    message = currentValue.toString().toUpperCase();
                }
                break;
            case NotEqualTo:
                state = !currentValue.equals(value);
                if (state) {
                    message = currentValue.toString().toUpperCase();
                }
                break;
            default:
                break;
        }

        resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime()));
    }

    @Override
    public BaseTypes getBaseType() {
        return BaseTypes.BOOLEAN;
    }

}
