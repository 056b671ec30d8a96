/*
 * Groups a table's rows by a key string made by joining the values of chosen key fields. index
 * picks those fields from the table's shape and then calls reindex, which clears the map and
 * rebuilds it from the current rows, throwing on a repeated key when unique. The map holds the
 * table's own row objects, so lookups by key return those rows and not copies of them.
 */
package com.brilabex.types;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoTableRowIndex extends HashMap<String,ValueCollectionList> {
	/**
	 * Key fields in the order generateKey reads them, taken from this shape's ordered list.
	 */
	private DataShapeDefinition _indexFields = new DataShapeDefinition();
	
	public void index(InfoTable data, ArrayList<String> fields, boolean isUnique) throws Exception {
		
		// Set the key fields 
		DataShapeDefinition dsd = data.getDataShape();
		this._indexFields = new DataShapeDefinition();
		for (String field : fields) {

			FieldDefinition fieldDefinition = dsd.getFieldDefinition(field);
			if (fieldDefinition == null) {
				// Each named field must exist in the table's shape, or an InvalidRequestException
				// is thrown.
				throw new InvalidRequestException("Key field [" + field + "] is not in this table", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE); //$NON-NLS-1$ //$NON-NLS-2$
			}
			_indexFields.addFieldDefinition(fieldDefinition);
		}
		
		// Now generate the index
		this.reindex(data, isUnique);
	}
	
	public void reindex(InfoTable data, boolean isUnique) throws Exception {
		// Clear the index
		this.clear();
		
		// Loop over the rows building the index
		ValueCollectionList rows;
		String key;
		for (ValueCollection row : data.getRows()) {
			
			// Extract the key from this row
			key = this.generateKey(row);
			rows = this.get(key);
			
			// Repeated key?
			if (rows == null) {
				rows = new ValueCollectionList();
				this.put(key, rows);
			} else if (isUnique) {
				throw new InvalidRequestException("A Duplicate Key [" + key + "] was encountered", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Add the row
			rows.add(row);
		}
	}
	
	public ArrayList<String> getKeys() throws Exception {
		// Build the array list
		ArrayList<String> keys = new ArrayList<String>();

		// Loop over the key set
		for (String key : this.keySet()) {
			// A new list of the keys, in the map's order, which HashMap does not define.
			keys.add(key);
		}
		
		// Return them
		return keys;
	}
	
	public ValueCollectionList getRowsForKey(String key) throws Exception {
		return this.get(key);
	}

	public ValueCollection getUniqueRow(String key) throws Exception {
		ValueCollectionList values = this.getRowsForKey(key);
		if (values != null) {
			// An unknown key gives null, and more than one row under the key throws, which can
			// only happen after non-unique indexing.
			if (values.size() > 1) throw new InvalidRequestException("A Duplicate Key [" + key + "] was encountered", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE); //$NON-NLS-1$ //$NON-NLS-2$
			return values.get(0);
		}
		return null;
	}
	
	public String generateKey(ValueCollection values) throws Exception {
		
		// Extract the key fields in order
		StringBuilder sbKey = new StringBuilder();
		ArrayList<FieldDefinition> fields = this._indexFields.getFields().getOrderedList();
		FieldDefinition field;
		for (int i =0; i < fields.size(); ++i) {
			field = fields.get(i);
			IPrimitiveType value = values.get(field.getName());
			if (value == null) {
				throw new InvalidRequestException(
						"Key field [" + field.getName() + "] had no value", 
						RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE
						);
			}
			// Values are joined with no separator, so key fields Region and Id holding "EU" and
			// "7" give the key "EU7".
			sbKey.append(value.getStringValue());
		}
		return sbKey.toString();
	}
}
