/*
 * Holds a typed table: a data shape of field definitions and a list of rows, each row a
 * ValueCollection of values keyed by field name. Row operations work in one of two ways: in place,
 * by changing or replacing the row list, or into a new table made by cloneStructure and filled
 * with cloned rows. The capitalized methods take JSON, turn it into a typed row using the current
 * data shape, and pass it to the lowercase method of the same name. The table can be written to
 * and read from binary, XML and JSON, and each reader sets the shape before the rows because rows
 * are typed by it. An optional InfoTableRowIndex is built from the rows present when indexOn runs,
 * and no row-changing method here touches it.
 */
package com.brilabex.types;

import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.data.util.DataShapeSerializer;
import com.brilabex.types.data.util.ValueCollectionSerializer;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InfoTable implements Cloneable, IDiffableObject {
	/**
	 * Tag of the rows element; toXML writes it and fromXML looks it up, so both sides stay in
	 * step.
	 */
	public static final String ROWS_ELEMENT_NAME = "Rows"; //$NON-NLS-1$

	/**
	 * The JSON layout a service response with an InfoTable result is written in.
	 */
	public enum InfoTableResponseType {
		JSON, COMPRESSEDJSON;

		/**
		 * Matches a constant name ignoring case; null or an unknown name gives null.
		 */
		public static InfoTableResponseType fromString(String value) {
			for (InfoTableResponseType type : values()) {
				if (type.name().equalsIgnoreCase(value)) return type;
			}
			return null;
		}
	}

	/**
	 * Null until indexOn or indexOnPrimaryKey runs, and replaced by each later call.
	 */
	private InfoTableRowIndex _index;
	/**
	 * Besides holding the rows, this list backs currentRow, nextRow and moveToFirst, so replacing
	 * it changes what those calls see.
	 */
	private ValueCollectionList _rows = new ValueCollectionList();
	private DataShapeDefinition _dataShape = new DataShapeDefinition();
	
	public InfoTable() {}

	/**
	 * The given shape object is stored as is, not copied, so later changes to it show in this
	 * table.
	 */
	public InfoTable(DataShapeDefinition fields) {
		_dataShape = fields;
	}
	
	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}

	public void setDataShape(DataShapeDefinition fields) {
		_dataShape = fields;
	}
	
    /**
     * Builds a fresh shape with only the fields not marked private; this table's own shape is left
     * as it was.
     */
    public DataShapeDefinition getPublicDataShape(){
        DataShapeDefinition dsd = new DataShapeDefinition();
        
        for(FieldDefinition field : _dataShape.getFields().values()) {
            if(!field.isPrivate()) {
                dsd.addFieldDefinition(field);
            }
        }
        return dsd;
    }
	
	public int getFieldCount() {
		return _dataShape.getFields().size();
	}
	
	public ValueCollectionList getRows() {
		return _rows;
	}

	/**
	 * A table is compared as a whole: its JSON form (shape and rows) against other's, as one
	 * CHANGE when they differ. Anything but an InfoTable gives no differences.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		if (other instanceof InfoTable) {
			difference.setDescription(this.getClass().getSimpleName());
			try {
				difference.checkJSONObjectDifference(this.toJSON(), ((InfoTable) other).toJSON(), "rows", "", this.getClass().getSimpleName());
			} catch (Exception eJSON) {
				// A table that cannot be written as JSON is reported as changed.
				difference.checkDifference(this, other, "rows", "", this.getClass().getSimpleName());
			}
		}
		return difference;
	}

	/**
	 * The list is stored by reference; moveToFirst runs after the swap so the cursor points at the
	 * new list's start.
	 */
	public void setRows(ValueCollectionList rows) {
		_rows = rows;
		moveToFirst();
	}

	public void setRow(int index, ValueCollection row) {
		// An index outside 0..size-1 is ignored without error, so with 3 rows setRow(5, r) does
		// nothing; this cannot append.
		if (index < _rows.size() && index >= 0) _rows.set(index, row);
	}

	public boolean isEmpty() {
		// Emptiness means no fields, not no rows: a table with fields and zero rows is not empty.
		return (this._dataShape.getFields().size() == 0);
	}
	
	public int addField(FieldDefinition field) {
		this._dataShape.addFieldDefinition(field);
		// Returns the field count after the add, which is how many fields the shape now holds.
		return this._dataShape.getFields().size();
	}
	
	public int addRow(ValueCollection row) {
		_rows.add(row);
		return _rows.size();
	}
	
	/**
	 * With clone false the same row objects end up in both tables, so an edit to one shows in the
	 * other; clone is a Boolean, so null fails on unboxing. Rows are added without being checked
	 * against this table's shape.
	 */
	public int addRowsFrom(InfoTable table, Boolean clone) {
		for (ValueCollection row : table.getRows()) {
			if (clone) {
				_rows.add(row.clone());
			} else {
				_rows.add(row);
			}
		}
		return _rows.size();
	}

	public void AddField(JSONObject jsonObject) throws Exception {
		FieldDefinition field = new FieldDefinition();
		try {
			field = FieldDefinition.fromJSON(jsonObject);
		} catch (Exception eField) {
			throw new Exception("Unable To Convert To Field Definition: " + eField.getMessage()); //$NON-NLS-1$
		}
		this._dataShape.addFieldDefinition(field);
	}

	public void AddRow(JSONObject jsonObject) throws Exception {
		ValueCollection row = new ValueCollection();
		try {
			// The row is typed against this table's current shape, so fields must be added before
			// rows that use them.
			row = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject, this.getDataShape());
		} catch (Exception ex) {
			throw new Exception("Unable To Convert To Value Collection: " + ex.getMessage()); //$NON-NLS-1$
		}
		_rows.add(row);
	}

	public void removeRow(int row) throws Exception {
		_rows.remove(row);
	}

	public void RemoveRow(Integer row) throws Exception {
		// The Integer unboxes to int and calls removeRow(int), so this removes by position, not by
		// matching a row object.
		this.removeRow(row);
	}

	public void RemoveAllRows() throws Exception {
		this.removeAllRows();
	}

	public void removeAllRows() {
		// A new list replaces the old one rather than clearing it, so a list taken earlier from
		// getRows still holds the old rows.
		_rows = new ValueCollectionList();
	}

	public void RemoveField(String field) throws Exception {
		// Only the shape loses the field; values stored under that name stay in the rows.
		this.getDataShape().getFields().remove(field);
	}

	public ValueCollection Find(JSONObject jsonObject) throws Exception {
		ValueCollection values = new ValueCollection();
		try {
			// The find call sits inside the try, so a failure there is also reported as a
			// conversion error.
			values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject, this.getDataShape());
			return this.find(values);
		} catch (Exception ex) {
			throw new Exception("Unable To Convert To Value Collection: " + ex.getMessage()); //$NON-NLS-1$
		}
	}

	public JSONObject ToJSON() {
		try {
			return this.toJSON();
		} catch (Exception ex) {
			// Any failure while writing gives an empty JSON object instead of an exception.
			return JSONUtilities.createJSON();
		}
	}

	public InfoTable FilterToNewTable(JSONObject jsonObject) throws Exception {
		ValueCollection values = new ValueCollection();
		try {
			values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject, this.getDataShape());
			// Build an All filter
			AndFilterCollection filter = new AndFilterCollection();
			// Every shape field that has a value in the criteria adds one RangeFilter to the AND
			// collection; fields with no value are not constrained.
			for(FieldDefinition field : this._dataShape.getFields().values()) {
				if (values.getPrimitive(field.getName()) != null) {
					filter.addFilter(new RangeFilter(field.getName(), 0, values.getValue(field.getName())));
				}
			}
			
			// Filter and return this table
			return this.filterRowsToNewTable(filter);
		} catch (Exception ex) {
			throw new Exception("Unable To Convert To Value Collection: " + ex.getMessage()); //$NON-NLS-1$
		}		
	}

	public void Filter(JSONObject jsonObject) throws Exception {
		ValueCollection values = new ValueCollection();
		try {
			values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject, this.getDataShape());
			// Use Filter
			this.filter(values);
		} catch (Exception ex) {
			throw new Exception("Unable To Convert To Value Collection: " + ex.getMessage()); //$NON-NLS-1$
		}		
	}

	public Double Delete(JSONObject jsonObject) throws Exception {
		ValueCollection values = new ValueCollection();
		try {
			values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject, this.getDataShape());
			// Use Delete
			return new Double(this.delete(values));
		} catch (Exception ex) {
			throw new Exception("Unable To Convert To Value Collection: " + ex.getMessage()); //$NON-NLS-1$
		}		
	}

	public void Sort(JSONObject jsonObject) throws Exception {
		SortCollection sorts = new SortCollection();
		// "name" is required and org.json's getString throws when it is missing, outside any
		// wrapping; "ascending" defaults to true.
		sorts.addSort(new GenericSorter(jsonObject.getString("name"), jsonObject.optBoolean("ascending", true))); //$NON-NLS-1$ //$NON-NLS-2$
		this.sortRows(sorts); 
	}

	public Double RowCount() throws Exception {
		return new Double(_rows.getRowCount());
	}

	public Integer getRowCount() {
		return _rows.getRowCount();
	}

	public Integer getLength() {
		return _rows.getLength();
	}

	public Boolean hasField(String name) {
		return _dataShape.hasField(name);
	}

	public FieldDefinition getField(String name) {
		return _dataShape.getFieldDefinition(name);
	}
	
	public ValueCollection currentRow() {
		return _rows.currentRow();
	}

	public ValueCollection nextRow() {
		return _rows.nextRow();
	}

	public InfoTableRowIndex getIndex() {
		return this._index;
	}
	
	public void indexOn(String fieldName, boolean isUnique) throws Exception {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add(fieldName);
		// A single field becomes a one-element key list.
		this.indexOn(fields, isUnique);
	}
	
	public void indexOn(ArrayList<String> fieldNames, boolean isUnique) throws Exception {
		// The new index is assigned before it is built, so if building throws, _index already
		// refers to the new, partly filled index.
		this._index = new InfoTableRowIndex();
		this._index.index(this, fieldNames, isUnique);
	}

	public void indexOnPrimaryKey() throws Exception {
		ArrayList<String> fieldNames = new ArrayList<String>();

		// Get all of the key fields in order
		ArrayList<FieldDefinition> fields = this.getDataShape().getFields().getOrderedList();
		// Key fields are collected in the shape's ordered-list order, which is the order their
		// values are joined into each key. If the shape has no primary-key fields, every row
		// produces the same key, so a table of two or more rows fails with the duplicate-key
		// error.
		for (int i = 0; i < fields.size(); ++i) {
			FieldDefinition field = fields.get(i);
			if (field.isPrimaryKey()) fieldNames.add(field.getName());
		}
		
		// Index on those fields
		this.indexOn(fieldNames, true);
	}
	
	public ValueCollection getRow(int index) {
		return _rows.getRow(index);
	}

	public ValueCollection getLastRow() {
		return _rows.getLastRow();
	}

	public IPrimitiveType getRowValue(String name) {
		return _rows.getRowValue(name);
	}

	public Object getReturnValue() {
		// Get the first row
		ValueCollection row = getFirstRow();
		// No first row gives null.
		if (row == null) return null;
		
		// Is the row empty?
		if (row.isEmpty()) return null;

		// Get the first value in the row
		Iterator iterator = row.keySet().iterator();
		if (iterator.hasNext()) {
			
			// Grab the key
			String key = (String)iterator.next();
			
			// Get the primitive and return it's value as an object
			IPrimitiveType primitive = row.getPrimitive(key);
			return primitive.getValue();
		} 
		
		// Empty row
		else {
			return null;
		}
	}

	public ValueCollection getFirstRow() {
		return _rows.getFirstRow();
	}

	public void moveToFirst() {
		_rows.moveToFirst();
	}
	
	public ValueCollection find(ValueCollection values) {
		return _rows.find(values);
	}
	
	public ValueCollection find(ValueCollection values, String[] columns) {
		return _rows.find(values, columns);
	}
	
	public int findIndex(ValueCollection values) {
		return _rows.findIndex(values);
	}
	
	public ValueCollection find(IFilter filter) {
		// Resolve the filter
		filter.resolveFields(getDataShape());
		
		// Loop over the rows to find the matching one
		for (ValueCollection row : _rows) {
			if (filter.evaluateFilter(row)) return row;
		}
		
		// We didn't find a match
		return null;
	}

	public void filter(ValueCollection values) {
		// Builds the same AND-of-RangeFilter criteria as FilterToNewTable, but filterRows applies
		// it to this table.
		AndFilterCollection filter = new AndFilterCollection();
		for (FieldDefinition field : _dataShape.getFields().values()) {
			if (values.getPrimitive(field.getName()) != null) {
				filter.addFilter(new RangeFilter(field.getName(), 0, values.getValue(field.getName())));
			}
		}
		filterRows(filter);
	}

	public int delete(ValueCollection values) {
		AndFilterCollection filter = new AndFilterCollection();
		// Same criteria as filter(ValueCollection); matching rows are removed instead of kept.
		for (FieldDefinition field : _dataShape.getFields().values()) {
			if (values.getPrimitive(field.getName()) != null) {
				filter.addFilter(new RangeFilter(field.getName(), 0, values.getValue(field.getName())));
			}
		}
		return delete(filter);
	}

	public int delete(IFilter filter) {
		// Create a list of rows to delete
		ArrayList<ValueCollection> rowsToDelete = new ArrayList<ValueCollection>();
		
		// Resolve the filter
		filter.resolveFields(getDataShape());
		
		// Loop over the rows to find the matching ones
		for (ValueCollection row : _rows) {
			if (filter.evaluateFilter(row)) rowsToDelete.add(row);
		}
		
		// Now delete
		for (ValueCollection row : rowsToDelete) _rows.remove(row);

		// Return how many deleted
		return rowsToDelete.size();
	}
	
	public void filterRows(IFilter filters) {

		filters.resolveFields(_dataShape);

		// A new list is built and swapped in; the kept rows are the same objects, not clones, and
		// setRows is not used, so moveToFirst is not called.
		ValueCollectionList newRows = new ValueCollectionList();
		
		for (ValueCollection row : _rows) {
			if (filters.evaluateFilter(row)) newRows.add(row);
		}

		_rows = newRows;
	}

	public void quickSort(String fieldName, Boolean isAscending) throws Exception {
		ISort sorter = new GenericSorter(fieldName, isAscending);
		sorter.resolveFields(this._dataShape);
		// Collections.sort is stable, so rows with equal values in the field keep their previous
		// order.
		Collections.sort(this._rows, sorter);
	}

	public void quickSort(String fieldName) throws Exception {
		this.quickSort(fieldName, Boolean.valueOf(true));
	}
	
	public void sortRows(ISort sorters) {
		
		/*
		 * Resolve the sorter fields and perform the sort
		 */
		sorters.resolveFields(_dataShape);
		Collections.sort(_rows, sorters);
	}

	public void topN(int maxItems) {
		// Truncation only happens when maxItems is at most the row count; with 10 rows topN(3)
		// keeps rows 0 to 2, while topN(20) leaves all 10. A negative maxItems makes subList throw
		// IndexOutOfBoundsException.
		if (maxItems <= this.getRowCount()) {
			ValueCollectionList truncatedEntries = new ValueCollectionList();
			truncatedEntries.addAll(_rows.subList(0, maxItems));
			_rows = truncatedEntries;
		}
	}
	
	/**
	 * The copy gets a cloned shape and a clone of every row; the row index is not carried over.
	 */
	public InfoTable clone() {
		InfoTable table = this.cloneStructure();
		for (ValueCollection row : _rows) {
			table.addRow(row.clone());
		}
		return table;
	}

	public InfoTable CloneStructure() {
		return this.cloneStructure();
	}
	public InfoTable CopyValues(int rowNumber) {
		InfoTable table = this.cloneStructure();
		// An out-of-range rowNumber gives a table with the shape and no rows instead of an error.
		if (rowNumber >= 0 && rowNumber < this.getRowCount()) {
			table.addRow(this.getRow(rowNumber).clone());
		}
		return table;
	}

	public InfoTable cloneStructure() {
		// Only a clone of the shape is copied: the result has no rows and no index.
		InfoTable table = new InfoTable();
		table.setDataShape(this.getDataShape().clone());
		return table;
	}
	
	public InfoTable filterRowsToNewTable(IFilter filters) {
		InfoTable table = this.cloneStructure();
		// The filter is resolved against the copy's shape, which has the same fields as this
		// table's shape.
		filters.resolveFields(table.getDataShape());
		for (ValueCollection row : _rows) {
			if (filters.evaluateFilter(row)) table.addRow(row.clone());
		}
		return table;
	}

	public InfoTable deleteRowsToNewTable(IFilter filters) {
		InfoTable table = this.cloneStructure();
		filters.resolveFields(table.getDataShape());
		for (ValueCollection row : _rows) {
			// The inverse of filterRowsToNewTable: rows that do not match are copied, so the
			// result is the table as it would be after the delete.
			if (!filters.evaluateFilter(row)) table.addRow(row.clone());
		}
		return table;
	}
	
	public InfoTable updateRowsToNewTable(IFilter filters, ValueCollection values) {
		InfoTable table = this.cloneStructure();

		// Resolve the filters
		filters.resolveFields(table.getDataShape());

		for (ValueCollection row : _rows) {
			// Only matching rows appear in the result; rows that do not match are left out, not
			// copied unchanged.
			if (filters.evaluateFilter(row)) {
				// It's a match, so copy & update the row
				ValueCollection rowValues = row.clone();
				for (String fieldName : values.keySet()) {
					// Names not in the shape are skipped, and the same value objects from values
					// are put into every updated row rather than copies of them.
					if (table.getDataShape().hasField(fieldName)) rowValues.put(fieldName, values.get(fieldName));
				}
				table.addRow(rowValues);
			}
		}
		return table;
	}

	public InfoTable sortRowsToNewTable(ISort sorters) {
		InfoTable newTable = this.cloneStructure();
		
		// Copy the rows
		for (ValueCollection row : _rows) {
			newTable.addRow(row.clone());
		}

		/*
		 * Resolve the sorter fields and perform the sort on the new table
		 */
		sorters.resolveFields(newTable.getDataShape());
		newTable.sortRows(sorters);
		
		return newTable;
	}

	public InfoTable topNToNewTable(int maxItems) {
		InfoTable newTable = this.cloneStructure();
		
		// Check number of items
		if (maxItems > this.getRowCount()) maxItems = this.getRowCount();

		// Copy the rows
		for (int i = 0; i < maxItems; ++i) {
			ValueCollection row = _rows.get(i);
			newTable.addRow(row.clone());
		}
		
		return newTable;
	}

	public byte[] toByteArray() throws Exception {
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream(8192);
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		// Uses the same layout as writeToStream and toBinary, so fromBinary(byte[]) reads the
		// result back.
		this.writeToStream(dos);
		return bos.toByteArray();
	}

	public static void toBinary(EnhancedDataOutputStream dos, InfoTable table) throws Exception {
		DataShapeDefinition shape = table.getDataShape();
		// Fields go out first in ordinal order, and each row is then written in that same field
		// order, which fromBinary relies on to decode values.
		ArrayList<FieldDefinition> orderedFields = shape.getFields().getOrderedFieldsByOrdinal();
		DataShapeSerializer.toBinaryAsFields(dos, orderedFields);
		for (ValueCollection values : table.getRows()) {
			// Each row is preceded by a 1 byte and the list ends with a 0 byte, so two rows give:
			// fields, 1, row, 1, row, 0.
			dos.writeByte(1);
			ValueCollectionSerializer.toBinary(dos, values, orderedFields);
		}
		dos.writeByte(0);
		dos.flush();
	}

	/**
	 * The options do not change the wire format.
	 */
	public static void toBinary(EnhancedDataOutputStream dos, InfoTable table, SerializationOptions options) throws Exception {
		InfoTable.toBinary(dos, table);
	}

	public static InfoTable fromBinary(byte[] bytes) throws Exception {
		return InfoTable.fromBinary(new EnhancedDataInputStream(new FastByteArrayInputStream(bytes)));
	}

	public static InfoTable fromBinary(EnhancedDataInputStream dataStream) throws Exception {
		
		// Create table
		InfoTable infoTable = new InfoTable();
		
		// Read fields
		ArrayList<FieldDefinition> fields = DataShapeSerializer.fromBinaryAsFields(dataStream);
		infoTable.setDataShape(DataShapeSerializer.fromFields(fields));
		
		// Read rows
		byte rowMarker = dataStream.readByte();
		// Any non-zero marker means another row follows, and a 0 ends the table; rows are decoded
		// with the field list read at the start.
		while (rowMarker != 0) {
			
			// Build a value collection to hold the row
			ValueCollection values = ValueCollectionSerializer.fromBinary(dataStream, fields);
			
			// Add the row
			infoTable.addRow(values);
			
			// Get the next header byte
			rowMarker = dataStream.readByte();
		}

		// Return the table
		return infoTable;
	}
	
	public boolean isType(BaseTypes type) {
		// Only a table with exactly one field can match, and that field must have the given base
		// type.
		if(this.getFieldCount() == 1) {
			for(FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
				if(fieldDefinition.getBaseType() == type) return true;
			}
		}
	
		return false;
	}
	
	public boolean isXML() {
		return isType(BaseTypes.XML);
	}
	
	public boolean isJSON() {
		return isType(BaseTypes.JSON);
	}
	
	public JSONObject getJSON() {
		if((this.isJSON()) && (this.getRowCount() > 0)) {
			// Since isJSON demands exactly one field, the loop returns the first row's value under
			// that single field.
			for(FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
				return (JSONObject) this.getRow(0).getValue(fieldDefinition.getName());
			}
		}
		
		return null;
	}
	
	public Document getXML() {
		if((this.isXML()) && (this.getRowCount() > 0)) {
			// As in getJSON, the single field's value in the first row is returned.
			for(FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
				return (Document) this.getRow(0).getValue(fieldDefinition.getName());
			}
		}
		
		return null;
	}
	
	public static InfoTable readFromStream(EnhancedDataInputStream dis) throws Exception {
		return InfoTable.fromBinary(dis);
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		InfoTable.toBinary(dos,this);
	}


	public static InfoTable fromXML(Element element) throws Exception {
		return InfoTable.fromXML(element, new SerializationOptions());
	}

	public static InfoTable fromXML(Element element, SerializationOptions options) throws Exception {
		// Create table
		InfoTable infoTable = new InfoTable();
		
		// Pull data shape
		Element eDataShape = XMLUtilities.getChildElementByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());
		// A missing DataShape child leaves the default empty shape, and a missing Rows child
		// leaves no rows.
		if (eDataShape != null) {
			infoTable.setDataShape(DataShapeDefinition.fromXML(eDataShape));
		}
		
		Element eValues = XMLUtilities.getChildElementByTagName(element, ROWS_ELEMENT_NAME);
		ValueCollectionList rows = new ValueCollectionList();
		// Rows are typed against the shape read just above, so the shape must be set first.
		if (eValues != null) rows = ValueCollectionList.fromXMLTyped(eValues, infoTable.getDataShape(), options);
		
		// Set the rows
		infoTable.setRows(rows);
		
		// Return the table
		return infoTable;
	}
	
	public Element toXML(Document doc, String name) throws Exception {
		return this.toXML(doc, name, new SerializationOptions());
	}

	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
		// Create outer element
		Element element = doc.createElement(name);
		
		// Add the data shape
		Element eDataShape = this.getDataShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());
		element.appendChild(eDataShape);

		// Add the values
		Element eValues = this.getRows().toXMLTyped(doc,this.getDataShape(),ROWS_ELEMENT_NAME,options);
		element.appendChild(eValues);
		
		// Done
		return element;
	}
	
	/**
	 * The options do not change the JSON form of a table.
	 */
	public static InfoTable fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
		return InfoTable.fromJSON(jsonObject);
	}

	public static InfoTable fromJSON(JSONObject jsonObject) throws Exception {
		
		
		// Construct a new InfoTable
		InfoTable it = new InfoTable();
				
		// First get the dataShape
		JSONObject jsonDataShape = jsonObject.getJSONObject("dataShape");
		if (jsonDataShape != null) {
			it.setDataShape(DataShapeDefinition.fromJSON(jsonDataShape));
		}
		
		// Now do the rows
	    JSONArray jsonRows = jsonObject.optJSONArray("rows");
	    if (jsonRows != null) {
	    	// Rows are parsed against the shape set just above, and setRows resets the cursor.
	    	it.setRows(ValueCollectionList.fromJSONTyped(jsonRows, it.getDataShape()));
	    }
		
		// Return the InfoTable
		return it;
	}

	/**
	 * The form toJSONSerialized writes: the table with its data shape, as read by fromJSON.
	 */
	public static InfoTable fromJSONSerialized(JSONObject jsonObject) throws Exception {
		return InfoTable.fromJSON(jsonObject);
	}

	/**
	 * A self-describing form (data shape and typed rows) that fromJSONSerialized reads back.
	 */
	public JSONObject toJSONSerialized() throws Exception {
		return this.toJSON();
	}

	public JSONObject toJSON(SerializationOptions options) throws Exception {
		return this.toJSON();
	}

	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();
		
		// Get the DataShape
		json.put("dataShape", this.getDataShape().toJSON());
		
		// Now do the Rows
		if ((this.getRowCount()) > 0) {
			JSONArray jsonRows = this.getRows().toJSONTyped(this.getDataShape());
			json.put("rows", jsonRows);		
		} else {
			json.put("rows", new Object[0]);
		}
		
				
		// Return the JSON
		return json;
	}
	
	public JSONObject toJSONLite(SerializationOptions options) throws Exception {
		return this.toJSONLite();
	}

	public JSONObject toJSONLite() throws Exception {
		// Only "rows" is written, with no "dataShape", so fromJSON cannot read this form back
		// because it needs that key.
		JSONObject json = JSONUtilities.createJSON();

		// Now do the Rows
		if ((this.getRowCount()) > 0) {
			JSONArray jsonRows = this.getRows().toJSONTypedLite(this.getDataShape());
			json.put("rows", jsonRows);
		} else {
			json.put("rows", new Object[0]);
		}
		return json;
	}
	
	public JSONObject toJSONSubset(SerializationOptions options) throws Exception {
		return this.toJSONSubset();
	}

	public JSONObject toJSONSubset() throws Exception {
		JSONObject json = JSONUtilities.createJSON();
		
		// Get the DataShape
		json.put("dataShape", this.getDataShape().toJSON());
		
		// Now do the Rows - Returning only a small number, if we have more than that
		int rowCount = this.getRowCount();
		if (rowCount > 0) {
			
			JSONArray rows = JSONUtilities.createJSONArray();
			
			// If we have more than 3 rows, return the first 3; otherwise return them all
			int starterRows = Math.min(rowCount, 3);
			int rowIndex;
			ValueCollection values;
			JSONObject row;
			for (rowIndex = 0; rowIndex < starterRows; rowIndex++) {
				values = this.getRow(rowIndex);
				row = values.toJSONTyped(this.getDataShape());
				rows.put(row);
			}
			
			// If we have more than 3 rows, then add up to the final three rows, last first
			if (rowCount > 3) {
				// Then up to three rows from the end, last first, with no overlap: 10 rows give
				// indices 0, 1, 2, 9, 8, 7, and 5 rows give 0, 1, 2, 4, 3.
				int endRows = Math.min(rowCount-3, 3);
				for (rowIndex = rowCount-1; rowIndex >= rowCount-endRows; rowIndex--) {
					values = this.getRow(rowIndex);
					row = values.toJSONTyped(this.getDataShape());
					rows.put(row);
				}
			}
			json.put("rows", rows);
		} else {
			json.put("rows", new Object[0]);
		}
		
		// Return the JSON
		return json;
	}
}
