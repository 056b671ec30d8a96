/*
 * Evaluates a DateTime property value against configured dates, ranges, limits or
 * reference-plus-offset bounds and reports the outcome to a consumer. The alert type in the alert
 * definition selects one case, and that case reads its attributes and reduces the comparison
 * either to epoch milliseconds or to DateTime objects. When the alert fires,
 * getDateTimeRangeMessage builds the message. Each call ends with exactly one AlertConsumerDetails
 * passed to the consumer, stamped with the new value's time.
 */
package com.brilabex.system.subsystems.alerts.handlers;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.system.subsystems.alerts.AlertConsumerDetails;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.joda.time.DateTime;

public final class DateTimeAlert extends Alert {

    /**
     * Shared by every DateTimeAlert instance and returned directly by getAlertTypes, so any change
     * a caller makes to it affects all instances.
     */
    private static ArrayList<AlertTypes.AlertType> _alertTypes = new ArrayList<>();

    static {
        _alertTypes.add(AlertTypes.AlertType.EqualTo);
        _alertTypes.add(AlertTypes.AlertType.NotEqualTo);
        _alertTypes.add(AlertTypes.AlertType.Above);
        _alertTypes.add(AlertTypes.AlertType.Below);
        _alertTypes.add(AlertTypes.AlertType.InRange);
        _alertTypes.add(AlertTypes.AlertType.OutOfRange);
        _alertTypes.add(AlertTypes.AlertType.DeviationAbove);
        _alertTypes.add(AlertTypes.AlertType.DeviationBelow);
    }

    @Override
    public ArrayList<AlertTypes.AlertType> getAlertTypes() {
        return _alertTypes;
    }

    @Override
    public void evaluateAlarm(VTQ newValue, VTQ previousValue, Consumer<AlertConsumerDetails> resultConsumer, Thing thing) {
        boolean state = false;
        String message = "";
        DateTime minDateValue;
        DateTime maxDateValue;
        DateTime targetValue;
        DateTime limitDateValue = null;
        Boolean minInclusive;
        Boolean maxInclusive;
        Boolean limitInclusive;
        // The raw value is cast straight to a Joda DateTime, so the property has to carry a
        // DateTime, or the cast throws.
        DateTime currentValue = (DateTime) newValue.getValue().getValue();
        DateTime limit;


        switch (getAlertDefinition().getAlertType()) {

            case EqualTo:
                targetValue = getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
                // The comparison uses epoch milliseconds, so two DateTimes naming the same instant
                // in different time zones count as equal.
                state = currentValue.getMillis() == targetValue.getMillis();
                if (state) {
                    message = DateUtilities.formatDate(targetValue);
                }
                break;
            case NotEqualTo:
                targetValue = getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
                state = currentValue.getMillis() != targetValue.getMillis();
                if (state) {
                    // Both values go into the message. EqualTo shows only the target, because on a
                    // match the two are the same instant.
                    message = DateUtilities.formatDate(currentValue) + " != " + DateUtilities.formatDate(targetValue);
                }
                break;
            case InRange:
                minDateValue = getDateTimeAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
                maxDateValue = getDateTimeAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
                minInclusive = getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
                maxInclusive = getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

                // The current value and both bounds are reduced to milliseconds before the shared
                // range check, and the two inclusive flags are passed through unchanged.
                state = doInRangeComparison(currentValue.getMillis(), minDateValue.getMillis(), maxDateValue.getMillis(), minInclusive, maxInclusive);
                if (state) {
                    // The leading true marks this as an in-range message, while OutOfRange passes
                    // false. The unused previous-value argument is null.
                    message = getDateTimeRangeMessage(true, currentValue, null, minDateValue, maxDateValue, minInclusive, maxInclusive);
                }
                break;
            case OutOfRange:
                minDateValue = getDateTimeAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
                maxDateValue = getDateTimeAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
                minInclusive = getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
                maxInclusive = getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

                state = doOutOfRangeComparison(currentValue.getMillis(), minDateValue.getMillis(), maxDateValue.getMillis(), minInclusive, maxInclusive);
                if (state) {
                    message = getDateTimeRangeMessage(false, currentValue, null, minDateValue, maxDateValue, minInclusive, maxInclusive);
                }
                break;
            case Above:
                // The limit here is a DateTime and is compared in milliseconds, like the range
                // cases.
                limit = getDateTimeAttribute(AlertConstants.LIMIT_ATTRIBUTE);
                limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);

                state = doAboveComparison(currentValue.getMillis(), limit.getMillis(), limitInclusive);
                if (state) {
                    // The message helper receives the single limit in the minimum slot, with the
                    // maximum slot left null.
                    message = getDateTimeRangeMessage(true, currentValue, null, limit, null, limitInclusive, null);
                }
                break;
            case Below:
                limit = getDateTimeAttribute(AlertConstants.LIMIT_ATTRIBUTE);
                limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);

