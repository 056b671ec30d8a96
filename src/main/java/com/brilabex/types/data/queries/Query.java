/*
 * Holds a raw JSON query and turns its "filters" object and "sorts" array into an IFilter tree and
 * an ISort through FilterParser and SortParser, then applies them to an InfoTable in processQuery.
 * The data-shape and InfoTable overloads of parseQuery also bind the parsed objects to fields
 * through resolveFields, while the overload without arguments only builds them. Every parseQuery
 * call sets the _parsed flag, which drives isUnparsed and lets toJSON drop a raw "filters" or
 * "sorts" key whose held object is null. Pagination and the optimization flag are read from the
 * raw JSON on each call.
 */
package com.brilabex.types.data.queries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.FilterParser;
import com.brilabex.types.data.filters.FilterTransformer;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.pagination.IPagination;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortParser;
import com.brilabex.types.data.sorters.SortTransformer;
import com.brilabex.types.primitives.structs.Location;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Query {

    private ISort _sorters = null;
    private com.brilabex.types.data.filters.IFilter _filters = null;
    /**
     * Raw query as given. setFilters and setSorters do not change it, which is why toJSON rewrites
     * "filters" and "sorts" from the held objects.
     */
    private JSONObject _query = null;
    /**
     * Set at the start of each parseQuery, before any parsing that may throw, so isUnparsed is
     * false even after a failed parse.
     */
    private boolean _parsed = false;

    // Keys of the raw query besides "filters" and "sorts".
    private static final String PAGINATION = "pagination";
    private static final String PAGE_NUMBER = "pageNumber";
    private static final String PAGE_SIZE = "pageSize";
    private static final String DISABLE_QUERY_OPTIMIZATION = "disableQueryOptimization";

    /**
     * Nothing is parsed here. Until a parseQuery call, setFilters or setSorters runs, filter and
     * sorter stay null and processQuery returns the input table itself.
     */
    public Query(JSONObject rawQuery) {
        _query = rawQuery;
    }

    public Query() {
    }

    /**
     * Replaces the filter and sorter with what the raw query holds; a missing "sorts" key gives a
     * null array, for which SortParser returns null. After that, each held filter and sorter is
     * bound to the shape's fields, including ones set through setFilters or setSorters when there
     * is no raw query.
     */
    public void parseQuery(DataShapeDefinition dataShape) throws Exception {

        _parsed = true;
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
     * Same steps as the DataShapeDefinition overload, using the table's own data shape for both
     * parsing and binding.
     */
    public void parseQuery(InfoTable infoTable) throws Exception {

        _parsed = true;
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

    /**
     * Builds the filter and sorter from the raw query without a data shape: filter values stay as
     * they are in the JSON and no field is bound yet.
     */
    public void parseQuery() throws Exception {

        // No resolveFields call is made, so a GenericSorter built here compares every pair of rows
        // as equal until it is bound to a shape.
        _parsed = true;
        if (_query != null) {
            _filters = FilterParser.ParseFilters(_query.optJSONObject("filters"), null);
            _sorters = SortParser.ParseSorts(_query.optJSONArray("sorts"), null);
        }
    }

    /**
     * True while a raw query is held that no parseQuery call has read yet.
     */
    public boolean isUnparsed() {
        return _query != null && !_parsed;
    }

    /**
     * The page asked for in the raw query's "pagination" object ("pageNumber", "pageSize"), or null
     * when it has none. A missing page number means page 1; a missing page size gives 0.
     */
    public IPagination getPagination() {
        final JSONObject pagination = (_query != null) ? _query.optJSONObject(PAGINATION) : null;
        if (pagination == null) {
            return null;
        }
        // Example: {"pagination":{"pageSize":25}} gives page 1 with size 25, and optInt also falls
        // back to the default when the value cannot be read as a number.
        final int pageNumber = pagination.optInt(PAGE_NUMBER, 1);
        final int pageSize = pagination.optInt(PAGE_SIZE, 0);
        // The numbers are read once here, so the returned object does not follow later changes to
        // the raw query.
        return new IPagination() {
            @Override
            public int getPageNumber() {
                return pageNumber;
            }

            @Override
            public int getPageSize() {
                return pageSize;
            }
        };
    }

    /**
     * True when the raw query asks for the optimized (database) search to be skipped.
     */
    public boolean shouldHaveQueryOptimizationDisabled() {
        return _query != null && _query.optBoolean(DISABLE_QUERY_OPTIMIZATION, false);
    }

    /**
     * The query in the JSON form parseQuery reads. The keys of the raw query are kept; "filters"
     * and "sorts" are written from the filter and sorter held now (once parsed, a missing one
     * drops the raw key).
     */
    public JSONObject toJSON() {
        // Raw keys are carried over first so that keys other than "filters" and "sorts", such as
        // "pagination", stay in the output.
        JSONObject json = new JSONObject();
        if (_query != null) {
            for (String key : _query.keySet()) {
                json.put(key, _query.get(key));
            }
        }
        // The held filter wins over the raw one, so a filter set through setFilters is written
        // even if the query was never parsed. With no held filter and no parse yet, the raw
        // "filters" entry is kept as it is.
        if (_filters != null) {
            json.put("filters", _filters.transform(new JSONFilterWriter()));
        } else if (_parsed) {
            json.remove("filters");
        }
        if (_sorters != null) {
            Object sorts = _sorters.transform(new JSONSortWriter());
            // A lone GenericSorter transforms to a single JSONObject. It is wrapped in a
            // one-element array because SortParser reads "sorts" as an array.
            json.put("sorts", (sorts instanceof JSONArray) ? sorts : new JSONArray().put(sorts));
        } else if (_parsed) {
            json.remove("sorts");
        }
        return json;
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
     * Replaces the raw query with the object JSONUtilities.createJSON returns. The held filter,
     * sorter and _parsed flag are left as they are.
     */
    public void parseQueryExpression() throws Exception {
        this._query = JSONUtilities.createJSON();
    }

    /**
     * With a filter, the filtered table is sorted in place through sortRows. Without one, sorting
     * goes through sortRowsToNewTable on the input and its result is returned. With neither, the
     * input object itself is returned.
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

    /**
     * Writes a filter tree as the objects FilterParser reads.
     */
    private static final class JSONFilterWriter implements FilterTransformer<JSONObject> {

        private static JSONObject filter(String type, String fieldName) {
            return new JSONObject().put("type", type).put("fieldName", fieldName);
        }

        /**
         * org.json's put removes a key when given a null value, so null is written as
         * JSONObject.NULL to keep the key present.
         */
        private static Object value(Object value) {
            return (value == null) ? JSONObject.NULL : value;
        }

        @Override
        public JSONObject and(List<JSONObject> filters) {
            return new JSONObject().put("type", "AND").put("filters", new JSONArray(filters));
        }

        @Override
        public JSONObject or(List<JSONObject> filters) {
            return new JSONObject().put("type", "OR").put("filters", new JSONArray(filters));
        }

        @Override
        public JSONObject range(String fieldName, RangeFilter.Type type, Object value, boolean caseSensitive) {
            return filter(type.name(), fieldName).put("value", value(value)).put("isCaseSensitive", caseSensitive);
        }

        @Override
        public JSONObject between(String fieldName, Object from, Object to, boolean inclusive) {
            // Negation is carried by the type name, and a null bound is left out rather than
            // written as JSON null.
            JSONObject json = filter(inclusive ? "BETWEEN" : "NOTBETWEEN", fieldName);
            if (from != null) {
                json.put("from", from);
            }
            if (to != null) {
                json.put("to", to);
            }
            return json;
        }

        @Override
        public JSONObject like(String fieldName, String expression, boolean isSQLPattern, boolean inclusive, boolean caseSensitive) {
            // Two flags pick one of four type names: an inclusive SQL pattern gives "LIKE", and an
            // exclusive non-SQL expression gives "NOTMATCHES". SQL patterns go under "value",
            // other expressions under "expression".
            String type = isSQLPattern ? (inclusive ? "LIKE" : "NOTLIKE") : (inclusive ? "MATCHES" : "NOTMATCHES");
            return filter(type, fieldName).put(isSQLPattern ? "value" : "expression", value(expression)).put("isCaseSensitive", caseSensitive);
        }

        @Override
        public JSONObject missingValue(String fieldName, boolean inclusive) {
            return filter(inclusive ? "MISSINGVALUE" : "NOTMISSINGVALUE", fieldName);
        }

        @Override
        public JSONObject near(String fieldName, Location anchorLocation, double distance, String units, boolean inclusive) {
            return filter(inclusive ? "NEAR" : "NOTNEAR", fieldName).put("location", anchorLocation.toJSON())
                    .put("distance", distance).put("units", units);
        }

        @Override
        public JSONObject set(String fieldName, Set<Object> matchItems, boolean inclusive, boolean caseSensitive) {
            JSONArray values = new JSONArray();
            for (Object item : matchItems) {
                values.put(value(item));
            }
            return filter(inclusive ? "IN" : "NOTIN", fieldName).put("values", values).put("isCaseSensitive", caseSensitive);
        }

        @Override
        public JSONObject tag(String fieldName, TagCollection tags, boolean inclusive) {
            return filter(inclusive ? "TAGGED" : "NOTTAGGED", fieldName).put("tags", tags.toString());
        }

        @Override
        public JSONObject alwaysTrue() {
            // A filter that matches everything is written as an AND with no members.
            return new JSONObject().put("type", "AND").put("filters", new JSONArray());
        }

        @Override
        public JSONObject unknown(IFilter filter) {
            // A filter this writer does not know makes toJSON fail with a JSONException that names
            // the filter class and its field.
            throw new JSONException("Filter [" + filter.getClass().getName() + "] on field [" + filter.getFieldName() + "] cannot be written as JSON");
        }
    }

    /**
     * Writes a sorter as the "sorts" entries SortParser reads: an array for a collection, else one
     * object.
     */
    private static final class JSONSortWriter implements SortTransformer<Object> {

        @Override
        public Object collection(Collection<Object> sorts) {
            JSONArray json = new JSONArray();
            for (Object sort : sorts) {
                // A member that is itself a collection comes back as an array. Its entries are
                // spliced in, so nested SortCollections become one flat "sorts" array in the same
                // priority order.
                if (sort instanceof JSONArray) {
                    for (Object entry : (JSONArray) sort) {
                        json.put(entry);
                    }
                } else {
                    json.put(sort);
                }
            }
            return json;
        }

        @Override
        public Object generic(String fieldName, boolean ascending, boolean caseSensitive) {
            // Key names match what SortParser reads, so the output parses back to a GenericSorter
            // with the same field, direction and case flag.
            return new JSONObject().put("fieldName", fieldName).put("isAscending", ascending).put("isCaseSensitive", caseSensitive);
        }

        @Override
        public Object unknown(ISort sort) {
            throw new JSONException("Sort [" + sort.getClass().getName() + "] on field [" + sort.getFieldName() + "] cannot be written as JSON");
        }
    }
}
