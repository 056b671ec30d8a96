/*
 * Builds a data-change event whose payload also carries the changed property's name. A static
 * block fills one shared three-field data shape, and createDataChangeEvent converts the old and
 * new VTQ values each into its own InfoTable, then stores them with the name in a single row
 * shaped by that definition.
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
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

public final class AnyDataChangeEvent {

	public static final String ANY_DATA_CHANGE_EVENT = "AnyDataChange";

	private AnyDataChangeEvent() {
	}

	/**
	 * Shared by every event built here; the static block below fills it once, so each caller gets
	 * the same instance.
	 */
	private static DataShapeDefinition _dataShape = null;

	public static DataShapeDefinition getDataShape() {
		return _dataShape;
	}

	static {
        _dataShape = new DataShapeDefinition();
        _dataShape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		_dataShape.addFieldDefinition(new FieldDefinition("newValue", BaseTypes.INFOTABLE));
		_dataShape.addFieldDefinition(new FieldDefinition("oldValue", BaseTypes.INFOTABLE));
	}

	public static BrilabexEvent createDataChangeEvent(String thingName, PropertyDefinition pd, VTQ oldValue,
			VTQ newValue) throws Exception {
		InfoTable _result = new InfoTable();
		_result.setDataShape(getDataShape());
		ValueCollection values = new ValueCollection();
        // The property name appears twice: here in the payload row, and again as the event's
        // source property below.
        values.put("name", new StringPrimitive(pd.getName()));
		values.put("newValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(newValue)));
		values.put("oldValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(oldValue)));
		_result.addRow(values);
		BrilabexEvent ee = new BrilabexEvent();
		ee.setSource(thingName);
		ee.setSourceProperty(pd.getName());
		ee.setEventName(ANY_DATA_CHANGE_EVENT);
		ee.setEventData(_result);
		return ee;
	}
}
