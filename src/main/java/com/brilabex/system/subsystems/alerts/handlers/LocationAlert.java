package com.brilabex.system.subsystems.alerts.handlers;

import com.brilabex.common.utils.LocationUtilities;
import com.brilabex.system.subsystems.alerts.AlertConsumerDetails;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Alert Class for the Location BaseType.  Looks for equal, not equal and deviation comparisons
 */
public final class LocationAlert extends Alert {

	/**
	 * One static list is shared by every LocationAlert, and getAlertTypes hands out that same
	 * mutable list. Anything added to it changes the allowed types for all instances.
	 */
	private static ArrayList<AlertTypes.AlertType> _alertTypes;		//The list of definable AlertTypes
	
	static {
		_alertTypes = new ArrayList<>();
		//Add your allowable comparison attribute combos here
		_alertTypes.add(AlertTypes.AlertType.EqualTo);
		_alertTypes.add(AlertTypes.AlertType.NotEqualTo);
		_alertTypes.add(AlertTypes.AlertType.DeviationAbove);
		_alertTypes.add(AlertTypes.AlertType.DeviationBelow);
	}
	
	/**
	 * Get the list of allowable comparison definitions for the location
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
		// The value is cast straight to Location. A property of another base type throws
		// ClassCastException before any result is reported.
		Location currentLocation = (Location)newValue.getValue().getValue();
		
		// These defaults are what listeners receive when no branch sets them, such as an unlisted
		// type or a missing target.
		boolean state = false;
		String message = "";
		
		switch(this.getAlertDefinition().getAlertType()){
		case EqualTo: {
			Location targetLocation = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			// compare returning 0 is what counts as a match. The message then shows the current
			// location, not the target.
			state = currentLocation.compare(currentLocation, targetLocation) == 0;
			
			//Set the alert message
			if(state) message = currentLocation.toShortString();
			}
			break;
			
		case NotEqualTo: {
			Location targetLocation = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = currentLocation.compare(currentLocation, targetLocation) != 0;
			
			//Set the alert message
			if(state) message = currentLocation.toShortString();
			}
			break;
			
		case DeviationAbove: {
			Location targetLocation = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			Double dev = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			String units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
			
			// This break only leaves the switch. With no target location, listeners are still
			// called below, with state false and an empty message.
			if(targetLocation == null) break;
			// The distance comes back in the units named by the UNITS attribute. The deviation
			// limit must be given in those same units.
			Double currentDistance = LocationUtilities.calculateDistance(currentLocation, targetLocation, units);
			// The distance already measures how far the value is from the target. So the reference
			// point passed here is 0 and the distance itself is tested against the limit. For
			// example, a 12 km distance with a 10 km limit is above.
			state = this.doDeviationAboveComparison(currentDistance, dev, 0d, limitInclusive);
			
			//Set the alert message
			if(state) message = this.getDeviationAboveMessage(currentDistance, dev, 0d, limitInclusive);
			}
			break;
			
		case DeviationBelow: {
			Location targetLocation = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			Double dev = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			Boolean limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			String units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
			
			if(targetLocation == null) break;
			Double currentDistance = LocationUtilities.calculateDistance(currentLocation, targetLocation, units);
			state = this.doDeviationBelowComparison(currentDistance, dev, 0d, limitInclusive);
			
			//Set the alert message
			if(state) message = this.getDeviationBelowMessage(currentDistance, dev, 0d, limitInclusive);
			}
			break;
			
		// Types not in _alertTypes fall through here and report the default false state.
		default: 
			//The unsupported types have been removed from the list
			break;
		}	
		// Listeners are called exactly once per evaluation, whether or not the condition is met.
		// The result is stamped with the new value's time.
		resultConsumer.accept(new AlertConsumerDetails(this, thing, state, message, newValue.getTime())); //Tell all the listeners
	}
	
	/**
	 * Get the base type of the definition
	 * @return The base type
	 */
	public BaseTypes getBaseType(){ return BaseTypes.LOCATION; }
	
}
