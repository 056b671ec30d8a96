package com.brilabex.types;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named InfoTable holding configuration of an entity. A single-row table keeps its settings in
 * row 0; a multi-row table holds one row per entry.
 */
public class ConfigurationTable extends InfoTable implements INamedObject {
	/**
	 * Every setting starts as an empty string, false or 0, so the no-argument constructor and
	 * fromJSON give the same defaults for any missing value.
	 */
	private String _name = "";
	private String _description = "";
	private String _dataShapeName = "";
	private boolean _isMultiRow = false;
	private boolean _isHidden = false;
	private int _ordinal = 0;

	public ConfigurationTable() {
		super();
	}

	public ConfigurationTable(String name, String description, String dataShapeName, boolean isMultiRow, boolean isHidden, int ordinal) {
		super();
		_name = name;
		_description = description;
		_dataShapeName = dataShapeName;
		_isMultiRow = isMultiRow;
		_isHidden = isHidden;
		_ordinal = ordinal;
	}

	/**
	 * A table with a copy of the given shape. A single-row table gets its one row right away,
	 * filled with each field's default value (or the base type's default), so its settings can be
	 * written at once; a multi-row table starts empty.
	 */
	public static ConfigurationTable createFromDataShape(String name, DataShapeDefinition dataShape, boolean isMultiRow, int ordinal) {
		// Settings are set one by one, so description, dataShapeName and hidden keep their
		// defaults of empty string and false.
		ConfigurationTable table = new ConfigurationTable();
		table.setName(name);
		table.setMultiRow(isMultiRow);
		table.setOrdinal(ordinal);
		// With a null dataShape, the table keeps the shape it started with, and a single-row table
		// still gets its one row, built from that shape's fields.
		if (dataShape != null) {
			table.setDataShape(dataShape.clone());
		}
		if (!isMultiRow) {
			ValueCollection row = new ValueCollection();
			for (FieldDefinition field : table.getDataShape().getFields().values()) {
				row.put(field.getName(), field.hasDefaultValue() ? field.getDefaultValue().clone() : BaseTypes.GetDefault(field.getBaseType()));
			}
			table.addRow(row);
		}
		return table;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String value) {
		_name = value;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String value) {
		_description = value;
	}

	public String getDataShapeName() {
		return _dataShapeName;
	}

	public void setDataShapeName(String value) {
		_dataShapeName = value;
	}

	public boolean isMultiRow() {
		return _isMultiRow;
	}

	public void setMultiRow(boolean value) {
		_isMultiRow = value;
	}

	public boolean isHidden() {
		return _isHidden;
	}

	public void setHidden(boolean value) {
		_isHidden = value;
	}

	public int getOrdinal() {
		return _ordinal;
	}

	public void setOrdinal(int value) {
		_ordinal = value;
	}

	/**
	 * A deep copy of shape and rows, with the same name and settings.
	 */
	@Override
	public ConfigurationTable clone() {
		ConfigurationTable table = this.cloneStructure();
		for (ValueCollection row : this.getRows()) {
			table.addRow(row.clone());
		}
		return table;
	}

	@Override
	public ConfigurationTable cloneStructure() {
		// The full constructor copies every setting. Only the shape is cloned, and no rows are
		// added.
		ConfigurationTable table = new ConfigurationTable(_name, _description, _dataShapeName, _isMultiRow, _isHidden, _ordinal);
		table.setDataShape(this.getDataShape().clone());
		return table;
	}

	/**
	 * The settings are attributes of the element (name, description, isMultiRow, ordinal,
	 * isHidden); shape and rows are its DataShape and Rows children, as for an InfoTable.
	 * Missing attributes keep their defaults.
	 */
	public static ConfigurationTable fromXML(Element element, SerializationOptions options) throws Exception {
		InfoTable infoTable = InfoTable.fromXML(element, options);

		ConfigurationTable table = new ConfigurationTable();
		table.setDataShape(infoTable.getDataShape());
		table.setRows(infoTable.getRows());
		table.setName(element.getAttribute("name"));
		table.setDescription(element.getAttribute("description"));
		// In DOM, a missing attribute reads as an empty string, which parseBoolean turns into
		// false.
		table.setMultiRow(Boolean.parseBoolean(element.getAttribute("isMultiRow")));
		table.setHidden(Boolean.parseBoolean(element.getAttribute("isHidden")));
		// This is checked first because parseInt throws on the empty string that a missing
		// attribute gives. A present but non-numeric value still throws.
		if (element.hasAttribute("ordinal")) {
			table.setOrdinal(Integer.parseInt(element.getAttribute("ordinal")));
		}
		if (element.hasAttribute("dataShapeName")) {
			table.setDataShapeName(element.getAttribute("dataShapeName"));
		}
		return table;
	}

	@Override
	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
		// The settings become attributes of the element built by InfoTable.toXML, which fromXML
		// reads back from the same names.
		Element element = super.toXML(doc, name, options);
		writeSettingsToXML(element);
		return element;
	}

	/**
	 * The InfoTable form ("dataShape", "rows") plus the settings as keys next to them.
	 */
	public static ConfigurationTable fromJSON(JSONObject jsonObject) throws Exception {
		// A settings section that is not a table (no shape, no rows) gives no table.
		if (!jsonObject.has("dataShape") && !jsonObject.has("rows")) {
			return null;
		}
		InfoTable infoTable = InfoTable.fromJSON(jsonObject);

		ConfigurationTable table = new ConfigurationTable();
		table.setDataShape(infoTable.getDataShape());
		table.setRows(infoTable.getRows());
		readSettingsFromJSON(table, jsonObject);
		return table;
	}

	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject json = super.toJSON();
		writeSettingsToJSON(json);
		return json;
	}

	/**
	 * The settings and the shape, without rows.
	 */
	public JSONObject toJSONDefinition() throws Exception {
		// No "rows" key is written. fromJSON reads this form back as a table with the shape and no
		// rows.
		JSONObject json = new JSONObject();
		writeSettingsToJSON(json);
		json.put("dataShape", this.getDataShape().toJSON());
		return json;
	}

	private void writeSettingsToXML(Element element) {
		element.setAttribute("name", _name);
		element.setAttribute("description", _description);
		element.setAttribute("isMultiRow", Boolean.toString(_isMultiRow));
		element.setAttribute("ordinal", Integer.toString(_ordinal));
		element.setAttribute("isHidden", Boolean.toString(_isHidden));
		// An empty or null name is left out. Both readers then leave dataShapeName as an empty
		// string.
		if (_dataShapeName != null && _dataShapeName.length() > 0) {
			element.setAttribute("dataShapeName", _dataShapeName);
		}
	}

	private void writeSettingsToJSON(JSONObject json) throws Exception {
		json.put("name", _name);
		json.put("description", _description);
		json.put("isMultiRow", _isMultiRow);
		json.put("ordinal", _ordinal);
		json.put("isHidden", _isHidden);
		if (_dataShapeName != null && _dataShapeName.length() > 0) {
			json.put("dataShapeName", _dataShapeName);
		}
	}

	private static void readSettingsFromJSON(ConfigurationTable table, JSONObject json) {
		// Every setting is overwritten, so a missing key resets it to the same default the
		// no-argument constructor uses.
		table.setName(json.optString("name", ""));
		table.setDescription(json.optString("description", ""));
		table.setMultiRow(json.optBoolean("isMultiRow", false));
		table.setOrdinal(json.optInt("ordinal", 0));
		table.setHidden(json.optBoolean("isHidden", false));
		table.setDataShapeName(json.optString("dataShapeName", ""));
	}
}
