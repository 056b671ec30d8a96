/*
 * Builds the event raised when a thing property's value changes, recording both the old and the
 * new value. A static block defines a two-field data shape once. createDataChangeEvent converts
 * each VTQ to an InfoTable, nests both in one row under that shape, and tags the event with the
 * thing as source and the property name as source property.
 */
package com.brilabex.things.events;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.structs.VTQ;

public final class DataChangeEvent {

	public static final String DATA_CHANGE_EVENT = "DataChange";

	private DataChangeEvent() {
	}

	private static DataShapeDefinition _dataShape = null;

	public static DataShapeDefinition getDataShape() {
		return _dataShape;
	}

	static {
		_dataShape = new DataShapeDefinition();
		_dataShape.addFieldDefinition(new FieldDefinition("newValue", BaseTypes.INFOTABLE));
		_dataShape.addFieldDefinition(new FieldDefinition("oldValue", BaseTypes.INFOTABLE));
	}

	public static BrilabexEvent createDataChangeEvent(String thingName, PropertyDefinition pd, VTQ oldValue,
			VTQ newValue) throws Exception {
		// The result table holds exactly one row; the property name is not in it, only on the
		// event itself.
		InfoTable _result = new InfoTable();
		_result.setDataShape(getDataShape());
		ValueCollection values = new ValueCollection();
		values.put("newValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(newValue)));
		values.put("oldValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(oldValue)));
		_result.addRow(values);
		BrilabexEvent ee = new BrilabexEvent();
		ee.setSource(thingName);
		ee.setSourceProperty(pd.getName());
		ee.setEventName(DATA_CHANGE_EVENT);
		ee.setEventData(_result);
		return ee;
	}
}
