package com.brilabex.types.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.common.utils.SerializationOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A row list that also keeps a cursor. The cursor starts at -1, meaning not positioned, and is
 * only set by moveToFirst and nextRow. It is not adjusted when rows are added or removed.
 */
public final class ValueCollectionList extends ArrayList<ValueCollection> {

    ////////////////////////////////////////////////////////////////////////////
    // XML ELEMENT/ATTRIBUTE NAME CONSTANTS
    ////////////////////////////////////////////////////////////////////////////
    public static final String ROW_ELEMENT_NAME = "Row";

    ////////////////////////////////////////////////////////////////////////////
    // LOCAL DATA MEMBERS
    ////////////////////////////////////////////////////////////////////////////
    private int _currentRow = -1;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a ValueCollectionList instance.
     */
    public ValueCollectionList() {
        super();
    }

    ////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////
    public int getLength() {
        return size();
    }

    /**
     * Convenience method to get # of rows
     *
     * @return The number of rows in this list.
     */
    public int getRowCount() {
        return size();
    }

    /**
     * Gets the "current" row in the list.
     *
     * @return the current row or null if not positioned.
     */
    public ValueCollection currentRow() {
        // The range check covers both the unpositioned -1 and a cursor left past the end after
        // rows were removed.
        if ((_currentRow >= 0) && (_currentRow < size())) {
            return get(_currentRow);
        }

        return null;
    }

    /**
     * Move to the next row in the list of values and returns that row.
     *
     * @return The next row in the collection. The current row is set to be the returned row.
     */
    public ValueCollection nextRow() {
        // nextRow never starts iteration, so call moveToFirst first or it returns null. At the
        // last row it returns null and leaves the cursor there. With 3 rows: moveToFirst, then
        // nextRow gives row 1, row 2, then null.
        if ((_currentRow >= 0) && (_currentRow < size())) {
            if ((_currentRow + 1 < size())) {
                // move to next row
                _currentRow += 1;
                return get(_currentRow);
            } else {
                return null; // no more rows.
            }
        }
        return null; // not positioned
    }

    /**
     * Get the ValueCollection at the specified position in the list.
     *
     * @param index The index of the ValueCollection in the list to be returned.
     * @return The ValueCollection at the specified list position or null if the index is invalid.
     */
    public ValueCollection getRow(int index) {
        // Unlike get, an out-of-range index gives null instead of throwing
        // IndexOutOfBoundsException.
        if (index >= 0 && index < size()) {
            return get(index);
        }

        return null;
    }

    /**
     * Get the last ValueCollection in the ValueCollectionList.
     *
     * @return The last ValueCollection in the ValueCollectionList or null if the ValueCollectionList is empty.
     */
    public ValueCollection getLastRow() {
        if (size() > 0) {
            return get(size() - 1);
        }

        return null;
    }

    /**
     * Get the IPrimitiveType from the first row of values in the list.
     *
     * @param name The name of the field to retrieve the values from.
     * @return The value of the named field in the first row, or null if there is no first row.
     */
    public IPrimitiveType getRowValue(String name) {
        ValueCollection values = getFirstRow();
        if (values != null) {
            // The cast throws ClassCastException if the stored value is not an IPrimitiveType. A
            // missing field gives null.
            return values.get(name);
        }

        return null; // not found
    }

    /**
     * Get the first ValueCollection from the ValueCollectionList.
     *
     * @return The first ValueCollection from the ValueCollectionList or null if the ValueCollectionList is empty.
     */
    public ValueCollection getFirstRow() {
        if (size() > 0) {
            return get(0);
        }

        return null;
    }

    /**
     * Moves to the first row in the ValueCollection.
     */
    public void moveToFirst() {
        // On an empty list the cursor goes back to -1, so currentRow returns null instead of a
        // stale row.
        if (size() > 0) {
            _currentRow = 0;
        } else {
            _currentRow = -1;
        }
    }

    /**
     * Returns the first match in list order. The test is values.matches(row), so the argument
     * decides what counts as a match.
     */
    public ValueCollection find(final ValueCollection values) {

        for (ValueCollection row : this) {
            //
            // If it matched just return the row we found...
            //
            if (values.matches(row)) {
                return row;
            }
        }

        //
        // If we made it here we did not find the row...
        //
        return null;
    }

    /**
     * Finds the index of the given ValueCollection within the list using a shallow comparision on the given
     * ValueCollection.
     *
     * @param values The value collection to use to find a matching row
     *
     * @return The index of the matching ValueCollection or -1 if not found.
     */
    public int findIndex(final ValueCollection values) {
        // Same match test and order as find, but returns the position.
        int nRows = size();

        for (int nRow = 0; nRow < nRows; nRow++) {
            ValueCollection row = get(nRow);

            if (values.matches(row)) {
                return nRow;
            }
        }

        return -1;
    }

