package com.brilabex.types.data.queries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.filters.FilterParser;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortParser;

import org.json.JSONObject;

/**
 * Holds an optional raw JSON query plus the filter and sorter it yields, and applies them to an
 * InfoTable. The filter and sorter can also be set directly, without any JSON.
 */
public final class Query {

    private ISort _sorters = null;
    private com.brilabex.types.data.filters.IFilter _filters = null;
    private JSONObject _query = null;

    public Query(JSONObject rawQuery) {
        _query = rawQuery;
    }

    public Query() {
    }

    /**
     * Builds the filter from the "filters" object and the sorter from the "sorts" array, then
     * binds each to the shape's fields. Binding also runs when no JSON was given, so
     * setter-supplied filters and sorters get resolved too.
     */
    public void parseQuery(DataShapeDefinition dataShape) throws Exception {

        if (_query != null) {
            _filters = FilterParser.ParseFilters(_query.optJSONObject("filters"), dataShape);
            _sorters = SortParser.ParseSorts(_query.optJSONArray("sorts"), dataShape);
        }

        if (_filters != null) {
            _filters.resolveFields(dataShape);
        }

        if (_sorters != null) {
            _sorters.resolveFields(dataShape);
        }
    }

    /**
     * Same as the DataShapeDefinition overload, using the table's own data shape.
     */
    public void parseQuery(InfoTable infoTable) throws Exception {

        if (_query != null) {
            _filters = FilterParser.ParseFilters(_query.optJSONObject("filters"), infoTable.getDataShape());
            _sorters = SortParser.ParseSorts(_query.optJSONArray("sorts"), infoTable.getDataShape());
        }
        if (_filters != null) {
            _filters.resolveFields(infoTable.getDataShape());
        }

        if (_sorters != null) {
            _sorters.resolveFields(infoTable.getDataShape());
        }
    }

    public ISort getSorters() {
        return _sorters;
    }

    public void setSorters(ISort sorters) {
        this._sorters = sorters;
    }

    public IFilter getFilters() {
        return _filters;
    }

    public void setFilters(IFilter filters) {
        this._filters = filters;
    }

    /**
     * Replaces the raw query with a fresh JSON object, dropping any previous one.
     */
    public void parseQueryExpression() throws Exception {
        this._query = JSONUtilities.createJSON();
    }

    /**
     * Filtering runs before sorting. The second step only sorts in place on the new filtered
     * table, so the input is left unchanged. With neither a filter nor a sorter, the input
     * instance itself is returned.
     */
    public InfoTable processQuery(InfoTable input) throws Exception {

        InfoTable result;

        if(_filters != null) {

            result = input.filterRowsToNewTable(this._filters);
            if(_sorters != null) {
                result.sortRows(_sorters);
            }
        }
        else {

            result = input;
            if(_sorters != null) {
                result = input.sortRowsToNewTable(this._sorters);
            }
        }

        return result;
    }
}
