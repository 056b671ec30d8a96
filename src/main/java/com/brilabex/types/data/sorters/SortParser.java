/*
 * Builds a SortCollection of GenericSorter entries from a JSON "sorts" array, one per object, in
 * array order.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SortParser {

    private SortParser() {
    }

    public static SortCollection ParseSorts(JSONArray jsonSorts, DataShapeDefinition dataShape) throws JSONException {
        // A null array gives null rather than an empty collection, while an empty array gives an
        // empty collection.
        if (jsonSorts == null) {
            return null;
        }

        SortCollection sorts = new SortCollection();
        JSONObject jsonSort;
        String fieldName;
        boolean isAscending;
        boolean isCaseSensitive;
        int nSorts = jsonSorts.length();
        int rowNo;

        for (rowNo = 0; rowNo < nSorts; rowNo++) {
            // Each entry must be an object with a "fieldName" string, or a JSONException is
            // thrown. Both flags default to true.
            jsonSort = jsonSorts.getJSONObject(rowNo);

            fieldName = jsonSort.getString("fieldName");
            isAscending = jsonSort.optBoolean("isAscending", true);
            isCaseSensitive = jsonSort.optBoolean("isCaseSensitive", true);

            sorts.addSort(new GenericSorter(fieldName, isAscending, isCaseSensitive));
        }

        return sorts;
    }
}
