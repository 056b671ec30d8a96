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
 * Alert Class for the Number BaseType.  Looks for any of the comparisons measurable using the AlertDefintion
 *
 */
public final class NumberAlert extends Alert {

	/**
	 * One static list is shared by every NumberAlert. Callers get this same mutable list.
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
	 * Get the list of allowable comparison definitions for the number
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
		// The value is cast straight to Double. Another base type throws ClassCastException.
		Double currentValue = (Double)newValue.getValue().getValue();
		
		boolean state = false;
		String message = "";
		
		switch(this.getAlertDefinition().getAlertType()){
		case EqualTo: {
			Double targetValue = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			// Double.equals is exact. NaN equals NaN, 0.0 does not equal -0.0, and 0.1+0.2 does
			// not equal 0.3. A null target never matches.
			state = currentValue.equals(targetValue);
			
			//Set the alert message
			if(state) message = Double.toString(targetValue);
			}
			break;
			
		case NotEqualTo: {
			Double targetValue = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = !currentValue.equals(targetValue);
			
			//Set the alert message
			if(state) message = String.valueOf(targetValue);
			}
			break;
			
		case InRange: {
			Double minValue = this.getNumberAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			Double maxValue = this.getNumberAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			Boolean minInclusive = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			Boolean maxInclusive = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);
			state = this.doInRangeComparison(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			
			//Set the alert message
			if(state) message = this.getInRangeMessage(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			}
			break;
			
		case OutOfRange: {
			Double minValue = this.getNumberAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			Double maxValue = this.getNumberAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			Boolean minInclusive = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			Boolean maxInclusive = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);
			state = this.doOutOfRangeComparison(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			
			//Set the alert message
			if(state) message = this.getOutOfRangeMessage(currentValue, minValue, maxValue, minInclusive, maxInclusive);
			}
			break;
		
		case Above: {
			Double limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			state = this.doAboveComparison(currentValue, limit, limitInclusive);
			
			//Set the alert message
			if(state) message = this.getAboveMessage(currentValue, limit, limitInclusive);
			}
			break;
			
		case Below: {
			Double limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			state = this.doBelowComparison(currentValue, limit, limitInclusive);
			
			//Set the alert message
			if(state) message = this.getBelowMessage(currentValue, limit, limitInclusive);
			}
			break;
			
		case DeviationAbove: {
			// 'limit' holds the VALUE attribute, which is the reference point. 'devValue' holds
			// the LIMIT attribute, which is the allowed deviation. They are passed in that order.
			Double limit = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			Double devValue = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			
			// A missing deviation skips the comparison and reports state false.
			if(devValue != null) { //required input
				state = this.doDeviationAboveComparison(currentValue, devValue, limit, limitInclusive);
				
				//Set the alert message
				if(state) message = this.getDeviationAboveMessage(currentValue, devValue, limit, limitInclusive);
			}
			}
			break;
			
		case DeviationBelow: {
			// Same mapping as DeviationAbove: VALUE is the reference and LIMIT is the deviation.
			Double limit = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			Double devValue = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			
			if(devValue != null) { //required input
				state = this.doDeviationBelowComparison(currentValue, devValue, limit, limitInclusive);
				
				//Set the alert message
				if(state) message = this.getDeviationBelowMessage(currentValue, devValue, limit, limitInclusive);
			}
			}
			break;
			
		case Anomaly: {
			// Anomaly evaluation does not set state or message here, so listeners receive false
			// and an empty message.
			this.doAnomalyEvaluation(currentValue, newValue.getTime(), thing);
			}
			break;
			
		default: 
			//The unsupported types have been removed from the list
			break;
		}	
		// Listeners are notified exactly once per evaluation, whatever the outcome.
		resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime())); //Tell all the listeners
	}
	
	/**
	 * Get the base type of the definition
	 * @return The base type
	 */
	public BaseTypes getBaseType(){ return BaseTypes.NUMBER; }
	
}
