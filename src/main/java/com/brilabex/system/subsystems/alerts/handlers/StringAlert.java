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
 * Alert Class for the String BaseType.  Looks for equal and not equal comparisons
 */
public final class StringAlert extends Alert {

	/**
	 * One static list is shared by every StringAlert. Callers get this same mutable list.
	 */
	private static ArrayList<AlertTypes.AlertType> _alertTypes;		//The list of definable AlertTypes
	
	static {
		_alertTypes = new ArrayList<>();
		//Add your allowable comparison attribute combos here
		_alertTypes.add(AlertTypes.AlertType.EqualTo);
		_alertTypes.add(AlertTypes.AlertType.NotEqualTo);
	}
	
	/**
	 * Get the list of allowable comparison definitions for the string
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
		// The value is cast straight to String. A null current value throws at the equals calls
		// below.
		String currentValue = (String)newValue.getValue().getValue();
		// The match value is read once for both comparison types.
		String matchValue = this.getStringAttribute(AlertConstants.VALUE_ATTRIBUTE);
		
		boolean state = false;
		String message = "";
		
		switch(this.getAlertDefinition().getAlertType()){
		case EqualTo:
			// The comparison is exact and case-sensitive, so "On" does not equal "on". A null
			// match value never equals, which makes NotEqualTo true.
			state = currentValue.equals(matchValue);
			
			//Set the alert message
			if(state) message = matchValue;
			break;
			
		case NotEqualTo:
			// When matched, the message is the configured match value, not the current value.
			state = !currentValue.equals(matchValue);
			
			//Set the alert message
			if(state) message = matchValue;
			break;
			
		default: 
			//The unsupported types have been removed from the list
			break;
		}	
		// Listeners are notified once per evaluation, with state false for unsupported types.
		resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime())); //Tell all the listeners
	}
	
	/**
	 * Get the base type of the definition
	 * @return The base type
	 */
	public BaseTypes getBaseType(){ return BaseTypes.STRING; }
	
}
