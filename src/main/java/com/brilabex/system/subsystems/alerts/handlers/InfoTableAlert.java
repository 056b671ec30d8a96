/*
 * Raises alerts on the number of rows in an information table property rather than on the table's
 * contents. The row count is compared with configured integer attributes according to the alert
 * type. Each call hands the outcome, a message and the new value's timestamp to the consumer in
 * one AlertConsumerDetails, whether or not the alert fired.
 */
package com.brilabex.system.subsystems.alerts.handlers;

import com.brilabex.system.subsystems.alerts.AlertConsumerDetails;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class InfoTableAlert extends Alert {

    /**
     * Shared by every InfoTableAlert instance and returned directly by getAlertTypes, so any
     * change a caller makes to it affects all instances.
     */
    private static ArrayList<AlertTypes.AlertType> _alertTypes = new ArrayList<>();

    static {
        _alertTypes.add(AlertTypes.AlertType.Above);
        _alertTypes.add(AlertTypes.AlertType.Below);
        _alertTypes.add(AlertTypes.AlertType.EqualTo);
        _alertTypes.add(AlertTypes.AlertType.NotEqualTo);
    }

    @Override
    public ArrayList<AlertTypes.AlertType> getAlertTypes() {
        return _alertTypes;
    }

    @Override
    public void evaluateAlarm(VTQ newValue, VTQ previousValue, Consumer<AlertConsumerDetails> resultConsumer, Thing thing) {
        InfoTable infoTable = (InfoTable) newValue.getValue().getValue();
        // Only the row count is used, so a table whose rows change while the count stays the same
        // gives the same result.
        int currentValue = infoTable.getRowCount();
        boolean state = false;
        String message = "";

        switch (getAlertDefinition().getAlertType()) {
            case EqualTo:
                // The attribute is unboxed into an int, so the equality test compares plain
                // values. Because it is declared here, targetValue stays in scope for the
                // NotEqualTo case.
                int targetValue = getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
                state = currentValue == targetValue;
                if (state) {
                    // The message is the configured count, for example 3 when a table of 3 rows
                    // matches a target of 3.
                    message = Integer.toString(targetValue);
                }
                break;
            case NotEqualTo:
                targetValue = getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
                state = currentValue != targetValue;
                if (state) {
                    message = Integer.toString(targetValue);
                }
                break;
            case Above:
                // limit and limitInclusive are declared here and reused by Below, since both cases
                // share the switch block's scope.
                int limit = getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
                Boolean limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
                state = doAboveComparison(currentValue, limit, limitInclusive);
                if (state) {
                    message = getAboveMessage(currentValue, limit, limitInclusive);
                }
                break;
            case Below:
                limit = getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
                limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
                state = doBelowComparison(currentValue, limit, limitInclusive);
                if (state) {
                    message = getBelowMessage(currentValue, limit, limitInclusive);
                }
                break;
            // Alert types not handled here leave state false and the message empty, and the
            // consumer is still called.
            default:
                break;
        }

        resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime()));
    }

    @Override
    public BaseTypes getBaseType() {
        return BaseTypes.INFOTABLE;
    }

}
