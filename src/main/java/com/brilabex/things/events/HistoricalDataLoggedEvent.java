/*
 * Builds the event raised when a property value has been logged to history. The thing name,
 * property definition and value are checked first. The value is then converted to an InfoTable and
 * nested as the single row of a one-field table whose shape a static block defines once. The event
 * carries the thing as source and the property name as source property.
 */
package com.brilabex.things.events;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.structs.VTQ;

public final class HistoricalDataLoggedEvent {

	public static final String HISTORICAL_DATA_LOGGED_EVENT = "HistoricalDataLogged";

	private HistoricalDataLoggedEvent() {

	}

	private static final DataShapeDefinition dataShape = new DataShapeDefinition();
	static {
		dataShape.addFieldDefinition(new FieldDefinition("value", BaseTypes.INFOTABLE));
	}

	public static DataShapeDefinition getDataShape() {
		return dataShape;
	}

	public static BrilabexEvent createHistoricalDataLoggedEvent(String thingName, PropertyDefinition pd,
			VTQ value) throws Exception {

		// Each argument is validated before any table or event is built.
		ArgumentValidator.validateNotNull(thingName, "Argument [thingName] can not be null.");
		ArgumentValidator.validateNotNull(pd, "Argument [propertyDefinition] can not be null.");
		ArgumentValidator.validateNotNull(value, "Argument [historicalValue] can not be null.");

		InfoTable historicalData = new InfoTable();
		historicalData.setDataShape(getDataShape());
		ValueCollection values = new ValueCollection();
		values.put("value", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(value)));
		historicalData.addRow(values);

		BrilabexEvent ee = new BrilabexEvent();
		ee.setSource(thingName);
		ee.setSourceProperty(pd.getName());
		ee.setEventName(HISTORICAL_DATA_LOGGED_EVENT);
		ee.setEventData(historicalData);

		return ee;
	}

}
