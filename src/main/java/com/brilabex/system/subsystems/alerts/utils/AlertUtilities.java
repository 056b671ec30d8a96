package com.brilabex.system.subsystems.alerts.utils;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.alerts.handlers.BooleanAlert;
import com.brilabex.system.subsystems.alerts.handlers.DateTimeAlert;
import com.brilabex.system.subsystems.alerts.handlers.InfoTableAlert;
import com.brilabex.system.subsystems.alerts.handlers.IntegerAlert;
import com.brilabex.system.subsystems.alerts.handlers.LocationAlert;
import com.brilabex.system.subsystems.alerts.handlers.LongAlert;
import com.brilabex.system.subsystems.alerts.handlers.NumberAlert;
import com.brilabex.system.subsystems.alerts.handlers.StringAlert;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;

/**
 * Provides utility methods for the Alert subsystem
 * 
 */
public final class AlertUtilities {
	
	/**
	 * Private constructor to restrict object creation
	 */
	private AlertUtilities() {
		// Nothing to initialize
	}

	/**
	 * Creates the alert handler for the definition's property base type. It returns null when that
	 * base type has no handler, and the definition is attached only when a handler was created.
	 */
	public static Alert createAlertFromDefinition(AlertDefinition alertDefinition) {
		Alert alert = createAlertForBaseType(alertDefinition.getPropertyBaseType());
		
		if (alert != null) {
			alert.setAlertDefinition(alertDefinition);
		}
		
		return alert;
	}
	
	/**
	 * Creates an Alert instance for the given BaseType
	 * 
	 * @param type the BaseType for which the Alert instance is to be created
	 * @return the Alert instance for the given BaseType. If no alert is 
	 * present for the given type, returns null 
	 */
	public static Alert createAlertForBaseType(BaseTypes type) {
		Alert alert = null;
		// A null type throws NullPointerException from the switch. Base types not listed here fall
		// to default and give null.
		switch(type) {
		case NUMBER:	alert = new NumberAlert();
						break;
		case INTEGER:	alert = new IntegerAlert();
						break;
		case LONG:		alert = new LongAlert();
						break;
		case STRING:	alert = new StringAlert();
						break;
		case INFOTABLE:	alert = new InfoTableAlert();
						break;
		case LOCATION:	alert = new LocationAlert();
						break;
		case DATETIME:	alert = new DateTimeAlert();
						break;
		case BOOLEAN:	alert = new BooleanAlert();
						break;
		default : break;
		}
		return alert;
	}
	
	/**
	 * Returns the handler's default configuration for alertType. A base type without a handler
	 * yields an empty InfoTable, never null.
	 */
	public static InfoTable getDefaultConfigurationForBaseType(BaseTypes baseType, AlertTypes.AlertType alertType) {
		Alert alert = createAlertForBaseType(baseType);
		if (alert != null) {
			return alert.getDefaultConfiguration(alertType);
		}
		
		return new InfoTable();
	}
	
	/**
	 * Returns an InfoTable with the types of alert supported by the given BaseType
	 * 
	 * @param type
	 * @return an InfoTable with the names of alert supported by the given 
	 * BaseType. 
	 * @throws Exception 
	 */
	public static InfoTable getAlertTypesForBaseType(BaseTypes type) throws Exception {
		Alert alert = createAlertForBaseType(type);
		
		if (alert != null) {
			ArrayList<AlertTypes.AlertType> alertTypes = alert.getAlertTypes();
			
			// One row per supported alert type, with the enum name in the "name" field of the
			// EntityList data shape.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
			for (AlertTypes.AlertType alertType : alertTypes) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(alertType.name()));
				it.addRow(values);
			}
			return it;
		} 
		
		// Base types without a handler get a plain empty InfoTable rather than one built from the
		// EntityList data shape.
		return new InfoTable();
	}
	
}
