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

/**
 * Alert Class for the Long BaseType.  Looks for any of the comparisons measurable using the AlertDefintion
 *
 */
public final class LongAlert extends Alert {

	/**
	 * One static list is shared by every LongAlert. Callers get this same mutable list, not a
	 * copy.
	 */
	private static ArrayList<AlertTypes.AlertType> _alertTypes;		//The list of definable AlertTypes
	
	static {
		_alertTypes = new ArrayList<>();
		//Add your allowable comparison attribute combos here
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
	
	/**
	 * Get the list of allowable comparison definitions for the long
	 * @return The list of allowed comparison definitions
	 */
	public ArrayList<AlertTypes.AlertType> getAlertTypes(){ return _alertTypes; }
	
	/**
	 * Evaluates if the defined alarm condition has been met
	 * @param newValue Newest value to process on
	 * @param previousValue Previous value to process on
	 * @param resultConsumer Consumers for all listening subscribers
	 * @param thing Thing that is associated with the alarm
	 */
	//Get values from Alarm Definitions
	//Perform field evaluations on the values
	@Override
	public void evaluateAlarm(VTQ newValue, VTQ previousValue, Consumer<AlertConsumerDetails> resultConsumer, Thing thing) {
		// The value is cast straight to Long. Another base type throws ClassCastException.
		Long currentValue = (Long)newValue.getValue().getValue();
		
		boolean state = false;
		String message = "";
		
		switch(this.getAlertDefinition().getAlertType()){
		case EqualTo: {
			Long targetValue = this.getLongAttribute(AlertConstants.VALUE_ATTRIBUTE);
			// Boxed Long equality compares numeric value, not identity. A null target never
			// matches.
			state = currentValue.equals(targetValue);
			
			//Set the alert message
			if(state) message = Long.toString(targetValue);
			}
			break;
			
		case NotEqualTo: {
			Long targetValue = this.getLongAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = !currentValue.equals(targetValue);
			
			//Set the alert message
			if(state) message = String.valueOf(targetValue);
			}
			break;
			
		case InRange: {
			Long minValue = this.getLongAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			Long maxValue = this.getLongAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			Boolean minInclusive = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			Boolean maxInclusive = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);
			state = this.doInRangeComparison(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			
			//Set the alert message
			if(state) message = this.getInRangeMessage(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			}
			break;
			
		case OutOfRange: {
			Long minValue = this.getLongAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			Long maxValue = this.getLongAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			Boolean minInclusive = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			Boolean maxInclusive = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);
			state = this.doOutOfRangeComparison(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			
			//Set the alert message
			if(state) message = this.getOutOfRangeMessage(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			}
			break;
		
		case Above: {
			Long limit = this.getLongAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			state = this.doAboveComparison(currentValue, limit, limitInclusive);
			
			//Set the alert message
			if(state) message = this.getAboveMessage(currentValue, limit, limitInclusive);
			}
			break;
			
		case Below: {
			Long limit = this.getLongAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			state = this.doBelowComparison(currentValue, limit, limitInclusive);
			
			//Set the alert message
			if(state) message = this.getBelowMessage(currentValue, limit, limitInclusive);
			}
			break;
			
		case DeviationAbove: {
			// In the deviation branches, 'limit' holds the VALUE attribute, which is the reference
			// point. 'targetValue' holds the LIMIT attribute, which is the allowed deviation. Both
			// are passed in that order. The reference is truncated toward zero, so 10.7 becomes
			// 10.
			Long limit = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE).longValue();
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			Double deviation = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			// The deviation is also truncated, so 2.9 becomes 2 and -2.9 becomes -2. A missing
			// deviation stays null so the check below can skip the comparison.
			Long targetValue = deviation != null ? Long.valueOf(deviation.longValue()) : null;
			
			// Without a deviation no comparison is made, and listeners get state false.
			if(targetValue != null) { //required input
				state = this.doDeviationAboveComparison(currentValue, targetValue, limit, limitInclusive);
				//Set the alert message
				if(state) message = this.getDeviationAboveMessage(currentValue, targetValue, limit, limitInclusive);
			}
			}
			break;
			
		case DeviationBelow: {
			// Same mapping as DeviationAbove: VALUE is the reference and LIMIT is the deviation,
			// both truncated to whole numbers.
			Long limit = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE).longValue();
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			Double deviation = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			Long targetValue = deviation != null ? Long.valueOf(deviation.longValue()) : null;
			
			if(targetValue != null) { //required input
				state = this.doDeviationBelowComparison(currentValue, targetValue, limit, limitInclusive);
				
				//Set the alert message
				if(state) message = this.getDeviationBelowMessage(currentValue, targetValue, limit, limitInclusive);
			}
			}
			break;
			
		case Anomaly: {
			// The long is widened to double for anomaly evaluation. Values beyond 2^53 lose
			// precision, so 9007199254740993 becomes 9007199254740992. This branch leaves state
			// false and the message empty.
			this.doAnomalyEvaluation(new Double(currentValue), newValue.getTime(), thing);
			}
			break;
			
		default: 
			//The unsupported types have been removed from the list
			break;
		}	
		// Listeners are always notified once, even for Anomaly, where state is never set here.
		resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime())); //Tell all the listeners
	}
	
	/**
	 * Get the base type of the definition
	 * @return The base type
	 */
	public BaseTypes getBaseType(){ return BaseTypes.LONG; }
	
}
