/*
 * Evaluates an Integer property value against configured targets, ranges, limits and deviations,
 * or passes it on for anomaly evaluation. The alert type in the alert definition selects one case.
 * That case reads its attributes, runs the matching comparison helper and, when the alert fires,
 * builds the message with the matching message helper. Each call ends with exactly one
 * AlertConsumerDetails sent to the consumer, stamped with the new value's time.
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

public final class IntegerAlert extends Alert {
	/**
	 * Shared by every IntegerAlert instance and returned directly by getAlertTypes, so any change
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
		_alertTypes.add(AlertTypes.AlertType.Anomaly);
	}

	@Override
	public ArrayList<AlertTypes.AlertType> getAlertTypes() {
		return _alertTypes;
	}

	@Override
	public void evaluateAlarm(VTQ newValue, VTQ previousValue, Consumer<AlertConsumerDetails> resultConsumer, Thing thing) {
		// The value is cast to Integer, so the property has to hold an Integer, or the cast
		// throws.
		Integer currentValue = (Integer) newValue.getValue().getValue();
		Integer minValue;
		Integer maxValue;
		Integer targetValue;
		Boolean minInclusive;
		Boolean maxInclusive;
		Boolean limitInclusive;
		boolean state = false;
		String message = "";
		Integer limit;

		switch (getAlertDefinition().getAlertType()) {
		case EqualTo:
			targetValue = getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
			// equals compares the numbers. Using == on two Integer objects compares references and
			// can fail for values outside the small boxed cache.
			state = currentValue.equals(targetValue);
			if (state) {
				message = Integer.toString(targetValue);
			}
			break;
		case NotEqualTo:
			targetValue = getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = !currentValue.equals(targetValue);
			if (state) {
				// For NotEqualTo the message is still the configured target, not the current
				// value: a current value of 7 against a target of 5 reports 5.
				message = Integer.toString(targetValue);
			}
			break;
		case InRange:
			minValue = getIntegerAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			maxValue = getIntegerAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			minInclusive = getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			maxInclusive = getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

			// The range and inclusive attributes pass straight through, and the message helper
			// receives the same five arguments as the comparison.
			state = doInRangeComparison(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			if (state) {
				message = getInRangeMessage(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			}
			break;
		case OutOfRange:
			minValue = getIntegerAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			maxValue = getIntegerAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			minInclusive = getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			maxInclusive = getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

			state = doOutOfRangeComparison(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			if (state) {
				message = getOutOfRangeMessage(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			}
			break;
		case Above:
			limit = getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);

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
		case DeviationAbove:
			// Both deviation attributes are read as Double and truncated by intValue, so a
			// configured 2.9 becomes 2.
			Double valueConverted = getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			limit = valueConverted.intValue();
			limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			Double referenceConverted = getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			targetValue = referenceConverted.intValue();

			if (targetValue != null) {
				state = doDeviationAboveComparison(currentValue, targetValue, limit, limitInclusive);
				if (state) {
					message = getDeviationAboveMessage(currentValue, targetValue, limit, limitInclusive);
				}
			}
			break;
		case DeviationBelow:
			// Reads and truncates the same way as DeviationAbove, under separately named locals,
			// because the earlier names are already in scope in the switch block.
			Double valueConverteddb = getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			limit = valueConverteddb.intValue();
			limitInclusive = getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			Double referenceConverteddb = getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			targetValue = referenceConverteddb.intValue();

			if (targetValue != null) {
				state = doDeviationBelowComparison(currentValue, targetValue, limit, limitInclusive);
				if (state) {
					message = getDeviationBelowMessage(currentValue, targetValue, limit, limitInclusive);
				}
			}
			break;
		case Anomaly:
			// The value is widened to Double and passed with its timestamp and thing to
			// doAnomalyEvaluation. State stays false and the message stays empty, so the consumer
			// call below reports a non-firing result for this type.
			doAnomalyEvaluation(new Double(currentValue), newValue.getTime(), thing);
			break;
		default:
			break;
		}

		// Runs for every alert type, including Anomaly and any type not handled by the switch.
		resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime()));
	}

	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.INTEGER;
	}
}