    /**
     * Compares only the listed columns. Two nulls count as equal, while one null against a value
     * is a mismatch. An empty columns array matches the first row, and an empty list gives null.
     */
    public ValueCollection find(final ValueCollection values, final String[] columns) {

        for (ValueCollection row : this) {
            //
            // For each field we need to loop over and determine equality...
            //
            boolean bMatched = true;
            for (String key : columns) {
                IPrimitiveType myValue = row.getPrimitive(key);
                IPrimitiveType otherValue = values.getPrimitive(key);

                int nComparision;
                if (myValue == null) {
                    if (otherValue == null) {
                        continue;
                    } else {
                        bMatched = false;
                        break;
                    }
                } else {
                    if (otherValue == null) {
                        bMatched = false;
                        break;
                    } else {
                        // Non-zero means the values differ, and the row is rejected at the first
                        // differing column.
                        nComparision = myValue.compare(myValue, otherValue);
                    }
                }

                if (nComparision != 0) {
                    //
                    // This is not a match...
                    //
                    bMatched = false;
                    break;
                }
            }

            //
            // If it matched just return the row we found...
            //
            if (bMatched) {
                return row;
            }
        }

        //
        // If we made it here we did not find the row...
        //
        return null;
    }

    /**
     * Rows keep document order. An exception from any row aborts the whole read, so no partial
     * list is returned.
     */
    public static ValueCollectionList fromXMLTyped(Element element, DataShapeDefinition td, SerializationOptions options) throws Exception {
        //
        // New value collection list
        //
        ValueCollectionList rows = new ValueCollectionList();

        //
        // Get all the rows
        //
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, ROW_ELEMENT_NAME);

        //
        // Process each value collection
        //
        for (int i = 0; i < nlElements.size(); i++) {
            //
            // Get the row element
            //
            Element eValues = nlElements.get(i);

            //
            // Allocate a value collection
            //
            ValueCollection values = ValueCollection.fromXMLTyped(eValues, td, options);
            rows.add(values);
        }

        return rows;
    }

    /**
     * getJSONObject throws if an array element is not an object, which aborts the whole read.
     */
    public static ValueCollectionList fromJSONTyped(JSONArray jsonArray, DataShapeDefinition td) throws Exception {
        //
        // New value collection list
        //
        ValueCollectionList rows = new ValueCollectionList();

        //
        // Get all the rows
        //
        int nRows = jsonArray.length();

        //
        // Process each value collection
        //
        for (int rowNo = 0; rowNo < nRows; rowNo++) {
            //
            // Get the row object
            //
            JSONObject jsonRow = jsonArray.getJSONObject(rowNo);

            //
            // Allocate a value collection
            //
            ValueCollection values = ValueCollection.fromJSONTyped(jsonRow, td);
            rows.add(values);
        }

        return rows;
    }

    public InfoTable convertToTypedInfoTable(DataShapeDefinition td) {
        //
        // Create the information table
        //
        InfoTable it = new InfoTable(td);
        // The table is given this list itself as its rows.
        it.setRows(this);
        return it;
    }

    /**
     * The outer element takes the caller's name, but each row is always written as "Row", which is
     * the name fromXMLTyped reads back.
     */
    public Element toXMLTyped(Document doc, DataShapeDefinition td, final String name, SerializationOptions options) throws Exception {
        //
        // Get the top level rows element
        //
        Element eRows = doc.createElement(name);

        //
        // For each value collection
        //
        for (ValueCollection values : this) {
            //
            // Get the row value collection
            //
            Element eRow = values.toXMLTyped(doc, td, ROW_ELEMENT_NAME, options);
            eRows.appendChild(eRow);
        }

        return eRows;

    }

    /**
     * The options do not change the JSON form of the rows.
     */
    public JSONArray toJSONTyped(DataShapeDefinition td, SerializationOptions options) throws Exception {
        return this.toJSONTyped(td);
    }

    public JSONArray toJSONTyped(DataShapeDefinition td) throws Exception {
        //
        // Get the top level rows array
        //
        JSONArray rows = JSONUtilities.createJSONArray();

        //
        // For each value collection
        //
        for (ValueCollection values : this) {
            //
            // Get the row value collection
            //
            JSONObject row = values.toJSONTyped(td);
            rows.put(row);
        }

        return rows;
    }

    /**
     * Same row order and shape as toJSONTyped, but each row uses the row's lite form.
     */
    public JSONArray toJSONTypedLite(DataShapeDefinition td) throws Exception {
        //
        // Get the top level rows array
        //
        JSONArray rows = JSONUtilities.createJSONArray();

        //
        // For each value collection
        //
        for (ValueCollection values : this) {
            //
            // Get the row value collection
            //
            JSONObject row = values.toJSONTypedLite(td);
            rows.put(row);
        }

        return rows;

    }
}