                state = doBelowComparison(currentValue.getMillis(), limit.getMillis(), limitInclusive);
                if (state) {
                    // Below puts the limit in the maximum slot instead, leaving the minimum slot
                    // null.
                    message = getDateTimeRangeMessage(true, currentValue,  null, null, limit, null, limitInclusive);
                }
                break;
            case DeviationAbove:
                // Variables declared in this case stay in scope for the rest of the switch block.
                // That is why DeviationBelow assigns referenceValue, limitValue and units without
                // redeclaring them.
                DateTime referenceValue = getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
                // The offset is read as a number and truncated by intValue, so a limit of 2.9
                // shifts the reference by 2 units.
                Double limitValue = getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
                limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
                String units = getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
                // Because the bound starts at the reference, a null limit or an unrecognised unit
                // letter leaves the bound equal to the reference value itself.
                limitDateValue = referenceValue;
                // Unit letters are matched ignoring case. Example: reference 10:00, limit 30 and
                // units "m" give a bound of 10:30.
                if (units.equalsIgnoreCase("S")) { //S = seconds, M = minutes, H = hour, D = day, N = month, Y = year
                    if (limitValue != null) {
                        limitDateValue = referenceValue.plusSeconds(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("M")) {
                    if (limitValue != null) {
                        limitDateValue = referenceValue.plusMinutes(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("H")) {
                    if (limitValue != null) {
                        limitDateValue = referenceValue.plusHours(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("D")){
                    if (limitValue != null) {
                        limitDateValue = referenceValue.plusDays(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("N")){
                    if (limitValue != null) {
                        limitDateValue = referenceValue.plusMonths(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("Y")){
                    if (limitValue != null) {
                        limitDateValue = referenceValue.plusYears(limitValue.intValue());
                    }
                }

                // Unlike Above, the deviation check receives DateTime objects rather than
                // milliseconds.
                state = doDeviationAboveComparison(currentValue, limitDateValue, limitInclusive);
                if (state) {
                    // The message reports the computed bound, not the reference, and places it in
                    // the minimum slot as Above does.
                    message = getDateTimeRangeMessage(true, currentValue, null, limitDateValue, null, limitInclusive, null);
                }
                break;
            case DeviationBelow:
                referenceValue = getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
                limitValue = getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
                limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
                units = getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
                // The bound rules match DeviationAbove but shift backwards: reference 10:00, limit
                // 30 and units M give 09:30.
                limitDateValue = referenceValue;
                if (units.equalsIgnoreCase("S")) { //S = seconds, M = minutes, H = hour, D = day, N = month, Y = year
                    if (limitValue != null) {
                        limitDateValue = referenceValue.minusSeconds(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("M")) {
                    if (limitValue != null) {
                        limitDateValue = referenceValue.minusMinutes(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("H")) {
                    if (limitValue != null) {
                        limitDateValue = referenceValue.minusHours(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("D")){
                    if (limitValue != null) {
                        limitDateValue = referenceValue.minusDays(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("N")){
                    if (limitValue != null) {
                        limitDateValue = referenceValue.minusMonths(limitValue.intValue());
                    }
                }
                else if (units.equalsIgnoreCase("Y")){
                    if (limitValue != null) {
                        limitDateValue = referenceValue.minusYears(limitValue.intValue());
                    }
                }

                state = doDeviationBelowComparison(currentValue, limitDateValue, limitInclusive);
                if (state) {
                    // The lower bound goes in the maximum slot, matching the layout used for
                    // Below.
                    message = getDateTimeRangeMessage(true, currentValue,  null, null, limitDateValue, null, limitInclusive);
                }
                break;
            // Alert types not handled here fall through with state false and an empty message, and
            // the consumer is still called.
            default:
                break;
        }

        resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime()));
    }

    @Override
    public BaseTypes getBaseType() {
        return BaseTypes.DATETIME;
    }

}
